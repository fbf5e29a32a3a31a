// Stand-in for the platform's sort field of a query entity: alias, display name and direction.
package kd.bos.entity.mulentities;

import kd.bos.metadata.AbstractElement;

public class QuerySortField extends AbstractElement {
    public String getAlias() {
        return str("Alias");
    }

    public void setAlias(String value) {
        props.put("Alias", value);
    }

    public String getDisplayName() {
        return str("DisplayName");
    }

    public void setDisplayName(String value) {
        props.put("DisplayName", value);
    }

    public String getSortType() {
        return str("SortType");
    }

    public void setSortType(String value) {
        props.put("SortType", value);
    }
}
