package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataSerializer;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * The operation and permission settings of a form for the query designer's editors.
 */
public class QueryConfigFormHelper {

    private QueryConfigFormHelper() {
    }

    /**
     * One map with the operations ("Operations") and permission items ("PermissionItems") of the
     * form's entity, in their map form; both lists are empty when the form has no entity metadata.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getEditParamList(String formId) {
        Map<String, Object> param = new HashMap<>();
        // A null form id skips the metadata read and gives two empty lists.
        EntityMetadata entity = formId == null ? null : (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        // Serialized with the DynamicFormModel serializer into the map form the editors read.
        Map<String, Object> root = entity == null ? new HashMap<>()
                : new MetadataSerializer("DynamicFormModel").serializeToMap(entity.getRootEntity());
        // getOrDefault keeps both keys present even when the metadata lacks them.
        param.put("Operations", root.getOrDefault("Operations", new ArrayList<>()));
        param.put("PermissionItems", root.getOrDefault("PermissionItems", new ArrayList<>()));
        // Wrapped in a one-element list, the shape the editors take as their context.
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(param);
        return list;
    }

    /** The operations of the form's entity with the permission items being edited. */
    public static List<Map<String, Object>> getOperationsConfigContext(String formId, List<?> permissionItems) {
        List<Map<String, Object>> context = getEditParamList(formId);
        // Replaces the stored permission items with the ones being edited, which may differ from
        // the saved ones.
        context.get(0).put("PermissionItems", permissionItems);
        return context;
    }

    /**
     * The editor form shown modally with the open parameter's values as custom parameters; it calls
     * the plug-in back under the editor's form id when it closes.
     */
    public static FormShowParameter createFormShowParameter(OpenParameter openParameter, QueryDynSourcePlugIn plugIn,
            String formId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("pageId", openParameter.getPageId());
        showParameter.setCustomParam("itemId", openParameter.getItemId());
        showParameter.setCustomParam("metaType", openParameter.getMetaType());
        showParameter.setCustomParam("propertyName", openParameter.getPropertyName());
        // appId is null when it was never set on the open parameter.
        showParameter.setCustomParam("appId", openParameter.getAppId());
        showParameter.setCustomParam("context", openParameter.getContext());
        // The editor's form id doubles as the callback's action id, telling the plug-in which
        // editor closed.
        showParameter.setCloseCallBack(new CloseCallBack(plugIn, formId));
        return showParameter;
    }
}
