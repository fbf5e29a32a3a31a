// Stand-in for the platform's entity property contract: a named property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
