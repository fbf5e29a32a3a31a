// Stand-in for the platform's currency field property: a reference to a currency row.
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
    public CurrencyProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
