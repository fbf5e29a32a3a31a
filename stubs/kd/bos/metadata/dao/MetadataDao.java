// Stand-in for the platform's metadata store: metadata kept in map form by category and id (filled
// from the example's "meta" and by MetadataWriter), read back as new objects; runtime reads are cached.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.DesignFormMeta;

public class MetadataDao {
    private static final Map<String, Map<String, Object>> STORE = new LinkedHashMap<>();
    private static final Map<String, AbstractMetadata> RUNTIME = new HashMap<>();

    public static MetaCategory categoryOf(AbstractMetadata meta) {
        return meta instanceof EntityMetadata ? MetaCategory.Entity : MetaCategory.Form;
    }

    /** Empties the store and the runtime cache. */
    public static void reset() {
        STORE.clear();
        RUNTIME.clear();
    }

    /** Stores metadata given in map form (the example's "meta"). */
    @SuppressWarnings("unchecked")
    public static void load(List<Map<String, Object>> metas) {
        for (Map<String, Object> m : metas) {
            store((AbstractMetadata) MetadataSerializer.fromMap(m));
        }
    }

    /** Stores metadata under its category and id, replacing what was there. */
    public static void store(AbstractMetadata meta) {
        STORE.put(categoryOf(meta) + ":" + meta.getId(), MetadataSerializer.toMap(meta));
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        Map<String, Object> map = STORE.get(category + ":" + id);
        return map == null ? null : (AbstractMetadata) MetadataSerializer.fromMap(map);
    }

    public static AbstractMetadata readBaseMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    /** The runtime metadata, kept in the runtime cache after the first read. */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        String k = category + ":" + id;
        if (!RUNTIME.containsKey(k)) {
            RUNTIME.put(k, readMeta(id, category));
        }
        AbstractMetadata cached = RUNTIME.get(k);
        return cached == null ? null : (AbstractMetadata) MetadataSerializer.fromMap(MetadataSerializer.toMap(cached));
    }

    /** Puts metadata into the runtime cache, as a runtime build does. */
    public static void putRuntime(AbstractMetadata meta) {
        RUNTIME.put(categoryOf(meta) + ":" + meta.getId(), meta);
    }

    /** The default layout of an entity: the form stored under the entity's id. */
    public static AbstractMetadata readDefaultLayout(String entityId, boolean runtime) {
        return runtime ? readRuntimeMeta(entityId, MetaCategory.Form) : readMeta(entityId, MetaCategory.Form);
    }

    public static boolean isRuntimeCached(String id) {
        return RUNTIME.containsKey(MetaCategory.Form + ":" + id) || RUNTIME.containsKey(MetaCategory.Entity + ":" + id);
    }

    /** Drops the runtime metadata of these forms and of the forms that inherit from them. */
    public static void clearSubRuntimeMeta(List<String> ids) {
        List<String> gone = new ArrayList<>();
        for (Map.Entry<String, AbstractMetadata> e : RUNTIME.entrySet()) {
            AbstractMetadata m = e.getValue();
            for (String id : ids) {
                if (m == null || id.equals(m.getId()) || id.equals(m.getParentId())
                        || (m.getInheritPath() != null && m.getInheritPath().contains(id))) {
                    gone.add(e.getKey());
                }
            }
        }
        RUNTIME.keySet().removeAll(gone);
    }

    /** Drops the runtime metadata of a form and builds it again from the store. */
    public static void rebuildRuntimeMetaById(String id) {
        clearSubRuntimeMeta(java.util.Collections.singletonList(id));
        readRuntimeMeta(id, MetaCategory.Form);
    }

    /** The version of a form: t_meta_formdesign.fversion, 0 when it has none. */
    public static long getVersion(String id) {
        return DB.query(DBRoute.meta, "select fversion from t_meta_formdesign where fid = ?", new Object[] { id },
                rs -> rs.next() && rs.getString("fversion") != null ? Long.parseLong(rs.getString("fversion")) : 0L);
    }

    /** A save of a form: its version in t_meta_formdesign goes up by one. */
    public static void nextVersion(String id) {
        DB.execute(DBRoute.meta, "update t_meta_formdesign set fversion = ? where fid = ?", new Object[] { String.valueOf(getVersion(id) + 1), id });
    }

    /** The deploy file of a form: the JSON array of the stored form's and entity's map forms. */
    public static List<DeployFile> getFormDeployFile(String id) {
        List<DeployFile> files = new ArrayList<>();
        List<Map<String, Object>> metas = new ArrayList<>();
        for (MetaCategory c : new MetaCategory[] { MetaCategory.Form, MetaCategory.Entity }) {
            if (STORE.containsKey(c + ":" + id)) {
                metas.add(STORE.get(c + ":" + id));
            }
        }
        if (!metas.isEmpty()) {
            files.add(new DeployFile(JSON.toJSONString(metas)));
        }
        return files;
    }

    /** Deploys a deploy file's text: its metadata are stored (forms in this app) and the form's version goes up. */
    @SuppressWarnings("unchecked")
    public static void deployMetadata(String text, String bizUnitId, String bizAppId) {
        JSONArray metas = JSON.parseObject("{\"m\":" + text + "}", Feature.OrderedField).getJSONArray("m");
        for (Object m : metas) {
            AbstractMetadata meta = (AbstractMetadata) MetadataSerializer.fromMap(m);
            if (!(meta instanceof EntityMetadata)) {
                meta.setBizappId(bizAppId);
            }
            store(meta);
        }
        nextVersion(((Map<String, Object>) metas.get(0)).get("Id").toString());
    }

    /** The deploy package of a light extension: its saved form and entity data (t_meta_bizobj_ext) and version. */
    public static DeployMetadata getBizObjExtMetadata(String id) {
        DeployMetadata deploy = DB.query(DBRoute.meta, "select fformdata_tag, fentitydata_tag from t_meta_bizobj_ext where fid = ?",
                new Object[] { id }, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    DeployMetadata d = new DeployMetadata();
                    String[] data = { rs.getString("fformdata_tag"), rs.getString("fentitydata_tag") };
                    for (int i = 0; i < data.length; i++) {
                        AbstractDesignMeta row = i == 0 ? new DesignFormMeta() : new DesignEntityMeta();
                        row.setId(id);
                        row.setDataXml(data[i]);
                        if (data[i] != null) {
                            d.getDesignMetas().add(row);
                        }
                    }
                    return d;
                });
        if (deploy != null) {
            deploy.setId(id);
            deploy.setVersion(getVersion(id));
        }
        return deploy;
    }

    public static void clearExtendCache(List<String> ids) {
        clearSubRuntimeMeta(ids);
    }

    private static List<Map<String, Object>> forms() {
        List<Map<String, Object>> forms = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : STORE.entrySet()) {
            if (e.getKey().startsWith(MetaCategory.Form + ":")) {
                forms.add(e.getValue());
            }
        }
        return forms;
    }

    /** Whether a stored form has this number (key). */
    public static boolean checkNumber(String number) {
        return checkNumber(number, null);
    }

    /** Whether a stored form other than the one with this id has this number (key). */
    public static boolean checkNumber(String number, String id) {
        for (Map<String, Object> f : forms()) {
            if (number != null && number.equalsIgnoreCase(String.valueOf(f.get("Key"))) && !String.valueOf(f.get("Id")).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a stored form has this name in some language. */
    public static boolean checkName(String name) {
        for (Map<String, Object> f : forms()) {
            Object n = f.get("Name");
            if (name != null && (name.equals(n) || (n instanceof Map && ((Map<?, ?>) n).containsValue(name)))) {
                return true;
            }
        }
        return false;
    }

    public static String getMasterId(String id) {
        AbstractMetadata m = readMeta(id, MetaCategory.Form);
        if (m == null) {
            return null;
        }
        return m.getMasterId() == null || m.getMasterId().isEmpty() ? m.getId() : m.getMasterId();
    }

    /** The stored entity metadata whose key (number) is this, or null. */
    public static EntityMetadata readEntityByKey(String number) {
        String id = getIdByNumber(number, MetaCategory.Entity);
        return id == null ? null : (EntityMetadata) readMeta(id, MetaCategory.Entity);
    }

    /** The id of the stored metadata of this category whose key (number) is this, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        for (Map.Entry<String, Map<String, Object>> e : STORE.entrySet()) {
            if (e.getKey().startsWith(category + ":") && number != null && number.equals(e.getValue().get("Key"))) {
                return String.valueOf(e.getValue().get("Id"));
            }
        }
        return null;
    }

    /** Removes the stored form, and the entity stored under the same id: {success, message}. */
    public static Map<String, Object> delFormMetadata(String id) {
        Map<String, Object> result = new HashMap<>();
        boolean found = STORE.remove(MetaCategory.Form + ":" + id) != null;
        STORE.remove(MetaCategory.Entity + ":" + id);
        RUNTIME.remove(MetaCategory.Form + ":" + id);
        RUNTIME.remove(MetaCategory.Entity + ":" + id);
        kd.bos.orm.MemoryStore.get().delete("bos_formmeta", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", id) });
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.meta, "delete from t_meta_entitydesign where fid = ?", new Object[] { id });
        result.put("success", found);
        result.put("message", found ? null : "metadata " + id + " not found");
        return result;
    }

    /**
     * The designer's map of a stored form: its form and bound entity (stored under the form's entity
     * id), model type, modify date and modifier, and the caption in the language.
     */
    public static Map<String, Object> loadDesignerMetadata(String id, String lang) {
        AbstractMetadata m = readMeta(id, MetaCategory.Form);
        if (m == null) {
            return null;
        }
        if (m instanceof kd.bos.metadata.form.FormMetadata) {
            kd.bos.metadata.form.FormMetadata form = (kd.bos.metadata.form.FormMetadata) m;
            AbstractMetadata entity = readMeta(form.getEntityId() == null ? id : form.getEntityId(), MetaCategory.Entity);
            form.bindEntityMetadata(entity instanceof EntityMetadata ? (EntityMetadata) entity : null);
        }
        Map<String, Object> design = m.buildDesignMeta(lang);
        design.put("id", id);
        design.put("modelType", m.getModelType());
        design.put("modifyDate", com.alibaba.fastjson.util.TypeUtils.castToDate(m.getProperty("ModifyDate")));
        design.put("modifierId", m.getProperty("ModifierId"));
        design.put("mergeVersion", m.getProperty("MergeVersion"));
        design.put("caption", m.getName() == null ? null : m.getName().toString());
        design.put("language", lang);
        return design;
    }

    public static Map<String, Object> loadDesignerMetadata(String id) {
        return loadDesignerMetadata(id, kd.bos.context.RequestContext.get().getLang().toString());
    }

    /** The app's master app: its stored bos_devportal_bizapp row's master, else the app itself; null when not stored. */
    public static kd.bos.entity.AppInfo getMasterAppInfo(String appId) {
        kd.bos.dataentity.entity.DynamicObject app = kd.bos.orm.MemoryStore.get().find("bos_devportal_bizapp", appId);
        String masterId = app == null ? null : app.getString("masterid");
        kd.bos.dataentity.entity.DynamicObject master = masterId == null || masterId.isEmpty() ? app
                : kd.bos.orm.MemoryStore.get().find("bos_devportal_bizapp", masterId);
        return master == null ? null : new kd.bos.entity.AppInfo(String.valueOf(master.getPkValue()), master.getString("number"));
    }

    public static String getNumberById(String id) {
        AbstractMetadata m = readMeta(id, MetaCategory.Form);
        return m == null ? null : m.getKey();
    }

    public static String getEntityNumberById(String id) {
        AbstractMetadata m = readMeta(id, MetaCategory.Entity);
        return m == null ? null : m.getKey();
    }
}
