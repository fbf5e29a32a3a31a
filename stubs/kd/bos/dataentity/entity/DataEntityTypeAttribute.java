// Stand-in for the platform's mapping of a metadata class to its stored entity: the entity number.
package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DataEntityTypeAttribute {
    String name();
}
