// Stand-in for the platform's extension plug-in proxy: calls each registered plug-in of a contract.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final List<T> plugins;

    public PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    /** Calls the function on every plug-in and gives back the results in order. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }
}
