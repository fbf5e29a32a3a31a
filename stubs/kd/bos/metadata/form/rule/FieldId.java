// Stand-in for the platform's field reference of a rule or operation: a field id.
package kd.bos.metadata.form.rule;

public class FieldId {
    private String id;

    public FieldId(String id) {
        this.id = id;
    }
}
