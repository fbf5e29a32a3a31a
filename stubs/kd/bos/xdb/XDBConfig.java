// Stand-in for the platform's sharding set-up: the one sharding configuration source.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;

public class XDBConfig {
    private static final ShardingConfigProvider PROVIDER = new ShardingConfigProvider();

    public static ShardingConfigProvider getShardingConfigProvider() {
        return PROVIDER;
    }
}
