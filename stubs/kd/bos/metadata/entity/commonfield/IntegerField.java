// Stand-in for the platform's integer field.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends DecimalField {
}
