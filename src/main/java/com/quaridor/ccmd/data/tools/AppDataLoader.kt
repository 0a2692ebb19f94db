/*
 * Loads the app's project, component, asset-backed and remote JSON into DataManager, and provides
 * helpers that read that data back by dotted path. loadProjectData tries the copy cached in shared
 * preferences and falls back to bundled assets. The nested EventTask classes do follow-up work
 * when EventManager fires an event, such as loading formats, styles, image CDN settings and
 * remotely fetched code. ExternalCodeTask fetches each entry in parallel through fetchUrlAsync and
 * blocks until all are done. The remaining helpers convert launch URIs, map bounds, error strings,
 * Base64 payloads and referral parameters, and sort lists numerically through FloatComparator.
 */
package com.quaridor.ccmd.data.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Base64
import app.auth.ApiClient
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pdi.common.event.EventManager
import com.pdi.common.event.EventTask
import app.data.ContentManager
import app.data.ConfigManager as ContextHolder
import app.data.DataManager
import app.data.JsonData
import app.data.FrictionDataHelper
import app.format.FormatSource
import app.format.Logger
import app.format.SpanColorizer
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import app.member.Analytics
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.datepicker.ViewUtils2 as ProjectDataHelper
import app.token.HttpRequest
import app.ui.ImageCdnHelper

abstract class AppDataLoader {

    /** Support class to compare floats */
    private class FloatComparator(private val key: String, private val ascending: Boolean) : Comparator<JsonData> {
        /**
         * Orders two rows by the float value stored under key, reading each value as a string. For
         * example, ascending "2" against "10" compares 2.0 with 10.0 and gives -1, while
         * descending reverses the operands and gives 1. With "3" against "" the first row is
         * numeric and the second is not, so the result is -1 whatever the direction.
         */
        override fun compare(o1: JsonData, o2: JsonData): Int {
            val o1ValString = o1.getStringOrEmpty(key)
            val o2ValString = o2.getStringOrEmpty(key)

            // Starting at 1 puts a row whose value is empty or not a float after a numeric row;
            // two such rows compare equal.
            // Numeric rows therefore come before empty or non-numeric ones in both directions;
            // only numeric pairs follow the ascending flag.
            var res = if (o2ValString.isNotEmpty() && TemplateUtils.isFloat(o2ValString)) 1 else 0

            if (o1ValString.isNotEmpty() && TemplateUtils.isFloat(o1ValString)) {
                res = if (o2ValString.isNotEmpty() && TemplateUtils.isFloat(o2ValString)) {
                    if (ascending) {
                        o1ValString.toFloat().compareTo(o2ValString.toFloat())
                    } else {
                        o2ValString.toFloat().compareTo(o1ValString.toFloat())
                    }
                } else {
                    -1
                }
            }

            return res
        }
    }

    /**
     * Handles the "<page>Available" event that registerAvailableEvent wires up, applying an API
     * action to data already stored in DataManager.
     */
    class ApiActionTask(private val appPageName: String, private val data: JsonData) : EventTask {

        override fun onEvent() {
            // we need to handle updating the data objects with the new api action(s)

            val dataManagerKey = data.getStringOrEmpty("dataManagerKey")
            // The task payload gives the DataManager key to update; if nothing is stored under it,
            // the event is ignored and nothing is written.
            val originalDataObject = DataManager.getInstance().getData(dataManagerKey)

            if (originalDataObject != null) {
                //handle setting data here.
                val apiActionName = data.getStringOrEmpty("apiAction")
                // FrictionDataHelper turns the stored object plus the named action into a
                // replacement object, and this is stored back under the same key in the current
                // scope.
                val newData = FrictionDataHelper.processResponse(apiActionName, originalDataObject, null)
                DataManager.getInstance().putWithCurrentScope(dataManagerKey, newData)
            }
        }
    }

    /**
     * Initializes ImageCdnHelper only when the content includes an "AppImageCDN" element, so apps
     * without one skip CDN setup.
     */
    class ImageCacheTask(private val context: Context) : EventTask {
        override fun onEvent() {
            if (ContentManager.getInstance().hasElement("AppImageCDN")) {
                ImageCdnHelper.initialize(context)
            }
        }
    }

    /**
     * Loads application formats from static content once project data is available, then
     * initializes the expression evaluator.
     */
    class FormatsTask : EventTask {
        override fun onEvent() {
            if (ContentManager.getInstance().hasElement("AppFormats")) {
                // Both checks must pass, since the marker below resolves against project data;
                // with no project data neither the formats nor the evaluator are touched.
                if (!DataManager.getInstance().getProjectData(null).isEmpty()) {
                    val appFormats: JsonData? = ProjectDataHelper.parsePageData("|~ StaticContent.AppFormats.Container.FormatsContainer ~|")
                    if (appFormats != null) {
                        FormatSource.load(appFormats)
                    }
                    // This runs even when the formats marker resolves to null, as long as project
                    // data exists.
                    ExpressionEvaluator.initialize()
                }
            }
        }
    }

    /**
     * Loads application styles into SpanColorizer from static content, under the same element and
     * project-data checks as FormatsTask but without initializing the evaluator.
     */
    class StylesTask : EventTask {
        override fun onEvent() {
            if (ContentManager.getInstance().hasElement("AppStyles")) {
                if (!DataManager.getInstance().getProjectData(null).isEmpty()) {
                    val appStyles: JsonData? = ProjectDataHelper.parsePageData("|~ StaticContent.AppStyles.Container.StylesContainer ~|")
                    if (appStyles != null) {
                        SpanColorizer.loadStyles(appStyles)
                    }
                }
            }
        }
    }

    /**
     * Syncs remotely hosted code with DataManager: every key listed now or saved from the previous
     * run is either refetched and persisted or removed. Keys are processed in parallel and this
     * call blocks until all have finished.
     */
    class ExternalCodeTask : EventTask {
        override fun onEvent() {
            if (ContentManager.getInstance().hasElement("ExternalizedCode")) {
                val externalizedData = ProjectDataHelper.parsePageData("|~ StaticContent.ExternalizedCode ~|") ?: JsonData()
                // This map holds the keys that loaded successfully last time; merging it with the
                // current list makes keys that are no longer listed go through the reset path
                // below.
                val externalCodeData = DataManager.getInstance().getData("ExternalCodeData") ?: JsonData()
                val savedExternalCode = JsonData()

                externalCodeData.mergeFrom(externalizedData)
                // The count must equal the number of coroutines launched below, which is why the
                // merge happens first; with zero keys, await returns at once.
                val latch = CountDownLatch(externalCodeData.size())

                externalCodeData.keys().forEach { key ->
                    CoroutineScope(Dispatchers.IO).launch {
                        var doReset = true
                        val newContent: String

                        // Only keys still in the current static content are fetched; a key found
                        // only in the previous saved map keeps doReset true and is deleted.
                        if (externalizedData.hasKey(key)) {
                            newContent = fetchUrlAsync(this, externalizedData.getStringOrEmpty(key), "application/json", null).await()
                            // A response is accepted only if it is non-empty, starts with '{' and
                            // parses to a non-empty object; anything else, including the "" that
                            // fetchUrlAsync returns on a null response, leads to a reset.
                            if (newContent.isNotEmpty() && newContent.first() == '{') {
                                val newJson = JsonData(newContent)
                                if (!newJson.isEmpty()) {
                                    // The HTTP status field is removed before the payload is
                                    // persisted under the key.
                                    newJson.removeKey("httpCode")
                                    DataManager.getInstance().put(key, newJson, "persist")
                                    // Records the key and its URL so the next run treats this key
                                    // as previously loaded.
                                    savedExternalCode.putString(key, externalizedData.getStringOrEmpty(key))
                                    doReset = false
                                }
                            }
                        }

                        // Clears both the in-memory value and the preference copy so a failed or
                        // delisted key leaves nothing stale behind.
                        if (doReset) {
                            DataManager.getInstance().remove(key)
                            DataManager.getInstance().removeFromPrefs(key)
                        }

                        // Called on every path so await below cannot wait on a key that has
                        // finished.
                        latch.countDown()
                    }
                }

                try {
                    // Blocks the calling thread until every key has counted down; only then is the
                    // set of successful keys persisted for the next run.
                    latch.await()
                    DataManager.getInstance().put("ExternalCodeData", savedExternalCode, "persist")
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        private val TAG = AppDataLoader::class.java.simpleName

        val tag: String
            get() = TAG

        /**
         * Checks only the top level of the assets folder; files in subfolders are not found.
         */
        fun assetExists(context: Context, fileName: String): Boolean {
            return context.resources.assets.list("")!!.contains(fileName)
        }

        /**
         * Returns a JsonData holding "projectData" and/or "componentData", preferring the
         * preference cache over bundled assets.
         */
        fun loadProjectData(context: Context): JsonData {
            var value = JsonData()

            // load the locally cached project and component data first
            if (value.isEmpty()) {
                value = loadCachedProjectAndComponents(context)
            }

            // if still no projectData, load default app json
            if (value.getObject("projectData") == null || value.getObject("projectData")!!.isEmpty()) {
                value = loadDefaultJson(context)
            }

            return value
        }

        /**
         * Reads the cached project and component JSON strings from default shared preferences;
         * each is added to the result only if it parses to a non-empty object.
         */
        private fun loadCachedProjectAndComponents(context: Context): JsonData {
            val cachedData = JsonData()
            var cachedProjectData = JsonData()
            var cachedComponentData = JsonData()

            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val projectJSONObject = prefs.getString("projectData", "")

            if (!TextUtils.isEmpty(projectJSONObject)) {
                cachedProjectData = JsonData(projectJSONObject)

                val bundle = Bundle()
                bundle.putString("JSONVersion", cachedProjectData.getStringOrDefault("JSON_VERSION", "no json version found"))
                bundle.putString("versionInfo", TemplateUtils.buildVersionParams(context).toString())
                // Logs which JSON version came from the cache; the component branch logs the same
                // event name without a version.
                Analytics.getInstance().logEvent("load_local_cached_JSON", bundle)
            }

            val componentJSONObject = prefs.getString("componentData", "")

            if (!TextUtils.isEmpty(componentJSONObject)) {
                cachedComponentData = JsonData(componentJSONObject)

                val bundle = Bundle()
                bundle.putString("versionInfo", TemplateUtils.buildVersionParams(context).toString())
                Analytics.getInstance().logEvent("load_local_cached_JSON", bundle)
            }

            if (!cachedProjectData.isEmpty()) {
                cachedData.putData("projectData", cachedProjectData)
            }

            if (!cachedComponentData.isEmpty()) {
                cachedData.putData("componentData", cachedComponentData)
            }

            return cachedData
        }

        /**
         * Same shape as the cached loader, but reads App.json and Default_Component.json from
         * assets and logs distinct analytics events for each.
         */
        private fun loadDefaultJson(context: Context): JsonData {
            val defaultData = JsonData()
            var defaultProjectData = JsonData()
            var defaultComponentData = JsonData()

            val projectJSON = TemplateUtils.readAssetFile("App.json", context)

            if (!TextUtils.isEmpty(projectJSON)) {
                defaultProjectData = JsonData(projectJSON)

                val bundle = Bundle()
                bundle.putString("JSONVersion", defaultProjectData.getStringOrDefault("JSON_VERSION", "no json version found"))
                bundle.putString("versionInfo", TemplateUtils.buildVersionParams(context).toString())
                Analytics.getInstance().logEvent("load_local_default_JSON", bundle)
            }

            val componentJSON = TemplateUtils.readAssetFile("Default_Component.json", context)

            if (!TextUtils.isEmpty(componentJSON)) {
                defaultComponentData = JsonData(componentJSON)
                val bundle = Bundle()
                bundle.putString("versionInfo", TemplateUtils.buildVersionParams(context).toString())
                Analytics.getInstance().logEvent("load_local_default_component_JSON", bundle)
            }

            if (!defaultProjectData.isEmpty()) {
                defaultData.putData("projectData", defaultProjectData)
            }

            if (!defaultComponentData.isEmpty()) {
                defaultData.putData("componentData", defaultComponentData)
            }

            return defaultData
        }

        /**
         * Always writes the result under dmKey in the current scope, even when it is empty, so a
         * null or empty assetName stores an empty object.
         */
        private fun loadDataFromAsset(dmKey: String, assetName: String?): JsonData {
            val data = if (!assetName.isNullOrEmpty()) {
                JsonData(TemplateUtils.readAssetFile(assetName, ContextHolder.getAppContext()))
            } else {
                JsonData()
            }

            DataManager.getInstance().putWithCurrentScope(dmKey, data)
            return data
        }

        /**
         * Resolves the logged-in and logged-out launch actions and persists them.
         */
        @Suppress("UNUSED")
        fun saveAppLaunchActions() {
            // Starts from the preference copy, not the in-memory cache, so other keys already
            // saved in that object are kept.
            val appLaunchActions = DataManager.getInstance().loadFromPrefs("AppLaunchActionsData") ?: JsonData()
            val markers = "|~ StaticContent.AppLaunchActions.AppLoggedInLaunchActions.actions ~|"

            // resolveMarkers must not return null here, or the !! throws; an empty resolution
            // writes an empty list so stale actions from an earlier save are cleared.
            var resolvedMarkers = TemplateUtils.resolveMarkers(markers, null)!!
            if (resolvedMarkers.isNotEmpty()) {
                appLaunchActions.putJsonArrayString("AppLoggedInLaunchActions", resolvedMarkers)
            } else {
                appLaunchActions.putDataList("AppLoggedInLaunchActions", emptyList())
            }

            val markers_loggedOut = "|~ StaticContent.AppLaunchActions.AppLoggedOutLaunchActions.actions ~|"

            resolvedMarkers = TemplateUtils.resolveMarkers(markers_loggedOut, null)!!
            if (resolvedMarkers.isNotEmpty()) {
                appLaunchActions.putJsonArrayString("AppLoggedOutLaunchActions", resolvedMarkers)
            } else {
                appLaunchActions.putDataList("AppLoggedOutLaunchActions", emptyList())
            }

            // Persisted so the launch actions survive a restart.
            DataManager.getInstance().put("AppLaunchActionsData", appLaunchActions, "persist")
        }

        /**
         * Merges referral parameters into the BranchParamData object, stripping one leading "$",
         * "+" or "~" from each key. For example, "$deeplink_path" becomes "deeplink_path" and
         * "+clicked_link" becomes "clicked_link". Keys such as "~x" and "x" map to the same name,
         * and the one visited later overwrites the earlier one. The result is stored with the "no"
         * flag rather than the "persist" flag used elsewhere in this class.
         */
        fun saveBranchParams(data: JsonData) {
            val branchParamData = DataManager.getInstance().getData("BranchParamData") ?: JsonData()
            data.keys().forEach { key ->
                val jsonKey: String = if (!key.startsWith("\$") && !key.startsWith("+") && !key.startsWith("~")) {
                    key
                } else {
                    key.substring(1)
                }
                branchParamData.putString(jsonKey, data.getStringOrEmpty(key))
            }

            DataManager.getInstance().put("BranchParamData", branchParamData, "no")
        }

        /**
         * Decodes the part after the first "|" when the part before it, trimmed and lowercased, is
         * "closed", as in "Closed|<base64>". Any other value is returned unchanged.
         */
        fun decodeIfClosed(value: String): String {
            return if (value.substringBefore("|").trim().toLowerCase() == "closed") {
                decodeBase64(value.substringAfter("|"))
            } else {
                value
            }
        }

        /**
         * Whitespace is trimmed before decoding, and bytes are read as UTF-8; invalid Base64 is
         * reported to Crashlytics and yields "".
         */
        fun decodeBase64(value: String): String {
            return try {
                val data = Base64.decode(value.trim(), Base64.DEFAULT)

                String(data, charset = StandardCharsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                ""
            }
        }

        /**
         * Groups flat keys of the form "<base>_<field>" that contain "excPartnerAttributes" into
         * one JsonData per base. For example, "excPartnerAttributes1_name"=A,
         * "excPartnerAttributes1_id"=7 and "excPartnerAttributes2_name"=B give
         * [{name:A,id:7},{name:B}]. Output order follows the order keys are first seen, because
         * mutableMapOf keeps insertion order.
         */
        fun extractPartnerAttributes(data: JsonData): ArrayList<JsonData> {
            val m = ArrayList<JsonData>()
            val objStr = data.toString()
            // A quick pre-check on the serialized object; when it fails, an empty list is returned
            // without scanning keys.
            if (objStr.contains("excPartnerAttributes")) {
                // used a temporary map to capture all the kv pairs
                val largeDict = mutableMapOf<String, HashMap<String, String>>()

                // loop through keys of data json
                data.keys().forEach { k ->
                    if (k.contains("excPartnerAttributes") && k.contains("_")) {
                        // Only the first two segments are used, so in "a_b_c" the "_c" part is
                        // ignored.
                        val keySplit = k.split("_")

                        // get the base attribute name
                        val currentBase = keySplit[0]

                        // get the key name
                        val currentKey = keySplit[1]

                        // if the hashmap exists, add to it
                        if (largeDict.containsKey(currentBase)) {
                            largeDict[currentBase]!![currentKey] = data.getStringOrEmpty(k)
                        }

                        // else create it!
                        else {
                            val partnerAttributesDict = HashMap<String, String>()
                            partnerAttributesDict[currentKey] = data.getStringOrEmpty(k)
                            largeDict[currentBase] = partnerAttributesDict
                        }
                    }
                }

                // we have the base attribute name of each excPartner, so lets convert our hashmap to a datamanager obj
                largeDict.forEach { largeDictObjKV ->
                    val partnerAttributeData = JsonData()
                    largeDictObjKV.value.forEach { hashmapKV ->
                        partnerAttributeData.putString(hashmapKV.key, hashmapKV.value)
                    }
                    m.add(partnerAttributeData)
                }
            }

            return m
        }

        fun getVersion(): String = "1.30.1"

        /**
         * Alias for getDataByPath.
         */
        fun getData(target: String): JsonData = getDataByPath(target)

        /**
         * Alias for getOrLoadData.
         */
        fun loadOrCreateData(dmKey: String, assetName: String?): JsonData = getOrLoadData(dmKey, assetName)

        /**
         * Alias for saveBranchParams.
         */
        fun handleReferringParams(data: JsonData) = saveBranchParams(data)

        /**
         * Walks a dotted path whose first segment is a DataManager key; a segment may end in "[n]"
         * to pick element n of a list. For "Cart.items[1]" the node is "Cart", steps are
         * ["items[1]"], and the result is the second item. The index must lie within the list.
         */
        fun getDataByPath(target: String): JsonData {
            val firstDot = target.indexOf('.')
            val lastDot = target.lastIndexOf('.')

            // A target with no dot, or one that starts with a dot, skips the walk and is looked up
            // whole in DataManager.
            if (firstDot > 0 && lastDot > 0) {
                val node = target.substring(0, firstDot)
                val key = target.substring(lastDot + 1, target.length)
                val steps = target.substring(firstDot + 1, target.length).split(".")

                var traversal = DataManager.getInstance().getData(node)
                for ((index, step) in steps.withIndex()) {
                    if (traversal != null) {
                        // Since key is the text after the last dot, this holds exactly on the last
                        // step.
                        if (index == steps.size - 1 && step == key) {
                            // check for a list here
                            if (step.endsWith("]")) {
                                val parsedKey = step.substring(0, step.indexOf('['))

                                val indexString = step.substring(step.indexOf('[') + 1, step.indexOf(']'))

                                // A final bracket step whose list key is absent returns an empty
                                // object instead of indexing.
                                return if (traversal.hasKey(parsedKey)) {
                                    traversal.getDataList(parsedKey)[indexString.toInt()]
                                } else {
                                    JsonData()
                                }
                            }

                            return traversal.getObject(step) ?: JsonData()
                        } else {
                            traversal = if (step.endsWith("]")) {
                                val parsedKey = step.substring(0, step.indexOf('['))

                                val indexString = step.substring(step.indexOf('[') + 1, step.indexOf(']'))

                                traversal.getDataList(parsedKey)[indexString.toInt()]
                            } else {
                                traversal.getObject(step)
                            }
                        }
                    } else {
                        // A missing intermediate object ends the walk, and the whole target string
                        // is then tried as a plain DataManager key, falling back to an empty
                        // object.
                        break
                    }
                }
            }

            return DataManager.getInstance().getData(target) ?: JsonData()
        }

        /**
         * Same walk as getDataByPath, but returns the list stored under the last segment. That
         * segment is used as a plain key, and brackets are honored only on earlier steps.
         */
        fun getDataListByPath(target: String): List<JsonData> {
            val firstDot = target.indexOf('.')
            val lastDot = target.lastIndexOf('.')

            if (firstDot > 0 && lastDot > 0) {
                val node = target.substring(0, firstDot)
                val key = target.substring(lastDot + 1, target.length)
                val steps = target.substring(firstDot + 1, target.length).split(".")

                var traversal = DataManager.getInstance().getData(node)
                for ((index, step) in steps.withIndex()) {
                    if (traversal != null) {
                        if (index == steps.size - 1 && step == key) {
                            return traversal.getDataList(step)
                        } else {
                            traversal = if (step.endsWith("]")) {
                                val parsedKey = step.substring(0, step.indexOf('['))

                                val indexString = step.substring(step.indexOf('[') + 1, step.indexOf(']'))

                                traversal.getDataList(parsedKey)[indexString.toInt()]
                            } else {
                                traversal.getObject(step)
                            }
                        }
                    } else {
                        break
                    }
                }
            }

            // Unlike getDataByPath there is no whole-target lookup, so a target without a dot, or
            // a broken path, always yields an empty list.
            return ArrayList()
        }

        fun getLaunchUri(launchData: JsonData): Uri {
            return Uri.parse(launchData.getStringOrEmpty("launchDeepLinkUri"))
        }

        fun getLaunchPath(launchData: JsonData): String {
            return getLaunchUri(launchData).path!!.replace("/", "")
        }

        /**
         * Reads the logged-in or logged-out default page name from project settings, returning ""
         * if that setting is missing.
         */
        fun getDefaultPage(projectData: JsonData): String {
            // Determines which page to load based on if there are credentials
            return if (ProjectDataHelper.hasCredentialsSet()) {
                ProjectDataHelper.getSettings(projectData).getStringOrEmpty("loggedInDefaultPage")
            } else {
                ProjectDataHelper.getSettings(projectData).getStringOrEmpty("loggedOutDefaultPage")
            }
        }

        /**
         * Builds a one-element JSON array describing the OS release and device model, with
         * newlines stripped; returns "" if building it throws.
         */
        fun getDeviceTag(): String {
            var deviceTagString = ""

            try {
                val deviceTag = JSONArray()
                val deviceInfo = JSONObject()

                deviceInfo.put("deviceType", "and")
                deviceInfo.put("deviceModeType", "cons")
                deviceInfo.put("deviceOSVer", Build.VERSION.RELEASE)
                deviceInfo.put("DeviceID", Build.MODEL)
                deviceTag.put(deviceInfo)

                deviceTagString = deviceTag.toString().replace("\n", "")
            } catch (e: JSONException) {
                Logger.errorWithThrowable("DeviceTag", "Caught JSONException", e)
            }

            return deviceTagString
        }

        /**
         * Sends a GET with the given Content-Type header, and the payload as body when non-empty,
         * within the caller's scope. A null response becomes "", so awaiting callers never see
         * null.
         */
        fun fetchUrlAsync(scope: CoroutineScope, url: String, contentType: String, payload: String?): Deferred<String> {
            return scope.async {
                val value: String

                val request = HttpRequest(HttpRequest.HttpMethod.GET)
                request.url = url
                request.putHeader("Content-Type", contentType)
                if (!payload.isNullOrEmpty()) {
                    request.setBody(payload)
                }

                val instance = ApiClient.getInstance()
                value = instance.sendRequest(request) ?: ""

                value
            }
        }

        private fun floatComparator(key: String, ascending: Boolean): Comparator<JsonData> {
            return FloatComparator(key, ascending)
        }

        /**
         * Writes bounds as "neLat:neLng:swLat:swLng"; parseLatLngBounds reads the same order back.
         */
        fun formatLatLngBounds(latLng: LatLngBounds): String {
            return "${latLng.northeast.latitude}:${latLng.northeast.longitude}:${latLng.southwest.latitude}:${latLng.southwest.longitude}"
        }

        /**
         * Returns the cached value only when the key is present and its data is non-empty. A
         * present-but-null or empty entry, or a missing key, reloads from the asset, which also
         * overwrites the cache entry.
         */
        fun getOrLoadData(dmKey: String, assetName: String?): JsonData {
            if (DataManager.getInstance().getCache().containsKey(dmKey)) {
                val data = DataManager.getInstance().getData(dmKey)

                return data?.let { if (it.isEmpty()) loadDataFromAsset(dmKey, assetName) else data } ?: loadDataFromAsset(dmKey, assetName)
            } else {
                return loadDataFromAsset(dmKey, assetName)
            }
        }

        /**
         * Expects at least four numeric colon-separated parts, or it throws. For
         * "30.0:40.0:10.0:20.0" it builds NE (30,40) and SW (10,20); LatLngBounds takes southwest
         * first, hence the order here.
         */
        fun parseLatLngBounds(latLngString: String): LatLngBounds {
            val latLongArray = latLngString.split(":")

            val northEast = LatLng(latLongArray[0].toDouble(), latLongArray[1].toDouble())
            val southWest = LatLng(latLongArray[2].toDouble(), latLongArray[3].toDouble())

            return LatLngBounds(southWest, northEast)
        }

        /**
         * Queues an ApiActionTask under the event name "<appPageName>Available".
         */
        fun registerAvailableEvent(appPageName: String, apiActionData: JsonData) {
            EventManager.addEventTask("${appPageName}Available", ApiActionTask(appPageName, apiActionData))
        }

        /**
         * Takes settings from the root's "settings" object if present, otherwise from static
         * content, defaulting to empty. It loads formats and styles when present and always
         * initializes the evaluator afterwards.
         */
        fun applyStaticSettings(projectRootData: JsonData) {
            val appSettings = if (projectRootData.hasKey("settings")) {
                projectRootData.getObject("settings")
            } else {
                ProjectDataHelper.parsePageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|")
            } ?: JsonData()

            // Application-wide Formats
            if (appSettings.hasKey("formats")) {
                appSettings.getObject("formats")?.let { FormatSource.load(it) }
            }

            // Application-wide Styles
            if (appSettings.hasKey("styles")) {
                appSettings.getObject("styles")?.let { SpanColorizer.loadStyles(it) }
            }

            ExpressionEvaluator.initialize()
        }

        /**
         * A null active network counts as not connected.
         */
        fun isNetworkConnected(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork?.isConnected ?: false
        }

        /**
         * parseErrorMessage takes api response string and parses title and message
         * API response string should be delimited with |, [title|message]
         *
         * @param errorMessage is response string from the API as title|message combo
         * @return JsonData with title and message as keys inside of JsonData
         */
        fun parseErrorMessage(errorMessage: String): JsonData {
            val parsedMessage = JsonData()

            if (errorMessage.contains("|")) {
                // Only the first two pieces are used, so "a|b|c" keeps "a" as title and "b" as
                // message; "Oops| Try again" gives title "Oops" and message "Try again", and "|"
                // alone gives "default" for both.
                val splitMessage = errorMessage.split(Regex("\\|"))

                Logger.debug(tag, "Title received: " + splitMessage[0])
                Logger.debug(tag, "Message received: " + splitMessage[1])

                val title = splitMessage[0].trim()

                if (TextUtils.isEmpty(title)) {
                    parsedMessage.putString("title", "default") // use the default title
                } else {
                    parsedMessage.putString("title", title) // use the parsed title
                }

                val message = splitMessage[1].trim()

                if (TextUtils.isEmpty(message)) {
                    parsedMessage.putString("message", "default") // use the default message
                } else {
                    parsedMessage.putString("message", message) // use the parsed message
                }
            } else {
                // Input without "|" is treated as a message only; "  " becomes message "default".
                parsedMessage.putString("title", "default") // use the default title

                val message = errorMessage.trim()

                if (TextUtils.isEmpty(message)) {
                    parsedMessage.putString("message", "default") // use the default message
                } else {
                    parsedMessage.putString("message", message) // use the parsed message
                }
            }

            return parsedMessage
        }

        /**
         * this will sort a list being passed through based on the key
         * e,g. ascending call ---->
         *
         * 1, 3, 4, 6, 2, 10, empty_string
         *
         * result ---->
         *
         * 1, 2, 3, 4, 6, 10, empty_string
         *
         * descending call ---->
         *
         * empty_string, 10, 1, 2, 3, 6, 4,
         *
         * result ---->
         *
         * 10, 6, 4, 3, 2, 1, empty_string
         *
         * @param offerData is list of data objects to sort
         * @param key is the key it should sort off of
         * @param ascending is the boolean of whether this should be ascending or not
         */
        fun sortByKey(offerData: List<JsonData>, key: String, ascending: Boolean): List<JsonData> {
            // sortedWith returns a new list and leaves the input unchanged; the sort is stable, so
            // rows that compare equal, such as two empty values, keep their input order.
            return offerData.sortedWith(floatComparator(key, ascending))
        }
    }
}
