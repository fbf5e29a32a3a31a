// Stand-in for the platform's business app service: the app row of a form, by the form's stored metadata.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;

public class BizAppServiceHelp {
    public static DynamicObject getBizAppByFormID(String formId) {
        AbstractMetadata form = MetadataDao.readMeta(formId, MetaCategory.Form);
        return form == null ? null : MemoryStore.get().find("bos_devportal_bizapp", form.getBizappId());
    }
}
