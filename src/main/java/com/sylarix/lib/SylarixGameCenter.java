/*
 * Static facade over one registered IGameCenter implementation. Each method forwards when an
 * implementation is set. Otherwise it returns a fixed default: false, -1, an empty string, a new
 * empty array, or a Friend with empty fields. Because of this, the facade never adds a null of its
 * own. Calls made before init have no effect. Native methods at the end are entry points that Java
 * code calls to report results.
 */
package com.sylarix.lib;

public class SylarixGameCenter {

	public interface IGameCenter {
        boolean isSupported();
        void showAuth();
        void signOutGC();
        boolean isAuthenticated();
        int getErrorCode();
        void showAchievements();
        void setAchievementProgress(String id, float value);
        void showLeaderboard(String id);
        void setLeaderboardScore(String id, long value);
        void submitData();
        String getPlayerName();
        String getPlayerId();
        String getPlayerPicUrl();
        boolean loadFriends();
        boolean isLoadingFriends();
        boolean hasFriends();
        String[] getFriendIds();
        Friend getFriend(String id);
        void loadUserPic(String id);
    }

    /**
     * Plain value holder, set only by the constructor; the name argument is stored as the
     * nickname.
     */
    public static class Friend {
        public Friend(String id, String name, String picUrl) {
            this.id = id;
            this.nickname = name;
            this.picUrl = picUrl;
        }

        public String getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getPicUrl() {
            return picUrl;
        }

        private String id;
        private String nickname;
        private String picUrl;
    }

    /**
     * Replaces any earlier implementation; passing null puts every method back on its default
     * result.
     */
    public static void init(IGameCenter impl) {
		SylarixGameCenter.impl = impl;
	}

	//Returns true if there is GC service on device and false otherwise
	public static boolean isSupported() {
	    return impl != null ? impl.isSupported() : false;   
	}

	public static void showAuth() {
	    if (impl != null) impl.showAuth();
	}

	public static void signOut() {
        // The facade's signOut maps onto the interface's signOutGC.
        if (impl != null) impl.signOutGC();
    }

	public static boolean isAuthenticated() {
	    return impl != null ? impl.isAuthenticated() : false;
	}

	public static int getErrorCode() {
	    // -1 is returned only when no implementation is registered.
	    return impl != null ? impl.getErrorCode() : -1;
	}

	public static void showAchievements() {
	    if (impl != null) impl.showAchievements();
	}

	public static void setAchievementProgress(String id, float value) {
	    if (impl != null) impl.setAchievementProgress(id, value);
	}

	public static void showLeaderboard(String id) {
	    if (impl != null) impl.showLeaderboard(id);
	}

	public static void setLeaderboardScore(String id, long value) {
	    if (impl != null) impl.setLeaderboardScore(id, value);
	}

	public static void submitData() {
	    if (impl != null) impl.submitData();
	}

	public static String getPlayerName() {
	    return impl != null ? impl.getPlayerName() : "";
	}

	public static String getPlayerId() {
        return impl != null ? impl.getPlayerId() : "";
    }

	public static String getPlayerPicUrl() {
	    return impl != null ? impl.getPlayerPicUrl() : "";
	}

	public static boolean loadFriends() {
	    // Without an implementation this reports false, the same value an implementation may
	    // return when loading is refused.
	    return impl != null ? impl.loadFriends() : false;
	}

	public static boolean isLoadingFriends() {
	    return impl != null ? impl.isLoadingFriends() : false;
	}

	public static boolean hasFriends() {
	    return impl != null ? impl.hasFriends() : false;
	}

	public static String[] getFriendIds() {
	    // A fresh zero-length array is built on each call when no implementation is set.
	    return impl != null ? impl.getFriendIds() : (new String[0]);
	}

	public static Friend getFriend(String id) {
	    // Without an implementation this returns a Friend with empty id, nickname and picture URL
	    // rather than null, whatever id was asked for.
	    return impl != null ? impl.getFriend(id) : new Friend("", "", "");
	}

	public static void loadUserPic(String id) {
	    if (impl != null) impl.loadUserPic(id);
	}

	/**
	 * Implemented in the native library and called from Java to report sign-in, achievements,
	 * friend loading and picture loading results.
	 */
	public static native void nativeSignInCompleted();
	public static native void nativeAchievementsLoaded();
	public static native void nativeLoadFriendsCompleted(boolean success);
	public static native void nativeUserPicLoaded(String id, String picFileName);

	private static IGameCenter impl;
}
