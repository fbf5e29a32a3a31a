// Stand-in for the platform's multi-language text: texts by language id, the current language first.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lcid, String value) {
        put(lcid, value);
    }

    /** A text of one language given as any object (its text form). */
    public LocaleString(String lcid, Object value) {
        put(lcid, String.valueOf(value));
    }

    public static LocaleString fromMap(java.util.Map<String, String> texts) {
        LocaleString s = new LocaleString();
        s.putAll(texts);
        return s;
    }

    /** The text of the default language (zh_CN). */
    public String getDefaultItem() {
        return get("zh_CN");
    }

    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang().toString());
        return v != null ? v : get("zh_CN");
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().toString(), value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
