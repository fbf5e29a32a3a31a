// Stand-in for the platform's basedata field: the basedata type it refers to.
package kd.bos.metadata.entity.businessfield;

public class BasedataField extends AbstractBasedataField {
    public String getBaseEntityId() {
        return str("BaseEntityId");
    }
}
