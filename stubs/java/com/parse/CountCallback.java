// Stand-in for the Parse SDK callback of the same name (the SDK's backend is gone; see ParseBackend).
package com.parse;

public interface CountCallback {
    void done(int count, ParseException e);
}
