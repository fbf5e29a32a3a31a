// Stand-in for the platform's organization field property: a reference to an organization row.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
