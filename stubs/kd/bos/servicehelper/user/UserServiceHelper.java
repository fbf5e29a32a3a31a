// Stand-in for the platform's user service: users are bos_user rows (id, name, theme); themes are bos_theme rows (number, css).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class UserServiceHelper {
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = MemoryStore.get().find("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("id", userId);
        info.put("name", user.get("name"));
        return info;
    }

    public static Map<String, Object> getUserTheme(long userId) {
        DynamicObject user = MemoryStore.get().find("bos_user", userId);
        Map<String, Object> theme = new HashMap<>();
        theme.put("themeNum", user == null ? null : user.get("theme"));
        return theme;
    }

    public static void setUserTheme(Long userId, Object theme) {
        DynamicObject user = MemoryStore.get().find("bos_user", userId);
        if (user != null) {
            user.set("theme", String.valueOf(theme));
            MemoryStore.get().save("bos_user", user);
        }
    }

    public static String getThemeCSS(String themeNum) {
        List<DynamicObject> rows = MemoryStore.get().query("bos_theme", new QFilter[] { new QFilter("number", "=", themeNum) });
        return rows.isEmpty() ? "" : rows.get(0).getString("css");
    }
}
