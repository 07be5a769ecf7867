/*
 * Queues HTTP requests and sends each one on its own thread, passing the outcome back through a
 * native callback on the GL thread. Calls must come in order: InitRequest appends a request,
 * AddHeader adds to the most recently appended one, and Run starts a thread that removes and sends
 * the oldest queued request, so each Run sends exactly one.
 */
package com.sylarix.skycharms;

import android.util.Log;
import android.util.Pair;

import com.sylarix.lib.Sylarix;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPRequests {
    /**
     * One queued request; _timeout is used as both the connect and the read timeout, in
     * milliseconds, and _callback is handed back unchanged with the response.
     */
    protected class HTTPRequest {
        String  _url;
        String  _method;
        int     _callback;
        String  _body;
        int     _timeout;
        Vector<Pair<String, String> > _headers = new Vector<Pair<String, String> >();
    }
    private static final int REQUEST_TIMEOUT = 408;
    protected static HTTPRequests _instance = null;

    private Vector<HTTPRequest> _requests = new Vector<HTTPRequest>();

    /**
     * Creates the shared instance on first use; all the static entry points go through it.
     */
    static HTTPRequests GetInstance()
    {
        if( _instance == null ) _instance = new HTTPRequests();
        return _instance;
    }

    HTTPRequests(){}

    private void _InitRequest(String url, String method, int callbackId, String body, int timeout)
    {
        HTTPRequest req = new HTTPRequest();
        req._url = url;
        req._method = method;
        req._callback = callbackId;
        req._body = body;
        req._timeout = timeout;
        _requests.add(req);
    }
    public static void InitRequest(String url, String method, int callbackId, String body, int timeout)
    {
        GetInstance()._InitRequest(url, method, callbackId, body, timeout);
    }
    public static void AddHeader(String key, String value)
    {
        // Throws NoSuchElementException if no request has been queued.
        GetInstance()._requests.lastElement()._headers.add(Pair.create(key, value));
    }
    public static void Run()
    {
        new Thread( new Runnable() { public void run()
        {
            // Removes the oldest queued request, so every Run needs a matching InitRequest before
            // it.
            HTTPRequest currentRequest = GetInstance()._requests.remove(0);
            HttpURLConnection con = null;
            try
            {
                URL url = new URL(currentRequest._url);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod(currentRequest._method);
                con.setConnectTimeout(currentRequest._timeout);
                con.setReadTimeout(currentRequest._timeout);
                
                for( Pair<String, String> p : currentRequest._headers ){
                    con.setRequestProperty(p.first, p.second);
                }
                
                // Send request body, in UTF-8. A GET has none: writing one would turn it into a POST.
                if( !currentRequest._method.equals("GET") ) {
                    con.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.write(currentRequest._body.getBytes("UTF-8"));
                    wr.flush();
                    wr.close();
                }

                int responseCode = con.getResponseCode();
                int errorCode = 0;
                BufferedReader in = null;
                // The body is read only for 2xx codes; for any other code nothing is read, so the
                // callback gets that code, errorCode 0 and empty data.
                if( responseCode >= 200 && responseCode < 300 ){
                    if( con.getInputStream() != null )
                        in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    else {
                        if( con.getErrorStream() != null )
                            in = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                        errorCode = responseCode;
                    }
                }
                
                StringBuffer response = new StringBuffer();
                if( in != null ) {
                    String inputLine;

                    while ( (inputLine = in.readLine()) != null )
                        response.append(inputLine + "\r");

                    try {
                        // Parsing only logs bodies that are not JSON objects; the text is passed
                        // on either way.
                        new JSONObject(response.toString());
                    } catch (JSONException e) {
                        Log.e("HTTPRequests:", "Invalid JSON: "+response.toString());
                    }
                    in.close();
                }
                NativeCallback(currentRequest._url, responseCode, errorCode, response.toString(), currentRequest._callback);
            }
            catch(SocketTimeoutException e)
            {
                Log.d("HTTPRequests:", "Can't do request "+currentRequest._callback+" , Timeout exception (timeout = "+currentRequest._timeout +")");
                // A timeout reports code -1 with errorCode 408 and the exception message as data.
                NativeCallback(currentRequest._url, -1, HttpURLConnection.HTTP_CLIENT_TIMEOUT, e.getLocalizedMessage(), currentRequest._callback);
            }
            catch(IOException e)
            {
                Log.d("HTTPRequests:", "Can't do request "+currentRequest._callback);
                // Other I/O failures report -1 for both codes.
                NativeCallback(currentRequest._url, -1, -1, e.getLocalizedMessage(), currentRequest._callback);
            }
            finally
            {
                // Disconnects on every path, success or failure.
                if( con != null )
                    con.disconnect();
            }
        } }).start();
    }
    private static void NativeCallback(final String url, final int code, final int error_code, final String data, final int callbackId)
    {
        // Posts the result to the GL thread, so the native handler runs there and not on the
        // request thread.
        Sylarix.runOnGLThread(new Runnable() { public void run() { nativeOnResponce(url, code, error_code, data, callbackId); } });
    }
    private static native void nativeOnResponce(String url, int code, int errorCode, String data, int callbackId);
}
