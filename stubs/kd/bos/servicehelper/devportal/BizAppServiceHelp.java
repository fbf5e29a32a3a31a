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

    /** The function packets (business units, bos_devportal_bizunit rows) of an app. */
    public static java.util.List<kd.bos.entity.devportal.AppFunctionPacketElement> getAllAppFunctionPacketsByAppID(String appId) {
        java.util.List<kd.bos.entity.devportal.AppFunctionPacketElement> packets = new java.util.ArrayList<>();
        for (DynamicObject unit : MemoryStore.get().query("bos_devportal_bizunit",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("bizapp", "=", appId) })) {
            packets.add(new kd.bos.entity.devportal.AppFunctionPacketElement(String.valueOf(unit.getPkValue()), unit.getLocaleString("name")));
        }
        return packets;
    }

    /** The stored apps of these clouds. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizAppsByCloudID(java.util.List<String> cloudIds) {
        kd.bos.dataentity.entity.DynamicObjectCollection apps = new kd.bos.dataentity.entity.DynamicObjectCollection(
                MemoryStore.get().typeOf("bos_devportal_bizapp"), null);
        apps.addAll(MemoryStore.get().query("bos_devportal_bizapp",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("bizcloud", "in", cloudIds) }));
        return apps;
    }

    /** Stores an extension app (type 2) of the app for the current developer, in the app's cloud. */
    public static void createExtAppMetadata(String appId, String extAppId) {
        DynamicObject app = MemoryStore.get().find("bos_devportal_bizapp", appId);
        DynamicObject ext = new DynamicObject(MemoryStore.get().typeOf("bos_devportal_bizapp"));
        ext.set("id", extAppId);
        ext.set("number", app == null ? extAppId : app.getString("number") + "_ext");
        ext.set("masterid", appId);
        ext.set("parentid", appId);
        ext.set("type", "2");
        ext.set("isv", kd.bos.isv.ISVService.getISVInfo().getId());
        ext.set("bizcloud", app == null ? null : app.get("bizcloud"));
        ext.set("dbroute", app == null ? null : app.get("dbroute"));
        MemoryStore.get().save("bos_devportal_bizapp", ext);
    }
}
