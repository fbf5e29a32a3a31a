// Stand-in for the platform's language enumeration: the language ids the code names.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The current language of the request. */
    public static Lang get() {
        return kd.bos.context.RequestContext.get().getLang();
    }
}
