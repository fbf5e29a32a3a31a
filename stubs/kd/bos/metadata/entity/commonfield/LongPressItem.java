// Stand-in for the platform's long-press operation item of a mobile control: key, name, operation, visibility, lock, order.
package kd.bos.metadata.entity.commonfield;

public class LongPressItem {
    private String id;
    private String key;
    private String name;
    private String opKey;
    private String visible;
    private String lock;
    private int seq;

    public LongPressItem() {
    }

    public LongPressItem(String id, String key, String name, String opKey, String visible, String lock, int seq) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.opKey = opKey;
        this.visible = visible;
        this.lock = lock;
        this.seq = seq;
    }

    public String getId() {
        return id;
    }

    public String getLock() {
        return lock;
    }
}
