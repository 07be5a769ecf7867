// Stand-in for the Parse SDK's push sender: the in-process ParseBackend delivers what is sent.
package com.parse;

import org.json.JSONObject;

public class ParsePush {
    private JSONObject data;

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void send() throws ParseException {
        ParseBackend.sendPush(data);
    }

    public void sendInBackground(final SendCallback callback) {
        ParseBackend.inBackground(() -> { send(); return null; }, (r, e) -> callback.done(e));
    }
}
