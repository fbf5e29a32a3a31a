/*
 * Listens for uploads on the "imageap" image control and, once files arrive, opens the
 * "ide_localerestranslator" form as a modal window with the uploaded files. The files are passed
 * as a name-to-URL map under the custom parameter "files". registerListener has to attach this
 * plugin to the control before afterUpload can be called for it.
 */
package kd.bos.designer.meta;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DomainTransGuidePlugin extends AbstractFormPlugin implements UploadListener{

    @Override
    public void registerListener(EventObject e) {
        Image image = (Image) getControl("imageap");
        image.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Object[] names = evt.getNames();
        // 校验数据文件
        if (urls.length == 0 || urls.length != names.length) {
            // An empty upload, or a mismatch between the URL and name arrays, stops here, so no
            // form opens.
            getView().showErrorNotification("file error");
            return;
        }
        // 打开文件处理页面，并设置参数
        FormShowParameter fsp = new FormShowParameter();
        // 打开文件编辑窗口
        fsp.setFormId("ide_localerestranslator");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // Keys are file names, so a repeated name keeps only its last URL; three uploads with two
        // identical names give a two-entry map.
        Map<String, String> files = new HashMap<>(urls.length);
        for (int i = 0; i < urls.length; i++) {
            files.put((String) names[i], (String) urls[i]);
        }
        fsp.setCustomParam("files", files);
        getView().showForm(fsp);
    }
}
