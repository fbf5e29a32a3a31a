// Stand-in for the platform's basedata property that references the master version of its entity.
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
    public MasterBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
