// Stand-in for the platform's extension plug-in registry: plug-ins registered by contract.
package kd.bos.devportal.common.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;

public class PluginProxyImpl {
    private static final Map<Class<?>, List<Object>> PLUGINS = new HashMap<>();

    public static <T> void register(Class<T> contract, T plugin) {
        PLUGINS.computeIfAbsent(contract, k -> new ArrayList<>()).add(plugin);
    }

    public static void clear() {
        PLUGINS.clear();
    }

    @SuppressWarnings("unchecked")
    public <T> PluginProxy<T> create(Object owner, Class<T> contract) {
        return new PluginProxy<>((List<T>) new ArrayList<>(PLUGINS.getOrDefault(contract, new ArrayList<>())));
    }
}
