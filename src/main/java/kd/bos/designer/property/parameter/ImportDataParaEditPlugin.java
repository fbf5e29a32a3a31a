/*
 * Sets up the parameter dialog for a data import operation, which has two parts. The first is a
 * list of service plugins kept as JSON in the "plugins" field and edited through the modal
 * ide_plugins form, which is also given scriptfiltertype "importData". The second is an entry grid
 * of template files, each holding a URL and an enabled flag. Rows are loaded from the saved
 * PreInsFiles or added by the toolbar upload button. Uploads are routed back through the
 * upload_callback label, whose upload listener is registered in initialize.
 */
package kd.bos.designer.property.parameter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.upload.UploadOption;

public class ImportDataParaEditPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * The key of the clickable control and of the model field that holds the plugin list as JSON.
     */
    private final static String PLUGINS = "plugins";
    /**
     * Used both as the key of the label control that listens for uploads and as the callback name
     * passed to showUpload.
     */
    private final static String UPLOAD_CALLBACK = "upload_callback";

    @Override
    public void initialize() {
        this.addClickListeners(new String[] { PLUGINS });
        this.addItemClickListeners(new String[] { "advcontoolbarap" });
        // The label is where uploaded file events arrive, so this listener must be registered
        // before any upload is started.
        Label label = (Label)this.getControl(UPLOAD_CALLBACK);
        label.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> parameter = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParams().get("Parameter");
        if(StringUtils.isNotBlank(parameter)) {
            IDataModel model = this.getModel();
            String plugins = "[]";
            if (parameter.get("Plugins") != null) {
                plugins = parameter.get("Plugins").toString();
            }
            model.setValue(PLUGINS, plugins);

            // Each saved entry must carry Url and Enabled, and one grid row is created for each
            // entry.
            List<Map<String, Object>> preInsFiles = (List<Map<String, Object>>) parameter.get("PreInsFiles");
            if (preInsFiles != null) {
                // rows[i] is the index of the new row that receives preInsFiles[i], which keeps
                // the saved file order.
                int[] rows = model.batchCreateNewEntryRow("entryentity", preInsFiles.size());
                for (int i = 0; i < rows.length; i++) {
                    model.setValue("preinsfile", preInsFiles.get(i).get("Url"), rows[i]);
                    model.setValue("enabled", preInsFiles.get(i).get("Enabled"), rows[i]);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        switch (((Control) evt.getSource()).getKey()) {
            case PLUGINS:
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("ide_plugins");
                Object plugins = this.getModel().getValue(PLUGINS);

                // A null or blank field gives an empty list; any other value is parsed as a JSON
                // list of maps.
                parameter.setCustomParam("value", plugins == null || StringUtils.isBlank(plugins.toString()) ? new ArrayList<>() : SerializationUtils.fromJsonStringToList(plugins.toString(), Map.class));
                parameter.setCustomParam("formId", this.getView().getFormShowParameter().getCustomParam("formId"));
                parameter.setCustomParam("showeventtab", Boolean.FALSE);
                // Unlike the export dialog, the plugin form here also receives a filter type for
                // import data.
                parameter.setCustomParam("scriptfiltertype", "importData");

                parameter.setCloseCallBack(new CloseCallBack(this, "selectServicePlugins"));
                this.getView().showForm(parameter);
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "btnupload":
                UploadOption opt = new UploadOption();
                opt.setMultiple(true);
                opt.setTitle(ResManager.loadKDString("上传模板文件", "ImportDataParaEditPlugin_0", "bos-designer-plugin", new Object[0]));
                // Only .xlsx files are offered, and several files may be picked in one upload.
                opt.setSuffix(".xlsx");
                this.getView().showUpload(opt, UPLOAD_CALLBACK);
                break;
        }
    }

    /**
     * Adds one grid row for each uploaded file, taking the URL from each element's "url" entry and
     * enabling it by default. Events from any other source key are ignored.
     */
    public void upload(UploadEvent evt) {
        if(UPLOAD_CALLBACK.equals(((Control)evt.getSource()).getKey())) {
            // Each element is cast to a map, so every entry must be a Map that holds "url".
            Object[] urls = evt.getUrls();
            IDataModel model = this.getModel();
            int[] rows = model.batchCreateNewEntryRow("entryentity", urls.length);
            for(int i = 0; i < rows.length; i++) {
                model.setValue("preinsfile", ((Map<String, String>)urls[i]).get("url"), rows[i]);
                model.setValue("enabled", Boolean.valueOf(true), rows[i]);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        // When the plugin form returns no data, the current plugin list is kept.
        if (evt.getReturnData() == null)
            return;

        String actionId = evt.getActionId();
        if ("selectServicePlugins".equalsIgnoreCase(actionId)) {
            Map<String, Object> ret = (Map<String, Object>) evt.getReturnData();
            // The list under "value" is serialized back to JSON for the plugins field.
            List<Map<String, Object>> plugins = (List<Map<String, Object>>) ret.get("value");

            this.getModel().setValue(PLUGINS, SerializationUtils.toJsonString(plugins));
        }
    }

}
