// Stand-in for the platform's primary key property of an entity or entry row.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    public PKFieldProp(String name) {
        super(name, false);
    }
}
