// Stand-in for the platform's sharding configuration of a table: enabled, sharding fields, options.
package kd.bos.xdb.sharding.config;

public class ShardingConfig {
    private boolean enabled;
    private String[] shardingFields = new String[0];
    private final ShardingOptions options = new ShardingOptions();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String[] getShardingFields() {
        return shardingFields;
    }

    public void setShardingFields(String[] shardingFields) {
        this.shardingFields = shardingFields;
    }

    public ShardingOptions getOptions() {
        return options;
    }
}
