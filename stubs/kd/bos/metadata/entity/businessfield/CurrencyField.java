// Stand-in for the platform's currency field: a basedata field on currencies.
package kd.bos.metadata.entity.businessfield;

public class CurrencyField extends BasedataField {
}
