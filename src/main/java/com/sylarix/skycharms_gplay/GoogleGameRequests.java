/*
 * Holds the activity and Play Games API client used for game requests. setClient registers a
 * listener that dismisses each incoming request. load fetches pending requests, and its callback
 * dismisses every gift and wish. showSendingRequests opens the wish-sending screen under result
 * code 9006, which GoogleGameCenter.onActivityResult checks. Every operation requires a connected
 * client, so after clear or before setClient they all do nothing. initialize must run before
 * showSendingRequests, which uses mActivity.
 */
package com.sylarix.skycharms_gplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.sylarix.skycharms.CommonUtils;

import java.util.ArrayList;

public class GoogleGameRequests {
	private Activity mActivity = null;

	public void initialize(Activity activity_) {
		mActivity = activity_;
	}

	private GoogleApiClient googleClient = null;

	/**
	 * The client is always stored, but the listener is registered only when it is already
	 * connected. Each such call registers a new listener object.
	 */
	public void setClient(GoogleApiClient googleClient_) {
		googleClient = googleClient_;

		if(googleClient != null && googleClient.isConnected()) {
			Games.Requests.registerRequestListener(googleClient, getOnRequestReceivedListener());
		}
	}

	public void showSendingRequests() {
		if(googleClient != null && googleClient.isConnected()) {
			mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						Bitmap icon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_notif_large);

						// When no message is configured, it logs an error and uses the built-in
						// text below.
						String message = CommonUtils.getString("invite_friends_message", null);
						if(message == null) {
							Log.e("SkyCharms", "GPlay Services inviteFriends(): invite friends message not found");
							message = "An adventurous journey through the magic land of Sky Charms awaits us! Come join me now!";
						}

						// Sends a wish request with a zero-length payload.
						Intent intent = Games.Requests.getSendIntent(googleClient, GameRequest.TYPE_WISH, "".getBytes(), -1, icon, message);
						mActivity.startActivityForResult(intent, 9006);
					}
					catch(Exception ex) {
						Log.e("SkyCharms", "GoogleGameRequests.showSendingRequests - " + ex.toString());
					}
				}
			});
		}
	}

	/**
	 * Requests are dismissed by ID, not accepted. A failure is logged, so loops over many requests
	 * go on to the next one.
	 */
	public void handleRequest(GameRequest request) {
		if(request != null && googleClient != null && googleClient.isConnected()) {

			try {
				Games.Requests.dismissRequest(googleClient, request.getRequestId());
			}
			catch(Exception ex) {
				Log.e("SkyCharms", "GoogleGameRequests.handleRequest - " + ex.toString());
			}
		}
	}

	public void handleRequests(ArrayList<GameRequest> requests) {
		if(requests != null && googleClient != null && googleClient.isConnected()) {

			for(GameRequest request : requests ) {
				handleRequest(request);
			}
		}
	}

	/**
	 * The caller owns the buffer and closes it after this returns.
	 */
	public void handleRequests(GameRequestBuffer requestBuffer) {
		if(requestBuffer != null && googleClient != null && googleClient.isConnected()) {

			for(GameRequest request : requestBuffer) {
				handleRequest(request);
			}
		}
	}

	public void load() {
		if(googleClient != null && googleClient.isConnected()) {
			// The result arrives asynchronously. If clear runs first, the callback's
			// handleRequests calls do nothing.
			PendingResult<Requests.LoadRequestsResult> result = Games.Requests.loadRequests(googleClient, 0, 0xFFFF, 0);
			result.setResultCallback(getLoadRequestsCallback());
		}
	}

	public void clear() {
		googleClient = null;
	}

	//Callbacks
	private OnRequestReceivedListener getOnRequestReceivedListener() {
		return new OnRequestReceivedListener() {
			@Override
			public void onRequestReceived(GameRequest request) {
				handleRequest(request);
			}

			@Override
			public void onRequestRemoved(String requestId) {
				// do nothing
			}
		};
	}

	private ResultCallback<Requests.LoadRequestsResult> getLoadRequestsCallback() {
		return new ResultCallback<Requests.LoadRequestsResult>() {
			@Override
			public void onResult(Requests.LoadRequestsResult result) {
				// A non-OK status drops the result without logging.
				if(result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
					GameRequestBuffer dataBuffer = result.getRequests(GameRequest.TYPE_GIFT);
					handleRequests(dataBuffer);
					// Each buffer is closed right after use. Gifts are handled before wishes.
					dataBuffer.close();

					dataBuffer = result.getRequests(GameRequest.TYPE_WISH);
					handleRequests(dataBuffer);
					dataBuffer.close();
				}
			}
		};
	}
}
