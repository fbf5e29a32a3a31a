// Stand-in for the platform's selected field of a query data source: id, alias (field path) and display name.
package kd.bos.entity.mulentities;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

public class QuerySelectField extends AbstractElement {
    public String getAlias() {
        return str("Alias");
    }

    public void setAlias(String value) {
        props.put("Alias", value);
    }

    public String getDisplayName() {
        LocaleString name = getLocaleDisplayName();
        return name == null ? null : name.toString();
    }

    public void setDisplayName(String value) {
        props.put("DisplayName", new LocaleString(value));
    }

    public LocaleString getLocaleDisplayName() {
        return locale("DisplayName");
    }

    public void setLocaleDisplayName(LocaleString value) {
        props.put("DisplayName", value);
    }
}
