/*
 * Static helpers for a small template language. They read booleans and numbers from strings,
 * expand placeholders in text, resolve dotted data paths against the app's data stores, split
 * strings on tokens, measure date differences, parse index ranges and read assets.
 * expandTemplateWith picks one of two syntaxes. Text with "|~ … ~|" markers goes through
 * expandPipeTokens, resolveMarkers and resolveDelimited, where ExpressionEvaluator evaluates each
 * span. Otherwise whitespace-separated "${…}" tokens go through applyPlaceholder to resolveValue.
 * resolveValue dispatches on the prefix before the first dot, and it may delete expired records
 * from DataManager stores as a side effect of a read.
 */
package com.quaridor.ccmd.data.tools;

import app.data.DataManager;
import app.data.ConfigManager;
import app.data.JsonData;
import app.data.ContentManager;
import app.data.VariableStore;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.quaridor.ccmd.application.CcmdApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.format.FormatSource;
import app.format.Logger;

import app.text.StringDecoder;

import stream.StreamUtil;

@SuppressWarnings("WeakerAccess")
public abstract class TemplateUtils {

    /**
     * Tag passed to Logger when URL encoding fails.
     */
    private static final String logTag = "a";

    /**
     * Wrapping the input in commas makes only whole list entries match: "Yes" becomes ",yes," and
     * is found, while "ye" or "" are not. A null input throws from toLowerCase.
     */
    public static boolean isTrue(String input) {
        return ",true,yes,on,+,".indexOf("," + input.toLowerCase() + ",") > -1;
    }

    public static boolean isFalse(String input) {
        return ",false,no,off,-,".indexOf("," + input.toLowerCase() + ",") > -1;
    }

    /**
     * Empty or null input returns false before parsing. Parse failures print the stack trace and
     * also return false.
     */
    public static boolean isFloat(String input) {
        if (TextUtils.isEmpty(input))
            return false;

        try {
            Float.parseFloat(input);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null input makes parseLong throw, which is caught and reported as false.
     */
    public static boolean isLong(String input) {
        try {
            Long.parseLong(input);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int toInt(String input, int defaultValue) {
        try {
            return Integer.parseInt(input);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Double.MAX_VALUE serves as the "not parsed" sentinel, so a string that parses to exactly
     * that value also counts as non-numeric.
     */
    public static boolean isNumeric(String input) {
        return (toDouble(input, Double.MAX_VALUE) != Double.MAX_VALUE);
    }

    /**
     * A null needle yields false, because String.equals(null) is false.
     */
    public static boolean containsItem(String[] haystack, String needle) {
        if (haystack == null) return false;

        for (String s : haystack) {
            if (s.equals(needle))
                return true;
        }

        return false;
    }

    public static int indexOfItem(String[] haystack, String needle) {
        if (haystack == null) return -1;

        for (int i = 0; i < haystack.length; i++) {
            if (haystack[i].equals(needle))
                return i;
        }

        return -1;
    }

    /**
     * Removes every single and double quote anywhere in the string, not only at the ends.
     */
    public static String stripQuotes(String input) {
        return input.replace("'", "").replace("\"", "");
    }

    /**
     * Lowercasing lets isTrue and isFalse match words like "YES". So "'abc", "12" and "On" count
     * as literals, while "Local.name" does not.
     */
    public static boolean isLiteral(String input) {
        String normalized = input.trim().toLowerCase();

        // Quoted strings and numeric values should always be literals
        return normalized.startsWith("'") || normalized.startsWith("\"") || isNumeric(normalized) || isTrue(normalized) || isFalse(normalized);
    }

    /**
     * Boolean words come back trimmed and lowercased, for example " YES " gives "yes". Anything
     * else keeps its spacing and loses all quotes, so "'Hi'" gives "Hi".
     */
    public static String normalizeValue(String input) {
        String str = input.trim().toLowerCase();

        return isTrue(str) || isFalse(str) ? str : stripQuotes(input);
    }

    /**
     * Checks run in order: boolean words, then the empty string, then the integer sign. "5" gives
     * true and "-2" gives false. "0" and non-integers such as "abc" both yield 0 from toInt and so
     * return defaultValue.
     */
    public static boolean toBoolean(String input, boolean defaultValue) {
        if (isTrue(input)) return true;
        if (isFalse(input)) return false;
        if (input.equalsIgnoreCase("")) return defaultValue;
        int number = toInt(input, 0);
        return number == 0 ? defaultValue : number > 0;
    }

    public static double toDouble(String input, double defaultValue) {
        try {
            return Double.parseDouble(input);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String integerToString(Integer n) {
        return n.toString();
    }

    /**
     * Shows up to seven fraction digits with trailing zeros dropped and no grouping: 2.50 gives
     * "2.5" and 3.0 gives "3". The decimal separator follows the default locale.
     */
    public static String formatDouble(Double d){
        String string = "";
        DecimalFormat df = new DecimalFormat("#######.#######");
        string = df.format(d);
        return string;
    }

    public static String booleanToString(boolean b) {
        return b? "true":"false";
    }

    public static String expandTemplate(String input) {
        return expandTemplateWith(input, null);
    }

    public static String parseExpression(String input) {
        return expandTemplate(input);
    }

    public static String parseExpression(String input, JsonData instance) {
        return expandTemplateWith(input, instance);
    }

    public static String resolve(String input, JsonData instance) {
        return expandTemplateWith(input, instance);
    }

    /**
     * If "|~" appears anywhere, the whole string takes the marker path. Any "${…}" outside the
     * markers is then left as written.
     */
    public static String expandTemplateWith(String input, JsonData instance) {
        if (input.contains("|~")) return expandPipeTokens(input, instance);
        return expandDollarTokens(input, instance);
    }

    /**
     * Each whitespace-separated token is expanded on its own, and every occurrence of it in the
     * working string is replaced. A placeholder containing a space is split into pieces that lack
     * a matching brace, so it stays unexpanded.
     */
    private static String expandDollarTokens(String input, JsonData instance) {
        if (!input.contains("${"))
            return input;

        String ret = input.trim();
        String[] tokens = ret.split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            String s = tokens[i];
            ret = ret.replace(s, applyPlaceholder(s, instance));
        }
        return ret;
    }

    /**
     * Each "${" pushes the index just after it, and a following '}' pops the most recent start, so
     * pairs close innermost first. Only contents with a dot are resolved. Text after the brace may
     * carry one suffix, which is consumed with the placeholder. Example: "${Local.name}.TOUPPER,"
     * with name "ann" becomes "ANN,".
     */
    private static String applyPlaceholder(String token, JsonData instance) {
        String ret = token;
        Stack<Integer> stack = new Stack<>();
        int endPos = -1;

        for (int i = 0; i < token.length(); i++) {
            // Requires at least one character after "${", so a "${" at the token's end is not
            // pushed. The i++ skips the '{'.
            if (i < token.length() - 2 && token.charAt(i) == '$' && token.charAt(i + 1) == '{') {
                stack.push(i + 2);
                i++;
            } else if (token.charAt(i) == '}' && stack.size() > 0) {
                // a '}' before any open "${" closes nothing
                endPos = i;
            }
            if (stack.size() > 0 && endPos != -1) {
                int start = stack.pop();
                String value = token.substring(start, endPos);
                String extras = "";
                if (endPos + 1 < token.length()) {
                    extras = token.substring(endPos + 1);
                }

                if (value.contains(".")) {
                    // contains data path
                    String expanded = resolveValue(value, instance);
                    String wholeExpanded = "${" + value + "}";
                    if (extras.startsWith(".TOLOWER")) {
                        ret = ret.replace(wholeExpanded + ".TOLOWER", expanded.toLowerCase());
                    } else if (extras.startsWith(".TOUPPER")) {
                        ret = ret.replace(wholeExpanded + ".TOUPPER", expanded.toUpperCase());
                    } else if (extras.startsWith(".STRINGLENGTH")) {
                        int length = expanded.length();
                        ret = ret.replace(wholeExpanded + ".STRINGLENGTH", "" + length);
                    } else if (extras.startsWith(".COUNT")) {
                        // .COUNT adds no transform; the suffix is simply removed along with the
                        // placeholder.
                        ret = ret.replace(wholeExpanded + ".COUNT", expanded);
                    } else if (extras.startsWith(".FORMAT_")) {
                        String format = "";
                        // The first format name found after ".FORMAT_" wins, so the list order
                        // decides between names that share a prefix. With no match, only the
                        // placeholder is replaced and the suffix text stays.
                        for (FormatSource source : (List<FormatSource>) FormatSource.getFormats()) {
                            if (extras.contains(".FORMAT_" + source.getName())) {
                                format = source.getName();
                                break;
                            }
                        }
                        if (!TextUtils.isEmpty(format)) {
                            FormatSource formatSource = new FormatSource(format);
                            ret = ret.replace(wholeExpanded + ".FORMAT_" + format, formatSource.format(expanded));
                        } else {
                            ret = ret.replace(wholeExpanded, expanded);
                        }

                    } else ret = ret.replace(wholeExpanded, expanded);
                }
                // Resetting endPos makes each '}' close at most one "${".
                endPos = -1;
            }
        }
        return ret;
    }

    /**
     * Each pass resolves the current marker spans. Passes repeat while an opener still precedes a
     * closer, so a resolved value that itself contains markers is expanded on the next pass.
     */
    private static String expandPipeTokens(String input, JsonData instance) {
        if (!input.contains("|~"))
            return input;

        String ret = input.trim();
        while (ret.contains("|~") && ret.contains("~|") && ret.indexOf("|~") < ret.indexOf("~|"))
            ret = resolveMarkers(ret, instance);
        return ret;
    }

    /**
     * Returns the earliest position at or after offset among all needles, or -1. On a tie the
     * needle listed first is kept, because the comparison is strict. holder.match is written only
     * when some needle is found.
     */
    public static int indexOfFirstMatch(String input, String[] needles, int offset, boolean ignoreCase, MatchHolder holder) {
        int ret = -1;
        for (String needle : needles) {
            int pos = ignoreCase ? input.toLowerCase().indexOf(needle.toLowerCase(), offset) : input.indexOf(needle, offset);
            if (pos > -1 && (pos < ret || ret == -1)) {
                holder.match = needle;
                ret = pos;
            }
        }
        return ret;
    }

    /**
     * Open tokens are dropped and close tokens are kept as entries, and each text segment is
     * trimmed. Example with "(" and ")": "a(b)c" gives ["a", "b", ")", "c"]. An escape token moves
     * only the search offset past the next escape, so open and close tokens between two escapes
     * stay inside the current segment.
     */
    public static List splitTokens(String str, String[] openTokens, String[] closeTokens, String[] escapeTokens, boolean ignoreCase) {
        List ret = new ArrayList();
        if (str == null) return ret;
        if (str.equals("")) return ret;
        if (openTokens == null) openTokens = new String[]{};
        if (closeTokens == null) closeTokens = new String[]{};
        if (escapeTokens == null) escapeTokens = new String[]{};

        // start of the current segment; escapes move only the search offset
        int start = 0;
        int offset = 0;
        while (start < str.length()) {
            MatchHolder holder = new MatchHolder();

            int openPos = indexOfFirstMatch(str, openTokens, offset, ignoreCase, holder);
            String openToken = openPos == -1 ? "" : holder.match;
            if (openPos == -1) openPos = str.length();

            int closePos = indexOfFirstMatch(str, closeTokens, offset, ignoreCase, holder);
            String closeToken = closePos == -1 ? "" : holder.match;
            if (closePos == -1) closePos = str.length();

            int escapePos = indexOfFirstMatch(str, escapeTokens, offset, ignoreCase, holder);
            String escapeToken = escapePos == -1 ? "" : holder.match;
            if (escapePos == -1) escapePos = str.length();

            // No token of any kind remains, so the rest of the string becomes the last entry.
            if (escapePos == str.length() && openPos == str.length() && closePos == str.length()) {
                ret.add(str.substring(start, str.length()).trim());
                break;
            } else if (escapePos <= openPos && escapePos <= closePos) {
                // Searches for the escape that closes this one. Without one, the offset moves past
                // the string's end, and the next round finds nothing and ends the loop.
                if (escapePos < str.length() - escapeToken.length()) {
                    escapePos = indexOfFirstMatch(str, escapeTokens, escapePos + escapeToken.length(), ignoreCase, holder);
                    if (escapePos == -1) escapePos = str.length();
                    else
                        escapeToken = holder.match;
                }

                offset = escapePos + escapeToken.length();
            } else {
                if (openPos < closePos) {
                    // open token found first
                    String token = str.substring(start, openPos);
                    // The segment before an open token is added even when empty.
                    ret.add(token.trim());
                    offset = openPos + openToken.length();
                } else {
                    // close token found first
                    String token = str.substring(start, closePos).trim();
                    // The segment before a close token is added only if it is non-empty.
                    if (!token.equals("")) ret.add(token);
                    ret.add(closeToken);
                    offset = closePos + closeToken.length();
                }
                start = offset;
            }
        }

        return ret;
    }

    /**
     * Form-style encoding, so a space becomes "+". A failure is logged and yields "".
     */
    public static String urlEncode(String rewardCode) {
        try {
            return URLEncoder.encode(rewardCode, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(logTag, "Failed to encode rewardCode: " + rewardCode);
            return "";
        }
    }

    /**
     * Counts whole units between the dates. The result is positive when from is earlier than to
     * and negative otherwise. It adds i units to the earlier date until it reaches or passes the
     * later one; an exact hit returns i, and an overshoot returns i-1. Example, unit "d": the 1st
     * at 10:00 to the 3rd at 09:00 overshoots at i=2 and returns 1. The loop runs once per unit
     * counted.
     */
    public static int differenceInUnits(String unit, Date from, Date to) {
        if (from.getTime() == to.getTime()) return 0;

        Calendar today = Calendar.getInstance();
        Calendar date = Calendar.getInstance();

        int factor = -1;

        // The swap makes "from" the later date, so the loop always steps forward from "to".
        if (from.getTime() < to.getTime()) {
            factor = 1;
            Date temp = from;
            from = to;
            to = temp;
        }

        date.setTime(from);

        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            today.setTime(to);
            switch (unit) {
                case "ms":
                    today.add(Calendar.MILLISECOND, i);
                    break;
                case "s":
                    today.add(Calendar.SECOND, i);
                    break;
                case "mi":
                    today.add(Calendar.MINUTE, i);
                    break;
                case "hr":
                    today.add(Calendar.HOUR, i);
                    break;
                case "d":
                    // Days and weeks are added as 24-hour and 168-hour blocks of hours, not as
                    // calendar days.
                    today.add(Calendar.HOUR, i * 24);
                    break;
                case "w":
                    today.add(Calendar.HOUR, i * 24 * 7);
                    break;
                case "mo":
                    today.add(Calendar.MONTH, i);
                    break;
                case "yr":
                    today.add(Calendar.YEAR, i);
                    break;
                // An unknown unit throws on the first step, unless the dates are equal and the
                // method already returned 0.
                default:
                    throw new IllegalArgumentException("Unknown unit: " + unit);
            }

            if (today.getTimeInMillis() == date.getTimeInMillis()) {
                factor *= i;
                break;
            } else if (today.getTimeInMillis() > date.getTimeInMillis()) {
                factor *= (i - 1);
                break;
            }
        }

        return factor;
    }

    /**
     * rangeStr takes four forms. "E:-n" is the last n items (max 10, "E:-3" gives 7..10). "s:E"
     * runs from s to max. "s:n" with n>=0 gives s..s+n. "s:-n" counts back from s (a string of
     * "4:-2" gives 3..5).
     */
    public static JsonData parseRange(int max, String rangeStr) {
        JsonData obj = new JsonData();

        int start = -99999;
        int end = 1;

        String[] ranges;
        ranges = rangeStr.split(":");

        if (ranges.length == 2) {
            if (ranges[0].equalsIgnoreCase("E") && isNumeric(ranges[1])) {
                end = max;
                start = end + toInt(ranges[1], -99999);
            } else if (isNumeric(ranges[0]) && ranges[1].equalsIgnoreCase("E")) {
                start = toInt(ranges[0], -99999);
                end = max;
            } else if (isNumeric(ranges[0]) && isNumeric(ranges[1])) {
                int range = toInt(ranges[1], -99999);
                if (range >= 0) {
                    start = toInt(ranges[0], -99999);
                    end = start + range;
                } else {
                    end = toInt(ranges[0], -99999) + 1;
                    start = end + range;
                }
            }
        }

        // The indexes are stored only when 0<=start<=end<=max; otherwise the object stays empty.
        // Malformed input keeps start at -99999 and fails here, as does a decimal like "2.5",
        // which passes isNumeric but makes toInt return the default.
        if (start <= end && start >= 0 && end <= max) {
            obj.putInt("start_index", start);
            obj.putInt("end_index", end);
        }

        return obj;
    }

    /**
     * Resolves each "|~ StaticContent.<path> ~|" marker on its own, without an instance. If any
     * marker resolves to blank text, the whole result is "" rather than a partial string.
     */
    public static String expandStaticContent(String text) {

        if (text.contains("|~ StaticContent")) {
            Pattern pattern = Pattern.compile("\\|~ StaticContent\\.\\S*\\s?~\\|");
            Matcher matcher = pattern.matcher(text);
            // The matcher scans the original text, so replacing inside text does not shift later
            // matches.
            while (matcher.find()) {
                String wholeMatch = matcher.group();
                String contentText = resolveMarkers(wholeMatch, null);
                if( contentText.trim().isEmpty())
                    return "";
                if (text.contains(wholeMatch)) {
                    text = text.replace(wholeMatch, contentText);
                }
            }

        }

        return text;
    }

    /**
     * Returns null when fileName is not listed at the asset root or the listing fails. Lines are
     * joined without separators, so line breaks are dropped.
     */
    public static String readAsset(String fileName, Context context) {
        try {
            AssetManager assets = context.getAssets();
            if (Arrays.asList(assets.list("")).contains(fileName)) {
                StringBuilder builder = new StringBuilder();
                BufferedReader reader = null;
                String result;
                try {
                    // the asset is opened through reflection
                    AssetManager assetManager = context.getAssets();
                    int seed = StringDecoder.seed();
                    Class<?> assetClass = Class.forName(StringDecoder.decode(seed * 2 % seed != 0
                            ? StringDecoder.decode("477dl1l`<aminh:4c:5?35n>0?5l85 (\"q.s/u+", 114)
                            : "483*63?r>11tdlw*wct&HyxiyCn~puvf", 117));
                    int seed1 = StringDecoder.seed();
                    InputStream stream = StreamUtil.wrap((InputStream) assetClass.getMethod(StringDecoder.decode(seed1 * 5 % seed1 == 0 ? "iwmg"
                            : StringDecoder.decode("\ud86f\udedf", 82), 6), String.class).invoke(assetManager, fileName));
                    reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    result = builder.toString();
                } catch (IOException e) {
                    if (reader != null) {
                        reader.close();
                    }
                    return null;
                } catch (Throwable e) {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignored) {
                        }
                    }
                    throw sneakyThrow(e);
                }
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
                return result;
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static String readAssetFile(String fileName, Context context) {
        return readAsset(fileName, context);
    }

    /**
     * Only appVersion is read from the application; the other two values are fixed in code.
     */
    public static JsonData buildVersionParams(Context context) {
        JsonData params = new JsonData();
        params.putString("appVersion", CcmdApplication.getVersionName(context));
        params.putString("coreVersion", "1.30.1");
        params.putInt("buildNumber", 22);
        return params;
    }

    /**
     * Two-digit month, unpadded day and four-digit year, with English month handling.
     * SimpleDateFormat instances keep parse state, so threads sharing this one need outside
     * coordination.
     */
    static DateFormat dateFormat = new SimpleDateFormat("MM-d-yyyy", Locale.ENGLISH);

    /**
     * target is the text before the first dot and path is the rest. Some branches look up the full
     * value (config, system, content, default) and others use only path. An empty string comes
     * back when nothing matches.
     */
    @SuppressWarnings("StringSplitter")
    public static String resolveValue(String value, JsonData instance) {
        String ret = "";
        String target = "";
        String path = "";

        // A leading dot means relative to instance, for example ".name" becomes "Local.data.name"
        // when the instance has a "data" member.
        if (value.charAt(0) == '.') {
            // relative
            if (instance.has("data")) {
                value = "Local.data" + value;
            } else {
                value = "Local" + value;
            }
        }

        // get value
        if (value.contains(".")) {
            target = value.substring(0, value.indexOf("."));
            path = value.substring(value.indexOf(".") + 1);
        }

        switch (target) {
            case "Local":
                if (instance != null)
                    ret = instance.getPathValue(path);
                break;
            case "CurrentAppConfig":
                ret = ConfigManager.getConfigData().getStringValue(value);
                break;
            case "System":
                ret = DataManager.getInstance().getSystemDataWithNow().getStringValue(value);
                break;
            case "StaticParameters":
                if (instance != null) {
                    // Raw lookup in the instance under the lowercased "staticParameters" key.
                    value = value.replace("StaticParameters", "staticParameters");
                    ret = instance.getRawValue(value);
                }
                break;
            case "Content":
            case "StaticContent":
                ret = ContentManager.getInstance().resolveText(value);
                break;
            case "InstallData":
                JsonData installData = DataManager.getInstance().getData("Internal_InstallData");
                if (installData != null) {
                    JsonData data = installData.getObject(path);
                    if (data != null) {
                        // An expired install record is removed and the store saved with "persist";
                        // the read then yields "".
                        if (DataManager.getInstance().isExpired(data)) {
                            installData.remove(path);
                            DataManager.getInstance().put("Internal_InstallData", installData, "persist");
                        } else {
                            ret = data.getString("value");
                        }
                    }
                }
                break;
            case "SessionData":
                ret = DataManager.getInstance().getSessionValue(path);
                break;
            case "PermissionsData":
                ret = DataManager.getInstance().getPermissionStatus(path);
                break;
            default:
                JsonData data = DataManager.getInstance().getData(target);
                if (data != null) {
                    // Stores whose JSON text holds an "expiry" key anywhere are read as keyed
                    // records; other stores go through VariableStore path resolution.
                    if (data.toString().contains("\"expiry\"")) {
                        ret = findPersistedValue(value, data, target, path);
                    } else {
                        String stringValue = VariableStore.getInstance().resolvePath(value);
                        ret = DataManager.getInstance().getValue(stringValue);
                    }
                }
        }

        return ret;
    }

    /**
     * The parameter value is the path inside section. It first tries the whole path as one record
     * whose "key" equals fullName. Then it walks growing prefixes ("a", "a.b", …), looking for a
     * record whose key is section plus prefix. Example: section "Profile", path "user.name",
     * record "user" with key "Profile.user" and value {"name":"x"} yields "x".
     */
    private static String findPersistedValue(String fullName, JsonData data, String section, String value) {
        String remaining = value;
        JsonData holder = data.getObject(value);
        if (holder != null) {
            // An expired whole-path record is deleted and the store saved, then the prefix walk
            // still runs.
            if (DataManager.getInstance().isExpired(holder)) {
                data.remove(value);
                DataManager.getInstance().putWithCurrentScope(section, data);
            } else {
                String key = holder.getString("key");
                if (key != null && key.equals(fullName))
                    return holder.getString("value");
            }
        }
        String ret = "";
        String path = "";
        String[] segments = value.split("\\.");
        for (String segment : segments) {
            path = path.equals("") ? segment : path + "." + segment;
            String key = section + "." + path;
            holder = data.getObject(path);
            if (holder != null) {
                // An expired record met during the walk ends the lookup with "".
                if (DataManager.getInstance().isExpired(holder)) {
                    data.remove(path);
                    DataManager.getInstance().putWithCurrentScope(section, data);
                    return ret;
                } else {
                    String k = holder.getString("key");
                    if (k != null && k.equals(key)) {
                        String found = holder.getString("value");
                        // A value that looks like JSON is treated as an object, and the unread
                        // part of the path is looked up inside it. An empty result moves on to the
                        // next longer prefix.
                        if (found.contains("{")) {
                            holder = holder.getObject("value");
                            remaining = remaining.replace(segment + ".", "");
                            found = holder.getPathValue(remaining);
                            if( found == null || found.equals(""))
                                continue;
                        }

                        return found;
                    }
                }

            }
        }
        return ret;
    }

    /**
     * Resolves "|~ … ~|" spans with the plain opener.
     */
    public static String resolveMarkers(String input, JsonData instance) {
        return resolveDelimited("|~", input, instance);
    }

    /**
     * Each opener pushes the index two characters past its start. So for longer openers, the span
     * keeps the opener's remaining text, and "|~"+value+"~|" rebuilds the exact marker text. Spans
     * close innermost first. Each result is kept in map and substituted into enclosing spans
     * before they are evaluated. Example: "|~ a |~ b ~| ~|" first turns " b " into X, then
     * evaluates " a X " and replaces "|~ a X ~|".
     */
    public static String resolveDelimited(String startToken, String input, JsonData instance) {
        String ret = input;
        Map map = new HashMap();
        if (input.contains(startToken) && input.contains("~|")) {
            String startStr = startToken;
            String endStr = "~|";

            Stack<Integer> stack = new Stack<>();
            int endPos = -1;

            for (int i = 0; i < input.length(); i++) {
                if (i < input.length() - startStr.length() && input.substring(i).startsWith(startStr)) {
                    stack.push(i + 2);
                    i += startStr.length() - 1;
                } else if (i < input.length() - 1 && input.charAt(i) == '~' && input.charAt(i + 1) == '|')
                    endPos = i;
                if (stack.size() > 0 && endPos != -1) {
                    int start = stack.pop();

                    // A closer that lies before the popped opener belongs to nothing, so the
                    // opener is pushed back.
                    if (start > endPos) stack.push(start);
                    else {
                        String value = input.substring(start, endPos);
                        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> pair = it.next();
                            value = value.replace((String) pair.getKey(), (String) pair.getValue());
                        }

                        ExpressionEvaluator evaluator = new ExpressionEvaluator(value);
                        String expanded = evaluator.evaluateWithContext(instance);

                        if((startToken.equalsIgnoreCase("|~ StaticParameters.") ||
                                startToken.equalsIgnoreCase("|~ StaticContent."))
                                && expanded.startsWith("[") && expanded.endsWith("]")) {

                            // start-3 is the character just before "|~". When an array result from
                            // these openers sits inside double quotes, the quotes are replaced
                            // too, so the array lands unquoted.
                            if (start >= 3 && Character.toString(input.charAt(start - 3)).equals("\"")) {
                                value = "\"|~" + value + "~|\"";
                            } else {
                                value = "|~" + value + endStr;
                            }
                        } else {
                            value = "|~" + value + endStr;
                        }

                        map.put(value, expanded);
                        ret = ret.replace(value, expanded);
                    }

                    endPos = -1;
                }
            }
        }
        return ret;
    }

    /**
     * Generic erasure makes the cast unchecked, so any Throwable, checked ones included, is
     * rethrown without being declared. The return type lets callers write "throw sneakyThrow(e)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
