// Stand-in (Play Games): an incoming game request.
package com.google.android.gms.games.request;

import java.io.Serializable;

public final class GameRequest implements Serializable {
    public static final int TYPE_GIFT = 1;
    public static final int TYPE_WISH = 2;
    public static final String EXTRA_REQUESTS = "requests";

    private final String id;
    private final int type;
    /** Came with the notification the app is opened from, so the connection hint carries it. */
    public final boolean hint;

    public GameRequest(String id, int type, boolean hint) {
        this.id = id;
        this.type = type;
        this.hint = hint;
    }

    public String getRequestId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
