/*
 * Builds the argument text for a function that reads one field of an entity's record, found by
 * filtering on another field. The user picks an entity, then the target field and the filter field
 * through a modal field-selection form, and a filter value that is either a variable chosen from a
 * tree of variable nodes or a constant. For a constant, a record list opens only when filtering on
 * "id"; otherwise the value is typed in. Every picker is opened with a CloseCallBack whose action
 * id is the hidden field to fill, and closedCallBack routes the returned data by that id.
 * propertyChanged clears dependent fields when their source changes.
 */
package kd.bos.designer.func;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.func.AbstractFuncParamPlugIn;
import kd.bos.list.ListShowParameter;

/**
 *
 通过单据ID获取单据数据
 调用方式：
 【GET_FIELD_VALUE('实体标识','实体字段标识','过滤字段标识','过滤值')】获取单据某个字段的值，
 需要填写过滤字段和过滤值。
 */
public class GetFieldValuePlugin extends AbstractFuncParamPlugIn {

    // ---------实体编码---------
    private static final String KEY_ENTITY_NUMBER = "entitynumber";

    // ---------实体字段---------
    private static final String KEY_PROPERTY_NAME = "propertyname";
    /**
     * The "desc" fields show text to the user and receive the clicks, while the paired name and
     * value fields hold the identifiers that checkSetting tests and getSetting writes.
     */
    private static final String KEY_PROPERTY_NAME_DESC = "propertynamedesc";

    // ---------过滤字段---------
    private static final String KEY_FILTER_PROP_DESC = "filterpropdesc";
    private static final String KEY_FILTER_PROP_NAME = "filterpropname";

    // ---------取值类型:变量、常量---------
    private static final String KEY_VALUE_TYPE = "valuetype";

    private static final String KEY_FILTER_VALUE_DESC = "filtervaluedesc";
    private static final String KEY_FILTER_VALUE = "filtervalue";

    private static final String VALUETYPE_VARABLE = "variable";
    private static final String VALUETYPE_CONST = "const";

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    private static final String NUMBER = "number";
    private static final String FIELD = "field";


	@Override
	public void registerListener(EventObject e) {
		// Only the three desc fields open pickers; the entity and value-type fields are edited
		// directly.
		addClickListeners(new String[] { KEY_PROPERTY_NAME_DESC, KEY_FILTER_PROP_DESC, KEY_FILTER_VALUE_DESC });
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();

		// Changing the entity drops every chosen field and value, because they were picked from
		// the previous entity's fields and records.
		if (StringUtils.equals(fieldKey, KEY_ENTITY_NUMBER)) {
			getModel().setValue(KEY_PROPERTY_NAME, null);
			getModel().setValue(KEY_PROPERTY_NAME_DESC, null);
			getModel().setValue(KEY_FILTER_PROP_NAME, null);
			getModel().setValue(KEY_FILTER_PROP_DESC, null);
			getModel().setValue(KEY_FILTER_VALUE, null);
			getModel().setValue(KEY_FILTER_VALUE_DESC, null);

		} else if (StringUtils.equals(fieldKey, KEY_PROPERTY_NAME_DESC)) {
			// Clearing the shown text also clears the hidden field name, so checkSetting then
			// reports a missing parameter instead of keeping a field the user removed.
			if (StringUtils.isBlank((Object) getModel().getValue(KEY_PROPERTY_NAME_DESC))) {
				getModel().setValue(KEY_PROPERTY_NAME, null);
			}

		} else if (StringUtils.equals(fieldKey, KEY_FILTER_PROP_DESC)) {
			if (StringUtils.isBlank((Object) getModel().getValue(KEY_FILTER_PROP_DESC))) {
				getModel().setValue(KEY_FILTER_PROP_NAME, null);
			}

		} else if (StringUtils.equals(fieldKey, KEY_VALUE_TYPE)) {
			// Switching between variable and constant discards the value, since the two kinds are
			// picked and written differently.
			getModel().setValue(KEY_FILTER_VALUE, null);
			getModel().setValue(KEY_FILTER_VALUE_DESC, null);

		} else if (StringUtils.equals(fieldKey, KEY_FILTER_VALUE_DESC)) {
			// Text typed straight into the desc field becomes the filter value as is, which is how
			// constants are entered when the filter field is not "id".
			getModel().setValue(KEY_FILTER_VALUE, getModel().getValue(KEY_FILTER_VALUE_DESC));
		}
	}

	@Override
	public void click(EventObject evt) {
		FieldEdit edit = (FieldEdit) evt.getSource();
		String key = edit.getFieldKey();

		// The clicked source is taken to be a field editor, and its field key selects the picker
		// to open.
		switch (key) {
		case KEY_PROPERTY_NAME_DESC:
			doClickPropName(KEY_PROPERTY_NAME);
			break;
		case KEY_FILTER_PROP_DESC:
			doClickPropName(KEY_FILTER_PROP_NAME);
			break;
		case KEY_FILTER_VALUE_DESC:
			doClickFilterValue();
			break;
		default:
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Object retData = closedCallBackEvent.getReturnData();

		// A null return means the picker closed without a choice, so the current values stay
		// unchanged.
		if (retData == null) {
			return;
		}

		// Action ids are the hidden field keys given to CloseCallBack in doClickPropName and
		// doClickFilterValue, so each result lands in the pair it was opened for.
		switch (actionId) {
		case KEY_PROPERTY_NAME: {
			Map<String, Object> retDataMap = (Map<String, Object>) retData;
			// The field-select form returns a map whose "text" goes to the shown field and whose
			// "id" goes to the hidden one.
			getModel().setValue(KEY_PROPERTY_NAME_DESC, retDataMap.get("text"));
			getModel().setValue(KEY_PROPERTY_NAME, retDataMap.get("id"));
			break;
		}

		case KEY_FILTER_PROP_NAME: {
			Map<String, Object> retDataMap = (Map<String, Object>) retData;
			getModel().setValue(KEY_FILTER_PROP_DESC, retDataMap.get("text"));
			getModel().setValue(KEY_FILTER_PROP_NAME, retDataMap.get("id"));
			break;
		}

		case KEY_FILTER_VALUE:
			receiveFilterValue(retData);
			break;
		default:
		}
	}

	@Override
	public Boolean checkSetting(StringBuilder msgBuilder) {
		DynamicObject entity = (DynamicObject) getModel().getValue(KEY_ENTITY_NUMBER);
		String propertyName = (String) getModel().getValue(KEY_PROPERTY_NAME);
		String filterPropName = (String) getModel().getValue(KEY_FILTER_PROP_NAME);
		String valueType = (String) getModel().getValue(KEY_VALUE_TYPE);
		String filterValue = (String) getModel().getValue(KEY_FILTER_VALUE);

		// All five values must be present; the hidden fields are tested, not their desc
		// counterparts.
		if (entity == null || StringUtils.isBlank(propertyName) || StringUtils.isBlank(filterPropName)
				|| StringUtils.isBlank(valueType) || StringUtils.isBlank(filterValue)) {
			msgBuilder.append(ResManager.loadKDString("请填写参数项。", "GetFieldValuePlugin_1", BOS_DESIGNER_PLUGIN));
			return false;
		}

		return true;
	}

	@Override
	public String getSetting() {

		DynamicObject entity = (DynamicObject) getModel().getValue(KEY_ENTITY_NUMBER);
		// Relies on checkSetting having passed, because the entity is read here without a null
		// check.
		String entityNumber = entity.getString(NUMBER);
		String propertyName = (String) getModel().getValue(KEY_PROPERTY_NAME);
		String filterPropName = (String) getModel().getValue(KEY_FILTER_PROP_NAME);
		String filterValue = (String) getModel().getValue(KEY_FILTER_VALUE);

		String format;
		// Only the filter value's quoting differs: with entity "e", field "f", filter "id" and
		// value 7, a constant gives FUNC('e', 'f', 'id', '7'), and a variable gives FUNC('e', 'f',
		// 'id', 7), leaving the variable as an expression.
		if (isVarableValueType()) {
			// 有变量
			format = "%s('%s', '%s', '%s', %s)";
		} else {
			// 无变量
			format = "%s('%s', '%s', '%s', '%s')";
		}

		return String.format(format, this.getFuncId(), entityNumber, propertyName, filterPropName, filterValue);
	}

	private void doClickFilterValue() {
		if (isVarableValueType()) {

			// In variable mode the entity comes from this form's show parameters, not from the
			// entity field: "entitynumber" wins, otherwise the "Key" of the first "entityItems"
			// entry, and with neither the click does nothing.
			Object entityItems = this.getView().getFormShowParameter().getCustomParam("entityItems");
			Object entityNumber = this.getView().getFormShowParameter().getCustomParam(KEY_ENTITY_NUMBER);
			if (entityItems == null && entityNumber == null) {
				return;
			}

			if (entityNumber == null) {
				List<Map<String, Object>> entityItemsMap = (List<Map<String, Object>>) entityItems;
				entityNumber = (String) entityItemsMap.get(0).get("Key");
			}

			// The variable tree comes from the inherited getVarNodes and is passed as JSON, or as
			// an empty string when there is no tree.
			TreeNode fieldNodes = getVarNodes();

			String nodesJson = "";

			if (fieldNodes != null) {
				nodesJson = SerializationUtils.toJsonString(fieldNodes);
			}

			CloseCallBack cb = new CloseCallBack(this, KEY_FILTER_VALUE);
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("ide_fieldselect");
			showParameter.setCloseCallBack(cb);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getCustomParams().put("treenodes", nodesJson);
			showParameter.getCustomParams().put(FIELD, getModel().getValue(KEY_FILTER_PROP_NAME));
			showParameter.getCustomParams().put(KEY_ENTITY_NUMBER, entityNumber);

			this.getView().showForm(showParameter);

		} else {
			// For constants, a record can be picked only when the filter field is "id"; for any
			// other filter field the user is told to type the value.
			if (!StringUtils.equals("id", (String) getModel().getValue(KEY_FILTER_PROP_NAME))) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("请手工录入常量值。", "GetFieldValuePlugin_2", BOS_DESIGNER_PLUGIN));
				return;
			}

			DynamicObject objectType = (DynamicObject) getModel().getValue(KEY_ENTITY_NUMBER);
			if (objectType == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择单据。", "GetFieldValuePlugin_0", BOS_DESIGNER_PLUGIN));
				return;
			}

			String entityNumber = objectType.getString(NUMBER);

			// Opens the entity's list as a lookup; its selection returns as a
			// ListSelectedRowCollection under the KEY_FILTER_VALUE action id.
			ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, true);
			CloseCallBack closeCallBack = new CloseCallBack(this, KEY_FILTER_VALUE);
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}

	private void receiveFilterValue(Object returnData) {

		if (isVarableValueType()) {
			Map<String, Object> retDataMap = (Map<String, Object>) returnData;
			getModel().setValue(KEY_FILTER_VALUE_DESC, retDataMap.get("text"));
			getModel().setValue(KEY_FILTER_VALUE, retDataMap.get("id"));
		} else {
			// The "id" check runs again, so a list result is applied only while the filter field
			// is still "id".
			if (!StringUtils.equals("id", (String) getModel().getValue(KEY_FILTER_PROP_NAME))) {
				return;
			}

			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			if (rows != null && !rows.isEmpty()) {
				// Shown text falls back in order: name, then number, then bill number, then
				// primary key; a row with a blank name and number "A01" shows "A01", while the
				// stored value is always the first row's primary key.
				String text = rows.get(0).getPrimaryKeyValue().toString();

				if (StringUtils.isNotBlank(rows.get(0).getName())) {
					text = rows.get(0).getName();
				} else if (StringUtils.isNotBlank(rows.get(0).getNumber())) {
					text = rows.get(0).getNumber();
				} else if (StringUtils.isNotBlank(rows.get(0).getBillNo())) {
					text = rows.get(0).getBillNo();
				}

				getModel().setValue(KEY_FILTER_VALUE_DESC, text);
				getModel().setValue(KEY_FILTER_VALUE, rows.get(0).getPrimaryKeyValue());
			}
		}

	}

	/**
	 * @param clickProp
	 */
	private void doClickPropName(String clickProp) {
		// A target or filter field can only be picked once an entity is chosen; the field selector
		// receives the entity number as "formId" and the current hidden value as "field".
		DynamicObject entity = (DynamicObject) getModel().getValue(KEY_ENTITY_NUMBER);
		if (entity == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择单据。", "GetFieldValuePlugin_0", BOS_DESIGNER_PLUGIN));
			return;
		}

		String entityNumber = entity.getString(NUMBER);
		CloseCallBack cb = new CloseCallBack(this, clickProp);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ide_fieldselect");
		showParameter.setCloseCallBack(cb);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getCustomParams().put("formId", entityNumber);
		showParameter.getCustomParams().put(FIELD, getModel().getValue(clickProp));

		this.getView().showForm(showParameter);
	}

	/**
	 * Any value other than "variable", including an empty one, counts as constant mode.
	 */
	private boolean isVarableValueType() {
		String type = (String) getModel().getValue(KEY_VALUE_TYPE);
		return StringUtils.equals(VALUETYPE_VARABLE, type);
	}

	// -------------------------------

	private String getReadEntityNumber() {
		DynamicObject entity = (DynamicObject) getModel().getValue(KEY_ENTITY_NUMBER);
		if (entity != null) {
			return entity.getString(NUMBER);
		}
		return null;
	}

}
