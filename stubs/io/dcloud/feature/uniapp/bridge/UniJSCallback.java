// Stand-in for the DCloud uni-app SDK (the host that loads this plug-in); no registry serves it.
package io.dcloud.feature.uniapp.bridge;

/** A page's callback, handed in by the host. */
public interface UniJSCallback {
    void invoke(Object data);
}
