// Stand-in (Play Games): a player's name and picture.
package com.google.android.gms.games;

import android.net.Uri;

/**
 * In Play Games, Player is an interface.
 */
public final class Player {
    private final String displayName;
    private final Uri iconImageUri;

    public Player(String displayName, Uri iconImageUri) {
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }
}
