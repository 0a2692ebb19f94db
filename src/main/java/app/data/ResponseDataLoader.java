/*
 * Implements only the response hooks of the data-load helper.
 */
package app.data;

import com.pdi.common.data.DataLoadHelperInterface;
import com.pdi.common.network.AuthTokenHelperI;

import java.util.Map;

import kotlin.NotImplementedError;
import kotlin.jvm.internal.Intrinsics;

/**
 * Passes responses through: data maps come back unchanged and response text is rebuilt through
 * JsonData.
 */
public final class ResponseDataLoader implements DataLoadHelperInterface {
    @Override
    public String buildUrl(final String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        // Every call throws NotImplementedError, as do getAuthTokenHelper and isHTTPErrorNeeded,
        // so callers must use only the response hooks.
        throw new NotImplementedError("An operation is not implemented: " + ("Not yet implemented"));
    }

    @Override
    public AuthTokenHelperI getAuthTokenHelper() {
        throw new NotImplementedError("An operation is not implemented: " + ("Not yet implemented"));
    }

    @Override
    public boolean isHTTPErrorNeeded() {
        throw new NotImplementedError("An operation is not implemented: " + ("Not yet implemented"));
    }

    @Override
    public Map manipulateResponse(final String actionName, final Map data) {
        Intrinsics.checkNotNullParameter(actionName, "actionName");
        Intrinsics.checkNotNullParameter(data, "data");
        // Returns the same map reference it received.
        return data;
    }

    @Override
    public String standardizeResponse(final Map loadData, final String response) {
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        Intrinsics.checkNotNullParameter(response, "response");
        // The response is parsed into JsonData and serialized again. A response of {} gives an
        // empty string rather than "{}", so callers can test for an empty result.
        JsonData dataObject = new JsonData(response);
        if (dataObject.isEmpty()) {
            return "";
        } else {
            final String jsonString = dataObject.toString();
            Intrinsics.checkNotNullExpressionValue(jsonString, "toString(...)");
            return jsonString;
        }
    }
}
