// Stand-in for the platform's combo field editor: the items sent to the client are recorded.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<Map<String, Object>> shown = new ArrayList<>();
        for (ComboItem item : items) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("caption", item.getCaption() == null ? null : item.getCaption().toString());
            m.put("value", item.getValue());
            shown.add(m);
        }
        view.record("setComboItems", "key", key, "items", shown);
    }
}
