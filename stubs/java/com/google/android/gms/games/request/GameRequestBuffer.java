// Stand-in (Play Games): loaded game requests.
package com.google.android.gms.games.request;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class GameRequestBuffer extends DataBuffer<GameRequest> {
    public GameRequestBuffer(List<GameRequest> items) {
        super(items);
    }
}
