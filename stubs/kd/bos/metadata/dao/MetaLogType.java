// Stand-in for the platform's metadata log types: which designer action wrote a log, kept as its number.
package kd.bos.metadata.dao;

public enum MetaLogType {
    FormDesign(1), BizObjExtSave(2), BizObjExtDeploy(3);

    private final int value;

    MetaLogType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
