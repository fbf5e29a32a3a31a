// Stand-in for the platform's dropdown item of a toolbar button: key, name, text and operation.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

public class DropdownItem extends AbstractElement {
    public DropdownItem() {
    }

    public DropdownItem(String key, String name, String text, String operationKey, String parentId) {
        setKey(key);
        setName(new LocaleString(name));
        props.put("Text", text);
        props.put("OperationKey", operationKey);
        setParentId(parentId);
    }
}
