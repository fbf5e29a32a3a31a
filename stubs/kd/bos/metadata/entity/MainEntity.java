// Stand-in for the platform's main entity of a metadata: table, route, template flag, main org, operations, permission dimension.
package kd.bos.metadata.entity;

import java.util.List;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.perm.PermissionDimension;
import kd.bos.metadata.perm.PermissionItem;

public class MainEntity extends Entity<Object, Object> {
    public String getdbRoute() {
        return str("dbRoute");
    }

    public void setdbRoute(String value) {
        props.put("dbRoute", value);
    }

    public boolean isTemplate() {
        return bool("Template");
    }

    public void setTemplate(boolean value) {
        props.put("Template", value);
    }

    public String getMainOrg() {
        return str("MainOrg");
    }

    public List<Operation> getOperations() {
        return list("Operations");
    }

    /** The entity's permission item with this item id, or null. */
    public PermissionItem getPermissionItem(String itemId) {
        for (Object item : list("PermissionItems")) {
            if (item instanceof PermissionItem && itemId != null && itemId.equals(((PermissionItem) item).getItemId())) {
                return (PermissionItem) item;
            }
        }
        return null;
    }

    public int getPkType() {
        return num("PkType");
    }

    public PermissionDimension getPermissionDimension() {
        return (PermissionDimension) props.get("PermissionDimension");
    }

    public void setPermissionDimension(PermissionDimension value) {
        props.put("PermissionDimension", value);
    }
}
