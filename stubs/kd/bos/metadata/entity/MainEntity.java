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

    public void setMainOrg(String value) {
        props.put("MainOrg", value);
    }

    public String getPkId() {
        return str("PkId");
    }

    public void setPkId(String value) {
        props.put("PkId", value);
    }

    public List<kd.bos.metadata.perm.PermissionItem> getPermissionItems() {
        return list("PermissionItems");
    }

    public kd.bos.metadata.perm.PermissionControl getPermissionControl() {
        return (kd.bos.metadata.perm.PermissionControl) props.get("PermissionControl");
    }

    public void setPermissionControl(kd.bos.metadata.perm.PermissionControl value) {
        props.put("PermissionControl", value);
    }

    /** The business control, a new one when none was given. */
    public BusinessControl getBusinessControl() {
        return (BusinessControl) props.computeIfAbsent("BusinessControl", k -> new BusinessControl());
    }

    public void setBusinessControl(BusinessControl value) {
        props.put("BusinessControl", value);
    }
}
