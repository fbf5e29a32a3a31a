// Stand-in for the platform's entry grid view types: table or tiles, with their client value.
package kd.bos.form.control;

public enum EntryViewType {
    GridView("0"), TiledView("1");

    private final String value;

    EntryViewType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
