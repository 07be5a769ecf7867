/*
 * Bridges the Facebook Android SDK session to a native layer through static state and JNI
 * callbacks. Public entry points post work to the UI thread with mActivity.runOnUiThread, where
 * they build Graph requests or web dialogs. Each request runs in a RequestBatch bounded by
 * globalTimeout. Its callback moves to Sylarix.runOnGLThread, updates the cached profile, friend
 * maps and in-process flags, then fires one of the native methods. onCreate must run first because
 * it sets mActivity and the active session that nearly every other method reads. onStart/onStop
 * attach and detach the shared status callback, and onActivityResult/onSaveInstanceState pass
 * Activity lifecycle events to the session.
 */
package com.sylarix.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SylarixFacebook
{
	private static final String TAG = "SylarixFacebook";
	
	/**
	 * Set only by onCreate. Every method that posts to the UI thread or builds a dialog
	 * dereferences it, so no other entry point may be called before onCreate.
	 */
	private static Activity mActivity = null;

	/**
	 * Passed only to the publish and likes permission requests. onCreate switches it to
	 * SUPPRESS_SSO when the installed Facebook app's versionCode is below the threshold checked
	 * there.
	 */
	private static SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;

	/**
	 * Profile of the logged-in user, filled by processUserResponse and reset to empty strings by
	 * clearUserInfo. An empty value means not yet known.
	 */
	private static String mUsername = "";
	private static String mUserFirstname = "";
	private static String mUserId = "";
	private static String mUserPicUrl = "";
	/**
	 * Written only by requestLikesInfo's callback and reset by clearUserInfo.
	 */
	private static boolean mIsGameLiked = false;

	/**
	 * mAuthInProcess marks a login started by login(), so the status callback sends native login
	 * outcomes only for that login. The publish and likes flags make repeat calls return early
	 * while a permission request is pending.
	 */
	private static boolean mAuthInProcess = false;
	private static boolean mAuthPublishInProcess = false;
	private static boolean mAuthLikesInProcess = false;

	/**
	 * Each flag is true while its Graph request or page chain runs. It is cleared on success, on
	 * failure or by clearUserInfo, and is read through the matching public getter.
	 */
	private static boolean mRequestUserInProcess = false;
	private static boolean mRequestFriendsInProcess = false;
	private static boolean mRequestInvitableFriendsInProcess = false;

	/**
	 * READ_PERMISSIONS is asked for at login, the other two only on demand. canCheckLike and
	 * canPublish test the session's granted permissions against these lists.
	 */
	private static final List<String> READ_PERMISSIONS = Arrays.asList("user_friends");
	private static final List<String> LIKES_PERMISSIONS = Arrays.asList("user_likes");
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	/**
	 * Friend details stored by user id. A missing picture is held as an empty string.
	 */
	private static class Friend
	{
		private String username;
		private String firstName;
		private String pictureUrl;
		Friend(String username, String firstName, String pictureUrl) {
			this.username = username;
			this.firstName = firstName;
			this.pictureUrl = pictureUrl;
		}
		public String username() { return username; }
		public String firstName() { return firstName; }
		public String pictureUrl() { return pictureUrl; }
	}
	
	/**
	 * Invitable-friend details stored by id. A missing picture is held as an empty string.
	 */
	private static class InvitableFriend
	{
		private String username;
		private String pictureUrl;
		InvitableFriend(String username, String pictureUrl) {
			this.username = username;
			this.pictureUrl = pictureUrl;
		}
		public String username() { return username; }
		public String pictureUrl() { return pictureUrl; }
	}
	
	/**
	 * One pending app request read from me/apprequests. data holds an empty string when the
	 * request had no data field.
	 */
	private static class AppRequest
	{
		private String requestId;
		private String senderId;
		private String message;
		private String data;
		AppRequest(String requestId, String senderId, String message, String data) {
			this.requestId = requestId;
			this.senderId = senderId;
			this.message = message;
			this.data = data;
		}
		public String getRequestId() { return requestId; }
		public String getSenderId() { return senderId; }
		public String getMessage() { return message; }
		public String getData() { return data; }
	}
	
	/**
	 * Caches keyed by id. TreeMap keeps keys sorted, so friendIds, invitableFriendIds and
	 * getAppRequests return entries in ascending id order.
	 */
	private static TreeMap<String, Friend> mFriends = new TreeMap<String, Friend>();
	private static TreeMap<String, InvitableFriend> mInvitableFriends = new TreeMap<String, InvitableFriend>();
	private static TreeMap<String, AppRequest> mAppRequests = new TreeMap<String, AppRequest>();

    /**
     * Timeout in milliseconds applied to every RequestBatch in this class. The default is 3 * 60 *
     * 1000 = 180000 ms.
     */
    private static int globalTimeout = 3 * 60 * 1000;
    /**
     * Used only for the 30-second post retries. The no-argument Handler constructor binds to the
     * Looper of the thread that initializes this class.
     */
    private static Handler mHandler = new Handler();

	/**
	 * Keeps the activity, picks the login behavior, then restores or creates the active session.
	 * Passing false to openActiveSession lets a cached token open the session without showing
	 * login UI.
	 */
	public static void onCreate(Activity activity, Bundle savedInstanceState)
	{
		mActivity = activity;

		// Older Facebook app versions: log in without SSO
        try
		{
			// A missing Facebook app throws NameNotFoundException, which is swallowed, so
			// loginBehavior stays SSO_WITH_FALLBACK.
			PackageInfo fbPackageInfo = activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			if(fbPackageInfo.versionCode < 40477 )
			{
				loginBehavior = SessionLoginBehavior.SUPPRESS_SSO;
			}
		}
		catch (PackageManager.NameNotFoundException e) {}
		
		// Session init may touch disk, so run it under a permissive thread policy

		StrictMode.ThreadPolicy oldPolicy = SylarixStrictMode.SwitchThreadPolicy(SylarixStrictMode.NewPermissiveThreadPolicy());
		
		Session session = Session.getActiveSession();
		// An already active session is kept untouched, so calling onCreate again does not replace
		// or reopen it. Otherwise the session is restored from the saved bundle, and a new one is
		// created only if that yields nothing.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(mActivity, null, mStatusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(mActivity);
			}
			Session.setActiveSession(session);
			Session.openActiveSession(mActivity, false, mStatusCallback);
		}
		
		// Puts back the caller's thread policy so that only the session setup ran under the
		// permissive one.
		SylarixStrictMode.SwitchThreadPolicy(oldPolicy);
	}

    public static void setTimeout(int timeoutInSeconds)
    {
        // Converts seconds to milliseconds; for example 30 gives 30000. Inputs above 2147483
        // seconds exceed the int range in the multiplication.
        globalTimeout = timeoutInSeconds * 1000;
    }

	/**
	 * Shared status callback, registered by onCreate, login and onStart. It turns session state
	 * changes into native login, failure and logout notifications on the GL thread.
	 */
	private static Session.StatusCallback mStatusCallback = new Session.StatusCallback()
	{
		@Override
		public void call(final Session session, final SessionState state, final Exception exception)
		{
			if (exception != null)
			{
				Log.d(TAG, exception.toString());
			}
			
			// A session replaced by a newer one is closed by the SDK; that closing is no outcome.
			if (session != Session.getActiveSession())
				return;

			Sylarix.runOnGLThread(new Runnable(){
				public void run()
				{
					// Reads and clears the explicit-login flag so only one outcome after login()
					// triggers native login callbacks. The initial states put the flag back
					// because that login has not resolved yet.
					boolean explicitLogin = mAuthInProcess;
					mAuthInProcess = false;

					switch (state)
					{
						case CREATED:
						case CREATED_TOKEN_LOADED:
						case OPENING:
							Log.d(TAG, "FB in initial state. Ignoring.");
							mAuthInProcess = explicitLogin;
							break;
						// Granting extra permissions re-fires the callback with this state. No
						// native call is made here, because loginPublish and loginLike report
						// through their own callbacks.
						case OPENED_TOKEN_UPDATED:
							Log.d(TAG, "FB gets extended permissions (user_likes, publish_actions etc). Ignoring.");
							break;
						case OPENED:
							Log.d(TAG, "FB logged in");
							// User info is fetched on every open, including a silent open from a
							// cached token, but native login callbacks fire only when the open
							// followed login().
							requestUser();
							if (explicitLogin)
							{
								nativeOnLoginCompleted();
								// If the session already holds publish_actions, publish-login
								// completion is reported right away as well, with no separate
								// loginPublish call.
								if (canPublish()) nativeOnLoginForPublishCompleted();
							}
							break;
						case CLOSED_LOGIN_FAILED:
							Log.d(TAG, "FB login failed");
							clearUserInfo();
							if (explicitLogin)
							{
								nativeOnLoginFailed();
							}
							break;
						// Reported whoever closed the session, including logout(), so native
						// logout fires even without an explicit request.
						case CLOSED:
							Log.d(TAG, "FB logged out");
							clearUserInfo();
							nativeOnLogout();
							break;
					}
				}
			});
		}
	};

	/**
	 * Resets every in-process flag, the profile strings, all three caches and the like status.
	 * Both closing states call it, so no data from the previous user remains.
	 */
	private static void clearUserInfo()
	{
		mAuthInProcess = false;
		mAuthPublishInProcess = false;
		mAuthLikesInProcess = false;

		mRequestUserInProcess = false;
		mRequestFriendsInProcess = false;
		mRequestInvitableFriendsInProcess = false;

		mUsername = "";
		mUserFirstname = "";
		mUserId = "";
		mUserPicUrl = "";
		mFriends.clear();
		mInvitableFriends.clear();
		mAppRequests.clear();
		mIsGameLiked = false;
	}

	public static void login()
	{
		// The flag is set before posting to the UI thread, so authInProcess() is already true when
		// login() returns.
		mAuthInProcess = true;
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Passing true allows login UI. The outcome arrives in mStatusCallback, which
				// consumes mAuthInProcess.
				Session.openActiveSession(mActivity, true, READ_PERMISSIONS, mStatusCallback);
			}
		});
	}

	/**
	 * Requests publish_actions for the active session. A call made while a previous request is
	 * still pending is ignored. publishCallback runs only when the request ends without an
	 * exception; it runs on the SDK callback thread right after the native notification is queued.
	 */
	public static void loginPublish(final Runnable publishCallback)
	{
		if (mAuthPublishInProcess)
			return;

		mAuthPublishInProcess = true;
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Session session = Session.getActiveSession();
				session.requestNewPublishPermissions(
						new Session.NewPermissionsRequest(mActivity, PUBLISH_PERMISSIONS)
								.setLoginBehavior(loginBehavior)
								.setDefaultAudience(SessionDefaultAudience.EVERYONE)
								.setCallback(new Session.StatusCallback()
								{
									public void call(final Session session, final SessionState state, final Exception exception)
									{
										// Makes this callback one-shot, so later state changes on
										// the same session do not fire it again.
										session.removeCallback(this);
										Sylarix.runOnGLThread(new Runnable()
										{
											public void run()
											{
												mAuthPublishInProcess = false;
												// A cancel arrives as
												// FacebookOperationCanceledException and is reported
												// apart from other failures.
												if (exception == null)
												{
													nativeOnLoginForPublishCompleted();
												}
												else if (exception instanceof FacebookOperationCanceledException)
												{
													nativeOnLoginForPublishCanceled();
												}
												else
												{
													nativeOnLoginForPublishFailed();
												}
											}
										});
										
										// postToOpenGraph and postOnWall pass a runnable here that
										// repeats their post once permission is granted.
										if (publishCallback != null && exception == null)
										{
											publishCallback.run();
										}
									}
								}));
			}
		});
	}

	/**
	 * Requests user_likes. On success, requestLikesInfo runs and reports available or failed once
	 * the like check completes. On an exception, nativeOnLikesInfoFailed is sent directly and no
	 * like check runs.
	 */
	public static void loginLike()
	{
		if (mAuthLikesInProcess)
			return;

		mAuthLikesInProcess = true;
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Session session = Session.getActiveSession();
				session.requestNewReadPermissions(
						new Session.NewPermissionsRequest(mActivity, LIKES_PERMISSIONS)
								.setLoginBehavior(loginBehavior)
								.setCallback(new Session.StatusCallback()
								{
									public void call(final Session session, final SessionState state, final Exception exception)
									{
										session.removeCallback(this);
										if (exception == null)
										{
											requestLikesInfo();
										}
										Sylarix.runOnGLThread(new Runnable()
										{
											public void run()
											{
												mAuthLikesInProcess = false;
												if (exception != null)
												{
													nativeOnLikesInfoFailed();
												}
											}
										});
									}
								}));
			}
		});
	}

	/**
	 * closeAndClearTokenInformation also drops the cached token. The resulting CLOSED state
	 * reaches mStatusCallback, which clears user info and calls nativeOnLogout.
	 */
	public static void logout()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Session session = Session.getActiveSession();
				if (!session.isClosed()) {
					session.closeAndClearTokenInformation();
				}
			}
		});
	}

	public static boolean isGameLiked()
	{
		return mIsGameLiked;
	}

	/**
	 * Queries me/likes/<page id>, where the page id comes from GlobalConstants key
	 * FacebookAppPageID with an empty default. A non-empty data array means the page is liked:
	 * {"data":[{...}]} gives true and {"data":[]} gives false.
	 */
	public static void requestLikesInfo()
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				String path = "me/likes/" + GlobalConstants.getString("FacebookAppPageID", "");

				Request request = Request.newGraphPathRequest(Session.getActiveSession(), path, new Request.Callback() {
					public void onCompleted(final Response response) {
						Sylarix.runOnGLThread(new Runnable() {
							public void run() {
								boolean success = response.getError() == null;
								// Reset before parsing, so a response whose data array cannot be
								// read leaves false but is still reported as available.
								mIsGameLiked = false;
								if (success) {
									try {
										mIsGameLiked = response.getGraphObject().getInnerJSONObject().getJSONArray("data").length() > 0;
									} catch (JSONException ignore) {
									}
									nativeOnLikesInfoAvailable();
								} else {
									nativeOnLikesInfoFailed();
								}
							}
						});
					}
				});

                RequestBatch rb = new RequestBatch(request);
                rb.setTimeout(globalTimeout);
				rb.executeAsync();
			}
		});
	}

	/**
	 * Reads the active session directly, so onCreate must have set one.
	 */
	public static boolean loggedIn()
	{
		Session session = Session.getActiveSession();
		return session.isOpened();
	}
	public static boolean canPublish()
	{
		Session session = Session.getActiveSession();
		// A null permission list counts as not granted.
		List<String> perm = session.getPermissions();
		return perm != null && perm.containsAll(PUBLISH_PERMISSIONS);
	}
	public static boolean canCheckLike()
	{
		Session session = Session.getActiveSession();
		List<String> perm = session.getPermissions();
		return perm != null && perm.containsAll(LIKES_PERMISSIONS);
	}

	public static boolean authInProcess()
	{
		return mAuthInProcess;
	}

	public static boolean requestUserInProcess()
	{
		return mRequestUserInProcess;
	}

	public static boolean requestFriendsInProcess()
	{
		return mRequestFriendsInProcess;
	}

	public static boolean requestInvitableFriendsInProcess()
	{
		return mRequestInvitableFriendsInProcess;
	}

	/**
	 * Builds a me request asking for id, name, first_name and a 128x128 square picture. The
	 * HashSet makes the comma-joined field order unspecified.
	 */
	private static Request createUserInfoRequest(Session session)
	{
		Request request = Request.newGraphPathRequest(session, "me", null);

		Set<String> fields = new HashSet<String>();
		String[] requiredFields = new String[] {
				"id",
				"name",
				"first_name",
				"picture.height(128).width(128).type(square)",
		};
		fields.addAll(Arrays.asList(requiredFields));

		Bundle parameters = request.getParameters();
		parameters.putString("fields", TextUtils.join(",", fields));
		request.setParameters(parameters);

		return request;
	}

	private static void requestUser()
	{
		// The flag is set on the calling thread before posting, and cleared on the GL thread once
		// the response arrives.
		mRequestUserInProcess = true;
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Request user data
				Request requestData = createUserInfoRequest(Session.getActiveSession());

				requestData.setCallback(new Request.Callback()
				{
					public void onCompleted(final Response response)
					{
						Sylarix.runOnGLThread(new Runnable(){
							public void run()
							{
								mRequestUserInProcess = false;
								// The response is parsed before the native call, so the getters
								// return the new values when nativeOnUserInfoAvailable runs.
								processUserResponse(response);
								if (response.getError() == null)
								{
									nativeOnUserInfoAvailable();
								}
								else
								{
									nativeOnUserInfoFailed();
								}
							}
						});
					}
				});
				
				RequestBatch rb = new RequestBatch(requestData);
                rb.setTimeout(globalTimeout);
				rb.executeAsync();
			}
		});
	}

	/**
	 * Copies id, name, first_name and picture URL into the profile fields when the response has no
	 * error. A JSONException stops the copy partway: fields assigned before the failing key keep
	 * their new values and the rest keep their old ones.
	 */
	private static void processUserResponse(Response response)
	{
		boolean success = response.getError() == null;

		if (success)
		{
			try 
			{
				JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
				mUserId = jsonObject.getString("id");
				mUsername = jsonObject.getString("name");
				mUserFirstname = jsonObject.getString("first_name");
				mUserPicUrl = "";
				// get throws when picture is absent; the catch then leaves mUserPicUrl as the
				// empty string set just above.
				Object picObj = jsonObject.get("picture");
				if (picObj instanceof String)
				{
					// picture given as a plain URL
					mUserPicUrl = (String)picObj;
				}
				else if(picObj instanceof JSONObject)
				{
					JSONObject pictureObject = (JSONObject)picObj;
					// picture given as an object with data.url
					mUserPicUrl = pictureObject.getJSONObject("data").getString("url");
				}
			} 
			catch(JSONException ignore) {}
		}
	}
	
	/**
	 * Same fields as the user request, against me/friends, with 100 entries asked per page.
	 */
	private static Request createFriendsRequest(Session session)
	{
		Request request = Request.newGraphPathRequest(session, "me/friends", null);

		Set<String> fields = new HashSet<String>();
		String[] requiredFields = new String[] {
				"id",
				"name",
				"first_name",
				"picture.height(128).width(128).type(square)",
		};
		fields.addAll(Arrays.asList(requiredFields));

		Bundle parameters = request.getParameters();
		parameters.putString("fields", TextUtils.join(",", fields));
		parameters.putInt("limit", 100);		
		request.setParameters(parameters);
		
		return request;
	}
	
	/**
	 * Fetches one page of friends and chains to the next from the callback. The chain continues
	 * while the limit is 0 or negative (meaning no limit) or fewer friends than the limit are
	 * stored, and stops when no next page exists. With a limit of 150 and pages of 100, the first
	 * page gives 100 < 150, so a second is fetched; after it up to 200 are kept, so the result can
	 * exceed the limit by up to one page.
	 */
	private static void requestFriendsInternal(final Request request, final int totalRetrieveLimit)
	{
		mActivity.runOnUiThread(new Runnable()
		{	
			public void run()
			{
				// Request friends, following pages until the limit is reached
				request.setCallback(new Request.Callback()
				{
					public void onCompleted(final Response response)
					{
						Sylarix.runOnGLThread(new Runnable(){
							public void run()
							{
								if (response.getError() != null)
								{
									// An error on any page ends the chain. Friends from earlier
									// pages stay in mFriends even though failure is reported.
									mRequestFriendsInProcess = false;
									nativeOnFriendsInfoFailed();
								}
								else
								{
									processFriendsResponse(response);
									if ((totalRetrieveLimit <= 0) || (mFriends.size() < totalRetrieveLimit))
									{
										Request next = null;
										try
										{
											next = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
										}
										catch (FacebookException e)
										{
											e.printStackTrace();
											mRequestFriendsInProcess = false;
											nativeOnFriendsInfoFailed();
											return;
										}
										
										if (next != null)
										{
											requestFriendsInternal(next, totalRetrieveLimit);
											return;
										}
									}
									// Reached when the limit is met or no next page exists, and
									// only here is the chain reported complete.
									mRequestFriendsInProcess = false;
									nativeOnFriendsInfoAvailable();
								}
							}
						});
					}
				});
				
				RequestBatch rb = new RequestBatch(request);
                rb.setTimeout(globalTimeout);
				rb.executeAsync();
			}
		});
	}
	
	/**
	 * Ignored while a fetch runs. Otherwise mFriends is cleared first, so it holds only this run's
	 * results.
	 */
	public static void requestFriends(int totalRetrieveLimit)
	{
		if (mRequestFriendsInProcess)
			return;

		mRequestFriendsInProcess = true;
		mFriends.clear();
		
		requestFriendsInternal(createFriendsRequest(Session.getActiveSession()), totalRetrieveLimit);
	}

	/**
	 * Adds each friend of one page to mFriends under its id, so an id seen twice keeps the last
	 * entry. picture may be a plain URL string or an object with data.url. Any other shape or a
	 * parse error leaves an empty URL.
	 */
	private static void processFriendsResponse(Response response)
	{
		GraphMultiResult multiResult;
		GraphObjectList<GraphObject> data;

		if (response.getError() == null)
		{
			multiResult = response.getGraphObjectAs(GraphMultiResult.class);
			data = multiResult.getData();
			
			for (GraphUser user: data.castToListOf(GraphUser.class))
			{
				String id = user.getId();
				String username = user.getName();
				String firstName = user.getFirstName();
				String pictureUrl = "";
				Object picObj = user.getProperty("picture");
				if (picObj != null)
				{
					if (picObj instanceof String)
					{
						// picture given as a plain URL
						pictureUrl = (String)picObj;
					}
					else if(picObj instanceof JSONObject)
					{
						// picture given as an object with data.url
						try 
						{
							JSONObject pictureObject = (JSONObject)picObj;
							pictureUrl = pictureObject.getJSONObject("data").getString("url");
						} 
						catch(JSONException ignore) {}
					}
				}
				mFriends.put(id, new Friend(username, firstName, pictureUrl));
			}
		}
	}

	/**
	 * Like createFriendsRequest but against me/invitable_friends and without first_name.
	 */
	private static Request createInvitableFriendsRequest(Session session)
	{
		Request request = Request.newGraphPathRequest(session, "me/invitable_friends", null);

		Set<String> fields = new HashSet<String>();
		String[] requiredFields = new String[] {
				"id",
				"name",
				"picture.height(128).width(128).type(square)",
		};
		fields.addAll(Arrays.asList(requiredFields));

		Bundle parameters = request.getParameters();
		parameters.putString("fields", TextUtils.join(",", fields));
		parameters.putInt("limit", 100);
		request.setParameters(parameters);
		
		return request;
	}

	/**
	 * Same paging and limit rules as requestFriendsInternal, applied to mInvitableFriends and its
	 * own flag and native callbacks.
	 */
	private static void requestInvitableFriendsInternal(final Request request, final int totalRetrieveLimit)
	{
		mActivity.runOnUiThread(new Runnable()
		{	
			public void run()
			{
				// Request invitable friends, following pages until the limit is reached

				request.setCallback(new Request.Callback()
				{
					public void onCompleted(final Response response)
					{
						Sylarix.runOnGLThread(new Runnable(){
							public void run()
							{
								if (response.getError() != null)
								{
									mRequestInvitableFriendsInProcess = false;
									nativeOnInvitableFriendsInfoFailed();
								}
								else
								{
									processInvitableFriendsResponse(response);
									if ((totalRetrieveLimit <= 0) || (mInvitableFriends.size() < totalRetrieveLimit))
									{
										Request next = null;
										try
										{
											next = response.getRequestForPagedResults(Response.PagingDirection.NEXT);
										}
										catch (FacebookException e)
										{
											e.printStackTrace();
											mRequestInvitableFriendsInProcess = false;
											nativeOnInvitableFriendsInfoFailed();
											return;
										}
										
										if (next != null)
										{
											requestInvitableFriendsInternal(next, totalRetrieveLimit);
											return;
										}
									}
									mRequestInvitableFriendsInProcess = false;
									nativeOnInvitableFriendsInfoAvailable();
								}
							}
						});
					}
				});
				
				RequestBatch rb = new RequestBatch(request);
                rb.setTimeout(globalTimeout);
				rb.executeAsync();
			}
		});
	}

	/**
	 * Ignored while a fetch runs. The map is cleared first so it holds only this run's results.
	 */
	public static void requestInvitableFriends(int totalRetrieveLimit)
	{
		if (mRequestInvitableFriendsInProcess)
			return;

		mRequestInvitableFriendsInProcess = true;
		mInvitableFriends.clear();
		
		requestInvitableFriendsInternal(createInvitableFriendsRequest(Session.getActiveSession()), totalRetrieveLimit);
	}
	
	/**
	 * Same picture handling as processFriendsResponse, storing name and picture URL per id.
	 */
	private static void processInvitableFriendsResponse(Response response)
	{
		GraphMultiResult multiResult;
		GraphObjectList<GraphObject> data;

		if (response.getError() == null)
		{
			multiResult = response.getGraphObjectAs(GraphMultiResult.class);
			data = multiResult.getData();
			
			for (GraphUser user: data.castToListOf(GraphUser.class))
			{
				String id = user.getId();
				String username = user.getName();
				String pictureUrl = "";
				Object picObj = user.getProperty("picture");
				if (picObj != null)
				{
					if (picObj instanceof String)
					{
						// picture given as a plain URL
						pictureUrl = (String)picObj;
					}
					else if(picObj instanceof JSONObject)
					{
						// picture given as an object with data.url
						try 
						{
							JSONObject pictureObject = (JSONObject)picObj;
							pictureUrl = pictureObject.getJSONObject("data").getString("url");
						} 
						catch(JSONException ignore) {}
					}
				}
				mInvitableFriends.put(id, new InvitableFriend(username, pictureUrl));
			}
		}
	}

	/**
	 * Posts one Open Graph action: objUrl is sent under the parameter key objName to the path
	 * actionWithPrefix. Nothing happens when not logged in. Without publish permission, it asks
	 * for it and posts again only if the grant succeeds.
	 */
	public static void postToOpenGraph(final String actionWithPrefix, final String objUrl, final String objName)
	{
		if (!loggedIn())
			return;
		
		mActivity.runOnUiThread(new Runnable(){					
			public void run(){
				
				if (canPublish())
				{
					Bundle fbParams = new Bundle();
					fbParams.putString(objName, objUrl);
					
					final Request postRequest = new Request(Session.getActiveSession(),
																	actionWithPrefix, 
																	fbParams, 
																	HttpMethod.POST, 
																	new Request.Callback() {
																		@Override
																		public void onCompleted(final Response response) 
																		{
																			final FacebookRequestError error = response.getError();
																			if (error != null) 
																			{
																				Log.e(TAG, error.getErrorMessage());
                                                                                // Retry later on EOF errors
                                                                                if (error.getErrorMessage().equals("java.io.EOFException"))
                                                                                {
                                                                                    mHandler.postDelayed(new Runnable(){
                                                                                        @Override
                                                                                        public void run() {
                                                                                            postToOpenGraph(actionWithPrefix, objUrl, objName);
                                                                                        }
                                                                                    }, 30000);
                                                                                }
																			}
                                                                            else
                                                                            {
																				Log.i(TAG, "FB:PostToOpenGraph success");
																			}
																		}
																	}
															);
                    RequestBatch rb = new RequestBatch(postRequest);
                    rb.setTimeout(globalTimeout);
                    rb.executeAsync();
				}
				else
				{
					Log.e(TAG, "FB: have no permissions to post to open graph. LogIn for publish...");
					// loginPublish is called from the GL thread, the same thread that clears
					// mAuthPublishInProcess in its callback.
					Sylarix.runOnGLThread(new Runnable() {
						public void run() {
							loginPublish(new Runnable() {
								public void run() {
									postToOpenGraph(actionWithPrefix, objUrl, objName);
								}
							});
						}
					});
				}
			}
		});
	}
	
	/**
	 * Shows a feed dialog for the active session with the given parameters. Any error, not only a
	 * cancel, is reported as canceled, and an error-free close is reported as posted without
	 * looking at the returned values.
	 */
	public static void postWithDialog(final Bundle params)
	{
		mActivity.runOnUiThread(new Runnable(){					
			public void run(){
				
				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(mActivity,
																		Session.getActiveSession(),
																		params))
																		.setOnCompleteListener(new WebDialog.OnCompleteListener() {
														
																			@Override
																			public void onComplete(Bundle values, final FacebookException error) {
																				Sylarix.runOnGLThread(new Runnable(){
																					public void run()
																					{
																						if (error != null)
																						{
																							nativeOnDialogCanceled();
																						}
																						else
																						{
																							nativeOnDialogPosted();
																						}
																					}
																				});
																			}
																			
																		})
																		.build();
				feedDialog.show();
			}
		});
	}

	/**
	 * Same flow as postToOpenGraph, but posts params as given to me/feed and retries by calling
	 * postOnWall again.
	 */
	public static void postOnWall(final Bundle params)
	{
		if (!loggedIn())
			return;
		
		mActivity.runOnUiThread(new Runnable(){					
			public void run(){
				
				if (canPublish())
				{
					final Request postRequest = new Request(Session.getActiveSession(),
																					"me/feed", 
																					params, 
																					HttpMethod.POST, 
																					new Request.Callback() {
																						@Override
																						public void onCompleted(final Response response) 
																						{
																							final FacebookRequestError error = response.getError();
																							if (error != null) 
																							{
																								Log.e(TAG, error.getErrorMessage());
                                                                                                // Retry later on EOF errors
                                                                                                if (error.getErrorMessage().equals("java.io.EOFException"))
                                                                                                {
                                                                                                    mHandler.postDelayed(new Runnable(){
                                                                                                        @Override
                                                                                                        public void run() {
                                                                                                            postOnWall(params);
                                                                                                        }
                                                                                                    }, 30000);
                                                                                                }
																							}
                                                                                            else
                                                                                            {
																								Log.i(TAG, "FB:PostOnWall success");
																							}
																						}
																					}
																);
					RequestBatch rb = new RequestBatch(postRequest);
                    rb.setTimeout(globalTimeout);
					rb.executeAsync();
				}
				else
				{
					Log.e(TAG, "FB: have no permissions to post silently on wall. LogIn for publish...");
					Sylarix.runOnGLThread(new Runnable() {
						public void run() {
							loginPublish(new Runnable() {
								public void run() {
									postOnWall(params);
								}
							});
						}
					});
				}
			}
		});
	}
	
	/**
	 * An unknown id yields a new placeholder with empty strings instead of null. The placeholder
	 * is not stored in mFriends.
	 */
	public static Friend friend(String userId) 
	{
		Friend res = mFriends.get(userId);
		if (res == null)
		{
			res = new Friend("", "", "");
		}
		return res;
	}
	
	public static Object[] friendIds() 
	{
		// The array holds the String ids in ascending order, as of this call.
		return mFriends.keySet().toArray();
	}

	/**
	 * Unknown ids get a new empty placeholder, not null, and it is not stored.
	 */
	public static InvitableFriend invitableFriend(String userId) 
	{
		InvitableFriend res = mInvitableFriends.get(userId);
		if (res == null)
		{
			res = new InvitableFriend("", "");
		}
		return res;
	}
	
	public static Object[] invitableFriendIds() 
	{
		return mInvitableFriends.keySet().toArray();
	}
	
	public static String getUserId()
	{
		return mUserId;
	}
	public static String getUsername()
	{
		return mUsername;
	}
	public static String getUserFirstname()
	{
		return mUserFirstname;
	}
	public static String getUserPicUrl()
	{
		return mUserPicUrl;
	}

	/**
	 * Shows the requests dialog. nativeOnRequestDialogClosed always fires first, then one outcome:
	 * a cancel gives failed, any other error gives sent error, a result carrying a request id
	 * gives sent, and a result without one gives failed.
	 */
	public static void request(final Bundle params)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(mActivity,
						Session.getActiveSession(),
						params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener()
						{
							// All native calls are made from the GL thread.
							@Override
							public void onComplete(Bundle values, final FacebookException error)
							{
								Sylarix.runOnGLThread(new Runnable()
								{
									public void run()
									{
										nativeOnRequestDialogClosed();
										if (error != null)
										{
											if (error instanceof FacebookOperationCanceledException)
											{
												nativeOnRequestFailed();
											}
											else
											{
												nativeOnRequestSentError();
											}
										}
										else
										{
											String requestId = values.getString("request");
											if (requestId != null)
											{
												nativeOnRequestSent();
											}
											else
											{
												nativeOnRequestFailed();
											}
										}
									}
								});
							}
						})
						.build();
				requestsDialog.show();
			}
		});
	}
	
	/**
	 * Asks me/apprequests for id, sender, message and data. No limit parameter is set, and only
	 * the first page returned is read.
	 */
	private static Request createAppRequestsRequest(Session session)
	{
		Request request = Request.newGraphPathRequest(session, "me/apprequests", null);

		Set<String> fields = new HashSet<String>();
		String[] requiredFields = new String[] {
				"id",
				"from",
				"message",
				"data",
		};
		fields.addAll(Arrays.asList(requiredFields));

		Bundle parameters = request.getParameters();
		parameters.putString("fields", TextUtils.join(",", fields));
		request.setParameters(parameters);
		
		return request;
	}
	
	/**
	 * Has no in-process guard. Overlapping calls each rebuild mAppRequests when their own response
	 * arrives.
	 */
	public static void requestAppRequests()
	{
		mActivity.runOnUiThread(new Runnable()
		{	
			public void run()
			{
				// Request pending app requests
				Request request = createAppRequestsRequest(Session.getActiveSession());
				request.setCallback(new Request.Callback()
				{
					public void onCompleted(final Response response)
					{
						Sylarix.runOnGLThread(new Runnable(){
							public void run()
							{
								// Parsing runs before the error check, and it clears the map even
								// on error, so a failed fetch leaves mAppRequests empty.
								processAppRequestsResponse(response);
								if (response.getError() == null)
								{
									nativeOnGetAppRequestsInfoAvailable();
								}
								else
								{
									nativeOnGetAppRequestsInfoFailed();
								}
							}
						});
					}
				});
				
				RequestBatch rb = new RequestBatch(request);
                rb.setTimeout(globalTimeout);
				rb.executeAsync();
			}
		});
	}
	
	/**
	 * Rebuilds mAppRequests from one response, keyed by request id. The sender id comes from the
	 * nested from object, and data falls back to an empty string when the key is absent.
	 */
	private static void processAppRequestsResponse(Response response)
	{
		mAppRequests.clear();
		
		if (response.getError() == null)
		{
			GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
			GraphObjectList<GraphObject> data = multiResult.getData();
		
			for (GraphObject request: data)
			{
				Map<String, Object> properties = request.asMap();
				final String requestId = (String) properties.get("id");
				String message = (String) properties.get("message");
				String data_ = "";
				if (properties.containsKey("data"))
				{
					data_ = (String) properties.get("data");					
				}
				GraphObject sender = request.getPropertyAs("from", GraphObject.class);
				String senderId = (String) sender.getProperty("id");
				
				mAppRequests.put(requestId, new AppRequest(requestId, senderId, message, data_));
			}
		}
	}
	
	public static Object[] getAppRequests()
	{
		// Returns AppRequest objects in ascending request-id order.
		return mAppRequests.values().toArray();
	}
	
	/**
	 * Deletes the request object on the Graph API. The local entry is removed, and the log line
	 * written, whenever the callback runs, whether or not the response carries an error.
	 */
	public static void deleteAppRequest(final String requestId)
	{	
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				Request deleteRequest = Request.newDeleteObjectRequest(session, requestId, null);
				deleteRequest.setCallback(new Request.Callback() {
					public void onCompleted(Response response) {
						Log.i(TAG, "Request " + requestId + " deleted");
						Sylarix.runOnGLThread(new Runnable() {
							public void run() {
								mAppRequests.remove(requestId);
							}
						});
					}
				});

				RequestBatch rb = new RequestBatch(deleteRequest);
                rb.setTimeout(globalTimeout);
				rb.executeAsync();
			}
		});
	}

	/**
	 * AppEventsLogger.activateApp and deactivateApp run on the UI thread with the stored activity.
	 */
	public static void logActivation()
	{
		mActivity.runOnUiThread(new Runnable()
		{	
			public void run()
			{
				AppEventsLogger.activateApp(mActivity);
			}
		});
	}
	
	public static void logDeactivation()
	{
		mActivity.runOnUiThread(new Runnable()
		{	
			public void run()
			{
				AppEventsLogger.deactivateApp(mActivity);
			}
		});
	}
	
	/**
	 * parameters must not be null, since isEmpty is called on it. An empty bundle logs the event
	 * with no parameters.
	 */
	public static void logEvent(final String event, final Bundle parameters) 
	{
		mActivity.runOnUiThread(new Runnable()
		{	
			public void run()
			{
				AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
				if (parameters.isEmpty())
				{
					logger.logEvent(event);
				}
				else
				{
					logger.logEvent(event, parameters);				
				}
			}
		});
	}

	/**
	 * Float.toString keeps the decimal text as printed: 0.99f gives "0.99" and so BigDecimal 0.99,
	 * not the float's exact binary value. An unknown ISO currency code makes Currency.getInstance
	 * throw IllegalArgumentException inside the UI runnable.
	 */
	public static void logPurchase(final float amount, final String currency) 
	{
		mActivity.runOnUiThread(new Runnable()
		{	
			public void run()
			{
				AppEventsLogger logger = AppEventsLogger.newLogger(mActivity);
				BigDecimal bdAmount = new BigDecimal(Float.toString(amount));
				Currency cc = Currency.getInstance(currency);
				logger.logPurchase(bdAmount, cc);
			}
		});
	}

	/**
	 * Forwards the result so login and permission activities can finish the session's pending
	 * request. Returns false when there is no active session.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean ret = false;
		final Session activeSession = Session.getActiveSession();
		if (activeSession != null) {
			ret = activeSession.onActivityResult(mActivity, requestCode, resultCode, data);
		}
		return ret;
	}

	/**
	 * Saves the session into the bundle that onCreate later hands to Session.restoreSession.
	 */
	public static void onSaveInstanceState(Bundle outState)
	{
		final Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}
	
	/**
	 * Dereferences the active session, so onCreate must have run before this lifecycle call.
	 */
	public static void onStart()
	{
		Session session = Session.getActiveSession();
		// Pairs with onStop, which removes the callback again.
		session.addCallback(mStatusCallback);
	}
	
	public static void onStop()
	{
		Session session = Session.getActiveSession();
		session.removeCallback(mStatusCallback);
	}

	/**
	 * Native callbacks. This class calls each of them only from inside a Sylarix.runOnGLThread
	 * runnable.
	 */
	private static native void nativeOnLoginCompleted();
	private static native void nativeOnLoginFailed();
	private static native void nativeOnLogout();
	
	private static native void nativeOnLoginForPublishCompleted();
	private static native void nativeOnLoginForPublishCanceled();
	private static native void nativeOnLoginForPublishFailed();

	private static native void nativeOnUserInfoAvailable();
	private static native void nativeOnUserInfoFailed();

	private static native void nativeOnLikesInfoAvailable();
	private static native void nativeOnLikesInfoFailed();

	private static native void nativeOnFriendsInfoAvailable();
	private static native void nativeOnFriendsInfoFailed();
	
	private static native void nativeOnInvitableFriendsInfoAvailable();
	private static native void nativeOnInvitableFriendsInfoFailed();
	
	private static native void nativeOnDialogCanceled();
	private static native void nativeOnDialogPosted();
	
	private static native void nativeOnRequestFailed();
	private static native void nativeOnRequestSent();
	private static native void nativeOnRequestSentError();
	private static native void nativeOnRequestDialogClosed();
	
	private static native void nativeOnGetAppRequestsInfoFailed();
	private static native void nativeOnGetAppRequestsInfoAvailable();
}
