/*
 * Drives a modal dialog for editing a list of rules. The caller passes the rules as maps under the
 * custom parameter value; they are sorted by Seq and written one per row into the main entry, and
 * each rule's true and false actions are kept in that row as JSON strings. Selecting a row expands
 * those JSON lists into the true and false action grids or, for K-flow rules when serviceType is
 * 1, fills the K-flow settings panel instead. Child dialogs for conditions and actions report back
 * through closedCallBack, and the action grids are then re-serialized into the focused rule row,
 * which is what saving reads. Extension lock data is computed once into the page cache and read
 * later by rendering, selection and row moves; pressing OK validates every row, rebuilds the rule
 * maps and returns them to the parent form.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kflow.api.enums.TriggerTime;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.CardEntryRowAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.rule.FormRule;
import kd.bos.metadata.form.rule.FormRuleActionType;
import kd.bos.metadata.form.rule.FormRuleActionTypeCache;
import kd.bos.metadata.kflow.enums.RuleType;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.session.SystemPropertyUtils;

/**
 * Registers itself in initialize as the click, row-click, hyperlink and F7 listener, so events
 * from the rule grid, both action grids, the toolbars and the K-flow picker all reach this one
 * instance and share its model and page cache.
 */
public class RulesPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener,
        HyperLinkClickListener,BeforeF7SelectListener{
	
	/**
	 * Written to only when attachParameter fails to resolve a control class.
	 */
	private static final Log log = LogFactory.getLog(RulesPlugin.class);
	/**
	 * Main rule grid: one row per rule, holding the rule's fields plus its actions as JSON text in
	 * trueactions and falseactions. The same key also appears as a literal string in several
	 * checks below.
	 */
	protected final static String entryKey = "entryentity";
	/**
	 * Grid showing the actions of the focused rule that run when its condition holds; it is
	 * cleared and rebuilt from that row's trueactions JSON whenever the selection changes.
	 */
	protected final static String trueEntryKey = "trueentryentity";
	/**
	 * Grid for the actions that run when the condition fails; some rule forms do not have it, so
	 * every use is guarded by isEntryGridExist or a property lookup.
	 */
	final static String falseEntryKey = "falseentryentity";
    
	// 预留字段
	private static final String TRUE_ADD = "trueadd";
	private static final String TRUE_UPDATE = "trueupdate";
	private static final String FALSE_ADD = "falseadd";
    private static final String FALSE_UPDATE = "falseupdate";
	private static final String PRE_DESCRIPTION = "predescription";
	private static final String VALUE = "value";
	/**
	 * Lower-case constants are field keys in this form's data model, while the matching
	 * capitalised names ending in 1 are the keys of the rule maps exchanged with the parent form;
	 * rendering maps the latter onto the former and saving maps them back.
	 */
	private static final String DESCRIPTION = "description";
	private static final String DESCRIPTION1 = "Description";
	private static final String PRECONDITION = "precondition";
	private static final String PRECONDITION1 = "PreCondition";
	private static final String PRE_DESCRIPTION1 = "PreDescription";
	private static final String ENABLED = "enabled";
	private static final String ENABLED1 = "Enabled";
	private static final String TRUE_ACTIONS = "trueactions";
	private static final String TRUE_ACTIONS1 = "TrueActions";
	private static final String FALSE_ACTIONS = "falseactions";
	private static final String FALSE_ACTIONS1 = "FalseActions";
	private static final String CONTEXT = "context";
	private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
	private static final String META_TYPE = "metaType";
	private static final String EXPRESSION = "Expression";
	private static final String TRUE_RULE_ID = "trueruleid";
	private static final String TRUE_RULE_NAME = "truerulename";
	private static final String TRUE_EXPRESSION = "trueexpression";
	private static final String TRUE_RAISE_EVENT_TYPE = "trueraiseeventtype";
	private static final String RAISE_EVENT_TYPE = "RaiseEventType";
	private static final String FALSE_RULE_NAME = "falserulename";
	private static final String FALSE_RULE_ID = "falseruleid";
	private static final String FALSE_RAISE_EVENT_TYPE = "falseraiseeventtype";
	
	private static final String FALSE_EXPRESSION = "falseexpression";
	// 已扩展的实体或表单的开发类型
    private static final String IS_EXT = "2";
	/**
	 * Page-cache key for a JSON map from rule id to lock-type string. initExtensible writes it
	 * only when at least one rule qualifies, so a missing entry means no rule is locked.
	 */
	private static final String LOCK_RULES_CACHE = "lockRules_cache";
	/**
	 * Used both as the toolbar item key that starts a K-flow reference and as the control made
	 * visible by showKREntrance.
	 */
	private static final String REF_KFLOW = "ref_kflow";
    // 规则类型字段标识(值类型详见枚举RuleType)
	private static final String KEY_RULE_TYPE = "rule_type";
	// 触发时机-创建时
	private static final String TIME_CREATE = "time_create";
	// 触发时机-加载时
	private static final String TIME_LOAD = "time_load";
	// 触发时机-值变动时
	private static final String TIME_FIELD_CHANGED = "time_fieldchanged";
	// K流选择字段
	private static final String KFLOW_ID = "kflow_iden";
	// K流引用设置字段
	private static final String REFERENCE_SETTINGS = "referencesettings";
	// K流触发时机字段
	private static final String FLOW_TRIGGER_TIME = "flowtriggertime";
	// K流设置Ap
	private static final String REFSETTING_AP = "refsettingap";
	// True/False引用Flex容器标识(Form-flexpanelap用于true/false引用)
	private static final String TRUEORFALSE_FLEXAP = "flexpanelap1";
    // ExtProps
	private static final String KEY_EXT_PROPS = "ExtProps";
	/**
	 * Compared with the metaType custom parameter; only form metadata can show the K-flow
	 * entrance.
	 */
	private static final String META_TYPE_FORM = "formmeta";
	private static final String SEQ = "seq";
	private static final String SEQ1 = "Seq";
	/**
	 * Rows keep their rule id under id; the rule maps carry it under Id.
	 */
	private static final String ID = "id";
	private static final String ID1 = "Id";
	private static final String LOCK = "lock";
	/**
	 * Fixed condition description for K-flow rules, so they still pass the non-blank check in
	 * generalCheck although they have no condition.
	 */
	private static final String HYPHEN = "-";
	/**
	 * Trace type tag for the span opened in renderRuleEntry.
	 */
	private static final String TRACE_TYPE_RULES = "rules";
    // K流接入租户维度参数KEY
	private static final String TENANT_PARAM_KEY = "kflow.ref.entrance";
	// K流设置Fields
	private static final String[] FIELDS = {KFLOW_ID,TIME_CREATE,TIME_LOAD,TIME_FIELD_CHANGED};
	// 规则锁定时统一启用/禁用的操作按钮
	private static final String[] ITEM_BUTTON = { "up", "down", "delete", "trueadd",
            "trueup", "truedown", "trueupdate", "truedelete", FALSE_ADD, "falseupdate", "falseup", "falsedown",
            "falsedelete" };
	/**
	 * 1 turns on K-flow handling (rule types, the settings panel and its checks); any other value
	 * treats every row as a plain form rule. The value is also forwarded to the action editor as
	 * the serviceType parameter.
	 */
	private int serviceType = 1;
	
	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}
	
	/**
	 * Fails if the grid is missing, so the optional false grid is checked first by the caller.
	 * Only the main grid also gets the hyperlink listener that hyperLinkClick uses to switch tabs.
	 */
	private void addEntryGridRowClickListener(String entryKey){
		EntryGrid falseEntryGrid = getControl(entryKey);
        falseEntryGrid.addRowClickListener(this);
        if("entryentity".equals(entryKey)){
        	falseEntryGrid.addHyperClickListener(this);
        }
	}
	
	/**
	 * Existence test used to guard every use of the optional false action grid.
	 */
	private boolean isEntryGridExist(String entryKey){
		EntryGrid falseEntryGrid = (EntryGrid)getControl(entryKey);
		return falseEntryGrid != null;
	}
	
	// 表单初始化监听事件
	@SuppressWarnings("unchecked")
	@Override
	public  void initialize() {
		// click itself reacts only to btnok, predescription and detail among these keys; the grid
		// actions are dispatched from itemClick through the toolbars registered below.
		addClickListeners(new String[] { "add", "update", "delete", "up", "down", "btnok", "detail", "trueadd",
				"truedelete", "trueupdate", FALSE_ADD, "falsedelete", "falseupdate", PRE_DESCRIPTION });
		addEntryGridRowClickListener("entryentity");
		addEntryGridRowClickListener("trueentryentity");
		//某些表单规则没有false动作
		if(isEntryGridExist("falseentryentity")){
			addEntryGridRowClickListener("falseentryentity");
		}
		// Item clicks from these three toolbars are routed to itemClick.
		addItemClickListeners(new String[] { "advcontoolbarap", "advcontoolbarap1", "advcontoolbarap2" });
		// 选择K流ID
        BasedataEdit kFlowId = (BasedataEdit)this.getControl(KFLOW_ID);
        // The K-flow picker exists only on forms that carry the K-flow settings panel.
        if (kFlowId != null) {
            kFlowId.addBeforeF7SelectListener(this);
        }
	}

	/**
	 * Order matters: initExtensible must fill the lock cache before renderRuleEntry reads it
	 * through renderId, and rows must be rendered before loadFirstRowData reads the focused row.
	 * With no value or an empty list only the entrance check runs and the entry stays empty.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
	    // 显示引用K流入口
		this.showKREntrance();
		// The value is expected to be a List of rule maps; the cast below is unchecked.
		Object value = this.getView().getFormShowParameter().getCustomParams().get(VALUE);
		if (!StringUtils.isBlank(value) && ((List<Map<String, Object>>)value).size() >= 1 ){
			// 初始化可扩展性
            this.initExtensible();
			List<Map<String, Object>> allRules = (List<Map<String, Object>>)value;
			this.orderRules(allRules);
			this.renderRuleEntry(allRules);
			this.loadFirstRowData();
		}
	}
	
	/**
	 * The K-flow entrance is shown only when the tenant switch is true, serviceType is 1, metaType
	 * is formmeta and itemId equals the root entity id taken from context; in every other case the
	 * control keeps the visibility the form gives it.
	 */
	private void showKREntrance() {
		Map<String, Object> ruleParams = this.getView().getFormShowParameter().getCustomParams();
		String itemId = (String) ruleParams.get("itemId");
		String metaType = (String) ruleParams.get(META_TYPE);
		String formId = this.getRootEntityId();
		// The switch is read per tenant; a blank value or any text other than true in any letter
		// case keeps the entrance hidden.
		String tenantParam = SystemPropertyUtils.getProptyByTenant(TENANT_PARAM_KEY,RequestContext.get().getTenantId());
		boolean showEntrance = StringUtils.isNotBlank(tenantParam) && Boolean.parseBoolean(tenantParam);
		if (showEntrance && this.getServiceType() == 1 && META_TYPE_FORM.equals(metaType) && 
				StringUtils.isNotBlank(itemId) && itemId.equals(formId)) {
		    // 仅根实体显示K流引用入口
		    this.getView().setVisible(Boolean.TRUE, REF_KFLOW);
		}
	}
	
	/**
	 * Gives an empty map when initExtensible cached nothing, so callers can test containsKey
	 * without a null check.
	 */
	private Map<String, Object> getLockRuleIds() {
		// 初始化引用规则锁定处理数据
		String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
        Map<String, Object> lockRuleIds = new HashMap<>(16);
        if (StringUtils.isNotBlank(lockRules)) {
        	lockRuleIds = (Map<String, Object>)SerializationUtils.fromJsonString(lockRules,Map.class);
        }
        return lockRuleIds;
	}
	
    /**
     * Sorts in place by Seq, for example Seq 3, 1, 2 becomes 1, 2, 3. When either map lacks Seq
     * the pair compares equal. Seq values are cast to Integer, so they must arrive as Integer.
     */
    private void orderRules(List<Map<String, Object>> allRules) {
        Collections.sort(allRules, (o1, o2) -> {
            if (o1.containsKey(SEQ1) && o2.containsKey(SEQ1)) {
                Integer s1 = (Integer) o1.get(SEQ1);
                Integer s2 = (Integer) o2.get(SEQ1);
                return Integer.compare(s1, s2);
            }
            return 0;
        });
    }
    
    /**
     * Rows are created in sorted order, so a rule's row index equals its position in the sorted
     * list. Optional columns are written only when the entry type has them.
     */
    private void renderRuleEntry(List<Map<String, Object>> allRules) {
         try (EntityTraceSpan span = EntityTracer.create(TRACE_TYPE_RULES, "RulesPlugin.renderRuleEntry")) {
             // Property set of the main entry, used to tell whether the optional description and
             // enabled columns exist on this form.
             DataEntityPropertyCollection props = this.getModel().getEntryEntity(entryKey).getDynamicObjectType().getProperties();
             Map<String, Object> lockRuleIds = getLockRuleIds();
             for (Map<String, Object> rule : allRules) {
            	 // Every value for this rule is written against the returned row index.
            	 int rowKey = this.getModel().createNewEntryRow(entryKey);
                 // 锁定引用来的规则
                 if (this.getModel().getProperty(ID) != null) {
                 	// Writes the rule id and, for rules listed in the lock cache, the lock flag.
                 	renderId(rule, rowKey, lockRuleIds);
                 }
                 // 描述
                 if (props.get(DESCRIPTION) != null) {
                     this.getModel().setValue(DESCRIPTION, rule.get(DESCRIPTION1), rowKey);
                 }
                 // The condition description is written for every rule type; for K-flow rules it
                 // is the hyphen set at save time.
                 this.getModel().setValue(PRE_DESCRIPTION, rule.get(PRE_DESCRIPTION1), rowKey);
                 if (props.get(ENABLED) != null) {
                     // A rule without Enabled is shown as enabled, the same default saveAllRules
                     // applies when writing back.
                     this.getModel().setValue(ENABLED, rule.get(ENABLED1) == null ? true : rule.get(ENABLED1), rowKey);
                 }
                 // With serviceType 1 each row is stamped with its rule type, which selectRowEvent
                 // and checkKR later read to choose between the action grids and the K-flow panel.
                 int serviceType = this.getServiceType();
                 if (serviceType == 1) {
                     // Tags are added only for realtime spans.
                     if (span.isRealtime()) {
                         span.addLocaleTag("serviceType", 1);
                         span.addLocaleTag("plugin", this.getClass().getName());
                     }
                     // A missing or unknown RuleType is treated as a form rule and stored as
                     // FormRule, so the row never keeps a blank type after rendering.
                     String ruleType = (String)rule.get("RuleType");
                     if (RuleType.KFlowRule.name().equals(ruleType)) {
                         this.renderKFlowRule(rule, rowKey);
                     } else {
                         ruleType = RuleType.FormRule.name();
                         this.renderFormRule(rule, rowKey);
                     }
                     this.getModel().setValue(KEY_RULE_TYPE, ruleType, rowKey);
                 } else {
                     if (span.isRealtime()) {
                         span.addLocaleTag("serviceType", serviceType);
                         span.addLocaleTag("plugin", this.getClass().getName());
                     }
                     // Other service types render every rule as a form rule and leave rule_type
                     // unset.
                     this.renderFormRule(rule, rowKey);
                 }
             }
         }
    }
    
    /**
     * Always copies the id. The lock column is touched only for ids present in the lock cache and
     * only when the entry has that column: the lock type string lock sets it true, any other lock
     * type sets it false.
     */
    private void renderId(Map<String, Object> rule, int rowKey, Map<String, Object> lockRuleIds) {
    	String ruleId = (String) rule.get(ID1);
    	this.getModel().setValue(ID, ruleId, rowKey);
    	if (lockRuleIds.containsKey(ruleId)) {
    		DynamicObjectCollection doc = this.getModel().getEntryEntity(entryKey);
            boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
            // ISV实体或表单
            if (hasIsLockProp) {
            	if (LOCK.equals(lockRuleIds.get(ruleId))) {
            		this.getModel().setValue(LOCK, true, rowKey);
                } else {
                    // 满足该条件，则是该规则是在使用过程中，ISV实体或表单是否取消订阅
                    this.getModel().setValue(LOCK, false, rowKey);
                }
            }
    	}
    }
    
    /**
     * Actions are stored in the row as JSON text; a missing list becomes [] so later parsing gives
     * an empty list rather than failing. The false list is written only when the model has the
     * false entry.
     */
    private void renderFormRule(Map<String, Object> rule, int rowKey) {
    	 this.getModel().setValue(PRECONDITION, rule.get(PRECONDITION1), rowKey);
         this.getModel().setValue(TRUE_ACTIONS, (rule.get(TRUE_ACTIONS1) == null) ? "[]" : SerializationUtils.toJsonString(rule.get(TRUE_ACTIONS1)), rowKey);
         if (this.getModel().getDataEntityType().getProperties().get(falseEntryKey) != null) {
             this.getModel().setValue(FALSE_ACTIONS, (rule.get(FALSE_ACTIONS1) == null) ? "[]" : SerializationUtils.toJsonString(rule.get(FALSE_ACTIONS1)), rowKey);
         }
    }
    
    /**
     * Copies KFId, RefId and TriggerTime from ExtProps into the referencesettings JSON, turning
     * missing values into empty strings; the raw TriggerTime also goes to flowtriggertime for the
     * checkboxes. The condition cell is disabled even when ExtProps is empty, since K-flow rules
     * use no condition.
     */
    private void renderKFlowRule(Map<String, Object> rule, int rowKey) {
        // 带入规则引用信息
    	Map<String, Object> extProps = (Map<String, Object>)rule.get(KEY_EXT_PROPS);
        if (!CollectionUtils.isEmpty(extProps)) {
        	Map<String, Object> refSetting = new HashMap<>(5);
        	refSetting.put("KFId", extProps.get("KFId") == null ? "" : extProps.get("KFId"));
        	refSetting.put("RefId", extProps.get("RefId") == null ? "" : extProps.get("RefId"));
        	refSetting.put("TriggerTime", extProps.get("TriggerTime") == null ? "" : extProps.get("TriggerTime"));
        	this.getModel().setValue(REFERENCE_SETTINGS,SerializationUtils.toJsonString(refSetting), rowKey);
        	this.getModel().setValue(FLOW_TRIGGER_TIME, extProps.get("TriggerTime"), rowKey);
        }
        this.getView().setEnable(Boolean.FALSE, rowKey, PRE_DESCRIPTION);
    }
    
    /**
     * A focus row of -1 or 0 becomes row 0. Form rules, including rows with a blank type, fill the
     * action grids; K-flow rules fill the settings panel. This is the first selection after
     * rendering, done before afterBindData repeats it through entryRowClick.
     */
    private void loadFirstRowData() {
    	// 加载当前焦点行（默认第一行）的动作
        EntryGrid grid = getControl(entryKey);
        int currentRow = grid.getEntryState().getFocusRow();
        if (currentRow <= 0) {
            currentRow = 0;
        }
        IDataModel model = this.getModel();
        if (this.getServiceType() != 1) {
            Map<String, Object> map = new HashMap<>();
            map.put(TRUE_ACTIONS1, model.getValue(TRUE_ACTIONS, currentRow));
            if (this.getModel().getDataEntityType().getProperties().get(falseEntryKey) != null) {
                map.put(FALSE_ACTIONS1, model.getValue(FALSE_ACTIONS, currentRow));
            }
            // createConditionData reads TrueActions unconditionally, so the map must hold it; the
            // row value was set to JSON or [] during rendering.
            this.createConditionData((Map<String, Object>) map);
        } else {
        	String ruleType = (String)model.getValue(KEY_RULE_TYPE, currentRow);
            if (StringUtils.isBlank(ruleType) || RuleType.FormRule.name().equals(ruleType)) {
                Map<String, Object> map = new HashMap<>();
                map.put(TRUE_ACTIONS1, model.getValue(TRUE_ACTIONS, currentRow));
                if (this.getModel().getDataEntityType().getProperties().get(falseEntryKey) != null) {
                    map.put(FALSE_ACTIONS1, model.getValue(FALSE_ACTIONS, currentRow));
                }
                this.createConditionData((Map<String, Object>) map);
            } else if (RuleType.KFlowRule.name().equals(ruleType)) {
                this.selectKFlow(currentRow);
            }
        }
    }
	
	/**
	 * Selects the focus row, or row 0 when there is none, then runs the same path as a user click
	 * so the action grids and lock state match the selection. Afterwards locked rows are disabled,
	 * the add button is locked if required, and the rule encoding elements are sent to the client.
	 */
	@Override
    public void afterBindData(EventObject e) {
    	// 默认选中焦点行，无焦点行时选中第一行
        EntryGrid grid = getControl(entryKey);
        int currentRow = grid.getEntryState().getFocusRow();
        // No focus (-1) and the first row (0) both end up selecting row 0.
        if(currentRow <= 0){
				currentRow = 0;
				int[] selectRow = {currentRow};
		        grid.selectRows(selectRow,currentRow);
        }else{
        		int[] selectRow = {currentRow};
        		grid.selectRows(selectRow,currentRow);
        }
        // Reuses the row-click handler instead of duplicating the selection and lock logic.
        entryRowClick(new RowClickEvent(grid, currentRow));
        // 锁定引用规则所在行
        this.initEntry();
        //锁定添加按钮
        this.lockAddButton();
        //更新规则计算时的编码
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        DecodeHandlerFactory.sendRuleEncodingElements(entryKey, clientViewProxy);
	}
    
    /**
     * Reads the entity metadata for itemId, falling back to the root entity from context, and asks
     * ExtensibleDao for the lock type of the whole rule collection, using an empty rule id. Only
     * the result lock disables add; a metaType other than entitymeta or formmeta leaves the type
     * empty, so add stays enabled.
     */
    private void lockAddButton() {
    	//锁定添加按钮
        String metaType = (String)this.getView().getFormShowParameter().getCustomParam(META_TYPE);
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("itemId");
        if (StringUtils.isBlank(entityId)) {
            return;
        }
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        if (entityMetadata == null) {
            entityId = this.getRootEntityId();
            entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
            if (entityMetadata == null) {
                return;
            }
        }
        String addLockType = "";
        if ("entitymeta".equals(metaType)) {
            // Entity rules are looked up as BizRule, keyed by the entity's master id.
            addLockType = ExtensibleDao.getExtLockType(entityMetadata, "BizRule", entityMetadata.getModelType(), entityMetadata.getMasterId(), "").toString();
        } else if ("formmeta".equals(metaType)) {
            // Form rules are looked up as FormRule on the form metadata read with the same id,
            // keyed by the root entity's pk id.
            String pkId = entityMetadata.getRootEntity().getPkId();
            FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
            addLockType = ExtensibleDao.getExtLockType(formMetadata, "FormRule", formMetadata.getModelType(), pkId, "").toString();
        }
        if ("lock".equals(addLockType)) {
            this.getView().setEnable(false, new String[] { "add" });
        }
    }
    
	/**
	 * Runs only for metadata whose dev type is 2. It collects every rule of the base metadata
	 * reached through parentId, asks the lock type of each, and keeps a rule only when its isv is
	 * in the fixed list below and differs from the current metadata's isv. The result goes to the
	 * page cache only when non-empty.
	 */
	@SuppressWarnings("unchecked")
	private void initExtensible() {
		// 初始化引用规则锁定处理数据
		Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        Object value = paraMap.get(VALUE);
        if (StringUtils.isBlank(value)) {
            return;
        }
        List<Map<String, Object>> ruleValues = (List<Map<String, Object>>) value;
        String metaType = (String) this.getView().getFormShowParameter().getCustomParam(META_TYPE);
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("itemId");
        MetaCategory metaCategory = MetaCategory.Entity;
        // formmeta reads form metadata; any other metaType reads entity metadata.
        if ("formmeta".equals(metaType)) {
        	metaCategory = MetaCategory.Form;
        }
        // When itemId does not resolve, the root entity id from context is tried; if that fails
        // too, no lock data is cached.
        AbstractMetadata metadata = MetadataDao.readMeta(entityId, metaCategory);
        if (metadata == null) {
        	entityId = this.getRootEntityId();
        	metadata = MetadataDao.readMeta(entityId, metaCategory);
            if (metadata == null) {
                return;
            }
        }
        // Metadata with any other dev type keeps all rules editable.
        if (!"2".equals(metadata.getDevType())) {
            return;
        }
        // Fixed set of isv identifiers whose rules can be locked when they differ from the current
        // metadata's own isv.
        List<String> isvList = Arrays.asList("kingdee", "kdxk", "test", "kdtest");
        Map<String, Object> rulesLockType = null;
        if ("entitymeta".equals(metaType)) {
            EntityMetadata oriEntityMetadata = (EntityMetadata) ExtensibleDao.getBaseMetadata(metadata.getParentId(),
                    MetaCategory.Entity);
            List<EntityItem<?>> entityItems = oriEntityMetadata.getItems();
            List<BizRule> rules = new ArrayList<>(10);
            // Collects rules from every entry entity of the base entity; the root entity's rules
            // are appended afterwards.
            for (EntityItem entityItem : entityItems) {
                if (entityItem instanceof EntryEntity) {
                    rules.addAll(((EntryEntity) entityItem).getRules());
                }
            }
            List<BizRule> rootEntityRules = oriEntityMetadata.getRootEntity().getRules();
            rules.addAll(rootEntityRules);
            // Sized to the collected rule count; each qualifying rule id maps to its lock type
            // text.
            rulesLockType = new HashMap<>(rules.size());
            for (BizRule rule : rules) {
                String ruleId = rule.getId();
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(metadata, "BizRule", metadata.getModelType(), metadata.getMasterId(), ruleId);
                // Rules of the current isv, or with an isv outside the fixed list, never enter the
                // map.
                if ((isvList.contains(rule.getIsv()) && !StringUtils.equals(metadata.getIsv(), rule.getIsv()))) {
                    rulesLockType.put(ruleId, lockType.toString());
                }
            }
            if (!rulesLockType.isEmpty()) {
                this.getPageCache().put(LOCK_RULES_CACHE, SerializationUtils.toJsonString(rulesLockType));
            }
        } else if ("formmeta".equals(metaType)) {
            FormMetadata oriFormMetadata = (FormMetadata) ExtensibleDao.getBaseMetadata(metadata.getParentId(),
                    MetaCategory.Form);
            List<BizRule> rules = new ArrayList<>(10);
            List<ControlAp<?>> formItems = oriFormMetadata.getItems();
            for (ControlAp formItem : formItems) {
                if (formItem instanceof EntryAp) {
                    rules.addAll(((EntryAp) formItem).getRules());
                } else if (formItem instanceof ListGridViewAp) {
                    rules.addAll(((ListGridViewAp) formItem).getClientRules());
                } else if (formItem instanceof CardEntryRowAp) {
                    rules.addAll(((CardEntryRowAp) formItem).getClientRules());
                } else if (formItem instanceof CardRowPanelAp) {
                    rules.addAll(((CardRowPanelAp) formItem).getClientRules());
                }
            }
            List<FormRule> rootFormRules = oriFormMetadata.getRootAp().getRules();
            rules.addAll(rootFormRules);
            // Reads the extension form with the possibly replaced entityId; the lock lookup below
            // runs against it.
            FormMetadata extFormMetadata = (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
            String elementId = "";
            // When the id is the extension form's own entity, the element id is the root control
            // pk id of the metadata read above; otherwise the extension form's parent id is used.
            if (StringUtils.isNotBlank(entityId) && entityId.equals(extFormMetadata.getEntityId())) {
                elementId = ((FormMetadata) metadata).getRootAp().getPkId();
            } else {
                elementId = extFormMetadata.getParentId();
            }
            rulesLockType = new HashMap<>(rules.size());
            for (BizRule ruleValue : rules) {
                String ruleId = ruleValue.getId();
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(extFormMetadata, "FormRule", extFormMetadata.getModelType(), elementId, ruleId);
                if (isvList.contains(ruleValue.getIsv()) && !StringUtils.equals(metadata.getIsv(), ruleValue.getIsv())) {
                    rulesLockType.put(ruleId, lockType.toString());
                }
            }
            if (!rulesLockType.isEmpty()) {
                this.getPageCache().put(LOCK_RULES_CACHE, SerializationUtils.toJsonString(rulesLockType));
            }
        }
	}
	
	/**
	 * Disables the description, rule type and enabled cells of every row whose rule is cached with
	 * lock type lock. Seq is 1-based, so a locked rule at Seq 3 disables row 2. The inner loop
	 * over cache keys matches at most once per row.
	 */
	@SuppressWarnings("unchecked")
	private void initEntry() {
		String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
        if (StringUtils.isNotBlank(lockRules)) {
        	List<Integer> lockRows = new ArrayList<>(10);
        	Map<String, Object> lockRuleIds = (Map<String, Object>)SerializationUtils.fromJsonString(lockRules,Map.class);
        	DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryKey);
        	for (DynamicObject dynamicObject : dynamicObjects) {
        		String ruleId = dynamicObject.getString(ID);
        		Integer row = (Integer)dynamicObject.get(SEQ);
        		for (String lockRuleId : lockRuleIds.keySet()) {
                    if (lockRuleId.equals(ruleId) && LOCK.equals(lockRuleIds.get(ruleId))) {
                        lockRows.add(row - 1);
                    }
                    
                }
        	}
        	if (!lockRows.isEmpty()) {
        		Integer[] integers = lockRows.toArray(new Integer[lockRows.size()]);
                int[] rows = Arrays.stream(integers).mapToInt(Integer::valueOf).toArray();
                for (int row : rows) {
                    this.getView().setEnable(Boolean.FALSE, row, DESCRIPTION, KEY_RULE_TYPE, ENABLED);
                }
                // Applied once to the whole condition column, and only when at least one row is
                // locked.
                this.setEntryFieldSX(entryKey, PRE_DESCRIPTION);
        	}
        }
    }
    
    /**
     * Sends the client column editor property sx with value false for the given column of the
     * given grid.
     */
    private void setEntryFieldSX(String entryKey, String fldKey) {
    	IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entryKey, "setColEditorProp", new Object[] { fldKey, "sx", false });
    }
    
    /**
     * The context parameter must be a non-empty list of lists: its first element is forwarded as
     * context, and the first map of its last element supplies the control Id and _Type_. The type
     * name picks a metadata package; an unlisted type returns after setting only controlAp and
     * context, and controlId is added only after the class is found and instantiated.
     */
    @SuppressWarnings("unchecked")
    protected void attachParameter(FormShowParameter parameter) {
    	Object context = this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        List<List<Map<String, Object>>> contextList = (List<List<Map<String, Object>>>) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
        // Replaces the whole context with its first element before forwarding it.
        context = contextList.get(0);
        String controlId = contextList.get(contextList.size() - 1).get(0).get(ID1).toString();
        String clzName = contextList.get(contextList.size() - 1).get(0).get("_Type_").toString();
        parameter.setCustomParam("controlAp", clzName);
        parameter.setCustomParam(CONTEXT, context);
        String prefix = null;
        // Maps the control's simple class name to its package so the class can be loaded by full
        // name.
        switch (clzName) {
            case "EntryAp":
                prefix = "kd.bos.metadata.form.control.";
                break;
            case "ListGridViewAp":
            case "CardRowPanelAp":
            case "ListCardViewAp":
                prefix = "kd.bos.metadata.list.";
                break;
            case "CardEntryRowAp":
            case "CardEntryAp":
            case "SubCardEntryAp":
                prefix = "kd.bos.metadata.form.cardentry.";
                break;
            // Other control types get no controlId.
            default:
                return;
        }
        try {
            // Loading needs the full class name and newInstance needs a public no-argument
            // constructor; any failure is logged and shown as an error notification, and the
            // dialog still opens.
            Class<?> clz = Class.forName(prefix + clzName);
            Object newInst = clz.newInstance();
            if (newInst instanceof EntryAp || newInst instanceof ListCardViewAp || newInst instanceof ListGridViewAp || newInst instanceof CardRowPanelAp || newInst instanceof CardEntryAp || newInst instanceof CardEntryRowAp) {
                parameter.setCustomParam("controlId", controlId);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            this.getView().showErrorNotification(ResManager.loadKDString("规则出现错误，请检查。", "RulesPlugin_0", BOS_DESIGNER_PLUGIN, new Object[0]));
        }
	}
    
    /**
     * Adds an empty form rule row. With serviceType 1 it also shows the true/false panel, clears
     * the K-flow fields and stamps the row FormRule so selection treats it as a form rule.
     */
    private void add() {
        int rowKey = addRule();
        if (this.getServiceType() == 1) {
            // 隐藏K流设置，展示FlexAp
            this.hideFlexAp(REFSETTING_AP);
            this.clearKFSetting();
            this.getModel().setValue(KEY_RULE_TYPE, RuleType.FormRule.name(), rowKey);
        }
    }
    
    /**
     * Creates the row, focuses and selects it, and empties both action grids because a new rule
     * has no actions. Passing an empty rule id takes the unlock path, re-enabling buttons that a
     * previously selected locked rule had disabled.
     */
    private int addRule() {
    	int rowKey = this.getModel().createNewEntryRow(entryKey);
    	EntryGrid grid = (EntryGrid)this.getView().getControl(entryKey);
        grid.getEntryState().selectRow(rowKey);
        grid.selectRows(rowKey);
        this.getModel().deleteEntryData(trueEntryKey);
        if (isEntryGridExist(falseEntryKey)) {
            this.getModel().deleteEntryData(falseEntryKey);
        }
        // 添加规则时，描述行则是可编辑的，内容为空
        this.lockEntryRowAndDeleteBtn("", grid, rowKey);
        return rowKey;
    }
    
    /**
     * Empties the K-flow picker and the three trigger checkboxes and re-enables them, undoing any
     * create/load mutual disabling from the previous row. The values are set inside beginInit and
     * endInit, as in the other K-flow writes, and the panel is refreshed afterwards.
     */
    private void clearKFSetting() {
    	IDataModel model = this.getModel();
        model.beginInit();
        for( String field : FIELDS) {
        	// No row index is given, so these are header fields shared by all rows rather than
        	// per-row values.
        	model.setValue(field, null);
            this.getView().setEnable(Boolean.TRUE,field);
        }
        model.endInit();
        this.getView().updateView(REFSETTING_AP);
    }
    
    /**
     * Switches between the two panels: passing the K-flow settings panel key hides it and shows
     * the true/false panel; passing anything else, as refKFlow and selectKFlow do, shows the
     * K-flow panel and hides the true/false panel.
     */
    private void hideFlexAp(String hideApKey) {
    	String hideAp = TRUEORFALSE_FLEXAP;
        String showAp = REFSETTING_AP;
        if (REFSETTING_AP.equals(hideApKey)) {
        	hideAp = REFSETTING_AP;
            showAp = TRUEORFALSE_FLEXAP;
        }
        this.getView().setVisible(Boolean.FALSE, hideAp);
        this.getView().setVisible(Boolean.TRUE, showAp);
    }
    
    /**
     * Adds a row for a K-flow rule. Its fields start empty, so saving stops in checkKR until a
     * K-flow and a trigger time are chosen.
     */
    private void refKFlow() {
    	// 新增数据
        int rowKey = this.addRule();
        // 隐藏FlexAp，展示K流设置
        this.hideFlexAp(TRUEORFALSE_FLEXAP);
        // 校验、保存时，会判断K流引用必填，引导用户去新增
        this.clearKFSetting();
        // K流规则的条件描述固定为“-”
        this.getModel().setValue(PRE_DESCRIPTION, HYPHEN, rowKey);
        // The hyphen condition is fixed, so the cell is locked against edits.
        this.getView().setEnable(Boolean.FALSE, rowKey, PRE_DESCRIPTION);
        // 标记为K流规则
        this.getModel().setValue(KEY_RULE_TYPE, RuleType.KFlowRule.name(), rowKey);
    }
	
    /**
     * Opens the action editor for a new action. The close callback id is the plain key, trueadd or
     * falseadd, which closedCallBack matches to append a row to the matching action grid.
     */
    protected void ruleAdd(String key) {
		Map<String,Object> para = new HashMap<String, Object>();
		para.put("formId", "ide_serviceedit");
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, key));
		showParameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
		this.attachParameter(showParameter);
        showParameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        showParameter.setCustomParam("serviceType", this.getServiceType());
        setFromTag(showParameter);
		this.getView().showForm(showParameter);
	}
	
    /**
     * Root entity id is the Id of the first map in the first context list; null when context, that
     * list or that map is empty.
     */
    private String getRootEntityId() {
    	List<List<Map<String, Object>>> context = (List<List<Map<String, Object>>>)this.getView().getFormShowParameter().getCustomParam(CONTEXT);
    	if (CollectionUtils.isEmpty(context) || CollectionUtils.isEmpty(context.get(0)) 
                || CollectionUtils.isEmpty(context.get(0).get(0))) {
            return null;
        }
    	return (String)(context.get(0).get(0).get(ID1));
    }
    
    /**
     * Empty hook called just before the action editor is shown from ruleAdd and ruleUpdate, so
     * subclasses can add their own parameters.
     */
    protected void setFromTag(FormShowParameter formShowParameter) {
    	
    }
    
	/**
	 * Opens the action editor for the focused row of the given action grid, passing its name, id,
	 * expression and RET. The callback id is the key plus & plus the row, for example
	 * trueupdate&2, so closedCallBack knows which row to overwrite. isLock is forwarded only when
	 * it is the text true.
	 */
	protected void ruleUpdate(String update, String entryKey, String ruleName, String ruleId, String expression, String ret,String isLock) {
		Map<String,Object> currentRow = new HashMap<String, Object>();
		AbstractGrid grid = getView().getControl(entryKey);
		if(grid == null){
			return;
		}
		int selectRows = grid.getEntryState().getFocusRow();
		int count = this.getModel().getEntryRowCount(entryKey);

		// No focused row (-1) or an empty grid shows a tip and opens nothing.
		if(selectRows > -1 && count > 0){
			IDataModel rowData = this.getModel();
			if(rowData != null){	
				currentRow.put("RuleName", rowData.getValue(ruleName, selectRows));
				currentRow.put("RuleId", rowData.getValue(ruleId, selectRows));
				currentRow.put(EXPRESSION, rowData.getValue(expression, selectRows));
				currentRow.put("RET",rowData.getValue(ret,selectRows));
				FormShowParameter parameter = new FormShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setFormId("ide_serviceedit");
				parameter.setCustomParam(VALUE, currentRow);
				parameter.setParentFormId(this.getView().getFormShowParameter().getParentFormId());
				parameter.setCloseCallBack(new CloseCallBack(this,update+"&"+selectRows));
				attachParameter(parameter);
                parameter.setCustomParam(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
                parameter.setCustomParam("serviceType", this.getServiceType());
                setFromTag(parameter);
                if("true".equals(isLock)){
                    parameter.setCustomParam("isLock", isLock);
                }
                this.getView().showForm(parameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RulesPlugin_12", "bos-designer-plugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RulesPlugin_12", "bos-designer-plugin", new Object[0]));
        }
    }

	/**
	 * Deletes the selected rule rows and empties both action grids. When rows remain, the last one
	 * is selected, for example 4 remaining rows selects index 3, and the lock state is re-applied
	 * from that row's rule id. With nothing selected a tip is shown and the reselection still
	 * runs.
	 */
	protected void delete() {
		EntryGrid grid = getControl(entryKey);
		int[] selectRows = grid.getEntryState().getSelectedRows();
		if(selectRows!=null && selectRows.length > 0){
			this.getModel().deleteEntryData(trueEntryKey);
			if(isEntryGridExist(falseEntryKey)){
				this.getModel().deleteEntryData(falseEntryKey);
			}
			this.getModel().deleteEntryRows(entryKey, selectRows);

			if (this.getServiceType() == 1) {
				// Also resets the shared K-flow fields, which still showed the deleted row's
				// settings.
				this.clearKFSetting();
			}
		}else{
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RulesPlugin_12", "bos-designer-plugin", new Object[0]));
		}
		
		// Counted after deletion, so the index below is the new last row.
		int count = this.getModel().getEntryRowCount(entryKey);
		if(count > 0){
			count = count - 1 ;
			selectRowEvent(count);

            //删除规则后 判断使用锁定的规则后删除规则后的可编辑状态
            int[] newSelectRows = grid.getEntryState().getSelectedRows();
            // Lock state follows the first selected row after the reselection.
            if (newSelectRows != null && newSelectRows.length != 0) {
                int index = newSelectRows[0];
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
                DynamicObject dynamicObject = entryEntity.get(index);
                String currentRuleId = (String) dynamicObject.get(ID);
                lockEntryRowAndDeleteBtn(currentRuleId, grid, index);
            }
        }
	}
	
	/**
	 * Removes only the action rows; callers then call saveActions so the rule row's JSON matches
	 * the grid.
	 */
	protected void delete(String entryKey){
		AbstractGrid grid = getView().getControl(entryKey);
		int[] selectRows = grid.getEntryState().getSelectedRows();
		if(selectRows!=null && selectRows.length > 0){
			this.getModel().deleteEntryRows(entryKey, selectRows);
		}else{
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RulesPlugin_12", "bos-designer-plugin", new Object[0]));
		}
	}

	/**
	 * Shows a tip when nothing is selected or the first selected row is already row 0. In the main
	 * grid, when it has a lock column, a move is refused if the row above is locked, for example
	 * selected row 3 checks row 2.
	 */
	private void up(String entryKey){
		AbstractGrid grid = getView().getControl(entryKey);
		if(grid == null){
			return;
		}
		int[] rowsIndex = grid.getEntryState().getSelectedRows();
		if(rowsIndex.length < 1 || rowsIndex[0] < 0){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RulesPlugin_12", "bos-designer-plugin", new Object[0]));
			return;
        } else if (rowsIndex.length > 0 && rowsIndex[0] == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("已经是第一行。", "RulesPlugin_4", "bos-designer-plugin", new Object[0]), 1000);
            return;
        } else if ("entryentity".equals(entryKey)) {
        	DynamicObjectCollection doc = this.getModel().getEntryEntity(entryKey);
            boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
            if (hasIsLockProp) {
                // The lock value is unboxed, so it must hold a Boolean for every row of the main
                // grid.
                boolean canUp = (Boolean) this.getModel().getValue(LOCK, rowsIndex[0] - 1);
                if (canUp) {
                    this.getView().showTipNotification(ResManager.loadKDString("上一行已锁定，无法上移。", "RulesPlugin_16", "bos-designer-plugin", new Object[0]), 1000);
                    return;
                }
            }
        }
		// Only the first selected index is checked, but all selected rows are moved.
		this.getModel().moveEntryRowsUp(entryKey,rowsIndex);
	}
	
	/**
	 * Mirror of up: with 5 rows, a selection starting at row 4 is already last, and in the main
	 * grid a locked next row blocks the move.
	 */
	private void down(String entryKey){
		AbstractGrid grid = getView().getControl(entryKey);
		if(grid == null){
			return;
		}
		int[] rowsIndex = grid.getEntryState().getSelectedRows();
		int rowLength = this.getModel().getEntryRowCount(entryKey);
		if(rowsIndex.length < 1 || rowLength < 1){
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RulesPlugin_12", "bos-designer-plugin", new Object[0]), 1000);
			return;
        } else if (rowsIndex.length > 0 && rowsIndex[0] == rowLength - 1) {
            this.getView().showTipNotification(ResManager.loadKDString("已经是最后一行。", "RulesPlugin_6", "bos-designer-plugin", new Object[0]), 1000);
            return;
        } else if ("entryentity".equals(entryKey)) {
        	DynamicObjectCollection doc = this.getModel().getEntryEntity(entryKey);
            boolean hasIsLockProp = doc.getDynamicObjectType().getProperties().containsKey(LOCK);
            if (hasIsLockProp) {
                boolean canUp = (Boolean) this.getModel().getValue(LOCK, rowsIndex[0] + 1);
                if (canUp) {
                    this.getView().showTipNotification(ResManager.loadKDString("下一行已锁定，无法下移。", "RulesPlugin_17", "bos-designer-plugin", new Object[0]), 1000);
                	return;
                }
            }
        }
        this.getModel().moveEntryRowsDown(entryKey, rowsIndex);
	}
	
	/**
	 * Builds the condition designer call for the focused rule row, passing its current description
	 * and condition, the caller's context and metaType, and this form id. The callback id is the
	 * condition key plus & plus the row, for example predescription&1, and isLock is the flag
	 * cached by lockEntryRowAndDeleteBtn.
	 */
	@SuppressWarnings("unchecked")
	protected FormShowParameter getFormShowParameter(String condition) {
		AbstractGrid entryGrid = this.getView().getControl(entryKey);
		int entrySelRow = entryGrid.getEntryState().getFocusRow();
		Map<String, Object> clientParams = this.getView().getFormShowParameter().getCustomParams();
		
        Map<String, Object> para = new HashMap<>();

        Map<String, Object> currentPreDate = new HashMap<>();
        currentPreDate.put("RuleDescription", this.getModel().getValue(PRE_DESCRIPTION, entrySelRow));
        currentPreDate.put("RuleCondition", this.getModel().getValue(PRECONDITION, entrySelRow));

        para.put("formId", "ide_preconditiondesign");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, condition + "&" + entrySelRow));
        showParameter.setCustomParam(VALUE, currentPreDate);
        showParameter.setCustomParam(CONTEXT, clientParams.get(CONTEXT));
        showParameter.setCustomParam(META_TYPE, clientParams.get(META_TYPE));
        showParameter.setCustomParam("ruleFormId", this.getView().getFormShowParameter().getFormId());
        // Null until a rule row has been selected through lockEntryRowAndDeleteBtn with a cache or
        // blank id present.
        String isLockEntryRowDoubleClick = this.getPageCache().get("isLockEntryRowDoubleClick");
        showParameter.setCustomParam("isLock",isLockEntryRowDoubleClick);
        return showParameter;
	}
	
	/**
	 * Clears the text property of the client TextAreaField before opening the condition designer.
	 */
	protected void ruleCondition(String condition) {
		IClientViewProxy proxy=(IClientViewProxy)getView().getService(IClientViewProxy.class);
		proxy.setFieldProperty("TextAreaField", "text", "");
		FormShowParameter showParameter = getFormShowParameter(condition);
		this.getView().showForm(showParameter);
    }
	
	/**
	 * Expects TrueActions to hold JSON text; the false list is parsed only when the model has the
	 * false entry. Empty or null lists leave the grids untouched.
	 */
	private void createConditionData(Map<String, Object> ops) {
        if (ops != null && ops.size() > 0) {
            List<Map<String, Object>> trueList = SerializationUtils.fromJsonString(ops.get(TRUE_ACTIONS1).toString(), List.class);
            if (trueList != null && trueList.size() > 0) {
                this.initEntity(trueList, trueEntryKey, TRUE_RULE_ID, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
            }
            if (this.getModel().getDataEntityType().getProperties().get(falseEntryKey) != null) {
            	List<Map<String, Object>> falseList = SerializationUtils.fromJsonString(ops.get(FALSE_ACTIONS1).toString(), List.class);
                if (falseList != null && falseList.size() > 0) {
                    this.initEntity(falseList, falseEntryKey, "FalseRuleId", "FalseRuleName", "FalseExpression", "falseRaiseEventType");
                }
            }
        }
    }
	
	/**
	 * Returns when the target grid is missing. On the ide_rules form, when the first action is a
	 * FormulaAction, the list is sorted by Seq and renumbered from 1 in its new order, for example
	 * Seq 5, 2, 9 becomes 2, 5, 9 and is stored as 1, 2, 3. Each action gets one row.
	 */
	private void initEntity(List<Map<String, Object>> trueList, String entityName, String ruleId, String ruleName, String expName, String retName) {
		if(!isEntryGridExist(entityName)){
			return;
		}
        boolean sortOrder = false;
        if (trueList != null && !trueList.isEmpty() && trueList.get(0) != null&&this.supportSortActionBySeq()&&isFormulaAction(trueList.get(0))) {
            // 公式动作按Seq排序
            sortOrder = true;
            Collections.sort(trueList, (o1, o2) -> {
                // Maps whose Seq is missing or not a number compare equal and keep their place
                // relative to the other.
                if (!(o1.containsKey(SEQ1) && o1.get(SEQ1) instanceof Number)) {
                    return 0;
                }

                if (!(o2.containsKey(SEQ1) && o2.get(SEQ1) instanceof Number)) {
                    return 0;
                }

                Integer s1 = (Integer) o1.get(SEQ1);
                Integer s2 = (Integer) o2.get(SEQ1);
                return Integer.compare(s1, s2);
            });
        }
        if (trueList == null) {
            return;
        }
        for (int i = 0; i < trueList.size(); i++) {
        	int rowKey = this.getModel().createNewEntryRow(entityName);
            FormRuleActionType tempMetaData = FormRuleActionTypeCache
                    .geFormRuleActionType(trueList.get(i).get("ActionType").toString());
            // Only known types get the id, name and RET columns and the renumbered Seq.
            if (tempMetaData != null) {
                this.getModel().setValue(ruleId, tempMetaData.getId(), rowKey);
                this.getModel().setValue(ruleName, trueList.get(i).get(DESCRIPTION1) == null ? ""
                        : trueList.get(i).get(DESCRIPTION1).toString(), rowKey);

                if (sortOrder) {
                    trueList.get(i).put(SEQ1, (i + 1));
                }

                this.getModel().setValue(retName, (trueList.get(i).get("RET") == null) ? "" : trueList.get(i).get("RET").toString(), rowKey);
            }
            // The whole action map, including any renumbered Seq, is kept as JSON in the
            // expression column for every action, known or not.
            this.getModel().setValue(expName, SerializationUtils.toJsonString(trueList.get(i)), rowKey);
        }
    }

	/**
	 * Empties both action grids, resets the K-flow fields and shows the K-flow panel, then fills
	 * the panel from the row's referencesettings JSON or, when there is none, from an Integer
	 * flowtriggertime alone.
	 */
	private void selectKFlow(int selectRow) {
		IDataModel model = this.getModel();
		model.deleteEntryData(trueEntryKey);
		if (isEntryGridExist(falseEntryKey)) {
			model.deleteEntryData(falseEntryKey);
		}
		this.clearKFSetting();
		// 展示K流设置界面
		this.hideFlexAp(TRUEORFALSE_FLEXAP);
		String refStr = (String) this.getModel().getValue(REFERENCE_SETTINGS, selectRow);
        if (StringUtils.isNotBlank(refStr)) {
        	Map<String, Object> refSetting = (Map<String, Object>)SerializationUtils.fromJsonString(refStr,Map.class);
        	this.initKFRefSetting(refSetting, selectRow);
        } else if (model.getValue(FLOW_TRIGGER_TIME, selectRow) instanceof Integer) {
            model.beginInit();
            this.initTriggerTime(model, selectRow);
            model.endInit();
        }

        this.getView().updateView(REFSETTING_AP);
    }
	
	/**
	 * Reads the row's trigger time as flag bits. Create takes precedence over Load and disables
	 * the Load box; only without Create is Load checked, and then Create is disabled.
	 * Field-changed is set from its own bit either way, for example Create plus FieldChanged
	 * checks create and field-changed and disables load.
	 */
	private void initTriggerTime(IDataModel model, int selectRow) {
		int triggerTime = (Integer) model.getValue(FLOW_TRIGGER_TIME, selectRow);
		// The row value is unboxed here, so callers must ensure it is an Integer.
		boolean isCreate = (triggerTime & TriggerTime.Create.getValue()) != 0;
		if (isCreate) {
			// 创建时与加载时互斥
			model.setValue(TIME_CREATE, true);
			this.getView().setEnable(Boolean.FALSE, TIME_LOAD);
		} else if ((triggerTime & TriggerTime.Load.getValue()) != 0) {
			model.setValue(TIME_LOAD, true);
			this.getView().setEnable(Boolean.FALSE, TIME_CREATE);
		}
		model.setValue(TIME_FIELD_CHANGED, (triggerTime & TriggerTime.FieldChanged.getValue()) != 0);
	}
	
	/**
	 * Restores the selected K-flow from KFId; the checkboxes come from the row's flowtriggertime
	 * field, not from the TriggerTime stored in the map. An empty map changes nothing.
	 */
	private void initKFRefSetting(Map<String, Object> refSettingMap, int rowIndex) {
		IDataModel model = this.getModel();
		// 带入K流引用设置
		if (!CollectionUtils.isEmpty(refSettingMap)) {
			model.beginInit();
			model.setValue(KFLOW_ID, refSettingMap.get("KFId"));
			this.initTriggerTime(model,rowIndex);
			model.endInit();
			this.getView().updateView(REFSETTING_AP);
		}
	}
	  
	/**
	 * Stops with the dialog still open when any row fails validation, the tip having already been
	 * shown; otherwise returns a one-element list to the parent and closes.
	 */
	@SuppressWarnings("unchecked")
	protected void saveRulesData() {     
		List<Map<String, Object>> ruleMapList = new ArrayList<Map<String, Object>>();
            if (!this.saveDataHelper(ruleMapList)) {
                return;
            }
		List<Map<String, Object>> paraList= new ArrayList<>(2);
        this.addRulePara(paraList, ruleMapList);
        this.getView().returnDataToParent(paraList);
        this.getView().close();
	}
	
	@SuppressWarnings("unchecked")
	private boolean saveDataHelper(List<Map<String, Object>> ruleMapList) {
		DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        for (DynamicObject obj : collection) {
            DataEntityPropertyCollection props = obj.getDataEntityType().getProperties();
            Map<String, Boolean> checkMap = this.checkMustInput(obj, props);
            if (!checkMap.get("result")) {
            	return Boolean.FALSE;
            }
            this.saveAllRules(obj, props, ruleMapList, checkMap.get("isKRule"));
        }
        return Boolean.TRUE;
	}
	
	/**
	 * The K-flow check runs only after the general check passes, so a failing general check
	 * returns a map without isKRule.
	 */
	private Map<String, Boolean> checkMustInput(DynamicObject obj, DataEntityPropertyCollection props) {
		Map<String, Boolean> checkMap = new HashMap<>(2);
		boolean result = this.generalCheck(obj, props);
		if (!result) {
			checkMap.put("result", Boolean.FALSE);
			return checkMap;
		}
		Map<String, Boolean> map1 = this.checkKR(obj);
		checkMap.put("result", map1.get("result"));
        checkMap.put("isKRule", map1.get("isKRule"));
        return checkMap;
	}
	
	/**
	 * Both checks run; when the condition and the description are both blank the description
	 * message wins, so one field is reported per row, for example row Seq 2 shows the row-2
	 * message for the rule description.
	 */
	private boolean generalCheck(DynamicObject obj, DataEntityPropertyCollection props) {
		// 规则
        String mustInputField = "";
        if (StringUtils.isBlank(obj.get(PRE_DESCRIPTION))) {
            // 条件设置不能为空
           mustInputField = ResManager.loadKDString("条件设置", "RulesPlugin_14", "bos-designer-plugin", new Object[0]);
        }
		if (props.get(DESCRIPTION) != null) {
			if(StringUtils.isBlank(obj.get(DESCRIPTION))) {
				mustInputField = ResManager.loadKDString("规则描述", "RulesPlugin_7", "bos-designer-plugin", new Object[0]);
			}
		}
        if (StringUtils.isNotBlank(mustInputField)) {
        	this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行“%2$s”必填。", "RulesPlugin_20", "bos-designer-plugin", new Object[0]), obj.getInt(SEQ), mustInputField), 2000);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
	}
	
	/**
	 * Applies only with serviceType 1 to rows typed KFlowRule. A trigger time stored as 0 fails,
	 * while a null one passes this step; a blank reference setting then fails. Only the first
	 * failure is reported.
	 */
	private Map<String, Boolean> checkKR(DynamicObject obj) {
		Map<String, Boolean> map = new HashMap<>(2);
		boolean result = Boolean.TRUE;
        boolean isKRule = Boolean.FALSE;
        if (this.getServiceType() == 1 && obj.get(KEY_RULE_TYPE) != null && RuleType.KFlowRule.name().equals(obj.get(KEY_RULE_TYPE))) {
        	isKRule = Boolean.TRUE;
        	// 验证K流触发时机
            if (obj.get(FLOW_TRIGGER_TIME) != null && 0 == obj.getInt(FLOW_TRIGGER_TIME)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请在第%d行K流引用设置中至少选择一项“选择触发时机”。", "RulesPlugin_19", BOS_DESIGNER_PLUGIN, new Object[0]), obj.getInt(SEQ)));
                result = Boolean.FALSE;
            }
            // 验证K流引用
            if (result && StringUtils.isBlank(obj.get(REFERENCE_SETTINGS))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%d行K流引用设置中，“选择K流”不能为空。", "RulesPlugin_18", "bos-designer-plugin", new Object[0]), obj.getInt(SEQ)));
                result = Boolean.FALSE;
            }
        }
        map.put("isKRule", isKRule);
        map.put("result", result);
        return map;
	}
	
	/**
	 * Builds one rule map per row: Id when the model has an id field, Seq from the row,
	 * Description when the column exists, Enabled defaulting to true, then the K-flow or form rule
	 * fields.
	 */
	private void saveAllRules(DynamicObject obj, DataEntityPropertyCollection props, List<Map<String, Object>> ruleMapList, boolean isKRule) {
		Map<String, Object> dataMap = new HashMap<>();
		// 规则ID，为空时生成
        if (this.getModel().getProperty(ID) != null) {
            String id = this.getOrCreateRuleId(obj);
        	dataMap.put(ID1, id);
        }
        dataMap.put(SEQ1, obj.getInt(SEQ));
		if (props.get(DESCRIPTION) != null) {
			dataMap.put(DESCRIPTION1, obj.get(DESCRIPTION));
		}
		if (props.get(ENABLED) != null) {
			dataMap.put(ENABLED1, obj.get(ENABLED) == null ? true : obj.get(ENABLED));
        } else {
			dataMap.put(ENABLED1, true);
		}
		// 保存规则信息区分表单和K流规则
		if (isKRule) {
			this.saveKRules(dataMap, obj);
        } else {
            this.saveFormRule(dataMap, obj, props);
        }
		ruleMapList.add(dataMap);
	}
	
	/**
	 * A blank id gets a new Uuid16; the new id goes only into the returned map, not back into the
	 * row.
	 */
	private String getOrCreateRuleId(DynamicObject obj) {
		String id = (String) obj.get(ID);
        if (StringUtils.isEmpty(id)) {
            id = Uuid16.create().toString();
        }
        return id;
	}
	
	/**
	 * checkKR has already rejected K-flow rows with blank settings, so the early return is not
	 * reached on the save path. ExtProps carries KFId, RefId and TriggerTime from the settings
	 * JSON, Scene rule, and ObjectId and BizAppId when known.
	 */
	@SuppressWarnings("unchecked")
	private void saveKRules(Map<String, Object> dataMap, DynamicObject obj) {
		if (StringUtils.isBlank(obj.get(REFERENCE_SETTINGS))) {
            return;
        }
        Map<String, Object> extProps = new HashMap<>(8);
        Map<String, Object> settingMap = (Map<String, Object>)SerializationUtils.fromJsonString((String)obj.get(REFERENCE_SETTINGS),Map.class);
        extProps.put("KFId", settingMap.get("KFId"));
        extProps.put("RefId", settingMap.get("RefId"));
        extProps.put("TriggerTime", settingMap.get("TriggerTime"));
        extProps.put("Scene", "rule");
        if (StringUtils.isNotBlank(this.getRootEntityId())) {
        	extProps.put("ObjectId", this.getRootEntityId());
        }
        if (StringUtils.isNotBlank(this.getBizAppId())) {
        	extProps.put("BizAppId", this.getBizAppId());
        }
        // K流规则的条件描述固定为“-”
        dataMap.put(PRE_DESCRIPTION1, HYPHEN);
        dataMap.put("RuleType", RuleType.KFlowRule.name());
        dataMap.put(KEY_EXT_PROPS, extProps);
	}
	
	/**
	 * Stores the condition, its description and the action lists, parsed back from the row's JSON
	 * text; blank action text leaves the key out of the map.
	 */
	@SuppressWarnings("unchecked")
	private void saveFormRule(Map<String, Object> dataMap, DynamicObject obj, DataEntityPropertyCollection props) {
		dataMap.put(PRECONDITION1, obj.get(PRECONDITION));
		dataMap.put(PRE_DESCRIPTION1, obj.get(PRE_DESCRIPTION));
		dataMap.put("RuleType", RuleType.FormRule.name());
		Object trueactions = obj.get(TRUE_ACTIONS);
		if (!StringUtils.isBlank(trueactions)) {
			dataMap.put(TRUE_ACTIONS1, SerializationUtils.fromJsonString(obj.get(TRUE_ACTIONS).toString(), List.class));
		}
		// Here the false list is gated on the entry row having falseactions.
		if (props.get(FALSE_ACTIONS) != null) {
			Object falseactions = obj.get(FALSE_ACTIONS);
			if (!StringUtils.isBlank(falseactions)) {
				dataMap.put(FALSE_ACTIONS1, SerializationUtils.fromJsonString(obj.get(FALSE_ACTIONS).toString(), List.class));
			}
		}
	}
	
	
	/**
	 * The parent receives itemId, metaType and propertyName echoed from the incoming parameters,
	 * the rule list as value, and an alias; an empty alias is sent as a tab character.
	 */
	private void addRulePara(List<Map<String, Object>> paraList, List<Map<String, Object>> ruleMapList) {
		Map<String, Object> para = new HashMap<>();
        para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
        para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
        para.put(VALUE, ruleMapList);
        para.put("alias", getRuleAlias(ruleMapList).equals("") ? "\t" : getRuleAlias(ruleMapList));
        paraList.add(para);
	}
	
	private String getBizAppId() {
        return (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
    }
	
	/**
	 * Joins the descriptions of enabled rules with a semicolon and a space, using PreDescription
	 * when Description is null; for example enabled A, disabled B and enabled C give A; C. Enabled
	 * must be present in every map, which saveAllRules guarantees.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Object getRuleAlias(List<Map<String, Object>> ruleMapList) {
		if (ruleMapList == null || ruleMapList.isEmpty()) {
            return "";
        }
		List<Map<String, Object>> ops = ruleMapList;
		StringBuilder alias = new StringBuilder();
		for (Map<String, Object> op : ops) {
			boolean enabled = Boolean.parseBoolean(op.get(ENABLED1).toString());
            String description = (op.get(DESCRIPTION1) == null) ? op.get(PRE_DESCRIPTION1).toString() : op.get(DESCRIPTION1).toString();
            if (enabled) {
				// The first description gets an empty prefix, every later one the separator.
				alias.append(alias.length()==0?alias.toString():"; ").append(description);
			}
		}
		return alias.toString();
	}
	
	/**
	 * OK saves and closes; the condition key opens the condition designer.
	 */
	@Override
	public void click(EventObject evt) {
		final String key = ((Control)evt.getSource()).getKey();
		if (key.equals("btnok")) {
			saveRulesData();
		} else if (key.equals(PRE_DESCRIPTION)) {
			 ruleCondition(PRE_DESCRIPTION);
		} else if (key.equals("detail")) {
			getView().showErrorNotification("sd");
		} 
	}
	
	/**
	 * Only the K-flow picker is configured, passing the bizappid parameter to KFlowSelectUtils.
	 */
	@Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
		// K流选择
        if (evt.getProperty().getName().equals(KFLOW_ID)) {
        	String appId = this.getBizAppId();
        	KFlowSelectUtils.init(appId, evt);
        }
	}

	/**
	 * Works on the focused rule row, or row 0 without focus. Choosing a K-flow rebuilds the
	 * reference settings; each trigger checkbox recomputes and stores the trigger time, and
	 * checking create or load disables the other.
	 */
	@Override
    public void propertyChanged(@SuppressWarnings("rawtypes") PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
        if (entryGrid == null) {
        	return;
        }
        int entryIndex = entryGrid.getEntryState().getFocusRow();
        if (entryIndex <= 0) {
        	entryIndex = 0;
        }
		// K流选择触发时机、引用设置
		if (KFLOW_ID.equals(propName)) {
			updateRef(this.getKFlowTriggerTime(), entryIndex);
        } else if (TIME_CREATE.equals(propName)) {
        	// 创建时和加载时只能选择其中一个
        	disableTriggerTime(e, TIME_LOAD);
        	this.updateTriggerTime(entryIndex);
		} else if (TIME_LOAD.equals(propName)) {
			disableTriggerTime(e, TIME_CREATE);
			this.updateTriggerTime(entryIndex);
		} else if (TIME_FIELD_CHANGED.equals(propName)) {
			this.updateTriggerTime(entryIndex);
		}
	}
	
	/**
	 * Stores the combined trigger time on the row in init mode, then rebuilds the reference
	 * settings, which only happens when a K-flow is chosen.
	 */
	private void updateTriggerTime(int entryIndex) {
		int triggerTime = this.getKFlowTriggerTime();
		this.getModel().beginInit();
		this.getModel().setValue(FLOW_TRIGGER_TIME, triggerTime, entryIndex);
		this.getModel().endInit();
		this.updateRef(triggerTime, entryIndex);
	}
	
	/**
	 * Checking one box disables the other and unchecking re-enables it; only the first change
	 * entry is read.
	 */
	private void disableTriggerTime(PropertyChangedArgs e, String time) {
		ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        if (newValue instanceof Boolean) {
        	this.getView().setEnable(!(Boolean)newValue, time);
        }
	}
	
	/**
	 * Without a chosen K-flow the stored settings stay as they were.
	 */
	private void updateRef(int triggerTime, int entryIndex) {
		DynamicObject kflow = (DynamicObject) this.getModel().getValue(KFLOW_ID);
        if (kflow == null) {
            return;
        }
        String kfId = String.valueOf(kflow.get("id"));
        updateRefHelper(kfId, triggerTime, entryIndex);
	}
	
	/**
	 * Each call draws a fresh RefId from DB.genLongId on t_kf_reference, so every change to the
	 * K-flow or its trigger time produces a new reference id in the JSON.
	 */
	private void updateRefHelper(String kfId, int triggerTime, int entryIndex) {
		Map<String, Object> refSetting = new HashMap<>(5);
		refSetting.put("KFId", kfId);
		refSetting.put("TriggerTime", triggerTime);
		String refId = String.valueOf(DB.genLongId("t_kf_reference"));
		refSetting.put("RefId", refId);
		this.getModel().beginInit();
		this.getModel().setValue(REFERENCE_SETTINGS, SerializationUtils.toJsonString(refSetting), entryIndex);
		this.getModel().endInit();
	}

	/**
	 * A null return, as when the child dialog closes without data, changes nothing. Otherwise the
	 * action grids are refreshed and the action id decides: a condition id carries the rule row
	 * after &, trueadd and falseadd append an action row, and update ids carry the action row to
	 * overwrite.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		if (e.getReturnData() == null) {
            return;
        }
		Map<String, Object> ruleMap = (Map<String, Object>)e.getReturnData();
		if (this.getView().getControl(trueEntryKey) != null) {
			this.getView().updateView(trueEntryKey);
		}
		if (this.getView().getControl(falseEntryKey) != null) {
			this.getView().updateView(falseEntryKey);
		}
        if (e.getActionId().startsWith(PRE_DESCRIPTION)) {
        	// For example predescription&2 updates row 2 of the main grid.
        	int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(PRE_DESCRIPTION, ruleMap.get("RuleDescription"), rowKey);
            this.getModel().setValue(PRECONDITION, ruleMap.get("RuleCondition"), rowKey);
        } else if (TRUE_ADD.equalsIgnoreCase(e.getActionId())) {
        	int rowKey = this.getModel().createNewEntryRow(trueEntryKey);
            this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(DESCRIPTION1), rowKey);
            this.getModel().setValue(TRUE_RULE_ID, ruleMap.get(ID1), rowKey);
            this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            // The editor must return Expression, which becomes the row's expression text.
            this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
            this.saveColumnData(ruleMap);
            // The add key has no & part, so saveActions rebuilds the JSON from all grid rows,
            // including the one just added.
            this.saveActions(e.getActionId(), trueEntryKey, ruleMap, TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
        } else if (FALSE_ADD.equalsIgnoreCase(e.getActionId())) {
        	int rowKey = this.getModel().createNewEntryRow(falseEntryKey);
            this.getModel().setValue(FALSE_RULE_NAME, ruleMap.get(DESCRIPTION1), rowKey);
            this.getModel().setValue(FALSE_RULE_ID, ruleMap.get(ID1), rowKey);
            this.getModel().setValue(FALSE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(FALSE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
            this.saveColumnData(ruleMap);
            this.saveActions(e.getActionId(), falseEntryKey, ruleMap, FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);

        } else if (e.getActionId().startsWith(TRUE_UPDATE)) {
        	// For example trueupdate&2 overwrites action row 2.
        	int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(TRUE_RULE_NAME, ruleMap.get(DESCRIPTION1), rowKey);
            this.getModel().setValue(TRUE_RULE_ID, ruleMap.get(ID1), rowKey);
            this.getModel().setValue(TRUE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(TRUE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
            // The & part of the id makes saveActions take row 2 from ruleMap instead of the grid.
            this.saveActions(e.getActionId(), trueEntryKey, ruleMap, TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
        } else if (e.getActionId().startsWith(FALSE_UPDATE)) {
        	int rowKey = Integer.parseInt(e.getActionId().split("&")[1]);
            this.getModel().setValue(FALSE_RULE_NAME, ruleMap.get(DESCRIPTION1), rowKey);
            this.getModel().setValue(FALSE_RULE_ID, ruleMap.get(ID1), rowKey);
            this.getModel().setValue(FALSE_RAISE_EVENT_TYPE, ruleMap.get(RAISE_EVENT_TYPE), rowKey);
            this.getModel().setValue(FALSE_EXPRESSION, ruleMap.get(EXPRESSION).toString(), rowKey);
            this.saveActions(e.getActionId(), falseEntryKey, ruleMap, FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
        }
	}
	
	// 计算KFlow触发时机
	private int getKFlowTriggerTime() {
		// Starts from the NormalEvent value and adds the value of each checked box, for example
		// field-changed and create give NormalEvent + FieldChanged + Create. The three header
		// checkboxes must hold non-null Booleans since they are unboxed.
		int triggerTime = TriggerTime.NormalEvent.getValue();
        boolean isFieldChanged = (Boolean) this.getModel().getValue(TIME_FIELD_CHANGED);
        triggerTime = isFieldChanged ? triggerTime + TriggerTime.FieldChanged.getValue()
                : triggerTime;
        boolean isLoad = (Boolean) this.getModel().getValue(TIME_LOAD);
        triggerTime = isLoad ? triggerTime + TriggerTime.Load.getValue() : triggerTime;
        boolean isCreate = (Boolean) this.getModel().getValue(TIME_CREATE);
        triggerTime = isCreate ? triggerTime + TriggerTime.Create.getValue() : triggerTime;
        return triggerTime;
	}
	
	/**
	 * Parses the editor's Expression JSON and overlays its Description and RaiseEventType, the
	 * latter under RET; returns null when Expression is blank.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Map<String, Object> saveColumnData(Map<String, Object> ruleMap) {
		Object actions = ruleMap.get(EXPRESSION);
        Map<String, Object> actionMap = null;
        if (!StringUtils.isBlank(actions)) {
        	actionMap = (Map) SerializationUtils.fromJsonString(actions.toString(), Map.class);
            if (!StringUtils.isBlank(ruleMap.get(DESCRIPTION1))) {
            	actionMap.put(DESCRIPTION1, ruleMap.get(DESCRIPTION1));
            }
            if (!StringUtils.isBlank(ruleMap.get(RAISE_EVENT_TYPE))) {
            	actionMap.put("RET", ruleMap.get(RAISE_EVENT_TYPE));
            }
        }
        return actionMap;
    }

	/**
	 * Seq renumbering of formula actions happens only on the ide_rules form; protected so a
	 * subclass can change it.
	 */
	protected boolean supportSortActionBySeq() {
	    return "ide_rules".equals(this.getView().getFormShowParameter().getFormId());
    }
	
	/**
	 * A null map or one without _Type_ is not a formula action.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean isFormulaAction(Map<String, Object> ruleMap) {
        if (ruleMap == null) {
            return false;
        } 
		return	 "FormulaAction".equals(ruleMap.getOrDefault("_Type_","").toString());
	}

	// true包含的action 解析代码，仿照saveColumnData
	@SuppressWarnings("unchecked")
    void saveActions(String key, String actionEntryKey, Map<String, Object> ruleMap, String actionKey, String ruleName, String expression, String ret) {
		// Rebuilds the focused rule row's action JSON from the action grid in grid order, skipping
		// rows with blank expression text. When the key carries & and a row number, that row is
		// taken from ruleMap instead. On the ide_rules form formula actions get Seq equal to their
		// position, for example the third row gets 3.
		List<Map<String, Object>> actionList = new ArrayList<>();
		EntryGrid entryGrid = (EntryGrid) this.getControl(entryKey);
        if (entryGrid == null) {
        	return;
        }
        boolean order = this.supportSortActionBySeq();
        int entryIndex = entryGrid.getEntryState().getFocusRow();
		int rowCount = this.getModel().getEntryRowCount(actionEntryKey);
        Map<String, Object> data = null;
		for (int i = 0; i < rowCount; i++) {
			DynamicObject trueObj = this.getModel().getEntryRowEntity(actionEntryKey, i);
            // Keys such as trueadd or truedelete have no & part, so every row is read from the
            // grid.
            if (key.split("&").length > 1) {
            	int rowKey = Integer.parseInt(key.split("&")[1]);
                if (i == rowKey) {
                	// 带入当前更改
                	data = this.saveColumnData(ruleMap);
                    if (order && isFormulaAction(data)) {
                        data.put(SEQ1, i + 1);
                    }
                    actionList.add(data);
                    continue;
                }
            }
            // Name and RET columns override the values inside the stored expression when not
            // blank.
            Object trueactions = trueObj.get(expression);
            if (!StringUtils.isBlank(trueactions)) {
            	Map<String, Object> trueMap = (Map<String, Object>) SerializationUtils.fromJsonString(trueactions.toString(), Map.class);
                if (!StringUtils.isBlank(trueObj.get(ruleName))) {
                	trueMap.put("Description", trueObj.get(ruleName));
                }
                if (!StringUtils.isBlank(trueObj.get(ret))) {
                	trueMap.put("RET", trueObj.get(ret));
                }

                // 按照实际顺序存动作序号
                if (order && isFormulaAction(trueMap)) {
                    trueMap.put(SEQ1, i + 1);
                }
                actionList.add(trueMap);
            }
        }
		// Written to the main grid's focus row, which is the rule whose actions the grid shows.
		this.getModel().setValue(actionKey, SerializationUtils.toJsonString(actionList), entryIndex);
	}
	
	/**
	 * Every item except add and ref_kflow needs at least one rule and a focused row; otherwise a
	 * tip is shown and nothing runs.
	 */
	@Override
    public void itemClick(ItemClickEvent evt) {
		final String key = evt.getItemKey();
		EntryGrid entryGrid = (EntryGrid)this.getControl(entryKey);
		int index = entryGrid.getEntryState().getFocusRow();
		int count = this.getModel().getEntryRowCount(entryKey);
		// 新增和引用K流不需要选中行
        if (!"add".equals(key) && !REF_KFLOW.equals(key) && (count < 1 || index < 0)) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RulesPlugin_12", "bos-designer-plugin", new Object[0]));
			return;
		}
        if ("add".equals(key)) {
        	this.add();
        } else if (REF_KFLOW.equals(key)) {
        	this.refKFlow();
        } else if (TRUE_ADD.equals(key) || FALSE_ADD.equals(key)) {
        	this.ruleAdd(key);
        } else if ("delete".equals(key)) {
			this.delete();
        } else if ("truedelete".equals(key)) {
			// After removing the rows, the remaining actions are written back; the empty map is
			// unused because truedelete has no & part.
			this.delete(trueEntryKey);
            //true包含的action
            Map<String, Object> ruleMap = new HashMap<>();
            this.saveActions(key, trueEntryKey, ruleMap, TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
        } else if ("falsedelete".equals(key)) {
			this.delete(falseEntryKey);
            //false包含的action
            Map<String, Object> ruleMap = new HashMap<>();
            this.saveActions(key, falseEntryKey, ruleMap, FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
        } else if (TRUE_UPDATE.equalsIgnoreCase(key)) {
        	this.ruleUpdate(key, trueEntryKey, TRUE_RULE_NAME, TRUE_RULE_ID, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE,"false");
        } else if (FALSE_UPDATE.equalsIgnoreCase(key)) {
        	this.ruleUpdate(key, falseEntryKey, FALSE_RULE_NAME, FALSE_RULE_ID, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE,"false");
        } else if ("up".equals(key)) {
			// After the move, selectRowEvent runs with the first selected index so the action
			// grids show that row's actions.
			this.up(entryKey);
            AbstractGrid grid = this.getView().getControl(entryKey);
            int[] rowsIndex = grid.getEntryState().getSelectedRows();
            this.selectRowEvent(rowsIndex[0]);
        } else if ("trueup".equalsIgnoreCase(key)) {
        	this.up(trueEntryKey);
        } else if ("falseup".equalsIgnoreCase(key)) {
			this.up(falseEntryKey);
        } else if ("down".equals(key)) {
			this.down(entryKey);
            AbstractGrid grid = this.getView().getControl(entryKey);
            int[] rowsIndex = grid.getEntryState().getSelectedRows();
            this.selectRowEvent(rowsIndex[0]);
        } else if ("truedown".equalsIgnoreCase(key)) {
			this.down(trueEntryKey);
        } else if ("falsedown".equalsIgnoreCase(key)) {
			this.down(falseEntryKey);
        }
	}

	/**
	 * On the ide_rules form, moving an action row rewrites the rule's action JSON so formula
	 * actions' Seq follows the new order; moves in the main grid are ignored here.
	 */
	@Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
		super.afterMoveEntryDown(e);
		if(e.getEntryProp() != null&&this.supportSortActionBySeq()){
			if(trueEntryKey.equals(e.getEntryProp().getName())){
				this.afterMoveActionEntry(trueEntryKey, TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
			} else if(falseEntryKey.equals(e.getEntryProp().getName())){
				this.afterMoveActionEntry(falseEntryKey, FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
			}
		}
	}

	@Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
		super.afterMoveEntryUp(e);
		if(e.getEntryProp() != null&&this.supportSortActionBySeq()){
			if(trueEntryKey.equals(e.getEntryProp().getName())){
				this.afterMoveActionEntry(trueEntryKey, TRUE_ACTIONS, TRUE_RULE_NAME, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE);
			} else if(falseEntryKey.equals(e.getEntryProp().getName())){
				this.afterMoveActionEntry(falseEntryKey, FALSE_ACTIONS, FALSE_RULE_NAME, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
			}
		}
	}
	/**
	 * Same rebuild as saveActions without a replaced row. Its formula check has no form test of
	 * its own because both callers apply it.
	 */
	@SuppressWarnings("unchecked")
	private void afterMoveActionEntry(String actionEntryKey, String actionKey, String ruleName, String expression, String ret) {
		List<Map<String, Object>> actionList = new ArrayList<>();
		EntryGrid entryGrid = (EntryGrid)this.getControl(entryKey);
		if (entryGrid == null) {
			return;
		}
		int entryIndex = entryGrid.getEntryState().getFocusRow();
		int rowCount = this.getModel().getEntryRowCount(actionEntryKey);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject trueObj = this.getModel().getEntryRowEntity(actionEntryKey,i);
            Object trueactions = trueObj.get(expression);
            if (!StringUtils.isBlank(trueactions)) {
            	Map<String, Object> trueMap = (Map<String, Object>)SerializationUtils.fromJsonString(trueactions.toString(), Map.class);
                if (!StringUtils.isBlank(trueObj.get(ruleName))) {
                    trueMap.put(DESCRIPTION1, trueObj.get(ruleName));
                }
                if (!StringUtils.isBlank(trueObj.get(ret))) {
                    trueMap.put("RET", trueObj.get(ret));
                }

                // 按照实际顺序存动作序号
                if (this.isFormulaAction(trueMap)) {
                    trueMap.put(SEQ1, i + 1);
                }
                actionList.add(trueMap);
            }
        }
		this.getModel().setValue(actionKey, SerializationUtils.toJsonString(actionList), entryIndex);
	}

	/**
	 * 选中行时对应事件
	 * @param rowIndex
	 */
	private void selectRowEvent(int rowIndex) {
		// Negative indexes, as when nothing is focused, are ignored.
		if (rowIndex < 0) {
			return;
		}
		
		// 是否是K流数据
		if(this.getServiceType() == 1){
			// A blank type counts as a form rule; with other service types rows are always form
			// rules.
			String ruleType = (String)this.getModel().getValue(KEY_RULE_TYPE,rowIndex);
            if (StringUtils.isBlank(ruleType) || RuleType.FormRule.name().equals(ruleType)) {
            	selectRule(rowIndex);
            } else if (RuleType.KFlowRule.name().equals(ruleType)) {
                this.selectKFlow(rowIndex);
            }
		}else{
			selectRule(rowIndex);
		}
		
	}

	/**
	 * 规则选择行
	 * @param rowIndex
	 */
	private void selectRule(int rowIndex){
		// Both action grids are emptied before refilling, so actions of the previous row never
		// remain. Blank action text is treated as [].
		IDataModel rowData = this.getModel();
		this.getModel().deleteEntryData(trueEntryKey);
		if (isEntryGridExist(falseEntryKey)) {
			this.getModel().deleteEntryData(falseEntryKey);
			Object falseactions = rowData.getValue(FALSE_ACTIONS, rowIndex);
			if (falseactions == null || StringUtils.isBlank(falseactions)) {
				falseactions = "[]";
			}
			List<Map<String, Object>> falseList = (List<Map<String, Object>>) SerializationUtils
					.fromJsonString(falseactions.toString(), List.class);
			if (falseList != null && falseList.size() > 0) {
				this.initEntity(falseList, falseEntryKey, FALSE_RULE_ID, FALSE_RULE_NAME,
						FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE);
			}
		}
		Object trueactions = rowData.getValue(TRUE_ACTIONS, rowIndex);
		if (trueactions == null || StringUtils.isBlank(trueactions)) {
			trueactions = "[]";
		}
		List<Map<String, Object>> trueList = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(trueactions.toString(), List.class);
		if (trueList != null && trueList.size() > 0) {
			this.initEntity(trueList, trueEntryKey, TRUE_RULE_ID, TRUE_RULE_NAME, TRUE_EXPRESSION,
					TRUE_RAISE_EVENT_TYPE);
		}

		// Form rules hide the K-flow panel and reset its shared fields.
		if (this.getServiceType() == 1) {
			this.clearKFSetting();
			this.hideFlexAp(REFSETTING_AP);
		}

	}

	// 规则表单点击事件
	@SuppressWarnings("rawtypes")
	public void entryRowClick(RowClickEvent e) {
		// Only clicks on the main grid matter; the selection refresh runs before the lock state is
		// applied to the clicked row.
		if (e.getSource() != null) {
			EntryGrid entryGrid = (EntryGrid)e.getSource();
			if ("entryentity".equals(entryGrid.getKey())) {
				int rowIndex = e.getRow();
				// 左点击事件（各种行类型的选中事件）
				selectRowEvent(rowIndex);
				String ruleId = (String)this.getModel().getValue(ID,rowIndex);
				this.lockEntryRowAndDeleteBtn(ruleId, entryGrid, rowIndex);
			}
		}
	}

	/**
	 * A blank id means a rule not yet saved, which is never locked, so everything is enabled.
	 * Otherwise the cache decides: lock disables the buttons, the row's cells and the K-flow
	 * panel, and any other case enables them. The flag stored here is later passed as isLock to
	 * the condition and action editors. Without a cache nothing changes.
	 */
	private void lockEntryRowAndDeleteBtn(String ruleId, EntryGrid entryGrid, int row) {
		// 防止在添加规则时直接锁定，锁定的规则都有一个id
		if (StringUtils.isBlank(ruleId)) {
			this.getView().setEnable(Boolean.TRUE, ITEM_BUTTON);
			this.getView().setEnable(Boolean.TRUE, REFSETTING_AP);
			this.getPageCache().put("isLockEntryRowDoubleClick","false");
			return;
		}
		String lockRules = this.getPageCache().get(LOCK_RULES_CACHE);
		if (StringUtils.isNotBlank(lockRules)) {
			Map<String, Object> lockRuleIds = (Map<String, Object>) SerializationUtils.fromJsonString(lockRules,
					Map.class);
			int[] rows = { row };
			if (lockRuleIds.containsKey(ruleId) && LOCK.equals(lockRuleIds.get(ruleId))) {
				this.getView().setEnable(Boolean.FALSE, ITEM_BUTTON);
				this.getView().setEnable(Boolean.FALSE, row, DESCRIPTION, KEY_RULE_TYPE, ENABLED);
				this.getView().setEnable(Boolean.FALSE, REFSETTING_AP);
				this.getPageCache().put("isLockEntryRowDoubleClick","true");
			} else {
				this.getView().setEnable(Boolean.TRUE, ITEM_BUTTON);
				this.getView().setEnable(Boolean.TRUE, row, DESCRIPTION, KEY_RULE_TYPE, ENABLED);
				this.getView().setEnable(Boolean.TRUE, REFSETTING_AP);
				this.getPageCache().put("isLockEntryRowDoubleClick","false");
			}
		}
	}

	/**
	 * On the main grid it re-runs the selection; on an action grid it opens the editor for the
	 * focused action, passing the lock flag of the current rule.
	 */
	public void entryRowDoubleClick(RowClickEvent e) {

		String isLockEntryRowDoubleClick = this.getPageCache().get("isLockEntryRowDoubleClick");
		if (e.getSource() != null) {
			EntryGrid entryGrid = (EntryGrid)e.getSource();
			if ("entryentity".equals(entryGrid.getKey())) {
				// 左点击事件（各种行类型的选中事件）
				selectRowEvent(e.getRow());
			} else if ("trueentryentity".equals(entryGrid.getKey())) {
				// true节点：true为动作
                this.ruleUpdate(TRUE_UPDATE, trueEntryKey, TRUE_RULE_NAME, TRUE_RULE_ID, TRUE_EXPRESSION, TRUE_RAISE_EVENT_TYPE,isLockEntryRowDoubleClick);
            } else if ("falseentryentity".equals(entryGrid.getKey())) {
				// false节点：false为动作
                this.ruleUpdate(FALSE_UPDATE, falseEntryKey, FALSE_RULE_NAME, FALSE_RULE_ID, FALSE_EXPRESSION, FALSE_RAISE_EVENT_TYPE,isLockEntryRowDoubleClick);
            }
		}
	}

	// 超链接点击进入动作列表Tab页
	@SuppressWarnings("rawtypes")
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// Any hyperlink in the main grid switches the tab control to the rule_action page.
		Tab tab = (Tab)this.getView().getControl("tabap");
		tab.activeTab("rule_action");
	}
}
