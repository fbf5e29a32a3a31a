// Stand-in for the platform's data model of a form: header values and entry rows of one data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    IDataEntityProperty getProperty(String key);

    void setDataChanged(boolean changed);

    boolean isDataChanged();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    void deleteEntryData(String entryKey);

    MainEntityType getDataEntityType();

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    void moveEntryRowsUp(String entryKey, int[] rows);

    void moveEntryRowsDown(String entryKey, int[] rows);

    int createNewEntryRow(String entryKey);

    /** Inserts a new row at this index of an entry. */
    int insertEntryRow(String entryKey, int row);

    /** Moves these rows of an entry to its top, in the given order. */
    void setEntryRowTop(String entryKey, int[] rows);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void clearNoDataRow();

    void setItemValueByID(String key, Object ids, int row);

    /** While in init, set values do not fire propertyChanged. */
    void beginInit();

    void endInit();
}
