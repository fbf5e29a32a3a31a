// Stand-in for the platform's page cache: text values kept by key for one page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    default void put(java.util.Map<String, String> values) {
        values.forEach(this::put);
    }
}
