/*
 * Reads metadata change logs and stored versions, looks up a form's design version and its app and
 * unit binding, and writes deployed design metadata into the business-object extension table. Log
 * lists come from an ORM query on meta_log, newest first; single snapshots and version lookups use
 * plain SQL on the log and meta routes. All three deploy overloads end the same way: load the
 * extension record by form id, copy form and entity XML from the design metas into it, update its
 * row with status '1', then clear its cache.
 */
package kd.bos.designer.meta.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.designer.bizobjext.DesignerDataUtil;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.extensible.BizObjExtMeta;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 元数据dao
 *
 */
public class MetaLogDao {
    /**
     * 获取日志
     *
     * @param id    单据id
     * @param start 开始行数
     * @param limit 返回行数
     * @return List<MetaLog>
     */
    public static List<MetaLog> getMetaLogById(String id, int start, int limit) {
        // Passing type 0 means no type filter, so log entries of every type are returned.
        return getMetaLogById(id, 0, start, limit);
    }

    /**
     * 获取日志
     *
     * @param id    单据id
     * @param type  日志类型
     * @param start 开始行数
     * @param limit 返回行数
     * @return List<MetaLog>
     */
    public static List<MetaLog> getMetaLogById(String id, int type, int start, int limit) {
        String selectFields = "type,operator,operatetime,isv,entryentity.id,entryentity.metaver";
        QFilter qFilter = new QFilter("entryentity.metaid", "=", id);
        // Zero skips the type filter; for example, type 2 adds the condition type = "2", with the
        // number compared as a string.
        if (type != 0) {
            QFilter qFilter1 = new QFilter("type", "=", String.valueOf(type));
            qFilter.and(qFilter1);
        }
        QFilter[] filters = {qFilter};
        String orderBy = "operatetime desc";
        List<MetaLog> metaLogList = new ArrayList<>(10);
        // Rows are sorted by operatetime descending before start and limit page them.
        // Try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet dataSet = ORM.create().queryDataSet("meta_log", "meta_log", selectFields, filters, orderBy, start, limit)) {
            while (dataSet.hasNext()) {
                MetaLog metaLog = new MetaLog();
                Row row = dataSet.next();
                metaLog.setIsv(row.getString("isv"));
                metaLog.setOperateTime(row.getDate("operatetime"));
                // This is the entry row id, the same key getDataById takes as fentryid to load
                // that entry's stored XML.
                metaLog.setId(row.getLong("entryentity.id"));
                metaLog.setOperator(row.getLong("operator"));
                metaLog.setVersion(row.getLong("entryentity.metaver"));
                metaLogList.add(metaLog);
            }
        }
        return metaLogList;
    }


    /**
     * Returns the stored XML and version for one log entry, or null when no entry matches; only
     * those two fields are set on the result.
     */
    public static MetaLog getDataById(Long id) {
        String sql = "select fmetaver, fdata from t_log_metaversion where fentryid = ?";
        SqlParameter[] params = new SqlParameter[1];
        // -5 is the JDBC type code for BIGINT, which matches the Long entry id.
        params[0] = new SqlParameter(":fentryid", -5, id);
        return DB.query(DBRoute.log, sql, params, resultSet -> {
            if (resultSet.next()) {
                MetaLog metaLog = new MetaLog();
                metaLog.setXml(resultSet.getString("fdata"));
                metaLog.setVersion(resultSet.getLong("fmetaver"));
                return metaLog;
            }
            return null;
        });
    }

    /**
     * Only the first deploy file is used, so an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public static String getXmlById(String id) {
        List<DeployFile> deployFiles = MetadataDao.getFormDeployFile(id);
        return deployFiles.get(0).getFileContent();
    }

    public static long getVersionById(String id) {
        String sql = "select fversion from t_meta_formdesign where fid = ?";
        SqlParameter[] params = new SqlParameter[1];
        // 12 is the JDBC type code for VARCHAR, since the form id is a string.
        params[0] = new SqlParameter(":fid", 12, id);
        return DB.query(DBRoute.meta, sql, params, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getLong("fversion");
            }
            // A form with no design row gets 0 rather than an exception.
            return 0L;
        });
    }

    /**
     * 根据表单id查询 业务域+业务对象id
     * @param formId
     * @return
     */
    public static Map<String, String> getAppIdAndUnitId(String formId) {
        // The format call inserts only the fixed table name; the form id is still bound as a
        // parameter.
        String sql = String.format("select fbizappid, fbizunitid from %s where fformid = ? ", "t_meta_bizunitrelform");
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fformid", 12, formId);
        ResultSetHandler<Map<String, String>> action = (resultSet) -> {
            Map<String, String> res = new HashMap<>(2);
            // Only the first matching relation row is read, even if several exist.
            if (resultSet.next()) {
                String bizAppId = resultSet.getString("fbizappid");
                String bizUnitId = resultSet.getString("fbizunitid");
                res.put("bizAppId", bizAppId);
                res.put("bizUnitId", bizUnitId);
                return res;
            }
            // No match gives null rather than an empty map, so callers must check for null before
            // reading bizAppId or bizUnitId.
            return null;
        };
        return DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * 更新业务对象扩展表
     *
     * @param content
     */
    public static List<String> deployBizExtMetadata(String content) {
        DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
        // Primary key values inside collections are ignored while deserializing the deploy
        // content.
        serializer.setColloctionIgnorePKValue(true);
        DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(content, null);
        String id = deployBizExtMetadata(deployNew);
        List<String> list = new ArrayList<>();
        // The list always holds exactly one element: the master id, or the deploy id when there is
        // no master id.
        list.add(id);
        return list;
    }

    /**
     * 更新业务对象扩展表
     *
     * @param deployNew
     */
    public static String deployBizExtMetadata(DeployMetadata deployNew) {
        String formId = deployNew.getId();
        IDataEntityType dataEntityType = OrmUtils.getDataEntityType(BizObjExtMeta.class);
        // The deploy id is used as the extension record's key, so the record must already exist
        // for the setters below to work.
        BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(formId, dataEntityType, false);
        List<AbstractDesignMeta> designDatas = deployNew.getDesignMetas();
        // Metas of any other type are skipped. If two metas share a type, the later one overwrites
        // the earlier, and a type that is absent keeps its stored value in the update.
        for (AbstractDesignMeta designMeta : designDatas) {
            if (designMeta instanceof DesignFormMeta) {
                bizObjExtMeta.setFormdata(designMeta.getDataXml());
                // Long.parseLong throws NumberFormatException if the modifier id is not numeric,
                // and the row is then left unchanged.
                bizObjExtMeta.setModifierId(Long.parseLong(((DesignFormMeta) designMeta).getModifierId()));
                bizObjExtMeta.setModifyDate(((DesignFormMeta) designMeta).getModifyDate());
            } else if (designMeta instanceof DesignEntityMeta) {
                bizObjExtMeta.setEntitydata(designMeta.getDataXml());
            }
        }
        // Every deploy sets fstatus to '1' as well as the two XML columns and the modifier fields.
        String sql = "update t_meta_bizobj_ext set fformdata_tag = ? ,fentitydata_tag = ? ,fmodifydate = ? ,fmodifier = ?, fstatus = '1' where fid = ? ";
        DB.execute(DBRoute.meta, sql, new Object[]{bizObjExtMeta.getFormdata(),bizObjExtMeta.getEntitydata(), bizObjExtMeta.getModifyDate(),
                bizObjExtMeta.getModifierId(), bizObjExtMeta.getId()});
        // The cache is cleared only after the update, so the next read loads the new data.
        DesignerDataUtil.clearBizExtCache(bizObjExtMeta.getId());
        // The master id takes precedence; the deploy id is returned only when the master id is
        // null.
        return deployNew.getMasterId() == null ? deployNew.getId() : deployNew.getMasterId();
    }

    /**
     * 更新业务对象扩展表
     *
     * @param designDatas
     * @param formId
     */
    public static void deployBizExtMetadata(List<AbstractDesignMeta> designDatas, String formId) {
        // Same steps as the DeployMetadata overload, except the caller supplies the form id and
        // nothing is returned.
        IDataEntityType dataEntityType = OrmUtils.getDataEntityType(BizObjExtMeta.class);
        BizObjExtMeta bizObjExtMeta = (BizObjExtMeta) BusinessDataReader.read(formId, dataEntityType, false);
        for (AbstractDesignMeta designMeta : designDatas) {
            if (designMeta instanceof DesignFormMeta) {
                bizObjExtMeta.setFormdata(designMeta.getDataXml());
                bizObjExtMeta.setModifierId(Long.parseLong(((DesignFormMeta) designMeta).getModifierId()));
                bizObjExtMeta.setModifyDate(((DesignFormMeta) designMeta).getModifyDate());
            } else if (designMeta instanceof DesignEntityMeta) {
                bizObjExtMeta.setEntitydata(designMeta.getDataXml());
            }
        }
        String sql = "update t_meta_bizobj_ext set fformdata_tag = ? ,fentitydata_tag = ? ,fmodifydate = ? ,fmodifier = ?, fstatus = '1' where fid = ? ";
        DB.execute(DBRoute.meta, sql, new Object[]{bizObjExtMeta.getFormdata(),bizObjExtMeta.getEntitydata(), bizObjExtMeta.getModifyDate(),
                bizObjExtMeta.getModifierId(), bizObjExtMeta.getId()});
        // As above, the cache is cleared after the row is written so stale extension data is not
        // served.
        DesignerDataUtil.clearBizExtCache(bizObjExtMeta.getId());
    }
}
