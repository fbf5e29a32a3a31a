// Stand-in for the platform's request context: who and where, from the example's "context" settings; one for each thread.
package kd.bos.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> new RequestContext(new HashMap<>()));

    private final Map<String, Object> settings;

    private RequestContext(Map<String, Object> settings) {
        this.settings = settings;
    }

    /** Sets the context for what follows: keys user, lang, isv, tenant, ... ; defaults user 1, zh_CN. */
    public static void set(Map<String, Object> settings) {
        CURRENT.set(new RequestContext(new HashMap<>(settings)));
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Sets a copy of the given context as the current one (on the thread that runs a task). */
    public static void copyAndSet(RequestContext ctx) {
        CURRENT.set(new RequestContext(new HashMap<>(ctx.settings)));
    }

    public static RequestContext getOrCreate() {
        return CURRENT.get();
    }

    /** A setting of the context by name, or null. */
    public Object getSetting(String key) {
        return settings.get(key);
    }

    public Lang getLang() {
        Object lang = settings.get("lang");
        return lang == null ? Lang.zh_CN : Lang.valueOf(lang.toString());
    }

    public String getUserId() {
        Object user = settings.get("user");
        return user == null ? "1" : user.toString();
    }

    public long getCurrUserId() {
        return Long.parseLong(getUserId());
    }

    /** The organisation of the context's "org" (0 when none is given). */
    public long getOrgId() {
        Object org = settings.get("org");
        return org == null ? 0L : Long.parseLong(org.toString());
    }

    /** The tenant of the context's "tenant" (null when none is given). */
    public String getTenantId() {
        Object tenant = settings.get("tenant");
        return tenant == null ? null : tenant.toString();
    }

    /** The account (data center) of the context's "account", or null when none is given. */
    public String getAccountId() {
        Object account = settings.get("account");
        return account == null ? null : account.toString();
    }

    public String getTenantCode() {
        Object tenant = settings.get("tenant");
        return tenant == null ? "" : tenant.toString();
    }

    public String getClient() {
        Object client = settings.get("client");
        return client == null ? null : client.toString();
    }

    public String getLoginIP() {
        Object ip = settings.get("loginIP");
        return ip == null ? null : ip.toString();
    }
}
