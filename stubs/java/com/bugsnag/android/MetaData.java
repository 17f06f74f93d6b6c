// Stand-in for Bugsnag's MetaData (com.bugsnag.android, 3.x/4.x API): values sent with a report, grouped in
// named tabs.
package com.bugsnag.android;

import java.util.HashMap;
import java.util.Map;

public class MetaData {

    private final Map<String, Map<String, Object>> store = new HashMap<>();

    public void addToTab(String tabName, String key, Object value) {
        Map<String, Object> tab = getTab(tabName);
        if (value != null) tab.put(key, value);
        else tab.remove(key);
    }

    /** The tab's values by key (a new empty tab if none was added). */
    public Map<String, Object> getTab(String tabName) {
        Map<String, Object> tab = store.get(tabName);
        if (tab == null) {
            tab = new HashMap<>();
            store.put(tabName, tab);
        }
        return tab;
    }
}
