/*
 * Builds a tree of list fields that the user can pick from. The field tree comes from the designer
 * context; it is flattened depth-first with seq and parentSeq numbers, filtered by the type of the
 * item being edited, and loaded into the tree grid. afterCreateNewData also saves the filtered
 * flat list in the page cache. returnData reads that cache back and maps the selected grid row to
 * its item by position, so returnData depends on afterCreateNewData having run first. It then
 * sends the field id, name and "Card"-prefixed type to the parent.
 */
package kd.bos.designer.property;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.EntityMetadataUtil;

public class MobListFieldIdPlugin extends AbstractPropertyPlugin implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(MobListFieldIdPlugin.class);

    private static final String ITEM_ID = "itemId";
    private static final String META_TYPE = "metaType";
    private static final String PROPERTY_NAME = "propertyName";
    private static final String VALUE = "value";

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ITEMS = "Items";
    private static final String PARENT_SEQ = "parentSeq";

    private static final String MOB_LIST_FIELD_ID_PLUGIN_0 = "MobListFieldIdPlugin_0";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String TYPE = "Type";

    /**
     * Loads the localized prompt used by both refusal paths in returnData: a selection that is not
     * exactly one row, or a selected entity node.
     */
    private static String getDESCRIPTION() {
        return ResManager.loadKDString("请选择字段", MOB_LIST_FIELD_ID_PLUGIN_0, BOS_DESIGNER_PLUGIN, new Object[0]);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        DynamicObjectCollection treeData = this.getModel().getEntryEntity(ENTRY_ENTITY);
        DynamicObjectType dynamicObjectType = treeData.getDynamicObjectType();

        JSONArray designerContext = (JSONArray) this.getView().getFormShowParameter().getCustomParams().get("designerContext");
        List<Map<String, Object>> designerContextList = (List<Map<String, Object>>) (List) designerContext;
        Map<String, Object> map = EntityMetadataUtil.getlistFieldTree(designerContextList);
        List items = (List) map.get(ITEMS);
        // Only the last element of the helper's Items list is used, and its own Items are the
        // fields. An empty Items list would index -1 here and throw.
        Map<String, Object> lastItem = (Map<String, Object>) items.get(items.size() - 1);
        List<Map<String, Object>> fieldItems = (List) lastItem.get(ITEMS);
        List<Map<String, Object>> flatFieldItems = new ArrayList<>();
        // Numbering starts at seq 1 with parent 0, so a parentSeq of 0 only ever marks a top-level
        // item.
        processFlat(fieldItems, flatFieldItems, 1, 0);

        JSONArray context = (JSONArray) getView().getFormShowParameter().getCustomParam("context");
        // The edited item's type is read from the first object of the context's second array. A
        // card picture column is offered only picture columns; any other item is offered
        // everything except picture columns.
        String currentItemType = context.getJSONArray(1).getJSONObject(0).getString("_Type_");
        boolean isCardPictureListColumnAp = "CardPictureListColumnAp".equals(currentItemType);
        if (isCardPictureListColumnAp) {
            flatFieldItems = filterCardPictureListColumnAp(flatFieldItems);
        } else {
            flatFieldItems = excludeCardPictureListColumnAp(flatFieldItems);
        }

        // The cache keeps each item's Type, which the grid rows do not hold. Its order must match
        // the order in which rows are added below, because returnData indexes it by row number.
        this.getPageCache().put("sortedDesignerContext", SerializationUtils.toJsonString(flatFieldItems));

        this.getModel().beginInit();
        for (Map<String, Object> flatItem : flatFieldItems) {
            DynamicObject row = new DynamicObject(dynamicObjectType);
            row.set("id", flatItem.get("seq"));
            row.set("fkey", flatItem.get("Id"));
            row.set("fname", flatItem.get("Name"));
            // Top-level items get no pid and become tree roots. Every other row points at its
            // parent's seq, which is also that parent's row id.
            if (flatItem.containsKey(PARENT_SEQ) && !flatItem.get(PARENT_SEQ).equals(0)) {
                row.set("pid", flatItem.get(PARENT_SEQ));
            }
            treeData.add(row);
        }
        this.getModel().endInit();

        TreeEntryGrid treeEntryGrid = this.getControl(ENTRY_ENTITY);
        treeEntryGrid.setCollapse(false);
    }

    private List<Map<String, Object>> excludeCardPictureListColumnAp(List<Map<String, Object>> flatFieldItems) {
        return flatFieldItems.stream().filter(item -> !"PictureListColumnAp".equals(item.get(TYPE))).collect(Collectors.toList());

    }

    /**
     * Keeps entity nodes and picture columns and drops every other field, then drops entities left
     * with no children. Each entity starts with its child count, and each dropped child whose
     * parentSeq is a counted entity lowers that count. This only works because processFlat places
     * a parent before its children. Example: entity seq 5 with three children, two of them
     * non-picture, goes 3→1 and stays; if all three were non-picture, the count reaches 0 and seq
     * 5 is filtered out.
     */
    private List<Map<String, Object>> filterCardPictureListColumnAp(List<Map<String, Object>> flatFieldItems) {
        HashMap<Integer, Integer> entitySeqMap = new HashMap<>(16);
        for (Iterator<Map<String, Object>> it = flatFieldItems.iterator(); it.hasNext(); ) {
            Map<String, Object> item = it.next();
            String type = (String) item.get(TYPE);
            if (type.endsWith("Entity")) {
                //子实体
                entitySeqMap.put((Integer) item.get("seq"), ((List) item.get(ITEMS)).size());
            } else if (!"PictureListColumnAp".equals(type)) {
                Integer parentSeq = (Integer) item.get(PARENT_SEQ);
                if (entitySeqMap.containsKey(parentSeq)) {
                    Integer remain = entitySeqMap.get(parentSeq);
                    entitySeqMap.put(parentSeq, remain - 1);
                }
                // Removal goes through the iterator, so the caller's list itself shrinks during
                // the scan.
                it.remove();
            }
        }
        List<Integer> shouldDeleteEntitySeq = new ArrayList<>(10);
        for (Map.Entry<Integer, Integer> entry : entitySeqMap.entrySet()) {
            if (entry.getValue().equals(0)) {
                shouldDeleteEntitySeq.add(entry.getKey());
            }
        }

        return flatFieldItems.stream().filter(s -> !shouldDeleteEntitySeq.contains(s.get("seq"))).collect(Collectors.toList());
    }


    /**
     * Numbers the items in pre-order. Each item takes the next seq and the given parent seq, is
     * appended, and then has its Items numbered right after it. The method returns the next free
     * seq. Example: [A[B,C], D] started at seq 1, parent 0 gives A=1/0, B=2/1, C=3/1, D=4/0 and
     * returns 5. The seq and parentSeq keys are written into the input maps themselves.
     */
    private int processFlat(List<Map<String, Object>> fieldItems, List<Map<String, Object>> flatFieldItems, int seq, int parentSeq) {
        for (Map<String, Object> fieldItem : fieldItems) {
            fieldItem.put("seq", seq++);
            fieldItem.put(PARENT_SEQ, parentSeq);
            flatFieldItems.add(fieldItem);
            if (fieldItem.containsKey(ITEMS)) {
                // seq - 1 is the number just given to this item, so it becomes the parent seq of
                // its children.
                seq = processFlat((List<Map<String, Object>>) fieldItem.get(ITEMS), flatFieldItems, seq, seq - 1);
            }
        }
        return seq;
    }

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            this.returnData();
        }
    }

    /**
     * Every returned entry repeats itemId and metaType from the show parameters, so the parent can
     * apply each property to the right item.
     */
    private Map<String, Object> getReturnPara(String propertyName, String nodeValue) {
        final Map<String, Object> para = new HashMap<>(4);
        para.put(ITEM_ID, this.getView().getFormShowParameter().getCustomParams().get(ITEM_ID));
        para.put(META_TYPE, this.getView().getFormShowParameter().getCustomParams().get(META_TYPE));
        para.put(PROPERTY_NAME, propertyName);
        para.put(VALUE, nodeValue);
        return para;
    }


    @Override
    protected void returnData() {
        TreeEntryGrid treeEntryGrid = this.getControl(ENTRY_ENTITY);
        int[] selectedRows = treeEntryGrid.getEntryState().getSelectedRows();
        // Both zero and several selected rows lead to the same prompt.
        if (selectedRows.length != 1) {
            this.getView().showErrorNotification(getDESCRIPTION());
            return;
        }
        int selectRow = selectedRows[0];
        //取关联字段
        this.getModel().getValue("id", selectRow).toString();
        String fkey = this.getModel().getValue("fkey", selectRow).toString();
        String fname = this.getModel().getValue("fname", selectRow).toString();

        List<Map> designerContext = SerializationUtils.fromJsonStringToList(this.getPageCache().get("sortedDesignerContext"), Map.class);
        // The grid row index is used directly as the list index, which relies on grid order
        // matching the cached flat order.
        Map<String, Object> map = designerContext.get(selectRow);
        // Any type ending in "Entity" is refused here, so entity and sub-entity nodes cannot be
        // picked as a field.
        if (String.valueOf(map.get(TYPE)).endsWith("Entity")) {
            getView().showErrorNotification(getDESCRIPTION());
            return;
        }
        List<Map<String, Object>> paras = new ArrayList<>();
        paras.add(getReturnPara("ListFieldId", fkey));
        paras.add(getReturnPara("Name", fname));
        // The type gets a "Card" prefix; for example, "PictureListColumnAp" is returned as
        // "CardPictureListColumnAp".
        paras.add(getReturnPara("_Type_", "Card" + map.get(TYPE).toString()));
        this.getView().returnDataToParent(paras);
        this.getView().close();
    }

    private String getSourceType() {
        JSONArray contextList = (JSONArray) this.getView().getFormShowParameter().getCustomParams().get("context");
        return contextList.getJSONArray(1).getJSONObject(0).getString("_Type_");
    }

    public void entryRowClick(RowClickEvent evt) {
        evt.getRow();
    }

}
