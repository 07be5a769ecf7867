// Stand-in for the Parse SDK's query: all saved objects of one class, from the in-process ParseBackend.
package com.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {
    private final String className;

    public ParseQuery(String className) {
        this.className = className;
    }

    /**
     * No result limit is applied, whereas the SDK's query returns at most 100 objects by default.
     */
    @SuppressWarnings("unchecked")
    public List<T> find() throws ParseException {
        List<T> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : ParseBackend.find(className).entrySet()) {
            list.add((T) new ParseObject(className, row.getKey(), row.getValue()));
        }
        return list;
    }

    public int count() throws ParseException {
        return ParseBackend.find(className).size();
    }

    public void findInBackground(final FindCallback<T> callback) {
        ParseBackend.inBackground(this::find, callback::done);
    }

    public void countInBackground(final CountCallback callback) {
        ParseBackend.inBackground(this::count, (n, e) -> callback.done(n == null ? -1 : n, e));
    }
}
