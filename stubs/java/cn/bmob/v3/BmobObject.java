/*
 * Stand-in for the Bmob SDK: a local back end kept in files (not the real SDK).
 * A row of the table named by the subclass's simple name. Its columns are the declared
 * non-static, non-transient fields of every class from the subclass up to this one.
 */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Rows live in a local JSON table file, not on the Bmob cloud; only the columns listed in the
 * header are stored, so a row has no createdAt or updatedAt values.
 */
public class BmobObject {

    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** Appends this object as a new row; a null objectId gets a generated one. */
    public void save(final SaveListener<String> listener) {
        final String table = getClass().getSimpleName();
        // Here a missing objectId is made locally from the first 10 hex digits of a random UUID;
        // with the real SDK the Bmob server assigns it.
        final String id = objectId != null ? objectId : UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        final JSONObject row;
        try {
            row = toRow(this, false);
            row.put("objectId", id);
        } catch (Exception e) {
            final BmobException error = Bmob.toBmobException(e);
            Bmob.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.done(null, error);
                }
            });
            return;
        }
        Bmob.runInBackground(new Runnable() {
            @Override
            public void run() {
                BmobException error = null;
                try {
                    synchronized (Bmob.TABLE_LOCK) {
                        JSONArray rows = Bmob.readTable(table);
                        if (Bmob.indexOfRow(rows, id) >= 0) {
                            throw new BmobException("表 " + table + " 中已有 objectId 为 " + id + " 的行");
                        }
                        rows.put(row);
                        Bmob.writeTable(table, rows);
                    }
                } catch (Exception e) {
                    error = Bmob.toBmobException(e);
                }
                final BmobException result = error;
                Bmob.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            objectId = id;
                            listener.done(id, null);
                        } else {
                            listener.done(null, result);
                        }
                    }
                });
            }
        });
    }

    /** Writes this object's non-null fields into the row with its objectId. */
    public void update(final UpdateListener listener) {
        final String table = getClass().getSimpleName();
        final String id = objectId;
        JSONObject values = null;
        BmobException error = null;
        if (id == null) {
            error = new BmobException("objectId 为空, 无法更新");
        } else {
            try {
                values = toRow(this, true);
            } catch (Exception e) {
                error = Bmob.toBmobException(e);
            }
        }
        if (error != null) {
            Bmob.postDone(listener, error);
            return;
        }
        final JSONObject changes = values;
        Bmob.runInBackground(new Runnable() {
            @Override
            public void run() {
                BmobException error = null;
                try {
                    synchronized (Bmob.TABLE_LOCK) {
                        JSONArray rows = Bmob.readTable(table);
                        int index = Bmob.indexOfRow(rows, id);
                        if (index < 0) {
                            throw new BmobException("表 " + table + " 中没有 objectId 为 " + id + " 的行");
                        }
                        JSONObject row = rows.getJSONObject(index);
                        Iterator<String> keys = changes.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            row.put(key, changes.get(key));
                        }
                        Bmob.writeTable(table, rows);
                    }
                } catch (Exception e) {
                    error = Bmob.toBmobException(e);
                }
                Bmob.postDone(listener, error);
            }
        });
    }

    /** The column fields of a class: declared non-static, non-transient fields, base classes first. */
    static List<Field> columnFields(Class<?> type) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static JSONObject toRow(Object object, boolean skipNulls) throws BmobException, JSONException,
            IllegalAccessException {
        JSONObject row = new JSONObject();
        for (Field field : columnFields(object.getClass())) {
            Object value = field.get(object);
            if (value == null) {
                if (!skipNulls) {
                    row.put(field.getName(), JSONObject.NULL);
                }
            } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                row.put(field.getName(), value);
            } else if (value instanceof Character) {
                row.put(field.getName(), value.toString());
            } else {
                throw new BmobException("字段 " + field.getName() + " 的类型 " + field.getType().getName() + " 不能保存");
            }
        }
        return row;
    }
}
