// Stand-in for the platform's flex (auxiliary dimension) field property.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public FlexProp(String name) {
        this(name, null);
    }
}
