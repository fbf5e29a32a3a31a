// Stand-in for the platform's entity metadata: its entities and fields (Items, flat, linked by
// ParentId) and look-ups among them.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {
    private MainEntity rootEntity;

    public List<EntityItem<?>> getItems() {
        return list("Items");
    }

    /** The entities, each given the items whose ParentId is its id. */
    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> entities = new ArrayList<>();
        for (EntityItem<?> item : getItems()) {
            if (item instanceof Entity) {
                List<EntityItem<?>> own = new ArrayList<>();
                for (EntityItem<?> child : getItems()) {
                    if (item.getId() != null && item.getId().equals(child.getParentId())) {
                        own.add(child);
                    }
                }
                ((Entity<?, ?>) item).setItems(own);
                entities.add((Entity<?, ?>) item);
            }
        }
        return entities;
    }

    /** Items given whole (as the serializer does) fix the main entity at once. */
    @Override
    public void setProperty(String name, Object value) {
        super.setProperty(name, value);
        if ("Items".equals(name)) {
            rootEntity = null;
            getRootEntity();
        }
    }

    /** The designer's entity tree: id, key, name and parent of each item. */
    public List<Map<String, Object>> buildDesgnerTree() {
        List<Map<String, Object>> tree = new ArrayList<>();
        for (EntityItem<?> item : getItems()) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("id", item.getId());
            node.put("key", item.getKey());
            node.put("name", item.getName() == null ? null : item.getName().toString());
            node.put("parentId", item.getParentId());
            tree.add(node);
        }
        return tree;
    }

    /** The main entity: the first one of the entities, kept once found. */
    public MainEntity getRootEntity() {
        for (Entity<?, ?> e : rootEntity == null ? getEntitys() : new ArrayList<Entity<?, ?>>()) {
            if (e instanceof MainEntity && rootEntity == null) {
                rootEntity = (MainEntity) e;
            }
        }
        return rootEntity;
    }

    public String getDBRouteKey() {
        MainEntity root = getRootEntity();
        return root == null ? null : root.getdbRoute();
    }

    /** Links each entity to its items (by ParentId). */
    public void createIndex(boolean rebuild) {
        getEntitys();
    }

    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : getItems()) {
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    public Field<?> getFieldById(String id) {
        EntityItem<?> item = getItemById(id);
        return item instanceof Field ? (Field<?>) item : null;
    }

    public Field<?> getFieldByKey(String key) {
        for (EntityItem<?> item : getItems()) {
            if (item instanceof Field && key != null && key.equals(item.getKey())) {
                return (Field<?>) item;
            }
        }
        return null;
    }

    public EntryEntity getEntryById(String id) {
        EntityItem<?> item = getItemById(id);
        return item instanceof EntryEntity ? (EntryEntity) item : null;
    }
}
