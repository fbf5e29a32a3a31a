// Stand-in for the platform's metadata writer: stores metadata in the metadata store (with its design
// rows: t_meta_entitydesign, bos_formmeta) and gives the designer's save result; converts metadata to its
// stored design rows.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.DesignFormMeta;

public class MetadataWriter {
    private final String modelType;

    public MetadataWriter(String modelType) {
        this.modelType = modelType;
    }

    public String getModelType() {
        return modelType;
    }

    public Map<String, Object> save(AbstractMetadata[] metadatas) {
        return save(false, metadatas);
    }

    /** Saves through saveMeta and gives {success, message, id, errors}. */
    public Map<String, Object> save(boolean isDraft, AbstractMetadata... metadatas) {
        saveMeta(isDraft, metadatas);
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("id", metadatas[0].getId());
        result.put("errors", new ArrayList<>());
        result.put("message", ResManager.loadKDString("保存成功。", "MetadataWriter_7", "bos-metadata"));
        return result;
    }

    /** Stores each metadata in the metadata store and gives its design rows. */
    protected List<AbstractDesignMeta> saveMeta(boolean isDraft, AbstractMetadata... metadatas) {
        for (AbstractMetadata m : metadatas) {
            MainEntity root = m instanceof EntityMetadata ? ((EntityMetadata) m).getRootEntity() : null;
            if (root != null && root.getId() == null) {
                root.setId(m.getId()); // the main entity of an entity metadata has the metadata's id and name
                root.setName(m.getName());
            }
            MetadataDao.store(m);
            designRow(m);
            if (!(m instanceof EntityMetadata)) {
                MetadataDao.nextVersion(m.getId());
            }
        }
        return convertToDesignMeta(metadatas);
    }

    /**
     * The design rows the platform keeps beside the metadata: an entity's number in t_meta_entitydesign
     * and its row of bos_entityobject (keyed by number),
     * a form's app and inherit path in t_meta_formdesign and its row of bos_formmeta (number, name, model type, app, developer, parent, type).
     */
    private static void designRow(AbstractMetadata m) {
        if (m instanceof EntityMetadata) {
            DB.execute(DBRoute.meta, "delete from t_meta_entitydesign where fid = ?", new Object[] { m.getId() });
            DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber) values (?, ?)", new Object[] { m.getId(), m.getKey() });
            DynamicObject entity = new DynamicObject(MemoryStore.get().typeOf("bos_entityobject"));
            entity.set("id", m.getKey());
            entity.set("number", m.getKey());
            entity.set("name", m.getName() == null ? null : m.getName().toString());
            entity.set("dentityid", m.getId());
            entity.set("modeltype", m.getModelType());
            MemoryStore.get().save("bos_entityobject", entity);
            return;
        }
        Object[] design = { m.getBizappId(), m.getInheritPath(), m.getId() };
        if (DB.execute(DBRoute.meta, "update t_meta_formdesign set fbizappid = ?, finheritpath = ? where fid = ?", design) == 0) {
            DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fbizappid, finheritpath, fid) values (?, ?, ?)", design);
        }
        DynamicObject row = MemoryStore.get().find("bos_formmeta", m.getId());
        if (row == null) {
            row = new DynamicObject(MemoryStore.get().typeOf("bos_formmeta"));
            row.set("id", m.getId());
        }
        row.set("number", m.getKey());
        row.set("name", m.getName() == null ? null : m.getName().toString());
        row.set("modeltype", m.getModelType());
        row.set("bizappid", m.getBizappId());
        row.set("isv", m.getIsv());
        row.set("parentid", m.getParentId());
        row.set("type", m.getDevType());
        MemoryStore.get().save("bos_formmeta", row);
    }

    /** One design row for each metadata, its data the JSON text of its map form. */
    public List<AbstractDesignMeta> convertToDesignMeta(AbstractMetadata[] metadatas) {
        List<AbstractDesignMeta> rows = new ArrayList<>();
        for (AbstractMetadata m : metadatas) {
            AbstractDesignMeta row = m instanceof EntityMetadata ? new DesignEntityMeta() : new DesignFormMeta();
            row.setId(m.getId());
            row.setKey(m.getKey());
            row.setDataXml(JSON.toJSONString(MetadataSerializer.toMap(m)));
            if (row instanceof DesignFormMeta) {
                ((DesignFormMeta) row).setModifierId((String) m.getProperty("ModifierId"));
                ((DesignFormMeta) row).setModifyDate((java.util.Date) m.getProperty("ModifyDate"));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The flow references of the forms' rules: the stand-in keeps none, there is no flow service. */
    protected void saveFlowReference(AbstractMetadata[] metadatas) {
    }
}
