// Stand-in for the platform's combo field item (metadata): caption, value, image, visibility, order and the ISV that added it.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

public class ComboItem extends AbstractElement {
    public ComboItem() {
    }

    public ComboItem(int seq, LocaleString caption, Object value, Object imageKey, boolean itemVisible) {
        props.put("Seq", seq);
        props.put("Caption", caption);
        props.put("Value", value);
        props.put("ImageKey", imageKey);
        props.put("ItemVisible", itemVisible);
    }

    public String getValue() {
        return str("Value");
    }

    public String getIsv() {
        return str("Isv");
    }
}
