/*
 * Builds display text for an organization relation setting from the last map in a list of relation
 * maps. It joins up to three parts with semicolons: the relation type's name from
 * OrgServiceHelper, a localized direction label, and the organization field's name taken from the
 * inherited context. Exceptions while reading the map are logged, and the text built so far is
 * returned.
 */
package kd.bos.designer.property.alias;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgServiceHelper;

public class OrgRelationPropertyConverter extends AbstractPropertyConverter {

    private static final Log log = LogFactory.getLog(OrgRelationPropertyConverter.class);

    @Override
    public Object convert(Object value) {
        // Anything but a non-empty list gives null, not an empty string.
        if (value == null || !(value instanceof List) || ((List) value).isEmpty() || ((List) value).size() < 1) {
            return null;
        }
        List<Map<String,Object>> list = (List<Map<String,Object>>) value;
        StringBuilder alias = new StringBuilder();
        // only the last relation item is shown
        Map<String, Object> item = list.get(list.size() - 1);
        // A part whose value is not a map throws ClassCastException; it is caught below, and the
        // parts already appended are kept.
        try {
            if (item.get("Type") != null) {
                String typeName = getRelationItemTypeName(String.valueOf(((Map)item.get("Type")).get("Number")));
                // A semicolon goes only before the second and later parts, so Type T, Direct toorg
                // and Org O give T's name, the toorg label and O's name, separated by semicolons.
                alias.append(alias.length() == 0 ? alias.toString() : ";").append(typeName);
            }
            if(item.get("Direct") != null){
                String directName = getDirectDisplayName(String.valueOf(((Map)item.get("Direct")).get("Index")));
                alias.append(alias.length() == 0 ? alias.toString() : ";").append(directName);
            }
            if (item.get("Org") != null) {
                String name = getFieldsNameMapping().get(String.valueOf(((Map)item.get("Org")).get("Number")));
                alias.append(alias.length() == 0 ? alias.toString() : ";").append(name);
            }
        }catch (Exception e){
            log.info(e.getMessage());
        }
        return alias.toString();
    }
    
    private String getRelationItemTypeName(String typeNumber) {
        if(typeNumber == null){
           return "";
        }
        List<Map<String, String>> allType = OrgServiceHelper.getAllOrgRelationType();
        for (Map<String, String> it : allType) {
            if(StringUtils.equals(typeNumber, it.getOrDefault("number", ""))) {
                return it.getOrDefault("name", "");
            }
        }
        // An unknown type number is shown as is.
        return typeNumber;
    }


    /**
     * Only the first inner list of a list-shaped context is read, mapping each item's Key to its
     * Name; any other context gives an empty map.
     */
    private Map<String, String> getFieldsNameMapping() {
        if(context == null){
            return new HashMap<>();
        }
        if (context instanceof List ){
            List<List<Map<String, Object>>> infos = (List<List<Map<String, Object>>>)context;
            if (infos.isEmpty()){
                return new HashMap<>(3);
            }
            Map<String, String> mapping = new HashMap<>(10);

            List<Map<String, Object>> entityItems = infos.get(0);
            for(Map<String,Object> item: entityItems){
                mapping.put(item.getOrDefault("Key", "").toString(), item.getOrDefault("Name", "").toString());
            }
            return mapping;
        }
        return new HashMap<>(3);
    }

    /**
     * toorg labels this organization as the entrusted party and fromorg as the entrusting party;
     * any other index is returned unchanged.
     */
    private String getDirectDisplayName(String type){
        if ("toorg".equals(type)){
            return ResManager.loadKDString("本组织是受托方","OrgRelationPropertyConverter_1","bos-designer-plugin");
        }else if ("fromorg".equals(type)){
            return ResManager.loadKDString("本组织是委托方","OrgRelationPropertyConverter_2","bos-designer-plugin");
        }
        return type;
    }

}
