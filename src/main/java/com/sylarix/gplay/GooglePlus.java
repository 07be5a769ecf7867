/*
 * Loads the people in the signed-in player's visible circles through the Plus People API, keeps
 * them as a cached friend list, and answers native queries about those friends and the current
 * player. The call order is initialize with an Activity, setClient with a client, then
 * loadFriends, which posts the request on the UI thread; onResult swaps in the new list and
 * reports success or failure to native code on the GL thread. The friend list and the loading flag
 * are shared across threads and guarded by this object's monitor. Profile pictures are fetched by
 * loadUserPic, which picks a URL (or a public REST lookup when none is known), then loadImg saves
 * the picture as a PNG in the caches directory and sends its path to native code.
 */
package com.sylarix.gplay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.sylarix.lib.HttpDownloader;
import com.sylarix.lib.Sylarix;
import com.sylarix.lib.SylarixGameCenter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GooglePlus implements ResultCallback<People.LoadPeopleResult> {
    private static final String TAG = "SylarixEngine (GPlay)";

    /**
     * Needed by loadFriends to reach the UI thread, so initialize must run before the first
     * loadFriends call.
     */
    private Activity mActivity = null;

    // The helper object for connecting to Google.
    private GoogleApiClient googleClient = null;

    /**
     * Replaced as a whole in onResult rather than edited in place, so a reader holding the monitor
     * sees either the old list or the complete new one; entries are frozen copies that stay valid
     * after their buffer is released.
     */
    private List<Person> friendList = new ArrayList<>();
    /**
     * True from the moment loadFriends accepts a request until onResult runs or the not-connected
     * branch resets it; while true, further loadFriends calls return at once.
     */
    private boolean mIsLoadingFriends = false;
    private HttpDownloader downloader = new HttpDownloader();

    public void initialize(Activity activity_) {
        mActivity = activity_;
    }

    public void setClient(GoogleApiClient googleClient_) {
        googleClient = googleClient_;
    }

    /**
     * Without a client the player getters return empty strings and the next loadFriends reports
     * failure.
     */
    public void clear() {
        googleClient = null;

        synchronized (this) {
            friendList.clear();
            mIsLoadingFriends = false;
        }
    }

    @Override
    public void onResult(People.LoadPeopleResult peopleData) {
        // Cleared before the status check, so both the success and the error path leave the flag
        // off.
        synchronized (this) {
            mIsLoadingFriends = false;
        }

        if (peopleData.getStatus().getStatusCode() == ConnectionResult.SUCCESS) {
            PersonBuffer personBuffer = peopleData.getPersonBuffer();

            List<Person> people = new ArrayList<>();
            try {
                int count = personBuffer.getCount();
                for (int i = 0; i < count; i++) {
                    // freeze copies the entry out of the buffer; the plain buffer entry would be
                    // unusable after release in the finally block.
                    people.add(personBuffer.get(i).freeze());
                }

                synchronized (this) {
                    friendList = people;
                }

                // Posted only after the swap above, so native code reacting to completion already
                // sees the new ids through getFriendIds.
                Sylarix.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        SylarixGameCenter.nativeLoadFriendsCompleted(true);
                    }
                });
            } finally {
                // Runs on every path, including when counting or copying throws.
                personBuffer.release();
            }
        } else {
            Log.e(TAG, "Error requesting visible circles: " + peopleData.getStatus());

            Sylarix.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    SylarixGameCenter.nativeLoadFriendsCompleted(false);
                }
            });
        }
    }

    /**
     * Linear search by id; an unknown id yields a Friend of three empty strings, never null.
     */
    public SylarixGameCenter.Friend getFriend(final String id) {
        synchronized (this) {
            for (Person person : friendList)
                if (person.getId().equals(id))
                    return new SylarixGameCenter.Friend(id, person.getDisplayName(), getFriendImageUrl(id));
        }

        return new SylarixGameCenter.Friend("", "", "");
    }

    /**
     * Runs the work in the downloader's callback: decode, re-encode as PNG into the caches
     * directory, then notify native code with the file path. Any exception, including a null
     * Bitmap when the data cannot be decoded, is only logged and native code is not notified.
     */
    private void loadImg(final String friendId, final String url) {
        downloader.downloadFile_Java(url, new HttpDownloader.OnDownloadFinishedListener() {
            public void onDownloadFinished(int responseCode, final InputStream stream, Map<String, List<String>> headers) {
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(stream);
                    stream.close();

                    // For friend id "123" the file is the caches path plus "/123.png"; a later
                    // load for the same id overwrites it.
                    final String path = Sylarix.getCachesPath() + "/" + friendId + ".png";

                    FileOutputStream outputStream = new FileOutputStream(path);

                    // For PNG, which is lossless, Bitmap.compress ignores the quality value.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                    outputStream.close();

                    Sylarix.runOnGLThread(new Runnable() {
                        public void run() {
                            SylarixGameCenter.nativeUserPicLoaded(friendId, path);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "loadImg failed");
                } finally {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * The player's own picture comes from the current person, others from the cached list. Both a
     * null URL (id not in the list) and an empty one (known person without an image) fall back to
     * the public lookup.
     */
    public void loadUserPic(final String friendId) {
        String url;
        if (friendId.equals(getPlayerId()))
            url = getPlayerImageUrl();
        else
            url = getFriendImageUrl(friendId);

        // Если не удалось получить ссылку через Google Api, получаем ее через Google Plus.
        if (url == null || url.isEmpty())
            getPublicImage(friendId);
        else
            loadImg(friendId, url);
    }

    private void getPublicImage(final String friendId) {
        // Asks the REST endpoint for the image field only, so the reply has the shape
        // {"image":{"url":...}}.
        String url = "https://www.googleapis.com/plus/v1/people/" + friendId + "?fields=image&key=YOUR_API_KEY";

        downloader.downloadFile_Java(url, new HttpDownloader.OnDownloadFinishedListener() {
            public void onDownloadFinished(int responseCode, InputStream stream, Map<String, List<String>> headers) {
                try {
                    // Made data string.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
                    StringBuilder sb = new StringBuilder();
                    int cp;
                    // Reads one char at a time until the end of the stream, collecting the whole
                    // reply before parsing.
                    while ((cp = rd.read()) != -1)
                        sb.append((char) cp);

                    // parse json data
                    JSONObject root = new JSONObject(sb.toString());
                    JSONObject image = root.getJSONObject("image");

                    // Starts a second download, this time for the picture itself.
                    loadImg(friendId, image.getString("url"));
                } catch (Exception e) {
                    // A missing "image" or "url" field raises JSONException and ends here, with
                    // nothing sent to native code.
                    Log.e(TAG, "getPublicImage failed");
                } finally {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Returns null when no cached person has this id, "" when the person exists but has no image
     * URL, and the URL otherwise.
     */
    private String getFriendImageUrl(final String friendId) {
        String imageUrl = null;
        synchronized (this) {
            for (Person person : friendList)
                if (person.getId().equals(friendId)) {
                    imageUrl = "";
                    if (person.getImage().hasUrl()) {
                        imageUrl = person.getImage().getUrl();
                    }
                    break;
                }
        }

        return imageUrl;
    }

    /**
     * Copies ids under the lock so the returned array does not change when onResult swaps the
     * list.
     */
    public String[] getFriendIds() {
        List<String> result = new ArrayList<>();

        synchronized (this) {
            for (Person person : friendList)
                result.add(person.getId());
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns "" unless a client is set, connected and reports a current person.
     */
    public String getPlayerName() {
        String playerName = "";
        if (googleClient != null && googleClient.isConnected() && Plus.PeopleApi.getCurrentPerson(googleClient) != null) {
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleClient);
            playerName = currentPerson.getDisplayName();
        }

        return playerName;
    }

    public String getPlayerId() {
        String playerId = "";
        if (googleClient != null && googleClient.isConnected() && Plus.PeopleApi.getCurrentPerson(googleClient) != null) {
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleClient);
            if (currentPerson != null)
                playerId = currentPerson.getId();
        }

        return playerId;
    }

    /**
     * Returns "" also when the current person has no image URL, which makes loadUserPic fall back
     * to the public lookup.
     */
    public String getPlayerImageUrl() {
        String playerImageUrl = "";
        if (googleClient != null && googleClient.isConnected() && Plus.PeopleApi.getCurrentPerson(googleClient) != null) {
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(googleClient);
            if (currentPerson != null)
                if (currentPerson.getImage().hasUrl())
                    playerImageUrl = currentPerson.getImage().getUrl();
        }

        return playerImageUrl;
    }

    /**
     * Check and set happen in one synchronized block, so concurrent callers start at most one
     * request; a rejected call gets no completion callback of its own.
     */
    public void loadFriends() {
        synchronized (this) {
            if (mIsLoadingFriends)
                return;

            mIsLoadingFriends = true;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the client may have been cleared after
                // the call was posted.
                if (googleClient != null && googleClient.isConnected()) {
                    // A null page token asks for the first page, and onResult does not request
                    // further pages.
                    Plus.PeopleApi.loadVisible(googleClient, null).setResultCallback(GooglePlus.this);
                } else {
                    synchronized (GooglePlus.this) {
                        mIsLoadingFriends = false;
                    }

                    Sylarix.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            SylarixGameCenter.nativeLoadFriendsCompleted(false);
                        }
                    });
                }
            }
        });
    }

    public boolean isLoadingFriends() {
        synchronized (this) {
            return mIsLoadingFriends;
        }
    }

    public boolean hasFriends() {
        synchronized (this) {
            return !friendList.isEmpty();
        }
    }
}
