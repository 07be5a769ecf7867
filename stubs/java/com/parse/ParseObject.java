// Stand-in for the Parse SDK's object: class name, fields and objectId, stored in the in-process ParseBackend.
package com.parse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseObject {
    private final String className;
    private String objectId;
    private final Map<String, Object> data = new HashMap<>();

    public ParseObject(String className) {
        this.className = className;
    }

    ParseObject(String className, String objectId, Map<String, Object> data) {
        this(className);
        this.objectId = objectId;
        this.data.putAll(data);
    }

    public synchronized void put(String key, Object value) {
        data.put(key, value);
    }

    public synchronized Object get(String key) {
        return data.get(key);
    }

    public synchronized void save() throws ParseException {
        objectId = ParseBackend.save(className, objectId, data);
    }

    public synchronized void fetch() throws ParseException {
        Map<String, Object> saved = ParseBackend.fetch(className, objectId);
        data.clear();
        data.putAll(saved);
    }

    public void refresh() throws ParseException {
        fetch();
    }

    public void delete() throws ParseException {
        ParseBackend.delete(className, objectId);
    }

    public void saveInBackground(final SaveCallback callback) {
        ParseBackend.inBackground(() -> { save(); return null; }, (r, e) -> callback.done(e));
    }

    public void fetchInBackground(final GetCallback<ParseObject> callback) {
        ParseBackend.inBackground(() -> { fetch(); return this; }, callback::done);
    }

    public void refreshInBackground(final RefreshCallback callback) {
        ParseBackend.inBackground(() -> { refresh(); return this; }, callback::done);
    }

    public void deleteInBackground(final DeleteCallback callback) {
        ParseBackend.inBackground(() -> { delete(); return null; }, (r, e) -> callback.done(e));
    }

    /**
     * Objects are saved one at a time and the loop stops at the first failure; the SDK sends them
     * to the server in batched requests.
     */
    public static void saveAll(List<ParseObject> objects) throws ParseException {
        for (ParseObject o : objects) {
            o.save();
        }
    }

    public static List<ParseObject> fetchAll(List<ParseObject> objects) throws ParseException {
        for (ParseObject o : objects) {
            o.fetch();
        }
        return objects;
    }

    public static void deleteAll(List<ParseObject> objects) throws ParseException {
        for (ParseObject o : objects) {
            o.delete();
        }
    }

    public static void saveAllInBackground(final List<ParseObject> objects, final SaveCallback callback) {
        ParseBackend.inBackground(() -> { saveAll(objects); return null; }, (r, e) -> callback.done(e));
    }

    public static void fetchAllInBackground(final List<ParseObject> objects, final FindCallback<ParseObject> callback) {
        ParseBackend.inBackground(() -> fetchAll(objects), callback::done);
    }

    public static void deleteAllInBackground(final List<ParseObject> objects, final DeleteCallback callback) {
        ParseBackend.inBackground(() -> { deleteAll(objects); return null; }, (r, e) -> callback.done(e));
    }
}
