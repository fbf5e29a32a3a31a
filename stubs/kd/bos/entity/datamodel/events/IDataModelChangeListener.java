// Stand-in for the platform's listener of data model changes (row deletes).
package kd.bos.entity.datamodel.events;

public interface IDataModelChangeListener {
}
