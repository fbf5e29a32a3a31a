// Stand-in for the platform's business app service: apps are the stored rows of bos_devportal_bizapp; a form's app is found by its stored metadata.
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizAppServiceHelp {
    private static final String APP = "bos_devportal_bizapp";

    public static DynamicObject getBizAppByFormID(String formId) {
        AbstractMetadata form = MetadataDao.readMeta(formId, MetaCategory.Form);
        return form == null ? null : MemoryStore.get().find(APP, form.getBizappId());
    }

    /** The id of the app of the stored form with this number, or null. */
    public static String getAppIdByFormNum(String formNum) {
        String id = MetadataDao.getIdByNumber(formNum, MetaCategory.Form);
        AbstractMetadata form = id == null ? null : MetadataDao.readMeta(id, MetaCategory.Form);
        return form == null ? null : form.getBizappId();
    }

    /** The number of the app with this id, or null. */
    public static String getAppNumByAppId(String appId) {
        DynamicObject app = MemoryStore.get().find(APP, appId);
        return app == null ? null : app.getString("number");
    }

    /** The id of the app with this number, or null. */
    public static String getAppIdByAppNumber(String number) {
        List<DynamicObject> rows = MemoryStore.get().query(APP, new QFilter[] { new QFilter("number", "=", number) });
        return rows.isEmpty() ? null : String.valueOf(rows.get(0).getPkValue());
    }

    /** All apps, as query rows (a cloud is its id). */
    public static DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query(APP, "id, number, name, type, bizcloud, masterid", null);
    }

    /** The apps of the clouds with these ids, as query rows (a cloud is its id). */
    public static DynamicObjectCollection getAllBizAppsByCloudID(List<String> cloudIds) {
        DynamicObjectCollection apps = new DynamicObjectCollection(MemoryStore.get().typeOf(APP), null);
        apps.addAll(QueryServiceHelper.query(APP, "id, number, name, type, bizcloud, masterid", new QFilter[] { new QFilter("bizcloud", "in", cloudIds) }));
        return apps;
    }

    public static DynamicObjectCollection getAllBizAppsByCloudID(String cloudId) {
        return getAllBizAppsByCloudID(java.util.Collections.singletonList(cloudId));
    }

    /** The function packets (business units, bos_devportal_bizunit rows) of an app. */
    public static java.util.List<kd.bos.entity.devportal.AppFunctionPacketElement> getAllAppFunctionPacketsByAppID(String appId) {
        java.util.List<kd.bos.entity.devportal.AppFunctionPacketElement> packets = new java.util.ArrayList<>();
        for (DynamicObject unit : MemoryStore.get().query("bos_devportal_bizunit",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("bizapp", "=", appId) })) {
            packets.add(new kd.bos.entity.devportal.AppFunctionPacketElement(unit));
        }
        return packets;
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
