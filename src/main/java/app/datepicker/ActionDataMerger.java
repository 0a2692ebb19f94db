package app.datepicker;

import app.data.JsonData;

import m8.DefaultConstructorMarker;
import m8.Intrinsics;

public abstract class ActionDataMerger {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Both arguments must be non-null. The child is changed in place and returned.
         */
        public final JsonData mergeParentData(JsonData childActionData, JsonData parentActionData) {
            Intrinsics.f(childActionData, "childActionData");
            Intrinsics.f(parentActionData, "parentActionData");
            // Parameters come from the parent's actionsData object; without it, none are copied.
            JsonData jsonDataM = parentActionData.getObject("actionsData");
            if (jsonDataM != null && jsonDataM.has("postParams")) {
                childActionData.putObject("postParams", jsonDataM.getObject("postParams"));
            }
            if (jsonDataM != null && jsonDataM.has("queryParams")) {
                childActionData.putObject("postParams", jsonDataM.getObject("queryParams"));
            }
            if (jsonDataM != null && jsonDataM.has("pathParams")) {
                childActionData.putObject("postParams", jsonDataM.getObject("pathParams"));
            }
            if (jsonDataM != null && jsonDataM.has("pathParams")) {
                childActionData.putObject("postParams", jsonDataM.getObject("pathParams"));
            }
            // Copied from the parent on every call, whether or not actionsData exists.
            childActionData.putString("apiActionsFileName", parentActionData.getString("apiActionsFileName"));
            return childActionData;
        }
    }
}
