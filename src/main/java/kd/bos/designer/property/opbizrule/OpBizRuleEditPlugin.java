/*
 * Edits one operation business rule in a modal form. On new data it rebuilds an OpBizRuleElement
 * from the JSON "service" custom parameter, fills the model fields, and embeds the rule type's
 * settings form in the "frulepanel" container. Clicking the type field opens a selection list and
 * clicking the precondition field opens a precondition designer; closedCallBack writes back
 * whichever result returns. OK runs returnData, which checks the type and key, rejects a key
 * already used by another rule in the parent list, collects the parameter from the embedded
 * settings form's plugin, and hands the element to the parent. The embedded page id lives in the
 * page cache under SET_PAGE_ID, so it can be closed when the type changes and read again on OK.
 */
package kd.bos.designer.property.opbizrule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.bizrule.OpBizRuleType;
import kd.bos.entity.operate.bizrule.OpBizRuleTypeLoader;
import kd.bos.entity.operate.bizrule.OpBizRuleTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.entity.operation.IOpBizRuleParameterEdit;
import kd.bos.metadata.entity.operation.OpBizRuleElement;

public class OpBizRuleEditPlugin extends AbstractFormPlugin {
	private static final String SERVICE_TYPE = "fruletype";
	private static final String SERVICE_TYPENAME = "fruletypename";
	private static final String SERVICE_KEY = "frulekey";
	private static final String SERVICE_NAME = "frulename";
	private static final String SERVICE_PRECON = "fprecondition";
	private static final String SERVICE_PRECON_DESC = "fpreconditiondesc";
	private static final String SERVICE_DESC = "fdesc";

	private static final String BTN_OK = "btnok";
	private static final String OPEN_FORM_ZONE = "frulepanel";
	private static final String LIST_FORMID = "ide_opbizruleselectlist";
	private static final String SET_PAGE_ID = "ServiceType_PageId";
	private static final String CLEAR_PRECONDITION = "btnclearprecond";

	/**
	 * Rule types keyed by id, filled on first use by getOpBizRuleTypes and then reused for the
	 * life of this plugin instance.
	 */
	private Map<String, OpBizRuleType> opBizRuleTypes = null;

	private Map<String, OpBizRuleType> getOpBizRuleTypes() {
		if (this.opBizRuleTypes == null) {
			this.opBizRuleTypes = new HashMap(16);
			// Loaded only once; if two types share an id, the later one in the list replaces the
			// earlier in the map.
			OpBizRuleTypes types = (OpBizRuleTypes) OpBizRuleTypeLoader.load();
			for (OpBizRuleType type : types.getRuleTypes()) {
				this.opBizRuleTypes.put(type.getId(), type);
			}
		}

		return this.opBizRuleTypes;
	}

	private static final String SERVICE = "service";
	private static final String META_CONTEXT = "MetaContext";

	/**
	 * Returns null when there is no "service" parameter or its JSON yields no map, and callers
	 * read null as creating a new rule. Each field is read as a String; Name and PreconditionDesc
	 * are wrapped in LocaleString.
	 */
	private OpBizRuleElement getOriOpBizRule() {
		Object serviceObj = getView().getFormShowParameter().getCustomParam(SERVICE);
		if (serviceObj == null) {
			return null;
		}
		Map<String, Object> ruleValues = (Map) SerializationUtils.fromJsonString(serviceObj.toString(), Map.class);
		if (ruleValues == null) {
			return null;
		}
		OpBizRuleElement opBizRule = new OpBizRuleElement();
		opBizRule.setId((String) ruleValues.get("Id"));
		opBizRule.setRuleType((String) ruleValues.get("RuleType"));
		opBizRule.setKey((String) ruleValues.get("Key"));
		opBizRule.setName(new LocaleString((String) ruleValues.get("Name")));
		opBizRule.setPrecondition((String) ruleValues.get("Precondition"));
		opBizRule.setPreconditionDesc(new LocaleString((String) ruleValues.get("PreconditionDesc")));
		opBizRule.setParameter((String) ruleValues.get("Parameter"));
		return opBizRule;
	}

	public void registerListener(EventObject e) {
		// Clicks on the type-name and precondition-description fields open dialogs; see click.
		addClickListeners(new String[] { SERVICE_TYPENAME, SERVICE_PRECON_DESC, BTN_OK, CLEAR_PRECONDITION });
	}

	public void afterCreateNewData(EventObject evt) {
		// "isLock" = "true" disables only OK, so fields can still be changed but cannot be saved.
		String isLock = (String) getView().getFormShowParameter().getCustomParam("isLock");
		if ("true".equals(isLock)) {
			getView().setEnable(Boolean.valueOf(false), new String[] { BTN_OK });
		}
		OpBizRuleElement opBizRule = getOriOpBizRule();
		if (opBizRule == null) {
			return;
		}
		// The type can be chosen only while the rule has none, so an existing rule keeps its type.
		getView().setEnable(Boolean.valueOf(StringUtils.isBlank(opBizRule.getRuleType())),
				new String[] { SERVICE_TYPENAME });

		IDataModel model = getModel();

		String ruleTypeId = opBizRule.getRuleType();
		OpBizRuleType ruleType = null;
		if (StringUtils.isNotBlank(ruleTypeId)) {
			ruleType = (OpBizRuleType) getOpBizRuleTypes().get(ruleTypeId);
		}
		model.setValue(SERVICE_TYPE, ruleTypeId);
		// When the id matches no loaded type, or that type has no name or description, the raw id
		// is shown in both fields; for example an unknown id "x" shows "x" as name and as
		// description.
		model.setValue(SERVICE_TYPENAME,
				(ruleType == null) || (ruleType.getName() == null) ? ruleTypeId : ruleType.getName().toString());
		model.setValue(SERVICE_DESC,
				(ruleType == null) || (ruleType.getDesc() == null) ? ruleTypeId : ruleType.getDesc().toString());
		model.setValue(SERVICE_KEY, opBizRule.getKey());
		model.setValue(SERVICE_NAME, opBizRule.getName() == null ? "" : opBizRule.getName().toString());

		Object preCondition = opBizRule.getPrecondition();
		// A stored precondition is JSON, and its "RuleDescription" entry is what the user sees.
		if (StringUtils.isBlank(preCondition)) {
			model.setValue(SERVICE_PRECON, "");
			model.setValue(SERVICE_PRECON_DESC, "");
		} else {
			Map<String, Object> preCondMap = (Map) SerializationUtils.fromJsonString((String) preCondition, Map.class);
			model.setValue(SERVICE_PRECON, preCondition);
			model.setValue(SERVICE_PRECON_DESC, preCondMap.get("RuleDescription"));
		}
		// The settings form opens only for a resolved type and receives the saved parameter, so
		// earlier settings reappear.
		if (ruleType != null) {
			showServiceOption(ruleType.getSettingFormId(), opBizRule.getParameter());
		}
	}

	public void afterBindData(EventObject e) {
	}

	public void click(EventObject evt) {
		Control ctl = (Control) evt.getSource();
		switch (ctl.getKey()) {
		case SERVICE_TYPENAME:
			FormShowParameter param = new FormShowParameter();
			param.setFormId(LIST_FORMID);
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setCloseCallBack(new CloseCallBack(this, "selectOpService"));
			// The current type id goes to the selection list, which can then use it to mark the
			// existing choice.
			param.setCustomParam("RuleTypeId", getModel().getValue(SERVICE_TYPE));
			getView().showForm(param);
			break;
		case SERVICE_PRECON_DESC:
			FormShowParameter showPreConditionPara = new FormShowParameter();
			showPreConditionPara.getOpenStyle().setShowType(ShowType.Modal);
			showPreConditionPara.setFormId("ide_preconditiondesign");

			// The "MetaContext" parameter is passed through as "context", and the current
			// precondition goes as a parsed map, or as an empty map when blank.
			List<List<Map<String, Object>>> context = (List) getView().getFormShowParameter().getCustomParams()
					.get("MetaContext");
			showPreConditionPara.setCustomParam("context", context);
			Object preCondition = getModel().getValue("FPreCondition");
			showPreConditionPara.setCustomParam("value",
					StringUtils.isNotBlank(preCondition)
							? (Map<String, Object>) SerializationUtils.fromJsonString((String) preCondition, Map.class)
							: new HashMap());
			showPreConditionPara.setCustomParam("metaType",
					getView().getFormShowParameter().getCustomParams().get("metaType"));
			// Both dialogs return through closedCallBack, which tells them apart by the type of
			// the returned data, not by this action id.
			showPreConditionPara.setCloseCallBack(new CloseCallBack(this, "setPreCondition"));
			getView().showForm(showPreConditionPara);
			break;
		case BTN_OK:
			returnData();
			break;
		case CLEAR_PRECONDITION:
			// Clearing empties both the JSON and its description so they stay consistent.
			getModel().setValue(SERVICE_PRECON, "");
			getModel().setValue(SERVICE_PRECON_DESC, "");
		}
	}

	/**
	 * An OpBizRuleType result comes from the type list; any other result is taken to be the
	 * precondition map from the designer.
	 */
	public void closedCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() == null) {
			return;
		}
		Object data = e.getReturnData();
		IDataModel model = getModel();
		if ((data instanceof OpBizRuleType)) {
			OpBizRuleType type = (OpBizRuleType) data;

			model.setValue(SERVICE_TYPE, type.getId());
			model.setValue(SERVICE_TYPENAME, type.getName());
			// A newly chosen type fills the key and name with the type's id and name as defaults
			// the user can then edit.
			model.setValue(SERVICE_KEY, type.getId());
			model.setValue(SERVICE_NAME, type.getName());
			model.setValue(SERVICE_DESC, type.getDesc() == null ? "" : type.getDesc().getLocaleValue());
			// A null parameter makes the new type's settings form start empty rather than with the
			// previous type's values.
			showServiceOption(type.getSettingFormId(), null);
		} else {
			Map<String, Object> rule = (Map) data;

			// The whole returned map is stored as JSON, so reopening the designer shows the same
			// rule.
			model.setValue(SERVICE_PRECON, SerializationUtils.toJsonString(data));
			model.setValue(SERVICE_PRECON_DESC, rule.get("RuleDescription"));
		}
	}

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	/**
	 * Closes any settings page already embedded, through a client "closeWindow" action, before
	 * opening the new one; a blank formId only closes. The new page id is cached after showForm so
	 * returnData can find that view.
	 */
	private void showServiceOption(String formId, Object parameter) {
		IClientViewProxy clientViewProxy;
		// close the settings page opened for the previously selected rule type
		String pageId = (String) getPageCache().get(SET_PAGE_ID);
		if (pageId != null) {
			Map<String, Object> arg = new HashMap();
			arg.put("pageId", pageId);
			clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
			clientViewProxy.addAction("closeWindow", arg);

			getPageCache().remove(SET_PAGE_ID);
		}
		if (StringUtils.isNotBlank(formId)) {
			List<Map<String, Object>> formContext = (List) getView().getFormShowParameter().getCustomParams()
					.get("MetaContext");
			FormShowParameter paraSettings = new FormShowParameter();
			paraSettings.getOpenStyle().setShowType(ShowType.InContainer);
			paraSettings.getOpenStyle().setTargetKey(OPEN_FORM_ZONE);
			paraSettings.setFormId(formId);
			paraSettings.setCustomParam("MetaContext", formContext);
			paraSettings.setCustomParam("Parameter", parameter);
			paraSettings.setCustomParam(SERVICE, getView().getFormShowParameter().getCustomParam(SERVICE));

			getView().showForm(paraSettings);
			getPageCache().put(SET_PAGE_ID, paraSettings.getPageId());
		}
	}

	/**
	 * The checks test only for null, so an empty key passes. The original element is reused so its
	 * Id is kept, and a fresh Uuid16 id is assigned only when the Id is blank.
	 */
	private void returnData() {
		if (getModel().getValue(SERVICE_TYPE) == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择服务类型。", "OpBizRuleEditPlugin_0",
					BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
		if (getModel().getValue(SERVICE_KEY) == null) {
			getView().showTipNotification(ResManager.loadKDString("服务标识不能为空。", "OpBizRuleEditPlugin_1",
					BOS_DESIGNER_PLUGIN, new Object[0]));
			return;
		}
		OpBizRuleElement opBizRule = getOriOpBizRule();
		if (opBizRule == null) {
			opBizRule = new OpBizRuleElement();
		}
		if (StringUtils.isBlank(opBizRule.getId())) {
			opBizRule.setId(Uuid16.create().toString());
		}
		opBizRule.setRuleType((String) getModel().getValue(SERVICE_TYPE));
		opBizRule.setKey((String) getModel().getValue(SERVICE_KEY));
		opBizRule.setName(new LocaleString((String) getModel().getValue(SERVICE_NAME)));

		// reject a key already used by another rule in the parent list
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		// The duplicate check runs only when the parent is the rule list form. Keys are compared
		// ignoring case, and a match is an error only when that row's stored Id differs; for
		// example editing Id A with key "k1" while another row holds key "K1" with Id B is
		// rejected, while the row holding Id A itself passes. Rows with a blank fservice are
		// skipped.
		if ((parentView != null) && (StringUtils.equalsIgnoreCase(parentView.getEntityId(), "ide_opbizrulelist"))) {
			DynamicObjectCollection ruleRows = parentView.getModel().getEntryEntity("entryentity");
			for (DynamicObject ruleRow : ruleRows) {
				String key = ruleRow.getString("fkey");
				if (StringUtils.equalsIgnoreCase(key, opBizRule.getKey())) {
					String service = ruleRow.getString("fservice");
					if (StringUtils.isNotBlank(service)) {
						Map<String, Object> ruleValues = (Map) SerializationUtils.fromJsonString(service, Map.class);
						if (!StringUtils.equalsIgnoreCase(opBizRule.getId(), (String) ruleValues.get("Id"))) {
							getView().showTipNotification(ResManager.loadKDString("服务标识不允许重复。",
									"OpBizRuleEditPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
							return;
						}
					}
				}
			}
		}
		opBizRule.setPrecondition((String) getModel().getValue(SERVICE_PRECON));
		opBizRule.setPreconditionDesc(new LocaleString((String) getModel().getValue(SERVICE_PRECON_DESC)));
		// Without an embedded settings page the parameter stays null.
		String pageId = (String) getPageCache().get(SET_PAGE_ID);
		String parameter = null;
		if (pageId != null) {
			IFormView settingsFormView = getView().getView(pageId);
			FormViewPluginProxy pluginProxy = (FormViewPluginProxy) settingsFormView
					.getService(FormViewPluginProxy.class);
			// Every plugin implementing IOpBizRuleParameterEdit is asked in turn; if several
			// exist, the last one's parameter is kept.
			for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
				if ((plugin instanceof IOpBizRuleParameterEdit)) {
					IOpBizRuleParameterEdit edit = (IOpBizRuleParameterEdit) plugin;
					if (!edit.checkParameter()) {
						// On a failed check the settings view's pending actions are sent to the
						// client and the dialog stays open.
						getView().sendFormAction(settingsFormView);
						return;
					}
					parameter = edit.getParameter();
				}
			}
		}
		opBizRule.setParameter(parameter);

		// The element is handed to the parent before closing so the parent's close callback
		// receives it.
		getView().returnDataToParent(opBizRule);
		getView().close();
	}
}
