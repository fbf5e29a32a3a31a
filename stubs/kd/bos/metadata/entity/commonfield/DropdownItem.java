// Stand-in for the platform's dropdown item of a toolbar button (metadata): key, name, text, titles, operation, look, lock, upload options.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;
import kd.bos.upload.UploadOption;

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

    public DropdownItem(String key, String title, String subTitle, String operationKey, String background, String lock,
            String visible) {
        props.put("Key", key);
        props.put("Title", title);
        props.put("SubTitle", subTitle);
        props.put("OperationKey", operationKey);
        props.put("Background", background);
        props.put("Lock", lock);
        props.put("Visible", visible);
    }

    public String getOperationKey() {
        return str("OperationKey");
    }

    public String getLock() {
        return str("Lock");
    }

    public String getVisible() {
        return str("Visible");
    }

    public void setVisible(String visible) {
        props.put("Visible", visible);
    }

    public void setIsSwitch(Boolean isSwitch) {
        props.put("IsSwitch", isSwitch);
    }

    public void setIsMerge(Boolean isMerge) {
        props.put("IsMerge", isMerge);
    }

    public void setIsTheme(Boolean isTheme) {
        props.put("IsTheme", isTheme);
    }

    public void setImageKey(String imageKey) {
        props.put("ImageKey", imageKey);
    }

    public boolean isUploadable() {
        return bool("Uploadable");
    }

    public void setUploadable(Boolean uploadable) {
        props.put("Uploadable", uploadable);
    }

    public void setIndex(int index) {
        props.put("Index", index);
    }

    public void setUploadConfig(UploadOption uploadConfig) {
        props.put("UploadConfig", uploadConfig);
    }
}
