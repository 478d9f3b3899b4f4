// Stand-in of the host platform (kd.bos): reads metadata/<name>.json from the classpath once and builds the
// entity type from its primary key id and its fields.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityMetadataCache {

    private static final Map<String, JSONObject> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The form or entity file as written, or null when there is none. */
    public static JSONObject getFormMeta(String name) {
        if (name == null) {
            return null;
        }
        if (!FORMS.containsKey(name)) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
                if (in == null) {
                    return null;
                }
                FORMS.put(name, JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return FORMS.get(name);
    }

    public static MainEntityType getDataEntityType(String name) {
        JSONObject meta = getFormMeta(name);
        if (meta == null) {
            return null;
        }
        return TYPES.computeIfAbsent(name, key -> {
            MainEntityType type = new MainEntityType(key);
            type.setAppId(meta.getString("app"));
            type.setDisplayName(new LocaleString(meta.getString("caption")));
            LongProp pk = new LongProp();
            pk.init("id", "ID", type, null);
            type.getProperties().add(pk);
            addFields(type, meta.getJSONArray("fields"));
            return type;
        });
    }

    static boolean knowsApp(String app) {
        // Only forms already read through getFormMeta count here, so an app stays unknown, and
        // AppMetadataCache.getAppInfo throws for it, until one of its forms has been loaded; the
        // platform's list of apps does not depend on which forms were read before.
        return FORMS.values().stream().anyMatch(meta -> app.equals(meta.getString("app")));
    }

    private static void addFields(DynamicObjectType type, JSONArray fields) {
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            FieldProp property;
            try {
                property = (FieldProp) Class.forName("kd.bos.entity.property." + field.getString("type")).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("未知字段类型: " + field, e);
            }
            property.init(field.getString("key"), field.getString("name"), type, field.get("default"));
            if (property instanceof ComboProp) {
                JSONArray items = field.getJSONArray("items");
                for (int j = 0; items != null && j < items.size(); j++) {
                    ((ComboProp) property).getComboItems().add(new ValueMapItem(items.getJSONObject(j).getString("value"),
                            new LocaleString(items.getJSONObject(j).getString("name"))));
                }
            } else if (property instanceof BasedataProp) {
                ((BasedataProp) property).setBaseEntityId(field.getString("baseEntity"));
            } else if (property instanceof MulBasedataProp) {
                ((MulBasedataProp) property).setBaseEntityId(field.getString("baseEntity"));
            } else if (property instanceof EntryProp) {
                DynamicObjectType itemType = new DynamicObjectType(field.getString("key"));
                itemType.setParent(type);
                addFields(itemType, field.getJSONArray("fields"));
                ((EntryProp) property).setItemType(itemType);
                ((EntryProp) property).setTable(field.getString("table"));
            }
            type.getProperties().add(property);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
