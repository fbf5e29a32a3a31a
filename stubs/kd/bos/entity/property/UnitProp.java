// Stand-in for the platform's measure unit field property: a reference to a unit row.
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
    public UnitProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
