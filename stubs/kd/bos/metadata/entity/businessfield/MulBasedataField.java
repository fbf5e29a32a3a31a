// Stand-in for the platform's multi-select basedata field: its basedata type and its own table.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends AbstractBasedataField implements IBasedataField {
    /** The names of the field's RefProps. */
    public java.util.List<String> getRuntimeRefProps() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Object p : list("RefProps")) {
            names.add(String.valueOf(((java.util.Map<?, ?>) p).get("Name")));
        }
        return names;
    }

    public String getBaseEntityId() {
        return str("BaseEntityId");
    }

    public String getTableName() {
        return str("TableName");
    }
}
