// Stand-in for the platform's page cache: text values kept by key for one page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void put(Map<String, String> values);

    Map<String, String> getAll();
}
