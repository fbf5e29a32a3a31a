// Stand-in for the platform's kinds of logged metadata, kept as their number.
package kd.bos.metadata.dao;

public enum MetaType {
    Form(0);

    private final int value;

    MetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
