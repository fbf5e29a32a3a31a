/*
 * Lets the user pick one operation of an entity from a dialog grid and passes the chosen operation
 * code back to the form that opened it. When new data is created, the entity id from the show
 * parameters drives refreshList, which adds one row with code, localized name and type to the
 * "operation_list" entry for each operation whose type passes the entity-operation check. The OK
 * button and a double-click on a row both call returnData(true), which reads the code of the
 * grid's current row. Cancel calls returnData(false). In both cases the result map goes to the
 * parent and the dialog closes.
 */
package kd.bos.designer.dynplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SelOperatePagePlugin extends AbstractFormPlugin {

    /**
     * operation_list
     */
    private static final String KEY_ENTRYKEY = "operation_list";
    /**
     * The parent finds the selected operation code under this key, and only when
     * "returnDataResult" is "returnDataSave".
     */
    protected static final String SELOPERATEPAGE_RETURNDATA = "returnDataSelectedOperation";

    /**
     * Wires up the three ways to leave the dialog; a single row click is ignored, so only a
     * double-click submits straight from the grid.
     */
    @Override
    public void initialize() {
        Button saveButton = (Button) this.getControl("btnok");
        saveButton.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject evt) {
                returnData(true);
            }
        });

        Button cancelButton = (Button) this.getControl("btncancel");
        cancelButton.addClickListener(new ClickListener() {

            @Override
            public void click(EventObject evt) {
                returnData(false);
            }
        });

        // 监听双击事件
        EntryGrid operationList = getControl("operation_list");
        operationList.addRowClickListener(new RowClickEventListener() {
            public void entryRowClick(RowClickEvent evt) {
            }

            public void entryRowDoubleClick(RowClickEvent evt) {
                returnData(true);
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The entity id comes from a custom parameter; concatenating with "" turns a missing
        // parameter into the text "null" instead of throwing here.
        this.refreshList(customParams.get("entityId") + "");
    }

    /**
     * 刷新列表
     *
     * @param entityId
     */
    private void refreshList(String entityId) {
        // load operations;
        List<Map<String, Object>> operates = EntityMetadataCache.getDataEntityOperate(entityId);
        for (Map<String, Object> operate : operates) {
            // A missing type becomes an empty string, so the blank check skips that operation
            // before the type cache is consulted.
            String opTypeId = (operate.get("type") == null) ? "" : (String) operate.get("type");
            if (StringUtils.isNotBlank(opTypeId) && OperationTypeCache.isEntityOperation(opTypeId)) {
                int newRowIndex = this.getModel().createNewEntryRow(KEY_ENTRYKEY);
                // Each new row is made current, so after the loop the last added row is selected,
                // and OK without any click returns the last listed operation.
                this.getModel().setEntryCurrentRowIndex(KEY_ENTRYKEY, newRowIndex);
                Map operationNameMap = (Map) operate.get("name");
                // The name map is round-tripped through JSON to rebuild a LocaleString, whose
                // getLocaleValue gives the text for the current language.
                LocaleString operationLocaleName = (LocaleString) SerializationUtils
                        .fromJsonString(SerializationUtils.toJsonString(operationNameMap), LocaleString.class);
                this.getModel().setValue("operation_code", operate.get("key"), newRowIndex);
                this.getModel().setValue("operation_name", operationLocaleName.getLocaleValue(), newRowIndex);
                this.getModel().setValue("operation_type", opTypeId, newRowIndex);
            }
        }
    }

    /**
     * With save true the code of the current grid row is added under SELOPERATEPAGE_RETURNDATA;
     * with false only the cancel marker is sent, and the view closes either way.
     */
    private void returnData(boolean save) {
        Map<String, Object> returnData = new HashMap<String, Object>();
        returnData.put("returnDataResult",
                save ? "returnDataSave" : "returnDataCancel");
        if (save) {
            IDataModel iDataModel = this.getModel();
            int currentOperationListIndex = iDataModel.getEntryCurrentRowIndex(KEY_ENTRYKEY);
            String operationKey = (String) this.getModel().getValue("operation_code", currentOperationListIndex);
            returnData.put(SELOPERATEPAGE_RETURNDATA, operationKey);
        }
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
