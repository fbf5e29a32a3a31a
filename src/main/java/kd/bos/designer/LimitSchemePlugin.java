/*
 * Runs the bill form that edits a limit scheme. Two combo fields, querylimit and exportlimit, are
 * filled with REPORT-type concurrent scenes. Whenever a scene is loaded or picked, its settings
 * are copied into matching query* or export* fields. Both afterLoadData and propertyChanged go
 * through setQueryLimit and setExportLimit, so loading and editing fill those fields the same way.
 * The entitynumber lookup is narrowed to the apps under the tree node passed in as treeRootNodeId,
 * which LimitSchemeTreePlugin.beforeShowBill sets.
 */
package kd.bos.designer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.limiter.constant.SceneType;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class LimitSchemePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Keys of the two scene combo fields, used both to find the controls and to recognise which
     * property changed.
     */
    private static final String QUERY_LIMIT = "querylimit";
    private static final String EXPORT_LIMIT = "exportlimit";

    @Override
    public void registerListener(EventObject e){

        //实体基础资料控件
        final BasedataEdit entity = (BasedataEdit) this.getView().getControl("entitynumber");
        // The lookup listener is registered only when the form actually has an entitynumber
        // control.
        if (entity != null) {
            entity.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e){
        ComboEdit queryLimit = this.getControl(QUERY_LIMIT);
        // The scene list is fetched once and used for both combos, so the two lists always hold
        // the same items.
        List<ConcurrentScene> scenes = ConcurrentSceneManager.getScenes(SceneType.REPORT);
        if(queryLimit != null){
            List<ComboItem> items=new ArrayList<>(scenes.size());
            for (ConcurrentScene scene : scenes) {
                // The scene codes REPORT_QUERY_LIMIT and REPORT_EXPORT_LIMIT are left out of the
                // list; every other scene is shown as name(code) with its code as the value, so a
                // scene named Report with code R1 appears as "Report(R1)" and stores "R1".
                if (!StringUtils.equals(scene.getSceneCode(),"REPORT_QUERY_LIMIT") &&
                    !StringUtils.equals(scene.getSceneCode(),"REPORT_EXPORT_LIMIT")){
                    items.add(new ComboItem(new LocaleString(String.format("%s(%s)",scene.getSceneName(),scene.getSceneCode())),scene.getSceneCode()));

                }
            }
            queryLimit.setComboItems(items);
        }
        // The export combo gets exactly the same filtered items as the query combo.
        ComboEdit exportLimit=this.getControl(EXPORT_LIMIT);
        if(exportLimit != null){
            List<ComboItem> items=new ArrayList<>(scenes.size());
            for (ConcurrentScene scene : scenes) {
                if (!StringUtils.equals(scene.getSceneCode(),"REPORT_QUERY_LIMIT") &&
                        !StringUtils.equals(scene.getSceneCode(),"REPORT_EXPORT_LIMIT")){
                    items.add(new ComboItem(new LocaleString(String.format("%s(%s)",scene.getSceneName(),scene.getSceneCode())),scene.getSceneCode()));

                }
            }
            exportLimit.setComboItems(items);
        }
    }

    @Override
    public void afterLoadData(EventObject e){
        Object queryLimitValue = this.getModel().getValue(QUERY_LIMIT);
        if(queryLimitValue != null){
            setQueryLimit(queryLimitValue.toString());
        }
        Object exportLimitValue = this.getModel().getValue(EXPORT_LIMIT);
        if(exportLimitValue != null){
            setExportLimit(exportLimitValue.toString());
        }
        // The setValue calls made by setQueryLimit and setExportLimit would mark the model dirty;
        // clearing the flag keeps a freshly opened record from counting as unsaved.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. A null new value returns at once and
        // leaves the detail fields as they were; only an empty string reaches the clearing branch
        // of the setters.
        Object newValue=e.getChangeSet()[0].getNewValue();
        if(newValue == null){
            return;
        }
        // Changes to any field other than the two scene combos pass through both branches
        // untouched.
        if(StringUtils.equals(QUERY_LIMIT,e.getProperty().getName())){
            setQueryLimit(newValue.toString());
        }else if(StringUtils.equals(EXPORT_LIMIT,e.getProperty().getName())){
            setExportLimit(newValue.toString());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // treeRootNodeId is present only when the bill was opened for a new record from a non-root
        // tree node.
        Object nodeId = this.getView().getFormShowParameter().getCustomParam("treeRootNodeId");
        if (nodeId != null) {
            // When the lookup is opened by click, the node id is handed on to the lookup form as
            // its own parameter. For any other source method, a bizappid filter is added here
            // instead.
            if (evt.getSourceMethod().equals("click")){
                evt.getFormShowParameter().setCustomParam("treeRootNodeId", nodeId);
            } else {
                // The node id is first checked as a cloud primary key; if no cloud has that id, it
                // is treated as an app id.
                boolean isCloud = ORM.create().exists("bos_devportal_bizcloud", nodeId);
                List<Object> appIds;
                if (isCloud){
                    List<String> cloudIds = new ArrayList(2);
                    cloudIds.add(nodeId.toString());
                    // For a cloud, the filter covers the primary key of every app in that cloud.
                    DynamicObjectCollection allBizAppsByCloudID = BizAppServiceHelp.getAllBizAppsByCloudID(cloudIds);
                    appIds = new ArrayList(allBizAppsByCloudID.size());
                    for (DynamicObject dynamicObject : allBizAppsByCloudID) {
                        appIds.add(dynamicObject.getPkValue());
                    }
                } else {
                    appIds = this.geAllAppIdsByAppId(nodeId.toString());
                }
                if(appIds != null){
                    QFilter qFilter = new QFilter("bizappid", "in", appIds);
                    evt.getCustomQFilters().add(qFilter);
                }
            }
        }
    }

    // the given app plus every app in its cloud whose master is that app
    private List<Object> geAllAppIdsByAppId(String appId) {
        // Only id and bizcloud are loaded, through the cache, which is enough to find the app's
        // cloud.
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, "bos_devportal_bizapp", "id, bizcloud");
        DynamicObject bizcloud = app.getDynamicObject("bizcloud");
        String cloudId = bizcloud.getString("id");
        DynamicObjectCollection appList = BizAppServiceHelp.getAllBizAppsByCloudID(cloudId);
        List<Object> appIds = new ArrayList<>(appList.size());
        for (DynamicObject obj : appList) {
            String bizAppId = obj.getString("id");
            String tMasterId = obj.getString("masterid");
            // Example: for appId A in a cloud holding B (masterid A) and C (masterid X), only B is
            // kept here, giving [B, A] after the final add.
            if (StringUtils.equals(appId,tMasterId)){
                appIds.add(bizAppId);
            }
        }
        // The given app is appended last, so it is in the result even when no app in the cloud
        // names it as master.
        appIds.add(appId);
        return appIds;
    }

    /**
     * A non-empty code looks up the scene and writes six settings. Tenant isolation is stored as
     * the string "1" or "0"; the other five values are written as returned. An empty or null code
     * sets all six fields to null.
     */
    private void setQueryLimit(String sceneCode) {
        if(StringUtils.isNotEmpty(sceneCode)){
            ConcurrentScene scene=ConcurrentSceneManager.getScene(sceneCode);
            this.getModel().setValue("queryrange",scene.getRange());
            this.getModel().setValue("querytenantisolation",scene.isTenantIsolation()?"1":"0");
            this.getModel().setValue("queryconcurrency",scene.getConcurrency());
            this.getModel().setValue("querylocktimeout",scene.getLockTimeout());
            this.getModel().setValue("querysingleuserlimit",scene.isSingleUserLimit1());
            this.getModel().setValue("querytimeoutkillsql",scene.isTimeoutKillSQL());
        }
        else{
            this.getModel().setValue("queryrange",null);
            this.getModel().setValue("querytenantisolation",null);
            this.getModel().setValue("queryconcurrency",null);
            this.getModel().setValue("querylocktimeout",null);
            this.getModel().setValue("querysingleuserlimit",null);
            this.getModel().setValue("querytimeoutkillsql",null);
        }
    }

    /**
     * Mirrors setQueryLimit for the six export fields.
     */
    private void setExportLimit(String sceneCode) {
        if(StringUtils.isNotEmpty(sceneCode)){
            ConcurrentScene scene=ConcurrentSceneManager.getScene(sceneCode);
            this.getModel().setValue("exportrange",scene.getRange());
            this.getModel().setValue("exporttenantisolation",scene.isTenantIsolation()?"1":"0");
            this.getModel().setValue("exportconcurrency",scene.getConcurrency());
            this.getModel().setValue("exportlocktimeout",scene.getLockTimeout());
            this.getModel().setValue("exportsingleuserlimit",scene.isSingleUserLimit1());
            this.getModel().setValue("exporttimeoutkillsql",scene.isTimeoutKillSQL());
        }
        else{
            this.getModel().setValue("exportrange",null);
            this.getModel().setValue("exporttenantisolation",null);
            this.getModel().setValue("exportconcurrency",null);
            this.getModel().setValue("exportlocktimeout",null);
            this.getModel().setValue("exportsingleuserlimit",null);
            this.getModel().setValue("exporttimeoutkillsql",null);
        }
    }
}
