/*
 * Gets an OAuth access token from the Android AccountManager for one account type and sends HTTP
 * GET and POST requests with it through one shared async client. A public get or post first checks
 * Wi-Fi. The account lookup then adds an account when none exists, fetches the token of the single
 * account and hands it to doNext, which either sends the request or, when there is no request,
 * returns the token. A 404 whose JSON body reports an access token error invalidates the token and
 * restarts the lookup. The static context and account manager are set only by
 * loginForAuthentication(Activity, ...), so that call must run before any other.
 */
package com.zalvibex.oauthutil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.zalvibex.oauthutil.interfaces.FileOAuthCallback;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHelper {

	private static final String TAG = "OAuthHelper";
	
	/**
	 * Activity from the last login call. It is used for toasts, connectivity checks and the user
	 * agent, and it is the activity from which AccountManager opens its screens.
	 */
	private static Activity context;
	/**
	 * One shared client, so the user agent set at login applies to every later request. Requests
	 * run in parallel, so each gets its own HttpContext over the client's shared one; otherwise one
	 * request can read another's connection from it after that one has been released.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// A BasicHttpContext built over the shared one reads attributes through to it, while
			// its own writes stay local to this request.
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};

	/**
	 * Null until loginForAuthentication(Activity, ...) runs; every account step and logOut use it.
	 */
	private static AccountManager mAccountManager = null;

	public static final String ACCOUNT_TYPE = "com.zalvibex.lms.sync";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";

	/**
	 * Only gates the request URL logs. The GET log prints the URL before the token is appended.
	 */
	public static boolean isDebugable = false;// 是否调试模式

	/**
	 * Request kinds carried through login to doNext. Failure codes sent to callbacks below are 0
	 * for no Wi-Fi, 1 for a failed HTTP call and 2 for a failed login.
	 */
	private static final int METHOD_NONE = 0;
	private static final int METHOD_GET = 1;
	private static final int METHOD_POST = 2;

	public static void loginForAuthentication(Activity pContext,
			OAuthCallback callback) {
		context = pContext;
		
		// versionName stays empty if the package is not found. With version 2.1 the agent begins
		// "LMAppPackageName/<package> LMAppVersionName/2.1 ", followed by the WebView user agent.
		String versionName="";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);  
			versionName = pInfo.versionName;  
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		client.setUserAgent("LMAppPackageName/"+ context.getPackageName()+" LMAppVersionName/"+versionName+" "+getUserAgent());
		
		Log.d(TAG, "loginForAuthentication firstly!");
		mAccountManager = AccountManager.get(context);
		// Uses METHOD_NONE with no URL or params, so a successful login ends with the token itself
		// passed to callback.onSuccess.
		loginForAuthentication(METHOD_NONE, null, null, callback);
	}

	private static void loginForAuthentication(final int methodType,
			final String requestUrl, final RequestParams requestparams,
			final OAuthCallback callback) {
		
		Log.d(TAG, "loginForAuthentication!");
		// Runs again after addNewAccount succeeds and after a token refresh, so each retry
		// rechecks how many accounts exist.
		Account[] availableAccounts = mAccountManager
				.getAccountsByType(ACCOUNT_TYPE);

		// With exactly one account a token is fetched. With none, an account is added and the
		// whole lookup reruns. With more than one, a toast is shown and the callback gets a login
		// failure.
		if (availableAccounts.length == 1) {
			getAccessTokenByAccount(availableAccounts[0], callback, methodType,
					requestUrl, requestparams);
		} else if (availableAccounts.length == 0) {
			//弹出输入用户名密码的框体
			Toast.makeText(context, "Login First", Toast.LENGTH_LONG).show();
			addNewAccount(ACCOUNT_TYPE, AUTHTOKEN_TYPE_FULL_ACCESS, callback,
					methodType, requestUrl, requestparams);
		} else {
			Toast.makeText(context, "more than one account", Toast.LENGTH_SHORT)
					.show();
			if (callback != null)
				callback.onFailure(2, "Login Failed");
		}

	}

	private static void addNewAccount(String accountType, String authTokenType,
			final OAuthCallback callback, final int methodType,
			final String requestUrl, final RequestParams requestparams) {
		Log.d(TAG, "addNewAccount!");
		// Passing the activity lets AccountManager launch the authenticator's add-account screen.
		// The result arrives later in the callback.
		mAccountManager.addAccount(accountType, authTokenType, null, null,
				context, new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle bnd = future.getResult();
							Object accountName = bnd
									.get(AccountManager.KEY_ACCOUNT_NAME);
							// A result without an account name is reported as failure 2. With a
							// name, the whole lookup reruns with the same request.
							if (accountName == null) {
								callback.onFailure(2, "Login Failed");
							} else {
								loginForAuthentication(methodType, requestUrl,
										requestparams, callback);
							}
						} catch (Exception e) {
							// Cancellation and authenticator errors thrown by getResult land here
							// and are also reported as failure 2.
							e.printStackTrace();
							callback.onFailure(2, "Login Failed");
						}
					}
				}, null);
	}

	private static void getAccessTokenByAccount(Account account,
			final OAuthCallback callback, final int methodType,
			final String requestUrl, final RequestParams requestparams) {
		Log.d(TAG, "getAccessTokenByAccount!");
		// Because an activity is given, AccountManager may show the authenticator's own prompt
		// before returning the token.
		mAccountManager.getAuthToken(account, AUTHTOKEN_TYPE_FULL_ACCESS,
				null, context, new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						try {
							Bundle bnd = future.getResult();
							String authToken = bnd
									.getString(AccountManager.KEY_AUTHTOKEN);
							// A missing token makes isEmpty throw, and the catch below reports
							// that as failure 2, the same as an empty token.
							if (!authToken.isEmpty()) {
								doNext(callback, methodType, requestUrl,
										requestparams, authToken);
							} else {
								callback.onFailure(2, "Login Failed");
							}
							Log.d(TAG, "authToken received");
						} catch (Exception e) {
							e.printStackTrace();
							callback.onFailure(2, "Login Failed");
						}
					}
				}, null);
	}

	private static void doNext(final OAuthCallback callback,
			final int methodType, final String requestUrl,
			final RequestParams requestparams, String authToken) {
		Log.d(TAG, "doNext!");
		
		// GET and POST go to the private overloads that take the token. Any other type, including
		// METHOD_NONE, returns the bare token.
		if (methodType == METHOD_GET) {
			Log.d(TAG, "doNext get!");
			get(requestUrl, authToken, callback);
		} else if (methodType == METHOD_POST) {
			Log.d(TAG, "doNext post!");
			post(requestUrl, requestparams, authToken, callback);
		} else {
			callback.onSuccess(authToken);
		}
	}

	/**
	 * Public entry point: without Wi-Fi it fails at once with code 0; otherwise the account lookup
	 * runs before the request is sent.
	 */
	public static void get(String url, final OAuthCallback callback) {
		if (!isWifiConnected()) {
			callback.onFailure(0, "no_network");
		} else {
			loginForAuthentication(METHOD_GET, url, null, callback);
		}
	}

	public static void post(String url, RequestParams params,
			final OAuthCallback callback) {
		if (!isWifiConnected()) {
			callback.onFailure(0, "no_network");
		} else {
			loginForAuthentication(METHOD_POST, url, params, callback);
		}

	}

	private static void get(final String url, final String authToken,
			final OAuthCallback callback) {
		if (!isWifiConnected()) {
			callback.onFailure(0, "no_network");
		} else {
			final String requestUrl;
			if (url.contains("?")) {
				requestUrl = url + "&access_token=" + authToken;
			} else {
				requestUrl = url + "?access_token=" + authToken;
			}
			if (isDebugable)
				Log.d(TAG, "Get---->" + url);
			client.get(requestUrl, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String content = getResponseStr(responseBody);
					callback.onSuccess(content);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					String content = getResponseStr(responseBody);
					// Only a 404 may signal an expired token. Every other failure passes the body
					// to the callback with code 1.
					if (statusCode == 404) {
						JSONObject object;
						try {
							// JSONObject.get throws JSONException for a missing key. A non-JSON
							// body, or one without state or msg, therefore ends in the catch and
							// is reported as code 1.
							object = new JSONObject(content);
							if (object.get("state") != null && "error".equalsIgnoreCase(object.get("state").toString())
									&& object.get("msg") != null && "access token error".equalsIgnoreCase(object.get("msg").toString())) {
								// The refresh gets the original url rather than requestUrl, so the
								// retry appends only the new token.
								refreshAccessToken(METHOD_GET, url, null, callback,
										authToken);
							}
							else{
								callback.onFailure(1, content);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callback.onFailure(1, content);
						}
						
					} else {
						callback.onFailure(1, content);
					}

				}
			});
		}

	}

	private static void post(final String url, final RequestParams params,
			final String authToken, final OAuthCallback callback) {
		if (!isWifiConnected()) {
			callback.onFailure(0, "no_network");
		} else {
			RequestParams p = null;
			if (params == null) {
				// Without params, a fresh RequestParams carries just the token.
				p = new RequestParams();
			} else {
				// Supplied params get the token put into the caller's own object, not into a copy;
				// put replaces a token left there by an earlier try.
				p = params;
			}
			p.put("access_token", authToken);
			if (isDebugable)
				Log.d(TAG, "Post---->" + url);
			// Unlike GET, the token travels here as a form parameter in the request body.
			client.post(url, p, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String content = getResponseStr(responseBody);
					if (callback != null)
						callback.onSuccess(content);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					String content = getResponseStr(responseBody);
					// Same 404 expired-token test as the GET path; the retry receives the same
					// params object.
					if (statusCode == 404) {
						JSONObject object;
						try {
							object = new JSONObject(content);
							if (object.get("state") != null && "error".equalsIgnoreCase(object.get("state").toString())
									&& object.get("msg") != null && "access token error".equalsIgnoreCase(object.get("msg").toString())) {
								refreshAccessToken(METHOD_POST, url, params, callback,
										authToken);
							}
							else{
								if (callback != null)
									callback.onFailure(1, content);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (callback != null)
								callback.onFailure(1, content);
						}
						
					} else {
						if (callback != null)
							callback.onFailure(1, content);
					}
				}
			});
		}
	}
	
	
	/**
	 * Skips the account lookup and the token, and has no refresh path: any failed response goes to
	 * the callback as code 1 with its body.
	 */
	public static void getWithoutToken(final String url, final OAuthCallback callback) {
		if (!isWifiConnected()) {
			callback.onFailure(0, "no_network");
		} else {
			if (isDebugable)
				Log.d(TAG, "getWithoutToken---->" + url);
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String content = getResponseStr(responseBody);
					callback.onSuccess(content);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					String content = getResponseStr(responseBody);
					callback.onFailure(1, content);
				}
			});
		}
		
	}
	
	/**
	 * Sends params as given, with no token added, and tolerates a null callback on both outcomes.
	 */
	public static void postWithoutToken(String url, RequestParams params, final OAuthCallback callback) {
		if (!isWifiConnected()) {
			callback.onFailure(0, "no_network");
		} else {
			if (isDebugable)
				Log.d(TAG, "postWithoutToken---->" + url);
			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String content = getResponseStr(responseBody);
					if (callback != null)
						callback.onSuccess(content);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					String content = getResponseStr(responseBody);
					if (callback != null)
						callback.onFailure(1, content);
				}
			});
		}
	}
	
	
	/**
	 * Writes the response body into file. Success reports an empty string, and progress is
	 * forwarded after the parent handler's own update.
	 */
	public static void downloadWithoutToken(String url, File file, final FileOAuthCallback callback){
		if (!isWifiConnected()) {
			callback.onFailure(0, "no_network");
		} else {
			client.get(url, new FileAsyncHttpResponseHandler(file ) {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						File responseFile) {
					callback.onSuccess("");
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, File errorResponse) {
					callback.onFailure(1, throwable.getMessage());
				}
				
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					super.onProgress(bytesWritten, totalSize);
					
					callback.onUpdateProgress(bytesWritten, totalSize);
				}
			});			
		}		
	}
	
	private static void downloadWithToken(String url, File file, final FileOAuthCallback callback){
		
	}
	
	

	/**
	 * Invalidating removes the cached token, so getAuthToken in the rerun lookup asks the
	 * authenticator for a new one instead of returning the old one.
	 */
	private static void refreshAccessToken(final int methodType,
			final String requestUrl, final RequestParams requestparams,
			final OAuthCallback callback, String authToken) {
		Log.d(TAG, "refreshAccessToken!");
		mAccountManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
		loginForAuthentication(methodType, requestUrl, requestparams, callback);

	}

	/**
	 * Removes each account of ACCOUNT_TYPE asynchronously. The outcome is only logged, and callers
	 * get no notice when removal finishes.
	 */
	public static void logOut() {
		Account[] availableAccounts = mAccountManager
				.getAccountsByType(ACCOUNT_TYPE);
		if (availableAccounts.length > 0) {
			for (int i = 0; i < availableAccounts.length; i++) {

				mAccountManager.removeAccount(availableAccounts[i],
						new AccountManagerCallback<Boolean>() {
							@Override
							public void run(AccountManagerFuture<Boolean> future) {
								try {
									// True when AccountManager removed the account.
									Boolean result = future.getResult();
									Log.d(TAG, "result:" + result);
								} catch (Exception e) {
									e.printStackTrace();
									Log.e(TAG, "logout error");
								}
							}
						}, null);
			}
		}

	}

	/**
	 * A null body becomes an empty string; bytes are decoded with the platform default charset.
	 */
	private static String getResponseStr(byte[] responseBody) {
		String responseStr = "";
		if (responseBody != null) {
			responseStr = new String(responseBody);
		}
		return responseStr;
	}

	/**
	 * Counts only Wi-Fi, so a phone on mobile data alone gets false and every request fails with
	 * "no_network". A null NetworkInfo also counts as not connected.
	 */
	private static boolean isWifiConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo != null && wifiNetworkInfo.isConnected();
	}
	
	   /**
	    * Before KitKat the agent is read from the settings of a temporary WebView. From KitKat on,
	    * the static WebSettings.getDefaultUserAgent supplies it without building a WebView.
	    */
	   private static String getUserAgent() {
           String userAgent = "";
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
               WebView webview = new WebView(context);
               WebSettings settings = webview.getSettings();
               userAgent = settings.getUserAgentString();
           } else {
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                   userAgent = WebSettings.getDefaultUserAgent(context);
               }
           }
           return userAgent;
   }
}
