package app.data;

import com.pdi.common.data.DataLoadHelperInterface;
import com.pdi.common.network.AuthTokenHelperI;

import java.util.Map;

import a8.NotImplementedError;
import m8.Intrinsics;

/**
 * Passes responses through: data maps come back unchanged and response text is rebuilt through
 * JsonData.
 */
public final class ResponseDataLoader implements DataLoadHelperInterface {
    @Override
    public String buildUrl(final String path) {
        Intrinsics.f(path, "path");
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
        Intrinsics.f(actionName, "actionName");
        Intrinsics.f(data, "data");
        return data;
    }

    @Override
    public String standardizeResponse(final Map loadData, final String response) {
        Intrinsics.f(loadData, "loadData");
        Intrinsics.f(response, "response");
        JsonData dataObject = new JsonData(response);
        if (dataObject.isEmpty()) {
            return "";
        } else {
            final String jsonString = dataObject.toString();
            Intrinsics.e(jsonString, "toString(...)");
            return jsonString;
        }
    }
}
