/*
 * Builds the tree beside the limit-scheme list and filters the list by the selected node. The tree
 * has a root node ("全部", meaning all), then business clouds, then each cloud's type-"0" apps, with
 * app names localized through a direct query of the meta tables. Selecting a cloud shows the
 * schemes whose entity belongs to any app of that cloud. Selecting an app shows schemes for that
 * app and for apps whose master it is. When a new scheme is created from a non-root node, the node
 * id is passed on as treeRootNodeId for LimitSchemePlugin to narrow its entity lookup.
 */
package kd.bos.designer;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.lang.Lang;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

public class LimitSchemeTreePlugin extends StandardTreeListPlugin
{
    /**
     * Entity name used to tell whether a node id is a cloud or an app.
     */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    @Override
    public void initializeTree(EventObject e)
    {
        intiTree();
    }

    private void intiTree()
    {
        // The root has id "0" and an empty parent. It is made current at the end, so the list
        // starts unfiltered, because buildTreeListFilter adds nothing for the root.
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "AbstractEntityTreePlugin_0","bos-designer-plugin", new Object[0]));
        root.setParentid("");
        root.setId("0");
        root.setIsOpened(Boolean.valueOf(true));
        this.getTreeListView().getTreeView().focusNode(root);
        root.addChildren(getAllCloudAndAPP());
        getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
    }

    public void initTreeToolbar(EventObject e)
    {
        // Hides the tree toolbar's new, edit and delete buttons, so nodes cannot be edited from
        // this list.
        this.getView().setVisible(Boolean.valueOf(false), new String[] { "btnnew", "btnedit", "btndel"});
    }

    @Override
    public void refreshNode(RefreshNodeEvent e){
        // Refreshing the root rebuilds the whole cloud and app hierarchy.
        if (this.getTreeModel().getRoot().getId().equals(e.getNodeId())) {
            e.setChildNodes(getAllCloudAndAPP());
        } else {
            // Any other node is searched up to depth 20, and its id is passed as a cloud id to
            // rebuild its children.
            TreeNode node = this.getTreeModel().getRoot().getTreeNode(String.valueOf(e.getNodeId()), 20);
            if (node != null) {
                List<String> cloudIds = new ArrayList(2);
                cloudIds.add(node.getId());
                List<TreeNode> appNodes = getAppNodesByCloudId(cloudIds);
                e.setChildNodes(appNodes);
            }
        }
    }

    public void beforeShowBill(BeforeShowBillFormEvent e)
    {
        // Only a new bill gets the parameter. compareTo returning non-zero means the current node
        // is not the root, so creating from the root passes nothing.
        if (e.getParameter().getStatus() == OperationStatus.ADDNEW) {
            Object currNodeId = this.getTreeModel().getCurrentNodeId();
            if ((currNodeId != null) && (currNodeId.toString().compareTo(this.getTreeModel().getRoot().getId()) != 0)) {
                e.getParameter().setCustomParam("treeRootNodeId", currNodeId);
            }
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {
        String nodeId = nodeEvent.getNodeId().toString();
        ORM orm = ORM.create();
        QFilter qFilter = null;
        // The root adds no filter, so every scheme is listed.
        if (StringUtils.equals(this.getTreeModel().getRoot().getId(), nodeId)){
            return;
        }
        // Cloud ids and app ids share one filter field: a cloud maps to all of its apps' primary
        // keys, and an app maps to itself plus the apps it is master of.
        boolean isCloud = orm.exists(BOS_DEVPORTAL_BIZCLOUD, nodeId);
        if (isCloud){
            List<String> cloudIds = new ArrayList(2);
            cloudIds.add(nodeId);
            DynamicObjectCollection allBizAppsByCloudID = BizAppServiceHelp.getAllBizAppsByCloudID(cloudIds);
            List<Object> ids = new ArrayList(allBizAppsByCloudID.size());
            for (DynamicObject dynamicObject : allBizAppsByCloudID) {
                ids.add(dynamicObject.getPkValue());
            }
            qFilter = new QFilter("entitynumber.bizappid", "in", ids);
        } else {
            List<Object> appIds = this.geAllAppIdsByAppId(nodeId);
            qFilter = new QFilter("entitynumber.bizappid", "in", appIds);
        }
        nodeEvent.addQFilter(qFilter);
    }

    private List<TreeNode> getAllCloudAndAPP(){
        DynamicObjectCollection allBizClouds = BizCloudServiceHelp.getAllBizClouds();
        List<TreeNode> cloudNodes= new ArrayList(allBizClouds.size());
        for (DynamicObject dynamicObject : allBizClouds) {
            TreeNode node = new TreeNode();
            node.setId(dynamicObject.getString("id"));
            node.setText(dynamicObject.getString("name"));
            // Cloud nodes carry parent id "-1", but they are attached to the root by addChildren
            // in intiTree, not by that id.
            node.setParentid("-1");
            cloudNodes.add(node);
        }
        List<String> cloudIds= new ArrayList(cloudNodes.size());
        for (TreeNode treeNode : cloudNodes){
            cloudIds.add(treeNode.getId());
        }
        // One query returns the apps of all clouds; each cloud then takes the apps whose parent id
        // equals its own id.
        List<TreeNode> appNodes = getAppNodesByCloudId(cloudIds);
        for (TreeNode treeNode : cloudNodes) {
            addChildNode(treeNode, appNodes);
        }
        return cloudNodes;
    }

    /**
     * Scans the full list for nodes whose parent id matches pnode. Each match has its own children
     * attached recursively before it is added, so nesting follows the parent ids as deep as they
     * go.
     */
    private TreeNode addChildNode(TreeNode pnode, List<TreeNode> childNodes){
        for (int i = 0; i < childNodes.size(); i++) {
            TreeNode cnode = childNodes.get(i);
            String parentId = cnode.getParentid();
            if(pnode.getId().equals(parentId)){
                pnode.addChild(addChildNode(cnode,childNodes));
            }
        }
        return pnode;
    }

    private List<TreeNode> getAppNodesByCloudId(List<String> cloudIds){
        // Ids of every app, not only the requested clouds' apps, are collected for the
        // localized-name lookup.
        List<String> appIds = new ArrayList<String>(10);
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        for (DynamicObject app : allBizApps) {
            appIds.add(app.getString("id"));
        }
        Map<String, Map<String, Object>> dictionaries = getDictionaries(appIds);
        DynamicObjectCollection allBizAppsByCloudID = BizAppServiceHelp.getAllBizAppsByCloudID(cloudIds);
        List<TreeNode> appNodes = new ArrayList(allBizAppsByCloudID.size());
        for (DynamicObject dynamicObject : allBizAppsByCloudID) {
            String name = dynamicObject.getString("name");
            String type = dynamicObject.getString("type");
            // Only apps of type "0" become nodes; all others are skipped.
            if ("0".equals(type)) {
                TreeNode node = new TreeNode();
                String nodeId = dynamicObject.getString("id");
                // prefer the localized app name when one exists
                for (Map.Entry<String,Map<String,Object>> map : dictionaries.entrySet()) {
                    // With no localized row, the name from the app record is kept. A row whose
                    // fname is null replaces the name with null.
                    if (nodeId.equals(map.getKey())){
                        name = (String) map.getValue().get("name");
                    }
                }
                node.setId(nodeId);
                node.setText(name);
                // The bizcloud value is the parent id that addChildNode matches against cloud node
                // ids.
                node.setParentid(dynamicObject.getString("bizcloud"));
                appNodes.add(node);
            }
        }
        return appNodes;
    }

    // localized name and description of each app in the current language, keyed by app id
    private Map<String, Map<String, Object>> getDictionaries(List<String> appIds){
        // Because flocaleid is tested in the WHERE clause, apps with no row for the current
        // language return nothing and keep their default name.
        String sql = "select b.fid, d.fname, d.fdescription from t_meta_bizapp b left join t_meta_appruntime_l d on b.fnumber = d.fappid where b.fid in (%s) and d.flocaleid = '%s'";
        // The ids and the current language are spliced into the SQL text by String.format. An
        // empty id list yields null, which is formatted as "in (null)".
        sql = java.lang.String.format(sql, changeSetToSqlStr(appIds),Lang.get().toString());
        Map<String, Map<String, Object>> rs = DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<String, Map<String, Object>>>() {
            @Override
            public Map<String, Map<String, Object>> handle(ResultSet resultSet) throws Exception {
                // A later row with the same id replaces the earlier map entry.
                Map<String, Map<String, Object>> rs = new HashMap(16);
                while (resultSet.next()) {
                    Map<String, Object> map = new HashMap(16);
                    String id = resultSet.getString(1);
                    map.put("name", resultSet.getString(2));
                    map.put("description", resultSet.getString(3));
                    rs.put(id, map);
                }
                return rs;
            }
        });
        return rs;
    }

    /**
     * Joins values into a quoted, comma-separated list: ["a", "b"] becomes "'a','b'". Null items
     * and empty strings are skipped, and null is returned when nothing remains.
     */
    private static String changeSetToSqlStr(List<String> set) {
        if (set == null || set.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item == null) {
                continue;
            }
            String val = null;
            if (item instanceof String) {
                val = item.toString();
            } else if (item instanceof Map.Entry) {
                Object tVal = ((Map.Entry) item).getValue();
                val = tVal == null ? null : tVal.toString();
            }
            if (StringUtils.isNotEmpty(val)) {
                sb.append('\'').append(val).append("',");
            }
        }
        String str = sb.toString();
        if (str.length() > 0) {
            // Drops the trailing comma left by the last item.
            return str.substring(0, str.length() - 1);
        }
        return null;
    }

    /**
     * Same logic as the helper in LimitSchemePlugin: for app A whose cloud holds B (masterid A)
     * and C (masterid X), the result is [B, A].
     */
    private List<Object> geAllAppIdsByAppId(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp", "id, bizcloud");
        DynamicObject bizcloud = app.getDynamicObject("bizcloud");
        String cloudId = bizcloud.getString("id");
        DynamicObjectCollection appList = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
        List<Object> appIds = new ArrayList<>(appList.size());
        for (DynamicObject obj : appList) {
            String bizAppId = obj.getString("id");
            String tMasterId = obj.getString("masterid");
            if (StringUtils.equals(appId,tMasterId)){
                appIds.add(bizAppId);
            }
        }
        appIds.add(appId);
        return appIds;
    }
}
