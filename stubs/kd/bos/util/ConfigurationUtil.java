// Stand-in for the platform's configuration: listeners by setting key, told when the setting is changed.
package kd.bos.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new HashMap<>();

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
    }

    /** Sets a setting as a system property and tells its listeners. */
    public static void change(String key, String value) {
        System.setProperty(key, value);
        for (ConfigurationChangeListener l : LISTENERS.getOrDefault(key, new ArrayList<>())) {
            l.onChange(key, value);
        }
    }
}
