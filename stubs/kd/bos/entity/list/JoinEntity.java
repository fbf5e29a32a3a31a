// Stand-in for the platform's joined entity of a query entity: alias, entity, join keys and the fields it brings.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

public class JoinEntity extends AbstractElement {
    public String getAlias() {
        return str("Alias");
    }

    public void setAlias(String value) {
        props.put("Alias", value);
    }

    public String getEntityName() {
        return str("EntityName");
    }

    public void setEntityName(String value) {
        props.put("EntityName", value);
    }

    public String getProperty() {
        return str("Property");
    }

    public void setProperty(String value) {
        props.put("Property", value);
    }

    public String getFKProperty() {
        return str("FKProperty");
    }

    public void setFKProperty(String value) {
        props.put("FKProperty", value);
    }

    public void setMultiRow(boolean value) {
        props.put("MultiRow", value);
    }

    public LocaleString getLocaleDisplayName() {
        return locale("DisplayName");
    }

    public void setLocaleDisplayName(LocaleString value) {
        props.put("DisplayName", value);
    }

    public void setIncludeFieldNames(String value) {
        props.put("IncludeFieldNames", value);
    }
}
