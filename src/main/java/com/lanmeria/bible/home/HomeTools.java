/*
 * Builds daily card JSON from local data files. createOTDCard reads home.json from the storage
 * path and picks the entry whose id matches the requested type (1 or 2). It loads that entry's
 * data file, fetching and saving it first when it is absent, then maps a calendar day to a row and
 * copies the row's fields into a new object. Callers pass a cache map, so each file is parsed once
 * per map. Saved cards are identified by an int that packs the type, year and data index.
 */
package com.lanmeria.bible.home;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.util.Dates;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HomeTools {
    public static final int SAVED_VOLUME_ID = 7000;

    /**
     * Returns an object with one "date" field, formatted in US English as weekday, month and day
     * for the given year, or null on failure.
     */
    static JSONObject createDateCard(int year, int day_of_year) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.DAY_OF_YEAR, day_of_year);
            SimpleDateFormat df = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
            JSONObject date = new JSONObject();
            date.put("date", df.format(cal.getTime()));
            return date;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks a card up by its calendar day of the year.
     */
    static JSONObject createOTDCard(int year, int day_of_year, int type, HashMap<String, JSONObject> data_cache) {
        return createOTDCard(year, day_of_year, type, data_cache, false);
    }


    /**
     * Looks a card up by its stored data-array index, as packed into a saved item id.
     */
    static JSONObject createOTDCardWithIndex(int year, int day_of_year, int type, HashMap<String, JSONObject> data_cache) {
        return createOTDCard(year, day_of_year, type, data_cache, true);
    }


    /**
     * Returns null when no entry matches the type, or when reading, fetching or parsing fails.
     * After the mode branch, day holds the calendar day and day_of_year holds the data-array
     * index. The calendar day drives special-day lookups and placeholders, and the index picks the
     * default row and goes into itemId.
     */
    private static JSONObject createOTDCard(int year, int day_of_year, int type, HashMap<String, JSONObject> data_cache, boolean use_saved_year_and_day) {
        try {
            JSONObject home = null;
            if ( data_cache.containsKey("home.json") )
                home = data_cache.get("home.json");
            else {
                File file = new File(Prefs.stringGet("storagePath"), "home.json");
                Object json = new JSONTokener( AppSingleton.readFile(file) ).nextValue();
                home = (JSONObject) json;
                data_cache.put("home.json", home);
            }

            int index;
            JSONArray cards = home.getJSONArray("cards");
            for ( int i=0; i < cards.length(); i++ ) {
                JSONObject card = cards.getJSONObject(i);
                int cid = card.getInt("id");
                if ( cid == 1 || cid == 2 ) {
                    if ( cid == type ) {
                        String data_url = card.getString("data-url");
                        // The URL may contain a placeholder such as {{year}}, so each year can get
                        // its own data file and cache entry.
                        data_url = expandString(data_url, year, 0);

                        JSONObject data = null;
                        if ( data_cache.containsKey(data_url) )
                            data = data_cache.get(data_url);
                        else {
                            File file = new File(Prefs.stringGet("storagePath"), data_url);
                            // A missing data file is fetched from the remote home path and written
                            // to storage, so later reads use the local copy.
                            if ( !file.exists() ) {
                                Object json = Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/home/" + data_url);
                                if ( json != null ) {
                                    FileWriter fstream = new FileWriter(file);
                                    BufferedWriter out = new BufferedWriter(fstream);
                                    out.write(json.toString());
                                    out.flush();
                                    out.close();
                                    fstream.close();
                                }
                            }

                            Object json = new JSONTokener( AppSingleton.readFile(file) ).nextValue();
                            data = (JSONObject) json;
                            data_cache.put(data_url, data);
                        }

                        JSONArray subtypes;
                        int day = day_of_year;
                        if (use_saved_year_and_day) {
                            // In index mode, the stored index is converted back to the calendar
                            // day for this year's leap state.
                            day = getDayForIndex(day_of_year, data.getJSONArray("data").length(), Dates.isLeapYear(year));
                        } else {
                            // In day mode, the calendar day becomes the array index, and
                            // day_of_year is reused to hold it.
                            index = getIndexForDay(day_of_year, data.getJSONArray("data").length(), Dates.isLeapYear(year));
                            day_of_year = index;
                        }

                        // A special-day row for the calendar day, when present, overrides the
                        // regular indexed row.
                        JSONArray data_info = getDataSpecialDay(data, day);
                        if ( data_info == null )
                            data_info = data.getJSONArray("data").getJSONArray(day_of_year);

                        JSONObject card_info = new JSONObject();
                        card_info.put("itemId", getCompletedItemId(cid,  year, day_of_year));
                        card_info.put("dayOfYear", day);
                        card_info.put("year", year);
                        card_info.put("typeId", cid);
                        subtypes = data.getJSONArray("types");
                        JSONArray st = null;
                        int dx = 0;
                        // With several subtype lists, the row's first element selects the list and
                        // the field values start at position 1 (dx). With a single list, the
                        // fields start at 0.
                        if ( subtypes.length() > 1) {
                            index = data_info.getInt(0);
                            st = subtypes.getJSONArray(index);
                            dx = 1;
                        }
                        else
                            st = subtypes.getJSONArray(0);

                        // Each subtype field j maps to row element j + dx. A volume-resource pair
                        // becomes volumeId and resourceId, a commands string is expanded and then
                        // parsed as a JSON array, and any other type is copied as a string under
                        // its name.
                        for ( int j=0; j < st.length(); j++ ) {
                            String pname = st.getJSONObject(j).getString("name");
                            String ptype = st.getJSONObject(j).getString("type");
                            switch (ptype) {
                                case "volume-resource":
                                    JSONArray vr = data_info.getJSONArray(j+dx);
                                    card_info.put("volumeId", vr.getInt(0));
                                    card_info.put("resourceId", vr.getInt(1));
                                    break;

                                case "commands":
                                    JSONObject shared = null;
                                    if ( data.has("shared") )
                                        shared = data.getJSONObject("shared");
                                    String expr = evaluateExpressionInString(data_info.getString(j+dx), year, day, null, null, shared);
                                    JSONArray jvalue = (JSONArray) new JSONTokener(expr).nextValue();
                                    card_info.put(pname, jvalue);
                                    break;

                                default:
                                    card_info.put(pname, data_info.getString(j+dx));
                            }
                        }
                        return card_info;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Placeholders are resolved with no data fields or shared object, so only the year, date and
     * subtype expressions yield text.
     */
    static String expandString(String expr, int year, int day_of_year) {
        expr = evaluateExpressionInString(expr, year, day_of_year, null, null, null);
        return expr;
    }

    /**
     * Looks first in "<country>-specials", using the default locale's lowercase country code (for
     * example "us-specials"), and falls back to "specials". Returns the row keyed by the day
     * number as a string, or null.
     */
    private static JSONArray getDataSpecialDay(JSONObject data, int day) throws JSONException {
        String locale = String.format("%s-specials", Locale.getDefault().getCountry().toLowerCase());
        if ( !data.has(locale) )
            locale = "specials";
        if ( data.has(locale) ) {
            JSONObject info = data.getJSONObject(locale);
            String key = Integer.toString(day);
            if ( info.has( key ) )
                return info.getJSONArray(key);
        }
        return null;
    }

    /**
     * Resolves one placeholder body. "data.<name>" finds the named field in data_infos and formats
     * the value at the same index by that field's type. "shared.<key>" needs a two-element [type,
     * value] array. year, date and subtype are keywords matched without regard to case. Any
     * unknown or failing expression gives an empty string.
     */
    private static String evaluateExpression(String expr, int year, int day_of_year, JSONArray data_infos, JSONArray data_values, JSONObject shared) {
        int index;
        try {
            if (expr.startsWith("data.")) {
                expr = expr.substring(5);
                index = getIndexDataInfoWithName(expr, data_infos);
                if (index > -1 && index < data_values.length()) {
                    JSONObject obj = data_infos.getJSONObject(index);
                    String type = data_values.getString(index);
                    return evaluateStringWithType(obj.getString("type"), type);
                } else
                    return "";
            } else if (expr.startsWith("shared.")) {
                expr = expr.substring(7);
                if (shared.has(expr)) {
                    JSONArray obj = shared.getJSONArray(expr);
                    if (obj.length() == 2) {
                        return evaluateStringWithType(obj.getString(0), obj.getString(1));
                    }
                }
                return "";
            } else if (expr.equalsIgnoreCase("year"))
                return Integer.toString(year);
            else if (expr.equalsIgnoreCase("date"))
                return dateString(year, day_of_year);
            else if (expr.equalsIgnoreCase("subtype")) {
                return "general";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Formats in the default locale's long date style, unlike the fixed US pattern in
     * createDateCard.
     */
    private static String dateString(int year, int day_of_year) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.DAY_OF_YEAR, day_of_year);

        DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.LONG);
        return df.format(cal.getTime());
    }

    /**
     * Returns the first name match, ignoring case, or -1 when nothing matches or the array cannot
     * be read.
     */
    private static int getIndexDataInfoWithName(String name, JSONArray data_infos) {
        try {
            for (int i = 0; i < data_infos.length(); i++) {
                JSONObject obj = data_infos.getJSONObject(i);
                if (obj.has("name") && obj.getString("name").equalsIgnoreCase(name))
                    return i;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reference values gain an "xref:" prefix and volume-resource values a "vr:" prefix. The other
     * listed types pass through unchanged, and unknown types give an empty string.
     */
    private static String evaluateStringWithType(String type, String expr) {
        if ( type.equalsIgnoreCase("reference") )
            return "xref:" + expr;

        if ( type.equalsIgnoreCase("image-name") )
            return expr;

        if ( type.equalsIgnoreCase("url") )
            return expr;

        if ( type.equalsIgnoreCase("string") ||
             type.equalsIgnoreCase("html-string") )
            return expr;

        if ( type.equalsIgnoreCase("volume-resource") )
            return "vr:" + expr;

        if ( type.equalsIgnoreCase("commands") )
            return expr;

        return "";
    }

    /**
     * Only the first {{ and the first }} are used. Example with year 7: "file-{{year}}.json"
     * evaluates "year" to "7", replacing gives "file-{{7}}.json", and stripping the braces gives
     * "file-7.json".
     */
    private static String evaluateExpressionInString(String expr, int year, int day_of_year, JSONArray data_infos, JSONArray data_values, JSONObject shared) {
        int i = expr.indexOf("{{");
        int j = expr.indexOf("}}");
        boolean doMatch = i == 0 && expr.length() == j;

        if ( i >= 0 && j > 0 ) {
            String eval = expr.substring(i + 2, j);
            String exprEval = evaluateExpression(eval, year, day_of_year, data_infos, data_values, shared);
            expr = doMatch ? exprEval : expr.replace(eval, exprEval).replace("{{", "").replace("}}", "");
        }
        return expr;
    }

    /**
     * Rewrites each element of info in place and returns the same array.
     */
    static JSONArray evaluateExpressionsInArray(JSONArray info, int year, int day_of_year, JSONArray data_infos, JSONArray data_values, JSONObject shared) {
        try {
            for ( int i=0; i < info.length(); i++ ) {
                String s = info.getString(i);
                info.put(i, evaluateExpressionInString(s, year, day_of_year, data_infos, data_values, shared));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static JSONObject getDOTD() {
       return getTodaysCard(2);
    }

    public static JSONObject getVOTD() {
        return getTodaysCard(1);
    }

    /**
     * A fresh cache is used, so each call reads home.json and the data file again.
     */
    private static JSONObject getTodaysCard(int typeId) {
        HashMap<String, JSONObject> data_cache = new HashMap<>();
        return createOTDCard(Dates.getYear(), Dates.getDayOfYear(), typeId, data_cache);
    }
    
    // Packs type (8 bits), year (12 bits) and day index (9 bits) into one id
    private static int getCompletedItemId(int typeId, int year, int day_of_year) {
        // Each part is clamped into its own field so it cannot spill into the next. For example,
        // type 2, year 7 and index 5 give 4194304 + 3584 + 5 = 4197893.
        typeId = Math.max(0, Math.min(255, typeId));
        year = Math.max(0, Math.min(4095, year));
        day_of_year = Math.max(0, Math.min(511, day_of_year));
        return typeId << 21 | year << 9 | day_of_year;
    }

    /**
     * The three getters reverse getCompletedItemId. The low 9 bits hold the index, bits 9 to 20
     * hold the year and bits 21 to 28 hold the type.
     */
    static int getCardDayOfYear(int id) {
        return id & 0x01ff;
    }

    static int getCardTypeId(int id) {
        return (id & 0x1fe00000) >> 21;
    }

    static int getCardYear(int id) {
        return (id & 0x1ffe00) >> 9;
    }


    /**
     * Turns a data-array index back into a 1-based calendar day, capping the index at 365. Past
     * day 59, it adds one when a leap year reads a 365-row array and subtracts one when a common
     * year reads a 366-row array. For example, index 60 in a leap year with 365 rows gives 62.
     */
    static int getDayForIndex(int day, int array_size, boolean isLeapYear) {
        if (day > 365)
            day = 365;
        day++;
        if ( day > 59) {
            if (isLeapYear && array_size == 365)
                day++;
            else if (!isLeapYear && array_size == 366)
                day--;
        }
        return day;
    }

    /**
     * Reverses getDayForIndex: day 1 maps to index 0, and zero or negative days map to 0, with the
     * same adjustment past day 59. Example: day 61 of a common year against 366 rows gives 60 + 1
     * = 61, which getDayForIndex maps back to day 61. Indexes past the array wrap by modulo.
     */
    static int getIndexForDay(int day_of_year, int array_size, boolean isLeapYear) {
        int index = day_of_year > 0 ? day_of_year-1 : 0;
        if ( day_of_year > 59) {
            if (isLeapYear && array_size == 365)
                index--;
            else if (!isLeapYear && array_size == 366)
                index++;
        }
        if (index >= array_size && array_size > 0)
            index = index % array_size;
        return index;
    }
}
