/*
 * Turns a JSON error response into a user-facing error object with a title and a message.
 * buildError is the entry point. It reads a custom error code and a plain error code from the
 * response and looks each up in a caller-supplied map of suppressed codes. A match is resolved
 * through applySuppressedMessage; otherwise fillErrorMessage copies the response's own text. Both
 * helpers write into the one JsonData that buildError seeded with the defaults Error and System
 * Error. isFailure and isSuccess classify the response on their own.
 */
package app.data;

import android.text.TextUtils;

import app.format.Logger;

import com.quaridor.ccmd.data.tools.AppDataLoader;

import java.util.List;

public class ApiError extends JsonData {
    public ApiError(String content) {
        super(content);
    }

    /**
     * Copies the best available message into customError in this order: displayErrorMessage, then
     * error.message, then errorMessage of the first entry in errors. If all are empty, the
     * existing message is left as it was. Returns the object it was given.
     */
    private JsonData fillErrorMessage(JsonData customError) {
        JsonData errorResponse;
        if (Integer.parseInt("0") != 0) {
            errorResponse = null;
        } else {
            Logger.debug(TAG, "Get error message without suppressing");
            errorResponse = this;
        }
        if (!TextUtils.isEmpty(errorResponse.getStringOrEmpty("displayErrorMessage"))) {
            customError.putString("message", getStringOrEmpty("displayErrorMessage"));
        } else {
            JsonData errorNode = getObject("error");
            if (errorNode == null || TextUtils.isEmpty(errorNode.getStringOrEmpty("message"))) {
                List<JsonData> errorMessages = getDataList("errors");
                if (errorMessages.size() > 0) {
                    customError.putString("message", errorMessages.get(0).getStringOrEmpty("errorMessage"));
                }
            } else {
                customError.putString("message", errorNode.getStringOrEmpty("message"));
            }
        }
        return customError;
    }

    /**
     * Resolves errorKey through AppDataLoader and overwrites title and message only where the
     * parsed entry is not the literal default, compared without case. A default title keeps the
     * caller's title, while a default message falls back to fillErrorMessage so the response text
     * is used instead.
     */
    private JsonData applySuppressedMessage(JsonData customError, String errorKey) {
        JsonData errorResponse;
        if (Integer.parseInt("0") != 0) {
            errorResponse = null;
        } else {
            Logger.debug(TAG, "Get Parsed message for pipeline value");
            errorResponse = AppDataLoader.Companion.parseErrorMessage(errorKey);
        }
        if (!errorResponse.getStringOrEmpty("title").equalsIgnoreCase("default")) {
            customError.putString("title", errorResponse.getStringOrEmpty("title"));
            StringBuilder sb = new StringBuilder();
            sb.append("Title --");
            sb.append(Integer.parseInt("0") != 0 ? null : errorResponse.getStringOrEmpty("title"));
            Logger.debug(TAG, sb.toString());
        }
        if (!errorResponse.getStringOrEmpty("message").equalsIgnoreCase("default")) {
            customError.putString("message", errorResponse.getStringOrEmpty("message"));
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Message --");
            String str = TAG;
            sb2.append(Integer.parseInt("0") != 0 ? null : errorResponse.getStringOrEmpty("message"));
            Logger.debug(str, sb2.toString());
        } else {
            Logger.debug(TAG, "Get message from the API");
            fillErrorMessage(customError);
        }
        return customError;
    }

    /**
     * Reads CustomErrorCodeKey from the first errors entry, or from the error value when errors is
     * absent. Returns "0" when neither key exists or when errors is an empty list, and buildError
     * treats "0" as no code.
     */
    public String getCustomErrorCode() {
        String str = "0";
        if (hasKey("errors")) {
            List<JsonData> list = getDataList("errors");
            if (list.size() > 0) {
                if (Integer.parseInt(str) != 0) {
                    return null;
                }
                return ((JsonData) list.get(0)).getStringOrDefault("CustomErrorCodeKey", str);
            }
        } else if (hasKey("error")) {
            if (Integer.parseInt(str) != 0) {
                return null;
            }
            // The error value is read as a string and parsed as its own JSON text, so here a
            // missing CustomErrorCodeKey gives an empty string rather than "0".
            return new JsonData(getStringOrEmpty("error")).getStringOrEmpty("CustomErrorCodeKey");
        }
        return str;
    }

    /**
     * Same lookup order as getCustomErrorCode, but it reads errorCode from the errors list and
     * code from the error object.
     */
    public String getErrorCode() {
        String str = "0";
        if (hasKey("errors")) {
            List<JsonData> list = getDataList("errors");
            if (list.size() > 0) {
                if (Integer.parseInt(str) != 0) {
                    return null;
                }
                return ((JsonData) list.get(0)).getStringOrDefault("errorCode", str);
            }
        } else if (hasKey("error")) {
            if (Integer.parseInt(str) != 0) {
                return null;
            }
            return new JsonData(getStringOrEmpty("error")).getStringOrEmpty("code");
        }
        return str;
    }

    /**
     * Starts from a generic Error / System Error object and refines it by code, trying the custom
     * code first. If errorData maps that code to a non-empty key, the key drives
     * applySuppressedMessage. If it maps to an empty string, the result is null, so the caller
     * gets no error object. If the custom code is missing or not in errorData, the plain error
     * code goes through the same lookup.
     */
    public JsonData buildError(JsonData errorData) {
        String str = "0";
        JsonData appError;
        String str2 = "title";
        String str3 = "message";
        boolean empty = true;
        if (Integer.parseInt(str) != 0) {
            appError = null;
        } else {
            appError = new JsonData();
            appError.putString(str2, "Error");
        }
        if (Integer.parseInt(str) == 0) {
            appError.putString(str3, "System Error");
        }
        String customCode = null;
        if (Integer.parseInt(str) != 0) {
            customCode = null;
        } else {
            customCode = getCustomErrorCode();
        }
        String errorCode = null;
        if (Integer.parseInt(str) == 0) {
            errorCode = getErrorCode();
        }
        String str4 = TAG;
        StringBuilder sb = new StringBuilder();
        sb.append("Custom Error Code --> ");
        sb.append(customCode);
        sb.append(" Error Code --> ");
        sb.append(errorCode);
        Logger.debug(str4, sb.toString());
        if (customCode != null && !customCode.equalsIgnoreCase("0")) {
            Logger.debug(str4, "Get message for Custom Error code");
            // errorData keys are matched without regard to case, so a code of ab12 finds an entry
            // stored as AB12.
            if (this.json == null || errorData == null || !errorData.hasKeyIgnoreCase(customCode)) {
                Logger.debug(str4, "Custom Error Code not present in Suppress container");
            } else {
                if (Integer.parseInt("0") == 0) {
                    Logger.debug(str4, "Custom Error Code available in Suppress container");
                    // From here str4 holds the suppress key read from errorData, not the log tag.
                    str4 = errorData.getStringIgnoreCase(customCode, "");
                }
                if (!TextUtils.isEmpty(str4)) {
                    empty = false;
                }
                if (!empty) {
                    return applySuppressedMessage(appError, str4);
                }
                return null;
            }
        }
        // An error code not found in errorData still gets the response's own text through
        // fillErrorMessage. The exceptions are code 105 and a null json, which keep the generic
        // defaults.
        if (errorCode != null && !errorCode.equalsIgnoreCase("0")) {
            if (this.json == null || errorData == null || !errorData.hasKeyIgnoreCase(errorCode)) {
                if (this.json == null || errorCode.equalsIgnoreCase("105")) {
                    return appError;
                }
                return fillErrorMessage(appError);
            } else {
                String suppressKey = errorData.getStringIgnoreCase(errorCode, "");
                if (!TextUtils.isEmpty(suppressKey)) {
                    return applySuppressedMessage(appError, suppressKey);
                }
                return null;
            }
        }
        // Reached when both codes are "0", or when the custom code had no entry and errorCode is
        // "0", so the defaults stand.
        return appError;
    }

    /**
     * A null json counts as failure, as do an errors key, an error key or a FAILURE responseCode.
     * isSuccess is not its exact negation: a response with no error key and a responseCode other
     * than SUCCESS or FAILURE is neither.
     */
    public boolean isFailure() {
        return this.json == null || hasKey("errors") || hasKey("error") || getStringOrEmpty("responseCode").equalsIgnoreCase("FAILURE");
    }

    public boolean isSuccess() {
        return (this.json == null || hasKey("errors") || hasKey("error") || !getStringOrEmpty("responseCode").equalsIgnoreCase("SUCCESS")) ? false : true;
    }
}
