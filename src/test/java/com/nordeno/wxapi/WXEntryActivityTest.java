/*
 * Resolves an explicit intent for com.nordeno.wxapi.WXEntryActivity through the package manager
 * and checks that it lands on that activity and that the activity is exported. It then checks that
 * the activity is already finishing once Robolectric has created, started and resumed it.
 */
package com.nordeno.wxapi;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void explicitIntentResolvesToExportedActivityThatStarts() {
        Intent intent = new Intent().setClassName("com.nordeno", "com.nordeno.wxapi.WXEntryActivity");
        android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        assertEquals(WXEntryActivity.class.getName(), info.name);
        assertTrue(info.exported);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }
}
