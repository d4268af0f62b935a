/*
 * Wraps a JSON-over-HTTPS web API for accounts, ships, favorite ships, help text and user activity
 * logging, using one static Apache HttpClient whose cookie store carries the login session. The
 * constructor builds that client and then replays any persisted session cookie from
 * SharedPreferences, so isAuthenticated reflects stored state before any request is made. login
 * stores the cookie after the server accepts the credentials, and a 401 from a read endpoint
 * clears it locally. Each request method builds its body with a Jackson JsonGenerator, executes
 * synchronously and logs the status. A 200 or 204 counts as success, or a 200 with a parsed body;
 * any other status becomes a VivServiceException holding the response text and the HTTP code.
 */
package com.dordarix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.umeng.analytics.MobclickAgent;
import com.dordarix.app.model.Help;
import com.dordarix.app.model.Ship;
import com.dordarix.app.model.User;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class VivServiceClient {
    private static final String TAG = "VivServiceClient";
    /**
     * Base prefix for every endpoint path below; its explicit port takes precedence over the
     * default ports registered in init.
     */
    private static final String HOST = "https://api.shipdata.example:8001";
    /**
     * Name of the session cookie, matched case-insensitively in saveAuthToken and recreated under
     * this name in loadAuthToken.
     */
    private static final String AUTH_COOKIE_NAME = ".ASPXAUTH";
    /**
     * 15,000 ms, applied in init both as the connect timeout and as the socket read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 15 * 1000;
    private static final String API_LOGIN = "/api/account";
    private static final String API_SHIP = "/api/ship";
    private static final String API_SHELL = "/api/shell";
    private static final String API_FAVORITE = "/api/FavoriteShip";
    private static final String API_HELP = "/api/Help";
    private static final String API_USER = "/api/user";
    private static final String API_USER_ACTIVITY = "/api/useractivity";

    /**
     * Static, so every instance shares it and each constructor call replaces it through init; the
     * session lives in the cookie store of whichever client is current.
     */
    private static DefaultHttpClient client;
    /**
     * Pattern with no zone designator, so dates are formatted in the device default zone; used for
     * LastCallTime and ActivityTime, e.g. 3:04:05 PM local becomes "15:04:05" in the time part.
     */
    private static final DateFormat activityDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Set true when a token is loaded or saved and reset only by removeAuthToken; it reflects
     * stored state, not whether the server still accepts the cookie.
     */
    private boolean isAuthenticated;
    private SharedPreferences prefs;
    private Context context;

    public VivServiceClient(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        // init must run first, because loadAuthToken adds the restored cookie to the store of the
        // client that init creates.
        init();
        loadAuthToken();
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    /**
     * Registers plain and TLS schemes on their default ports behind a thread-safe connection
     * manager, so the single client can serve requests from several threads at once.
     */
    private void init() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);

        SchemeRegistry sr = new SchemeRegistry();
        sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        sr.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, sr);
        client = new DefaultHttpClient(cm, params);
    }

    @SuppressWarnings("deprecation")
    private void saveAuthToken() {
        Log.i(TAG, "saveAuthToken");
        for (Cookie c : client.getCookieStore().getCookies()) {
            if (c.getName().equalsIgnoreCase(AUTH_COOKIE_NAME)) {
                MobclickAgent.onEvent(context, "SaveAuthToken");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(VivPrefs.PREFS_AUTH_TOKEN, c.getValue());
                editor.putString(VivPrefs.PREFS_AUTH_DOMAIN, c.getDomain());
                // commit writes synchronously, so the token is on disk before isAuthenticated is
                // set.
                editor.commit();
                isAuthenticated = true;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void loadAuthToken() {
        Log.i(TAG, "loadAuthToken");
        String token = prefs.getString(VivPrefs.PREFS_AUTH_TOKEN, null);
        if (token != null) {
            MobclickAgent.onEvent(context, "LoadAuthToken");
            BasicClientCookie c = new BasicClientCookie(AUTH_COOKIE_NAME, token);
            c.setDomain(prefs.getString(VivPrefs.PREFS_AUTH_DOMAIN, null));
            client.getCookieStore().addCookie(c);
            isAuthenticated = true;
        }
    }

    /**
     * Clears both stored keys and every cookie in the store, not only the session one; the read
     * endpoints call this automatically when they get a 401.
     */
    public void removeAuthToken() {
        MobclickAgent.onEvent(context, "RemoveAuthToken");
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(VivPrefs.PREFS_AUTH_TOKEN);
        editor.remove(VivPrefs.PREFS_AUTH_DOMAIN);
        editor.commit();
        client.getCookieStore().clear();
        isAuthenticated = false;
    }

    /**
     * Posts the new account as JSON to the user endpoint; it returns true on 200 or 204 and never
     * returns false, because every other status throws with the response body as the message.
     */
    public boolean register(String username, String phoneNum, String displayName, String password) throws VivServiceException, IOException {
        Log.i(TAG, "register");
        JsonFactory f = new JsonFactory();
        // In-memory buffer; out.toString() later decodes it with the platform default charset.
        OutputStream out = new ByteArrayOutputStream();
        JsonGenerator g = f.createGenerator(out, JsonEncoding.UTF8);
        g.writeStartObject();
        g.writeStringField("Name", username);
        g.writeStringField("PhoneNumber", phoneNum);
        g.writeStringField("DisplayName", displayName);
        g.writeStringField("Password", password);
        g.writeEndObject();
        // close flushes the generator into the buffer, so the JSON is complete before
        // out.toString() reads it.
        g.close();

        HttpPost post = new HttpPost(HOST + API_USER);
        // An explicit UTF-8 charset keeps non-ASCII names and passwords intact in the request
        // body.
        StringEntity entity = new StringEntity(out.toString(), "UTF-8");
        entity.setContentType("application/json");
        post.setEntity(entity);

        HttpResponse resp = client.execute(post);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200:
            case 204:
                return true;
            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }
    
    /**
     * Sends credentials as JSON; a 200 alone is not success, because the session cookie is
     * persisted only when the body reads "true" (case-insensitive).
     */
    public boolean login(String username, String password) throws VivServiceException, IOException {
        Log.i(TAG, "login");
        JsonFactory f = new JsonFactory();
        OutputStream out = new ByteArrayOutputStream();
        JsonGenerator g = f.createGenerator(out, JsonEncoding.UTF8);
        g.writeStartObject();
        g.writeStringField("Name", username);
        g.writeStringField("Password", password);
        g.writeEndObject();
        g.close();
        
        //Device type is sent as the userAgent query parameter
        String device = VivUtils.getDeviceType();
                
        // The device label is URL-encoded into the query, e.g. a space in the model name becomes
        // '+'.
        HttpPost post = new HttpPost(HOST + API_LOGIN + "?userAgent=" + URLEncoder.encode(device,"UTF-8"));
        Log.i(TAG, "url:"+ post.getURI());
        
        StringEntity entity = new StringEntity(out.toString(), "UTF-8");
        entity.setContentType("application/json");
        post.setEntity(entity);

        HttpResponse resp = client.execute(post);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
        
            case 200: {
                // Reading the body here consumes the entity; any 200 body other than "true" is
                // reported as LOGIN_FAILED, so callers can tell wrong credentials apart from HTTP
                // errors.
                if (getResponseContent(resp).equalsIgnoreCase("true")) {
                    saveAuthToken();
                } else {
                    throw new VivServiceException("用户名或密码错误，请重试", VivServiceException.LOGIN_FAILED);
                }
            }
            return true;
            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * Fetches the current user with the session cookie and maps the 200 JSON body to User.
     */
    public User getUser() throws VivServiceException, IOException {
        Log.i(TAG, "getUser");
        HttpGet get = new HttpGet(HOST + API_USER);
        HttpResponse resp = client.execute(get);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200: {
                ObjectMapper om = new ObjectMapper();
                // Unknown JSON properties are skipped, so extra server fields do not break
                // parsing; the other read methods do the same.
                om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                return om.readValue(resp.getEntity().getContent(), User.class);
            }
            case 401:
                // The local session is dropped before the exception is thrown, so the caller sees
                // code 401 with isAuthenticated already false.
                removeAuthToken();
                // Raise error

            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    public Ship getShip(String id) throws VivServiceException, IOException {
        Log.i(TAG, "getShip");
        // The id is appended as a path segment without URL encoding.
        HttpGet get = new HttpGet(HOST + API_SHIP + "/" + id);
        HttpResponse resp = client.execute(get);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200: {
                ObjectMapper om = new ObjectMapper();
                om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                return om.readValue(resp.getEntity().getContent(), Ship.class);
            }
            case 401:
                removeAuthToken();
                // Raise error

            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * Reads the plain-text body of the shell endpoint as a decimal number.
     */
    public Integer getShells() throws VivServiceException, IOException {
        Log.i(TAG, "getShells");
        HttpGet get = new HttpGet(HOST + API_SHELL);
        HttpResponse resp = client.execute(get);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200: {
                String shells = getResponseContent(resp);
                // e.g. a body "42" yields 42; a non-numeric or null body throws
                // NumberFormatException instead of VivServiceException.
                return Integer.valueOf(shells);
            }
            case 401:
                removeAuthToken();
                // Raise error

            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * Returns the favorite ships as an array, using the same 401 handling as the other read
     * methods.
     */
    public Ship[] getFavoriteShips() throws VivServiceException, IOException {
        Log.i(TAG, "getFavoriteShips");
        HttpGet get = new HttpGet(HOST + API_FAVORITE);
        HttpResponse resp = client.execute(get);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200: {
                ObjectMapper om = new ObjectMapper();
                om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                //Dates arrive without a zone suffix, so parse them with an explicit pattern
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // Set on this method's own mapper, so it affects only this response; the pattern
                // parses in the device default zone, unlike queryShips, which forces GMT+8.
                om.setDateFormat(df);
                return om.readValue(resp.getEntity().getContent(), Ship[].class);
            }
            case 401:
                removeAuthToken();
                // Raise error
            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * Adds a favorite with notification flag and last call time; lastCallTime is always formatted,
     * so it must be non-null.
     */
    public boolean addFavoriteShip(String userId, String shipId, boolean registerNotification, Date lastCallTime) throws VivServiceException, IOException {
        Log.i(TAG, "addFavoriteShip");
        JsonFactory f = new JsonFactory();
        OutputStream out = new ByteArrayOutputStream();
        JsonGenerator g = f.createGenerator(out, JsonEncoding.UTF8);
        g.writeStartObject();
        g.writeStringField("UserId", userId);
        g.writeStringField("ShipId", shipId);
        g.writeBooleanField("NotificationRegistered", registerNotification);
        g.writeStringField("LastCallTime", activityDateFormat.format(lastCallTime));
        g.writeEndObject();
        g.close();

        HttpPost post = new HttpPost(HOST + API_FAVORITE);
        // Unlike register and login, no charset is passed here, so the entity uses the library's
        // default content charset.
        StringEntity entity = new StringEntity(out.toString());
        entity.setContentType("application/json");
        post.setEntity(entity);

        HttpResponse resp = client.execute(post);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200:
            case 204:
                return true;
            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * Deletes the favorite whose id is in the path; a 401 is not special-cased here, so the stored
     * session is kept and the error is thrown.
     */
    public void removeFavoriteShip(String id) throws VivServiceException, IOException {
        Log.i(TAG, "removeFavoriteShip");
        HttpDelete delete = new HttpDelete(HOST + API_FAVORITE + "/" + id);
        HttpResponse resp = client.execute(delete);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200:
            case 204:
                return;
            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }
    
    /**
     * Sends the same fields as addFavoriteShip with PUT; when callTime is null, LastCallTime is
     * left out of the JSON rather than sent.
     */
    public void updateFavoriteShip(String userId, String shipId, boolean notification, Date callTime) throws VivServiceException, IOException {
        Log.i(TAG, "updateFavoriteShip");
        JsonFactory f = new JsonFactory();
        OutputStream out = new ByteArrayOutputStream();
        JsonGenerator g = f.createGenerator(out, JsonEncoding.UTF8);
        g.writeStartObject();
        g.writeStringField("UserId", userId);
        g.writeStringField("ShipId", shipId);
        g.writeBooleanField("NotificationRegistered", notification);
        if (callTime != null) {
            g.writeStringField("LastCallTime", activityDateFormat.format(callTime));
        }
        g.writeEndObject();
        g.close();

        HttpPut put = new HttpPut(HOST + API_FAVORITE);
        StringEntity entity = new StringEntity(out.toString());
        entity.setContentType("application/json");
        put.setEntity(entity);

        HttpResponse resp = client.execute(put);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200:
            case 204:
                return;
            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * Builds a query string from the filters that are non-empty or non-null, each followed by '&',
     * always adds page, then trims the final '&'; e.g. name "A B", minCapacity 100, page 2 give
     * "name=A+B&capacityLowerBoundary=100&page=2".
     */
    public Ship[] queryShips(String name, String ownerName, String loadType, String homePort, Integer minCapacity, Integer maxCapacity, int pageNumber) throws IOException, VivServiceException {
        Log.i(TAG, "queryShips");
        StringBuilder sb = new StringBuilder();

        if (name != null && name.length() > 0) {
            sb.append("name=" + URLEncoder.encode(name, "UTF-8"));
            sb.append("&");
        }

        if (ownerName != null && ownerName.length() > 0) {
            sb.append("ownerName=" + URLEncoder.encode(ownerName, "UTF-8"));
            sb.append("&");
        }

        if (loadType != null && loadType.length() > 0) {
            sb.append("loadType=" + URLEncoder.encode(loadType, "UTF-8"));
            sb.append("&");
        }

        if (homePort != null && homePort.length() > 0) {
            // The home port filter is sent under the parameter name "port".
            sb.append("port=" + URLEncoder.encode(homePort, "UTF-8"));
            sb.append("&");
        }

        if (minCapacity != null) {
            // Integers are appended as decimal text and need no encoding.
            sb.append("capacityLowerBoundary=" + minCapacity);
            sb.append("&");
        }

        if (maxCapacity != null) {
            sb.append("capacityUpperBoundary=" + maxCapacity);
            sb.append("&");
        }
        
        sb.append("page=" + pageNumber);
        sb.append("&");

        if (sb.length() <= 0) {
            throw new VivServiceException("Invalid Argument", VivServiceException.INVALID_ARGUMENT);
        }
        // Drops the trailing '&' left by the last parameter appended, which is always page.
        sb.setLength(sb.length() - 1);

        HttpGet get = new HttpGet(HOST + API_SHIP + "?" + sb.toString());
        Log.i(TAG, "url:"+ get.getURI());
        
        HttpResponse resp = client.execute(get);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200: {
                ObjectMapper om = new ObjectMapper();
                om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                //Override the default timezone for datetime de-serialization
                om.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                // Dates in the response are read with GMT+8 as the mapper's zone.
                return om.readValue(resp.getEntity().getContent(), Ship[].class);
            }
            case 401:
                removeAuthToken();
                // Raise error
            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * Same flow as getUser: maps a 200 body to Help, and a 401 clears the session before the
     * exception is thrown.
     */
    public Help getHelp() throws VivServiceException, IOException {
        Log.i(TAG, "getHelp");
        HttpGet get = new HttpGet(HOST + API_HELP);
        HttpResponse resp = client.execute(get);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200: {
                ObjectMapper om = new ObjectMapper();
                om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                return om.readValue(resp.getEntity().getContent(), Help.class);
            }
            case 401:
                removeAuthToken();
                // Raise error

            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * Logs one user action; timestamp must be non-null because it is always formatted, null
     * strings other than values are written as JSON null, and String1 is sent only when values is
     * non-null.
     */
    public boolean addUserActivities(Date timestamp, String type, String note, String pageId, String controlId, String values) throws VivServiceException, IOException {
        Log.i(TAG, "addUserActivity");
        JsonFactory f = new JsonFactory();
        OutputStream out = new ByteArrayOutputStream();
        JsonGenerator g = f.createGenerator(out, JsonEncoding.UTF8);
        g.writeStartObject();
        g.writeStringField("ActivityTime", activityDateFormat.format(timestamp));
        g.writeStringField("ActivityType", type);
        g.writeStringField("ActivityNotes", note);
        g.writeStringField("PageId", pageId);
        g.writeStringField("ControlId", controlId);
        if (values != null) {
            g.writeStringField("String1", values);
        }
        g.writeEndObject();
        g.close();

        HttpPost post = new HttpPost(HOST + API_USER_ACTIVITY);
        StringEntity entity = new StringEntity(out.toString());
        entity.setContentType("application/json");
        post.setEntity(entity);

        HttpResponse resp = client.execute(post);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200:
            case 204:
                return true;
            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * PUTs old and new password to the user endpoint, the same URL bindBaiduPushId uses; the
     * fields in the body tell the two requests apart.
     */
    public boolean changePassword(String oldPassword, String newPassword) throws VivServiceException, IOException {
        Log.i(TAG, "changePassword");
        JsonFactory f = new JsonFactory();
        OutputStream out = new ByteArrayOutputStream();
        JsonGenerator g = f.createGenerator(out, JsonEncoding.UTF8);
        g.writeStartObject();
        g.writeStringField("OldPassword", oldPassword);
        g.writeStringField("Password", newPassword);
        g.writeEndObject();
        g.close();

        HttpPut put = new HttpPut(HOST + API_USER);
        StringEntity entity = new StringEntity(out.toString(), "UTF-8");
        entity.setContentType("application/json");
        put.setEntity(entity);

        HttpResponse resp = client.execute(put);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200:
            case 204:
                return true;
            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * PUTs only the CloudPushId field to the user endpoint and logs the request body before
     * sending it.
     */
    public boolean bindBaiduPushId(String baiduUserId) throws VivServiceException, IOException {
        Log.i(TAG, "bindBaiduPushId");
        JsonFactory f = new JsonFactory();
        OutputStream out = new ByteArrayOutputStream();
        JsonGenerator g = f.createGenerator(out, JsonEncoding.UTF8);
        g.writeStartObject();
        g.writeStringField("CloudPushId", baiduUserId);
        g.writeEndObject();
        g.close();

        HttpPut put = new HttpPut(HOST + API_USER);
        Log.i(TAG, out.toString());
        StringEntity entity = new StringEntity(out.toString());
        entity.setContentType("application/json");
        put.setEntity(entity);

        HttpResponse resp = client.execute(put);
        Log.i(TAG, "status:" + resp.getStatusLine().getStatusCode() + " response:" + resp.getStatusLine().getReasonPhrase());
        int code = resp.getStatusLine().getStatusCode();
        switch (code) {
            case 200:
            case 204:
                return true;
            default:
                throw new VivServiceException(getResponseContent(resp), code);
        }
    }

    /**
     * Returns the body as text, or null when the response has no entity or when getContent throws
     * IllegalStateException, so exception messages built from it may be null.
     */
    private String getResponseContent(HttpResponse resp) throws IOException {
        String s = null;
        try {
            HttpEntity entity = resp.getEntity();
            if (entity == null) {
                Log.i(TAG, "Http 204, No content available.");
            } else {
                BufferedInputStream bis = new BufferedInputStream(entity.getContent());
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // The buffered stream makes these single-byte reads cheap; the loop ends at the -1
                // end-of-stream marker.
                int result = bis.read();
                while (result != -1) {
                    buf.write(result);
                    result = bis.read();
                }
                // Decoded with the platform default charset.
                s = buf.toString();
            }
        } catch (IllegalStateException e) {
        }
        return s;
    }
}
