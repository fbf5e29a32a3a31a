// Stand-in for the platform's long integer field.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends DecimalField {
}
