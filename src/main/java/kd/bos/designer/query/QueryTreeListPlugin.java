/*
 * Drives a tree-plus-list form for choosing or maintaining query-list models, with a tree of
 * business clouds and their apps on the left and a list filtered by the chosen node on the right.
 * intiTree builds a root "-1" with cloud nodes and app nodes beneath it. Disabled apps, apps
 * outside the user's admin range and clouds left with no apps are dropped. buildTreeListFilter and
 * setFilter both narrow the list by the "modeltype" custom parameter and by app ids. The OK
 * button, toolbar items, hyperlinks and close callbacks return the selection to the parent, open
 * the editor form or delete metadata, then refresh the list.
 */
package kd.bos.designer.query;

import com.alibaba.fastjson.JSONArray;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class QueryTreeListPlugin extends StandardTreeListPlugin implements RowClickEventListener, ClickListener {
  private static Log log = LogFactory.getLog(QueryTreeListPlugin.class);
  
  protected static final String BILLISTAP = "billlistap";
  
  protected static final String BTNOK = "btnok";
  
  private static final String BTN_NEW = "btnnew";
  
  private static final String BTN_EDIT = "btnedit";
  
  private static final String BTN_DEL = "btndel";
  
  private static final String NUMBER = "number";
  
  private static final String MODEL_TYPE = "modeltype";
  
  private static final String APP_ID = "bizappid";
  
  private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
  
  /**
   * Turns off the list view's own tree refresh, so tree content comes only from intiTree,
   * refreshNode and the refresh branch of beforeDoOperation.
   */
  public void initialize() {
    super.initialize();
    ((ListView)getView()).setNeedRefreshTree(false);
  }
  
  public void initializeTree(EventObject e) {
    intiTree();
  }
  
  public void initTreeToolbar(EventObject e) {
    // The three tree buttons are hidden here; setBarItemEnable later changes only whether they are
    // enabled, not whether they are visible.
    getView().setVisible(Boolean.valueOf(false), new String[] { "btnnew", "btnedit", "btndel" });
  }
  
  public void registerListener(EventObject e) {
    super.registerListener(e);
    Button btn = (Button)getControl("btnok");
    if (btn != null)
      btn.addClickListener(this); 
  }
  
  /**
   * With isSetAll true, all three buttons get the same state. With false, "new" gets enable and
   * edit/delete get the opposite, so (true, false) enables new and disables edit and delete. The
   * shown code calls it only as (false, true), which disables all three.
   */
  private void setBarItemEnable(boolean enable, boolean isSetAll) {
    if (isSetAll) {
      getView().setEnable(Boolean.valueOf(enable), new String[] { "btnnew", "btnedit", "btndel" });
    } else {
      getView().setEnable(Boolean.valueOf(enable), new String[] { "btnnew" });
      getView().setEnable(Boolean.valueOf(!enable), new String[] { "btnedit", "btndel" });
    } 
  }
  
  /**
   * Returns null when the list has no current row. Otherwise it looks up the entity object whose
   * dentityid equals the row's primary key and returns a map with "id" (the dentityid), "number"
   * and "name". returnData and the "doOpenParent" branch of beforeClick both consume this map.
   */
  public Map<String, Object> getCurrentSelector() {
    Map<String, Object> ret = new HashMap<>();
    ListSelectedRow lsr = ((ListView)getView()).getCurrentSelectedRowInfo();
    if (lsr == null)
      return null; 
    QFilter filter = new QFilter("dentityid", "=", lsr.getPrimaryKeyValue());
    DynamicObject doj = QueryServiceHelper.queryOne("bos_entityobject", "id, dentityid, number, name", new QFilter[] { filter });
    ret.put("id", doj.get("dentityid"));
    ret.put("number", doj.get("number"));
    ret.put("name", doj.get("name"));
    return ret;
  }
  
  /**
   * Node id "-1" (the root) yields null, meaning no app restriction. A node id found in the cloud
   * table yields the ids of that cloud's apps. Any other id is treated as an app, and the filter
   * covers it plus every app whose masterid is that id.
   */
  protected QFilter getModelFilter(String nodeId) {
    QFilter qFilter = null;
    ORM orm = ORM.create();
    boolean isCloud = orm.exists("bos_devportal_bizcloud", nodeId);
    if (nodeId.equals("-1")) {
      qFilter = null;
    } else if (isCloud) {
      JSONArray units = getUnitIdsByCloudId(nodeId);
      qFilter = new QFilter("bizappid", "in", units);
    } else {
      Set<String> appIds = new HashSet<>();
      appIds.add(nodeId);
      Set<String> extendAppIds = getExtendAppIds(appIds);
      appIds.addAll(extendAppIds);
      qFilter = new QFilter("bizappid", "in", appIds);
    } 
    return qFilter;
  }
  
  /**
   * The model-type filter is always applied and is ANDed with the node filter when one exists.
   * Selecting the root therefore shows every matching model type across all apps.
   */
  public void buildTreeListFilter(BuildTreeListFilterEvent nodeEvent) {
    super.buildTreeListFilter(nodeEvent);
    String nodeId = nodeEvent.getNodeId().toString();
    QFilter qFilter = getModelFilter(nodeId);
    QFilter modelFilter = new QFilter("modeltype", "in", getModelFilterContent());
    if (qFilter != null) {
      nodeEvent.addQFilter(modelFilter.and(qFilter));
    } else {
      nodeEvent.addQFilter(modelFilter);
    } 
    nodeEvent.setCancel(true);
  }
  
  /**
   * Every Button click is cancelled after handling, so the default button action never runs here.
   * With no "selectaction" parameter, the raw selected rows of the list are returned. "FieldEdit"
   * goes through returnData, and "doOpenParent" returns the getCurrentSelector map. Any other
   * non-null value returns nothing and leaves the form open.
   */
  public void beforeClick(BeforeClickEvent evt) {
    if (evt.getSource() instanceof Button) {
      Button btn = (Button)evt.getSource();
      String type = (String)getView().getFormShowParameter().getCustomParam("selectaction");
      if (type != null) {
        if ("btnok".equalsIgnoreCase(btn.getKey()) && type.equals("FieldEdit")) {
          returnData();
        } else if ("btnok".equalsIgnoreCase(btn.getKey()) && type.equals("doOpenParent")) {
          getView().returnDataToParent(getCurrentSelector());
          getView().close();
        } 
      } else {
        BillList billList = (BillList)getView().getControl("billlistap");
        getView().returnDataToParent(billList.getSelectedRows());
        getView().close();
      } 
      evt.setCancel(true);
    } else {
      super.beforeClick(evt);
    } 
  }
  
  /**
   * Does nothing when no row is selected, or when the parent's current "value" equals the selected
   * number, so re-picking the same entity sends no update. Otherwise the parent gets a one-element
   * list. It echoes itemId, metaType and propertyName from the show parameters, with value set to
   * the entity's dentityid and alias to its name.
   */
  protected void returnData() {
    Map<String, Object> row = getCurrentSelector();
    if (row == null)
      return; 
    Object oldId = getView().getFormShowParameter().getCustomParams().get("value");
    if (ObjectUtils.nullSafeEquals(oldId, row.get("number")))
      return; 
    List<Map<String, Object>> paras = new ArrayList<>();
    Map<String, Object> para = new HashMap<>();
    para.put("itemId", getView().getFormShowParameter().getCustomParams().get("itemId"));
    para.put("metaType", getView().getFormShowParameter().getCustomParams().get("metaType"));
    para.put("propertyName", getView().getFormShowParameter().getCustomParams().get("propertyName"));
    para.put("value", row.get("id"));
    para.put("alias", row.get("name").toString());
    paras.add(para);
    getView().returnDataToParent(paras);
    getView().close();
  }
  
  /**
   * The root uses id "-1", which getModelFilter, getChildNodes and the refresh branch of
   * beforeDoOperation all test for. The runtime app-name map and the finished tree are stored in
   * the page cache under "appNameMap" and "treenodecache".
   */
  private void intiTree() {
    TreeNode root = new TreeNode();
    root.setText(ResManager.loadKDString("全部", "QueryTreeListPlugin_0", "bos-designer-plugin", new Object[0]));
    root.setParentid("");
    root.setId("-1");
    root.setIsOpened(true);
    List<TreeNode> cloudNodes = getCloudNodes();
    Map<String, ILocaleString> appNameMap = getAppNameMap();
    getPageCache().put("appNameMap", SerializationUtils.toJsonString(appNameMap));
    Iterator<TreeNode> cloudIterator = cloudNodes.iterator();
    Set<String> disabledAppIds = getDisabledAppIds();
    // The admin result decides the app range. When needAdminAppRange is true, only app ids in its
    // list survive getAppNodes; a null list removes every app.
    AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId(), true);
    log.debug("Appid is diabled : {}, needAdminAppRange : {}, rangeApp size : {}", new Object[] { disabledAppIds, Boolean.valueOf(adminAppResult.needAdminAppRange()), (adminAppResult.getAppIds() == null) ? "null" : Integer.valueOf(adminAppResult.getAppIds().size()) });
    // Cloud ids are gathered first so getAppNodes can load all apps for all clouds in a single
    // query.
    List<String> cloudIds = new ArrayList<>(cloudNodes.size());
    for (TreeNode cloudNode : cloudNodes)
      cloudIds.add(cloudNode.getId()); 
    Map<String, List<TreeNode>> appMapNodes = getAppNodes(cloudIds, disabledAppIds, adminAppResult, appNameMap);
    while (cloudIterator.hasNext()) {
      TreeNode cloudNode = cloudIterator.next();
      List<TreeNode> groupNodes = appMapNodes.get(cloudNode.getId());
      // A cloud left with no apps after filtering is removed through the iterator, so it never
      // appears under the root.
      if (groupNodes == null || groupNodes.isEmpty()) {
        cloudIterator.remove();
        continue;
      } 
      addChildNode(cloudNode, groupNodes);
    } 
    root.addChildren(cloudNodes);
    getPageCache().put("treenodecache", SerializationUtils.toJsonString(root));
    getTreeModel().setRoot(root);
    getTreeModel().setCurrentNodeId(root.getId());
    setBarItemEnable(false, true);
  }
  
  /**
   * In "extend" mode the tree holds a single cloud, the one that owns the "refappid" app.
   * Otherwise every cloud is listed except those reported as disabled, each parented to the root
   * "-1".
   */
  private List<TreeNode> getCloudNodes() {
    List<TreeNode> cloudNode = new ArrayList<>();
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    String pageType = (String)formShowParameter.getCustomParam("pagetype");
    if (pageType != null && "extend".equals(pageType)) {
      String refAppId = (String)formShowParameter.getCustomParam("refappid");
      DynamicObject cloudObject = BizCloudServiceHelp.getBizCloudByAppID(refAppId);
      TreeNode node = new TreeNode("-1", cloudObject.getString("id"), cloudObject.getLocaleString("name").getLocaleValue());
      cloudNode.add(node);
    } else {
      DynamicObjectCollection dynamicObjects = BizCloudServiceHelp.getAllBizClouds();
      Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
      log.debug("Cloud is diabled : {}", disabledCloudIds);
      for (DynamicObject dynamicObject : dynamicObjects) {
        if (disabledCloudIds.contains(dynamicObject.getString("id")))
          continue; 
        TreeNode node = new TreeNode();
        node.setId(dynamicObject.getString("id"));
        node.setText(dynamicObject.getString("name"));
        node.setParentid("-1");
        cloudNode.add(node);
      } 
    } 
    return cloudNode;
  }
  
  /**
   * Groups app nodes by cloud id. In "extend" mode each cloud gets just the referenced app.
   * Otherwise apps are loaded for all clouds, extension rows are merged away, and disabled apps
   * are skipped. Apps outside the admin range are also skipped: with the range required and an
   * admin list of [A, B], app C is dropped.
   */
  private Map<String, List<TreeNode>> getAppNodes(List<String> cloudIds, Set<String> disabledAppIds, AdminAppResult adminAppResult, Map<String, ILocaleString> appNameMap) {
    Map<String, List<TreeNode>> appNodeMap = new HashMap<>(cloudIds.size());
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    String pageType = (String)formShowParameter.getCustomParam("pagetype");
    if (pageType != null && "extend".equals(pageType)) {
      String refAppId = (String)formShowParameter.getCustomParam("refappid");
      AppMetadata refAppMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(refAppId, false);
      String refAppName = refAppMeta.getName().getLocaleValue();
      for (String cloudId : cloudIds)
        putAppNode(appNodeMap, cloudId, new TreeNode(cloudId, refAppId, refAppName)); 
    } else {
      DynamicObjectCollection dynamicObjects = BizAppServiceHelp.getAllBizAppsByCloudID(cloudIds);
      dynamicObjects = getMergeAppCollection(dynamicObjects, appNameMap);
      for (DynamicObject dynamicObject : dynamicObjects) {
        String appId = dynamicObject.getString("id");
        boolean adminNotCharge = (adminAppResult.needAdminAppRange() && (adminAppResult.getAppIds() == null || !adminAppResult.getAppIds().contains(appId)));
        if (disabledAppIds.contains(appId) || adminNotCharge)
          continue; 
        TreeNode node = new TreeNode();
        String masterId = dynamicObject.getString("masterid");
        node.setId(appId);
        node.setText(dynamicObject.getString("name"));
        node.setParentid(dynamicObject.getString("bizcloud"));
        // The node data carries the row's masterid.
        node.setData(masterId);
        putAppNode(appNodeMap, dynamicObject.getString("bizcloud"), node);
      } 
    } 
    return appNodeMap;
  }
  
  /**
   * Creates a cloud's list on its first node. Later nodes append to the same list.
   */
  private static void putAppNode(Map<String, List<TreeNode>> appNodeMap, String cloudId, TreeNode node) {
    List<TreeNode> appNodes = appNodeMap.get(cloudId);
    if (appNodes == null)
      appNodes = new ArrayList<>(); 
    appNodes.add(node);
    appNodeMap.put(cloudId, appNodes);
  }
  
  /**
   * Attaches each node in childNodes whose parentid equals pnode's id, first recursing into that
   * node with the same list. App nodes are all parented to their cloud, so the result is cloud to
   * apps, one level deep. It returns pnode so the recursive result can be passed straight to
   * addChild.
   */
  private TreeNode addChildNode(TreeNode pnode, List<TreeNode> childNodes) {
    for (int i = 0; i < childNodes.size(); i++) {
      TreeNode cnode = childNodes.get(i);
      String parentId = cnode.getParentid();
      if (pnode.getId().equals(parentId))
        pnode.addChild(addChildNode(cnode, childNodes)); 
    } 
    return pnode;
  }
  
  /**
   * Children for an expanded node come from getChildNodes, which rebuilds the cloud level for the
   * root and reads every other level from the current tree model.
   */
  public void refreshNode(RefreshNodeEvent e) {
    List<TreeNode> childNodes = getChildNodes(e.getNodeId());
    e.setChildNodes(childNodes);
  }
  
  /**
   * For the root id it repeats intiTree's cloud and app build but does not update the page cache.
   * For any other id it searches the current root's subtree and returns that node's children. It
   * returns null when the node is not found.
   */
  private List<TreeNode> getChildNodes(Object parentId) {
    TreeNode node;
    List<TreeNode> cloudNodes = null;
    if (getTreeModel().getRoot().getId().equals(parentId)) {
      cloudNodes = getCloudNodes();
      Map<String, ILocaleString> appNameMap = getAppNameMap();
      Iterator<TreeNode> cloudIterator = cloudNodes.iterator();
      Set<String> disabledAppIds = getDisabledAppIds();
      AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId(), true);
      log.debug("Appid is diabled : {}, needAdminAppRange : {}, rangeApp size : {}", new Object[] { disabledAppIds, Boolean.valueOf(adminAppResult.needAdminAppRange()), (adminAppResult.getAppIds() == null) ? "null" : Integer.valueOf(adminAppResult.getAppIds().size()) });
      List<String> cloudIds = new ArrayList<>(cloudNodes.size());
      for (TreeNode cloudNode : cloudNodes)
        cloudIds.add(cloudNode.getId()); 
      Map<String, List<TreeNode>> appMapNodes = getAppNodes(cloudIds, disabledAppIds, adminAppResult, appNameMap);
      while (cloudIterator.hasNext()) {
        TreeNode cloudNode = cloudIterator.next();
        List<TreeNode> groupNodes = appMapNodes.get(cloudNode.getId());
        if (groupNodes == null || groupNodes.isEmpty()) {
          cloudIterator.remove();
          continue;
        } 
        addChildNode(cloudNode, groupNodes);
      } 
    } else {
      node = getTreeModel().getRoot().getTreeNode((String)parentId, 20);
      if (node != null)
        return node.getChildren(); 
    } 
    return cloudNodes;
  }
  
  /**
   * Splits the "modeltype" parameter on commas without trimming, so "A,B" gives ["A", "B"] but "A,
   * B" gives ["A", " B"]. A missing or empty parameter falls back to ["QueryListModel"].
   */
  protected JSONArray getModelFilterContent() {
    JSONArray modelFilterContent = new JSONArray();
    String modelType = (String)getView().getFormShowParameter().getCustomParam("modeltype");
    if (modelType != null && !"".equals(modelType)) {
      String[] modelTypes = modelType.split(",");
      for (int i = 0; i < modelTypes.length; i++)
        modelFilterContent.add(modelTypes[i]); 
    } else {
      modelFilterContent.add("QueryListModel");
    } 
    return modelFilterContent;
  }
  
  /**
   * Returns the ids of every app row whose bizcloud is the given cloud, for use against the list's
   * bizappid field.
   */
  protected JSONArray getUnitIdsByCloudId(String bizCloudId) {
    JSONArray unitIds = new JSONArray();
    DynamicObjectCollection dynObjColl = getBizCloudDynamicObjectCollectionByCloudId(bizCloudId);
    for (int i = 0; i < dynObjColl.size(); i++) {
      DynamicObject dynamicObject = (DynamicObject)dynObjColl.get(i);
      String bizAppId = dynamicObject.getString("id");
      unitIds.add(bizAppId);
    } 
    return unitIds;
  }
  
  private DynamicObjectCollection getBizCloudDynamicObjectCollectionByCloudId(String id) {
    QFilter q = new QFilter("bizcloud", "=", id);
    QFilter[] filters = { q };
    String selectFields = "id";
    DynamicObjectCollection dynObjColl = QueryServiceHelper.query("bos_devportal_bizapp", selectFields, filters);
    return dynObjColl;
  }
  
  /**
   * Finds the app row with exactly this id. beforeItemClick treats an empty result as "the current
   * node is not an app", which is the case for the root and for cloud nodes.
   */
  private DynamicObjectCollection getBizCloudDynamicObjectCollectionByAPPId(String id) {
    QFilter q = new QFilter("id", "=", id);
    QFilter[] filters = { q };
    String selectFields = "id";
    DynamicObjectCollection dynObjColl = QueryServiceHelper.query("bos_devportal_bizapp", selectFields, filters);
    return dynObjColl;
  }
  
  /**
   * Only the "refresh" operation is intercepted. It remembers the focused node and rebuilds the
   * model from the root "-1". It then redraws the whole tree, refocuses and expands the old node
   * (or the root if that node is gone) and reloads its list. The operation is cancelled so the
   * default refresh does not run as well.
   */
  public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
    if (evt.getSource() instanceof Refresh && StringUtils.equals("refresh", ((Refresh)evt.getSource()).getOperateKey())) {
      String focusId = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
      getTreeModel().refreshNode("-1");
      TreeNode root = getTreeModel().getRoot();
      getTreeListView().getTreeView().deleteAllNodes();
      getTreeListView().getTreeView().addNode(root);
      TreeNode focusNode = root.getTreeNode(focusId, 20);
      if (focusNode == null)
        focusNode = root; 
      focusNode.setExpend(true);
      getTreeListView().getTreeView().focusNode(focusNode);
      getTreeListView().refreshTreeNode(focusNode.getId(), true);
      evt.setCancel(true);
    } 
  }
  
  /**
   * The model-type filter is always added. Under an admin range, the admin app ids minus
   * extensions of disabled apps become an "in" filter, so [A, B, X] with X extending a disabled
   * app gives [A, B]. An empty or null admin list becomes "in" an empty list, which matches no
   * rows. Without an admin range, disabled apps and their extensions are excluded.
   */
  public void setFilter(SetFilterEvent e) {
    QFilter modelFilter = new QFilter("modeltype", "in", getModelFilterContent());
    List<QFilter> customQFilters = new ArrayList<>();
    customQFilters.add(modelFilter);
    AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId(), true);
    if (adminAppResult.needAdminAppRange()) {
      List<String> adminAppIds = adminAppResult.getAppIds();
      if (!CollectionUtils.isEmpty(adminAppIds)) {
        Set<String> extendAppIds = getExtendAppIds();
        if (!extendAppIds.isEmpty())
          adminAppIds.removeAll(extendAppIds); 
        QFilter adminAppFilter = new QFilter("bizappid", "in", adminAppIds);
        customQFilters.add(adminAppFilter);
      } else {
        QFilter adminFilter = new QFilter("bizappid", "in", Collections.emptyList());
        customQFilters.add(adminFilter);
      } 
    } else {
      Set<String> disableObjIds = getDisabledAppIds();
      QFilter filter = new QFilter("bizappid", "not in", disableObjIds);
      customQFilters.add(filter);
    } 
    e.setCustomQFilters(customQFilters);
  }
  
  /**
   * Returns the apps whose master is a currently disabled app.
   */
  private Set<String> getExtendAppIds() {
    Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
    return getExtendAppIds(disabledAppIds);
  }
  
  /**
   * Adds the extensions of disabled apps to the disabled set itself and returns that set, so
   * callers exclude both the masters and their extensions.
   */
  private Set<String> getDisabledAppIds() {
    Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
    Set<String> extendAppIds = getExtendAppIds(disabledAppIds);
    disabledAppIds.addAll(extendAppIds);
    return disabledAppIds;
  }
  
  /**
   * Queries apps whose masterid is in the given ids and keeps the non-blank ids. It returns an
   * empty set when the query yields null or no rows.
   */
  private Set<String> getExtendAppIds(Set<String> bizAppId) {
    String selectFields = "id";
    QFilter[] filters = { new QFilter("masterid", "in", bizAppId) };
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_devportal_bizapp", selectFields, filters);
    Set<String> extendAppIds = new HashSet<>();
    if (dynamicObjects != null && dynamicObjects.size() > 0)
      for (DynamicObject dynamicObject : dynamicObjects) {
        String id = dynamicObject.getString("id");
        if (StringUtils.isNotBlank(id))
          extendAppIds.add(id);
      }  
    return extendAppIds;
  }
  
  /**
   * "tblnew" is allowed only when the current tree node is an app; otherwise a tip is shown and
   * the item is cancelled. "tbldel" with at least one selected row is cancelled and replaced by a
   * confirmation; the actual delete happens in confirmCallBack. "tbldel" with nothing selected is
   * not intercepted.
   */
  public void beforeItemClick(BeforeItemClickEvent evt) {
    if ("tblnew".equals(evt.getItemKey())) {
      Object currentNodeObj = getTreeModel().getCurrentNodeId();
      if (currentNodeObj != null) {
        String nodeId = currentNodeObj.toString();
        DynamicObjectCollection dynColl = getBizCloudDynamicObjectCollectionByAPPId(nodeId);
        if (dynColl.isEmpty()) {
          getView().showTipNotification(ResManager.loadKDString("请先选择左树业务云下的应用节点。", "QueryTreeListPlugin_1", "bos-designer-plugin", new Object[0]));
          evt.setCancel(true);
        } 
      } else {
        getView().showTipNotification(ResManager.loadKDString("请先选择业务云下的应用节点。", "QueryTreeListPlugin_2", "bos-designer-plugin", new Object[0]));
        evt.setCancel(true);
      } 
    } else if ("tbldel".equals(evt.getItemKey()) && ((IListView)getView()).getSelectedRows().size() > 0) {
      ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteQueryConfig", this);
      getView().showConfirm(ResManager.loadKDString("删除该记录后，将无法恢复，\r\n确定要删除该记录吗？", "QueryTreeListPlugin_3", "bos-designer-plugin", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
      evt.setCancel(true);
    } 
  }
  
  /**
   * After the "new" operation, the query source designer opens in a new main tab with the current
   * node id as currentBizAppId. Its close callback leads to closedCallBack, which reloads the
   * list.
   */
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    if ("new".equals(afterDoOperationEventArgs.getOperateKey())) {
      Object currentNodeObj = getTreeModel().getCurrentNodeId();
      if (currentNodeObj != null) {
        String nodeId = currentNodeObj.toString();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cts_querydynsource");
        showParameter.getCustomParams().put("currentBizAppId", nodeId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "tblnew"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
      } 
    } 
    super.afterDoOperation(afterDoOperationEventArgs);
  }
  
  /**
   * Acts only on the "deleteQueryConfig" callback with a Yes result, and deletes only the focused
   * row's metadata even when more rows are selected. A false "success" shows the returned message.
   * Otherwise the list is refreshed and the selection cleared.
   */
  public void confirmCallBack(MessageBoxClosedEvent evt) {
    super.confirmCallBack(evt);
    if (evt.getCallBackId().equals("deleteQueryConfig") && MessageBoxResult.Yes.equals(evt.getResult())) {
      IListView listView = (IListView)getView();
      String id = (String)listView.getFocusRowPkId();
      Map<String, Object> resultMap = MetadataDao.delFormMetadata(id);
      if (false == ((Boolean)resultMap.get("success")).booleanValue()) {
        getView().showErrorNotification(resultMap.get("message").toString());
      } else {
        IListView iListView = (IListView)getView();
        iListView.refresh();
        iListView.clearSelection();
      } 
    } 
  }
  
  /**
   * Double-clicking a list row does nothing in this plugin.
   */
  public void listRowDoubleClick(ListRowClickEvent evt) {}
  
  /**
   * In forms whose root control key ends with "f7", the default hyperlink handling is kept.
   * Elsewhere it is cancelled and the focused query entity opens in the designer.
   */
  public void billListHyperLinkClick(HyperLinkClickArgs evt) {
    IListView listView = (IListView)getView();
    if (!listView.getRootControl().getKey().endsWith("f7")) {
      evt.setCancel(true);
      String queryEntityId = (String)listView.getFocusRowPkId();
      openPage(queryEntityId);
    } 
  }
  
  /**
   * Any child form closing triggers a reload of the list from its first page.
   */
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    refreshBillList();
  }
  
  /**
   * The page index is reset to 0 before refreshing, so the list restarts at the first page.
   */
  public void refreshBillList() {
    BillList billList = (BillList)getControl("billlistap");
    billList.getEntryState().setCurrentPageIndex(0);
    billList.refresh();
  }
  
  /**
   * Opens the designer in edit mode for an existing query entity. It passes the entity's number
   * and id and the app and unit ids resolved by getBizAppMap.
   */
  private void openPage(String queryEntityId) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("cts_querydynsource");
    showParameter.setStatus(OperationStatus.EDIT);
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    String queryEntityNumber = MetadataDao.getNumberById(queryEntityId);
    showParameter.setCustomParam("queryEntityNumber", queryEntityNumber);
    showParameter.setCustomParam("queryEntityId", queryEntityId);
    Map<String, String> appMap = getBizAppMap(queryEntityId);
    showParameter.setCustomParam("currentBizAppId", appMap.get("appId"));
    showParameter.setCustomParam("currentUnitId", appMap.get("unitId"));
    getView().showForm(showParameter);
  }
  
  /**
   * Reads the form's app id and, through a left join, its business-unit relation. Only the first
   * row is used, and unitId is null when there is no relation row. With no matching form the map
   * is empty, so openPage passes null for both ids. A SQLException is rethrown as a KDException
   * carrying its message.
   */
  private Map<String, String> getBizAppMap(String queryEntityId) {
    String sql = "select a.FBIZAPPID,b.FBIZUNITID from t_meta_formdesign a left join t_meta_bizunitrelform b on a.FBIZAPPID = b.FBIZAPPID and a.fid = b.fformid where a.FID = ?";
    SqlParameter[] params = new SqlParameter[1];
    params[0] = new SqlParameter(":FID", 12, queryEntityId);
    ResultSetHandler<Object> callBackHanlder = rs -> {
        Map<String, String> bizUnitMap = new HashMap<>();
        try {
          if (rs.next()) {
            bizUnitMap.put("appId", rs.getString(1));
            bizUnitMap.put("unitId", rs.getString(2));
          } 
          return bizUnitMap;
        } catch (SQLException e) {
          throw new KDException((Throwable)e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", new Object[] { e.getMessage() }) });
        } 
      };
    return (Map)DB.query(DBRoute.meta, sql, params, callBackHanlder);
  }
  
  // Keeps only master apps; an extended master app takes its runtime name when one is known.
  private DynamicObjectCollection getMergeAppCollection(DynamicObjectCollection dynamicObjects, Map<String, ILocaleString> appNameMap) {
    DynamicObjectCollection appCollection = new DynamicObjectCollection();
    // First pass: collect every masterid referenced by some row, which is the set of apps that
    // have extensions.
    Set<String> appExtends = new HashSet<>();
    String masterId;
    for (DynamicObject dynObj : dynamicObjects) {
      masterId = dynObj.getString("masterid");
      if (!kd.bos.util.StringUtils.isEmpty(masterId))
        appExtends.add(masterId); 
    } 
    // Second pass: extension rows are skipped. For rows A (no master) and B (master A), the output
    // holds only A. A's name is replaced in place by appNameMap's entry under A's number, when
    // that entry exists.
    for (DynamicObject dynObj : dynamicObjects) {
      masterId = dynObj.getString("masterid");
      if (!kd.bos.util.StringUtils.isEmpty(masterId))
        continue; 
      String appId = dynObj.getString("id");
      String number = dynObj.getString("number");
      if (appExtends.contains(appId) && appNameMap != null && !appNameMap.isEmpty()) {
        ILocaleString name = appNameMap.get(number);
        if (name != null)
          dynObj.set("name", name); 
      } 
      appCollection.add(dynObj);
    } 
    return appCollection;
  }
  
  /**
   * Builds one locale string per runtime app id, filling in one locale value per row. Two rows for
   * the same app in different locales give a single entry holding both names. Rows with a blank
   * name are skipped, so an app whose names are all blank has no entry.
   */
  private static Map<String, ILocaleString> getAppNameMap() {
    StringBuilder sb = new StringBuilder("select a.fappid ,b.fname, b.flocaleid from t_meta_appruntime a join t_meta_appruntime_l b on a.fappid = b.fappid ");
    return (Map<String, ILocaleString>)DB.query(DBRoute.meta, sb.toString(), new ResultSetHandler<Map<String, ILocaleString>>() {
          public Map<String, ILocaleString> handle(ResultSet rs) throws SQLException {
            Map<String, ILocaleString> map = new HashMap<>(16);
            while (rs.next()) {
              String appId = rs.getString("fappid");
              String name = rs.getString("fname");
              if (StringUtils.isNotBlank(name)) {
                String localeid = rs.getString("flocaleid");
                ILocaleString localeString = map.get(appId);
                if (localeString == null) {
                  localeString = (ILocaleString)new LocaleString();
                  map.put(appId, localeString);
                } 
                localeString.put(localeid, name);
              } 
            } 
            return map;
          }
        });
  }
}
