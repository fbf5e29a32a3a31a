// Stand-in for the platform's measure unit field: a basedata field on units.
package kd.bos.metadata.entity.businessfield;

public class UnitField extends BasedataField {
}
