package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a property editor opened from the query designer is given: the editor form, the page that
 * opens it, the edited property (meta type, property name, item) and the app and context it works in.
 */
public class OpenParameter {

    private final String formId;
    private final String pageId;
    private final String metaType;
    private final String propertyName;
    private final String itemId;
    /**
     * Not final, unlike the fields above: it is set after construction and is null until then.
     */
    private String appId;
    /**
     * Starts as an empty list, so getContext is not null unless setContext is given null.
     */
    private List<Map<String, Object>> context = new ArrayList<>();

    public OpenParameter(String formId, String pageId, String metaType, String propertyName, String itemId) {
        this.formId = formId;
        this.pageId = pageId;
        this.metaType = metaType;
        this.propertyName = propertyName;
        this.itemId = itemId;
    }

    public String getFormId() {
        return formId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getMetaType() {
        return metaType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getItemId() {
        return itemId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public List<Map<String, Object>> getContext() {
        // Returns the held list itself, so changes made through it show in later custom params.
        return context;
    }

    public void setContext(List<Map<String, Object>> context) {
        this.context = context;
    }
}
