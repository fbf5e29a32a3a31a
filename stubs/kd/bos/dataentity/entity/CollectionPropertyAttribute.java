// Stand-in for the platform's collection property annotation: names the item type of a list property.
package kd.bos.dataentity.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CollectionPropertyAttribute {
    Class<?> collectionItemPropertyType();
}
