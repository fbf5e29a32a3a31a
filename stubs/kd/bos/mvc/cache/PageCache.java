// Stand-in for the platform's page cache by page id: the cache of the open view with that page id.
package kd.bos.mvc.cache;

import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;

public class PageCache {
    private final IPageCache cache;

    public PageCache(String pageId) {
        this.cache = SessionManager.getCurrent().getView(pageId).getPageCache();
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }
}
