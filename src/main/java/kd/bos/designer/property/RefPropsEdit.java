/*
 * Lets a designer user pick which properties of a referenced basedata entity a field brings along.
 * The picked properties are shown in the "ftargetprops" grid, and on OK they go back to the parent
 * view as a list of {"_Type_": "RefProp", "Name": id} maps. afterCreateNewData builds a tree of
 * the referenced entity's fields and seeds the page cache, and the tree check, search, remove and
 * OK handlers all rebuild their state from it. The cache holds the serialized tree ("FieldTree"),
 * the checked ids ("checkNodes"), the ids checked in this session with their texts ("addNodes"),
 * the entity number and the quantity limit. On OK, the checks may open a confirmation suggesting
 * related precision fields, and confirmCallBack then either adds them or returns the data.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.ParentBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.filter.CustomBaseDataFilterColumnAp;
import kd.bos.metadata.treebuilder.EntityFieldTreeBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.util.CollectionUtils;

/**
 * Form plugin that serves as click, grid row, tree check and search listener for one edit dialog.
 * No instance fields are kept, so every handler reloads what it needs from the page cache or the
 * form show parameter.
 */
public class RefPropsEdit extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener, SearchEnterListener {
   private static final String F_TARGET_PROPS = "ftargetprops";
   private static final String FIELD_TREE = "FieldTree";
   /**
    * Page-cache key for the JSON list of checked node ids. Ids are added on tree checks and on
    * accepted suggestions, and removed on unchecks and row removal.
    */
   private static final String CHECK_NODES = "checkNodes";
   /**
    * Page-cache key for a JSON map from node id to display text, holding only nodes checked during
    * this session. isShowConfirm reads it to decide which related fields to suggest.
    */
   private static final String CURRENT_ADD_NODES = "addNodes";
   private static final String FTNAME = "ftname";
   private static final String SEARCH_AP = "searchap";
   private static final String FIELDTREE = "fieldtree";
   /**
    * Page-cache key that disables the quantity limit when its value is "false".
    */
   private static final String VERIFY_REF_QUANTITY = "verifyRefQuantity";
   /**
    * Page-cache key holding the limit once it is resolved, so the distributed cache is read at
    * most once per page.
    */
   private static final String REF_MAX_QUANTITY = "refMaxQuantity";
   private static final String CURRENCY = "currency";
   private static final String UNIT = "unit";
   public static final String BASEREFSET = "baserefset";

   public void initialize() {
      this.addClickListeners(new String[]{"btnok", "btnremove"});
      EntryGrid grid = (EntryGrid)this.getControl("ftargetprops");
      grid.addRowClickListener(this);
      TreeView fieldtree = (TreeView)this.getView().getControl("fieldtree");
      fieldtree.addTreeNodeCheckListener(this);
      Search searchEdit = (Search)this.getControl("searchap");
      searchEdit.addEnterListener(this);
   }

   /**
    * Reads the field under edit from the "context" custom parameter and resolves the entity it
    * references. It builds the field tree, checks the nodes named in the "value" parameter, fills
    * the grid, and writes the cache entries that the other handlers depend on.
    */
   public void afterCreateNewData(EventObject e) {
      List<Map<String, Object>> item = (List)this.getView().getFormShowParameter().getCustomParam("context");
      if(item != null && !item.isEmpty()) {
         Object obj = item.get(0);
         List fldlist;
         // The first context element is either the list of serialized field maps or itself a field
         // map. In the second case the context list is the field list, and its first map describes
         // the field.
         if(obj instanceof List) {
            fldlist = (List)item.get(0);
         } else {
            fldlist = item;
         }

         String modelType = this.getModelType();
         IFormTemplate template = FormTemplateFactory.createTemplate(modelType);
         // The template for the model type, which defaults to "DynamicFormModel", turns the
         // field's map back into a designer object. The instanceof chain then picks where its base
         // entity id comes from.
         Object ctrl = template.deserializeFromMap((Map)fldlist.get(0), null);
         String entityId = "";
         if(ctrl instanceof CustomBaseDataFilterColumnAp) {
            entityId = ((CustomBaseDataFilterColumnAp)ctrl).getBaseEntityId();
         } else if(ctrl instanceof MulBasedataField) {
            entityId = ((MulBasedataField)ctrl).getBaseEntityId();
         } else if(ctrl instanceof ParentBasedataField) {
            List listCustData = (List)item.get(1);
            Iterator iterator = listCustData.iterator();

            // the first BaseEntity entry provides the referenced entity id
            while(iterator.hasNext()) {
               Map map = (Map)iterator.next();
               String type = (String)map.get("_Type_");
               if("BaseEntity".equals(type)) {
                  entityId = (String)map.get("Id");
                  break;
               }
            }
         } else if(ctrl instanceof IBasedataField) {
            entityId = ((IBasedataField)ctrl).getBaseEntityId();
         }

         // With no resolvable entity the method returns before anything is put in the page cache,
         // so the tree and grid stay empty.
         if(StringUtils.isBlank(entityId)) {
            return;
         }

         EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
         if(entityMetadata == null) {
            return;
         }

         // fullTree is built before the three later option setters run, so it is built with only
         // the master-props and BasedataPropField settings. It serves only as a fallback for
         // resolving row names that the reference tree lacks.
         EntityFieldTreeBuildOption option = new EntityFieldTreeBuildOption();
         option.setIncludeAllMasterProps(true);
         option.addInvalidClassTypes(BasedataPropField.class);
         TreeNode fullTree = FormTreeBuilder.buildEntityFieldsTree(entityMetadata, option);
         option.setIncludeBDPropPK(true);
         option.setSpecialTreatmentMulBDProp(true);
         option.setTestIncludeFiledNumber(true);
         // The entity number of the master id is cached as "entityNumber" and later read by
         // isShowConfirm to load the runtime entity type.
         String number = MetadataDao.getNumberById(MetadataDao.getMasterId(entityId));
         this.getPageCache().put("entityNumber", number);
         TreeNode root = FormTreeBuilder.buildRefEntityTree(number, option);
         ArrayList childrenId = new ArrayList(root.getChildren().size());
         Iterator childIterator = root.getChildren().iterator();

         TreeNode node;
         while(childIterator.hasNext()) {
            node = (TreeNode)childIterator.next();
            childrenId.add(node);
         }

         // Each direct child of the root is given the root's id as its parent id before the root
         // is added to the view.
         childIterator = childrenId.iterator();

         while(childIterator.hasNext()) {
            node = (TreeNode)childIterator.next();
            node.setParentid(root.getId());
         }

         TreeView tree = (TreeView)this.getView().getControl("FieldTree");
         tree.addNode(root);
         Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
         // A missing or blank "value" becomes an empty list, so the tree shows nothing checked and
         // the grid stays empty.
         if(value == null || StringUtils.isBlank(value)) {
            value = new ArrayList();
         }

         List refProps = (List)value;
         Set baseRef = this.initBaseRefProps();
         ArrayList checkNodeIds = new ArrayList();
         ArrayList checkNodes = new ArrayList();
         Iterator refPropIterator = refProps.iterator();

         while(refPropIterator.hasNext()) {
            Map refprop = (Map)refPropIterator.next();
            String nodeId = (String)refprop.get("Name");
            if(nodeId != null) {
               // Every non-null name goes into checkNodeIds even if no tree node matches it, so
               // the cached count used by the quantity check includes such names.
               checkNodeIds.add(nodeId);
               TreeNode treeNode = root.getTreeNode(nodeId, 16);
               if(treeNode != null) {
                  // Names that come from the base field's definition are disabled in the tree,
                  // which keeps the user from unchecking them here.
                  if(baseRef != null && baseRef.contains(nodeId)) {
                     treeNode.setDisabled(true);
                  }

                  checkNodes.add(treeNode);
               }
            }
         }

         tree.checkNodes(checkNodes);
         this.getPageCache().put("FieldTree", SerializationUtils.toJsonString(root));
         this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(checkNodeIds));
         IDataModel model = this.getModel();
         // The grid is rebuilt from "value" in its order. A name found in neither tree gets no row
         // but stays in "checkNodes", so the grid can hold fewer rows than the cached count.
         model.deleteEntryData("ftargetprops");
         Iterator rowIterator = refProps.iterator();

         while(rowIterator.hasNext()) {
            Map refProp = (Map)rowIterator.next();
            String name = (String)refProp.get("Name");
            TreeNode refNode = root.getTreeNode(name, 16);
            if(refNode == null) {
               refNode = fullTree.getTreeNode(name, 16);
            }

            if(refNode != null) {
               int rowindex = model.createNewEntryRow("ftargetprops");
               model.setValue("ftname", refNode.getId(), rowindex);
               model.setValue("ftdisplayname", refNode.getText(), rowindex);
            }
         }

         int refMaxQuantity = this.getRefMaxQuantity();
         // If the saved references already exceed the limit, the check is switched off for this
         // page. For example, with a limit of 50 and 60 saved references, later checks and OK are
         // not blocked by the count.
         if(refProps.size() > refMaxQuantity) {
            this.getPageCache().put("verifyRefQuantity", "false");
         }

         this.getPageCache().put("refMaxQuantity", String.valueOf(refMaxQuantity));
         HashMap prop = new HashMap(1);
         // Sets the "disableBatchCheck" property on the tree control's metadata.
         prop.put("disableBatchCheck", Boolean.valueOf(true));
         this.getView().updateControlMetadata("fieldtree", prop);
      }
   }

   /**
    * Returns the reference names that belong to the base definition of the field. This applies
    * only when the field's ISV is in a fixed list and differs from the ISV of the entity being
    * edited. Otherwise the result is an empty set.
    */
   private Set<String> initBaseRefProps() {
      Set props = new HashSet(16);
      List item = (List)this.getView().getFormShowParameter().getCustomParam("context");
      String itemId = (String)this.getView().getFormShowParameter().getCustomParam("itemId");
      // The main entity id is the "Id" of the first map in the context's custom data list, and the
      // field is looked up there by the "itemId" parameter.
      List listCustData = (List)item.get(1);
      String mainEntityId = (String)((Map)listCustData.get(0)).get("Id");
      EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(mainEntityId, MetaCategory.Entity);
      if(entityMetadata != null) {
         Field field = entityMetadata.getFieldById(itemId);
         if(field != null) {
            List isvList = Arrays.asList(new String[]{"kingdee", "kdxk", "test", "kdtest"});
            if(isvList.contains(field.getIsv()) && !StringUtils.equals(field.getIsv(), entityMetadata.getIsv())) {
               props = ExtensibleDao.getBasePropIds(this.getPageCache(), MetaCategory.Entity, mainEntityId, itemId, "RefProps");
            }
         }
      }

      return (Set)props;
   }

   /**
    * Single clicks need no handling. Rows are removed by double click or the remove button.
    */
   public void entryRowClick(RowClickEvent evt) {
   }

   /**
    * A double click on the grid removes the currently selected rows, just like the remove button.
    */
   public void entryRowDoubleClick(RowClickEvent evt) {
      Control source = (Control)evt.getSource();
      if("ftargetprops".equals(source.getKey())) {
         this.delete();
      }

   }

   public void click(EventObject evt) {
      String key = ((Control)evt.getSource()).getKey();
      if("btnremove".equals(key)) {
         this.delete();
      } else if("btnok".equals(key)) {
         this.returnData();
      }

   }

   /**
    * Keeps the grid and the cached id lists in step with one tree check or uncheck. The tree is
    * deserialized from the cache on each event, so it reflects afterCreateNewData's tree and not
    * any search filtering.
    */
   public void treeNodeCheck(TreeNodeCheckEvent evt) {
      TreeNode root = (TreeNode)SerializationUtils.fromJsonString((String)this.getPageCache().get("FieldTree"), TreeNode.class);
      TreeView tree = (TreeView)this.getView().getControl("FieldTree");
      List checkNodes = (List)SerializationUtils.fromJsonString((String)this.getPageCache().get("checkNodes"), List.class);
      Map addNodes = null;
      String addNodeStr = this.getPageCache().get("addNodes");
      if(StringUtils.isNotBlank(addNodeStr)) {
         addNodes = (Map)SerializationUtils.fromJsonString(addNodeStr, Map.class);
      }

      Object nodeId = evt.getNodeId();
      if(nodeId == null || StringUtils.isBlank(nodeId.toString())) {
         return;
      }

      IDataModel model = this.getModel();
      // Model changes are made between beginInit and endInit, and the grid is refreshed explicitly
      // with updateView at the end. Each early return calls endInit first for the same reason.
      model.beginInit();
      TreeNode node = root.getTreeNode(nodeId.toString(), 16);
      if(evt.getChecked()) {
         List<TreeNode> currCheckNodes = new ArrayList<>(2);
         // Only leaf nodes are taken. Checking a node that has children, or one absent from the
         // cached tree, changes nothing. That return happens after beginInit, so endInit is called
         // first.
         if(node == null || node.getChildren() != null) {
            model.endInit();
            return;
         }

         currCheckNodes.add(node);
         // The count is the cached ids plus the new node. For example, with 50 ids cached and a
         // limit of 50, the total is 51, so the node is unchecked again and nothing is cached.
         int length = currCheckNodes.size() + checkNodes.size();
         boolean flag = this.refQuantityExceedsLimit(length, false);
         if(flag) {
            List treeNode = (List)currCheckNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
            tree.uncheckNodes(treeNode);
            model.endInit();
            return;
         }

         Iterator iterator = currCheckNodes.iterator();

         while(iterator.hasNext()) {
            TreeNode checkNode = (TreeNode)iterator.next();
            int row = model.createNewEntryRow("ftargetprops");
            model.setValue("ftname", checkNode.getId(), row);
            model.setValue("ftdisplayname", checkNode.getText(), row);
         }

         checkNodes.add(nodeId.toString());
         if(addNodes == null) {
            addNodes = new HashMap(10);
         }

         addNodes.put(node.getId(), node.getText());
      } else {
         // Rows are scanned from the end, so deleting a row does not shift the indexes still to be
         // visited, and every row carrying that id is removed.
         for(int i = model.getEntryRowCount("ftargetprops") - 1; i >= 0; --i) {
            if(nodeId.toString().equals(model.getValue("ftname", i))) {
               model.deleteEntryRows("ftargetprops", new int[]{i});
            }
         }

         checkNodes.remove(nodeId.toString());
         if(addNodes != null) {
            // An unchecked node is dropped from "addNodes", so it no longer triggers a suggestion
            // on OK.
            addNodes.remove(node.getId());
         }
      }

      model.endInit();
      this.getView().updateView("ftargetprops");
      this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(checkNodes));
      if(addNodes != null) {
         this.getPageCache().put("addNodes", SerializationUtils.toJsonString(addNodes));
      }

   }

   /**
    * Validates the selection, then returns it to the parent and closes the dialog. The checks are
    * skipped when "isCancel" is "true", which confirmCallBack sets when the user declines the
    * suggestion.
    */
   protected void returnData() {
      DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("ftargetprops");
      if(!StringUtils.equals("true", this.getView().getPageCache().get("isCancel"))) {
         // The limit is checked against the grid row count rather than the cached ids. On failure
         // the dialog stays open with an error.
         boolean exceedsLimit = this.refQuantityExceedsLimit(entryEntity.size(), false);
         if(exceedsLimit) {
            return;
         }

         // When a confirmation is shown, returning is deferred to confirmCallBack. When related
         // nodes are added silently, the loop below already sees the rows they created.
         boolean showConfirm = this.isShowConfirm();
         if(showConfirm) {
            return;
         }
      }

      HashMap para = new HashMap();
      ArrayList fieldList = new ArrayList();
      Iterator iterator = this.getModel().getEntryEntity("ftargetprops").iterator();

      while(iterator.hasNext()) {
         DynamicObject field = (DynamicObject)iterator.next();
         HashMap fMap = new HashMap();
         fMap.put("_Type_", "RefProp");
         fMap.put("Name", field.get("ftname"));
         fieldList.add(fMap);
      }

      // The result carries the names both as a JSON string under "RefProps" and as a list under
      // "value". itemId, metaType and propertyName are passed through unchanged from the show
      // parameters.
      para.put("RefProps", SerializationUtils.toJsonString(fieldList));
      ArrayList paras = new ArrayList();
      para.put("itemId", this.getView().getFormShowParameter().getCustomParams().get("itemId"));
      para.put("metaType", this.getView().getFormShowParameter().getCustomParams().get("metaType"));
      para.put("propertyName", this.getView().getFormShowParameter().getCustomParams().get("propertyName"));
      para.put("value", fieldList);
      paras.add(para);
      this.getView().returnDataToParent(paras);
      this.getView().close();
   }

   /**
    * Removes the selected grid rows and unchecks their nodes, keeping "checkNodes" and "addNodes"
    * consistent. If any selected row belongs to the base definition, the whole removal is refused
    * with a tip.
    */
   private void delete() {
      AbstractGrid grid = (AbstractGrid)this.getView().getControl("ftargetprops");
      int[] rows = grid.getEntryState().getSelectedRows();
      if(rows != null && rows.length != 0) {
         Set nameSet = this.initBaseRefProps();
         if(!nameSet.isEmpty()) {
            for(int row : rows) {
               String name = (String)this.getModel().getValue("ftname", row);
               if(nameSet.contains(name)) {
                  this.getView().showTipNotification(ResManager.loadKDString("扩展单仅能删除本单添加引用。", "RefPropsEdit_2", "bos-designer-plugin", new Object[0]));
                  return;
               }
            }
         }

         IDataModel model = this.getModel();
         ArrayList nodeIds = new ArrayList();
         for(int row : rows) {
            // Negative indexes are left out of the unchecked ids, but the full selection array is
            // still passed to deleteEntryRows.
            if(row >= 0) {
               nodeIds.add((String)model.getValue("ftname", row));
            }
         }

         model.deleteEntryRows("ftargetprops", rows);
         TreeView tree = (TreeView)this.getView().getControl("FieldTree");
         tree.uncheckNodes(nodeIds);
         List checkNodes = (List)SerializationUtils.fromJsonString((String)this.getPageCache().get("checkNodes"), List.class);
         // removeAll drops every occurrence of each id, so duplicates in the cached list are
         // cleared too.
         checkNodes.removeAll(nodeIds);
         this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(checkNodes));
         String addNodeStr = this.getPageCache().get("addNodes");
         if(StringUtils.isNotBlank(addNodeStr)) {
            Map addNodes = (Map)SerializationUtils.fromJsonString(addNodeStr, Map.class);
            Iterator iterator = nodeIds.iterator();

            while(iterator.hasNext()) {
               String nodeId = (String)iterator.next();
               addNodes.remove(nodeId);
            }

            this.getPageCache().put("addNodes", SerializationUtils.toJsonString(addNodes));
         }
      } else {
         this.getView().showTipNotification(ResManager.loadKDString("请选择要移除的行。", "RefPropsEdit_0", "bos-designer-plugin", new Object[0]));
      }

   }

   /**
    * Falls back to "DynamicFormModel" when the caller gives no model type. The result decides
    * which template deserializes the field.
    */
   private String getModelType() {
      String modelType = (String)this.getView().getFormShowParameter().getCustomParams().get("modelType");
      if(StringUtils.isBlank(modelType)) {
         modelType = "DynamicFormModel";
      }

      return modelType;
   }

   /**
    * Only the "searchap" control triggers filtering. An empty search text restores the full tree.
    */
   public void search(SearchEnterEvent evt) {
      Search source = (Search)evt.getSource();
      if(StringUtils.equals("searchap", source.getKey())) {
         String searchText = evt.getText();
         this.doSearch(searchText);
      }

   }

   /**
    * Each search starts from the cached full tree, so earlier filters do not pile up. Cached
    * checked ids that are still visible are re-checked after the node is replaced in the view.
    */
   private void doSearch(String searchText) {
      String treeNode_cache = this.getPageCache().get("FieldTree");
      if(!StringUtils.isBlank(treeNode_cache)) {
         TreeNode root = (TreeNode)SerializationUtils.fromJsonString(treeNode_cache, TreeNode.class);
         TreeView treeView = (TreeView)this.getView().getControl("fieldtree");
         if(StringUtils.isNotBlank(searchText)) {
            List childrenNode = this.getChildrenNode(searchText, root);
            root.setChildren(childrenNode);
         }

         ArrayList checkNodes = new ArrayList();
         List checkNodesId = (List)SerializationUtils.fromJsonString((String)this.getPageCache().get("checkNodes"), List.class);
         Iterator iterator = checkNodesId.iterator();

         while(iterator.hasNext()) {
            String str = (String)iterator.next();
            TreeNode treeNode = root.getTreeNode(str, 16);
            if(treeNode != null) {
               checkNodes.add(treeNode);
            }
         }

         treeView.updateNode(root);
         treeView.checkNodes(checkNodes);
      }
   }

   /**
    * Recursively keeps a child when any of its descendants matches, cutting its children down to
    * the matching ones and opening it. Otherwise the child is kept only if its own text contains
    * the search text, a case-sensitive test. For example, searching "precision" keeps a parent
    * "Currency" with only its child "Amount precision". A node whose own text matches but whose
    * descendants do not keeps all of its original children.
    */
   private List<TreeNode> getChildrenNode(String searchText, TreeNode parentNode) {
      ArrayList childrenNodes = new ArrayList();
      if(parentNode != null && parentNode.getChildren() != null) {
         Iterator iterator = parentNode.getChildren().iterator();

         while(iterator.hasNext()) {
            TreeNode childrenNode = (TreeNode)iterator.next();
            List subChildrenNodes = this.getChildrenNode(searchText, childrenNode);
            if(!subChildrenNodes.isEmpty()) {
               childrenNode.setChildren(subChildrenNodes);
               childrenNode.setIsOpened(true);
               childrenNodes.add(childrenNode);
            } else if(childrenNode.getText().contains(searchText)) {
               childrenNodes.add(childrenNode);
            }
         }
      }

      return childrenNodes;
   }

   /**
    * Resolves the limit from the page cache first, then from a distributed cache keyed by the
    * account id plus ".refMaxQuantity". It falls back to 50 when neither has a value.
    */
   private int getRefMaxQuantity() {
      String refMaxQuantity = this.getPageCache().get("refMaxQuantity");
      if(StringUtils.isBlank(refMaxQuantity)) {
         DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BASEDATA_REFERENCING_PROPERTY ", new DistributeCacheHAPolicy(true, true));
         refMaxQuantity = (String)cache.get(CacheKeyUtil.getAcctId() + ".refMaxQuantity");
      }

      if(StringUtils.isNotBlank(refMaxQuantity)) {
         return Integer.parseInt(refMaxQuantity);
      } else {
         return 50;
      }
   }

   /**
    * Any answer other than Yes marks the page as cancelled and returns the current selection
    * without the count and suggestion checks. On Yes, the suggested nodes from the dialog's custom
    * value are checked into the grid and tree. "addNodes" is then cleared, so the next OK shows no
    * suggestion, and the dialog stays open.
    */
   public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
      if(messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
         this.getView().getPageCache().put("isCancel", "true");
         this.returnData();
      } else {
         String value = messageBoxClosedEvent.getCustomVaule();
         if(StringUtils.isBlank(value)) {
            return;
         }

         List addNodes = SerializationUtils.fromJsonStringToList(value, TreeNode.class);
         this.checkControlNodes(addNodes, false);
         this.getPageCache().remove("addNodes");
      }

   }

   /**
    * For each node checked in this session, finds its control field and collects that field's
    * related child nodes that are not yet checked. Currency and unit related nodes cause a Yes/No
    * confirmation naming the triggering fields and return true. When only organization id nodes
    * were collected, they are added without asking and the method returns false.
    */
   private boolean isShowConfirm() {
      String addNodeStr = this.getPageCache().get("addNodes");
      String entityNumber = this.getPageCache().get("entityNumber");
      if(!StringUtils.isBlank(addNodeStr) && !StringUtils.isBlank(entityNumber)) {
         TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("FieldTree"), TreeNode.class);
         List checkNodes = (List)SerializationUtils.fromJsonString(this.getPageCache().get("checkNodes"), List.class);
         Map addNodes = (Map)SerializationUtils.fromJsonString(addNodeStr, Map.class);
         HashMap needAddNodes = new HashMap(addNodes.size());
         HashSet needAddControlFiled = new HashSet(addNodes.size());
         MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
         Iterator entryIterator = addNodes.entrySet().iterator();

         while(entryIterator.hasNext()) {
            Map.Entry node = (Map.Entry)entryIterator.next();
            Tuple controlField = this.getControlField((String)node.getKey(), entityType);
            if(controlField != null) {
               boolean isAdd = this.addControlNodes(root, checkNodes, needAddNodes, controlField);
               if(isAdd) {
                  needAddControlFiled.add((String)node.getValue());
               }
            }
         }

         if(!CollectionUtils.isEmpty(needAddControlFiled) && !CollectionUtils.isEmpty(needAddNodes)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("addControlProp", this);
            // The collected nodes travel as a JSON custom value, so confirmCallBack can add them
            // without repeating this lookup. The names in the message are display texts joined
            // with "/".
            this.getView().showConfirm(String.format(ResManager.loadKDString("为保证{%s}正确显示源单精度，建议勾选关联字段，是否确认勾选？", "RefPropsEdit_3", "bos-designer-plugin", new Object[0]), StringUtils.join(needAddControlFiled.toArray(), "/")), (String)null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, SerializationUtils.toJsonString(needAddNodes.values()));
            return true;
         } else {
            if(!CollectionUtils.isEmpty(needAddNodes)) {
               ArrayList nodes = new ArrayList(10);
               nodes.addAll(needAddNodes.values());
               // With isReturn true the rows are added to the model silently, and the tree and
               // cache are left alone because the dialog is about to return its data.
               this.checkControlNodes(nodes, true);
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Returns true only when the check is enabled and the total is strictly greater than the limit,
    * so a total equal to the limit passes. isReturn suppresses the error notification.
    */
   private boolean refQuantityExceedsLimit(int total, boolean isReturn) {
      boolean verifyRefQuantity = !StringUtils.equals("false", this.getPageCache().get("verifyRefQuantity"));
      if(verifyRefQuantity) {
         int refMaxQuantity = this.getRefMaxQuantity();
         if(total > refMaxQuantity) {
            if(!isReturn) {
               this.getView().showErrorNotification(String.format(ResManager.loadKDString("已选择的引用属性数量超过%s个，请减少引用数量。", "RefPropsEdit_1", "bos-designer-plugin", new Object[0]), new Object[]{Integer.valueOf(refMaxQuantity)}));
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Splits the id on "." and supports one or two segments. Any other length returns null. A
    * single segment is a property of the main entity. For two segments, the first must be a
    * basedata or multi-basedata property whose complex type is a basedata entity, and the second
    * is looked up inside it.
    */
   private Tuple<DynamicProperty, String> getControlField(String id, MainEntityType entityType) {
      String[] split = id.split("\\.");
      DynamicProperty property = entityType.getProperty(split[0]);
      if(split.length == 1) {
         DynamicProperty controlProperty = this.getControlProp(property, entityType);
         if(controlProperty != null) {
            return new Tuple(controlProperty, controlProperty.getName());
         }
      } else if(split.length == 2) {
         IDataEntityType complexType = null;
         if(property instanceof BasedataProp) {
            complexType = ((BasedataProp)property).getComplexType();
            // For a master basedata property, the complex type is replaced by the cached runtime
            // type with the same name before the second segment is resolved.
            if(complexType != null && property instanceof MasterBasedataProp) {
               complexType = EntityMetadataCache.getDataEntityType(((IDataEntityType)complexType).getName());
            }
         } else if(property instanceof MulBasedataProp) {
            complexType = ((MulBasedataProp)property).getComplexType();
         }

         if(complexType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType)complexType;
            DynamicProperty controlProperty = this.getControlProp(basedataEntityType.getProperty(split[1]), (BasedataEntityType)complexType);
            if(controlProperty != null) {
               // The returned path is prefixed with the first segment. For example, "x.price"
               // whose control property is "curr" gives "x.curr", which is then looked up in the
               // tree.
               return new Tuple(controlProperty, String.format("%s.%s", new Object[]{split[0], controlProperty.getName()}));
            }
         }
      }

      return null;
   }

   /**
    * A decimal property maps to the property named by its control property name, and a date-time
    * property maps to its related organization property. Both are looked up in the same entity
    * type. Any other type, or a null property, yields null.
    */
   private DynamicProperty getControlProp(IDataEntityProperty property, MainEntityType entityType) {
      Object controlProperty = null;
      if(property instanceof DecimalProp) {
         DecimalProp decimalProp = (DecimalProp)property;
         if(StringUtils.isNotBlank(decimalProp.getControlPropName())) {
            controlProperty = entityType.getProperty(decimalProp.getControlPropName());
         }
      } else if(property instanceof DateTimeProp) {
         DateTimeProp dateTimeProp = (DateTimeProp)property;
         if(StringUtils.isNotBlank(dateTimeProp.getRelateOrg())) {
            controlProperty = entityType.getProperty(dateTimeProp.getRelateOrg());
         }
      }

      return (DynamicProperty)controlProperty;
   }

   /**
    * Looks up the control field's node by its path and collects children of interest that are
    * neither checked nor already collected. Currency children match "amtprecision",
    * "priceprecision" or "sign", and unit children match "precision", "precisionaccount" or
    * "conversiontype", with substring tests on the id. Only a currency or unit addition makes the
    * result true.
    */
   private boolean addControlNodes(TreeNode root, List<String> checkNodes, Map<String, TreeNode> needAddNodes, Tuple<DynamicProperty, String> controlProp) {
      boolean isNeedAdd = false;
      Iterator childIterator;
      TreeNode child;
      if(controlProp.item1 instanceof CurrencyProp) {
         TreeNode treeNode = root.getTreeNode((String)controlProp.item2, 16);
         childIterator = treeNode.getChildren().iterator();

         while(childIterator.hasNext()) {
            child = (TreeNode)childIterator.next();
            if(!checkNodes.contains(child.getId()) && !needAddNodes.containsKey(child.getId()) && (child.getId().contains("amtprecision") || child.getId().contains("priceprecision") || child.getId().contains("sign"))) {
               needAddNodes.put(child.getId(), child);
               isNeedAdd = true;
            }
         }
      } else if(controlProp.item1 instanceof UnitProp) {
         TreeNode unitNode = root.getTreeNode((String)controlProp.item2, 16);
         childIterator = unitNode.getChildren().iterator();

         while(childIterator.hasNext()) {
            child = (TreeNode)childIterator.next();
            if(!checkNodes.contains(child.getId()) && !needAddNodes.containsKey(child.getId()) && (child.getId().contains("precision") || child.getId().contains("precisionaccount") || child.getId().contains("conversiontype"))) {
               needAddNodes.put(child.getId(), child);
               isNeedAdd = true;
            }
         }
      } else if(controlProp.item1 instanceof OrgProp) {
         TreeNode orgNode = root.getTreeNode((String)controlProp.item2, 16);
         childIterator = orgNode.getChildren().iterator();

         while(childIterator.hasNext()) {
            child = (TreeNode)childIterator.next();
            // the org id node is added without asking the user
            if(!checkNodes.contains(child.getId()) && !needAddNodes.containsKey(child.getId()) && StringUtils.equals(String.format("%s.%s", new Object[]{controlProp.item2, "id"}), child.getId())) {
               needAddNodes.put(child.getId(), child);
               isNeedAdd = false;
            }
         }
      }

      return isNeedAdd;
   }

   /**
    * Adds grid rows for the given nodes unless the combined count with the cached ids exceeds the
    * limit, in which case nothing is added. With isReturn false it also checks the nodes in the
    * tree, caches the extended id list and refreshes the grid.
    */
   private void checkControlNodes(List<TreeNode> addNodes, boolean isReturn) {
      if(!CollectionUtils.isEmpty(addNodes)) {
         List checkNodes = (List)SerializationUtils.fromJsonString((String)this.getPageCache().get("checkNodes"), List.class);
         int length = addNodes.size() + checkNodes.size();
         if(this.refQuantityExceedsLimit(length, isReturn)) {
            return;
         }

         Iterator iterator = addNodes.iterator();

         while(iterator.hasNext()) {
            TreeNode checkNode = (TreeNode)iterator.next();
            int row = this.getModel().createNewEntryRow("ftargetprops");
            this.getModel().setValue("ftname", checkNode.getId(), row);
            this.getModel().setValue("ftdisplayname", checkNode.getText(), row);
            checkNodes.add(checkNode.getId());
         }

         if(!isReturn) {
            TreeView treeView = (TreeView)this.getView().getControl("fieldtree");
            treeView.checkNodes(addNodes);
            this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(checkNodes));
            this.getView().updateView("ftargetprops");
         }
      }

   }
}
