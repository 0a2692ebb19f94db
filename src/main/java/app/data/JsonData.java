/*
 * Wraps an org.json JSONObject in the package-private field json and offers typed getters,
 * setters, merges and dotted-path reads and writes over it. The path methods split a path such as
 * "a.b[2].c" on dots. They walk objects by key and arrays by bracket index, and they resolve a
 * "[selected]" index by asking VariableStore to format the path up to that node. The static
 * putObjectAtPath and putListAtPath instead start from a root object that DataManager returns for
 * the first node, and they edit it in place through getObject and getDataList, whose wrappers
 * share the underlying JSONObject instances. JSONException is mostly caught, and callers get "",
 * null, false or -1 instead; json can be null, so most getters check it first.
 */
package app.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.format.ColorValue;
import app.format.DimensionValue;
import app.format.GradientParser;
import app.format.Logger;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class JsonData {
    /**
     * Null when the String constructor gets empty text, array text, text starting with neither
     * brace nor bracket, or text that fails to parse; nestKeys replaces it with a new outer object
     * each time it wraps.
     */
    JSONObject json;
    /** The text given to JsonData(String) when it is a JSON array, for asList(). */
    private String arrayText;

    /**
     * Log tag passed to Logger by this class's error and debug messages.
     */
    public static final String TAG = "a2.n";

    public JsonData() {
        this.json = new JSONObject();
    }

    public JsonData(JSONObject json) {
        this.json = json;
    }

    /**
     * Stores the array under the single key name; getDataListByPath and asList use this to turn a
     * JSONArray into JsonData items through getDataList. org.json putOpt skips a null array, which
     * leaves the object empty.
     */
    public JsonData(String name, JSONArray jsonArray) {
        json = new JSONObject();

        try {
            json.putOpt(name, jsonArray);

        } catch (Exception e) {
            Logger.error(TAG, "Exception on Data(String name, JSONArray jsonArray): " + e.getMessage());
        }
    }

    /**
     * Only the first character decides the branch: "{" parses an object, and "[" keeps the text
     * for asList while json stays null, so the object getters return their defaults. Text with
     * leading whitespace or any other start also leaves json null.
     */
    public JsonData(String dataString) {
        if (TextUtils.isEmpty(dataString)) return;
        try {
            if (dataString.startsWith("{"))
                json = new JSONObject(dataString);
            else if (dataString.startsWith("["))
                arrayText = dataString;
        } catch (Exception e) {
            Logger.error(TAG, "Exception on Data(String dataString): " + e.getMessage());
            // Keeps json null after a parse failure so the getters that check for null return
            // their defaults.
            json = null;
        }
    }

    /**
     * Puts each item's own JSONObject into the array by reference, so later edits to the JsonData
     * items show in the array; setListAtPath uses this to build the replacement array.
     */
    private JSONArray convertListDataToJsonArray(List<JsonData> dataList) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            for (JsonData data : dataList) {
                jsonArray.put(data.json);
            }
        } catch (Exception e) {
            Logger.error(TAG, "JsonException in convertListDataToJsonArray : " + e.getMessage());
        }
        return jsonArray;
    }

    /**
     * Walks the dotted path and writes value at its last node, creating empty objects for missing
     * intermediate nodes. Example: on {} the path "a.b.c" yields {"a":{"b":{"c":value}}}. For
     * "items[1].name" it enters element 1 of items and sets name there. It writes nothing when the
     * path ends on an array node, when a "[selected]" index resolves to empty, or when an index
     * lookup throws.
     */
    private void putByPath(String path, Object value) {
        if (json == null)
            return;

        try {
            JSONObject currentJson = json;
            String jsonToAddTo = "";

            int indexValue = 0;
            String[] pathNodes = path.split("\\.");

            for (int i = 0; i < pathNodes.length; i++) {
                jsonToAddTo = pathNodes[i];
                if (jsonToAddTo.contains("[")) {
                    int startIndex = jsonToAddTo.indexOf('[');
                    String indexString = jsonToAddTo.substring(startIndex + 1, jsonToAddTo.length() - 1);
                    jsonToAddTo = jsonToAddTo.substring(0, startIndex);

                    // A "[selected]" index is looked up in VariableStore under the path up to and
                    // including this node, e.g. "list[selected]"; an empty answer stops the write.
                    if (!TemplateUtils.isNumeric(indexString) && indexString.equalsIgnoreCase("selected")) {
                        indexString = VariableStore.getInstance().formatValue(joinPathUpTo(pathNodes, i));
                        if (TextUtils.isEmpty(indexString))
                            return;
                    }
                    // A non-numeric index leaves indexValue at its previous value, which is 0 at
                    // the start or the index of an earlier bracketed node.
                    if (TemplateUtils.isNumeric(indexString))
                        indexValue = Integer.parseInt(indexString);
                }
                if (currentJson.has(jsonToAddTo)) {
                    if (currentJson.get(jsonToAddTo) instanceof JSONObject) {
                        currentJson = (JSONObject) currentJson.get(jsonToAddTo);
                    } else if (currentJson.get(jsonToAddTo) instanceof JSONArray) {
                        JSONArray jsonArray = currentJson.getJSONArray(jsonToAddTo);
                        String lastIndexString = pathNodes[pathNodes.length - 1];
                        String indexRemovedLastPathString = "";
                        if (lastIndexString.contains("[")) {
                            // Strips a trailing "[digits]" from the last node, so "items[2]"
                            // compares equal to the array name "items".
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(lastIndexString);
                            if (matcher.find())
                                indexRemovedLastPathString = lastIndexString.replace(matcher.group(0), "");
                        }
                        // True when this array node is the path's final node, with or without an
                        // index; this method then returns without writing, and replacing arrays is
                        // left to setListAtPath.
                        if ((path.matches(".*\\[[0-9]*\\]$") && indexRemovedLastPathString.equals(jsonToAddTo)) || jsonToAddTo.equals(lastIndexString)) {
                            return;
                        } else {
                            // getJSONObject throws JSONException when the index is out of range or
                            // the element is not an object; the catch below then ends the write
                            // with nothing stored.
                            currentJson = jsonArray.getJSONObject(indexValue);
                        }

                    } else if (currentJson.get(jsonToAddTo) instanceof String) {
                        // An existing string is overwritten where it stands, even if more path
                        // nodes follow: with {"a":"x"}, the path "a.b" sets a to value.
                        currentJson.put(jsonToAddTo, value);
                        return;
                    }
                } else {
                    // A missing node gets an empty object only if more nodes follow; the last node
                    // is written after the loop. An existing number or boolean mid-path is neither
                    // entered nor replaced, so later nodes are looked up on the same parent.
                    if (i + 1 < pathNodes.length) {
                        currentJson.put(jsonToAddTo, new JSONObject());
                        currentJson = (JSONObject) currentJson.get(jsonToAddTo);
                    }
                }

            }
            // jsonToAddTo holds the last node's name with any bracket removed, and currentJson is
            // its parent object.
            currentJson.put(jsonToAddTo, value);
        } catch (JSONException je){
        }
    }

    /**
     * The first node names a root object that DataManager returns. The remaining nodes are walked
     * from there, missing plain nodes are created as empty objects, and the last node receives
     * object. Example: "form.address.city" with "Paris" fetches form, creates address if missing,
     * and sets address.city to "Paris". A path without a dot, or one starting with a dot, does
     * nothing. The edits reach the root because getObject and getDataList wrap the same nested
     * objects.
     */
    public static void putObjectAtPath(String path, Object object) {
        int fistIndex = path.indexOf('.');
        int lastIndex = path.lastIndexOf('.');
        if (fistIndex > 0) {
            String pathFrom = path.substring(0, fistIndex);
            String pathToField = path.substring(lastIndex + 1);
            String betweenPath = path.substring(fistIndex + 1);
            String[] betweenNodes = betweenPath.split("\\.");

            // get target data object...
            JsonData data = DataManager.getInstance().getData(pathFrom);

            // iterate nodes between listKey.path[selected] and listKey.path.fieldWithList...
            int i = 0;

            for (String s : betweenNodes) {
                if (data != null) {
                    // Only plain nodes are created; a bracketed node must name an existing list
                    // element, because getDataList returns an empty list for a missing key and
                    // list.get then throws.
                    if (!s.endsWith("]") && !data.hasKey(s)) {
                        data.putData(s, new JsonData());
                    }

                    // is this the last one?  if so, apply the value
                    if (i == betweenNodes.length - 1 && s.equals(pathToField)) {
                        // object must be a JsonData or a String; any other type fails the cast.
                        if (object instanceof JsonData)
                            data.putData(pathToField, (JsonData) object);
                        else
                            data.putString(pathToField, (String) object);
                    } else {
                        // otherwise traverse further into our object tree
                        if (s.endsWith("]")) {
                            // Splits "rows[2]" into key "rows" and index 2; Integer.parseInt
                            // throws NumberFormatException for "[selected]" or any other non-digit
                            // index, and this method does not catch it.
                            String key = s.substring(0, s.indexOf('['));
                            String value = s.substring(s.indexOf('[') + 1, s.indexOf(']'));
                            int idx1 = Integer.parseInt(value);
                            List<JsonData> list1 = data.getDataList(key);
                            data = list1.get(idx1);
                        } else {
                            // getObject gives null when the key holds no object, e.g. a string,
                            // and the null check then skips every remaining node.
                            data = data.getObject(s);
                        }
                    }
                }
                // Counts every node, including those skipped after data became null, so the
                // last-node test still lines up with betweenNodes.
                i++;
            }
        }
    }


    /**
     * Follows the same root lookup and walk as putObjectAtPath, but stores finalSource as the
     * array at the last node. Example: "form.rows" replaces form.rows with the given items, whose
     * JSONObjects are shared by reference.
     */
    public static void putListAtPath(String path, List<JsonData> finalSource) {
        int fistIndex = path.indexOf('.');
        int lastIndex = path.lastIndexOf('.');
        if (fistIndex > 0) {
            String pathFrom = path.substring(0, fistIndex);
            String pathToField = path.substring(lastIndex + 1);
            String betweenPath = path.substring(fistIndex + 1);
            String[] betweenNodes = betweenPath.split("\\.");

            // get target data object...
            JsonData data = DataManager.getInstance().getData(pathFrom);

            int i = 0;

            for (String s : betweenNodes) {
                if (data != null) {
                    if (!s.endsWith("]") && !data.hasKey(s)) {
                        data.putData(s, new JsonData());
                    }

                    // is this the last one?  if so, apply the list
                    if (i == betweenNodes.length - 1 && s.equals(pathToField)) {
                        // The key is removed first because putDataList appends to an array that
                        // already exists; without this, the old items would stay in front of the
                        // new ones.
                        data.removeKey(s);
                        data.putDataList(pathToField, finalSource);
                    } else {
                        // otherwise traverse further into our object tree
                        if (s.endsWith("]")) {
                            // Parses a bracket node into key and digit index; a non-digit index
                            // throws NumberFormatException, and an index past the end throws from
                            // list.get.
                            String key = s.substring(0, s.indexOf('['));
                            String value = s.substring(s.indexOf('[') + 1, s.indexOf(']'));
                            int idx1 = Integer.parseInt(value);
                            List<JsonData> list = data.getDataList(key);
                            data = list.get(idx1);


                        } else {
                            data = data.getObject(s);
                        }
                    }
                }
                i++;
            }
        }
    }

    /**
     * Rejoins the nodes from 0 through index with dots: ["list[selected]","name"] gives
     * "list[selected]" for index 0 and "list[selected].name" for index 1.
     */
    private String joinPathUpTo(String[] pathNodes, int index){
        String jsonPathToObject = "";
        for (int i = 0; i <= index; i++) {
            jsonPathToObject += pathNodes[i];
            if (i != index)
                jsonPathToObject += ".";
        }
        return jsonPathToObject;
    }

    /**
     * Walks the path and renders its endpoint as text. Strings come back with each double quote
     * escaped as \", and numbers go through String.valueOf, with whole doubles shown without a
     * fraction. An object endpoint comes back as its JSON. An array endpoint gives an element with
     * an index, or the length without one. A missing node after the first gives "".
     */
    public String getStringValue(String path){
        if(json == null)
            return "";

        try {
            String jsonToAddTo = "";
            JSONObject currentJson = json;
            int indexValue = 0;

            String[] pathNodes = path.split("\\.");

            for (int i = 0; i < pathNodes.length; i++) {
                jsonToAddTo = pathNodes[i];
                if (jsonToAddTo.contains("[")) {
                    int startIndex = jsonToAddTo.indexOf('[');
                    String indexString = jsonToAddTo.substring(startIndex + 1, jsonToAddTo.length() - 1);
                    jsonToAddTo = jsonToAddTo.substring(0, startIndex);

                    if (!TemplateUtils.isNumeric(indexString) && indexString.equalsIgnoreCase("selected")) {
                        indexString = VariableStore.getInstance().formatValue(joinPathUpTo(pathNodes, i));
                        if (TextUtils.isEmpty(indexString))
                            return "";
                    }
                    if (TemplateUtils.isNumeric(indexString))
                        indexValue = Integer.parseInt(indexString);
                }
                if (currentJson.has(jsonToAddTo)) {
                    if (currentJson.get(jsonToAddTo) instanceof JSONObject) {

                        currentJson = (JSONObject) currentJson.get(jsonToAddTo);
                    } else if (currentJson.get(jsonToAddTo) instanceof JSONArray) {
                        JSONArray jsonArray = currentJson.getJSONArray(jsonToAddTo);
                        String lastIndexString = pathNodes[pathNodes.length - 1];
                        String indexRemovedLastPathString = "";
                        if (lastIndexString.contains("[")) {
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(lastIndexString);
                            if (matcher.find())
                                indexRemovedLastPathString = lastIndexString.replace(matcher.group(0), "");
                        }
                        if ((path.matches(".*\\[[0-9]*\\]$") && indexRemovedLastPathString.equals(jsonToAddTo)) || jsonToAddTo.equals(lastIndexString)) {
                            // Example with {"tags":["a","b"]}: "tags[1]" gives "b" and "tags"
                            // gives "2". For an array of objects, "items[0]" gives that element's
                            // JSON, and "items" gives its length.
                            if (jsonArray.length() > 0 && jsonArray.get(0) instanceof String) {
                                // Only the string case tests whether the path itself ends in "]",
                                // because any earlier array node leaves indexValue set.
                                if (path.endsWith("]"))
                                    return jsonArray.getString(indexValue);
                                else
                                    return "" + jsonArray.length();
                            }else if (path.endsWith("]") && lastIndexString.contains("[") && jsonArray.get(indexValue) instanceof JSONObject){
                                return jsonArray.get(indexValue).toString();
                            } else {
                                return "" + jsonArray.length();
                            }
                        } else {
                            // Entering an array mid-path takes element indexValue, or element 0
                            // when no index has been seen yet.
                            currentJson = jsonArray.getJSONObject(indexValue);
                        }

                    } else if (currentJson.get(jsonToAddTo) instanceof String) {
                        // A string reached anywhere on the path ends the walk; a"b is returned as
                        // a\"b, even if more nodes follow.
                        return ((String) currentJson.get(jsonToAddTo)).replaceAll("\"", "\\\\\"");
                    } else if (currentJson.isNull(jsonToAddTo)) {
                        // An explicit JSON null at a node reads as "".
                        return "";
                    }
                } else {
                    // Only a missing first node is tolerated: the name is cleared and the walk
                    // goes on at the root, so "x.name" without x reads the root's name.
                    if (i > 0)
                        return "";
                    jsonToAddTo = "";
                }

            }

            // After the loop, currentJson is the parent of the last node, unless the last node was
            // an object that was entered, in which case it has no key of that name.
            if (currentJson.has(jsonToAddTo)) {
                if (jsonToAddTo != null && !TextUtils.isEmpty(jsonToAddTo) && currentJson.get(jsonToAddTo) != null) {
                    if (currentJson.get(jsonToAddTo) instanceof String) {
                        return ((String) currentJson.get(jsonToAddTo)).replaceAll("\"", "\\\\\"");
                    } else if (currentJson.get(jsonToAddTo) instanceof Double) {
                        double d = (Double) currentJson.get(jsonToAddTo);
                        // Whole doubles drop the fraction: 4.0 gives "4" while 4.5 stays "4.5".
                        // Infinity is excluded because floor(Infinity) equals Infinity.
                        if (d == Math.floor(d) && !Double.isInfinite(d))
                            return String.valueOf(((Double) currentJson.get(jsonToAddTo)).intValue());
                        return String.valueOf(currentJson.get(jsonToAddTo));
                    } else {
                        // Integers, longs and booleans go through String.valueOf, e.g. true gives
                        // "true".
                        return String.valueOf(currentJson.get(jsonToAddTo));
                    }

                } else {
                    return "";
                }
            } else {
                // the last node was an object: return it as json
                if (!TextUtils.isEmpty(jsonToAddTo)) {
                    return currentJson.toString();
                } else {
                    return "";
                }
            }
        } catch (JSONException je){}
        // A thrown JSONException, such as an index past an array's end, ends here with "".
        return "";
    }

    /**
     * Like getStringValue, but it returns an object endpoint as JSON, returns an unindexed array
     * endpoint whole, and skips missing nodes instead of stopping, keeping the walk on the current
     * object. Example with {"t":["a","b"]}: "t" gives ["a","b"] and "t[1]" gives "b".
     */
    public String getRawValue(String path){
        if(json == null)
            return "";

        try {
            JSONObject currentJson = json;
            int indexValue = -1;
            String jsonToAddTo = "";

            String[] pathNodes = path.split("\\.");

            for (int i = 0; i < pathNodes.length; i++) {
                String node = pathNodes[i];
                // The index resets to -1 for each node, so an unbracketed node is told apart from
                // "[0]" and an array without an index is returned whole.
                indexValue = -1;
                if (node.contains("[")) {
                    int startIndex = node.indexOf('[');
                    String indexString = node.substring(startIndex + 1, node.length() - 1);
                    node = node.substring(0, startIndex);

                    if (!TemplateUtils.isNumeric(indexString) && indexString.equalsIgnoreCase("selected")) {
                        indexString = VariableStore.getInstance().formatValue(joinPathUpTo(pathNodes, i));
                        if (TextUtils.isEmpty(indexString))
                            return "";
                    }
                    if (TemplateUtils.isNumeric(indexString))
                        indexValue = Integer.parseInt(indexString);
                }
                if (currentJson.has(node)) {
                    if (currentJson.get(node) instanceof JSONObject) {

                        currentJson = (JSONObject) currentJson.get(node);
                        if (i + 1 == pathNodes.length){
                            return currentJson.toString();
                        }
                        jsonToAddTo = node;
                    } else {
                        if (currentJson.get(node) instanceof JSONArray) {
                            JSONArray jsonArray = currentJson.getJSONArray(node);
                            String lastIndexString = pathNodes[pathNodes.length - 1];
                            String indexRemovedLastPathString = "";
                            if (lastIndexString.contains("[")) {
                                Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(lastIndexString);
                                if (matcher.find())
                                    indexRemovedLastPathString = lastIndexString.replace(matcher.group(0), "");
                            }
                            if ((path.matches(".*\\[[0-9]*\\]$") && indexRemovedLastPathString.equals(node)) || node.equals(lastIndexString)) {
                                if (indexValue < 0)
                                    return jsonArray.toString();
                                // Only the first element is checked, so an indexed array whose
                                // first element is neither object nor string falls through and
                                // ends up returned whole by String.valueOf below.
                                if (jsonArray.length() > 0 && jsonArray.get(0) instanceof JSONObject)
                                    return jsonArray.getJSONObject(indexValue).toString();
                                if (jsonArray.length() > 0 && jsonArray.get(0) instanceof String)
                                    return jsonArray.getString(indexValue);
                            } else {
                                // A mid-path array node without an index reaches
                                // getJSONObject(-1), which throws, so the method returns "".
                                currentJson = jsonArray.getJSONObject(indexValue);
                            }

                        } else if (currentJson.get(node) instanceof String) {
                            // A string reached anywhere on the path ends the walk, with double
                            // quotes escaped as \".
                            return ((String) currentJson.get(node)).replaceAll("\"", "\\\\\"");
                        }
                        jsonToAddTo = node;
                    }
                }

            }
            // jsonToAddTo is the last node that existed. org.json get throws JSONException for a
            // missing name, e.g. when the path matched nothing and the name is "", and the catch
            // turns that into "".
            if (currentJson.get(jsonToAddTo) != null) {
                if (currentJson.get(jsonToAddTo) instanceof String) {
                    return ((String) currentJson.get(jsonToAddTo)).replaceAll("\"", "\\\\\"");
                } else if (currentJson.get(jsonToAddTo) instanceof Double) {
                    double d = (Double) currentJson.get(jsonToAddTo);
                    if (d == Math.floor(d) && !Double.isInfinite(d))
                        return String.valueOf(((Double) currentJson.get(jsonToAddTo)).intValue());
                    return String.valueOf(currentJson.get(jsonToAddTo));
                } else {
                    return String.valueOf(currentJson.get(jsonToAddTo));
                }
            }
        } catch (JSONException je){

        }
        return "";
    }

    /**
     * Returns null when json is null, or when the key is missing and defValue is null; any other
     * value, numbers included, is passed to DimensionValue as text.
     */
    public DimensionValue getStringObject(String key, String defValue) {
        DimensionValue strObject = null;
        if(json == null)
            return null;

        String sObject = json.optString(key, defValue);
        if (sObject == null)
            return null;
        strObject = new DimensionValue(sObject);

        return strObject;
    }

    public String getStringOrEmpty(String key) {
        return getStringOrDefault(key, "");
    }

    /**
     * Gives null, not def, when json is null; a present value of another type comes back as its
     * text.
     */
    public String getStringOrDefault(String key, String def) {
        if (json == null)
            return null;
        return json.optString(key, def);
    }

    /**
     * Uses the first key, in the object's iteration order, that equals fieldName ignoring case, so
     * with both "Name" and "name" the order decides. With no match, the result is "" rather than
     * def.
     */
    public String getStringIgnoreCase(String fieldName, String def) {
        if (json == null)
            return null;

        Iterator<String> keys = json.keys();

        // match key ignoring case...
        String matched = null;
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(fieldName)) {
                matched = key;
                break;
            }
        }
        String result = "";
        if (matched != null) {
            result = json.optString(matched, def);
        }
        return result;
    }

    /**
     * Converts each element with optString, so [1,true] gives ["1","true"]. A missing or non-array
     * key gives an empty list, and null comes only from a null json.
     */
    public ArrayList<String> getStringList(String name) {
        if(json == null)
            return null;

        JSONArray jarr = json.optJSONArray(name);
        ArrayList alstr = new ArrayList();

        if (jarr != null) {
            for (int i = 0; i < jarr.length(); i++) {
                alstr.add(jarr.optString(i));
            }
        }

        return alstr;
    }

    public boolean hasKey(String name) {
        if (json == null)
            return false;
        return json.has(name);
    }

    /**
     * Scans every key ignoring case; unlike hasKey it has no null guard and expects json to be
     * set.
     */
    public boolean hasKeyIgnoreCase(String fieldName) {
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a null json or one with no keys. If another thread changes the object during
     * toString, the ConcurrentModificationException is reported to Crashlytics and the method
     * answers false.
     */
    public boolean isEmpty() {
        boolean result = true;

        if(json != null) {
            if (json.length() != 0) {

                try {
                    String jsonStr = json.toString();
                    if (TextUtils.isEmpty(jsonStr))
                        result = true;

                    else if (jsonStr.equalsIgnoreCase("{}"))
                        result = true;
                    else
                        result = false;
                } catch (ConcurrentModificationException ce) {
                    result = false;
                    Logger.debug(TAG, "Data.isEmpty() - JSONObject.toString() : ConcurrentModificationException : " + ce.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(ce);
                }
            }
        }
        return result;

    }

    /**
     * True only when the value is a JSONArray; missing keys and every other type give false.
     */
    public boolean isArray(String name) {
        try {
            if (json.has(name)) {
                Object obj = json.get(name);
                if (obj instanceof JSONObject) {
                    return false;
                }
                else if (obj instanceof JSONArray) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException on getData : " + e.getMessage());
        }
        return false;

    }

    public boolean isObjectArray(String name){
        try {
            if (json.has(name)) {
                Object obj = json.get(name);
                if (obj instanceof JSONObject) {
                    return false;
                }
                if (obj instanceof JSONArray) {
                    // Needs more than one element: [{}] gives false, while [{},{}] gives true.
                    if (((JSONArray) obj).length() > 1 && ((JSONArray) obj).opt(0) instanceof JSONObject)
                        return true;
                    else if (((JSONArray) obj).length() > 1 && ((JSONArray) obj).opt(0) instanceof String)
                        return false;
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException on getData : " + e.getMessage());
        }
        return false;
    }

    public boolean isStringArray(String name) {
        try {
            if (json.has(name)) {
                Object obj = json.get(name);
                if (obj instanceof JSONObject) {
                    return false;
                }
                if (obj instanceof JSONArray) {
                    // Needs at least one element and looks only at the first: ["a"] gives true,
                    // and [] or [1,2] give false.
                    if (((JSONArray) obj).length() >= 1 && ((JSONArray) obj).opt(0) instanceof JSONObject)
                        return false;
                    if (((JSONArray) obj).length() >= 1 && ((JSONArray) obj).opt(0) instanceof String)
                        return true;
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException on getData : " + e.getMessage());
        }
        return false;
    }


    /**
     * The iterator comes straight from the JSONObject; null when json is null.
     */
    public Iterator<String> keys() {
        if(json == null)
            return null;
        return json.keys();
    }

    /**
     * Counts keys by iterating, which gives the same count as json.length().
     */
    public int size() {
        int result = 0;
        if(json == null)
            return result;

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result ++;
        }
        return result;
    }

    /**
     * A shallow copy: each top-level value is stored by reference and overwrites a key of the same
     * name. A JSONException returns false after the earlier keys have already been copied.
     */
    public boolean copyKeysFrom(JsonData other) {
        boolean isSuccess = false;
        try {
            Iterator<String> keys = other.json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                json.put(key, other.json.get(key));
            }
            isSuccess = true;
        } catch (JSONException jse) {
        }
        return isSuccess;
    }

    /**
     * True for JSON null and for any value whose text is "null" in any case, e.g. the string
     * "NULL". A missing key throws inside get, which is logged and gives false.
     */
    public boolean isNull(String input) {
        if(json == null)
            return true;
        try {
            Object obj = json.get(input);
            if (obj == JSONObject.NULL) {
                return true;
            }
            if (obj.toString().equalsIgnoreCase("null")) {
                return true;
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException = " + e.getMessage());
            return false;
        }
        return false;
    }
    /**
     * Splits off the last node, reads the parent with getRawValue, reparses that JSON and asks
     * isArray. Example: "a.b.items" reads a.b and checks its items key. A path with no dot is
     * checked on this object directly.
     */
    public boolean isArrayAtPath(String path){
        if(json == null || path == null || path.isEmpty())
            return false;
        if(path.contains(".")) {
            String[] strings = path.split("\\.");
            String parentPath = path.replace("." + strings[strings.length - 1], "");
            String nodeJson = getRawValue(parentPath);
            if(nodeJson != null && !nodeJson.isEmpty())
                return new JsonData(nodeJson).isArray(strings[strings.length - 1]);
        }else{
            return isArray(path);
        }
        return false;
    }
    public void putInt(String name, int i) {
        try {
            json.put(name, i);
        } catch (JSONException je) {

        }
    }

    public void putLong(String name, long l) {
        try {
            json.put(name, l);
        } catch (JSONException je) {

        }
    }

    /**
     * Stores newData's JSONObject by reference, so later changes through newData show here as
     * well.
     */
    public void putData(String path, JsonData newData) {
        try {
            json.put(path, newData.json);
        } catch (JSONException je) {

        }
    }

    public void putDouble(String name, Double d) {
        try {
            json.put(name, d);
        } catch (JSONException je) {

        }
    }

    public void putString(String name, String s) {
        try {
            json.put(name, s);
        } catch (JSONException je) {

        }
    }

    public void putBoolean(String name, boolean b) {
        try {
            json.put(name, b);
        } catch (JSONException je) {

        }
    }

    /**
     * Appends to an existing array under key, or creates one. A key holding a non-array value is
     * replaced by the new array. Items are shared by reference.
     */
    public void putDataList(String key, List<JsonData> finalSource) {
        try {
            if(json != null) {
                JSONArray jsonArray = json.optJSONArray(key);
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                    json.put(key, jsonArray);
                }
                for (JsonData data : finalSource) {
                    jsonArray.put(data.json);
                }

            }
        } catch (JSONException je) {
            Logger.error(TAG, "putDataList JSON Exception : " + je.getMessage());
        }
    }

    /**
     * Only text starting with "[" is parsed and stored; other text is ignored, and parse errors
     * are logged.
     */
    public void putJsonArrayString(String key, String finalSource) {
        try {
            if (finalSource.startsWith("[")) {
                JSONArray array = new JSONArray(finalSource);
                json.put(key, array);
            }
        } catch (JSONException je){
            Logger.error(TAG, "putDataList JSON Exception : " + je.getMessage());
        }

    }

    /**
     * Adds one object at the end of the key's array; a missing key, or one holding a non-array
     * value, becomes a one-element array.
     */
    public void appendData(String key, JsonData finalSource) {
        try {
            if(json != null) {
                JSONArray jsonArray = json.optJSONArray(key);
                if (jsonArray != null) {
                    jsonArray.put(finalSource.json);
                } else {
                    jsonArray = new JSONArray();

                    jsonArray.put(finalSource.json);
                    json.put(key, jsonArray);
                }
            }
        } catch (JSONException je) {
            Logger.error(TAG, "putDataToList JSON Exception : " + je.getMessage());
        }
    }

    /**
     * A deep copy made by serializing and reparsing, so nothing is shared; if reparsing fails the
     * copy is an empty object.
     */
    public JsonData copy(){
        JSONObject newjson = new JSONObject();
        try {
            newjson = new JSONObject(this.json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JsonData(newjson);
    }

    /**
     * The same append as putDataList, with items taken from the DataList's list through an
     * unchecked cast.
     */
    public void putDataListWrapped(String key, DataList finalSource) {
        try {
            if(json != null) {
                JSONArray jsonArray = json.optJSONArray(key);
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                    json.put(key, jsonArray);
                }
                for (JsonData data : (List<JsonData>) finalSource.getDataList()) {
                    jsonArray.put(data.json);
                }

            }
        } catch (JSONException je) {
            Logger.error(TAG, "putDataList JSON Exception : " + je.getMessage());
        }
    }

    /**
     * Wraps the current content under the dotted keys: "a.b" turns {"x":1} into
     * {"a":{"b":{"x":1}}}; an empty path changes nothing.
     */
    public void nestPath(String path) {
        if (!path.isEmpty()) {
            // nest the current json under the keys of the dotted path
            String[] components = path.split("\\.");
            List<String> componentsList = new ArrayList<>(Arrays.asList(components));
            nestKeys(componentsList);
        }
    }
    /**
     * Replaces an existing array at the end of the path with finalSource's objects, shared by
     * reference. Example: "form.rows" on {"form":{"rows":[...]}} swaps rows. Missing nodes are not
     * created, and a path ending on any other type writes nothing.
     */
    public void setListAtPath(String path, List<JsonData> finalSource) {
        if (json == null)
            return;

        try {
            JSONObject currentJson = json;
            String jsonToAddTo = "";

            int indexValue = 0;

            String[] pathNodes = path.split("\\.");

            for (int i = 0; i < pathNodes.length; i++) {
                jsonToAddTo = pathNodes[i];
                if (jsonToAddTo.contains("[")) {
                    int startIndex = jsonToAddTo.indexOf('[');
                    String indexString = jsonToAddTo.substring(startIndex + 1, jsonToAddTo.length() - 1);
                    jsonToAddTo = jsonToAddTo.substring(0, startIndex);

                    if (!TemplateUtils.isNumeric(indexString) && indexString.equalsIgnoreCase("selected")) {
                        indexString = VariableStore.getInstance().formatValue(joinPathUpTo(pathNodes, i));
                        if (TextUtils.isEmpty(indexString))
                            return;
                    }
                    if (TemplateUtils.isNumeric(indexString))
                        indexValue = Integer.parseInt(indexString);
                }
                if (currentJson.has(jsonToAddTo)) {
                    if (currentJson.get(jsonToAddTo) instanceof JSONObject) {
                        currentJson = (JSONObject) currentJson.get(jsonToAddTo);
                    } else if (currentJson.get(jsonToAddTo) instanceof JSONArray) {
                        JSONArray jsonArray = currentJson.getJSONArray(jsonToAddTo);
                        String lastIndexString = pathNodes[pathNodes.length - 1];
                        String indexRemovedLastPathString = "";
                        if (lastIndexString.contains("[")) {
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(lastIndexString);
                            if (matcher.find())
                                indexRemovedLastPathString = lastIndexString.replace(matcher.group(0), "");
                        }
                        if ((path.matches(".*\\[[0-9]*\\]$") && indexRemovedLastPathString.equals(jsonToAddTo)) || jsonToAddTo.equals(lastIndexString)) {
                            jsonArray = convertListDataToJsonArray(finalSource);

                            currentJson.put(jsonToAddTo, jsonArray);
                            return;
                        } else {
                            // Entering an array mid-path uses indexValue; an index out of range
                            // throws, and nothing is written.
                            currentJson = jsonArray.getJSONObject(indexValue);
                        }

                    }
                }
            }
        } catch (JSONException je){

        }

    }

    /**
     * Reverses keyList in place, so the caller's list changes, and wraps the innermost key first.
     * A key containing "[]" wraps the content in a one-element array: ["a","b[]"] gives
     * {"a":{"b":[old]}}. Empty keys are skipped.
     */
    public void nestKeys(List<String> keyList) {
        if (keyList != null && !keyList.isEmpty()) {
            JSONObject tempJSON;

            /*from list of keys, create under key nesting:
              in="key1.key2.key3" json={1,2,3} -> out={ key1 : { key2: { key3: {1,2,3 } } } }
             */
            Collections.reverse(keyList);

            for (String k : keyList) {
                if (!k.isEmpty()) {
                    tempJSON = new JSONObject();
                    try {
                        if (k.contains("[]")) {
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(json);
                            tempJSON.put(k.replace("[]", ""), jsonArray);
                        } else {
                            tempJSON.put(k, json);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // Each pass makes the new wrapper the current content, so after the loop json
                    // is the outermost object.
                    json = tempJSON;
                }
            }
        }
    }
    /**
     * Merges with array appending.
     */
    public boolean mergeFrom(JsonData other) {
        return mergeWith(other, true);
    }

    public void putIntByPath(String path, int value){
        putByPath(path, value);
    }

    /**
     * Recursive merge into this object: new keys are added, and objects on both sides merge
     * recursively. Arrays either append everything or add only items whose text is missing, and
     * other values overwrite. With base {"t":[1,2]} and other {"t":[2,3]}, appending gives
     * [1,2,2,3] and not appending gives [1,2,3]. Values from other are stored by reference.
     */
    public boolean mergeWith(JsonData other, boolean arraysAppend) {
        try {
            Iterator<String> keys = other.json.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = other.json.get(key);

                // key is not on the base, add it
                if (!json.has(key)) {
                    json.put(key, value);
                    continue;
                }

                // key is already present
                if (value instanceof JSONObject) {
                    // getObject wraps the same nested JSONObject, so the recursive merge edits
                    // this tree in place; when the base value is not an object, it is kept
                    // unchanged.
                    if(!(getObject(key) == null)){
                        getObject(key).mergeWith(new JsonData((JSONObject)value), arraysAppend);
                    }

                } else {
                    if (value instanceof JSONArray){
                        JSONArray jsonArray = (JSONArray) value;
                        // merge into the existing array, if any; without appending, only missing items are added
                        JSONArray array = json.optJSONArray(key);
                        // A base value that is not an array is dropped, and the incoming items go
                        // into a fresh array.
                        if (array == null) array = new JSONArray();
                        if (arraysAppend) {
                            for (int index = 0; index < jsonArray.length(); index++){
                                array.put(jsonArray.get(index));
                            }
                        } else {
                            Set<String> newSet = new HashSet<>();
                            for (int i=0; i< array.length(); i++) {
                                // Items are compared by their JSON text, so objects with the same
                                // keys in a different order count as different.
                                newSet.add(array.get(i).toString());
                            }
                            for (int j=0; j< jsonArray.length(); j++) {
                                if(!newSet.contains(jsonArray.get(j).toString()))
                                    array.put(jsonArray.get(j));
                            }
                        }
                        // Stores the array back under key, which a fresh array from the line above
                        // needs.
                        json.put(key, array);

                        continue;
                    }
                    // otherwise, just overwrite it with the new value:
                    json.put(key, value);
                }
            }

            return true;
        } catch (JSONException e) {
            Logger.error(TAG, "Error on deepMerge : " + e.getMessage());
            return false;
        }
    }



    public void putDoubleByPath(String path, Double value){
        putByPath(path, value);
    }

    /**
     * Like mergeWith, except that arrays and plain values from other replace the base outright:
     * base {"t":[1,2]} with {"t":[3]} gives [3]. Nested objects are still replaced key by key, and
     * a base value that is not an object is kept.
     */
    public boolean deepReplace(JsonData other) {
        try {
            Iterator<String> keys = other.json.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = other.json.get(key);

                // key is not on the base, add it
                if (!json.has(key)) {
                    json.put(key, value);

                    // key is already present
                } else if (value instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) value;
                    {
                        // recursively search down object tree to attempt replace:
                        JsonData object = getObject(key);
                        if (object != null)
                            object.deepReplace(new JsonData(jsonObject));
                    }
                } else {
                    if (value instanceof JSONArray){
                        JSONArray jsonArray = (JSONArray) value;
                        json.put(key, jsonArray);
                    }else
                        json.put(key, value);
                }
            }
            return true;
        } catch (JSONException e) {
            Logger.error(TAG, "Error on deepReplace : " + e.getMessage());
        }
        return false;
    }

    public void putStringByPath(String path, String value){
        putByPath(path, value);
    }

    /**
     * Uses matches, so the regex has to cover the whole key: "item_\\d+" accepts "item_3" but not
     * "my_item_3". An invalid regex gives an empty set.
     */
    public HashSet keysMatching(String regex) {
        HashSet<String> keys = new HashSet<String>();
        if(json == null)
            return keys;
        Iterator<String> key = json.keys();

        try {
            Pattern pattern = Pattern.compile(regex);
            while (key.hasNext()) {
                String next = key.next();
                Matcher matcher = pattern.matcher(next);
                if (matcher.matches()) {
                    keys.add(next);
                }
            }

        } catch (PatternSyntaxException ex) {
            // syntax error in the regular expression
        }
        return keys;
    }

    public void removeKey(String key) {
        if (json == null)
            return;
        json.remove(key);
    }


    public boolean getBoolean(String key) {
        if (json == null) {
            return false;
        }
        return json.optBoolean(key);
    }

    /**
     * Builds a new object holding only the keys found in renameFrom, under their mapped names:
     * {a:1,b:2} with {a:"x"} gives {x:1}. The values are shared, and each map value has to be a
     * String.
     */
    public JsonData renameKeys(Map renameFrom) {
        Iterator<String> itKeys = json.keys();
        JSONObject newJson = new JSONObject();
        while (itKeys.hasNext()) {
            String key = itKeys.next();
            if (renameFrom.containsKey(key)) {
                try {
                    newJson.put((String) renameFrom.get(key), json.get(key));
                } catch (JSONException e) {
                    // rethrown unchecked, the signature declares no JSONException
                    throw sneakyThrow(e);
                }
            }
        }
        return  new JsonData(newJson);
    }

    /**
     * Gives false, not defaultValue, when json is null.
     */
    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        if (json == null) {
            return false;
        }
        return json.optBoolean(key, defaultValue);

    }

    public List getChildren() {
        return getDataList("children");
    }

    /**
     * The "NOTSET" text is what ColorValue receives when the key is missing.
     */
    public ColorValue getTypedValue(String name, String color) {
        ColorValue result = null;
        if(json == null)
            return result;

        String o = json.optString(name, "NOTSET");
        ColorValue sdU = new ColorValue(o,color);
        result = sdU;
        return result;
    }

    /**
     * Returns a wrapper around the same nested JSONObject, so edits through it change this object.
     * Gives null for a missing key or a non-object value.
     */
    public JsonData getObject(String name) {
        JsonData sdO = null;
        try {
            if (!json.has(name)) {
                return null;
            }
            if (json.get(name) instanceof JSONObject) {
                sdO = new JsonData(json.optJSONObject(name));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException on getData : " + e.getMessage());
        }
        return sdO;

    }

    public DataList getListWrapper(String key) {
        return new DataList(getDataList(key));
    }

    /**
     * One JsonData for each element, sharing the element objects. A non-object element becomes a
     * JsonData whose json is null. A missing or non-array key gives an empty list, and null comes
     * only from a null json.
     */
    public List<JsonData> getDataList(String name) {
        if(json == null)
            return null;

        ArrayList navs = new ArrayList();
        JSONArray jsonArray = json.optJSONArray(name);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                JsonData sdO = new JsonData(object);
                navs.add(sdO);

            }
        }

        return navs;
    }

    /**
     * Indexes the array's objects by their keyField string; each entry is a reparsed copy, not
     * shared. A later duplicate key overwrites an earlier one. An element without keyField stops
     * the loop, and the entries added so far are returned.
     */
    public HashMap getDataMap(String name, String keyField) {
        HashMap dataMap = new HashMap();
        if(json == null)
            return dataMap;

        if (!json.has(name)) {
            return dataMap;
        }
        try {
            JSONArray jsonArray = json.getJSONArray(name);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonobject = jsonArray.getJSONObject(i);
                String key = jsonobject.getString(keyField);
                dataMap.put(key, new JsonData(jsonobject.toString()));
            }
        } catch (JSONException je) {
            Logger.error(TAG, "getDataListAsString JSON Exception : " + je.getMessage());
        }
        return dataMap;

    }

    /**
     * The array's compact JSON text, or "" when the key is missing or holds something other than
     * an array.
     */
    public String getDataListAsString(String name) {
        String result = "";
        if(json == null)
            return result;

        if (!json.has(name)) {
            return result;
        }
        try {
            JSONArray jsonArray = json.getJSONArray(name);
            result = jsonArray.toString();
        } catch (JSONException je) {
            Logger.error(TAG, "getDataListAsString JSON Exception : " + je.getMessage());
        }
        return result;
    }

    /**
     * -1 stands for a missing value, a non-numeric value or a null json, so a stored -1 looks the
     * same.
     */
    public Double getDouble(String name) {
        if (json == null) {
            return -1d;
        }

        return json.optDouble(name, -1d);

    }

    /**
     * Parses the value's text, so "2.5" gives 2.5f and non-numeric text throws
     * NumberFormatException; a missing key or null json gives 0.
     */
    public float getFloat(String key) {
        String valueString = getStringOrDefault(key, "");

        if (!TextUtils.isEmpty(valueString)) {
            return Float.parseFloat(valueString);
        }
        return 0f;
    }

    /**
     * The test is on the key name, not its value: an empty name or "Transparent" in any case gives
     * null. A missing key passes "NOTSET" to GradientParser.
     */
    public GradientParser getColor(String name) {
        if (json == null) {
            return null;
        }
        if(!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("Transparent")) {
            return new GradientParser(json.optString(name, "NOTSET"));
        }else {
            return null;
        }
    }

    @Override
    public String toString() {
        // Compact JSON text, or null when json is null.
        return json == null ? null : json.toString();
    }

    /**
     * -1 when json is null, whatever def is.
     */
    public int getIntOrDefault(String key, int def) {
        if (json == null)
            return -1;
        return json.optInt(key, def);
    }

    /**
     * Returns the live object, so changes to it change this JsonData.
     */
    public JSONObject getJsonObject() {
        return json;
    }

    /**
     * optLong gives 0 for a missing key; -1 comes only from a null json.
     */
    public long getLong(String key) {
        if (json == null)
            return -1L;
        return json.optLong(key);
    }

    /**
     * The name of the only key when there is exactly one; "" for an empty object or more than one
     * key.
     */
    public String getSingleKey() {
        JSONArray keys = json.names();
        String result = "";
        if (keys == null) {
            return result;
        }
        if (keys.length() == 0 || keys.length() > 1) {
            return result;
        }
        result = keys.optString(0);
        return result;
    }
    /**
     * Walks the path and returns the items of the array at its end: {"a":{"rows":[{},{}]}} with
     * "a.rows" gives two items. A missing node, or a path ending on an object, gives an empty
     * list.
     */
    public List<JsonData> getDataListByPath(String path) {
        ArrayList navs = new ArrayList();
        if(json == null)
            return navs;

        try {
            JSONObject currentJson = json;
            String jsonToAddTo = "";

            int indexValue = 0;
            String[] pathNodes = path.split("\\.");

            for (int i = 0; i < pathNodes.length; i++) {
                jsonToAddTo = pathNodes[i];
                if (jsonToAddTo.contains("[")) {
                    int startIndex = jsonToAddTo.indexOf('[');
                    String indexString = jsonToAddTo.substring(startIndex + 1, jsonToAddTo.length() - 1);
                    jsonToAddTo = jsonToAddTo.substring(0, startIndex);

                    if (!TemplateUtils.isNumeric(indexString) && indexString.equalsIgnoreCase("selected")) {
                        indexString = VariableStore.getInstance().formatValue(joinPathUpTo(pathNodes, i));
                        if (TextUtils.isEmpty(indexString))
                            return navs;
                    }
                    if (TemplateUtils.isNumeric(indexString))
                        indexValue = Integer.parseInt(indexString);
                }
                if (currentJson.has(jsonToAddTo)) {
                    if (currentJson.get(jsonToAddTo) instanceof JSONObject) {

                        currentJson = (JSONObject) currentJson.get(jsonToAddTo);
                    } else if (currentJson.get(jsonToAddTo) instanceof JSONArray) {
                        JSONArray jsonArray = currentJson.getJSONArray(jsonToAddTo);
                        String lastIndexString = pathNodes[pathNodes.length - 1];
                        String indexRemovedLastPathString = "";
                        if (lastIndexString.contains("[")) {
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(lastIndexString);
                            if (matcher.find())
                                indexRemovedLastPathString = lastIndexString.replace(matcher.group(0), "");
                        }
                        if ((path.matches(".*\\[[0-9]*\\]$") && indexRemovedLastPathString.equals(jsonToAddTo)) || jsonToAddTo.equals(lastIndexString)) {
                            // The array is wrapped under a temporary key so that getDataList does
                            // the item conversion; the items share the array's objects.
                            JsonData tempObj = new JsonData("listData", jsonArray);
                            return tempObj.getDataList("listData");
                        } else {
                            currentJson = jsonArray.getJSONObject(indexValue);
                        }
                    }

                } else {
                    return navs;

                }

            }
        } catch (JSONException je){

        }
        return navs;
    }

    /** The objects of the JSON array this was made from (JsonData(String) with "[...]"); null when it was no array. */
    public List<JsonData> asList() {
        // Reparses arrayText on each call, so each list holds fresh copies, and a non-object
        // element gives a JsonData whose json is null.
        if (arrayText == null) {
            return null;
        }
        try {
            return new JsonData("items", new JSONArray(arrayText)).getDataList("items");
        } catch (JSONException e) {
            return null;
        }
    }

    // The same members under the other names that callers use.
    public String getString(String key) { return getStringOrEmpty(key); }
    public String getAsString(String key) { return getStringOrEmpty(key); }
    public String optString(String key, String def) { return getStringOrDefault(key, def); }
    public boolean optBoolean(String key, boolean def) { return getBooleanOrDefault(key, def); }
    public int optInt(String key, int def) { return getIntOrDefault(key, def); }
    public String getPathValue(String path) { return getStringValue(path); }
    public boolean has(String key) { return hasKey(key); }
    public JsonData getJsonData(String key) { return getObject(key); }
    public List<JsonData> getList(String key) { return getDataList(key); }
    public DimensionValue getDimension(String key, String def) { return getStringObject(key, def); }
    public GradientParser getBackground(String key) { return getColor(key); }
    /**
     * This two-argument getColor goes to getTypedValue and returns a ColorValue, while
     * getColor(String) returns a GradientParser.
     */
    public ColorValue getColor(String key, String def) { return getTypedValue(key, def); }
    public void put(String key, JsonData data) { putData(key, data); }
    public void put(String key, int value) { putInt(key, value); }
    public void put(String key, String value) { putString(key, value); }
    public void putObject(String key, JsonData data) { putData(key, data); }
    public void putList(String key, List<JsonData> list) { putDataList(key, list); }
    public void putArray(String key, String jsonArray) { putJsonArrayString(key, jsonArray); }
    public void remove(String key) { removeKey(key); }
    /**
     * merge appends arrays through mergeFrom, while replaceWith swaps them whole through
     * deepReplace.
     */
    public boolean merge(JsonData other) { return mergeFrom(other); }
    public boolean replaceWith(JsonData other) { return deepReplace(other); }
    public JsonData remapKeys(Map renameFrom) { return renameKeys(renameFrom); }


    /**
     * The unchecked cast to T is erased, so a checked exception is rethrown without a throws
     * clause. The RuntimeException return type lets callers write "throw sneakyThrow(e)", but the
     * method always throws and never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
