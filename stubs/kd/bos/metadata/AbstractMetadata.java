// Stand-in for the platform's metadata object (form, entity, print): its header properties, the
// build errors that checks add, and its design map built by the stand-in serializer.
package kd.bos.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.exception.ErrorInfo;

public abstract class AbstractMetadata extends AbstractElement {
    private final List<ErrorInfo> buildErrors = new ArrayList<>();

    public String getModelType() {
        return str("ModelType");
    }

    public void setModelType(String modelType) {
        props.put("ModelType", modelType);
    }

    public String getDevType() {
        return str("DevType");
    }

    public void setDevType(String devType) {
        props.put("DevType", devType);
    }

    public String getBizappId() {
        return str("BizappId");
    }

    public void setBizappId(String bizappId) {
        props.put("BizappId", bizappId);
    }

    public String getIsv() {
        return str("Isv");
    }

    public void setIsv(String isv) {
        props.put("Isv", isv);
    }

    public String getIsvSign() {
        return str("IsvSign");
    }

    public void setIsvSign(String isvSign) {
        props.put("IsvSign", isvSign);
    }

    public String getMasterId() {
        return str("MasterId");
    }

    public void setMasterId(String masterId) {
        props.put("MasterId", masterId);
    }

    public String getInheritPath() {
        return str("InheritPath");
    }

    public void setInheritPath(String inheritPath) {
        props.put("InheritPath", inheritPath);
    }

    public void setEnvRegion(String envRegion) {
        props.put("EnvRegion", envRegion);
    }

    public void setEnableGlobalExtLimits(Boolean enable) {
        props.put("EnableGlobalExtLimits", enable);
    }

    public void setSubSysId(Integer subSysId) {
        props.put("SubSysId", subSysId);
    }

    public void setModifierId(String modifierId) {
        props.put("ModifierId", modifierId);
    }

    public void setModifyDate(Date modifyDate) {
        props.put("ModifyDate", modifyDate);
    }

    /** Takes the id and key of its stored design row. */
    public void convertFromDesignMeta(AbstractDesignMeta designMeta) {
        setId(designMeta.getId());
        setKey(designMeta.getKey());
    }

    public List<ErrorInfo> getBuildErrors() {
        return buildErrors;
    }

    public void addError(ErrorInfo error) {
        buildErrors.add(error);
    }

    /** The design map the designer opens: {"formmeta": this metadata's map form in the language, "id", "modelType", "localeItems"}. */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> design = new LinkedHashMap<>();
        design.put("formmeta", MetadataSerializer.toMap(this));
        design.put("id", getId());
        design.put("modelType", getModelType());
        design.put("localeItems", new HashMap<String, Object>());
        localizeDesign(design, "formmeta", lang);
        return design;
    }

    /**
     * The designer shows texts in its language: multi-language texts of a map form of the design become that
     * language's text; the texts of all languages are kept in localeItems as {item id: {property: {lang: text}}}.
     */
    @SuppressWarnings("unchecked")
    protected static void localizeDesign(Map<String, Object> design, String meta, String lang) {
        List<Map<String, Object>> texts = new ArrayList<>();
        localize(design.get(meta), lang, texts);
        ((Map<String, Object>) design.get("localeItems")).put(meta.equals("formmeta") ? "form" : "entity", texts);
    }

    @SuppressWarnings("unchecked")
    private static void localize(Object value, String lang, List<Map<String, Object>> localeItems) {
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                if (e.getValue() instanceof Map && !((Map<String, Object>) e.getValue()).isEmpty()
                        && ((Map<String, Object>) e.getValue()).keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}"))) {
                    Map<String, Object> text = (Map<String, Object>) e.getValue();
                    Object id = ((Map<String, Object>) value).get("Id");
                    if (id != null) {
                        localeItems.add(Collections.singletonMap(id.toString(), Collections.singletonMap(e.getKey(), new HashMap<>(text))));
                    }
                    e.setValue(text.containsKey(lang) ? text.get(lang) : text.get("zh_CN"));
                } else {
                    localize(e.getValue(), lang, localeItems);
                }
            }
        } else if (value instanceof List) {
            ((List<Object>) value).forEach(v -> localize(v, lang, localeItems));
        }
    }
}
