/*
 * Lets the user choose the fields whose values a rule action clears, from a tree of the current
 * entity's fields. Every check change, removal from the selected list, or load of a saved value
 * runs restoreExpression. That method rebuilds the selected list from the checked leaves and
 * writes them, joined by ":", into the parent view's page cache under "expression", where
 * getOutConfig reads them. The field tree is also cached as JSON under fieldTree so that searches
 * can work on it.
 */
package kd.bos.designer.property.formruleactiontypes;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.PropertyEditHelper;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.rule.IBizRuleEditor;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

/**
 * 清除值插件
 */
public class ClearValuePlugin extends AbstractFormPlugin implements TreeNodeCheckListener, IBizRuleEditor, F7SelectedListRemoveListener, SearchEnterListener {

    private static final long serialVersionUID = -6264470238648123248L;

    private static final String KEY_SELECTEDFIELD = "f7selectedlistap";
    private static final String EXPRESSION = "Expression";
    private static final String FIELD_TREE = "fieldTree";
    private static final String SEARCH_AP = "searchap";

    @Override
    public void registerListener(EventObject e) {
        // The same plugin listens for tree checks, single removals and remove-all from the
        // selected list, and Enter in the search box.
        TreeView tree = (TreeView) this.getView().getControl("TreeViewAp");
        tree.addTreeNodeCheckListener(this);

        F7SelectedList f7SelectedList = (F7SelectedList) this.getView().getControl(KEY_SELECTEDFIELD);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);

        Search searchEdit = (Search) this.getControl(SEARCH_AP);
        searchEdit.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Without context or metaType no tree is built and fieldTree is never cached, so later
        // searches have no tree to use.
        if (this.getView().getFormShowParameter().getCustomParams().get("context") == null
                || this.getView().getFormShowParameter().getCustomParams().get("metaType") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u8bd5\u3002", "ClearValuePlugin_0", "bos-designer-plugin", new Object[0]));
            return;
        }
        List<Map<String, Object>> contextEntitymeata =
                (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParams().get("context");
        PropertyEditHelper helper = new PropertyEditHelper();
        EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
        // Basedata reference properties, multilingual text fields and basedata property fields are
        // kept out of the tree, so they cannot be chosen.
        option.setIncludeBDRefProp(false);
        option.addInvalidClassTypes(MuliLangTextField.class);
        option.addInvalidClassTypes(BasedataPropField.class);
        // When isEntityDesign is the string "true", the tree is scoped to the itemId parameter;
        // otherwise the entity comes from PropertyEditHelper. Parent and child entities are
        // excluded either way.
        boolean isEntityDesign = Boolean
                .parseBoolean((String) this.getView().getFormShowParameter().getCustomParam("isEntityDesign"));
        String itemId = (String) this.getView().getFormShowParameter().getCustomParams().get("itemId");
        if (isEntityDesign) {
            option.setCurrentEntity(itemId);
        } else {
            option.setCurrentEntity(helper.getItemId(this.getView()));
        }
        option.setIncludeParentEntity(false);
        option.setIncludeChildEntity(false);
        TreeNode root = FormTreeBuilder.buildEntityFieldsTree(contextEntitymeata, option);
        TreeView tree = (TreeView) this.getView().getControl("TreeViewAp");
        // 首次加载，展开根节点
        root.setIsOpened(true);
        tree.addNode(root);
        tree.expand(root.getId());

        Object valueOb = this.getView().getFormShowParameter().getCustomParams().get("value");
        if (valueOb != null) {
            Map<String, Object> value = SerializationUtils.fromJsonString((String) valueOb, Map.class);
            if (value.containsKey(EXPRESSION)) {
                String expression = value.get(EXPRESSION).toString();
                // The saved Expression holds ids separated by ":", the same format
                // restoreExpression writes, e.g. "a:b" checks nodes a and b again.
                List<TreeNode> nodes = Arrays.stream(expression.split(":"))
                        .map(id -> findNodeById(root, id))
                        .collect(Collectors.toList());
                tree.checkNodes(nodes);
                // Restoring straight after checking fills the selected list and the parent cache
                // even before the user changes anything.
                restoreExpression();
            }
        }
        this.getPageCache().put(FIELD_TREE, SerializationUtils.toJsonString(root));
    }

    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        restoreExpression();
    }


    /**
     * Accepts any configuration, including one with no fields selected.
     */
    public boolean checkConfig() {
        return true;
    }

    /**
     * 确定时，要取走的配置
     */
    @Override
    public String getOutConfig() {
        IFormView parent = this.getView().getParentView();
        IPageCache cache = parent.getService(IPageCache.class);
        // Returns the JSON map that restoreExpression last wrote, e.g. {"Expression":"a:b"};
        // nothing is stored until restoreExpression has run once.
        return cache.get("expression");
    }

    /**
     * A String param removes that single id; any other param (remove all) unchecks every checked
     * node.
     */
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        Object param = evt.getParam();
        if (param instanceof String) {
            tree.uncheckNode(param.toString());
        } else {
            tree.getTreeState().getCheckedNodeIds().forEach(tree::uncheckNode);
        }
        // Re-syncs the selected list and the cached expression with the tree after the uncheck.
        restoreExpression();
    }


    /**
     * 根据Id找到指定的树节点
     *
     * @param root 根节点
     * @param id   查找Id
     * @return 返回查找到的树节点
     */
    private TreeNode findNodeById(TreeNode root, String id) {
        // Depth-first search that visits each node before its children and returns the first
        // match; an id absent from the tree gives null.
        if (root == null) {
            return null;
        }
        if (root.getId().equals(id)) {
            return root;
        }
        List<TreeNode> children = root.getChildren();
        if (children == null || children.isEmpty()) {
            return null;
        }
        for (TreeNode childNode : children) {
            TreeNode tar = findNodeById(childNode, id);
            if (tar != null) {
                return tar;
            }
        }
        return null;
    }

    /**
     * 将选中的树节点信息回显，并记录缓存记录
     */
    private void restoreExpression() {
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        F7SelectedList f7SelectedList = (F7SelectedList) this.getView().getControl(KEY_SELECTEDFIELD);
        List<Map<String, Object>> checkedNodes = tree.getTreeState().getCheckedNodes();
        // 父节点删除
        checkedNodes.removeIf(item -> Boolean.TRUE.equals(item.get("isParent")) || (item.get("children") != null));
        // The list is cleared and refilled on each call rather than patched, so it always mirrors
        // the current checks.
        f7SelectedList.removeAllItems();
        f7SelectedList.addItems(checkedNodes.stream()
                .map(node -> new ValueTextItem(String.valueOf(node.get("id")), String.valueOf(node.get("text"))))
                .collect(Collectors.toList()));

        IFormView parent = this.getView().getParentView();
        IPageCache cache = parent.getService(IPageCache.class);
        Map<String, Object> map = new HashMap<>();
        // Ids are joined in the order the tree state reports them; no checked leaves give an empty
        // Expression string.
        String result = checkedNodes
                .stream().map(item -> item.get("id").toString()).collect(Collectors.joining(":"));
        map.put(EXPRESSION, result);
        cache.put("expression", SerializationUtils.toJsonString(map));
    }

    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // Searches the tree cached during afterCreateNewData, and FieldTreeSearchUtil receives the
        // view along with it.
        TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(FIELD_TREE), TreeNode.class);
        FieldTreeSearchUtil.doSearch(searchText, rootNode, this.getView());
    }
}
