// Stand-in for the Parse SDK callback of the same name (the SDK's backend is gone; see ParseBackend).
package com.parse;

public interface FunctionCallback<T> {
    void done(T object, ParseException e);
}
