// Stand-in for the platform's summary types of a numeric field.
package kd.bos.entity.list;

public enum SummaryType {
    SUM(1, "合计");

    private final int value;
    private final String desc;

    SummaryType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
