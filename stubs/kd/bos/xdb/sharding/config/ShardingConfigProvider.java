// Stand-in for the platform's sharding configuration source: configurations by table, as registered.
package kd.bos.xdb.sharding.config;

import java.util.Map;
import java.util.TreeMap;

public class ShardingConfigProvider {
    private final Map<String, ShardingConfig> configs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public void register(String table, ShardingConfig config) {
        configs.put(table, config);
    }

    public ShardingConfig getConfig(String table) {
        return configs.get(table);
    }
}
