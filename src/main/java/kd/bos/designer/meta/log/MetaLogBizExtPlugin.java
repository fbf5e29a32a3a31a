/*
 * Embeds a metadata log list form inside this form. For business object extensions it hides the
 * flex panel and shows tabs for save and deploy logs; otherwise it hides the tabs and shows a
 * single list in the flex panel. Each tab selection, including the first one that
 * afterCreateNewData simulates, opens the list in the container named by the tab key and forwards
 * the caller's custom parameters, among them the gating flags the restore form checks. Data
 * returned by the embedded list is passed up to this form's parent, and this form then closes.
 */
package kd.bos.designer.meta.log;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class MetaLogBizExtPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final String SAVE_TAB_AP = "savetabap";
    private static final String DEPLOY_TAB_AP = "deploytabap";
    private static final String META_LOG = "meta_log_bizobjext";
    private static final String DATA_MODEL_LOG = "meta_log_datamodel";
    private static final String FLEX_PANEL_AP = "flexpanelap";
    private static final String TAB_AP = "tabap";
    private static final String META_LOG_CALL_BACK = "metaLogCallBack";
    private static final String DATA_MODEL = "dataModel";
    private static final String CLOSE = "close";
    private static final String RESTORE = "restore";

    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getControl(TAB_AP);
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (this.isBizObjExt()){
            this.getView().setVisible(false,FLEX_PANEL_AP);
            // Extensions start on the deploy log tab. Calling tabSelected directly loads the list
            // without waiting for a user click.
            TabSelectEvent tabSelectEvent = new TabSelectEvent(this,DEPLOY_TAB_AP);
            this.tabSelected(tabSelectEvent);
        }else {
            this.getView().setVisible(false,TAB_AP);
            TabSelectEvent tabSelectEvent = new TabSelectEvent(this,FLEX_PANEL_AP);
            this.tabSelected(tabSelectEvent);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        ListShowParameter parameter = new ListShowParameter();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        parameter.setCustomParam("designerMetaLog",showParameter.getCustomParam("designerMetaLog"));
        parameter.setCustomParam("bizext",showParameter.getCustomParam("bizext"));
        // bizObjExtKey is set only for the two tab keys. The flex panel key used for
        // non-extensions sends none.
        if (SAVE_TAB_AP.equals(tabKey)){
            parameter.setCustomParam("bizObjExtKey","testsave");
        }else if (DEPLOY_TAB_AP.equals(tabKey)){
            parameter.setCustomParam("bizObjExtKey","testdeploy");
        }
        parameter.setCustomParam(DATA_MODEL,showParameter.getCustomParam(DATA_MODEL));
        parameter.setCustomParam("id",showParameter.getCustomParam("id"));
        parameter.setCustomParam("gray",showParameter.getCustomParam("gray"));
        parameter.setCustomParam("prod",showParameter.getCustomParam("prod"));
        parameter.setCustomParam("deploy",showParameter.getCustomParam("deploy"));
        parameter.setCustomParam("currentIsvIsBank",showParameter.getCustomParam("currentIsvIsBank"));
        parameter.setCustomParam("isvIsSame",showParameter.getCustomParam("isvIsSame"));
        parameter.setCustomParam("isPrintModel",showParameter.getCustomParam("isPrintModel"));
        parameter.setCustomParam("lockMessage",showParameter.getCustomParam("lockMessage"));
        parameter.setCustomParam("openType",showParameter.getCustomParam("openType"));
        // The data model log form is used when the dataModel parameter is the string "true";
        // otherwise the regular meta log form is used.
        if (this.isDataModel()){
            parameter.setBillFormId(DATA_MODEL_LOG);
        }else {
            parameter.setBillFormId(META_LOG);
        }
        // The target key is the tab or panel key, so the list renders inside the selected tab or
        // the flex panel.
        parameter.getOpenStyle().setTargetKey(tabKey);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setCloseCallBack(new CloseCallBack(this,META_LOG_CALL_BACK));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only non-null return data is passed on, so closing the embedded list without a result
        // keeps this form open.
        if (META_LOG_CALL_BACK.equals(actionId) && event.getReturnData() != null){
            this.getView().returnDataToParent(event.getReturnData());
            this.getView().close();
    }
}

    private boolean isBizObjExt(){
        // The parameter must equal the string "true"; a Boolean true value does not match and
        // counts as not an extension.
        return  "true".equals(this.getView().getFormShowParameter().getCustomParam("bizext"));
    }


    private boolean isDataModel(){
        return "true".equals(this.getView().getFormShowParameter().getCustomParam(DATA_MODEL));
    }
}
