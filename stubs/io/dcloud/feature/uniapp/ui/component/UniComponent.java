// Stand-in for the DCloud uni-app SDK (the host that loads this plug-in); no registry serves it.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.List;
import java.util.Map;

/** Base of a component: makes its host view once, and fires events to the page. */
public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;
    private final AbsComponentData componentData;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
        componentData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(mUniSDKInstance.getContext());
        }
        return hostView;
    }

    public List<String> getEvents() {
        return componentData.getEvents();
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireEvent(type, params);
    }

    public void onActivityDestroy() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
