// Stand-in for the platform's simple (non-collection) property of an entity type.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
