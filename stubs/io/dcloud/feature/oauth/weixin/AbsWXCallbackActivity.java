// Stand-in for the DCloud uni-app SDK's WeChat sign-in callback; no registry serves it.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

/** WeChat's callback entry: with no sign-in service here it only finishes. */
public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
