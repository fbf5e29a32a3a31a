// Stand-in for the platform's bill entity: its primary key field, business control and default page setting.
package kd.bos.metadata.entity;

import java.util.Map;

public class BillEntity extends MainEntity {
    public String getPkFieldName() {
        return str("PkFieldName");
    }

    public BusinessControl getBusinessControl() {
        return (BusinessControl) props.get("BusinessControl");
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getCustomProperties() {
        return (Map<String, Object>) props.get("CustomProperties");
    }

    public String getDefaultPageSetting() {
        return str("DefaultPageSetting");
    }

    public void setDefaultPageSetting(String value) {
        props.put("DefaultPageSetting", value);
    }
}
