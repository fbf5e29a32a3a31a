/*
 * Turns the rule entry grid into a list of rule maps and returns it, with a readable alias, to the
 * parent view. A row is kept only when both description and predescription are filled. The first
 * row missing either one stops the save with a tip naming that row's seq, and nothing is returned.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BaseRulesPlugin extends AbstractFormPlugin {
    static final String entryKey = "entryentity";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String DESCRIPTION = "description";

    /**
     * Its true and false actions are stored as JSON text in each row and parsed into lists here;
     * blank action fields are left out of the map.
     */
    protected void saveRulesData(){
        List<Map<String, Object>> ruleMapList = new ArrayList<>();
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        int mustInput = -1;
        String mustContext = ResManager.loadKDString("\u89c4\u5219\u63cf\u8ff0", "BaseRulesPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]);
        for (DynamicObject obj : collection) {
            Map<String, Object> map = new HashMap<>();
            Object trueactions = obj.get("trueactions");
            if (!StringUtils.isBlank(trueactions)) {
                map.put("TrueActions", SerializationUtils.fromJsonString(obj.get("trueactions").toString(), List.class));
            }
            Object falseactions = obj.get("falseactions");
            if (!StringUtils.isBlank(falseactions)) {
                map.put("FalseActions", SerializationUtils.fromJsonString(obj.get("falseactions").toString(), List.class));
            }
            // Both descriptions are required; precondition and enabled are optional, and a null
            // enabled is saved as true.
            if (!StringUtils.isBlank(obj.get(DESCRIPTION)) && !StringUtils.isBlank(obj.get("predescription"))) {
                map.put("Description", obj.get(DESCRIPTION));
                map.put("PreCondition", obj.get("precondition"));
                map.put("PreDescription", obj.get("predescription"));
                map.put("Enabled", obj.get("enabled") == null ? true : obj.get("enabled"));
                ruleMapList.add(map);
            } else {
                // The tip names the missing field: resource BaseRulesPlugin_0 when description is
                // blank, otherwise BaseRulesPlugin_1 for the missing predescription.
                if (!StringUtils.isBlank(obj.get(DESCRIPTION))) {
                    mustContext = ResManager.loadKDString("\u524d\u7f6e\u63cf\u8ff0", "BaseRulesPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]);
                }
                mustInput = obj.getInt("seq");
                break;
            }
        }
        // A seq of -1 means every row passed; otherwise the dialog stays open and nothing reaches
        // the parent.
        if (mustInput > -1) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("\u7b2c%d\u884c\u201c%s\u201d\u5fc5\u586b", "BaseRulesPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]), mustInput, mustContext), 2000);
            return;
        } else {
            Map<String, Object> para = new HashMap<>();
            // itemId, metaType and propertyName come back unchanged from the open parameters, so
            // the parent can tell which property the rules belong to.
            para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
            para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
            para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
            para.put("value", ruleMapList);
            para.put("alias", getRuleAlias(ruleMapList));
            this.getView().returnDataToParent(para);
            this.getView().close();
        }
    }

    /**
     * Joins the Description of each enabled rule with "; ", e.g. enabled A, disabled B and enabled
     * C give "A; C". It returns null for an empty list and an empty string when no rule is
     * enabled.
     */
    private Object getRuleAlias(List<Map<String, Object>> ruleMapList) {
        if(ruleMapList == null || ruleMapList.isEmpty()){
            return null;
        }
        List<Map<String, Object>> ops = ruleMapList;
        StringBuilder alias = new StringBuilder();
        for (Map<String, Object> op : ops) {
            Object enabled = op.get("Enabled");
            if(enabled != null && ((Boolean) enabled)){
                // Appending the still-empty builder before the first item adds nothing, so the
                // separator appears only between items.
                alias.append(alias.length() == 0? alias.toString() : "; ").append(op.get("Description"));
            }
        }
        return alias.toString();
    }

}
