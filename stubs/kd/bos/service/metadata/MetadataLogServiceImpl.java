// Stand-in for the platform's metadata log service: a log is an operation row (t_log_metaoperate) with
// the form's version and deployed text (t_log_metaversion), also kept as a "meta_log" row of the store.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

public class MetadataLogServiceImpl implements MetadataLogService {
    @Override
    public void addMetaLog(String formId, String formNumber, int type, long fid, int metaType) {
        Date now = TimeServiceHelper.now();
        long user = RequestContext.get().getCurrUserId();
        String isv = ISVService.getISVInfo().getId();
        long entryId = DB.genGlobalLongId();
        long version = MetadataDao.getVersion(formId);
        String data = MetadataDao.getFormDeployFile(formId).get(0).getFileContent();
        DB.execute(DBRoute.log, "insert into t_log_metaoperate (fid, ftype, fmetatype, fnumber, foperator, foperatetime, fisv) values (?, ?, ?, ?, ?, ?, ?)",
                new Object[] { fid, String.valueOf(type), metaType, formNumber, user, now, isv });
        DB.execute(DBRoute.log, "insert into t_log_metaversion (fid, fentryid, fmetaid, fmetaver, fdata) values (?, ?, ?, ?, ?)",
                new Object[] { fid, entryId, formId, version, data });
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", fid);
        row.put("type", String.valueOf(type));
        row.put("number", formNumber);
        row.put("operator", user);
        row.put("operatetime", now);
        row.put("isv", isv);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", entryId);
        entry.put("metaid", formId);
        entry.put("metaver", version);
        row.put("entryentity", Collections.singletonList(entry));
        MemoryStore.get().load("meta_log", Collections.singletonList(row));
    }

    /** Removes the logs older than half a year. */
    @Override
    public void cleanLog() {
        Calendar c = Calendar.getInstance();
        c.setTime(TimeServiceHelper.now());
        c.add(Calendar.MONTH, -6);
        Date before = c.getTime();
        DB.execute(DBRoute.log, "delete from t_log_metaversion where fid in (select fid from t_log_metaoperate where foperatetime < ?)",
                new Object[] { before });
        DB.execute(DBRoute.log, "delete from t_log_metaoperate where foperatetime < ?", new Object[] { before });
        List<Object> old = new ArrayList<>();
        MemoryStore.get().query("meta_log", null).stream().filter(r -> TypeUtils.castToDate(r.get("operatetime")).before(before))
                .forEach(r -> old.add(r.getPkValue()));
        MemoryStore.get().delete("meta_log", new QFilter[] { new QFilter("id", "in", old) });
    }
}
