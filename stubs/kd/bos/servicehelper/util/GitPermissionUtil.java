// Stand-in for the platform's Git permission helper: the app of a form, from its stored design row (t_meta_formdesign).
package kd.bos.servicehelper.util;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class GitPermissionUtil {
    public static String getBizAppId(String formId) {
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_formdesign where fid = ?", new Object[] { formId },
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
