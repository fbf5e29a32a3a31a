/*
 * Shows assistant-data groups in the "basetypes" grid and returns the focused row to the opening
 * form as property-change parameters. When new data is created, a parent group id is looked up in
 * the "context" custom parameter. bos_assistantdatagroup is then queried, filtered by that parent
 * when one is found, and each result fills one grid row. A double-click on a row or a press of
 * btnok builds the return list from the focused row through getCurrentSelector and getReurnData;
 * btnok and btncancel both close the view.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssistantSelectorPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {
	private static final String BASE_TYPES = "basetypes";

	private static final String NUMBER = "number";

	/**
	 * Both buttons route to click, and grid row events route to entryRowDoubleClick.
	 */
	public void initialize() {
		addClickListeners("btnok", "btncancel");

		AbstractGrid grid = (AbstractGrid) getView().getControl(BASE_TYPES);
		grid.addRowClickListener(this);
	}

	public void afterCreateNewData(EventObject eo) {
		Long parentGroupId = getParentAssistantGroupId();
		// When no parent group id can be found, filters stays null and the query runs with no
		// filter array.
		QFilter[] filters = null;
		if (parentGroupId != null) {
			filters = new QFilter[] { new QFilter("parent", "=", parentGroupId) };
		}
		DynamicObjectCollection coll = QueryServiceHelper.query("bos_assistantdatagroup",
				"id,number,name,fbizcloudid", filters);
		if (!CollectionUtils.isEmpty(coll)) {
			IDataModel model = getModel();
			// All rows are created in one batch first, so the loop can then write into rows 0 to
			// size-1 by index.
			model.batchCreateNewEntryRow("basetypes", coll.size());

			for (int i = 0; i < coll.size(); i++) {
				DynamicObject form = (DynamicObject) coll.get(i);
				model.setValue("fid", form.getString("id"), i);
				model.setValue("number", form.getString("number"), i);
				model.setValue("name", form.getString("name"), i);
				model.setValue("cloud", form.getString("fbizcloudid"), i);
			}
		}
	}

	/**
	 * Returns the focused row the same way btnok does, then closes the view.
	 */
	public void entryRowDoubleClick(RowClickEvent evt) {
		List<Map<String, Object>> datas = getReurnData();

		getView().returnDataToParent(datas);

		getView().close();
	}

	/**
	 * Any other clicked control, here btncancel, only closes the view and returns nothing.
	 */
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		if ("btnok".equalsIgnoreCase(c.getKey())) {
			List<Map<String, Object>> datas = getReurnData();

			getView().returnDataToParent(datas);
		}

		getView().close();
	}

	/**
	 * Returns an empty list when no row is focused or when the chosen id equals the "value" custom
	 * parameter. Otherwise it returns three maps in this order: the AsstTypeNumber entry, the
	 * AsstCloudNumber entry, then the entry for the original propertyName.
	 */
	private List<Map<String, Object>> getReurnData() {
		List<Map<String, Object>> paras = new ArrayList();
		Map<String, Object> row = getCurrentSelector();

		if (row == null) {
			return paras;
		}

		if (!row.isEmpty()) {
			Object oldnumber = getView().getFormShowParameter().getCustomParams().get("value");
			// Picking the row that is already the current value yields no change entries; for
			// example, value 100 with a selected id of 100 returns an empty list.
			if (!ObjectUtils.nullSafeEquals(oldnumber, row.get("id"))) {
				Map<String, Object> para = new HashMap();

				para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));

				para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));

				para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));

				para.put("value", row.get("id"));

				para.put("alias", row.get("name"));

				Map<String, Object> cloudNumberParam = new HashMap();

				cloudNumberParam.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));

				cloudNumberParam.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));

				cloudNumberParam.put("propertyName", "AsstTypeNumber");

				cloudNumberParam.put("value", row.get("number"));

				cloudNumberParam.put("alias", row.get("name"));

				paras.add(cloudNumberParam);

				Map<String, Object> typeNumberParam = new HashMap();

				typeNumberParam.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));

				typeNumberParam.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));

				typeNumberParam.put("propertyName", "AsstCloudNumber");

				// The cloud cell is read as a DynamicObject and its number is taken when it is set.
				DynamicObject cloud = (DynamicObject) row.get("cloud");
				typeNumberParam.put("value", cloud == null ? null : cloud.getString("number"));

				typeNumberParam.put("alias", row.get("name"));

				paras.add(typeNumberParam);

				// The main property entry is added last, after the two number entries.
				paras.add(para);
			}
		}

		return paras;
	}

	/**
	 * Expects "context" to hold at least two lists. The first map of element 0 is the assistant
	 * property carrying AsstParentId, and element 1 is searched for a map whose Id equals it. For
	 * example, AsstParentId "f2" and a map {Id:"f2", AsstTypeId:"123"} give 123L. Any missing
	 * piece gives null.
	 */
	private Long getParentAssistantGroupId() {
		List<List<Map<String, Object>>> contexts = (List) getView().getFormShowParameter().getCustomParam("context");

		// The size check alone already covers the empty case; a list with a single element also
		// gives null.
		if ((null == contexts) || (contexts.isEmpty()) || (contexts.size() < 2)) {
			return null;
		}

		List<Map<String, Object>> context = (List) contexts.get(0);
		if ((null == context) || (context.isEmpty())) {
			return null;
		}

		Map<String, Object> asstProp = (Map) context.get(0);
		if (null == asstProp) {
			return null;
		}

		List<Map<String, Object>> maps = (List) contexts.get(1);
		if ((null == maps) || (maps.isEmpty())) {
			return null;
		}

		Object parentFieldKey = asstProp.get("AsstParentId");
		// The first map whose Id matches decides the result, and later maps are not examined.
		for (Map<String, Object> mp : maps) {
			Object oo = mp.get("Id");
			if ((oo != null) && (oo.equals(parentFieldKey))) {
				Object parentGroupId = mp.get("AsstTypeId");
				if (parentGroupId == null) {
					return null;
				}
				// A non-numeric AsstTypeId makes Long.valueOf throw NumberFormatException.
				return Long.valueOf(parentGroupId.toString());
			}

		}

		return null;
	}

	/**
	 * Never returns null: when no row has focus, the map stays empty and getReurnData then returns
	 * an empty list.
	 */
	private Map<String, Object> getCurrentSelector() {
		Map<String, Object> ret = new HashMap();

		AbstractGrid grid = (AbstractGrid) getView().getControl(BASE_TYPES);

		// A focus row of -1 means no row is focused, so no cell values are read.
		int row = grid.getEntryState().getFocusRow();
		if ((StringUtils.isNotBlank(Integer.valueOf(row))) && (row != -1)) {
			ret.put("id", getModel().getValue("fid", row));
			ret.put("number", getModel().getValue("number", row));
			ret.put("name", getModel().getValue("name", row));
			ret.put("cloud", getModel().getValue("cloud", row));
		}

		return ret;
	}
}
