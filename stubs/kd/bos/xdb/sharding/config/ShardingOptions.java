// Stand-in for the platform's sharding options: the quick-index names.
package kd.bos.xdb.sharding.config;

import java.util.HashSet;
import java.util.Set;

public class ShardingOptions {
    private final Set<String> indexNameSet = new HashSet<>();

    public Set<String> getIndexNameSet() {
        return indexNameSet;
    }
}
