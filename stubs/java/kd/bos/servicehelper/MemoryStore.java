// Stand-in of the host platform (kd.bos): the business data store, in memory and per entity. Preset data
// data/<entity>.json is loaded on first use; saving gives new records a Long pk and writes the rows
// of an entry whose metadata names a table into that table of the stand-in database. As on the host,
// a load with a field list holds only those fields, and saving it writes only those.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final Set<String> TABLES = ConcurrentHashMap.newKeySet();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000000000L);
    private static final DBRoute ROUTE = DBRoute.of("irew");
    private static final Map<DynamicObject, List<String>> PARTIAL = new WeakHashMap<>();

    /** Forgets every record and table row, so that preset data loads again. */
    public static synchronized void reset() {
        DATA.clear();
        TABLES.forEach(table -> DB.execute(ROUTE, "delete from " + table));
    }

    public static Long toKey(Object pk) {
        if (pk == null || pk instanceof DynamicObject) {
            return pk == null ? null : toKey(((DynamicObject) pk).getPkValue());
        }
        // Every pk becomes a Long here, so a text pk that is not a number throws
        // NumberFormatException, though the host also allows entities keyed by text.
        return pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : Long.valueOf(pk.toString().trim());
    }

    private static synchronized Map<Long, DynamicObject> records(String entity) {
        Map<Long, DynamicObject> records = DATA.get(entity);
        if (records == null) {
            records = new LinkedHashMap<>();
            DATA.put(entity, records);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            if (type == null) {
                throw new IllegalArgumentException("实体不存在: " + entity);
            }
            for (DynamicObject record : preset(entity, type)) {
                save(record);
            }
        }
        return records;
    }

    private static List<DynamicObject> preset(String entity, MainEntityType type) {
        List<DynamicObject> list = new ArrayList<>();
        try (InputStream in = MemoryStore.class.getResourceAsStream("/data/" + entity + ".json")) {
            if (in == null) {
                return list;
            }
            Object parsed = JSON.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).getJSONArray("rows");
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                DynamicObject record = new DynamicObject(type);
                for (Map.Entry<String, Object> value : row.entrySet()) {
                    record.set(value.getKey(), "id".equals(value.getKey()) ? toKey(value.getValue()) : value.getValue());
                }
                list.add(record);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    public static synchronized void save(DynamicObject record) {
        List<String> loaded = PARTIAL.get(record);
        DynamicObject stored = loaded == null ? null : records(record.getDynamicObjectType().getName()).get(toKey(record.getPkValue()));
        if (stored != null) {
            DynamicObject merged = copy(stored, null, false);
            loaded.forEach(name -> merged.putRaw(name, record.get(name)));
            save(merged);
            return;
        }
        if (record.getPkValue() == null || toKey(record.getPkValue()) == 0L) {
            record.setPkValue(NEXT_ID.incrementAndGet());
        }
        for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    if (row.getPkValue() == null) {
                        row.setPkValue(NEXT_ID.incrementAndGet());
                    }
                }
            }
        }
        String entity = record.getDynamicObjectType().getName();
        Map<Long, DynamicObject> records = records(entity);
        records.put(toKey(record.getPkValue()), copy(record, null, false));
        writeTables(record);
    }

    public static synchronized void delete(String entity, Object[] pks) {
        for (Object pk : pks) {
            DynamicObject removed = records(entity).remove(toKey(pk));
            if (removed != null) {
                for (IDataEntityProperty property : removed.getDynamicObjectType().getProperties()) {
                    if (property instanceof EntryProp && ((EntryProp) property).getTable() != null) {
                        table((EntryProp) property);
                        DB.execute(ROUTE, "delete from " + ((EntryProp) property).getTable() + " where fid = ?", toKey(pk));
                    }
                }
            }
        }
    }

    public static synchronized DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = pk == null ? null : records(entity).get(toKey(pk));
        return record == null ? null : copy(record, null, true);
    }

    /** A stored record's values as a new record, without its pk or its entry rows' pks. */
    public static synchronized DynamicObject copyAsNew(Object pk, String entity) {
        DynamicObject record = loadSingle(pk, entity);
        record.setPkValue(0L);
        for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
            if (property instanceof EntryProp) {
                record.getDynamicObjectCollection(property.getName()).forEach(row -> row.setPkValue(null));
            }
        }
        return record;
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter... filters) {
        return records(entity).values().stream()
                .filter(record -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(record)))
                .map(record -> copy(record, null, true)).collect(Collectors.toList());
    }

    /** Records holding only the listed fields (a path keeps its first segment) and the pk. */
    public static synchronized List<DynamicObject> load(String entity, String fields, QFilter... filters) {
        List<DynamicObject> records = load(entity, filters);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> names = Arrays.stream(fields.split(",")).map(f -> f.trim().split("\\.")[0])
                .filter(name -> type.getProperty(name) != null).collect(Collectors.toList());
        List<DynamicObject> limited = new ArrayList<>();
        for (DynamicObject record : records) {
            DynamicObject row = new DynamicObject(type);
            row.setPkValue(record.getPkValue());
            names.forEach(name -> row.putRaw(name, record.get(name)));
            PARTIAL.put(row, names);
            limited.add(row);
        }
        return limited;
    }

    /** Flat rows with the selected fields under the names given. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter... filters) {
        List<String> names = Arrays.stream(fields.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String name : names) {
            TextProp property = new TextProp();
            property.init(name, name, rowType, null);
            rowType.getProperties().add(property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : load(entity, filters)) {
            DynamicObject row = rows.addNew();
            for (String name : names) {
                row.putRaw(name, record.get(name));
            }
        }
        return rows;
    }

    /** A copy of a stored record; when loading, references are read again from the store. */
    private static DynamicObject copy(DynamicObject source, DynamicObject parent, boolean loading) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType(), parent);
        target.setPkValue(source.getPkValue());
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            if (property instanceof EntryProp || property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copy(row, target, loading));
                }
            } else if (property instanceof BasedataProp && value != null && loading) {
                DynamicObject fresh = loadSingle(((DynamicObject) value).getPkValue(), ((BasedataProp) property).getBaseEntityId());
                target.putRaw(name, fresh == null ? value : fresh);
            } else {
                target.putRaw(name, value);
            }
        }
        return target;
    }

    private static void writeTables(DynamicObject record) {
        for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
            if (!(property instanceof EntryProp) || ((EntryProp) property).getTable() == null) {
                continue;
            }
            EntryProp entry = (EntryProp) property;
            List<IDataEntityProperty> fields = table(entry);
            DB.execute(ROUTE, "delete from " + entry.getTable() + " where fid = ?", toKey(record.getPkValue()));
            String columns = fields.stream().map(f -> ", f" + f.getName()).collect(Collectors.joining());
            String marks = fields.stream().map(f -> ", ?").collect(Collectors.joining());
            for (DynamicObject row : record.getDynamicObjectCollection(entry.getName())) {
                List<Object> params = new ArrayList<>(Arrays.asList(record.getPkValue(), row.getPkValue()));
                for (IDataEntityProperty field : fields) {
                    Object value = row.get(field.getName());
                    params.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                DB.execute(ROUTE, "insert into " + entry.getTable() + " (fid, fentryid" + columns + ") values (?, ?" + marks + ")",
                        params.toArray());
            }
        }
    }

    private static List<IDataEntityProperty> table(EntryProp entry) {
        List<IDataEntityProperty> fields = entry.getDynamicCollectionItemPropertyType().getProperties().stream()
                .filter(f -> !(f instanceof EntryProp) && !(f instanceof MulBasedataProp)).collect(Collectors.toList());
        if (TABLES.add(entry.getTable())) {
            String columns = fields.stream().map(f -> ", f" + f.getName() + " " + sqlType(f)).collect(Collectors.joining());
            DB.execute(ROUTE, "create table if not exists " + entry.getTable() + " (fid bigint, fentryid bigint" + columns + ")");
        }
        return fields;
    }

    private static String sqlType(IDataEntityProperty field) {
        if (field instanceof BasedataProp || field instanceof LongProp) {
            return "bigint";
        } else if (field instanceof IntegerProp) {
            return "int";
        } else if (field instanceof DecimalProp) {
            return "decimal(23,10)";
        } else if (field instanceof DateTimeProp) {
            return "timestamp";
        } else if (field instanceof BooleanProp) {
            return "boolean";
        }
        return "varchar(2000)";
    }
}
