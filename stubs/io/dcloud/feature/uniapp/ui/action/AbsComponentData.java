// Stand-in for the DCloud uni-app SDK (the host that loads this plug-in); no registry serves it.
package io.dcloud.feature.uniapp.ui.action;

import java.util.List;

/** What the page declared for a component: here the events it binds. */
public class AbsComponentData {
    private final List<String> events;

    public AbsComponentData(List<String> events) {
        this.events = events;
    }

    public List<String> getEvents() {
        return events;
    }
}
