/*
 * Builds request URLs and form bodies for a news back end, sends them with Apache HttpClient, and
 * turns each reply body into JSON for the caller. Each service method adds a service path and the
 * app id from FLUtils to kURLBase, appends query or body fields, and hands off to callHttp (GET)
 * or callHttpWithPostBody (POST). It then reads the whole body line by line and parses it only
 * when it is non-empty. Several methods attach a Basic Authorization header built by
 * getAuthorizationString from credentials in the default SharedPreferences. Service methods catch
 * every exception and log it, so a failure reaches the caller as null, false or the unchanged
 * input URL rather than as an exception.
 */
package galrolor.renlalor.renlalor.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.utils.FLSettingsManager;
import galrolor.renlalor.renlalor.utils.FLUtils;

/**
 * Holds only static members and keeps no state between calls, so each request builds its own
 * client, parameters and headers from scratch.
 */
public class FLWebservices {

    /**
     * Prefix for every service constant below except kServiceBitLy, which is already a complete
     * URL and is used on its own.
     */
    public final static String kURLBase = "http://admin.news-provider.example/data-provider/";

    /**
     * Constants ending in "?name=" expect their first value to be appended directly after them.
     * The ones without a '?' (kServiceEdit, kServiceLiveReport, kServiceReads) are POST targets
     * whose fields travel in the form body instead.
     */
    public final static String kServiceGetConfig = "getconfig?app=";
    public final static String kServiceGetNews = "getnews?app=";
    public final static String kServiceLogin = "login?app=";
    public final static String kServiceInscription = "usercreate?app=";
    public final static String kServiceEdit = "usermodify";
    public final static String kServicePassword = "pwdmodify?pwd=";
    public final static String kServiceLiveReport = "articleadd";
    public final static String kServiceFavoriteDel = "favoriteremove?author=";
    public final static String kServiceFavoriteAdd = "favoriteadd?author=";
    /**
     * shorten appends the URL-encoded long URL straight onto this string, so it must keep ending
     * in "longUrl=".
     */
    public final static String kServiceBitLy = "http://api.bit.ly/shorten?version=2.0.1&format=json&login=BITLY_LOGIN&apiKey=BITLY_API_KEY&longUrl=";

    public final static String kServiceReads = "reads";
    public final static String kServicePush = "push-registration?app=";

    /**
     * Tag for the Log.v calls in each service method's catch block.
     */
    public final static String TAG = "WS";

    /**
     * Fetches configuration changed since timestamp and returns the parsed object, or null on an
     * empty body or on any failure.
     */
    public static JSONObject getConfigWithLastUpdate(Context context, long timestamp)
    {
        JSONObject returnObject = null;

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        try {

            String url = kURLBase;
            url += kServiceGetConfig;
            url += FLUtils.idApp;

            url += "&last_update=" + timestamp;
            // Sends the ordinal, the zero-based position of FLWidgetTypeLigatus5 within
            // FLWidgetType, so adding or reordering enum constants changes the value sent to the
            // server.
            url += "&max_widget=" + FLWidget.FLWidgetType.FLWidgetTypeLigatus5.ordinal();
            url += "&max_position=99";

            System.out.println("url getconfig " + url);

            String authorizationString = "";
            String login = mPrefs.getString("email", "");
            // Credentials are only looked up once an email is stored. getAuthorizationString also
            // needs a stored password, so with an email but no password it still yields "" and
            // callHttp sends no header.
            if(login.length() > 0)
            {
                authorizationString = FLWebservices.getAuthorizationString(context);
            }

            HttpResponse response = callHttp(url, authorizationString);

            // readLine strips line terminators, so the joined text has no newlines. JSON parsing
            // is unaffected because a raw newline can only be whitespace between tokens.
            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String jsonString = sb.toString();
            // An empty body leaves returnObject null, the same result a failed request gives, so
            // callers cannot tell the two apart.
            if(jsonString.length() > 0)
            {
                returnObject = new JSONObject(jsonString);
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in getConfigWithLastUpdate() : " + e.getMessage());
        }

        return returnObject;
    }

    /**
     * Returns one page of news as a JSON array, filtered by at most one of post id, category or
     * keyword, or null on failure.
     */
    public static JSONArray getNews(Context context, int idPost, int idCategory, String keyword, int limit, int offset)
    {
        JSONArray returnObject = null;

        try {

            String url = kURLBase;
            url += kServiceGetNews;
            url += FLUtils.idApp;

            // The filters exclude each other, in this order of priority. Example: idPost = 0,
            // idCategory = 3, keyword = "foo" adds only "&category=3", and the keyword is ignored.
            if(idPost > 0) {
                url += "&id=" + String.valueOf(idPost);
            }
            else if(idCategory > 0) {
                url += "&category=" + String.valueOf(idCategory);
            }
            else if(keyword != null && keyword.length() > 0) {
                // Only the free-text keyword is encoded. The numeric ids and paging values are
                // decimal digits that need no escaping.
                url += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
            }

            // limit and offset are sent on every request, whichever filter was chosen, including
            // when no filter is chosen.
            url += "&limit=" + String.valueOf(limit);
            url += "&offset=" + String.valueOf(offset);

            String authorizationString = "";
            // Credentials go only with the unfiltered listing. Example: idPost = -1, idCategory =
            // 0 and no keyword adds no filter above, yet this test fails on idPost, so the request
            // goes without an Authorization header.
            if(idPost == 0 && idCategory == 0 && !(keyword != null && keyword.length() > 0))
            {
                authorizationString = FLWebservices.getAuthorizationString(context);
            }

            System.out.println("url getNews : " + url);

            HttpResponse response = callHttp(url, authorizationString);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String jsonString = sb.toString();
            if(jsonString != null && jsonString.length() > 0)
            {
                returnObject = new JSONArray(jsonString);
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in getNews() : " + e.getMessage());
        }

        return returnObject;
    }

    /**
     * Checks the given email and password against the server and returns its JSON reply, or null
     * on failure.
     */
    public static JSONObject loginWithEmail(Context context, String email, String password)
    {
        JSONObject returnObject = null;

        try {

            String url = kURLBase;
            url += kServiceLogin;
            url += FLUtils.idApp;

            // Unlike getAuthorizationString, this header is built from the arguments rather than
            // from preferences, and the password is first hashed with FLUtils.md5 before being
            // joined as "email:hash".
            String authorizationString = email + ":" + FLUtils.md5(password);
            // NO_WRAP keeps the Base64 text on a single line. A line break inside a header value
            // would break the request.
            authorizationString = "Basic " + Base64.encodeToString(authorizationString.getBytes(), Base64.NO_WRAP);

            HttpResponse response = callHttp(url, authorizationString);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String jsonString = sb.toString();
            if(jsonString != null && jsonString.length() > 0)
            {
                returnObject = new JSONObject(jsonString);
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in loginWithEmail() : " + e.getMessage());
        }

        return returnObject;
    }

    /**
     * Creates an account through a GET request. All three fields go in the query string and no
     * Authorization header is sent.
     */
    public static JSONObject inscriptionWithEmail(Context context, String email, String password, String pseudo)
    {
        JSONObject returnObject = null;

        try {

            String url = kURLBase;
            url += kServiceInscription;
            url += FLUtils.idApp;

            url += "&email=";
            // URLEncoder.encode throws on a null email or pseudo. The catch below then turns that
            // into a null return.
            url += URLEncoder.encode(email, "UTF-8");

            url += "&pseudo=";
            url += URLEncoder.encode(pseudo, "UTF-8");

            url += "&pwd=";
            // The hash is appended without encoding, which holds up as long as FLUtils.md5 returns
            // only URL-safe characters such as hex digits.
            url += FLUtils.md5(password);

            HttpResponse response = callHttp(url, "");

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String jsonString = sb.toString();
            if(jsonString != null && jsonString.length() > 0)
            {
                returnObject = new JSONObject(jsonString);
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in loginWithEmail() : " + e.getMessage());
        }

        return returnObject;
    }

    /**
     * Sends profile changes as a form-encoded POST body signed with the stored credentials. nom
     * and prenom are always sent, while the other fields are sent only when present.
     */
    public static JSONObject editProfil(Context context, String nom, String prenom, Bitmap image, String gender, String dob, String nickname, String email)
    {
        JSONObject returnObject = null;

        try {

            String url = kURLBase;
            url += kServiceEdit;

            String bodyString = "nom=";
            // nom and prenom have no null guard: a null value makes encode throw, and the method
            // returns null without sending anything.
            bodyString += URLEncoder.encode(nom, "UTF-8");
            bodyString += "&prenom=";
            bodyString += URLEncoder.encode(prenom, "UTF-8");

            if(image != null)
            {
                bodyString += "&image=";
                // In form decoding a bare '+' is read as a space, so '+' in the Base64 image text
                // is escaped by hand to reach the server intact.
                bodyString += FLUtils.base64(image).replace("+", "%2B");
            }
            // Optional fields are added only when non-null and non-empty, so an empty string means
            // "leave unchanged" rather than "clear". The body names are genre, birth and pseudo.
            if(gender != null && gender.length() > 0)
            {
                bodyString += "&genre=";
                bodyString += URLEncoder.encode(gender, "UTF-8");
            }
            if(dob != null && dob.length() > 0)
            {
                bodyString += "&birth=";
                bodyString += URLEncoder.encode(dob, "UTF-8");
            }
            if(nickname != null && nickname.length() > 0)
            {
                bodyString += "&pseudo=";
                bodyString += URLEncoder.encode(nickname, "UTF-8");
            }
            if(email != null && email.length() > 0)
            {
                bodyString += "&email=";
                bodyString += URLEncoder.encode(email, "UTF-8");
            }

            // The header comes from preferences. If no email or password is stored, the request
            // goes out without an Authorization header.
            HttpResponse response = callHttpWithPostBody(url, bodyString, getAuthorizationString(context));

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String jsonString = sb.toString();
            if(jsonString != null && jsonString.length() > 0)
            {
                returnObject = new JSONObject(jsonString);
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in editProfil() : " + e.getMessage());
        }

        return returnObject;
    }

    /**
     * Changes the password by sending its MD5 hash as the pwd query value, authorised with the
     * currently stored credentials.
     */
    public static JSONObject editPassword(Context context, String password)
    {
        JSONObject returnObject = null;

        try
        {
            String url = kURLBase;
            url += FLWebservices.kServicePassword;
            url += FLUtils.md5(password);

            HttpResponse response = callHttp(url, getAuthorizationString(context));

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String jsonString = sb.toString();
            if(jsonString != null && jsonString.length() > 0)
            {
                returnObject = new JSONObject(jsonString);
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in editPassword() : " + e.getMessage());
        }

        return returnObject;
    }

    /**
     * Posts a user report to kServiceLiveReport: the app id first, then an optional image, a
     * required title and content, and an optional position.
     */
    public static JSONObject liveReport(Context context, Bitmap image, String title, String content, Location location)
    {
        JSONObject returnObject = null;

        try {

            String url = kURLBase;
            url += kServiceLiveReport;

            String bodyString = "app=";
            bodyString += FLUtils.idApp;

            // The image is sent with the same '+' escaping as in editProfil, for the same
            // form-decoding reason.
            if(image != null)
            {
                bodyString += "&image=";
                bodyString += FLUtils.base64(image).replace("+", "%2B");
            }

            bodyString += "&title=";
            // title and content are required: a null value makes encode throw and the method
            // returns null.
            bodyString += URLEncoder.encode(title, "UTF-8");

            bodyString += "&content=";
            bodyString += URLEncoder.encode(content, "UTF-8");

            // Coordinates are decimal degrees in Java's default double formatting, e.g. longitude
            // 2.35 becomes "2.35". Without a Location both fields are left out.
            if(location != null)
            {
                bodyString += "&longitude=";
                bodyString += String.valueOf(location.getLongitude());

                bodyString += "&latitude=";
                bodyString += String.valueOf(location.getLatitude());
            }

            HttpResponse response = callHttpWithPostBody(url, bodyString, getAuthorizationString(context));

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String jsonString = sb.toString();
            if(jsonString != null && jsonString.length() > 0)
            {
                returnObject = new JSONObject(jsonString);
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in liveReport() : " + e.getMessage());
        }

        return returnObject;
    }

    /**
     * Removes the favourite for idAuthor, which is appended in decimal as the author query value.
     * The reply is handled exactly as in addFavoriteWithIdEditor.
     */
    public static JSONObject removeFavoriteWithIdEditor(Context context, int idAuthor)
    {
        JSONObject returnObject = null;

        try
        {
            String url = kURLBase;
            url += FLWebservices.kServiceFavoriteDel;
            url += String.valueOf(idAuthor);

            HttpResponse response = callHttp(url, getAuthorizationString(context));

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String jsonString = sb.toString();
            if(jsonString != null && jsonString.length() > 0)
            {
                returnObject = new JSONObject(jsonString);
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in removeFavoriteWithIdEditor() : " + e.getMessage());
        }

        return returnObject;
    }

    /**
     * Adds a favourite for idAuthor. It differs from removeFavoriteWithIdEditor only in the
     * service constant.
     */
    public static JSONObject addFavoriteWithIdEditor(Context context, int idAuthor)
    {
        JSONObject returnObject = null;

        try
        {
            String url = kURLBase;
            url += FLWebservices.kServiceFavoriteAdd;
            url += String.valueOf(idAuthor);

            HttpResponse response = callHttp(url, getAuthorizationString(context));

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String jsonString = sb.toString();
            if(jsonString != null && jsonString.length() > 0)
            {
                returnObject = new JSONObject(jsonString);
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in addFavoriteWithIdEditor() : " + e.getMessage());
        }

        return returnObject;
    }

    /**
     * Posts read statistics together with the app id and the device's ANDROID_ID as identifier,
     * and returns the parsed reply.
     */
    public static JSONObject sendReadings(Context context, String reads)
    {
        JSONObject returnObject = null;

        try {

            String url = kURLBase;
            url += kServiceReads;

            String bodyString = "app=";
            bodyString += FLUtils.idApp;

            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            bodyString += "&identifier=";
            // The same ANDROID_ID is also sent as udid by registerToPushNotificationWithToken, so
            // the server can link reads to a device registration.
            bodyString += android_id;

            bodyString += "&reads=";
            // reads is appended exactly as given, so any '&' or '=' inside it would be taken as a
            // field separator by the server's form parser.
            bodyString += reads;

            HttpResponse response = callHttpWithPostBody(url, bodyString, getAuthorizationString(context));

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            // print the response in chunks of maxLogSize characters
            String responseString = sb.toString();
            int maxLogSize = 1000;
            // Prints the reply in 1000-character slices. Example: length 2500 runs i = 0..2,
            // printing 0–1000, 1000–2000 and 2000–2500. At exactly 2000 a third empty slice prints
            // a blank line, and an empty reply prints one blank line.
            for(int i = 0; i <= responseString.length() / maxLogSize; i++) {
                int start = i * maxLogSize;
                int end = (i+1) * maxLogSize;
                end = end > responseString.length() ? responseString.length() : end;
                System.out.println(responseString.substring(start, end));
            }

            // Reads the same builder again, so the text parsed here is identical to what was just
            // printed.
            String jsonString = sb.toString();
            if(jsonString != null && jsonString.length() > 0)
            {
                returnObject = new JSONObject(jsonString);
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in sendReadings() : " + e.getMessage());
        }

        return returnObject;
    }

    /**
     * Asks the bit.ly API for a short form of url. Any failure, or any unexpected reply shape,
     * returns url unchanged.
     */
    public static String shorten(Context context, String url)
    {
        String shortUrl = url;
        try
        {
            String bitlyURL = kServiceBitLy + URLEncoder.encode(url, "utf-8");

            // Passing null skips the Authorization header, because the bit.ly request carries its
            // credentials in the query string.
            HttpResponse response = FLWebservices.callHttp(bitlyURL, null);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String jsonString = sb.toString();
            if(jsonString != null && jsonString.length() > 0)
            {
                JSONObject jsonObject = new JSONObject(jsonString);
                if(jsonObject.has("errorCode"))
                {
                    int errorCode = jsonObject.getInt("errorCode");
                    // Only errorCode 0 is treated as success. A missing errorCode key also falls
                    // back to the original URL.
                    if(errorCode == 0)
                    {
                        if(jsonObject.has("results") && jsonObject.get("results") instanceof JSONObject)
                        {
                            JSONObject results = jsonObject.getJSONObject("results");

                            JSONObject element = null;
                            results.keys();

                            // The results object is keyed by the original, unencoded long URL, so
                            // the lookup uses url as passed in rather than the encoded form sent
                            // in the request.
                            if(results.has(url) && results.get(url) instanceof JSONObject)
                            {
                                element = results.getJSONObject(url);
                                if(element.has("shortUrl"))
                                {
                                    shortUrl = element.getString("shortUrl");
                                }
                            }

                        }
                    }
                }
            }

        }
        catch(Exception e)
        {
            Log.v(TAG, "Error in shorten() : " + e.getMessage());
        }

        return shortUrl;
    }

    /**
     * Registers the device's push token with the back end and reports success. Any non-empty reply
     * counts as success, whatever its content.
     */
    public static boolean registerToPushNotificationWithToken(Context context, String token) {

        try
        {

            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if ( pInfo != null )
            {
                String versionName = pInfo.versionName;
            }

            System.out.println("[registerToPushNotificationWithToken] Connection...");

            //get package info
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);

            //device information
            String manufacturer = Build.MANUFACTURER;
            // Prefixes the model with the manufacturer unless it already starts with it. Example:
            // "Maker" and "X1" give "Maker X1", while a model of "Maker X1" stays as it is.
            String model = Build.MODEL;
            if (!model.startsWith(manufacturer))
            {
                model = manufacturer + " " + model;
            }

            String urlString = kURLBase;
            urlString += kServicePush + FLUtils.idApp;

            // The token is appended without encoding, unlike the device model further down.
            urlString += "&registration_id=" + token;
            urlString += "&udid=" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // CODENAME is "REL" on release builds, so this value names a preview branch only on
            // pre-release system images.
            urlString += "&os=" + android.os.Build.VERSION.CODENAME;
            // app_id
            urlString += "&app_id=" + FLUtils.idApp;

            // status
            urlString += "&status=";
            // The status reflects the user's push setting: "active" when enabled, otherwise
            // "uninstalled", which the server receives through this same registration call.
            if ( FLSettingsManager.pushNotification(context) )
                urlString += "active";
            else
                urlString += "uninstalled";

            // version
            urlString += "&appversion=" + pinfo.versionName;
            // device model
            model = URLEncoder.encode(model, "utf-8");
            // Encoding turns spaces into '+', e.g. "Maker X1" is sent as "Maker+X1".
            urlString += "&devicemodel=" + model;
            // device version
            urlString += "&deviceversion=" + android.os.Build.VERSION.RELEASE;
            // android
            urlString += "&android=1";

            System.out.println("url register " + urlString);

            // No Authorization header is sent. The registration is identified by the app id, udid
            // and token in the URL.
            HttpResponse response = FLWebservices.callHttp(urlString, null);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line = "";
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }

            String result = sb.toString();
            if(result != null && result.length() > 0)
            {
                return true;
            }
            else
            {
                System.out.println("[registerWithDeviceToken] Getting Response failed : ");
            }

        }
        catch(Exception e)
        {
            System.out.println("[registerWithDeviceToken] Exception = " + e.getMessage());
        }

        return false;
    }

    /**
     * Builds the Basic header value from the stored "email" and "RenlaLorPassword" preferences,
     * and returns "" unless both are non-empty. The stored password is used as is, with no hashing
     * here.
     */
    public static String getAuthorizationString(Context context)
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String login = mPrefs.getString("email", "");
        String password = mPrefs.getString("RenlaLorPassword", "");

        String authorizationString = "";
        if(login != null && login.length() > 0 && password != null && password.length() > 0)
        {
            String credentials = login + ":" + password;
            // Example: email "a@b" and password "p" give "Basic " followed by the NO_WRAP Base64
            // of the bytes of "a@b:p" in the platform's default charset.
            authorizationString = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        }

        return authorizationString;
    }

    /**
     * Sends body as a UTF-8 form POST with 10-second connect and read timeouts, using a new client
     * for each call. Errors are printed and rethrown, so each calling service method logs them and
     * returns null.
     */
    public static HttpResponse callHttpWithPostBody(String url, String body, String authorizationString) throws UnsupportedEncodingException, IOException, ClientProtocolException
    {
        HttpResponse response = null;

        try
        {
            HttpClient httpClient = new DefaultHttpClient();

            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 10000;

            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 10000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpPost httpPost = new HttpPost(url);
            // The timeouts are attached to this request's parameters, because the client above was
            // created without any.
            httpPost.setParams(httpParameters);
            StringEntity strEntity = new StringEntity(body, "UTF-8");

            httpPost.setEntity(strEntity);

            // A null or empty authorizationString means no header is sent, which is how callers
            // without stored credentials send the request.
            if(authorizationString != null && authorizationString.length() > 0)
            {
                httpPost.setHeader("Authorization", authorizationString);
            }

            // Declares the body as form fields so the server splits it on '&' and '='. This is the
            // reason for the encoding done in each method that builds a body.
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

            response = httpClient.execute(httpPost);
        }
        catch(Exception e)
        {
            System.out.println(e.getMessage());
            throw e;
        }

        return response;
    }

    /**
     * Runs a GET with the same 10-second timeouts as callHttpWithPostBody and no header when
     * authorizationString is null or empty. The caller reads and consumes the response entity.
     */
    public static HttpResponse callHttp(String url, String authorizationString) throws UnsupportedEncodingException, IOException, ClientProtocolException
    {
        HttpGet httpget = new HttpGet(url);
        if(authorizationString != null && authorizationString.length() > 0)
        {
            httpget.setHeader("Authorization", authorizationString);
        }

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = 10000;

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        // Here the timeouts go to the client rather than to the request, which gives the same
        // limits as the POST path.
        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        return httpclient.execute(httpget);
    }

}
