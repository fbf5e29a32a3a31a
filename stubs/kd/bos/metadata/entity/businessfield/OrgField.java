// Stand-in for the platform's organisation field.
package kd.bos.metadata.entity.businessfield;

public class OrgField extends BasedataField {
}
