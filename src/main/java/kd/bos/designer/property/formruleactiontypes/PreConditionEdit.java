/*
 * A designer form plugin for building a rule's precondition expression. The user builds it in a
 * text area with operator buttons, a searchable field tree and a function picker, and the plugin
 * returns the result to the parent form. afterCreateNewData builds the field tree, caches it as
 * JSON under the fieldTree page-cache key and loads any existing expression. Tree clicks, search,
 * the function picker, translation and OK validation all rebuild the tree from that cache. Each
 * edit of the expression is re-translated into a caption-based text in ftranexpr, and OK or rule
 * checks look for error text there. When the InContainer custom parameter is present, beforeClosed
 * returns only the expression map and the OK path returns nothing.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.decode.DecodeHandlerFactory;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.designer.property.clientrules.RuleTriggerContainer;
import kd.bos.designer.tree.BillListRuleTreeProcessor;
import kd.bos.designer.tree.DefaultRuleTreeProcessor;
import kd.bos.designer.tree.IRuleTreeProcessor;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.func.FuncSettingHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.exception.CheckResultInfo;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Acts as the button click handler, the field tree click and search listener, and the rule editor
 * whose checkConfig, getOutConfig and checkConfigAndReturn validate and export the expression.
 */
public class PreConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener, IBizRuleEditor,
        SearchEnterListener {

    /**
     * Maps operator button keys to the text inserted at the cursor; "clr" and "backspace" map to
     * commands that operation handles instead of inserting. initialize registers a listener on a
     * control for every key, so each key must name a button on the form.
     */
    static final Map<String, String> operationCharacter = new HashMap<String, String>() {
        private static final long serialVersionUID = -6264470238648123248L;

        {
            put("plus", "+");
            put("subtract", "-");
            put("multiple", "*");
            put("divide", "/");
            put("equal", "=");
            put("less", "<");
            put("lessequal", "<=");
            put("leftparentheses", "(");
            put("greater", ">");
            put("greaterequal", ">=");
            put("squarebrackets", "<>");
            put("rightparentheses", ")");
            put("and", "and");
            put("in", "IN");
            put("notin", "NOT IN");
            put("not", "NOT");
            put("like", "LIKE");
            put("notlike", "NOT LIKE");
            put("or", "or");
            put("clr", "CLR");
            put("backspace", "Backspace");
        }
    };
    /**
     * Model key of the expression text; the same field is also read through TEXT_AREA_FIELD,
     * spelled in a different case.
     */
    static final String Key_ExpressionText = "textareafield";
    static final String Key_btnFunction = "btnfunction";
    /**
     * Holds the caption-translated expression, or error text when translation fails, which
     * checkTransExpr inspects.
     */
    public static final String Key_FTranExpr = "ftranexpr";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    /**
     * Its presence among the custom parameters switches to container mode, where the result is a
     * map with an Expression entry sent from beforeClosed.
     */
    private static final String IN_CONTAINER = "InContainer";
    private static final String TEXT_AREA_FIELD = "TextAreaField";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String EXPRESSION = "Expression";
    private static final String CONDITION_DESCRIPT = "ConditionDescript";
    /**
     * Page-cache key for the field tree serialized as JSON; closeAndReturn treats its absence as
     * "no fields added yet".
     */
    private static final String FIELD_TREE = "fieldTree";
    private static final String TYPE = "_Type_";
    private static final String CONTEXT = "context";
    private static final String FORM_META = "formmeta";
    private static final String SEARCH_AP = "searchap";

    @Override
    public void initialize() {
        Button btn = null;
        // Registers this plugin on each operator button so that click can route the key into
        // operation.
        for (final Map.Entry<String, String> entry : operationCharacter.entrySet()) {
            String key = entry.getKey().toLowerCase();
            btn = (Button) this.getControl(key);
            btn.addClickListener(this);
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Rules shown in a List or Card trigger container get no function picker button.
        if (customParams != null && (RuleTriggerContainer.List.toString().equals(customParams.get("triggerContainer"))
                || RuleTriggerContainer.Card.toString().equals(customParams.get("triggerContainer")))) {
            this.getView().setVisible(false, Key_btnFunction);
        }
        this.addClickListeners(Key_btnFunction, BTN_OK, BTN_CANCEL);

        // Node clicks and Enter in the search box are both handled by this plugin against the
        // cached tree.
        TreeView tree = (TreeView) this.getView().getControl("TreeViewAp");
        tree.addTreeNodeClickListener(this);
        final Search searchEdit = (Search) this.getControl(PreConditionEdit.SEARCH_AP);
        searchEdit.addEnterListener(this);
    }

    @Override
    public void click(final EventObject evt) {
        final Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        // Keys are compared ignoring case; any other non-null key is treated as an operator and
        // looked up in operationCharacter.
        if (BTN_OK.equalsIgnoreCase(key)) {
            this.closeAndReturn();
        } else if (BTN_CANCEL.equalsIgnoreCase(key)) {
            this.getView().close();

        } else if (Key_btnFunction.equalsIgnoreCase(key)) {
            this.showFuncSetting();
        } else if (key != null) {
            this.operation(key);
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Hands both the condition description and the expression fields to DecodeHandlerFactory
        // through the client view proxy once data is bound.
        DecodeHandlerFactory.sendRuleEncodingElements("conditiondescript", clientViewProxy);
        DecodeHandlerFactory.sendRuleEncodingElements(Key_ExpressionText, clientViewProxy);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the function picker's callback is handled; a blank return means nothing was chosen,
        // otherwise the function text is inserted at the cursor.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), Key_btnFunction)) {
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData()))
                return;
            receiveFuncSetting((String) closedCallBackEvent.getReturnData());
        }

    }

    /**
     * For example "lessequal" inserts "<=" at the cursor, while "clr" empties the field and moves
     * the cursor back to position 0.
     */
    public void operation(String operationKey) {
        String character = operationCharacter.get(operationKey);
        if (character.equalsIgnoreCase("clr")) {
            this.getModel().setValue(Key_ExpressionText, "");
            // 重置光标
            FormulaEditHelper.setCursorIndex(this.getView(), Key_ExpressionText, 0);
        } else if ("backspace".equalsIgnoreCase(character)) {// 退格
            FormulaEditHelper.backSpaceExpression(this.getView(), operationKey, Key_ExpressionText);
        } else {
            FormulaEditHelper.insertExpression(this.getView(), operationKey, Key_ExpressionText, character);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent close) {
        // Only in container mode: the expression must parse before its map is returned, otherwise
        // a tip with the parser message is shown and no data goes back to the parent.
        String inContainer = (String) this.getView().getFormShowParameter().getCustomParams().get(IN_CONTAINER);
        if (inContainer != null) {
            Map<String, Object> expField = new HashMap<String, Object>();
            String expression = this.getModel().getValue(TEXT_AREA_FIELD).toString();
            try {
                FormulaEngine.parseFormula(expression);
            } catch (Exception e) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("表达式有误：%s。", "PreConditionEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]),
                        e.getMessage()));
                return;
            }
            expField.put(EXPRESSION, expression);
            this.getView().returnDataToParent(expField);
        }
    }

    /**
     * Validates in order: container mode, description present, expression present and non-blank,
     * field tree cached, translated text free of errors. It then returns the rule map and closes;
     * each failed check shows a tip and leaves the form open.
     */
    private void closeAndReturn() {
        Map<String, Object> textMap = new HashMap<String, Object>();
        String textAreaField = null;
        String conditionDescript = null;
        // In container mode beforeClosed does the returning, so OK adds nothing here.
        if (this.getView().getFormShowParameter().getCustomParams().get(IN_CONTAINER) != null) {
            return;
        }
        if (this.getModel().getValue(CONDITION_DESCRIPT) != null) {
            if (this.getModel().getValue(TEXT_AREA_FIELD) != null) {
                // Runs of spaces collapse to one and newlines are dropped, so "a  >  1\n" is
                // stored as "a > 1".
                textAreaField = this.getModel().getValue(TEXT_AREA_FIELD).toString().replaceAll(" +", " ")
                        .replaceAll("\n", "");
                if (StringUtils.isBlank(textAreaField)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("表达式不能为空。", "PreConditionEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
                    return;
                }

                final Object fieldTree = this.getPageCache().get(FIELD_TREE);
                if (fieldTree == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先添加字段。", "PreConditionEdit_2", BOS_DESIGNER_PLUGIN, new Object[0]));
                    return;
                }
                final TreeNode root = (TreeNode) SerializationUtils.fromJsonString((String) fieldTree, TreeNode.class);
                root.getId();
                conditionDescript = this.getModel().getValue(CONDITION_DESCRIPT).toString();

                // The returned rule gets a fresh id, the PreCondition type, a description, the
                // condition and optionally the translated expression.
                textMap.put("Id", DBServiceHelper.genStringId());
                textMap.put(TYPE, "PreCondition");
                // A blank description falls back to the condition text itself.
                if (StringUtils.isBlank(conditionDescript)) {
                    conditionDescript = textAreaField;
                }
                textMap.put("RuleDescription", conditionDescript);
                textMap.put("RuleCondition", textAreaField);
                Object transExpr = this.getModel().getValue(Key_FTranExpr);
                if (transExpr != null) {
                    // Refuses to close when the translated text shows a parse error, so a broken
                    // condition is not returned.
                    String result = checkTransExpr((String) transExpr);
                    if (StringUtils.isNotBlank(result)) {
                        this.getView().showTipNotification(result);
                        return;
                    }
                    textMap.put("RuleTransExpr", transExpr);
                }
                // 单据属性中必录条件的表达式：打开字段字段值更新事件
                Object propName = this.getView().getFormShowParameter().getCustomParam("propertyName");
                // For a must-input condition, each form item whose Key is a variable of the
                // expression gets a FireUpdEvt=true update. The condition itself is appended as
                // the last entry of the returned list; with no matches, only the condition map is
                // returned.
                if ("MustInputCondition".equals(propName)) {
                    // 处理字段更新事件
                    Set<String> dependencyFields = new BOSExpression(textAreaField).getVars();
                    List<Map<String, Object>> designerItems = getDesignItems();
                    List<Map<String, Object>> returnList = new ArrayList<>();
                    for (Map<String, Object> item : designerItems) {
                        for (String dependencyfield : dependencyFields) {
                            if (dependencyfield.equals(item.get("Key"))) {
                                Map<String, Object> itemMap = new HashMap<>();
                                itemMap.put("itemId", item.get("Id"));
                                itemMap.put("metaType", FORM_META);
                                itemMap.put("propertyName", "FireUpdEvt");
                                itemMap.put("value", true);
                                returnList.add(itemMap);
                            }
                        }
                    }
                    // Addresses the property being edited by the itemId, metaType and propertyName
                    // the caller passed in.
                    Map<String, Object> data = new HashMap<>(9);
                    data.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
                    data.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
                    data.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
                    data.put("value", textMap);
                    if (returnList.size() != 0) {
                        returnList.add(data);
                        this.getView().returnDataToParent(returnList);
                    } else {
                        this.getView().returnDataToParent(data);
                    }
                } else {
                    this.getView().returnDataToParent(textMap);
                }
                this.getView().close();
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("表达式不能为空。", "PreConditionEdit_1", BOS_DESIGNER_PLUGIN, new Object[0]));
            }
        } else if (this.getModel().getValue(TEXT_AREA_FIELD) == null) {
            this.getView().close();
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("条件描述不能为空。", "PreConditionEdit_3", BOS_DESIGNER_PLUGIN, new Object[0]));
        }

    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        final Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // A locked rule can be viewed but OK is disabled.
        final String isLock = (String) params.get("isLock");
        if ("true".equals(isLock)) {
            this.getView().setEnable(Boolean.FALSE, BTN_OK);
        }
        // 树节点
        final Object triggerContainer = params.get("triggerContainer");
        String metaType = params.get("metaType") == null ? null : params.get("metaType").toString();
        String ruleFormId = params.get("ruleFormId") == null ? null : params.get("ruleFormId").toString();
        // Without context or metaType no tree is built or cached, so later OK presses stop at the
        // "add fields first" tip.
        if (params.get("context") == null || params.get("metaType") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("数据为空，请重试。", "PreConditionEdit_4",
                    BOS_DESIGNER_PLUGIN, new Object[0]));
            return;
        }

        Object prop = params.get("propertyName");
        boolean isFromMustInputCondition = false;
        if (prop instanceof String && "MustInputCondition".equals((String) prop)) {
            isFromMustInputCondition = true;
        }

        // 初始化树
        IRuleTreeProcessor processor;
        // The bill-list processor is used only for a BillList trigger container on form metadata,
        // with metaType compared ignoring case, in the ide_billlistclientrules form; every other
        // case uses the default processor.
        if (RuleTriggerContainer.BillList.toString().equals(triggerContainer) && FORM_META.equalsIgnoreCase(metaType)
                && "ide_billlistclientrules".equals(ruleFormId)) {
            processor = new BillListRuleTreeProcessor();
        } else {
            processor = new DefaultRuleTreeProcessor();
        }
        final TreeNode root = processor.initTree(this.getView());
        final TreeView tree = (TreeView) this.getView().getControl("TreeViewAp");
        root.setIsOpened(true);
        tree.addNode(root);

        // Caching the tree as JSON lets later events rebuild it without reading the tree control.
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));

        // 初始化已有表达式的内容
        Object valueOb = params.get("value");
        // A must-input condition's stored value arrives as a JSON string and is parsed into a map
        // before the checks below.
        if (isFromMustInputCondition && valueOb instanceof String && StringUtils.isNotBlank(valueOb)) {
            valueOb = SerializationUtils.fromJsonString((String) valueOb, Map.class);
        }
        if (StringUtils.isNotBlank(valueOb)) {
            String expre = "";
            String transExpr = "";
            // Container mode stores the expression under Expression in a JSON string; otherwise
            // the value is a rule map with RuleDescription and RuleCondition.
            if (params.get(IN_CONTAINER) != null) {
                Map<String, Object> value = (Map<String, Object>) SerializationUtils.fromJsonString((String) valueOb,
                        Map.class);
                if (value.containsKey(EXPRESSION)) {
                    String expressionValue = (String) value.get(EXPRESSION);
                    expre = expressionValue;
                }
            } else {
                Map<String, Object> value = (Map<String, Object>) valueOb;
                this.getModel().setValue(CONDITION_DESCRIPT, value.get("RuleDescription"));
                expre = (String) value.get("RuleCondition");
            }
            // A translation failure is shown in the translated field as the cause's message when
            // there is one, else the exception's own message.
            try {
                transExpr = tranExpression(expre);
            } catch (FormulaException exp) {
                transExpr = exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage();
            }

            this.getModel().setValue(TEXT_AREA_FIELD, expre);
            this.getModel().setValue(Key_FTranExpr, transExpr);
            Object clickAble = params.get("bdFieldClickAble");
            // Only a Boolean true enables the hover tip, whose two numbered lines are joined with
            // a CRLF.
            boolean flag = clickAble instanceof Boolean && (boolean) clickAble;
            if (flag) {
                TextAreaEdit expression = (TextAreaEdit) this.getControl(Key_ExpressionText);
                String content = String.format(
                        ResManager.loadKDString(
                                "1. 必录条件设置时，会将表达式中字段的即时更新自动开启，请勿再手动关闭。%s2. 赋值对象不允许携带后缀，如user.id = 张三，正确写法为user = 张三。",
                                "PreConditionEdit_5", BOS_DESIGNER_PLUGIN, new Object[0]),
                        "\r\n");
                Tips tips = new Tips("text", new LocaleString(""), new LocaleString(content), false, null);
                tips.setTriggerType("hover");
                expression.addTips(tips);
            }
        }
    }


    @Override
    public void treeNodeDoubleClick(final TreeNodeEvent e) {

    }

    @Override
    public void treeNodeClick(final TreeNodeEvent e) {
        // Rebuilds the tree from the cache to look up the clicked node by its id.
        final TreeNode root = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE),
                TreeNode.class);
        String ruleFormId = (String) this.getView().getFormShowParameter().getCustomParam("ruleFormId");

        // Clicks with a null or blank node id are ignored.
        if (e.getNodeId() != null && !"".equals(e.getNodeId().toString().trim())) {
            TreeNode node = root.getTreeNode((String) e.getNodeId(), 16);

            Object param = this.getView().getFormShowParameter().getCustomParam("bdFieldClickAble");
            boolean clickAble = param instanceof Boolean && (boolean) param;

            // 叶子节点可添加到表达式；允许时，非根下一级的节点也可添加
            if (StringUtils.isBlank(node.getChildren())
                    || (clickAble && !node.getParentid().equalsIgnoreCase(root.getId()))) { // 判断是否是基础资料字段

                String character = e.getNodeId().toString();
                // List and client rule forms use underscores in place of dots, so a node id
                // "customer.name" is inserted as "customer_name".
                if ("ide_listclientrules".equals(ruleFormId) || "ide_clientrules".equals(ruleFormId)) {
                    character = character.replaceAll("\\.", "_");
                }
                FormulaEditHelper.insertExpression(this.getView(), "treeviewap", Key_ExpressionText, character);
            }
        }
    }

    /**
     * Reports whether the formula engine can parse the expression, showing the parser message as a
     * tip when it cannot.
     */
    public boolean checkConfig() {
        final String expression = this.getModel().getValue(TEXT_AREA_FIELD).toString();
        try {
            FormulaEngine.parseFormula(expression);
            return true;
        } catch (final Exception e) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("表达式有误：%s。", "PreConditionEdit_0", BOS_DESIGNER_PLUGIN, new Object[0]),
                    e.getMessage()));
            return false;
        }
    }

    @Override
    public String getOutConfig() {
        final Map<String, Object> expField = new HashMap<String, Object>();
        final String expression = this.getModel().getValue(TEXT_AREA_FIELD).toString();
        expField.put(EXPRESSION, expression);
        return SerializationUtils.toJsonString(expField);
    }

    private void showFuncSetting() {
        // Opens the function picker with the function types, the entity items and the cached tree.
        // The callback id is btnfunction, so closedCallBack inserts the chosen function.
        FunctionTypes functionTypes = FunctionTypes.get();
        String jsonNode = this.getPageCache().get(FIELD_TREE);
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(jsonNode, TreeNode.class);
        List<Map<String, Object>> entityItems = getDesignItems();
        CloseCallBack closeCallBack = new CloseCallBack(this, Key_btnFunction);
        FuncSettingHelper.show(functionTypes, entityItems, root, null, this.getView(), closeCallBack);
    }

    private void receiveFuncSetting(String funcSetting) {
        FormulaEditHelper.insertExpression(getView(), Key_btnFunction, Key_ExpressionText, funcSetting);
    }

    /**
     * Entity metadata from PropertyEditHelper is preferred. When it is null, the context parameter
     * is used instead, replaced by the proEntityStr JSON list in pro-form design. It is then
     * replaced by the first element of the context list in entity design, which wins because it is
     * applied last. Missing flags parse as false.
     */
    private List<Map<String, Object>> getDesignItems() {
        PropertyEditHelper helper = new PropertyEditHelper();
        List<Map<String, Object>> items = helper.getEntityMeta(this.getView());
        boolean isProFormDesign = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isproformdesign"));
        boolean isEntityDesign = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isEntityDesign"));
        if (items == null) {
            items = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get(CONTEXT);
            if (isProFormDesign) {
                String entityStr = (String) this.getView().getFormShowParameter().getCustomParam("proEntityStr");
                items = SerializationUtils.fromJsonStringToList(entityStr, Map.class);
            }
            if (isEntityDesign) {
                List<Map<String, Object>> context = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam(CONTEXT);
                items = (List<Map<String, Object>>) context.get(0);
            }
        }
        return items;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Re-translates on every change of the expression, so ftranexpr always reflects the
        // current text or its error.
        if (e.getProperty().getName().equalsIgnoreCase(Key_ExpressionText)) {
            String expression = (String) this.getModel().getValue("textareafield");
            String tranExpr = "";
            try {
                tranExpr = tranExpression(expression);
            } catch (FormulaException exp) {
                tranExpr = exp.getCause() != null ? exp.getCause().getMessage() : exp.getMessage();
            } catch (Exception exp) {
                // Any other failure stores a fixed localized message instead of the exception
                // text.
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败。", "FormulaEdit_1", "bos-designer-plugin", new Object[0]);
            }
            this.getModel().setValue(Key_FTranExpr, tranExpr);
        }
    }

    /**
     * Replaces each variable of the expression with its field caption from the cached tree; a
     * blank expression gives "" and an expression without variables is returned unchanged.
     */
    protected String tranExpression(String expression) {
        if (StringUtils.isBlank(expression)) {
            return "";
        }
        String expressionDesc = expression;
        String[] vars = new String[0];
        vars = FormulaEngine.extractVariables(expression);
        if (vars.length == 0 || StringUtils.isBlank(vars[0])) {
            return expressionDesc;
        }
        String json = this.getPageCache().get(FIELD_TREE);
        // With no cached tree, lookups run against an empty node.
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotBlank(json)) {
            rootNode = (TreeNode) SerializationUtils.fromJsonString(json, TreeNode.class);
        }

        List<String> orderVars = new ArrayList<>(10);
        for (String varName : vars) {
            orderVars.add(varName);
        }
        // Longest names first, ties in reverse alphabetical order, so a name contained in a longer
        // one cannot be replaced inside it first. For example "amtx > amt" replaces amtx before
        // amt.
        orderVars.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.length() > o2.length()) {
                    return -1;
                }
                if (o1.length() < o2.length()) {
                    return 1;
                }
                return o2.compareTo(o1);
            }
        });

        // Two phases: variables first become ###1###, ###2###, and so on, and only then become
        // captions, so a caption containing another variable name is not rewritten. For example
        // "amtx > amt" becomes "###1### > ###2###", then the captions.
        Map<String, String> tmpVariables = new HashMap<>(16);
        int i = 1;
        for (String varName : orderVars) {
            String tempVariable = String.format("###%s###", String.valueOf(i));
            String varCaption = varName;
            TreeNode node = rootNode.getTreeNode(varName, 5);
            if (node != null) {
                // Captions drop everything from the last "(", so node text "Amount(amt)" yields
                // "Amount".
                varCaption = node.getText();
                if (varCaption.lastIndexOf("(") != -1) {
                    varCaption = varCaption.substring(0, varCaption.lastIndexOf("("));
                }
            }
            tmpVariables.put(tempVariable, varCaption);
            expressionDesc = expressionDesc.replace(varName, tempVariable);
            i++;
        }
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }

        return expressionDesc;
    }

    @Override
    public void search(final SearchEnterEvent evt) {
        // Filters the cached field tree by the entered text through FieldTreeSearchUtil.
        String searchText = evt.getText();
        TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE),
                TreeNode.class);
        FieldTreeSearchUtil.doSearch(searchText, rootNode, this.getView());
    }

    @Override
    public CheckResultInfo checkConfigAndReturn() {
        // Returns a failed result when the translated text signals a parse error; null means no
        // error was found.
        Object transExpr = this.getModel().getValue(Key_FTranExpr);
        if (transExpr instanceof String) {
            String checkResult = checkTransExpr((String) transExpr);
            if (StringUtils.isNotBlank(checkResult)) {
                ErrorInfo info = new ErrorInfo();
                info.setError(checkResult);
                return new CheckResultInfo(false, info);
            }
        }
        return null;
    }

    /**
     * Recognizes the error text that translation writes into ftranexpr: a lexer "could not match
     * input" message or the localized syntax-error prefix. It returns a localized "adjust the
     * expression" message in that case and null otherwise.
     */
    private String checkTransExpr(String expr) {
        if (StringUtils.isNotBlank(expr) && (expr.contains("Error: could not match input") || expr.startsWith(ResManager.loadKDString("语法错误:", "PreConditionEdit_6", BOS_DESIGNER_PLUGIN, new Object[0])))) {
            return ResManager.loadKDString("表达式配置有误，请调整。", "PreConditionEdit_7", BOS_DESIGNER_PLUGIN, new Object[0]);
        }
        return null;
    }
}
