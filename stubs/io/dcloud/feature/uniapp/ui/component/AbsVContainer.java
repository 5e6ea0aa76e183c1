// Stand-in for the DCloud uni-app SDK (the host that loads this plug-in); no registry serves it.
package io.dcloud.feature.uniapp.ui.component;

/** A component's parent container; only its type is used. */
public abstract class AbsVContainer {
}
