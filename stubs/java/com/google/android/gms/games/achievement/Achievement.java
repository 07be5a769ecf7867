// Stand-in (Play Games): an achievement's id and type.
package com.google.android.gms.games.achievement;

/**
 * In Play Games, Achievement is an interface.
 */
public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String id;
    private final int type;

    public Achievement(String id, int type) {
        this.id = id;
        this.type = type;
    }

    public String getAchievementId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
