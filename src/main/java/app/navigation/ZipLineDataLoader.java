/*
 * Adapts the shared network layer to ZipLine calls. It uses request paths as URLs unchanged,
 * supplies ZipLineAuthTokenHelper, and sends response maps through ZipLineResponseHooks.
 * standardizeResponse rewrites raw response text into one shape, using the handling rules found in
 * the mapData map. It tries these in order: a successHandling entry for the response's httpCode,
 * then an errorHandling entry for that code, then the whole errorHandling template for an empty
 * HTML response, and finally the response's own Error object.
 */
package app.navigation;

import app.bridge.JsonMapConverter;
import app.data.JsonData;

import kotlin.collections.MapsKt;

import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.pdi.common.data.DataLoadHelperInterface;
import com.pdi.common.network.AuthTokenHelperI;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ZipLineDataLoader implements DataLoadHelperInterface {
    /**
     * True when errors[0].errorMessage is empty. checkNotNull throws if that lookup returns null.
     */
    public final boolean hasNoErrorMessage(JsonData data) {
        Intrinsics.checkNotNullParameter(data, "data");
        CharSequence errorMessage = data.getStringValue("errors[0].errorMessage");
        Intrinsics.checkNotNull(errorMessage);
        return errorMessage.length() == 0;
    }

    @Override
    public String buildUrl(String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        // No base URL is prepended; the path is already the full URL.
        return path;
    }

    @Override
    public AuthTokenHelperI getAuthTokenHelper() {
        // A new helper is built on each call; it has no fields, so nothing is lost.
        return new ZipLineAuthTokenHelper();
    }

    @Override
    public boolean isHTTPErrorNeeded() {
        return true;
    }

    @Override
    public Map manipulateResponse(String actionName, Map mapData) {
        Intrinsics.checkNotNullParameter(actionName, "actionName");
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(mapData, "mapData");
        }
        ZipLineResponseHooks.Companion companion = ZipLineResponseHooks.companion;
        // The map is wrapped as JsonData so the hooks can work on it. It is converted back to a
        // mutable map afterwards.
        JsonData processed = companion.processResponse(actionName, JsonMapConverter.toJsonWrapper(mapData));
        if (processed != null) {
            Map processedMap = JsonMapConverter.toMap(processed);
            if (processedMap != null) {
                return MapsKt.toMutableMap(processedMap);
            }
        }
        // Returns null when the hooks return null or the conversion back to a map yields null.
        return null;
    }

    @Override
    public String standardizeResponse(Map mapData, String response) {
        Intrinsics.checkNotNullParameter(mapData, "mapData");
        Intrinsics.checkNotNullParameter(response, "response");
        JsonData jsonWrapper = JsonMapConverter.toJsonWrapper(mapData);
        JsonData responseData = new JsonData(response);
        // An empty body returns an empty string rather than JSON.
        if (responseData.isEmpty()) {
            return "";
        }
        // httpCode is read from the response body, so the keys in successHandling and
        // errorHandling must match it as strings, for example "200".
        String httpCode = responseData.getString("httpCode");
        JsonData successHandling = jsonWrapper.getObject("successHandling");
        // The success check comes first, so a code listed in both successHandling and
        // errorHandling is treated as success.
        if (successHandling != null && !successHandling.isEmpty() && successHandling.hasKey(httpCode)) {
            // Merge the success template for this HTTP code, filled from the response.
            String handling = successHandling.getObject(httpCode).toString();
            Intrinsics.checkNotNullExpressionValue(handling, "toString(...)");
            // Markers in the template are resolved against the response's own values. The filled
            // template is then merged into the response.
            JsonData resolved = new JsonData(TemplateUtils.resolveMarkers(handling, responseData));
            responseData.mergeFrom(resolved);
            responseData.putString("responseCode", "SUCCESS");
            String result = responseData.toString();
            Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
            return result;
        }
        JsonData errorHandling = jsonWrapper.getObject("errorHandling");
        if (errorHandling != null && !errorHandling.isEmpty()) {
            String errorHttpCode = responseData.getString("httpCode");
            if (errorHandling.hasKey(errorHttpCode)) {
                // Merge the error template for this HTTP code, filled from the response.
                String handling = errorHandling.getObject(errorHttpCode).toString();
                Intrinsics.checkNotNullExpressionValue(handling, "toString(...)");
                JsonData resolved = new JsonData(TemplateUtils.resolveMarkers(handling, responseData));
                responseData.mergeFrom(resolved);
                String result = responseData.toString();
                Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
                return result;
            }
            // Reached only when errorHandling exists but has no entry for this httpCode.
            if (jsonWrapper.hasKey("responseFormat") && Intrinsics.areEqual(jsonWrapper.getString("responseFormat"), "html")) {
                String html = responseData.getString("html");
                Intrinsics.checkNotNullExpressionValue(html, "getString(...)");
                if (html.length() == 0) {
                    // An empty HTML response is treated as an error.
                    String handling = errorHandling.toString();
                    Intrinsics.checkNotNullExpressionValue(handling, "toString(...)");
                    JsonData errorData = new JsonData(TemplateUtils.resolveMarkers(handling, responseData));
                    // For example, a response {"error":"timeout","html":""} with a template that
                    // leaves errors[0].errorMessage empty gets "timeout" written there before the
                    // merge.
                    if (responseData.hasKey("error") && hasNoErrorMessage(errorData)) {
                        errorData.putStringByPath("errors[0].errorMessage", responseData.getStringValue("error"));
                    }
                    responseData.mergeFrom(errorData);
                    String result = responseData.toString();
                    Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
                    return result;
                }
            }
        }
        // Reached when no template applied: no errorHandling at all, an unmatched code with a
        // non-HTML format, or HTML that is not empty.
        if (responseData.hasKey("Error")) {
            JsonData errorEntry = new JsonData();
            String errorId = responseData.getStringValue("Error.ID");
            Intrinsics.checkNotNull(errorId);
            // An error ID of 0 means the call succeeded.
            if (Integer.parseInt(errorId) != 0) {
                String prefix = "26";
                if (jsonWrapper.hasKey("defaultErrorPrefix")) {
                    String configuredPrefix = jsonWrapper.getString("defaultErrorPrefix");
                    Intrinsics.checkNotNullExpressionValue(configuredPrefix, "getString(...)");
                    // An empty configured prefix keeps the default "26".
                    if (configuredPrefix.length() > 0) {
                        prefix = jsonWrapper.getString("defaultErrorPrefix");
                        Intrinsics.checkNotNullExpressionValue(prefix, "getString(...)");
                    }
                }
                errorEntry.putString("errorCode", prefix + errorId);
                if (Integer.parseInt("0") == 0) {
                    errorEntry.putString("errorMessage", responseData.getStringValue("Error.Message"));
                }
                // The entry is appended to the errors list, and responseCode is not set on this
                // path.
                responseData.appendData("errors", errorEntry);
            } else {
                responseData.putString("responseCode", "SUCCESS");
            }
        } else {
            // A response without an Error object counts as success.
            responseData.putString("responseCode", "SUCCESS");
        }
        String result = responseData.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }
}
