/*
 * Lets the user pick one flexfield type. After binding it loads every bos_flex record ordered by
 * id, fills the entry grid, sends each row to the client and preselects the row whose id matches
 * the "value" parameter. OK or a row double-click returns the first selected row's id and name,
 * with itemId, propertyName and metaType echoed from the show parameters, then closes. With no
 * selection a tip appears and the form stays open.
 */
package kd.bos.designer.property;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 弹性域类型选择 页面插件
 */
public class FlexTypePlugin extends AbstractFormPlugin implements RowClickEventListener {
    public static final String ENTRYENTITY = "entryentity";
    public static final String ID = "id";
    public static final String NAME = "name";
    private static final String BTN_OK = "btnok";

    /**
     * Registers the OK button and the grid's row listener, so click and entryRowDoubleClick
     * receive events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            returnData();
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        returnData();
    }

    private void returnData() {
        // When several rows are selected, only the first one is used.
        int[] rows = ((EntryGrid) getControl(ENTRYENTITY)).getSelectRows();
        if (rows != null && rows.length != 0) {
            DynamicObject selectedData = getModel().getEntryRowEntity(ENTRYENTITY, rows[0]);
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            Map<String, Object> map = new HashMap<String, Object>(5);
            map.put("itemId", params.get("itemId"));
            map.put("propertyName", params.get("propertyName"));
            map.put("metaType", params.get("metaType"));
            map.put("alias", selectedData.get("name"));
            map.put("value", selectedData.get(ID));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);
            list.add(map);
            // The parent receives a one-element list; in its map "value" is the type id and
            // "alias" is the type name.
            getView().returnDataToParent(list);
            getView().close();
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择弹性域类型。", "FlexTypePlugin_0", "bos-designer-plugin"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // An empty filter array loads every record and only id and name are read; when none exist
        // the grid stays empty.
        DynamicObject[] list = BusinessDataServiceHelper.load("bos_flex", "id,name",
                new QFilter[] {}, "id asc");
        if (list == null || list.length == 0) {
            return;
        }
        
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        Object defaultValue = params.get("value");
        EntryGrid grid = (EntryGrid) getView().getControl(ENTRYENTITY);

        IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);
        int size = list.length;
        // All rows are created in one batch; rows[i] is the model index for the i-th record.
        int[] rows = getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
        int selectedRowIndex = -1;
        for (int i = 0; i < size; i++) {
            int rowIndex = rows[i];
            DynamicObject data = list[i];
            if (defaultValue != null) {
                Object id = data.get(ID);

                // Ids are compared as strings; if several match, the last one wins.
                if (id.toString().equals(defaultValue.toString())) {
                    selectedRowIndex = rowIndex;

                }
            }

            // Fills the row entity, then builds its bound values and appends them to the client
            // grid one row at a time.
            DynamicObject rowObj = getModel().getEntryRowEntity(ENTRYENTITY, i);
            rowObj.set(ID, data.get(ID));
            rowObj.set(NAME, data.get(NAME));
            BindingContext bindCtx = new BindingContext(rowObj.getDataEntityType(), rowObj, rowIndex);
            List<Object> rowValues = grid.getRowBindValue(bindCtx);
            viewProxy.appendRow(grid.getKey(), rowValues);
            
        }
        // A row is preselected only when the default matched; otherwise nothing is selected and OK
        // shows the tip.
        if (selectedRowIndex != -1) {
            ((EntryGrid) getControl(ENTRYENTITY)).selectRows(selectedRowIndex);
        }
    }


}
