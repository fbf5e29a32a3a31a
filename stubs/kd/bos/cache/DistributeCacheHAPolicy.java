// Stand-in for the platform's high-availability policy of a distributed cache (kept, not acted on: one process here).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean failover;
    private final boolean sync;

    public DistributeCacheHAPolicy(boolean failover, boolean sync) {
        this.failover = failover;
        this.sync = sync;
    }

    public boolean isFailover() {
        return failover;
    }

    public boolean isSync() {
        return sync;
    }
}
