// Stand-in for the platform's basedata entity type: which of its fields are the name and the number.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    private final String nameProperty;
    private final String numberProperty;

    /** A base data entity with a number and a name field. */
    public BasedataEntityType(String name) {
        this(name, "name", "number");
    }

    public BasedataEntityType(String name, String nameProperty, String numberProperty) {
        super(name);
        this.nameProperty = nameProperty;
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }
}
