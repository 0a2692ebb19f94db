/*
 * Copies request parameters from a parent action's data onto a child action's data, so the child
 * reuses the parent's post, query and path parameters and its actions file name.
 */
package app.datepicker;

import app.data.JsonData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ActionDataMerger {
    public static final Companion Companion = new Companion(null);

    public static JsonData mergeParentData(JsonData childActionData, JsonData parentActionData) {
        return Companion.mergeParentData(childActionData, parentActionData);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Mutates and returns childActionData itself. Parameter groups come only from the parent's
         * nested "actionsData" object, and each one found replaces the child's value under the
         * same key. The file name is copied from the parent's top level on every call, even when
         * "actionsData" is absent.
         */
        public final JsonData mergeParentData(JsonData childActionData, JsonData parentActionData) {
            Intrinsics.checkNotNullParameter(childActionData, "childActionData");
            Intrinsics.checkNotNullParameter(parentActionData, "parentActionData");
            JsonData jsonDataM = parentActionData.getObject("actionsData");
            if (jsonDataM != null && jsonDataM.has("postParams")) {
                childActionData.putObject("postParams", jsonDataM.getObject("postParams"));
            }
            if (jsonDataM != null && jsonDataM.has("queryParams")) {
                childActionData.putObject("queryParams", jsonDataM.getObject("queryParams"));
            }
            if (jsonDataM != null && jsonDataM.has("pathParams")) {
                childActionData.putObject("pathParams", jsonDataM.getObject("pathParams"));
            }
            if (jsonDataM != null && jsonDataM.has("pathParams")) {
                childActionData.putObject("pathParams", jsonDataM.getObject("pathParams"));
            }
            childActionData.putString("apiActionsFileName", parentActionData.getString("apiActionsFileName"));
            return childActionData;
        }
    }
}
