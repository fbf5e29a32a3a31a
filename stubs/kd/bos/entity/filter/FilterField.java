// Stand-in for the platform's filter field: a field of a form that a filter row can compare to.
package kd.bos.entity.filter;

public class FilterField {
    private final String fieldName;

    public FilterField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
