// Stand-in for the platform's light extension record (a row of t_meta_bizobj_ext): status and the
// saved form and entity data; its model type is the one its form data holds.
package kd.bos.metadata.extensible;

import com.alibaba.fastjson.JSON;

public class BizObjExtMeta {
    private String id;
    private String status;
    private String formdata;
    private String entitydata;
    private long modifierId;
    private java.util.Date modifyDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFormdata() {
        return formdata;
    }

    public void setFormdata(String formdata) {
        this.formdata = formdata;
    }

    public String getEntitydata() {
        return entitydata;
    }

    public void setEntitydata(String entitydata) {
        this.entitydata = entitydata;
    }

    public long getModifierId() {
        return modifierId;
    }

    public void setModifierId(long modifierId) {
        this.modifierId = modifierId;
    }

    public java.util.Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(java.util.Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getModelType() {
        return formdata == null ? null : JSON.parseObject(formdata).getString("ModelType");
    }
}
