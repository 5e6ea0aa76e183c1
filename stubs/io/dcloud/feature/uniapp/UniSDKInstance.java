// Stand-in for the DCloud uni-app SDK (the host that loads this plug-in); no registry serves it.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

/** The page instance: its context, and the way fired events leave for the page (the host overrides fireEvent). */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireEvent(String type, Map<String, Object> params) {
    }
}
