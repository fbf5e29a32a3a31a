// Stand-in for the platform's concurrency scene registry: the stored "limiter_scene" rows.
package kd.bos.limiter.scene;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.limiter.constant.SceneType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class ConcurrentSceneManager {
    public static List<ConcurrentScene> getScenes(SceneType type) {
        List<ConcurrentScene> scenes = new ArrayList<>();
        for (DynamicObject row : MemoryStore.get().query("limiter_scene", new QFilter[] { new QFilter("type", "=", type.name()) })) {
            scenes.add(new ConcurrentScene(row));
        }
        return scenes;
    }

    /** The scene with this code, or null. */
    public static ConcurrentScene getScene(String code) {
        List<DynamicObject> rows = MemoryStore.get().query("limiter_scene", new QFilter[] { new QFilter("code", "=", code) });
        return rows.isEmpty() ? null : new ConcurrentScene(rows.get(0));
    }
}
