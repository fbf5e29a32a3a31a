// Stand-in for the platform's item of an entity metadata (entity or field).
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class EntityItem<T> extends AbstractElement {
    /** The ISV that added the item (to an extended entity). */
    public String getIsv() {
        return str("Isv");
    }
}
