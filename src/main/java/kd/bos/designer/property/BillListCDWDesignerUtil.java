/*
 * Static helpers fill a FormShowParameter before a bill-list designer property dialog opens, each
 * setting the custom parameters that its dialog reads. They draw on the plugin's designer context,
 * the parameters already present and, in one case, the property event.
 * batchSetFilterOrCompareTypeConfig builds the pruned "schemefilter" field list and the "formid"
 * that BatchSetfilterPlugin reads.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.metadata.dao.EntityMetadataUtil;

final class BillListCDWDesignerUtil {
    private static final String PROPERTY_NAME = "propertyName";
    private static final String TYPE = "_Type_";
    private static final String CONTEXT = "context";

    /**
     * Passes the designer context and a type of billlist.
     */
    static void listPictured(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
        showParameter.setCustomParam(CONTEXT, plugin.getContext());
        showParameter.setCustomParam("type", "billlist");
    }

    /**
     * Drops top-level fields that are encrypted, of the EntitySeq sequence type, of the
     * admindivision client type, or of the time data or client type. The dialog's own form id is
     * set as formid, which BatchSetfilterPlugin compares with ide_batchsetfilter and
     * bos_comparetypeconfig.
     */
    static void batchSetFilterOrCompareTypeConfig(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
        showParameter.setCustomParam(CONTEXT, showParameter.getCustomParam(CONTEXT));
        Map<String, Object> fieldlist = EntityMetadataUtil.getFieldlist(plugin.getContext());
        List<Map<String, Object>> fieldItems = (List)fieldlist.get("Items");
        fieldItems.removeIf((item) -> {
            return Boolean.TRUE.equals(item.get("Encrypt"));
        });
        fieldItems.removeIf((item) -> {
            return "EntitySeq".equals(item.get("SeqType"));
        });
        fieldItems.removeIf((item) -> {
            return "admindivision".equals(item.get("ClientType"));
        });
        fieldItems.removeIf((item) -> {
            return "time".equals(item.get("DataType"));
        });
        fieldItems.removeIf((item) -> {
            return "time".equals(item.get("ClientType"));
        });
        showParameter.setCustomParam("schemefilter", fieldlist);
        showParameter.setCustomParam("type", "billlist");
        showParameter.setCustomParam("formid", showParameter.getFormId());
    }

    /**
     * Replaces the second element of the existing context with the designer context, so context
     * must already hold at least two elements.
     */
    static void clientRulesOrListClientRules(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
        List<List<Map<String, Object>>> clientRule = (List)showParameter.getCustomParam(CONTEXT);
        clientRule.set(1, plugin.getContext());
        showParameter.setCustomParam(CONTEXT, clientRule);
    }

    /**
     * Sets dialog flags by property and control type: isNeedSeq false for JoinPropertyName,
     * orgValue true for BillListAp, and isNeedEntryEntity false for SchemeVoucherFilterColumnAp. A
     * Map value has its SummaryFieldIds FieldName values joined into checkedFields.
     */
    static void listColumnConfigOrListFieldId(BillListCDWDesignerPlugin plugin, PropertyEvent e, FormShowParameter showParameter) {
        if ("JoinPropertyName".equals(showParameter.getCustomParam("propertyName"))) {
            showParameter.setCustomParam("isNeedSeq", false);
        }

        Map<String, String> item = (Map)e.getParam().get("item");
        if ("BillListAp".equals(item.get("_Type_"))) {
            if (showParameter.getCustomParam("fieldTypes") != null) {
                showParameter.setCustomParam("fieldTypes", showParameter.getCustomParam("fieldTypes"));
            }

            showParameter.setCustomParam("orgValue", true);
        }

        if ("SchemeVoucherFilterColumnAp".equals(item.get("_Type_"))) {
            showParameter.setCustomParam("isNeedEntryEntity", false);
        }

        Object customParam = showParameter.getCustomParam("value");
        if (customParam instanceof Map && customParam != null) {
            List<String> summaryFields = new ArrayList(10);
            Map<String, Object> customParamMap = (Map)customParam;
            List<Map<String, Object>> summaryFieldIds = (List)customParamMap.get("SummaryFieldIds");
            if (summaryFieldIds != null) {
                for(Map<String, Object> summaryFieldId : summaryFieldIds) {
                    summaryFields.add(summaryFieldId.get("FieldName").toString());
                }
            }

            // Two summary entries with FieldName a and b give "a,b"; missing SummaryFieldIds give
            // an empty string, and an entry without FieldName throws NullPointerException.
            showParameter.setCustomParam("checkedFields", String.join(",", summaryFields));
        }

        showParameter.setCustomParam(CONTEXT, showParameter.getCustomParam(CONTEXT));
    }

    /**
     * When the first context element is empty, a map with _Type_ MainEntity is added to it, so
     * context must already hold at least one list.
     */
    static void filtersEditNew(BillListCDWDesignerPlugin plugin, FormShowParameter showParameter) {
        List<List<Map<String, Object>>> context = (List)showParameter.getCustomParam(CONTEXT);
        if (((List)context.get(0)).isEmpty()) {
            Map<String, Object> map = new HashMap();
            map.put("_Type_", "MainEntity");
            ((List)context.get(0)).add(map);
            context.set(0, context.get(0));
        }

        showParameter.setCustomParam(CONTEXT, showParameter.getCustomParam(CONTEXT));
    }
}
