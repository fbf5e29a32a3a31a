package kd.bos.designer.bizextplugin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Uploads business extension cases to the data lake: one JSON document per case (a referenced record
 * by its id), keyed by the case number, with the page that started the upload.
 */
public class UploadBizCaseToDataLake {

    private static final String FORMID_BIZEXTCASE = "bos_bizextcase";
    private static final String DATALAKE_REGION = "bizcase_datalake";

    private final String rootPageId;

    public UploadBizCaseToDataLake(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    /**
     * Uploads the cases with these ids, or every case when pkIds is null.
     */
    public void upload(Object[] pkIds) {
        // A null pkIds means no filter, so every case is loaded.
        QFilter[] filters = pkIds == null ? null : new QFilter[] { new QFilter("id", "in", Arrays.asList(pkIds)) };
        DynamicObject[] cases = BusinessDataServiceHelper.load(FORMID_BIZEXTCASE, "*", filters);
        DistributeSessionlessCache lake = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache(DATALAKE_REGION, new DistributeCacheHAPolicy(true, true));
        for (DynamicObject bizCase : cases) {
            Map<String, Object> doc = new LinkedHashMap<>();
            for (IDataEntityProperty p : bizCase.getDataEntityType().getProperties()) {
                Object value = bizCase.get(p);
                // A referenced record is stored as its primary key only, so no document nests
                // records.
                doc.put(p.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            // Put after the properties, so it replaces a property of the same name.
            doc.put("rootPageId", rootPageId);
            // Keyed by case number: of two cases with one number, the later loaded overwrites the
            // earlier.
            lake.put(bizCase.getString("number"), SerializationUtils.toJsonString(doc), 0);
        }
    }
}
