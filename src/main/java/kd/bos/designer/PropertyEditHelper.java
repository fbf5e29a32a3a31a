package kd.bos.designer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.PropertyEvent;
import kd.bos.mvc.SessionManager;

/**
 * Reads what a property editor was opened with: its own custom parameters and, through the page id
 * of the designer that opened it, the designer's cached property event (the edited item and the
 * form and entity metadata items) and the designer's state.
 */
public class PropertyEditHelper {

	/** Page cache key, on the designer's view, of the parameters of its last property event. */
	private static final String PROP_EVENT_PARAM = "propEventParam";
	/**
	 * Custom parameter of the editor: the page id of the designer view that opened it.
	 */
	private static final String DESIGNER_PAGE_ID = "designerPageId";
	private static final String ITEM = "item";
	private static final String ITEM_ID = "itemId";
	private static final String FORM_META = "formmeta";
	private static final String ENTITY_META = "entitymeta";
	private static final String MODEL_TYPE = "modelType";
	private static final String BIZ_APP_ID = "bizappid";
	private static final String FORM_DESIGNER = "formdesigner";
	private static final String DESIGNER = "designer";

	/** Keeps the parameters of a property event on the designer's view until the editor returns. */
	public static void cachePropEventParam(IFormView designerView, PropertyEvent e) {
		// Stored as JSON text because the page cache holds strings; getPropEventParam parses it
		// back.
		designerView.getPageCache().put(PROP_EVENT_PARAM, SerializationUtils.toJsonString(e.getParam()));
	}

	public static void clearPropEventParamCache(IFormView designerView) {
		designerView.getPageCache().remove(PROP_EVENT_PARAM);
	}

	/** The designer that opened this editor, or null when it was not opened by a designer. */
	public IFormView getDesignFormView(IFormView view) {
		String pageId = (String) view.getFormShowParameter().getCustomParam(DESIGNER_PAGE_ID);
		// A blank id means no designer opened this editor.
		return StringUtils.isBlank(pageId) ? null : SessionManager.getCurrent().getView(pageId);
	}

	/** The parameters of the designer's property event that opened this editor; empty when none. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getPropEventParam(IFormView view) {
		IFormView designer = getDesignFormView(view);
		String json = designer == null ? null : designer.getPageCache().get(PROP_EVENT_PARAM);
		// Parsed back to a plain map; getItem and getFormMeta cast its values to maps and lists.
		return StringUtils.isBlank(json) ? new HashMap<>() : (Map<String, Object>) SerializationUtils.fromJsonString(json, Map.class);
	}

	/** A parameter of the editor: its own custom parameter, else the one of the designer's property event. */
	public Object getParamValue(IFormView view, String name) {
		Object value = view.getFormShowParameter().getCustomParam(name);
		// The editor's own parameter wins whenever it is not null.
		return value != null ? value : getPropEventParam(view).get(name);
	}

	/** The edited item (control or field) in the designer's map form. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getItem(IFormView view) {
		return (Map<String, Object>) getParamValue(view, ITEM);
	}

	public String getItemId(IFormView view) {
		Object itemId = view.getFormShowParameter().getCustomParam(ITEM_ID);
		// The item is read only when the editor has no "itemId" parameter; then the item's "Id" is
		// used.
		Map<String, Object> item = itemId == null ? getItem(view) : null;
		return itemId != null ? itemId.toString() : item == null ? null : (String) item.get("Id");
	}

	/** The form's metadata items (controls) in the designer's map form. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getFormMeta(IFormView view) {
		return (List<Map<String, Object>>) getParamValue(view, FORM_META);
	}

	/** The entity's metadata items (entities and fields) in the designer's map form. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getEntityMeta(IFormView view) {
		return (List<Map<String, Object>>) getParamValue(view, ENTITY_META);
	}

	public String getModelType(IFormView view) {
		Object modelType = view.getFormShowParameter().getCustomParam(MODEL_TYPE);
		// The editor's parameter comes first, else the designer's page cache.
		IFormView designer = modelType == null ? getDesignFormView(view) : null;
		return modelType != null ? modelType.toString() : designer == null ? null : designer.getPageCache().get(MODEL_TYPE);
	}

	public String getBizAppId(IFormView view) {
		Object appId = view.getFormShowParameter().getCustomParam(BIZ_APP_ID);
		// Falls back to the designer's custom parameter, not its page cache as getModelType does.
		IFormView designer = appId == null ? getDesignFormView(view) : null;
		return appId != null ? appId.toString()
				: designer == null ? null : (String) designer.getFormShowParameter().getCustomParam(BIZ_APP_ID);
	}

	/** Whether the editor was opened by the form designer (its page holds the form designer control). */
	public boolean isFormDesigner(IFormView view) {
		IFormView designer = getDesignFormView(view);
		return designer != null && designer.getControl(FORM_DESIGNER) != null;
	}

	/** The sub-designer (list, mobile, mobile list) the form designer has open, or null. */
	public String getSubDesignerName(IFormView view) {
		IFormView designer = getDesignFormView(view);
		return designer == null ? null : designer.getPageCache().get(DESIGNER);
	}
}
