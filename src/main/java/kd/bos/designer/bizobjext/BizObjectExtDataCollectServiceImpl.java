/*
 * Builds one statistics record for the extension-object table, tagged with a scene string. The
 * scene comes from the license model type or from the OEM environment check. One aggregate query
 * on the metadata database fills three counts: distinct apps with extended forms, all extension
 * rows, and published ones. The zero defaults are replaced in every case, with null when the
 * handler sees no row.
 */
package kd.bos.designer.bizobjext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.portal.datalog.service.IDataCollectService;
import kd.bos.service.CoreLicenseService;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

/**
 * 采集扩展对象应用的统计数据
 */
public class BizObjectExtDataCollectServiceImpl implements IDataCollectService {
	@Override
	public List<Map<String, Object>> collectBatchData() {
		return null;
	}

	@Override
	public Map<String, Object> collectData() {
		// The model-type test runs first, so it takes precedence over the OEM check when both
		// hold.
		String scene = "kingdee";
		if (isXK()) {
			scene = "kdxk";
		} else if (DevVerifyServiceHelper.isOEMEnv()) {
			scene = "OEM";
		}

		Map<String, Object> data = new HashMap<>(8);
		data.put("table_name", "t_meta_bizobj_ext");
		data.put("department", "kddm");
		data.put("business_scene", "sysext");
		data.put("numExt10", 0);
		data.put("numExt11", 0);
		data.put("numExt12", 0);
		data.put("stringExt1", scene); // 场景

		// The inner joins count only extension rows whose form exists and belongs to an existing
		// app; SUM gives SQL NULL when no row joins, while both COUNTs give 0.
		String sql = "select count(distinct tmb.fmasterid) as fbizappid, sum(case when tmbe.fispublished = '1' then 1 else 0 end ) ,count(1)\n" +
				"from t_meta_formdesign tmf inner join t_meta_bizobj_ext tmbe on tmf.fid = tmbe.fid \n" +
				"inner join t_meta_bizapp tmb on tmf.fbizappid = tmb.fid";
		Map<String, Object> countMap = (Map<String, Object>) DB.query(DBRoute.meta, sql, new ResultSetHandler<Map<String, Object>>() {
			@Override
			public Map<String, Object> handle(final ResultSet rs) throws SQLException {
				Map<String, Object> map = new HashMap<>(16);
				// The aggregate has no GROUP BY and so yields at most one row; the values are read
				// as strings, with column 3 being the total and column 2 the published sum.
				while (rs.next()) {
					map.put("extAppCount", rs.getString("fbizappid"));
					map.put("extObjectCount", rs.getString(3));
					map.put("releaseObjectCount", rs.getString(2));
				}
				return map;
			}
		});

		data.put("numExt10", countMap.get("extAppCount"));
		data.put("numExt11", countMap.get("extObjectCount"));
		data.put("numExt12", countMap.get("releaseObjectCount"));
		return data;
	}

	/**
	 * 获取是否星瀚
	 */
	private static boolean isXK() {
		int modelType = CoreLicenseService.getModelType();
		return 2 == modelType || 4 == modelType;
	}
}
