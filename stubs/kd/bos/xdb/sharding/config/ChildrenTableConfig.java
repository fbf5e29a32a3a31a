// Stand-in for the platform's sharding configuration of a child table: its parent's configuration.
package kd.bos.xdb.sharding.config;

public class ChildrenTableConfig extends ShardingConfig {
    private final ShardingConfig parent;

    public ChildrenTableConfig(ShardingConfig parent) {
        this.parent = parent;
    }

    public ShardingConfig getParent() {
        return parent;
    }
}
