// Stand-in for the platform's stored multi-language value: texts by language id, the current language first.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class OrmLocaleValue extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    @Override
    public String getLocaleValue() {
        String v = get(RequestContext.get().getLang().toString());
        return v != null ? v : get("zh_CN");
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
