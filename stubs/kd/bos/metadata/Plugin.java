// Stand-in for the platform's plug-in entry of a form: class name, key, enabled flag and script source.
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public class Plugin extends AbstractElement {
    public String getFpk() {
        return str("FPK");
    }

    public void setFpk(String fpk) {
        props.put("FPK", fpk);
    }

    public String getClassName() {
        return str("ClassName");
    }

    public void setClassName(String className) {
        props.put("ClassName", className);
    }

    public boolean isEnabled() {
        return bool("Enabled");
    }

    public void setEnabled(boolean enabled) {
        props.put("Enabled", enabled);
    }

    public void setSourceName(LocaleString sourceName) {
        props.put("SourceName", sourceName);
    }

    public void setSourceNumber(String sourceNumber) {
        props.put("SourceNumber", sourceNumber);
    }

    public int getRowKey() {
        return num("RowKey");
    }

    public void setRowKey(int rowKey) {
        props.put("RowKey", rowKey);
    }
}
