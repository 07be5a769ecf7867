// Stand-in for the Parse SDK callback of the same name (the SDK's backend is gone; see ParseBackend).
package com.parse;

import java.util.List;

public interface FindCallback<T> {
    void done(List<T> objects, ParseException e);
}
