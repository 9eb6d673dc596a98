/*
 * Stand-in for the Bmob SDK: a local back end kept in files (not the real SDK).
 * A query on one table file: equality filters and a column selection.
 */
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries scan the whole local table file on each call; no server is contacted.
 */
public class BmobQuery<T> {

    private final String table;
    private final Map<String, Object> whereEqualTo = new LinkedHashMap<>();
    private List<String> queryKeys;

    public BmobQuery(String tableName) {
        this.table = tableName;
    }

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        whereEqualTo.put(key, value);
        return this;
    }

    /** Keeps only the given comma-separated columns (and objectId) in the results. */
    public BmobQuery<T> addQueryKeys(String keys) {
        List<String> list = new ArrayList<>();
        for (String key : keys.split(",")) {
            if (key.trim().length() > 0) {
                list.add(key.trim());
            }
        }
        queryKeys = list.isEmpty() ? null : list;
        return this;
    }

    /** Finds the matching rows as objects of the listener's type argument, fields filled by name. */
    public void findObjects(final FindListener<T> listener) {
        final Class<?> type = resultType(listener);
        final Map<String, Object> where = new LinkedHashMap<>(whereEqualTo);
        final List<String> keys = queryKeys;
        Bmob.runInBackground(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                List<T> list = null;
                BmobException error = null;
                try {
                    if (type == null) {
                        throw new BmobException("无法从 FindListener 得知结果的类型");
                    }
                    JSONArray rows = select(where, keys);
                    list = new ArrayList<>();
                    for (int i = 0; i < rows.length(); i++) {
                        list.add((T) toObject(rows.getJSONObject(i), type));
                    }
                } catch (Exception e) {
                    list = null;
                    error = Bmob.toBmobException(e);
                }
                final List<T> resultList = list;
                final BmobException result = error;
                Bmob.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.done(resultList, result);
                    }
                });
            }
        });
    }

    /** Finds the matching rows as JSON objects (column name -> value). */
    public void findObjectsByTable(final QueryListener<JSONArray> listener) {
        final Map<String, Object> where = new LinkedHashMap<>(whereEqualTo);
        final List<String> keys = queryKeys;
        Bmob.runInBackground(new Runnable() {
            @Override
            public void run() {
                JSONArray rows = null;
                BmobException error = null;
                try {
                    rows = select(where, keys);
                } catch (Exception e) {
                    error = Bmob.toBmobException(e);
                }
                final JSONArray resultRows = rows;
                final BmobException result = error;
                Bmob.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.done(resultRows, result);
                    }
                });
            }
        });
    }

    /**
     * The lock is held only while the file is read, so a save that lands later is not seen by this
     * result.
     */
    private JSONArray select(Map<String, Object> where, List<String> keys) throws BmobException, JSONException {
        JSONArray rows;
        synchronized (Bmob.TABLE_LOCK) {
            rows = Bmob.readTable(table);
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !matches(row, where)) {
                continue;
            }
            if (keys != null) {
                JSONObject kept = new JSONObject();
                kept.put("objectId", row.opt("objectId"));
                for (String key : keys) {
                    if (row.has(key)) {
                        kept.put(key, row.get(key));
                    }
                }
                row = kept;
            }
            result.put(row);
        }
        return result;
    }

    /**
     * Number columns match by value, so 1 and 1.0 are equal; a missing column or JSON null matches
     * only a null filter value.
     */
    private static boolean matches(JSONObject row, Map<String, Object> where) {
        for (Map.Entry<String, Object> entry : where.entrySet()) {
            Object actual = row.opt(entry.getKey());
            if (actual == JSONObject.NULL) {
                actual = null;
            }
            Object expected = entry.getValue();
            if (expected == null || actual == null) {
                if (expected != actual) {
                    return false;
                }
            } else if (expected instanceof Number && actual instanceof Number) {
                if (new BigDecimal(expected.toString()).compareTo(new BigDecimal(actual.toString())) != 0) {
                    return false;
                }
            } else if (!expected.equals(actual)) {
                return false;
            }
        }
        return true;
    }

    /** The type argument T of the listener's (anonymous) subclass of FindListener<T>. */
    private static Class<?> resultType(FindListener<?> listener) {
        for (Class<?> c = listener.getClass(); c != null && c != FindListener.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == FindListener.class) {
                Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (argument instanceof Class) {
                    return (Class<?>) argument;
                }
                if (argument instanceof ParameterizedType) {
                    return (Class<?>) ((ParameterizedType) argument).getRawType();
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Row columns with no matching field are dropped; each result type needs a no-argument
     * constructor.
     */
    private static Object toObject(JSONObject row, Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object object = constructor.newInstance();
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Field field : BmobObject.columnFields(type)) {
            fields.put(field.getName(), field);
        }
        Iterator<String> names = row.keys();
        while (names.hasNext()) {
            String name = names.next();
            Field field = fields.get(name);
            if (field == null) {
                continue;
            }
            Object value = row.get(name);
            Class<?> fieldType = field.getType();
            if (value == JSONObject.NULL) {
                if (!fieldType.isPrimitive()) {
                    field.set(object, null);
                }
            } else {
                field.set(object, convert(value, fieldType, name));
            }
        }
        return object;
    }

    private static Object convert(Object value, Class<?> type, String name) throws BmobException {
        if (type == String.class) {
            return value.toString();
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == float.class || type == Float.class) {
                return number.floatValue();
            } else if (type == short.class || type == Short.class) {
                return number.shortValue();
            } else if (type == byte.class || type == Byte.class) {
                return number.byteValue();
            }
        }
        if (value instanceof Boolean && (type == boolean.class || type == Boolean.class)) {
            return value;
        }
        if (type.isInstance(value)) {
            return value;
        }
        throw new BmobException("列 " + name + " 的值 " + value + " 不能放入 " + type.getName() + " 字段");
    }
}
