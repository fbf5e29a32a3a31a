/*
 * Runs the designer dialog that edits one form operation. It loads the operation map passed in as
 * custom parameter "op" into model fields, opens modal pickers for type, validation rules,
 * permission item, business rules and service plugins, and writes each picker's result back in
 * closedCallBack. A working copy of the operation is kept as JSON in the page cache under "op";
 * property changes and picker callbacks read, edit and re-store that copy. When OK is clicked,
 * getOperation merges it with the model values, the embedded parameter sub-form and the checked
 * field-tree nodes into the map returned to the parent. For entities whose dev type is "2",
 * extension lock types disable selected controls when the operation or a refresh field carries a
 * listed ISV flag different from the entity's own.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.OperationTypes;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.dao.EntityMetadataUtil;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.operation.AbstractOpParameterPlugin;
import kd.bos.metadata.entity.operation.AuditParameter;
import kd.bos.metadata.entity.operation.CallListParameter;
import kd.bos.metadata.entity.operation.CopyEntryParameter;
import kd.bos.metadata.entity.operation.CopyParameter;
import kd.bos.metadata.entity.operation.DelParameter;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.ExportEntryParam;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.entity.operation.FlowchartParameter;
import kd.bos.metadata.entity.operation.ImportParameter;
import kd.bos.metadata.entity.operation.ImportPreInsFile;
import kd.bos.metadata.entity.operation.JsParameter;
import kd.bos.metadata.entity.operation.NewEntryParameter;
import kd.bos.metadata.entity.operation.NoneParameter;
import kd.bos.metadata.entity.operation.OpenFormParameter;
import kd.bos.metadata.entity.operation.OperationParameter;
import kd.bos.metadata.entity.operation.OperationTypeLoader;
import kd.bos.metadata.entity.operation.PrintParameter;
import kd.bos.metadata.entity.operation.PushAndSaveParameter;
import kd.bos.metadata.entity.operation.SaveParameter;
import kd.bos.metadata.entity.operation.StatusConvertParameter;
import kd.bos.metadata.entity.operation.UnAuditParameter;
import kd.bos.metadata.entity.operation.ValidParameter;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.rule.FieldId;

import org.apache.log4j.Logger;

/**
 *
 * 设计器中操作的编辑插件：操作类型、参数、校验规则、权限、服务插件及刷新字段
 *
 */
public class OperationEditPlugin extends AbstractFormPlugin implements TreeNodeCheckListener, RowClickEventListener {

	/**
	 * Key of the operation-type button edit, matched case-insensitively in click; closedCallBack
	 * also reads it as the key of the type picker's return map, while the stored value lives in
	 * the model field FTYPE.
	 */
	private static final String F_TYPE = "FType";

	private static final String F_SERVICE_PLUGIN = "FServicePlugin";

	private static final String F_PERMISSIONDES = "fpermissiondes";

	private static final String F_SERVICE_DESC = "fservicedesc";

	private static final String FIELD_TREE = "FieldTree";

	private static final String TAB_REFRESH_FIELDS = "tabrefreshfields";

	private static final String F_VALID_RULEDES = "fvalidruledes";

	private static final String F_SERVICE = "fservice";

	private static final String F_SERVICE_PLUGIN_1 = "fserviceplugin";

	private static final String F_SUCCESS_MSG = "fsuccessmsg";

	private static final String F_SAVE_AND_SUBMIT = "fsaveandsubmit";

	private static final String FORM_ID = "formId";

	private static final String FTYPE = "ftype";

	private static final String FCODE = "fcode";

	private static final String FNAME = "fname";

	private static final String VALIDATIONS = "Validations";

	private static final String F_VALID_RULE = "FValidRule";

	private static final String OP_BIZ_RULES = "OpBizRules";

	private static final String PERMISSION_ITEM = "PermissionItem";

	private static final String F_PERMISSION = "fpermission";

	private static final String PARAMETER = "Parameter";

	private static final String META_CONTEXT = "MetaContext";

	/**
	 * Key in the operation map for the list of refresh-field entries, each a map with "Id" and
	 * possibly "IsvFlag"; the grid that shows them uses REFRESH_FIELDS_1 instead.
	 */
	private static final String REFRESH_FIELDS = "RefreshFields";

	private static final String FIELD_NAME = "fieldname";

	/**
	 * Page-cache key for the JSON list of checked tree node ids as of the last handled change;
	 * treeNodeCheck compares the live tree state against it to find what was just checked or
	 * unchecked.
	 */
	private static final String CHECK_NODES = "checkNodes";

	private static final String VALUE = "value";

	private static final String ITEM_ID = "ItemId";

	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

	/**
	 * Page-cache key for the page id of the embedded parameter settings form; it is set only while
	 * such a form is open and is removed by closeParameterSettings.
	 */
	private static final String TAB_PARA_SETTINGS_PAGE_ID = "TabParaSettings_PageId";

	private static final String OPERATE_PARAM = "OperateParam";

	private static final String META_TYPE = "metaType";

	private static final String REFRESH_FIELDS_1 = "refreshfields";

	private static final String OPERATION_TYPE = "OperationType";

	private static final String DESCRIPTION = "Description";


	private static Logger log = Logger.getLogger(OperationEditPlugin.class);

	/**
	 * A push-and-save rule id equal to this value lets getOperation accept the parameter even when
	 * the target bill or rule id is empty.
	 */
	private static final String ALL_RULE = "@all";

	private static final String MOBILE_BILL_NUMBER = "mobileBillNumber";

	private static final String OP = "op";

	/**
	 * Operation type ids for which setVisible hides the confirm message field.
	 */
	private static final Set<String> disableComfirmMsgOpId = new HashSet<>();

	static {
		disableComfirmMsgOpId.add("close");
		disableComfirmMsgOpId.add("returndata");
	}

	/**
	 * ISV flags treated as base-layer owners: setExtLock, showParameterSettings, entryRowClick and
	 * isLockTreeNode apply extension locks only when an operation's or field's flag is in this
	 * list and differs from the entity's own ISV.
	 */
	private static final List<String> isvList = Arrays.asList("kingdee", "kdxk", "test", "kdtest");

	/**
	 * Every listener is registered on this plugin itself, so click, treeNodeCheck and
	 * entryRowClick are the single dispatch points; the keys used here must match the keys
	 * compared in click.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 按钮事件
		addClickListeners("btnok","btnremove");


		// Clicking the button part of each text edit arrives in click with that control as the
		// event source.
		TextEdit textEdit = getView().getControl(F_TYPE);
		textEdit.addButtonClickListener(this);

		// 校验规则
		textEdit = getView().getControl("FValidRuledes");
		textEdit.addButtonClickListener(this);

		// 插件设计
		textEdit = getView().getControl(F_SERVICE_PLUGIN);
		textEdit.addButtonClickListener(this);

		// 操作权限
		textEdit = getView().getControl(F_PERMISSIONDES);
		textEdit.addButtonClickListener(this);

		// 操作业务规则
		textEdit = getView().getControl(F_SERVICE_DESC);
		textEdit.addButtonClickListener(this);
		// 字段树节点勾选事件
		TreeView fieldtree = getControl(FIELD_TREE);
		fieldtree.addTreeNodeCheckListener(this);

		// Row clicks on the refresh-field grid go to entryRowClick, which decides whether the
		// remove button is enabled for that row.
		EntryGrid grid = getControl(REFRESH_FIELDS_1);
		grid.addRowClickListener(this);
	}

	/**
	 * @Description 查询列表模型下隐藏不适用的设置项
	 */
	private void setQueryListModel() {
		// Switches to "tabothercontrol" before hiding the parameter and refresh tabs, so the
		// active tab is one that stays visible.
		if (isQueryListModel()) {
			//查询列表不显示参数设置页签
			Tab tab = getControl("tabap");
			tab.activeTab("tabothercontrol");

			getView().setVisible(false, new String[] {"tabparasettings", TAB_REFRESH_FIELDS,F_VALID_RULEDES,
                    "fvalidrule", F_SERVICE_DESC, F_SERVICE, F_SERVICE_PLUGIN_1,
                    "fconfirmmsg", F_SUCCESS_MSG, "flogenable", F_SAVE_AND_SUBMIT});
		}
	}

	/**
	 * @Description 根据表单模型类型判断是否查询列表
	 */
	private boolean isQueryListModel() {
		// Without a "formId" custom parameter the form is treated as not a query list; otherwise
		// the form metadata is read on every call, and both setVisible and showParameterSettings
		// call this.
		if(getView().getFormShowParameter().getCustomParam(FORM_ID) != null) {
			String formId = MetadataDao.getIdByNumber((String)getView().getFormShowParameter().getCustomParam(FORM_ID), MetaCategory.Form);
			FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
			return "QueryListModel".equals(formMetadata.getModelType());
		}
		return false;
	}

	/**
	 * Fills the model from the passed operation, builds the field tree from the bill context, and
	 * rebuilds the refresh-field grid and tree checks from the operation's RefreshFields. It ends
	 * by caching the check baseline and the working operation copy that every later step reads
	 * from the page cache.
	 */
	@SuppressWarnings({"unchecked"})
	@Override
	public void afterCreateNewData(EventObject e) {
		deleteTextClearButton(F_VALID_RULEDES);
		deleteTextClearButton(F_SERVICE_PLUGIN_1);
		// In edit mode the type cannot be changed, which also keeps the type-change branch of
		// propertyChanged, which clears rules and permission, from running by user input.
		if("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))){
			getView().setEnable(false, new String[]{"ftype"});
		}
		// op is null when a new operation is being created; the else branch then starts from an
		// empty map.
		Map<String,Object> op = (Map<String,Object>)getView().getFormShowParameter().getCustomParam(OP);
		if (op != null){
			IDataModel model = this.getModel();
			model.setValue(FTYPE, op.get(OPERATION_TYPE));
			model.setValue(FCODE, op.get("Key"));
			model.setValue(FNAME, op.get("Name"));
				Object validations = op.get(VALIDATIONS);
			// A missing or blank "Validations" entry becomes an empty list, so FValidRule always
			// holds JSON array text; for example, no rules gives "[]" and an empty description.
			List<Map<String,Object>> fvalidRuleList = StringUtils.isBlank(validations) ? new ArrayList<Map<String,Object>>() : (List<Map<String,Object>>)validations;
			
			getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(fvalidRuleList));
			setFValidRuleDes(fvalidRuleList);
			// Business rules arrive as JSON text: they are parsed only to build the description,
			// and the text itself is stored unchanged in fservice.
			Object opBizRules =  op.get(OP_BIZ_RULES);
			if(opBizRules!=null){
				List<Map<String,Object>> rules = SerializationUtils.fromJsonStringToList(opBizRules.toString(),Map.class);
				getModel().setValue(F_SERVICE, opBizRules.toString());
				setFServiceDes(rules);
			}
			
			// A blank permission becomes an empty map, which has no ItemId, so setFPermissiondes
			// clears the description.
			Map<String,Object> permission = StringUtils.isBlank(op.get(PERMISSION_ITEM)) ? new HashMap<>() :(Map<String,Object>)op.get(PERMISSION_ITEM);
			getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(permission != null ? permission : new HashMap<String,Object>()));
			setFPermissiondes(permission);

			Object plugins = op.get("Plugins");
			getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins != null ? plugins : new ArrayList<>()));
			getModel().setValue("FConfirmMsg", op.get("ConfirmMsg"));
			getModel().setValue("FSuccessMsg", op.get("SuccessMsg"));

			getModel().setValue("FLogEnable", op.get("LogEnable"));
			getModel().setValue("FOpMessageEnable", op.get("OpMessageEnable"));

			getModel().setValue("FSaveAndSubmit", op.get("SaveAndSubmit"));

			// Opens the parameter sub-form for this type and hands it the stored parameter map, so
			// the saved settings appear in it.
			showParameterSettings(op.get(OPERATION_TYPE), op.get(PARAMETER));

		}else{
			op = new HashMap<String,Object>();
			// A new operation starts as a bare map carrying only its type marker; getOperation
			// later adds Id, Key, Name and the rest.
			op.put("_Type_", "Operation");
		}

		// MetaContext is a list of lists and the first inner list is the bill context; it must be
		// present, because the field tree and several pickers index into it directly.
		List<List<Map<String,Object>>> context = (List<List<Map<String,Object>>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
		List<Map<String,Object>> billContext = context.get(0);

		Map<String,Object> fieldTree = EntityMetadataUtil.getBillFieldTree(billContext);
		// The tree is built from maps whose "Id", "Name" and "Items" entries give node id, text
		// and children.
		TreeNode root = TreeNode.Parse("", fieldTree, "Id", "Name", "Items");

		TreeView tree = this.getView().getControl(FIELD_TREE);
		tree.addNode(root);
		// The whole tree is cached as JSON so treeNodeCheck can look nodes up and test for
		// children without asking the control.
		getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));

		//集成开发主操作扩展设置判断
        Map<String, Object> valueMap = getValueMap();
		String entityId = (String)valueMap.get("entityId");
		String modelType = (String)valueMap.get("modelType");
		String opId = (String)valueMap.get("opId");
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
        // The bill's ISV is cached for entryRowClick and is forwarded to the business-rule and
        // validation-rule pickers.
        getPageCache().put("billIsv", entityMetadata.getIsv());
        // The refresh-field lock type is read once here and passed to isLockTreeNode for each
        // stored field.
        ExtLockTypeEnum lockTypeRefresh = ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "refreshfieldsafterop");

		List<Map<String, Object>> fieldIds = new ArrayList<>();
		List<TreeNode> checkNodes = new ArrayList<>();
		List<String> checkNodeIds = new ArrayList<>();
		// Only a list value is used; otherwise the grid is left as it is and the cached baseline
		// becomes an empty list.
		if (op.containsKey(REFRESH_FIELDS) && op.get(REFRESH_FIELDS) instanceof List){
			fieldIds = (List<Map<String, Object>>) op.get(REFRESH_FIELDS);
			IDataModel model = this.getModel();
		    // The grid is emptied first so its rows match the operation's stored refresh fields
		    // exactly.
		    model.deleteEntryData("refreshFields");
			for (Map<String, Object> fieldId : fieldIds)
			{
				// Ids that are not found in the current tree are skipped, so neither a row nor a
				// check is created for them.
				TreeNode node = root.getTreeNode((String) fieldId.get("Id"), 16);
				if (node != null){
                    // The disabled state is set before the leaf test, so a matching non-leaf node
                    // can be disabled too even though it gets no row.
                    node.setDisabled(isLockTreeNode((String) fieldId.get("Id"), entityMetadata, lockTypeRefresh));
					// Only leaf nodes become grid rows and checked nodes; treeNodeCheck keeps the
					// same leaf-only rule.
					if (node.getChildren() == null){
						checkNodes.add(node);
						checkNodeIds.add(node.getId());
						int rowindex = model.createNewEntryRow("refreshFields");
						model.setValue(FIELD_NAME, node.getId(), rowindex);
						model.setValue("displayname", node.getText(), rowindex);
					}
				}
			}
			tree.checkNodes(checkNodes);
		}
		// This baseline is what treeNodeCheck compares against; it must equal the ids that were
		// just checked, or the first user check would add duplicate rows.
		getPageCache().put(CHECK_NODES,SerializationUtils.toJsonString(checkNodeIds));
		getPageCache().put(OP,SerializationUtils.toJsonString(op));
	}

	/**
	 * @Description 关闭弹出框输入框的清除按钮
	 */
	@SuppressWarnings("unchecked")
	private void deleteTextClearButton(String buttonKey) {
		// Sends a control-metadata update of the form {item: {showClearButton: false}} for the
		// given control key, so the client stops drawing its clear button.
		Map<String, Object> editor = new HashMap<>();
		Map<String,Object> item = new HashMap<>();
		editor.put("showClearButton", false);
		item.put("item", editor);
		this.getView().updateControlMetadata(buttonKey, item);
	}

	@Override
	public void afterBindData(EventObject e) {
		// setVisible runs after binding so it reads the bound ftype value; extension locks are
		// applied only when an existing operation is being edited.
		super.afterBindData(e);
		//集成开发主操作只允许修改刷新字段、操作权限、操作提示、日志控制、操作原因录入和原操作参数设置
		setVisible();
		if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))){
			//修改操作
			setExtLock();
		}
	}

	/**
	 * Enables or disables the permission, prompt, log, reason and refresh-field controls from
	 * their extension lock types. It returns early, leaving every control as it is, unless the
	 * entity's dev type is "2", an operation id exists, and the operation's IsvFlag is in isvList
	 * and differs from the entity's ISV.
	 */
	@SuppressWarnings("unchecked")
	private void setExtLock() {
        //判断哪些可以进行扩展
        Map<String, Object> currentOp = (Map<String, Object>) getView().getFormShowParameter().getCustomParam(OP);
		Map<String, Object> valueMap = getValueMap();
		String entityId = (String)valueMap.get("entityId");
		String modelType = (String)valueMap.get("modelType");
		EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
		if (!"2".equals(entityMetadata.getDevType())){
			return;
		}
		String opId = (String)valueMap.get("opId");
		if (StringUtils.isBlank(opId)){
			return;
		}
        // String.valueOf turns a missing flag into the text "null", which is not in isvList, so
        // such operations return here.
        String opIsv = String.valueOf(currentOp.get("IsvFlag"));
        if (!isvList.contains(opIsv) || StringUtils.equals(entityMetadata.getIsv(), opIsv)){
            return;
        }

		// Under "speciallock" the permission edit is disabled only when a permission is already
		// set and the base operation has a permission item; for example, an empty description
		// leaves it enabled.
		String permission = (String) getModel().getValue(F_PERMISSIONDES);
		ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "permission");
		Set<String> oriPerm = ExtensibleDao.getBaseOperationPropIds(getView().getPageCache(), entityId, opId, "PermissionItemId");
		if ("lock".equals(lockType.toString())){
			getView().setEnable(false, F_PERMISSIONDES);
		}else if ("speciallock".equals(lockType.toString()) && StringUtils.isNotBlank(permission) && !oriPerm.isEmpty()){
			getView().setEnable(false, F_PERMISSIONDES);
		}else{
			getView().setEnable(true, F_PERMISSIONDES);
		}

		ExtLockTypeEnum lockTypeMsg = ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "operationprompt");
		if ("lock".equals(lockTypeMsg.toString())){
			getView().setEnable(false, "fconfirmmsg", F_SUCCESS_MSG);
		}else{
			getView().setEnable(true, "fconfirmmsg", F_SUCCESS_MSG);
		}
		
		ExtLockTypeEnum lockTypeLog = ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "writeoperationlog");
		if ("lock".equals(lockTypeLog.toString())){
			getView().setEnable(false, "flogenable");
		}else{
			getView().setEnable(true, "flogenable");
		}

		ExtLockTypeEnum lockTypeReason = ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "recordoperationreason");
		if ("lock".equals(lockTypeReason.toString())){
			getView().setEnable(false, "fopmessageenable");
		}else{
			getView().setEnable(true, "fopmessageenable");
		}
		
		//刷新字段
		Set<String> oriRefreshFields = ExtensibleDao.getBaseOperationPropIds(getView().getPageCache(), entityId,
				opId, REFRESH_FIELDS);
		getPageCache().put("oriRefreshFields", SerializationUtils.toJsonString(oriRefreshFields));
		ExtLockTypeEnum lockTypeRefresh = ExtensibleDao.getExtLockType(entityMetadata, "Operation", modelType, opId, "refreshfieldsafterop");
        // The lock type is cached as text because entryRowClick runs in a later request and
        // compares it with "lock" and "speciallock".
        getPageCache().put("refreshfieldsafterop_locktype", lockTypeRefresh.toString());

		TreeView treeView = getControl("fieldtree");
		// "lock" makes the tree single-select and disables remove; "speciallock" keeps
		// multi-select and leaves the remove button for entryRowClick to decide row by row; any
		// other type enables both.
		if ("lock".equals(lockTypeRefresh.toString())){
			treeView.setMulti(false);
			getView().setEnable(false, "btnremove");
		}else if ("speciallock".equals(lockTypeRefresh.toString())) {
			treeView.setMulti(true);
		}else {
			treeView.setMulti(true);
			getView().setEnable(true, "btnremove");
		}
	}

	@Override
	public void click(EventObject evt) {
		// Keys are compared case-insensitively because the constants differ in case from the
		// control keys used in registerListener, for example "FValidRuledes" and "fvalidruledes".
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equalsIgnoreCase(key)) {
			returnDataToParentAndClose();
		} else if (F_TYPE.equalsIgnoreCase(key)) {
			selectOperateType();
		} else if (F_VALID_RULEDES.equalsIgnoreCase(key)) {
			selectValidRules();
		} else if (F_PERMISSIONDES.equalsIgnoreCase(key)) {
			selectPermission();
		} else if (F_SERVICE_PLUGIN.equalsIgnoreCase(key)) {
			selectServicePlugins();
		}else if("btnremove".equalsIgnoreCase(key)){
			removeRefreshFields();
        }else if(F_SERVICE_DESC.equalsIgnoreCase(key)){
        	selectService();
        }
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyChangeName = e.getProperty().getName();
		// Only an emptied permission description is handled: the stored permission JSON is cleared
		// and both permission keys are removed from the cached operation, so getOperation returns
		// no permission.
		if (StringUtils.equalsIgnoreCase(propertyChangeName, F_PERMISSIONDES)){
			// Only the first entry of the change set is examined.
			if (StringUtils.isBlank(e.getChangeSet()[0].getNewValue())){
				this.getModel().beginInit();
				this.getModel().setValue(F_PERMISSION, null);
				this.getModel().endInit();
				@SuppressWarnings("unchecked")
				Map<String,Object> op = SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
				op.remove(PERMISSION_ITEM);
				op.remove("PermissionItemId");
				getPageCache().put(OP, SerializationUtils.toJsonString(op));
			}

		} else if (StringUtils.equalsIgnoreCase(propertyChangeName, FTYPE)) {
			// A new operation type makes the stored validations, business rules and permission
			// meaningless, so their model fields, their descriptions and the matching keys in the
			// cached operation are all cleared together.
			this.getModel().beginInit();
			this.getModel().setValue(F_VALID_RULE, null);
		    this.getModel().setValue(F_SERVICE, null);
			this.getModel().setValue(F_PERMISSION, null);
			this.getModel().setValue(F_VALID_RULEDES, null);
			this.getModel().setValue(F_PERMISSIONDES, null);
			this.getModel().setValue(F_SERVICE_PLUGIN_1, null);
			this.getModel().endInit();
			@SuppressWarnings("unchecked")
			Map<String,Object> op = SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
			op.remove(VALIDATIONS);
			op.remove(OP_BIZ_RULES);
			op.remove(PERMISSION_ITEM);
			op.remove("PermissionItemId");
			getPageCache().put(OP, SerializationUtils.toJsonString(op));
		}
	}

	/**
	 * 操作返回值处理，并且更新到模型上
	 *
	 */
	@SuppressWarnings({"unchecked"})
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {

		// A picker that closes without returning data leaves the model and the cached operation
		// unchanged.
		if (evt.getReturnData() == null){
			return;
		}

		String actionId = evt.getActionId();
		// The type picker returns a map keyed FType, FCode and FName; the parameter sub-form is
		// reopened with no parameter so it starts empty for the new type, and visibility is
		// recomputed for it.
		if ("selectOperateType".equalsIgnoreCase(actionId)) {
			Map<String,Object> op = (Map<String,Object>)evt.getReturnData();
			getModel().setValue(FTYPE, op.get(F_TYPE));
			getModel().setValue(FCODE, op.get("FCode"));
			getModel().setValue(FNAME, op.get("FName"));
			showParameterSettings(op.get(F_TYPE), null);
			setVisible();
		}
		// 选择插件服务
		else if ("selectServicePlugins".equalsIgnoreCase(actionId)) {
			Map<String, Object> ret = (Map<String, Object>)evt.getReturnData();
			List<Map<String, Object>> plugins = (List<Map<String, Object>>)ret.get(VALUE);
			getModel().setValue(F_SERVICE_PLUGIN, SerializationUtils.toJsonString(plugins));
		}
		// 校验规则设置
		else if ("setValidRules".equalsIgnoreCase(actionId)) {
			// Validation rules are written both to the model, for the description and
			// getOperation, and to the cached operation, so later cache reads see them.
			Map<String,Object> op = (Map<String,Object>)SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
			getModel().setValue(F_VALID_RULE, SerializationUtils.toJsonString(evt.getReturnData()));
			setFValidRuleDes(StringUtils.isBlank(evt.getReturnData()) ? new ArrayList<Map<String,Object>>() : (List<Map<String,Object>>)evt.getReturnData());
			op.put(VALIDATIONS, evt.getReturnData());
			getPageCache().put(OP,SerializationUtils.toJsonString(op));
		}
		// 操作权限设置
		else if ("selectPermitems".equals(actionId)) {
			Map<String,Object> op = (Map<String,Object>)SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
			if (!op.containsKey(PERMISSION_ITEM) ||  op.get(PERMISSION_ITEM) == null
					|| !(op.get(PERMISSION_ITEM) instanceof Map)){
				op.put(PERMISSION_ITEM, new HashMap<String,Object>());
			}
			// The permission picker returns a map whose "value" entry is the chosen permission
			// map; its ItemId is copied into PermissionItemId alongside it.
			Map<String,Object> permitems = (Map<String,Object>)evt.getReturnData();
			
			Map<String,Object> listPermitems = (Map<String,Object>)permitems.get(VALUE);
			setFPermissiondes(listPermitems);
			getModel().setValue(F_PERMISSION, SerializationUtils.toJsonString(listPermitems));
			
			op.put(PERMISSION_ITEM, listPermitems);
			Object itemId =  listPermitems.get(ITEM_ID);
			op.put("PermissionItemId", itemId);
			getPageCache().put(OP,SerializationUtils.toJsonString(op));

		}else if("operationService".equals(actionId)){

			// Business rules are stored in the cached operation and as JSON in fservice, and their
			// names become the description.
			Map<String,Object> op = (Map<String,Object>)SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
			op.put(OP_BIZ_RULES, evt.getReturnData());
			getPageCache().put(OP,SerializationUtils.toJsonString(op));
			setFServiceDes((List<Map<String,Object>>)evt.getReturnData());
			getModel().setValue(F_SERVICE, SerializationUtils.toJsonString(evt.getReturnData()));
		}
	}

	/**
	 * 校验规则显示描述
	 *
	 */
	public void setFValidRuleDes(List<Map<String, Object>> fvalidRuleList) {
		// Joins each rule's Description with ", ", adding a separator only once the text so far is
		// non-blank; for example, "", "B" gives "B", while "A", "", "B" gives "A, , B". Null or
		// blank input leaves the field unchanged.
		if (!StringUtils.isBlank(fvalidRuleList)){
			String fvalidruledes = "";
			for (Map<String, Object> map : fvalidRuleList) {
				String des = map.get(DESCRIPTION) == null ? "":(String)map.get(DESCRIPTION);
				fvalidruledes += StringUtils.isBlank(fvalidruledes) ? des : ", " + des;
			}
			this.getModel().beginInit();
			this.getModel().setValue(F_VALID_RULEDES, fvalidruledes);
			this.getModel().endInit();
			this.getView().updateView(F_VALID_RULEDES);
		}
	}
	
	/**
	 * 操作业务规则显示描述
	 */
	@SuppressWarnings("unchecked")
	public void setFServiceDes(List<Map<String,Object>> fserviceList){
		// Builds the business-rule description from each element's "Name" with the same joining
		// rule as setFValidRuleDes; null or blank input leaves the field unchanged.
		if(!StringUtils.isBlank(fserviceList)){
			String val = "";
			for (Map<String, Object> element : fserviceList) {
				String des=  element.get("Name") == null ? "":element.get("Name").toString();
				val +=StringUtils.isBlank(val) ? des : ", " + des;
			}
			this.getModel().setValue(F_SERVICE_DESC, val);
		}
	}

	/**
	 * 操作权限显示描述
	 *
	 */
	@SuppressWarnings("unchecked")
	public void setFPermissiondes(Map<String, Object> permission) {
		// Shows the name of the permission item given by ItemId; a null map or one without ItemId
		// clears the description. The view is refreshed explicitly after the model write.
		this.getModel().beginInit();
		if(permission != null && permission.containsKey(ITEM_ID)){//有选择值
			List<String> permissionIds =new ArrayList<>();
			permissionIds.add((String) permission.get(ITEM_ID));
			Map<String,String> permissionMap = getPermItemsByIds(permissionIds);
			this.getModel().setValue(F_PERMISSIONDES, permissionMap.get("name"));
		}else{//清空
			this.getModel().setValue(F_PERMISSIONDES, "");
		}
		this.getModel().endInit();
		this.getView().updateView(F_PERMISSIONDES);
	}
	 
	/** 
	 * @param ids
	 * @return 权限map集合
	 */
	private Map<String, String> getPermItemsByIds(List<String> ids) {
		// Loads the requested perm_permitem entries through the cache and returns a map with the
		// single key "name"; with several ids the last one loaded overwrites the earlier names,
		// and null or empty ids give an empty map, so get("name") returns null.
		Map<String, String> permItems = new HashMap<String, String>(16);
		if (ids != null && ids.size() > 0) {
			Map<Object, DynamicObject> loadFromCache = BusinessDataReader.loadFromCache(ids.toArray(),
					EntityMetadataCache.getDataEntityType("perm_permitem"));
			for (Map.Entry<Object, DynamicObject> entry : loadFromCache.entrySet()) {
				DynamicObject dynamicObject = entry.getValue();
				permItems.put("name", dynamicObject.get("name").toString());//显示名称
			}
			return permItems;
		} else {
			return permItems;
		}
	} 
	/**
	 * Builds the operation map returned to the parent, starting from the cached working copy and
	 * overwriting it from the model, the parameter sub-form and the tree. It returns null when a
	 * push-and-save parameter lacks a target bill or rule, and it lets a KDBizException from a
	 * parameter plugin's check propagate.
	 */
	private Map<String,Object> getOperation(){
		@SuppressWarnings("unchecked")
		Map<String,Object> op = (Map<String,Object>)SerializationUtils.fromJsonString(getPageCache().get(OP), Map.class);
		String opType = (String) getModel().getValue("ftype");
		op.put("OperationType", opType);
		// An existing Id is kept, so returnDataToParentAndClose can tell the edited operation
		// apart from others with the same key; a new operation gets a fresh Uuid16 once.
		if (!op.containsKey("Id")){
			op.put("Id", Uuid16.create().toString());
		}
		op.put("Key", getModel().getValue("fcode"));
		op.put("Name", getModel().getValue("fname"));
		
		Object plugins = getModel().getValue(F_SERVICE_PLUGIN);
		op.put("Plugins", StringUtils.isBlank(plugins) ? new ArrayList<Map<String,Object>>() : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));

		Object confirmMsg = getModel().getValue("FConfirmMsg");
		op.put("ConfirmMsg", confirmMsg == null? "" : confirmMsg.toString());
		Object successMsg = getModel().getValue("FSuccessMsg");
		op.put("SuccessMsg", successMsg == null ? "" : successMsg.toString());

		Object logEnable = getModel().getValue("FLogEnable");
		// Unset flags default to false, so the returned map always has boolean LogEnable and
		// OpMessageEnable values.
		op.put("LogEnable", logEnable == null ? Boolean.FALSE : (boolean)logEnable);

		Object opMsg = getModel().getValue("FOpMessageEnable");
		op.put("OpMessageEnable", opMsg == null ? Boolean.FALSE : (boolean)opMsg);

		// SaveAndSubmit is written only for submit operations; for other types the value cached
		// from the passed operation, if any, stays as it was.
		if("submit".equals(opType)){
			Object saveAndSubmit = getModel().getValue("FSaveAndSubmit");
			op.put("SaveAndSubmit", saveAndSubmit == null ? Boolean.FALSE : (boolean)saveAndSubmit);
		}
		
		OperationParameter parameter = createOperationParameter(opType);
		if (parameter instanceof PushAndSaveParameter) {
			String targetBill = ((PushAndSaveParameter) parameter).getTargetBill();
			String ruleId = ((PushAndSaveParameter) parameter).getRuleId();
			// The error applies when the target bill or rule id is empty, unless the rule id is
			// "@all"; for example, an empty target with rule "@all" passes, while target "x" with
			// an empty rule fails.
			if ((StringUtils.isEmpty(targetBill) || StringUtils.isEmpty(ruleId)) && !ALL_RULE.equals(ruleId)) {
				getView().showErrorNotification(
						ResManager.loadKDString("请选择下推目标单和转换规则。", "OperationEditPlugin_0",
								BOS_DESIGNER_PLUGIN, new Object[0]));
				return null;
			}
		}

		List<IDataEntityType> dts = new ArrayList<>(10);
		// The parameter object is serialized to map form, so the returned operation holds plain
		// maps rather than parameter objects.
		op.put("Parameter", new DcJsonSerializer(new ListDcxmlBinder(false, dts)).serializeToMap(parameter,null));

		Object validtions = getModel().getValue(F_VALID_RULE);
		op.put("Validations", StringUtils.isBlank(validtions) ? new ArrayList<Map<String,Object>>() : SerializationUtils.fromJsonStringToList(validtions.toString(), Map.class));

		Object permission = getModel().getValue(F_PERMISSION);
		op.put(PERMISSION_ITEM, StringUtils.isBlank(permission) ? new HashMap<String,Object>() : SerializationUtils.fromJsonString(permission.toString(), Map.class));

		TreeView treeView = (TreeView) getView().getControl(FIELD_TREE);
		// Refresh fields are taken from the tree's checked ids, not from the grid rows, each
		// wrapped as a FieldId.
		List<String> selNodeIds = treeView.getTreeState().getCheckedNodeIds();
		List<FieldId> selFields = new ArrayList<>(10);
		for (String id : selNodeIds)
		{
			selFields.add(new FieldId(id));
		}

		FieldIdListSerializer refreshFieldsJson = new FieldIdListSerializer();
		refreshFieldsJson.setItems(selFields);
		// Only the "Items" entry of the serialized wrapper is kept; a null entry becomes an empty
		// list.
		Object items = new DcJsonSerializer(new ListDcxmlBinder(false, dts)).serializeToMap(refreshFieldsJson,null).get("Items");
		op.put(REFRESH_FIELDS, items == null ? new ArrayList<Object>() : items);
		return op;
	}

	/**
	 * 创建特定操作类型下的操作参数对象
	 * @param opType
	 */
	private OperationParameter createOperationParameter(String opType) {
		// Without an open parameter sub-form the result is a NoneParameter; otherwise values are
		// read from the sub-form's model according to the operation type.
		String pageId = getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
		if(StringUtils.isBlank(pageId))
			return new NoneParameter();
		final IFormView settingsFormView = getView().getView(pageId);
		final IDataModel settingsModel = (IDataModel)settingsFormView.getService(IDataModel.class);
		// Returns a property's value only when the settings form declares it as boolean or
		// Boolean, and false otherwise, so the same code works for settings forms that lack
		// CheckDataVersion.
		IFunction<String,Boolean> getValueFunc = new IFunction<String, Boolean>() {
			@Override
			public Boolean apply(String propName){
				IDataEntityProperty prop = settingsModel.getDataEntityType().getProperty(propName);
				if(prop != null && (prop.getPropertyType()== Boolean.TYPE || prop.getPropertyType()== Boolean.class))
					return (Boolean)settingsModel.getValue(propName);
				return false;
			}
		};
		OperationParameter parameter = null;
		switch (opType) {
        // Submit, unsubmit and draft share status field, status value and after-operation; submit
        // adds a save-operation setting when "saveop" is set, with isSave defaulting to false,
        // plus the data version check.
        case "unsubmit":
        case "submit":
        case "draft":
        	SaveParameter saveParameter = new SaveParameter();
			Object statusField = settingsModel.getValue("OperateStatusField");
            saveParameter.setStatusFieldId(statusField == null ? null : statusField.toString());
			Object status = settingsModel.getValue("OperateStatus");
            saveParameter.setValue(status == null ? null : status.toString());
			Object afterOperation = settingsModel.getValue("AfterOperation");
            saveParameter.setAfterOperation(afterOperation == null ? null : afterOperation.toString());
            if("submit".equals(opType)){
            	if(settingsModel.getValue("saveop")!=null){
            		String saveOpKey = settingsModel.getValue("saveop").toString();
            		boolean isSave = settingsModel.getValue("issave")==null? false:(boolean)settingsModel.getValue("issave");
            		Map<String, Object> saveOp = new HashMap<>();
            		saveOp.put("key", saveOpKey);
            		saveOp.put("isSave", isSave);
            		saveParameter.setSaveOpSetting(saveOp);
            	}
                saveParameter.setCheckDataVersion(getValueFunc.apply("CheckDataVersion"));
            }
            parameter = saveParameter;
            break;
        // Save keeps the status field and after-operation but sets no status value.
        case "save":
        	saveParameter = new SaveParameter();
			afterOperation = settingsModel.getValue("AfterOperation");
            saveParameter.setAfterOperation(afterOperation == null ? null : afterOperation.toString());
            saveParameter.setStatusFieldId( (String) settingsModel.getValue("OperateStatusField"));
            saveParameter.setCheckDataVersion(getValueFunc.apply("CheckDataVersion"));
            parameter = saveParameter;
            break;
        // Enable and disable read their status field and value from the settings properties named
        // as they stand here.
        case "enable":
        case "disable":
        	saveParameter = new SaveParameter();
			Object enableStatusField = settingsModel.getValue("statuscouvertfield");
            saveParameter.setStatusFieldId(enableStatusField == null ? null : enableStatusField.toString());
            Object sta = settingsModel.getValue("statuscovertname");
            saveParameter.setValue(sta == null ? null : sta.toString());
            parameter = saveParameter;
            break;
        case "audit":
        	AuditParameter auditParameter = new AuditParameter();
            auditParameter.setStatusFieldId((Object) settingsModel.getValue("AuditStatusField"));
            auditParameter.setValue((Object) settingsModel.getValue("AuditStatus"));
            auditParameter.setCommentFieldId((Object) settingsModel.getValue("AuditCommentField"));
            auditParameter.setCheckDataVersion(getValueFunc.apply("CheckDataVersion"));
            parameter = auditParameter;
            break;
        case "unaudit":
        	UnAuditParameter unAuditParameter = new UnAuditParameter();
            unAuditParameter.setStatusFieldId((Object) settingsModel.getValue("UnAuditStatusField"));
            unAuditParameter.setValue((Object) settingsModel.getValue("UnAuditStatus"));
            unAuditParameter.setCommentFieldId((Object) settingsModel.getValue("UnAuditCommentFiel"));
            parameter = unAuditParameter;
            break;
        case "copy":
        	CopyParameter copyParameter = new CopyParameter();
            copyParameter.setIsCopyRelateEntity((Object) settingsModel.getValue("IsCopyRelateEntity"));
            // A null CopyEmptyRow becomes false; any other value is parsed from its text, so only
            // "true", in any case, gives true.
            copyParameter.setCopyEmptyRow(settingsModel.getValue("CopyEmptyRow") == null ? false : Boolean.parseBoolean(settingsModel.getValue("CopyEmptyRow").toString()));
            parameter = copyParameter;
            break;
        case "delete":
        	DelParameter delParameter = new DelParameter();
            delParameter.setOperationKey((Object) settingsModel.getValue("AfterDelCtrlField"));
            delParameter.setListDelScope((Object) settingsModel.getValue("ListDelScope"));
            // draftvalidreference is read only if the settings form declares that property.
            if(settingsFormView.getModel().getProperty("draftvalidreference")!= null){
            	delParameter.setDraftValidReference((Boolean)settingsFormView.getModel().getValue("draftvalidreference"));
            }
            parameter = delParameter;
            break;
        case "statusconvert":
        	StatusConvertParameter statusParameter = new StatusConvertParameter();
            statusParameter.setStatusFieldId((String) settingsModel.getValue("StatusFieldId"));
            statusParameter.setValue((String) settingsModel.getValue("Status"));
            statusParameter.setFullBillOperate((Boolean) settingsModel.getValue("IsFullBillOperate"));
            parameter = statusParameter;
            break;
        case "newentry":
        	NewEntryParameter newEntryParameter = new NewEntryParameter();
            newEntryParameter.setEntryId((Object) settingsModel.getValue(OPERATE_PARAM));
            parameter = newEntryParameter;
            break;
        case "switchentryview":
        	EntryOpParameter entryParameter = new EntryOpParameter();
            entryParameter.setEntryId((Object) settingsModel.getValue(OPERATE_PARAM));
            parameter = entryParameter;
            break;
        case "deleteentry":
    		Object afterDelRowFocus = settingsModel.getValue("AfterDelRowFocus");
        	EntryOpParameter deleteEntryParameter = new EntryOpParameter();
        	deleteEntryParameter.setEntryId((Object) settingsModel.getValue(OPERATE_PARAM));
        	// Only "lostFocus" is copied; any other focus value leaves the parameter's default.
        	if ("lostFocus".equals(afterDelRowFocus)) {
        		deleteEntryParameter.setAfterDelRowFocus("lostFocus");
			}
			parameter = deleteEntryParameter;
            break;
        case "insertentry":
        case "firstentry":
        case "nextentry":
        case "previousentry":
        case "lastentry":
        case "moveentrydown":
        case "moveentryup":
        case "batchfillentry":
        case "configuregrid":
        	EntryOpParameter entryOpParameter = new EntryOpParameter();
            entryOpParameter.setEntryId((Object) settingsModel.getValue(OPERATE_PARAM));
            parameter = entryOpParameter;
            break;
        case "batchcopyentry":
        case "copyentryrow":
           	CopyEntryParameter copyEntryParameter = new CopyEntryParameter();
           	copyEntryParameter.setEntryId(settingsModel.getValue(OPERATE_PARAM));
           	copyEntryParameter.setIsCopyRelateEntity((Object) settingsModel.getValue("IsCopyRelateEntity"));
			//复制方向(下/上)
			Object copyEntryPos = settingsModel.getValue("CopyEntryPos");
			// Only "next" is copied; any other direction leaves the parameter's default.
			if ("next".equals(copyEntryPos)) {
				copyEntryParameter.setCopyEntryPos("next");
			}
           	parameter = copyEntryParameter;
           	break;
        case "runscript":
        	JsParameter jsParameter = new JsParameter();
        	CodeEdit codeEdit= (CodeEdit)settingsFormView.getControl("codeeditap");
        	jsParameter.setJsCode(codeEdit.getText());
            parameter = jsParameter;
        	break;
        case "viewflowchart":
        	FlowchartParameter flowchartParam = new FlowchartParameter();
        	flowchartParam.setEntityName((String) settingsModel.getValue("entitykey"));
        	flowchartParam.setBillIdField((String) settingsModel.getValue("idfield"));
        	parameter = flowchartParam;
        	break;
        case "openform":
        	OpenFormParameter openFormParam = new OpenFormParameter();
			if (settingsModel.getValue("form") instanceof DynamicObject) {
				openFormParam.setForm(((DynamicObject) settingsModel.getValue("form")).getString("id"));
			} else {
				openFormParam.setForm("");
			}
        	openFormParam.setModelType((String) settingsModel.getValue("modeltype"));
        	openFormParam.setShowType((String) settingsModel.getValue("showtype"));
        	openFormParam.setTargetKey((String) settingsModel.getValue("targetkey"));
        	openFormParam.setMobileBillNumber((String) settingsModel.getValue(MOBILE_BILL_NUMBER));
        	parameter = openFormParam;
        	break;
        case "calllist":
        	CallListParameter callListParam = new CallListParameter();
        	callListParam.setShowType( (String) settingsModel.getValue("showtype"));
        	parameter = callListParam;
        	break;
        case "importdata":
            ImportParameter importParameter = new ImportParameter();
            String pluginsJSON = (String) settingsModel.getValue("plugins");
            importParameter.setPlugins(pluginsJSON);

            DynamicObjectCollection rows =  (DynamicObjectCollection) settingsModel.getEntryEntity("entryentity");
            List<ImportPreInsFile> files = new ArrayList<>();

            // Rows with a blank preinsfile are skipped; each other row becomes an import file with
            // its enabled flag.
            for(DynamicObject obj : rows){
            	String preinsfile = obj.getString("preinsfile");
            	if(StringUtils.isNotBlank(preinsfile)){
            		files.add(new ImportPreInsFile(preinsfile, obj.getBoolean("enabled")));
            	}
            }
            importParameter.setPreInsFiles(files);
            parameter = importParameter;
            break;
        case "exportentry":
        	ExportEntryParam exportEntryParam = new ExportEntryParam();
            String exportEntryPluginsJSON = (String) settingsModel.getValue("plugins");
            exportEntryParam.setPlugins(exportEntryPluginsJSON);
            exportEntryParam.setEntryId(settingsModel.getValue(OPERATE_PARAM));
        	parameter = exportEntryParam;
            break;
        case "exportlist":
        ExportParameter exportParameter = new ExportParameter();   
        exportParameter.setByList( (Object) settingsModel.getValue("byList"));
        parameter = exportParameter;
        break;
        case "valid":
        case "invalid":
        	ValidParameter validParameter = new ValidParameter();
        	validParameter.setStatusFieldId((Object) settingsModel.getValue("statusconvertfield"));
        	validParameter.setValue((Object) settingsModel.getValue("statusconvertname"));
        	validParameter.setKeepLink((Boolean)settingsModel.getValue("keeplink"));
        	parameter = validParameter;
        	break;
        case "print":
        	PrintParameter printParameter = new PrintParameter();
        	printParameter.setShowSelectPrintForm(settingsModel.getValue("showSelectPrintForm"));
        	parameter = printParameter;
        	break;
        case "printexportexcel":
        	PrintParameter printexportexcelParameter = new PrintParameter();
        	printexportexcelParameter.setTurnoffpaging(settingsModel.getValue("turnoffpaging"));
        	printexportexcelParameter.setRemovemargin(settingsModel.getValue("removemargin"));
        	parameter = printexportexcelParameter;
            break;
        // Push, push-and-save and every type not listed above take their parameter from the
        // sub-form's AbstractOpParameterPlugin; a failed check throws its collected message as a
        // KDBizException, and a sub-form without such a plugin gives a NoneParameter.
        case "push":
        case "pushandsave":
        default:
            AbstractOpParameterPlugin<?> plugin = getOpParameterPlug(settingsFormView);
            if (plugin == null) {
                parameter = new NoneParameter();
            }
            else {
            	StringBuilder sBuilder = new StringBuilder();
                if(!plugin.check(sBuilder)){
                	throw new KDBizException(sBuilder.toString());
                }
                parameter = plugin.get();
            }
            break;
        }
		return parameter;
	}

	/**
	 * Holds a list of FieldId so it can be serialized with DcJsonSerializer; the collection
	 * attribute declares the element type, and getOperation keeps only the resulting "Items"
	 * entry.
	 */
	static public class FieldIdListSerializer
    {
        private List<FieldId> items = new ArrayList<>();

        @CollectionPropertyAttribute(collectionItemPropertyType = FieldId.class)
        public List<FieldId> getItems()
        {
            return items;
        }

        public void setItems(List<FieldId> items)
        {
        	this.items = items;
        }
	}

	/**
	 * Opens the business-rule list modally with the current rules JSON, the full context, metaType
	 * and the bill ISV, plus the operation, entity and model ids in edit mode; the result returns
	 * through "operationService".
	 */
	private void selectService(){
		Map<String,Object> para =new HashMap<>();
		@SuppressWarnings("unchecked")
		List<List<Map<String,Object>>> context = (List<List<Map<String,Object>>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
		para.put(FORM_ID,"ide_opbizrulelist");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "operationService"));
        showParameter.setParentFormId(getView().getFormShowParameter().getParentFormId());
		showParameter.setCustomParam(OP_BIZ_RULES, getModel().getValue(F_SERVICE));
		showParameter.setCustomParam(META_CONTEXT, context);
		showParameter.setCustomParam(META_TYPE,getView().getFormShowParameter().getCustomParams().get(META_TYPE));
		showParameter.setCustomParam("billIsv", getPageCache().get("billIsv"));
		if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))){
			Map<String, Object> valueMap = getValueMap();
			showParameter.setCustomParam("opId", valueMap.get("opId"));
			showParameter.setCustomParam("entityId", valueMap.get("entityId"));
			showParameter.setCustomParam("modelType", valueMap.get("modelType"));
		}
        getView().showForm(showParameter);
	}

	/**
	 * 从刷新字段列表中删除选择的行
	 *
	 */
	private void removeRefreshFields() {
		// Field names are read before the rows are deleted, because deletion shifts the row
		// indices.
		AbstractGrid grid = getView().getControl(REFRESH_FIELDS_1);
		int[] rows = grid.getEntryState().getSelectedRows();
		if(rows!=null&& rows.length!=0){
				IDataModel model = this.getModel();
				List<String> nodeIds = new ArrayList<String>();
				for(int row : rows){
					if (row >=0){
						nodeIds.add((String)model.getValue(FIELD_NAME, row));
					}
				}
				model.deleteEntryRows(REFRESH_FIELDS_1, rows);
				TreeView tree = this.getView().getControl(FIELD_TREE);
				tree.uncheckNodes(nodeIds);
				// The baseline is refreshed from the tree after unchecking, so the next
				// treeNodeCheck does not treat the removed fields as still checked.
				getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
				// Re-runs entryRowClick on the row above the first selected one to update the
				// remove button; for example, removing rows 3 and 5 re-evaluates row 2, and
				// removing row 0 re-evaluates nothing.
				if (rows[0] - 1 >= 0){
					RowClickEvent evt = new RowClickEvent(this, rows[0] - 1);
					entryRowClick(evt);
				}
		}else{
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要移除的行。", "OperationEditPlugin_1", BOS_DESIGNER_PLUGIN, new Object[0]));
		}
	}

	@SuppressWarnings({"unchecked"})
	private void returnDataToParentAndClose() {
		// Builds the operation, rejects an empty type or a key already used by a different
		// operation in "Ops", and otherwise returns the map, closes the dialog and closes the
		// parameter sub-form.
		List<Map<String,Object>> ops = (List<Map<String,Object>>)getView().getFormShowParameter().getCustomParam("Ops");
		Map<String,Object> data = this.getOperation();
         if(data == null || StringUtils.isEmpty((String) data.get(OPERATION_TYPE))){
           this.getView().showTipNotification(ResManager.loadKDString("操作类型为空，请选择操作类型。", "OperationEditPlugin_3", BOS_DESIGNER_PLUGIN, new Object[0]));
		   return;
         }
		if (ops != null){
			for (Map<String,Object> op: ops){
				// Matching Ids make the edited operation's own entry in "Ops" pass; for example,
				// key "save" held by Id X does not block an edit of X but does block a new
				// operation with that key.
				if (op.get("Key").equals(data.get("Key")) && !op.get("Id").equals(data.get("Id"))) {
					this.getView().showTipNotification(ResManager.loadKDString("操作编码已存在，请修改。", "OperationEditPlugin_2", BOS_DESIGNER_PLUGIN, new Object[0]));
					return;
				}
			}
		}
		this.getView().returnDataToParent(data);
		this.getView().close();
		closeParameterSettings();
	}

	/**
	 * 选择操作类型
	 *
	 */
	private void selectOperateType() {
		// Only the bill context, the first inner list of MetaContext, is passed to the type
		// picker; the choice returns through "selectOperateType".
		@SuppressWarnings({"unchecked"})
		List<List<Map<String,Object>>> context = (List<List<Map<String,Object>>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
		log.info("--------弹出选择操作类型窗口");
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_operationtypeselect");
        parameter.setCustomParam(META_CONTEXT, context.get(0));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectOperateType"));
		this.getView().showForm(parameter);
	}

	/**
	 * 选择插件服务
	 *
	 */
	private void selectServicePlugins() {
		// The current plugin JSON is parsed into a list for the editor, with blank text becoming
		// an empty list, and the result returns through "selectServicePlugins".
		log.info("--------弹出插件编辑器窗口");
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_plugins");
        if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))){
            Map<String, Object> valueMap = getValueMap();
            parameter.setCustomParam("opId", valueMap.get("opId"));
        }
        Object plugins = getModel().getValue(F_SERVICE_PLUGIN);
        parameter.setCustomParam(VALUE, plugins == null || StringUtils.isBlank(plugins.toString()) ? new ArrayList<Map<String, Object>>() : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));
        parameter.setCustomParam(FORM_ID, this.getView().getFormShowParameter().getCustomParam(FORM_ID));
        parameter.setCustomParam("scriptfiltertype", "operate");
        parameter.setCustomParam("showeventtab", false);
        parameter.setCloseCallBack(new CloseCallBack(this, "selectServicePlugins"));
        this.getView().showForm(parameter);
	}

	/**
	 * 设置校验规则
	 *
	 */
	@SuppressWarnings("unchecked")
	private void selectValidRules() {
		// When no operation was passed in, the picker gets a new map holding only the current
		// type, so it still knows the operation type.
		log.info("--------弹出校验规则设置窗口");
		List<List<Map<String,Object>>> context = (List<List<Map<String,Object>>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_validrules");
        if ("isEditOp".equals(getView().getFormShowParameter().getCustomParam("buttonOpType"))){
			Map<String, Object> valueMap = getValueMap();
			parameter.setCustomParam("opId", valueMap.get("opId"));
            parameter.setCustomParam("entityId", valueMap.get("entityId"));
            parameter.setCustomParam("modelType", valueMap.get("modelType"));
        }
        parameter.setCustomParam("Rules", getModel().getValue(F_VALID_RULE));
        parameter.setCustomParam(META_CONTEXT, context);
        parameter.setCustomParam("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
        parameter.setCustomParam("billIsv", getPageCache().get("billIsv"));
		Object op = getView().getFormShowParameter().getCustomParams().get(OP);
		if (op == null){
			op = new LinkedHashMap<>();
			((Map<String, Object>)op).put(OPERATION_TYPE, getModel().getValue(FTYPE));
		}
		parameter.setCustomParam(OP, op);
        parameter.setCloseCallBack(new CloseCallBack(this, "setValidRules"));
        this.getView().showForm(parameter);
	}

	/**
	 * 选择单据操作权限
	 *
	 */
	private void selectPermission() {
		// The selectable permission items come from the first map of the first context list, and
		// the current permission JSON is passed as the selection.
		@SuppressWarnings("unchecked")
		List<List<Map<String,Object>>> context = (List<List<Map<String,Object>>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("ide_permitemsselect");
        parameter.setCustomParam("selectedPermitems", getModel().getValue(F_PERMISSION));
        parameter.setCustomParam(VALUE, context.get(0).get(0).get("PermissionItems"));
        parameter.setCustomParam(META_TYPE,getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectPermitems"));
        this.getView().showForm(parameter);
	}

	/**
	 * 显示操作参数
	 *
	 */
	@SuppressWarnings("unchecked")
	private void showParameterSettings(Object opType,Object parameter) {
		//查询列表不显示参数设置页签
		if (isQueryListModel()){
			return;
		}
		closeParameterSettings();

		String formid = "ide_nonepara";
		OperationType operationType = OperationTypeCache.LoadSingle(opType.toString());
		if(operationType!= null && StringUtils.isNotBlank(operationType.getSettingFormId()))
		{
			formid = operationType.getSettingFormId();
		}

		if (formid != null) {
			List<Map<String,Object>> formContext = (List<Map<String,Object>>)getView().getFormShowParameter().getCustomParams().get(META_CONTEXT);

			FormShowParameter paraSettings = new FormShowParameter();
	        paraSettings.getOpenStyle().setShowType(ShowType.InContainer);
	        paraSettings.getOpenStyle().setTargetKey("TabParaSettings");
	        paraSettings.setFormId(formid);
	        paraSettings.setCustomParam(META_CONTEXT, formContext);
	        paraSettings.setCustomParam(PARAMETER, parameter);
	        paraSettings.setCustomParam("OpType", opType);
			String btnOpType = (String) getView().getFormShowParameter().getCustomParam("buttonOpType");
			// When editing a base-layer operation, a "lock" on its parameter opens the sub-form in
			// view status, so its settings are shown but cannot be changed.
			if ("isEditOp".equals(btnOpType)){
				//修改操作
				Map<String, Object> valueMap = getValueMap();
				String opId = (String)valueMap.get("opId");
				String entityId = (String)valueMap.get("entityId");
				String modelType = (String)valueMap.get("modelType");
				EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(entityId, MetaCategory.Entity);
				Map<String, Object> curOp = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("op");
				String opIsv = String.valueOf(curOp.get("IsvFlag"));
				if (isvList.contains(opIsv) && !StringUtils.equals(entityMetadata.getIsv(), opIsv)){
					ExtLockTypeEnum lockType = ExtensibleDao.getOperationExtLockType(entityMetadata, "Operation", modelType, opId, (String)opType, "parameter");
					if ("lock".equals(lockType.toString())){
						paraSettings.setStatus(OperationStatus.VIEW);
					}
				}
			}
	        this.getView().showForm(paraSettings);
	        this.getView().updateView("tabparasettings");
	        // The page id is cached so createOperationParameter can read the sub-form's model and
	        // closeParameterSettings can close it.
	        getPageCache().put(TAB_PARA_SETTINGS_PAGE_ID, paraSettings.getPageId());
		}
	}

	/**
	 * 关闭操作参数界面
	 *
	 */
	private void closeParameterSettings()
	{
		// Closes the sub-form, sends the close action to the client and forgets its id, so a later
		// createOperationParameter falls back to a NoneParameter.
		String pageId = getPageCache().get(TAB_PARA_SETTINGS_PAGE_ID);
		if (pageId != null) {
			IFormView view = getView().getView(pageId);
	        view.close();
	        getView().sendFormAction(view);
	        getPageCache().remove(TAB_PARA_SETTINGS_PAGE_ID);
		}
	}

	/**
	 * 控制显示/隐藏字段 。
	 *
	 */
	@SuppressWarnings("unchecked")
	private void setVisible(){
		// Shows rule, service, plugin, refresh-field and success-message controls only for entity
		// operations, and save-and-submit only for submit; setQueryListModel runs last so its
		// hiding overrides the settings made here.
		String opTypeId = (String) this.getModel().getValue(FTYPE);
		if (!StringUtils.isBlank(opTypeId) && OperationTypeCache.isEntityOperation(opTypeId)){
			this.getView().setVisible(true, F_VALID_RULEDES);
			this.getView().setVisible(true, F_SERVICE);
			this.getView().setVisible(true, F_SERVICE_PLUGIN_1);
			this.getView().setVisible(true, F_SERVICE_DESC);
			this.getView().setVisible(true, TAB_REFRESH_FIELDS);
			this.getView().setVisible(true, F_SUCCESS_MSG);
			if (!"submit".equals(opTypeId)) {
				this.getView().setVisible(false, F_SAVE_AND_SUBMIT);
			}else{
				getView().setVisible(true, F_SAVE_AND_SUBMIT);
				//存在多个保存操作且未勾选时，禁用保存并提交
				List<Map<String,Object>> ops = (List<Map<String,Object>>)getView().getFormShowParameter().getCustomParam("Ops");
				// Counts save-type operations in "Ops"; when a second one is met while
				// save-and-submit is unchecked, the checkbox is disabled. For example, two save
				// operations and an unchecked box disable it, while one save operation leaves it
				// as it is.
				if(!CollectionUtils.isEmpty(ops)){
					int saveOp = 0;
					for(Map<String, Object> operate : ops){
						Object opType = operate.get(OPERATION_TYPE);
						if("save".equals(opType)){
							saveOp = saveOp+1;
							boolean isTrue = getModel().getValue(F_SAVE_AND_SUBMIT) == null ? false:(boolean)getModel().getValue(F_SAVE_AND_SUBMIT);
							if(isTrue == false){
								if(saveOp != 1){
									getView().setEnable(false, F_SAVE_AND_SUBMIT);
									break;
								}
							}
						}
					}
				}
			}
		}else{
			this.getView().setVisible(false, F_VALID_RULEDES);
			this.getView().setVisible(false, F_SERVICE);
			this.getView().setVisible(false, F_SERVICE_PLUGIN_1);
			this.getView().setVisible(false, F_SERVICE_DESC);
			this.getView().setVisible(false, TAB_REFRESH_FIELDS);
			this.getView().setVisible(false, F_SUCCESS_MSG);
			this.getView().setVisible(false, F_SAVE_AND_SUBMIT);
			if ("calllist".equals(opTypeId) || "useroption".equals(opTypeId)){
				this.getView().setVisible(false, "fopmessageenable");
			}
		}
		// A type flagged as form-validated shows the validation description even when it is not an
		// entity operation; the id match ignores case, and the last match in the list wins.
		boolean formValidate = false;
		if (!StringUtils.isEmpty(opTypeId)) {
			OperationTypes opTypes = OperationTypeLoader.loadAll();
			for (OperationType oType : opTypes.getOpTypes()) {
				if (opTypeId.equalsIgnoreCase(oType.getId())) {
					formValidate = oType.isFormValidate();
				}
			}
		}
		if (formValidate) {
			this.getView().setVisible(true, F_VALID_RULEDES);
		}
		this.getView().setVisible(!disableComfirmMsgOpId.contains(opTypeId), "fconfirmmsg");
		setQueryListModel();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		// Compares the tree's live checked ids with the cached baseline to keep the grid in step.
		// For example, baseline [a,b] and live [a,b,c] add a row for c when c is a leaf, while
		// baseline [a,b,c] and live [a] remove the rows for b and c. The baseline is replaced at
		// the end either way.
		TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(FIELD_TREE), TreeNode.class);
		TreeView tree = this.getView().getControl(FIELD_TREE);
		// A copy is made so that removeAll below does not change the list held by the tree state.
		List<String> currChecks = new ArrayList<String>(tree.getTreeState().getCheckedNodeIds());
		List<String> checkNodes = (List<String>) SerializationUtils.fromJsonString(getPageCache().get(CHECK_NODES), List.class);
		IDataModel model = this.getModel();
		if (evt.getChecked()) {
			// Only ids that are newly checked remain, so already listed fields do not get a second
			// row.
			currChecks.removeAll(checkNodes);
			for(String id : currChecks){
				TreeNode node = root.getTreeNode(id, 16);
				if (node != null && node.getChildren() == null) {
					int row = model.createNewEntryRow(REFRESH_FIELDS_1);
					model.setValue(FIELD_NAME, node.getId(), row);
					model.setValue("displayname", node.getText(), row);
				}
			}
		} else {
			// Only ids that were checked before and are not checked now remain, that is, the ones
			// just unchecked.
			checkNodes.removeAll(currChecks);
			// 去掉非叶子节点，倒序遍历以免删除后跳过元素
			for (int i = checkNodes.size() - 1; i >= 0; i--)
			{
				TreeNode node = root.getTreeNode(checkNodes.get(i), 16);
				if (node != null && node.getChildren() != null)
				{
					checkNodes.remove(i);
				}
			}
			// The array is sized by the number of unchecked ids, and rows are filled from the
			// bottom of the grid upward; only the filled slots are deleted.
			int[] rows = new int[checkNodes.size()];
			int j = 0;
			for (int i = model.getEntryRowCount(REFRESH_FIELDS_1) - 1; i >=0; i--)
			{
				if (checkNodes.contains(model.getValue(FIELD_NAME, i))) {
					rows[j++] = i;
				}
			}
			model.deleteEntryRows(REFRESH_FIELDS_1, Arrays.copyOf(rows, j));
		}
		getPageCache().put(CHECK_NODES, SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private AbstractOpParameterPlugin<?> getOpParameterPlug(IFormView view) {
		// Returns the first plugin on the view that extends AbstractOpParameterPlugin, or null
		// when the view, its plugin proxy or such a plugin is absent.
		if (view == null) {
			return null;
		}
		FormViewPluginProxy proxy =(FormViewPluginProxy)view.getService(FormViewPluginProxy.class);

		if (proxy != null) {
			for (IFormPlugin plugin : proxy.getPlugIns()) {
				if (plugin instanceof AbstractOpParameterPlugin) {
					return (AbstractOpParameterPlugin)plugin;
				}
			}
		}
		return null;
	}
	
	/**
	 * 获取op对应的id，entityId，modelType
	 * @return
	 */
	@SuppressWarnings("unchecked")
    private Map<String, Object> getValueMap(){
        // Resolves operation id, entity id and model type from custom parameters, falling back to
        // the passed operation's Id (null for a new operation), to a lookup by "formId" number,
        // and to the entity metadata's model type.
        Map<String, Object> valueMap = new HashMap<>(3);
        String opId = (String) getView().getFormShowParameter().getCustomParam("opId");
        if (StringUtils.isBlank(opId)){
            Map<String, Object> op = (Map<String, Object>) getView().getFormShowParameter().getCustomParam(OP);
            if (op != null)
                opId = (String)op.get("Id");
        }
        String entityId = (String)getView().getFormShowParameter().getCustomParam("entityId");
        if (StringUtils.isBlank(entityId)){
            String formNum = (String)getView().getFormShowParameter().getCustomParam(FORM_ID);
            entityId = MetadataDao.getIdByNumber(formNum, MetaCategory.Entity);
        }
        String modelType = (String)getView().getFormShowParameter().getCustomParam("modelType");
        if (StringUtils.isBlank(modelType)) {
            modelType = MetadataDao.readMeta(entityId, MetaCategory.Entity).getModelType();
        }
        valueMap.put("opId", opId);
        valueMap.put("entityId", entityId);
        valueMap.put("modelType", modelType);
        return valueMap;
    }

	@SuppressWarnings("unchecked")
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Negative rows are ignored. When setExtLock has cached the base refresh fields, the
		// clicked field's IsvFlag is looked up in the operation's RefreshFields: a field with no
		// listed flag, or with the bill's own ISV, enables remove, and a base-layer field under
		// "lock" or "speciallock" disables it. Without that cache, remove is always enabled.
		int evtRow = evt.getRow();
		if (evtRow < 0){
			return;
		}
		String fieldIsv = "";

		String fields = getPageCache().get("oriRefreshFields");
		if (StringUtils.isNotBlank(fields)){
			Map<String, Object> currentOp = (Map<String, Object>) getView().getFormShowParameter().getCustomParam(OP);
			List<Map<String, String>> refFields = (List<Map<String, String>>) currentOp.get(REFRESH_FIELDS);
            DynamicObjectCollection entryEntity = (DynamicObjectCollection) getModel().getEntryEntity(REFRESH_FIELDS_1);
            String curField = ((DynamicObject)entryEntity.get(evtRow)).getString(FIELD_NAME);
            String lockType = getPageCache().get("refreshfieldsafterop_locktype");
			for (Map<String, String> refField : refFields) {
				if (StringUtils.equals(curField, refField.get("Id"))){
					fieldIsv = refField.get("IsvFlag");
					break;
				}
			}
			// A field missing from RefreshFields or without an IsvFlag leaves fieldIsv empty or
			// null, which is not in isvList, so remove is enabled.
			if (!isvList.contains(fieldIsv) || StringUtils.equals(getPageCache().get("billIsv"), fieldIsv)){
				getView().setEnable(true, "btnremove");
				return;
			}
			if ("lock".equals(lockType) || "speciallock".equals(lockType)){
				getView().setEnable(false, "btnremove");
			}
		}else{
			getView().setEnable(true, "btnremove");
		}
	}

	@SuppressWarnings("unchecked")
    private boolean isLockTreeNode(String curFieldId, EntityMetadata entityMetadata, ExtLockTypeEnum lockTypeRefresh){
        // A tree node is disabled only when the entity's dev type is "2", the operation has an Id,
        // the field's IsvFlag is in isvList and differs from the entity's ISV, and the refresh
        // lock is speciallock; under "lock", setExtLock restricts the tree to single selection
        // instead.
        boolean lock = false;
        if (!"2".equals(entityMetadata.getDevType())){
            return lock;
        }
        Map<String, Object> currentOp = (Map<String, Object>) getView().getFormShowParameter().getCustomParam(OP);
        String opId = (String)currentOp.get("Id");
        if (StringUtils.isBlank(opId)){
            return lock;
        }
        List<Map<String, String>> refFields = (List<Map<String, String>>) currentOp.get(REFRESH_FIELDS);
        String fieldIsv = "";
        for (Map<String, String> refField : refFields) {
            if (StringUtils.equals(curFieldId, refField.get("Id"))){
                fieldIsv = refField.get("IsvFlag");
                break;
            }
        }
        if (isvList.contains(fieldIsv) && !StringUtils.equals(entityMetadata.getIsv(), fieldIsv) && ExtLockTypeEnum.speciallock.equals(lockTypeRefresh)){
            lock = true;
        }

        return lock;
    }
}
