/*
 * Edit-page plugin shared by two entities, the extension case (bos_bizextcase) and the plugin
 * binding (bos_bizextpluginbind), choosing its branch by comparing the view's entity id. New
 * headers and new binding rows are stamped with the current ISV id, and added rows also get
 * creator, create time and a millisecond version. The stored enable string is mirrored into a
 * checkbox before binding and written back from the checkbox before save, while the case form
 * round-trips its markdown sample through a JSON field. Deleting binding rows is refused when any
 * selected row belongs to another ISV, and a successful save uploads the saved pks and writes a
 * log entry through BizExtPluginEdit.writeLog.
 */
package kd.bos.designer.bizextplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 业务扩展用例、用例绑定插件编辑页插件
 */
public class BizExtCaseEdit extends AbstractBasePlugIn {
    
    /**
     * Entity ids compared with getView().getEntityId(), so one plugin can serve both forms with
     * separate branches.
     */
    private static final String FORMID_BIZEXTCASE = "bos_bizextcase";
    private static final String FORMID_BIZEXTPLUG_BIND = "bos_bizextpluginbind";

    /**
     * Compared with FormOperate.getType() in the before and after operation handlers.
     */
    private static final String OPTYPE_SAVE = "save";
    private static final String OPTYPE_DEL_ENTRY = "deleteentry";

    private static final String KEY_ISV = "isv";
    private static final String KEY_VERSION = "version";
    /**
     * Key of the Markdown control that shows and edits the sample text.
     */
    private static final String KEY_MD_SAPMLE = "md_sample";
    /**
     * Stores the sample as a JSON object whose only key is "text", written in updateValBeforeSave
     * and read in afterBindData.
     */
    private static final String KEY_SAMPLE_TAG = "sample_tag";
    /**
     * Checkbox that the user toggles; the saved value lives in the string field below as "1" or
     * "0".
     */
    private static final String KEY_PLUGIN_ENABLE_CHECK = "pluginenable_checkbox";
    private static final String KEY_PLUGIN_ENABLE = "pluginenable";
    private static final String KEY_PLUGIN_ISV = "pluginisv";
    private static final String KEY_PLUGIN_CREATOR = "plugincreator";
    private static final String KEY_PLUGIN_CREATETIME = "plugincreatetime";
    private static final String KEY_PLUGIN_VERSION = "pluginversion";
    private static final String KEY_SAMPLE_TEXT = "text";
    private static final String KEY_ENTRY = "entryentity";
    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";

    /**
     * 打开用例、用例绑定的编辑页面，取当前集成开发商id
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the header ISV is set here; entry rows get theirs in afterAddRow.
        String currentIsv = ISVService.getISVInfo().getId();
        getModel().setValue(KEY_ISV, currentIsv);
    }

    /**
     * 用例绑定新增行后，设置默认属性
     * @param e
     */
	public void afterAddRow (AfterAddRowEventArgs e) {
        String currentIsv = ISVService.getISVInfo().getId();
        // Each added row is addressed by its own row index, so inserting several rows at once
        // stamps every one of them.
        for (RowDataEntity row : e.getRowDataEntities()){
            getModel().setValue(KEY_PLUGIN_ISV, currentIsv, row.getRowIndex());
            getModel().setValue(KEY_PLUGIN_CREATOR, RequestContext.get().getCurrUserId(), row.getRowIndex());
            getModel().setValue(KEY_PLUGIN_CREATETIME, TimeServiceHelper.now(), row.getRowIndex());
            // Version is the current time in epoch milliseconds from a second now() call, so it
            // can differ slightly from the create time.
            getModel().setValue(KEY_PLUGIN_VERSION,TimeServiceHelper.now().getTime(), row.getRowIndex());
        }
    }

    /**
     * 操作前，保存时更新单据头或者用例绑定分录上的组件参数，删除用例绑定分录前，校验下是否是本开发商注册的插件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        if (StringUtils.equals(OPTYPE_SAVE, op.getType())) {
            updateValBeforeSave();
        } else if (StringUtils.equals(OPTYPE_DEL_ENTRY, op.getType())) {
            // Cancelling the event stops the delete; delEntryRowValidate has already shown the tip
            // explaining why.
            if (!delEntryRowValidate()) {
                args.setCancel(true);
            }
        }
    }

    /**
     * 初始化用例绑定分录本地变量的启用状态
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e){
        // Only the binding form has the entry, so the case form skips this mapping.
        if (StringUtils.equals(FORMID_BIZEXTPLUG_BIND, getView().getEntityId())) {
            DynamicObjectCollection rows = getModel().getEntryEntity(KEY_ENTRY);
            for (DynamicObject row : rows){
                String enable = row.getString(KEY_PLUGIN_ENABLE);
                // Only the exact string "0" unchecks the box; "1", null or empty all show it
                // checked.
                if(StringUtils.equals(enable, "0")){
                    row.set(KEY_PLUGIN_ENABLE_CHECK, false);
                }else{
                    row.set(KEY_PLUGIN_ENABLE_CHECK, true);
                }
            }
            //上面全量更新分录状态会改变数据更改标识，这里强制重置数据更改标识
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 用例编辑页面，打开后展示本地例子的markdown文本
     * @param e
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        // JSON written by updateValBeforeSave, for example {"text":"# demo"} gives the markdown
        // text "# demo".
        String sampleJson = (String) getModel().getValue(KEY_SAMPLE_TAG);
        String sampleText = null;
        if (StringUtils.isNotBlank(sampleJson)) {
            // Parsed into a map; a JSON object without a "text" key leaves sampleText null.
            Map<String,String> sampleContext = SerializationUtils.fromJsonString(sampleJson, Map.class);
            sampleText = sampleContext.get(KEY_SAMPLE_TEXT);
        }
          // 先默认为空
        if (sampleText == null) {
            // A blank tag or a missing key ends up as an empty string, so setText never receives
            // null.
            sampleText = "";
        }
        Markdown md = (Markdown) this.getView().getControl(KEY_MD_SAPMLE);
        md.setText(sampleText);
    }
    /**
     * 保存用例后，把本次保存成功的用例上传到数据湖，并记录日志
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        if (StringUtils.equals(OPTYPE_SAVE, op.getType())) {
            // The root page id identifies the designer page that opened this form; the uploader is
            // created for every save but only used below.
            UploadBizCaseToDataLake uploader = new UploadBizCaseToDataLake(this.getView().getFormShowParameter().getRootPageId());
            // Upload and logging happen only when at least one pk was saved successfully; a failed
            // or empty save does nothing.
            if (args.getOperationResult() != null && args.getOperationResult().getSuccessPkIds() != null && !args.getOperationResult().getSuccessPkIds().isEmpty()) {
                uploader.upload(args.getOperationResult().getSuccessPkIds().toArray());
                String opName = ResManager.loadKDString("绑定插件","BizExtCaseEdit_1",BOS_DESIGNER_PLUGIN);
                // The log text is the record number followed by the localized success phrase, for
                // example "C001，绑定插件成功".
                String number = (String) getModel().getValue("number");
                String desc = String.format("%1$s，%2$s", number, ResManager.loadKDString("绑定插件成功","BizExtCaseEdit_2",BOS_DESIGNER_PLUGIN));
                // Logged under the case entity id for both forms, since this branch does not check
                // which entity is open.
                BizExtPluginEdit.writeLog(opName, desc, FORMID_BIZEXTCASE);
            }
        }
    }

    /**
     * 单据头存储前更新版本号及字段值，用例绑定分录存储前，把本地变量的启用状态赋值给分录字段
     */
    private void updateValBeforeSave(){
        //加载完整的数据包
        getModel().getDataEntity(true);
        // Header branch: refreshes the version and serializes the current markdown text into the
        // sample field.
        if (StringUtils.equals(FORMID_BIZEXTCASE, getView().getEntityId())) {
            // Epoch milliseconds at save time, so each save writes a larger version than the
            // previous one.
            getModel().setValue(KEY_VERSION,TimeServiceHelper.now().getTime());
            Markdown md = (Markdown) this.getView().getControl(KEY_MD_SAPMLE);
            // Text is taken from the control, not the model, because edits in the Markdown control
            // are not otherwise bound to a field.
            String sampleText = md.getText();
            Map<String,String> sampleContext = new HashMap<>();
            sampleContext.put(KEY_SAMPLE_TEXT, sampleText);
            getModel().setValue(KEY_SAMPLE_TAG, SerializationUtils.toJsonString(sampleContext));
        } else if (StringUtils.equals(FORMID_BIZEXTPLUG_BIND, getView().getEntityId())) {
            DynamicObjectCollection rows = getModel().getEntryEntity(KEY_ENTRY);
            for (DynamicObject row : rows){
                Boolean enable = row.getBoolean(KEY_PLUGIN_ENABLE_CHECK);
                // Inverse of the mapping in beforeBindData: checked saves "1", unchecked saves
                // "0", so a reload shows the same state.
                if(enable){
                    row.set(KEY_PLUGIN_ENABLE, "1");
                }else{
                    row.set(KEY_PLUGIN_ENABLE, "0");
                }
            }
        }
    }
    
    /**
     * 删除用例绑定分录时，校验是否是当前开发商注册的插件绑定，只能删除当前开发商对应的分录
     */
    private boolean delEntryRowValidate() {
        // Selected row indexes come from the grid control, not from the model.
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(KEY_ENTRY);
        int[] rows = entryGrid.getSelectRows();
        // With no selection there is nothing to protect, so the delete is allowed.
        if(rows == null || rows.length == 0) {
            return true;
        }
        String currentIsv = ISVService.getISVInfo().getId();
        // One row owned by another ISV blocks the whole delete; a row with a null ISV also differs
        // from the current one and blocks it.
        for(int row : rows) {
            String isv = (String) getModel().getValue(KEY_PLUGIN_ISV, row);
            if(!StringUtils.equals(isv, currentIsv)){
            	this.getView().showTipNotification(ResManager.loadResFormat("请勿删除非本开发商注册的插件，如不需要可关闭【启用】选项。", "BizExtCaseEdit_0", BOS_DESIGNER_PLUGIN));
                return false;
            }
        }
        return true;
    }
}
