// Stand-in for the platform's selected field of a query data source: id, alias (field path) and display name.
package kd.bos.entity.mulentities;

import kd.bos.metadata.AbstractElement;

public class QuerySelectField extends AbstractElement {
    public String getAlias() {
        return str("Alias");
    }

    public void setAlias(String alias) {
        props.put("Alias", alias);
    }

    public String getDisplayName() {
        return str("DisplayName");
    }

    public void setDisplayName(String displayName) {
        props.put("DisplayName", displayName);
    }
}
