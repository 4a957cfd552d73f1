// Stand-in for the Linphone SDK's Config (org.linphone.core), for running the app on the JVM/Robolectric:
// an in-memory section/key store.
package org.linphone.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Config {
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private static String key(String section, String key) { return section + "/" + key; }

    public void setBool(String section, String key, boolean value) { values.put(key(section, key), value ? "1" : "0"); }

    public void setString(String section, String key, String value) {
        if (value == null) values.remove(key(section, key));
        else values.put(key(section, key), value);
    }

    public String getString(String section, String key, String defaultValue) {
        return values.getOrDefault(key(section, key), defaultValue);
    }
}
