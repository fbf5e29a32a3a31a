package kd.bos.designer.property;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.AbstractFormDesignerPlugin;
import kd.bos.designer.ISubDesginer;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * The PC list and mobile list sub-designer of a bill: the list layout (root item's ListMeta or
 * MobListMeta) is designed over the bill's entity items, and handed back once it validates.
 */
public class BillListCDWDesignerPlugin extends AbstractFormDesignerPlugin implements ISubDesginer {

	private static final String SUB_FORM_DESIGNER = "subformdesigner";
	private static final String MOB_LIST_META = "MobListMeta";
	/** Page cache key of the entity items of the form whose list is designed. */
	private static final String CONTEXT = "context";

	@Override
	protected String getDesignerKey() {
		return SUB_FORM_DESIGNER;
	}

	/** The entity items (entities and fields in the designer's map form) of the form whose list is designed, kept when the list designer opens. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Map<String, Object>> getContext() {
		String context = this.getPageCache().get(CONTEXT);
		// Null until loadData has cached a context for this page.
		return context == null ? null : (List) SerializationUtils.fromJsonStringToList(context, Map.class);
	}

	/**
	 * Opens the list layout in the sub-designer: the saved one (value) or a new one, with the
	 * bill's entity items (context) read-only beside it.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> loadData(FormDesigner designer, Object context, String propName, Object value, String lang) {
		Map<String, Object> tMap = new HashMap<>(8);
		// Without a list context nothing opens and an empty map comes back.
		if (!(context instanceof List)) {
			return tMap;
		}
		// Cached so getContext can read the items back on later requests of this page.
		this.getPageCache().put(CONTEXT, SerializationUtils.toJsonString(context));
		// MobListMeta opens the mobile list; any other property name opens the PC list.
		boolean mobList = MOB_LIST_META.equals(propName);
		String modelType = mobList ? "MobileListModel" : "BillListModel";
		IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
		// A saved layout is restored; any non-map value starts from a new template.
		FormMetadata formMeta = value instanceof Map ? (FormMetadata) template.deserializeFromMap((Map<String, Object>) value, null)
				: (FormMetadata) template.getFormMetadata();
		// Set again so a restored layout takes the model type of the property being edited.
		formMeta.setModelType(modelType);
		formMeta.getRootAp().setLanguage(lang);
		Map<String, Object> srcEntityMeta = new HashMap<>(2);
		// The context items are wrapped as an entity metadata map so the serializer can rebuild
		// them by _Type_.
		srcEntityMeta.put("_Type_", "EntityMetadata");
		srcEntityMeta.put("Items", context);
		EntityMetadata entityMeta = (EntityMetadata) template.deserializeFromMap(srcEntityMeta, null);
		// The list form is bound to the root entity rebuilt from the context, so its fields are
		// the bill's.
		formMeta.setEntityId(entityMeta.getRootEntity().getId());
		formMeta.bindEntityMetadata(entityMeta);
		designer.resetSideBar(new String[] { "entitytree", "outline" });
		// The entity tree is shown but cannot be edited in the list designer.
		tMap.put("entityreadonly", true);
		tMap.put("entitytree", entityMeta.buildDesgnerTree());
		tMap.put("id", formMeta.getId());
		tMap.put("entitymeta", template.serializeToMap(entityMeta));
		tMap.put("formmeta", template.serializeToMap(formMeta));
		tMap.put("islayout", true);
		tMap.put("isPC", !mobList);
		designer.open(modelType, tMap);
		return tMap;
	}

	/** Hands each property dialog of the list designer to its helper, by the dialog's form id. */
	@Override
	protected void beforeShowPropertyEdit(PropertyEvent e, FormShowParameter showParameter) {
		switch (showParameter.getFormId()) {
			case "ide_batchsetfilter":
			case "bos_comparetypeconfig":
				BillListCDWDesignerUtil.batchSetFilterOrCompareTypeConfig(this, showParameter);
				break;
			case "ide_clientrules":
			case "ide_listclientrules":
				BillListCDWDesignerUtil.clientRulesOrListClientRules(this, showParameter);
				break;
			case "ide_listcolumnconfig":
			case "ide_listfieldid":
				BillListCDWDesignerUtil.listColumnConfigOrListFieldId(this, e, showParameter);
				break;
			case "ide_filterseditnew":
				BillListCDWDesignerUtil.filtersEditNew(this, showParameter);
				break;
			case "ide_listpictured":
				BillListCDWDesignerUtil.listPictured(this, showParameter);
				break;
			default:
				break;
		}
	}

	/** The list layout as a property set of the root item, or the validator's message. */
	@Override
	@SuppressWarnings("unchecked")
	public Object getReturnData(FormDesigner subdesigner, Map<String, Object> params) {
		Map<String, Object> content = subdesigner.getContent();
		// No content gives false rather than a message.
		if (content == null) {
			return false;
		}
		String propName = (String) params.get("propertyName");
		Map<String, Object> entityMeta = (Map<String, Object>) content.get("entitymeta");
		String message = new ListDesignerValidator().validate(content, propName,
				entityMeta == null ? null : (List<Map<String, Object>>) entityMeta.get("Items"));
		if (StringUtils.isNotBlank(message)) {
			// A non-blank message is returned in place of the data, so the layout is not handed
			// back.
			return message;
		}
		Map<String, Object> para = new HashMap<>(4);
		para.put("itemId", params.get("itemId"));
		para.put("metaType", params.get("metaType"));
		para.put("propertyName", propName);
		// The JSON round trip hands back a plain map copy of the form metadata.
		para.put("value", SerializationUtils.fromJsonString(SerializationUtils.toJsonString(content.get("formmeta")), Map.class));
		return para;
	}
}
