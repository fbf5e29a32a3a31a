// Stand-in for the platform's metadata reader: reads a form or entity from the metadata store, or, in
// an extension's test mode, from the extension's saved data in t_meta_bizobj_ext.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.extensible.BizObjExtPreviewService;

public class MetadataReader {
    private String modelType;

    public MetadataReader() {
    }

    public MetadataReader(boolean cache) {
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    /** Reads the parent metadata of an extension; runtime reads come from the runtime cache. */
    public AbstractMetadata readMeta(String id, IDataEntityType type, boolean runtime, boolean loadRef) {
        MetaCategory c = "DesignEntityMeta".equals(type.getName()) ? MetaCategory.Entity : MetaCategory.Form;
        return runtime ? MetadataDao.readRuntimeMeta(id, c) : MetadataDao.readMeta(id, c);
    }

    /** The serializer of the design texts: a text is the metadata's map form in JSON. */
    public kd.bos.dataentity.serialization.DcxmlSerializer getDcxmlSerializer(Object option) {
        return new kd.bos.dataentity.serialization.DcxmlSerializer(new kd.bos.dataentity.serialization.DcBinder(
                text -> MetadataSerializer.fromMap(JSON.parseObject(text))));
    }
    public AbstractMetadata readMeta(String id, IDataEntityType type, boolean loadRef) {
        boolean entity = "DesignEntityMeta".equals(type.getName());
        if (BizObjExtPreviewService.isTestMode(id)) {
            String data = DB.query(DBRoute.meta, "select " + (entity ? "fentitydata_tag" : "fformdata_tag")
                    + " from t_meta_bizobj_ext where fid = ?", new Object[] { id }, rs -> rs.next() ? rs.getString(1) : null);
            if (data != null) {
                return (AbstractMetadata) MetadataSerializer.fromMap(JSON.parseObject(data));
            }
        }
        return MetadataDao.readMeta(id, entity ? MetaCategory.Entity : MetaCategory.Form);
    }
}
