// Stand-in for the platform's metadata writer: stores metadata in the metadata store and gives
// the designer's save result; converts metadata to its stored design rows.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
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
            MetadataDao.store(m);
            if (!(m instanceof EntityMetadata)) {
                MetadataDao.nextVersion(m.getId());
            }
        }
        return convertToDesignMeta(metadatas);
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
