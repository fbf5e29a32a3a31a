/*
 * Runs a mobile list selection page: it configures its list control from a serialized
 * "mobileListParam" custom parameter and returns selected rows to the parent view. When the list
 * shows "bos_billtype" records and the picked bill type maps to a different layout form, it asks
 * for confirmation instead of returning at once. On Yes it reopens the parent bill in that layout
 * and then returns the selection. Two values carry state across the dialog: the page cache holds
 * the selected rows under "billTypeClientArgs", and the confirm's custom value holds the target
 * form id and bill type id.
 */
package kd.bos.entity.mobilelist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LayoutControlInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ORMUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.parameter.MobileListParam;

/**
 * @Desc 移动端列表F7插件类，选择单据类型时处理布局切换
 */
public class MobileListF7Plugin extends AbstractMobListPlugin implements ListSelectedListener {

	private static final String CONTROL_MOBILELISTAP = "mobilelistap";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	/**
	 * Settings are copied onto the control before super.initialize. A missing or
	 * null-deserializing parameter leaves the control's defaults. Multi-select and bill form id
	 * are set only when a list show parameter is present.
	 */
	@Override
	public void initialize() {
		MobileList mobileList = this.getControl(CONTROL_MOBILELISTAP);
		String mobileListParamStr = (String) this.getView().getFormShowParameter().getCustomParam("mobileListParam");
		if (mobileListParamStr != null) {
			MobileListParam mobileListParam = getMobileListParam(mobileListParamStr);
			if (mobileListParam != null) {
				ListShowParameter listShowParameter = mobileListParam.getListShowParameter();
				if (listShowParameter != null) {
					mobileList.setListShowParameter(listShowParameter);
					mobileList.setMulti(listShowParameter.isMultiSelect());
					mobileList.setBillFormId(listShowParameter.getBillFormId());
				}
				mobileList.setPrimaryField(mobileListParam.getPrimaryField());
				mobileList.setSecondField(mobileListParam.getSecondField());
				mobileList.setIconField(mobileListParam.getIconField());
				mobileList.setShowModal(mobileListParam.isShowModal());
				mobileList.setShowSearch(mobileListParam.isShowSearch());
				mobileList.setPageRow(mobileListParam.getPageRow());
				mobileList.setShowFrequent(mobileListParam.isShowFrequent());
			}
		}
		super.initialize();
	}

	/**
	 * Registering here is what routes selections to endSelect.
	 */
	@Override
	public void registerListener(EventObject e) {
		MobileList mobileList = this.getControl(CONTROL_MOBILELISTAP);
		mobileList.addListSelectedListener(this);
		super.registerListener(e);
	}

	/**
	 * The deserializer is given the entity types of every object the JSON may contain, so nested
	 * show parameters and selected rows can be rebuilt.
	 */
	private MobileListParam getMobileListParam(String serializeString) {
		List<IDataEntityType> dataEntityTypes = new ArrayList<>();
		dataEntityTypes.add(OrmUtils.getDataEntityType(ListShowParameter.class));
		dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListShowParameter.class));
		dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRowCollection.class));
		dataEntityTypes.add(OrmUtils.getDataEntityType(ListSelectedRow.class));
		dataEntityTypes.add(OrmUtils.getDataEntityType(MobileListParam.class));
		DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(dataEntityTypes);
		return (MobileListParam) dcJsonSerializer.deserializeFromString(serializeString, null);
	}

	/**
	 * When switchBilltype has opened a confirmation, the page stays open, and returning and
	 * closing are left to confirmCallBack.
	 */
	@Override
	public void endSelect(EndSelectEvent event) {
		if (switchBilltype(event)) {
			return;
		}
		this.getView().returnDataToParent(event.getData());
		this.getView().close();
	}

	/**
	 * Yes reopens the layout when a form id was passed, then returns the cached rows and closes.
	 * Cancel closes without returning data. Any other result leaves the page open.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		if ("switchbilltype".equals(event.getCallBackId())) {
			if (event.getResult() == MessageBoxResult.Yes) {
				@SuppressWarnings("unchecked")
				Map<String, String> customVauleMap = (Map<String, String>) SerializationUtils
						.fromJsonString(event.getCustomVaule(), Map.class);
				if (customVauleMap != null && StringUtils.isNotBlank(customVauleMap.get("formId"))) {
					Object billTypeId = customVauleMap.get("billTypeId");
					String formId = customVauleMap.get("formId");
					showLayoutForm(formId, billTypeId);
				}
				this.getView().returnDataToParent(SerializationUtils
						.fromJsonString(this.getPageCache().get("billTypeClientArgs"), ListSelectedRowCollection.class));
				this.getView().close();
			} else if (event.getResult() == MessageBoxResult.Cancel) {
				this.getView().close();
			}
		}
	}

	/**
	 * Returns true only when a confirmation was shown. Non-bill-type lists, other data types,
	 * empty selections and blank keys fall through to a normal return.
	 */
	private boolean switchBilltype(EndSelectEvent event) {
		if (!isBosBilltype(event)) {
			return false;
		}
		if (!(event.getData() instanceof ListSelectedRowCollection)) {
			return false;
		}
		ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getData();
		// An empty selection (also a cleared one) has no new bill type and is returned as it is.
		if (rows == null || rows.isEmpty()) {
			return false;
		}
		ListSelectedRow newValue = rows.get(0);
		String newId = newValue.getPrimaryKeyValue().toString();
		if (StringUtils.isBlank(newId)) {
			return false;
		}
		String oldId = "";
		MobileList mobileList = this.getControl(CONTROL_MOBILELISTAP);
		ListShowParameter listShowParameter = mobileList.getListShowParameter();
		// originFieldKey names the parent field holding the current bill type. Without it oldId
		// stays "", so any new id counts as a change.
		String originFieldKey = listShowParameter.getCustomParam("originFieldKey") == null ? ""
				: (String) listShowParameter.getCustomParam("originFieldKey");
		if (StringUtils.isNotBlank(originFieldKey)) {
			DynamicObject oldValue = (DynamicObject) this.getView().getParentView().getModel().getValue(originFieldKey);
			// An empty parent field makes oldId null, which equalsIgnoreCase treats as different.
			oldId = oldValue != null ? oldValue.getPkValue().toString() : null;
		}
		// Example: old id "100" and new id "100" means no switch. For a different new id with
		// bill-type layouts on, the new type's form is looked up. A blank form id, or one equal to
		// the parent's current form, returns normally. Otherwise a prompt is shown if either the
		// new or the old type maps to a mobile form.
		if (!newId.equalsIgnoreCase(oldId) && LayoutControlInfo.isBillTypeLayout()) {
			Map<String, String> resultMap = ORMUtil.getFormIdByBillTypeId(Long.parseLong(newId), true);
			String formId = resultMap.get("formId");
			if (StringUtils.isNotBlank(formId)
					&& !StringUtils.equals(formId, this.getView().getParentView().getFormShowParameter().getFormId())) {
				if (Boolean.parseBoolean(resultMap.get("isMobFormId"))) {
					prompt(formId, newId, rows);
					return true;
				}
				if (StringUtils.isNotBlank(oldId)) {
					resultMap = ORMUtil.getFormIdByBillTypeId(Long.parseLong(oldId), true);
					if (Boolean.parseBoolean(resultMap.get("isMobFormId"))) {
						prompt(formId, newId, rows);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True only for a MobileList control whose bill form is "bos_billtype".
	 */
	private boolean isBosBilltype(EndSelectEvent event) {
		if (event.getSource() instanceof MobileList
				&& "bos_billtype".equals(((MobileList) event.getSource()).getBillFormId())) {
			return true;
		}
		return false;
	}

	/**
	 * The rows are cached as JSON because confirmCallBack runs in a later request and must return
	 * them after the dialog.
	 */
	private void prompt(String formId, String billTypeId, ListSelectedRowCollection rows) {
		this.getPageCache().put("billTypeClientArgs", SerializationUtils.toJsonString(rows));
		Map<String, String> callbackValue = new HashMap<>();
		callbackValue.put("formId", formId);
		callbackValue.put("billTypeId", billTypeId);
		this.getView().showConfirm(
				ResManager.loadKDString("单据类型切换，将清除单据信息，是否确认切换？", "MobileListF7Plugin_0", BOS_DESIGNER_PLUGIN),
				null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("switchbilltype", this),
				null, SerializationUtils.toJsonString(callbackValue));
	}

	/**
	 * Rewrites the parent's own show parameter to reopen in the current form with the new form id,
	 * bill type and main org. The plugin list is read before the form config is replaced, so
	 * dynamic plugins carry over as custom plugins.
	 */
	private void showLayoutForm(String formId, Object billTypePkId) {
		IFormView parentView = this.getView().getParentView();
		MobileBillShowParameter billShowParameter = (MobileBillShowParameter) parentView.getFormShowParameter();
		List<Plugin> plugins = billShowParameter.getFormConfig().getPlugins();
		billShowParameter.setFormId(formId);
		billShowParameter.setBillTypeId(String.valueOf(billTypePkId));
		billShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
		billShowParameter.setCustomParam("mainOrgId", getMainOrgId());
		billShowParameter.setFormConfig(FormMetadataCache.getFormConfig(formId));
		for (Plugin plugin : plugins) {
			if (plugin.isDynamicPlugin()) {
				billShowParameter.addCustPlugin(plugin.getClassName());
			}
		}
		billShowParameter.getCustomParams().put("bos_call_source_type", "billType_showLayoutForm");
		parentView.showForm(billShowParameter);
	}

	/**
	 * Primary key of the parent bill's main organization. Null when the entity has no main org
	 * property or the field is empty.
	 */
	private Long getMainOrgId() {
		IDataModel parentModel = this.getView().getParentView().getModel();
		MainOrgProp mainOrgProperty = ((BillEntityType) parentModel.getDataEntityType()).getMainOrgProperty();
		if (mainOrgProperty == null) {
			return null;
		}
		DynamicObject mainOrg = (DynamicObject) parentModel.getValue(mainOrgProperty.getName());
		return mainOrg == null ? null : (Long) mainOrg.getPkValue();
	}
}
