/*
 * Builds a JsonData holding "projectData", "componentData" and a "dataChanged" flag, and takes
 * them from one of two sources depending on whether path is empty. With no path, it asks
 * MemberRequests to sync the project and then reads the copies kept in default SharedPreferences.
 * With a path, it sends a GET to that URL and splits the response body. The result comes back
 * empty when nothing is stored or the response body is empty.
 */
package com.quaridor.ccmd.data.content;

import app.data.ApiError;
import app.data.JsonData;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.auth.ApiClient;
import app.member.MemberRequests;
import app.token.HttpRequest;

import com.quaridor.ccmd.data.tools.AppDataLoader;

import kotlin.jvm.internal.Intrinsics;

public final class ProjectDataFetcher {
    private final String tag = ProjectDataFetcher.class.getSimpleName();

    public JsonData fetchProjectData(Context context, String path) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean changed = false;
        JsonData data = new JsonData();
        ApiError resp;
        // A null or empty path selects the sync-and-stored-data route.
        if (TextUtils.isEmpty(path)) {
            resp = MemberRequests.getInstance().syncProject();
            // dataChanged is taken only from a successful sync response that carries the key;
            // otherwise it stays false.
            if (resp != null && resp.isSuccess() && resp.hasKey("dataChanged")) {
                changed = resp.getBoolean("dataChanged");
            }
            // Entries are added only when stored project data exists; the stored component string
            // may still be empty.
            if (!TextUtils.isEmpty(sharedPref.getString("projectData", ""))) {
                JsonData projectData = new JsonData(sharedPref.getString("projectData", ""));
                JsonData componentData = new JsonData(sharedPref.getString("componentData", ""));
                data.putData("projectData", projectData);
                data.putData("componentData", componentData);
                data.putBoolean("dataChanged", changed);
            }
        } else {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(path);
            request.putHeader("Content-Type", "application/json");
            String str = ApiClient.getInstance().sendRequest(request);
            if (!TextUtils.isEmpty(str)) {
                JsonData jsonData = new JsonData(str);
                JsonData projectDetails = jsonData.getObject("projectDetails");
                // A response without projectDetails is used whole as the project data. It is
                // paired with the componentData from AppDataLoader's data when that data has any.
                if (projectDetails == null || projectDetails.isEmpty()) {
                    AppDataLoader.Companion companion = AppDataLoader.Companion;
                    Intrinsics.checkNotNull(context);
                    JsonData defaultData = companion.loadProjectData(context);
                    data.putData("projectData", jsonData);
                    if (defaultData.getObject("componentData") != null) {
                        data.putData("componentData", defaultData.getObject("componentData"));
                    }
                } else {
                    JsonData projectData2 = projectDetails.getObject("projectContent");
                    // Both nested objects must exist, because this check throws if getObject
                    // returned null.
                    Intrinsics.checkNotNullExpressionValue(projectData2, "getData(...)");
                    JsonData componentData2 = projectDetails.getObject("components");
                    Intrinsics.checkNotNullExpressionValue(componentData2, "getData(...)");
                    data.putData("projectData", projectData2);
                    data.putData("componentData", componentData2);
                }
                // Every non-empty remote response is reported as changed.
                data.putBoolean("dataChanged", true);
            }
        }
        return data;
    }
}
