/*
 * Reads the App.json asset and splits it into project and component parts. It returns them with
 * dataChanged set to true and stores both as strings in default SharedPreferences, under the same
 * keys that ProjectDataFetcher reads back. An empty asset yields an empty result and leaves the
 * preferences untouched.
 */
package com.quaridor.ccmd.data.content;

import app.data.JsonData;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quaridor.ccmd.data.tools.TemplateUtils;

import kotlin.jvm.internal.Intrinsics;

public final class ProjectDataLoader {
    public JsonData loadProjectData(Context context, String zipFilePath) {
        String projectDataObjString = TemplateUtils.readAssetFile("App.json", context);
        JsonData data = new JsonData();
        if (projectDataObjString.length() > 0) {
            JsonData projectDataObj = new JsonData(projectDataObjString);
            JsonData projectData = new JsonData();
            JsonData componentData = new JsonData();
            JsonData projectDetails = projectDataObj.getObject("projectDetails");
            // Without projectDetails, the whole file becomes the project data. componentData stays
            // a fresh empty object, and that empty object is what gets stored for it.
            if (projectDetails == null || projectDetails.isEmpty()) {
                projectData = projectDataObj;
                data.putData("projectData", projectDataObj);
            } else {
                projectData = projectDetails.getObject("projectContent");
                Intrinsics.checkNotNullExpressionValue(projectData, "getData(...)");
                componentData = projectDetails.getObject("components");
                Intrinsics.checkNotNullExpressionValue(componentData, "getData(...)");
                data.putData("projectData", projectData);
                data.putData("componentData", componentData);
            }
            data.putBoolean("dataChanged", true);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("projectData", projectData.toString());
            editor.putString("componentData", componentData.toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
        return data;
    }
}
