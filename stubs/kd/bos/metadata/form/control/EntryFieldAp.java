// Stand-in for the platform's column of an entry grid bound to a field.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
