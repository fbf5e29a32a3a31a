// Stand-in for the platform's concurrency scene: a stored "limiter_scene" row (code, name, type, range,
// tenantIsolation, concurrency, lockTimeout, singleUserLimit1, timeoutKillSQL).
package kd.bos.limiter.scene;

import kd.bos.dataentity.entity.DynamicObject;

public class ConcurrentScene {
    private final DynamicObject row;

    ConcurrentScene(DynamicObject row) {
        this.row = row;
    }

    public String getSceneCode() {
        return row.getString("code");
    }

    public String getSceneName() {
        return row.getString("name");
    }

    public String getRange() {
        return row.getString("range");
    }

    public boolean isTenantIsolation() {
        return Boolean.parseBoolean(row.getString("tenantIsolation"));
    }

    public int getConcurrency() {
        return row.get("concurrency") == null ? 0 : ((Number) row.get("concurrency")).intValue();
    }

    public int getLockTimeout() {
        return row.get("lockTimeout") == null ? 0 : ((Number) row.get("lockTimeout")).intValue();
    }

    public boolean isSingleUserLimit1() {
        return Boolean.parseBoolean(row.getString("singleUserLimit1"));
    }

    public boolean isTimeoutKillSQL() {
        return Boolean.parseBoolean(row.getString("timeoutKillSQL"));
    }
}
