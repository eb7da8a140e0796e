/*
 * Wraps account handling: authenticate, recover, register and resendEmail call the remote JSON
 * server and return the integer "code" from its reply, which the constants name and resultToString
 * turns into a user message. Local account state lives in Prefs under the keys email, password,
 * externalId, server_sync_time and time_last_sync. setAccount and clearAccount write those keys,
 * and the is* checks read them. A failure while reading a reply is folded into
 * INTERNAL_SERVER_ERROR, with its stack trace kept by saveError.
 */
package com.lanmeria.bible.model;

import android.util.Log;

import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class User {
    
    private static final String EMAIL_PATTERN = "^[-a-z0-9!#$%&'*+/=?^_`{|}~.]+@([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9]([a-z0-9-]*[a-z0-9])?$";
    public static final String invalid_credentials = "Invalid credentials";

    /**
     * These values match HTTP status numbers and are compared against the "code" field of server
     * replies; resultToString maps each to text.
     */
    public static final int SUCCESS = 200;
    public static final int FAIL = 400;
    public static final int INCORRECT_LOGIN = 401;
    public static final int ALREADY_REGISTERED = 409;
    public static final int INVALID_DOMAIN = 410;
    public static final int NOT_ACTIVATED = 423;
    public static final int INTERNAL_SERVER_ERROR = 500;
    
    /**
     * Posts email, password and the app prefix to /authenticate and returns the reply's code;
     * unlike register, it leaves the stored account prefs untouched.
     */
    public static int authenticate(String email, String password){
        int code = 500;
        
        List<PostParameter> postData = new ArrayList<PostParameter>();
        postData.add(new PostParameter("email", email));
        postData.add(new PostParameter("password", password));
        postData.add(new PostParameter("prefix", AppSingleton.getPrefix()));
        
        JSONObject json = (JSONObject) Http.postParameters(AppSingleton.REMOTE_JSON_SERVER_URL + "/authenticate?key=YOUR_API_KEY&version=7", postData);
        
        // A null reply or a reply without an integer "code" throws here; the catch turns either
        // into INTERNAL_SERVER_ERROR and stores the trace, so callers get either the server's code
        // or 500.
        try {
            code = json.getInt("code");
        }catch(Exception e){
            Log.d("BibleApp", "Error getting return from login");
            code = INTERNAL_SERVER_ERROR;
            saveError(e);
        }

        return code;
    }
    
    /**
     * Removes current user information from local storage.
     */
    public static void clearAccount() {
        // Nulls the credentials and sync time, zeroes time_last_sync so isVerified turns false,
        // and stamps show_sync_counter with the current time in milliseconds.
        Prefs.stringSet("email", null);
        Prefs.stringSet("password", null);
        Prefs.stringSet("externalId", null);
        Prefs.stringSet("server_sync_time", null);
        Prefs.longSet("time_last_sync", 0);
        Prefs.longSet("show_sync_counter", System.currentTimeMillis());
    }

    /**
     * Determines if an email together with a password or external id is saved locally (verified or not)
     * @return true on email being saved
     */
    public static boolean isEmailSaved() {
        String email = Prefs.stringGet("email");
        String password = Prefs.stringGet("password");
        String externalId = Prefs.stringGet("externalId");
        
        // Email must be non-empty and at least one of password or externalId non-empty; for
        // example, an email with only an externalId still counts as saved.
        return ((email != null && email.length() > 0) && ((password != null && password.length() > 0) || (externalId != null && externalId.length() > 0)));
    }
    
    /**
     * True for an account saved with an external id, whatever the password; it uses the same
     * non-empty checks as isEmailSaved.
     */
    public static boolean isFacebookUser() {
        String email = Prefs.stringGet("email");
        String externalId = Prefs.stringGet("externalId");
        
        return (email != null && email.length() > 0 && externalId !=null && externalId.length()>0);
    }
    
    public static boolean isVerified() {
        // Both setAccount and clearAccount reset time_last_sync to 0, so a newly stored account
        // reads as unverified until a positive time is written under that key.
        return Prefs.longGet("time_last_sync") > 0;
    }
    
    /**
     * Posts only the email to /recover and returns the reply code, or INTERNAL_SERVER_ERROR when
     * no code can be read.
     */
    public static int recover(String email){
        int code = 500;

        List<PostParameter> postData = new ArrayList<PostParameter>();
        postData.add(new PostParameter("email", email));
        JSONObject json = (JSONObject) Http.postParameters(AppSingleton.REMOTE_JSON_SERVER_URL + "/recover?key=YOUR_API_KEY&version=7",
                postData);
        try {
            code = json.getInt("code");
        } catch (Exception e) {
            Log.d("BibleApp", "Error getting return from recover");
            code = INTERNAL_SERVER_ERROR;
            saveError(e);
        }

        return code;
    }
    
    /**
     * Register this user
     * 
     * @param email     the email to register
     * @param password  the password to register 
     * @param externalId the externalId for FB
     * @return int Error code
     */
    public static int register(String email, String password, String first, String last, String externalId) {
        int code = 500;

        List<PostParameter> postData = new ArrayList<PostParameter>();
        postData.add(new PostParameter("email", email));
        postData.add(new PostParameter("prefix", AppSingleton.getPrefix()));
        postData.add(new PostParameter("password", password));
        postData.add(new PostParameter("externalId", externalId));
        // Names are sent only when non-empty, while email, prefix, password and externalId are
        // always included.
        if (first != null && first.length() > 0) {
            postData.add(new PostParameter("first", first));
        }
        if (last != null && last.length() > 0) {
            postData.add(new PostParameter("last", last));
        }
        JSONObject json = (JSONObject) Http.postParameters(AppSingleton.REMOTE_JSON_SERVER_URL + "/register?key=YOUR_API_KEY&version=7", postData);
        try {
            code = json.getInt("code");

            if (code == SUCCESS) {
                // On success the account is stored with the email taken from the reply's "message"
                // field rather than the argument. Through setAccount, this also resets sync state
                // and licenses_checked.
                setAccount(json.get("message").toString(), password, externalId);
            } 
        } catch (Exception e) {
            Log.d("BibleApp", "Error getting info from server.");
            code = INTERNAL_SERVER_ERROR;
            saveError(e);
        }
        
        return code;
    }

    /**
     * Unlike the other calls, this uses a GET with the email placed directly in the query string,
     * then reads the code the same way.
     */
    public static int resendEmail(String email) {
        int code = 500;

        JSONObject json = (JSONObject) Http.getJSON(AppSingleton.REMOTE_JSON_SERVER_URL + "/resend?key=YOUR_API_KEY&version=7&email=" + email);

        try {
            code = json.getInt("code");
        } catch (Exception e) {
            Log.d("BibleApp", "Error getting return from resend");
            code = INTERNAL_SERVER_ERROR;
            saveError(e);
        }

        return code;
    }

    /**
     * Keeps only the latest trace: each call overwrites the dbgmsg pref with the full printed
     * stack trace.
     */
    public static void saveError(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        Prefs.stringSet("dbgmsg", sw.toString());
    }

    /**
     * Storing an account also clears server_sync_time, zeroes time_last_sync and sets
     * licenses_checked to false, so the new account starts unsynced with its licenses unchecked.
     */
    public static void setAccount(String email, String password, String externalId) {
        Prefs.stringSet("email", email);
        Prefs.stringSet("password", password);
        Prefs.stringSet("externalId", externalId);
        Prefs.stringSet("server_sync_time", null);
        Prefs.longSet("time_last_sync", 0);
        Prefs.boolSet("licenses_checked", false);
    }
    
    /**
     * Compiles EMAIL_PATTERN on each call and requires the whole string to match; a null address
     * throws from matcher.
     */
    public static boolean validEmail(String aEmailAddress) {
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(aEmailAddress);
        return matcher.matches();
    }

    /**
     * Codes other than the seven listed give "Unknown"; 423 tells the user to look for the
     * activation email.
     */
    public static String resultToString(int code) {
        String result = "Unknown";
        switch (code) {
        case 200:
            result = "Ok";
            break;
        case 401:
            result = "Check your email and password and try again.";
            break;
        case 400:
            result = "Email associated with different account!";
            break;
        case 410:
            result = "Invalid email address.  Check your email address and try again.";
            break;
        case 409:
            result = "There's already an account with that email. Try signing in or use the Reset Password link on the sign in page.";
            break;
        case 423:
            result = "You have an account, but it's not activated yet. Look for the email we sent you when you signed up. If you can't find the email, contact help@app.example.";
            break;
        case 500:
            result = "Sorry, server error. Try again later.";
            break;
        }
        return result;
    }
}
