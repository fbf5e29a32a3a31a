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

    int createNewEntryRow(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    /** While in init, set values do not fire propertyChanged. */
    void deleteEntryRow(String entryKey, int row);

    void clearNoDataRow();

    void setItemValueByID(String key, Object ids, int row);

    void beginInit();

    void endInit();

    void deleteEntryRows(String entryKey, int[] rows);
}
