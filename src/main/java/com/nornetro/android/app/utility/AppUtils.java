/*
 * Static helpers that read values from the default shared preferences, report the installed app's
 * version with hardcoded fallbacks, check connectivity through the context held by AppHelper, and
 * download a URL's body as text. fetch wraps the private readUrl so that no exception escapes and
 * returns a Pair of the caught exception and the body. toUrl and fetch chain naturally, and
 * isResponseNotOk inspects the text fetch returns.
 */
package com.nornetro.android.app.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;

import com.nornetro.android.app.AppHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AppUtils {

    public static boolean getBooleanPref(Context context, String key, boolean dfault) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, dfault);
    }

    public static String getStringPref(Context context, String key, String dfault) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, dfault);
    }

    public static int getIntPref(Context context, String key, int dfault) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, dfault);
    }

    /**
     * Returns the package's versionName, or the fallback literal when the package info is null or
     * the lookup throws.
     */
    public static String getVersionName(Context context) {

        String version = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo != null ? packageInfo.versionName : "2.9.2";

        } catch (Exception e) {
            e.printStackTrace();
            version = "2.9.2";
        }
        return version;
    }

    public static int getVersionCode(Context context) {
        // Kept as the result when the lookup throws or yields no package info.
        int version = 29;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            if (packageInfo != null)
                version = packageInfo.versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    public static boolean isNetworkAvailable() {
        Context context = AppHelper.getInstance().getContext();

        // Returns false when AppHelper holds no context; otherwise true only when an active
        // network exists and reports connected.
        if (context == null)
            return false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Never throws. Any failure inside readUrl becomes the first element with a null body. An
     * empty body also yields a null second element, but with a null exception, so callers must
     * test the body rather than the exception. A null URL, for example from toUrl, fails inside
     * readUrl and comes back as the exception.
     */
    public static Pair<Exception, String> fetch(URL url) {

        String response = null;
        Exception e = null;
        try {
            response = readUrl(url);
        } catch (Exception ee) {
            response = null;
            e = ee;
        }

        return (response == null || "".equals(response)) ? new Pair<Exception, String>(e, null)
                : new Pair<Exception, String>(null, response);
    }

    private static String readUrl(URL url) throws Exception {
        BufferedReader in = null;
        StringBuilder data = null;

        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        // Read timeout of 30 * 1000 ms, i.e. 30 seconds; no connect timeout is set here.
        httpUrlConnection.setReadTimeout(30 * 1000);

        int statusCode = httpUrlConnection.getResponseCode();

        // HTTP 200 proceeds to reading; each listed code disconnects and throws with the code in
        // its message. Codes not listed, such as 201 or 401, fall through and are read like 200.
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                break;

            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_BAD_METHOD:
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            case HttpURLConnection.HTTP_CONFLICT:
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
            case HttpURLConnection.HTTP_BAD_GATEWAY:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                httpUrlConnection.disconnect();
                throw new Exception("Response Status: " + statusCode);
        }

        try {
            BufferedInputStream bistr = new BufferedInputStream(httpUrlConnection.getInputStream());

            in = new BufferedReader(new InputStreamReader(bistr, "UTF-8"));
            String line;
            data = new StringBuilder();
            // readLine strips line terminators, so lines are joined with nothing between them:
            // "a\nb" becomes "ab".
            while ((line = in.readLine()) != null) {
                data.append(line);
            }

            in.close();
        } finally {
            // Runs whether reading succeeds or throws, so the connection is released on both
            // paths.
            httpUrlConnection.disconnect();
        }
        return (data == null) ? "" : data.toString();
    }

    /**
     * Yields null for a malformed spec after printing the stack trace.
     */
    public static URL toUrl(String spec) {
        try {
            return new URL(spec);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isResponseNotOk(String get) {
        // The offset 6 is the length of "<body>", so the text runs from after the last "<body>" to
        // the first "</body>". For "<html><body>notok</body></html>" this is "notok", which
        // matches case-insensitively. Surrounding spaces are not trimmed. Without both tags,
        // substring(5, -1) throws StringIndexOutOfBoundsException.
        String response = get.substring(get.lastIndexOf("<body>") + 6, get.indexOf("</body>"));
        return "NOTOK".equalsIgnoreCase(response);
    }
}
