// Stand-in for the platform's bill entity: its primary key field, business control and default page setting.
package kd.bos.metadata.entity;

import java.util.Map;

public class BillEntity extends MainEntity {
    public String getPkFieldName() {
        return str("PkFieldName");
    }

    public BusinessControl getBusinessControl() {
        return (BusinessControl) props.computeIfAbsent("BusinessControl", k -> new BusinessControl());
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getCustomProperties() {
        return map("CustomProperties");
    }

    public String getDefaultPageSetting() {
        return str("DefaultPageSetting");
    }

    public void setDefaultPageSetting(String value) {
        props.put("DefaultPageSetting", value);
    }
}
