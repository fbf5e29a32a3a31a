// Stand-in for the platform's entity of an entity metadata (main entity or entry): its table and
// the items that belong to it, linked by the metadata from the items' ParentId.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.rule.BizRule;

public class Entity<T, F> extends EntityItem<T> {
    private List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() {
        return str("TableName");
    }

    public List<BizRule> getRules() {
        return list("Rules");
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    void setItems(List<EntityItem<?>> items) {
        this.items = items;
    }
}
