/*
 * Shows the outcome of an operation as rows in the "listresults" grid. On new data it reads a
 * serialized OperationResult from the parent view's page cache under "operationresult" and
 * deserializes it. It adds one error row per error or validation info and one success row per
 * successful primary key, all in a single batch. The custom params "operateName" and "pkNumbers"
 * supply the row labels, and a sole bill number also goes into "billnolabel". The "btnok" button
 * closes the form.
 */
package kd.bos.designer.property;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

/**
 * 操作结果显示插件
 */
public class ShowOperationResultPlugin extends AbstractFormPlugin {

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String MESSAGE = "Message";

    @Override
    public void initialize() {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = getView().getFormShowParameter();
        @SuppressWarnings("unchecked")
        Map<Object,Object> pkNumbers  = (Map<Object,Object>)param.getCustomParam("pkNumbers");
        String operateName = (String)param.getCustomParam("operateName");
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // The result lives in the parent's page cache, so the parent must store it before it opens
        // this form.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String strObj = pageCache.get("operationresult");
        // When nothing was cached, no rows are added and the bill-number label is left unchanged.
        if(StringUtils.isBlank(strObj))
            return;
        OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(strObj,OrmUtils.getDataEntityType(OperationResult.class));
        TableValueSetter tableValueSetter = new TableValueSetter();
        // The order Name, Status, Message must match the order of the values in each addRow array.
        tableValueSetter.addField("Name");
        tableValueSetter.addField("Status");
        tableValueSetter.addField(MESSAGE);
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            String message = info.getMessage();
            // A message that looks like JSON with both "msgcode" and "msg" keys is replaced by its
            // msg value. For example, {"msgcode":"1","msg":"Failed"} is shown as "Failed".
            if(message!=null&&message.contains("\"msgcode\":")&&message.contains("\"msg\":"))
                message = analysisContent(message);
            tableValueSetter.addRow(new Object[] {
                    operateName,ResManager.loadKDString("错误","ShowOperationResultPlugin_0",BOS_DESIGNER_PLUGIN),
                    message
            });
        }
        // pkNumbers is looked up by the key's string form. A mapped value, such as a bill number,
        // is shown in the success text, and an unmapped key is shown as the key itself.
        for(Object pkId: operationResult.getSuccessPkIds()){
            tableValueSetter.addRow(new Object[]{
                    operateName,ResManager.loadKDString("成功","ShowOperationResultPlugin_1",BOS_DESIGNER_PLUGIN),
                    String.format(ResManager.loadKDString("%s：执行成功。","ShowOperationResultPlugin_2",BOS_DESIGNER_PLUGIN),
                            (pkNumbers.get(pkId.toString())!=null?pkNumbers.get(pkId.toString()).toString(): pkId.toString()))
            });
        }
        ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("listresults",tableValueSetter);
        showSingleBillno(operationResult);
    }
    /**
     * Parses the whole text as a JSON map and returns the "msg" entry, or an empty string when
     * that key is absent.
     */
    private String analysisContent(String text){
        Map<String,String> postMap=SerializationUtils.fromJsonString(text,Map.class);
        return postMap.get("msg")==null?"":postMap.get("msg");
    }

    @Override
    public void click(EventObject evt) {
        if("btnok".equals(((Control) evt.getSource()).getKey())){
            IFormView view =getView();
            view.close();
        }
    }

    private void showSingleBillno(OperationResult result) {
        Map<Object,String> BillNos = result.getBillNos();
        // The label is set only when there is exactly one bill number. With zero or several, or
        // with no "billnolabel" control, nothing is shown.
        if (BillNos.size()==1){
            String singleBillno = BillNos.values().iterator().next();
            Label label = getView().getControl("billnolabel");
            if (label != null){
                label.setText(singleBillno);
            }
        }
    }

}
