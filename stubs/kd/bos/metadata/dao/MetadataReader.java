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
    public MetadataReader() {
    }

    public MetadataReader(boolean loadRef) {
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
