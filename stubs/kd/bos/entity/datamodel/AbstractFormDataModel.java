// Stand-in for the platform's form data model: one data entity whose header fields and entries
// come from the view definition; a real change of a value is told to the listener (the plug-ins).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObjectType type;
    private DynamicObject dataEntity;
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private boolean init;

    protected AbstractFormDataModel(DynamicObjectType type, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.changeListener = changeListener;
    }

    public void createNewData() {
        dataEntity = new DynamicObject(type);
    }

    /** Loads a stored row: each header field of the form takes the row's value. */
    public void loadData(DynamicObject row) {
        createNewData();
        copyFields(row, dataEntity);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && row.get(p.getName()) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(p.getName());
                for (DynamicObject stored : (DynamicObjectCollection) row.get(p.getName())) {
                    DynamicObject r = rows.addNew(); // the stored entry rows, with the fields the entry has
                    rows.getDynamicObjectType().getProperties().stream().filter(f -> stored.containsProperty(f.getName()))
                            .forEach(f -> r.set(f.getName(), stored.get(f.getName())));
                }
            }
        }
        dataChanged = false;
    }

    /** A new data entity with the header values of the current one, and no id. */
    public void copyData() {
        DynamicObject source = dataEntity;
        createNewData();
        copyFields(source, dataEntity);
        if (type.getProperty("id") != null) {
            dataEntity.set("id", type.getProperty("id").createDefaultValue());
        }
    }

    private void copyFields(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && from.containsProperty(p.getName())) {
                to.set(p.getName(), convert(from.get(p.getName()), p.getPropertyType()));
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        if (type.getProperty(key) != null) {
            return type.getProperty(key);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(key); // an entry's field
            }
        }
        return null;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean isDataChanged() {
        return dataChanged;
    }

    /** The entry that holds a field, or null for a header field. */
    private DynamicCollectionProperty entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return (DynamicCollectionProperty) p;
            }
        }
        throw new IllegalArgumentException("no field " + key + " in " + type.getName());
    }

    private int currentRow(DynamicCollectionProperty entry) {
        Integer row = currentRows.get(entry.getName().toLowerCase());
        return row == null ? 0 : row;
    }

    @Override
    public Object getValue(String key) {
        String base = key.endsWith("_id") ? key.substring(0, key.length() - 3) : null;
        if (type.getProperty(key) == null && base != null && type.getProperty(base) instanceof BasedataProp) {
            DynamicObject ref = dataEntity.getDynamicObject(base);
            return ref == null ? "" : ref.getPkValue();
        }
        DynamicCollectionProperty entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, currentRow(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicCollectionProperty entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(entry.getName());
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicCollectionProperty entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : currentRow(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicCollectionProperty entry = entryOf(key);
        DynamicObject target = dataEntity;
        IDataEntityProperty property = type.getProperty(key);
        if (entry != null) {
            DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(entry.getName());
            if (row < 0 || row >= rows.size()) {
                return;
            }
            target = rows.get(row);
            property = entry.getDynamicCollectionItemPropertyType().getProperty(key);
        }
        Object newValue = property instanceof BasedataProp ? ((BasedataProp) property).lookUp(value)
                : convert(value, property.getPropertyType());
        Object oldValue = target.get(property.getName());
        target.set(property.getName(), newValue);
        if (!Objects.equals(oldValue, newValue) && !init) {
            dataChanged = true;
            changeListener.accept(new PropertyChangedArgs(property,
                    new ChangeData[] { new ChangeData(target, entry == null ? 0 : row, oldValue, newValue) }));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class<?> type) {
        if (type == OrmLocaleValue.class && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof Map) {
                text.putAll((Map<String, String>) value);
            } else if (value != null) {
                text.put(kd.bos.context.RequestContext.get().getLang().toString(), value.toString());
            }
            return text;
        }
        if (type == Boolean.class) {
            return value == null ? Boolean.FALSE : Boolean.valueOf(value.toString());
        }
        if (type == Long.class && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (type == String.class && value != null && !(value instanceof String)) {
            return value.toString();
        }
        return value;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return (DynamicObjectCollection) dataEntity.get(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        List<DynamicObject> before = new ArrayList<>(getEntryEntity(entryKey));
        getEntryEntity(entryKey).clear();
        afterRowsChanged(entryKey, before);
    }

    /** The form's entity type (a form opened by the engine has a bill entity type). */
    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) type;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] created = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            created[i] = rows.size() - 1;
        }
        if (count > 0) {
            currentRows.put(entryKey.toLowerCase(), created[count - 1]);
        }
        renumber(rows);
        return created;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        // The platform tells the plug-ins before and after entry rows are deleted; this stub
        // raises no such events and only calls afterRowsChanged, whose body is empty in this
        // class.
        deleteEntryRows(entryKey, new int[] { row });
    }

    /** Removes the rows (given in any order); the current row moves to the last row left when it is gone. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> before = new ArrayList<>(entry);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entry.size() && (i == sorted.length - 1 || sorted[i] != sorted[i + 1])) {
                entry.remove(sorted[i]);
            }
        }
        if (getEntryCurrentRowIndex(entryKey) >= entry.size()) {
            setEntryCurrentRowIndex(entryKey, entry.size() - 1);
        }
        dataChanged = true;
        renumber(entry);
        afterRowsChanged(entryKey, before);
    }

    /** Rows of an entry with a "seq" field hold their 1-based position in it, as the platform keeps it. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; rows.getDynamicObjectType().getProperty("seq") != null && i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /** Each row (first to last) swaps with the one above it; the grid's selection and the plug-ins hear of the move. */
    @Override
    public void moveEntryRowsUp(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> before = new ArrayList<>(entry);
        for (int row : rows) {
            if (row > 0 && row < entry.size()) {
                entry.add(row - 1, entry.remove(row));
            }
        }
        renumber(entry);
        afterRowsChanged(entryKey, before);
        afterMoveEntry(new AfterMoveEntryEventArgs(type.getProperty(entryKey), rows), true);
    }

    /** Each row (last to first) swaps with the one below it; the grid's selection and the plug-ins hear of the move. */
    @Override
    public void moveEntryRowsDown(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> before = new ArrayList<>(entry);
        for (int i = rows.length - 1; i >= 0; i--) {
            if (rows[i] >= 0 && rows[i] < entry.size() - 1) {
                entry.add(rows[i] + 1, entry.remove(rows[i]));
            }
        }
        renumber(entry);
        afterRowsChanged(entryKey, before);
        afterMoveEntry(new AfterMoveEntryEventArgs(type.getProperty(entryKey), rows), false);
    }

    /** Tells the view that rows of an entry went or moved; before holds them as they stood. */
    protected void afterRowsChanged(String entryKey, List<DynamicObject> before) {
    }

    /** Tells the listeners (the plug-ins) that rows moved up or down. */
    protected void afterMoveEntry(AfterMoveEntryEventArgs e, boolean up) {
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    /** A new row put at this index; the rows from there move down. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        rows.add(row, rows.remove(rows.size() - 1));
        renumber(rows);
        currentRows.put(entryKey.toLowerCase(), row);
        return row;
    }

    /** Removes the entry rows that hold no value at all. */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                ((DynamicObjectCollection) dataEntity.get(p.getName())).removeIf(r -> r.getDynamicObjectType().getProperties()
                        .stream().allMatch(f -> r.get(f.getName()) == null));
            }
        }
    }

    /** Sets a field by the ids of the rows it references: a multi-select field (rows) gets one row for each id. */
    @Override
    public void setItemValueByID(String key, Object ids, int row) {
        if (!(type.getProperty(key) instanceof DynamicCollectionProperty)) {
            setValue(key, ids, row);
            return;
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) dataEntity.get(key);
        rows.clear();
        for (String id : ids.toString().split(",")) {
            rows.addNew().set(rows.getDynamicObjectType().getProperties().get(0).getName(), id);
        }
    }

    /** The key of the entry that holds a field, or null for a header field. */
    public String entryKeyOf(String key) {
        DynamicCollectionProperty entry = entryOf(key);
        return entry == null ? null : entry.getName();
    }

    /** The rows of an entry (an older name of getEntryEntity). */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    @Override
    public void setEntryRowTop(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        List<DynamicObject> top = new ArrayList<>();
        for (int row : rows) {
            top.add(all.get(row));
        }
        all.removeAll(top);
        all.addAll(0, top);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey.toLowerCase());
        return row == null ? 0 : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(entryKey, values.getRows().size());
        for (int i = 0; i < rows.length; i++) {
            Object[] row = values.getRows().get(i);
            for (int f = 0; f < values.getFields().size(); f++) {
                getEntryEntity(entryKey).get(rows[i]).set(values.getFields().get(f), row[f]);
            }
        }
        return rows;
    }
}
