// Stand-in for the platform's form rule action type: its id and name, from a stored row.
package kd.bos.metadata.form.rule;

public class FormRuleActionType {
    private final String id;
    private final String name;

    public FormRuleActionType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
