/*
 * Turns an incoming deep link into one Sync command and executes it through ActionDispatcher. Its
 * syncActions list is filled in a fixed order: a Goto to the pending page, a Goto to the linked
 * page, the linked element's DEEPLINK actions, then any caller-supplied actions. Query parameters
 * are saved under DeepLinkData for other code to read. When the linked page cannot be shown and no
 * user session exists, the link is persisted, and handleDeferredDeepLink later reads it back,
 * clears it and replays it.
 */
package app.member;

import app.datepicker.ActionHelper;
import app.format.Logger;
import app.format.StateCache;
import app.credentials.CredentialsHolder;
import app.data.ContentManager;
import app.data.DataManager;
import app.data.JsonData;

import android.net.Uri;
import android.text.TextUtils;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiElement;

import java.util.List;
import java.util.Set;

public class DeepLinkHandler {

    private static abstract class InstanceHolder {
        public static final DeepLinkHandler INSTANCE = new DeepLinkHandler();
    }

    public static DeepLinkHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DeepLinkHandler() {
    }

    /**
     * Overwrites DeepLinkData on every call: all query parameters plus the full link under
     * "DeepLink" when there are any, or null when there are none, so parameters from an earlier
     * link do not remain.
     */
    private void storeQueryParameters(Uri uri) {
        Set<String> queryParameterNames = uri.getQueryParameterNames();
        JsonData dlQueryParams = new JsonData("{}");
        for (String parameter : queryParameterNames) {
            dlQueryParams.putString(parameter, uri.getQueryParameter(parameter));
        }
        if (!queryParameterNames.isEmpty()) {
            dlQueryParams.putString("DeepLink", uri.toString());
            DataManager.getInstance().put("DeepLinkData", dlQueryParams, "no");
            return;
        }
        DataManager.getInstance().put("DeepLinkData", null, "no");
    }

    public void handleDeepLink(CcmdActivity activity, String pendingPage, Uri deepLink, JsonData followingSyncActions) {
        UiElement deepLinkElement = null;
        JsonData actionsData = new JsonData("{\"cmd\":\"Sync\",\"syncActions\":[]}");
        if (!TextUtils.isEmpty(pendingPage)) {
            JsonData goToPendingPage = new JsonData("{\"cmd\":\"Goto\",\"target\":\"" + pendingPage + "\"}");
            actionsData.appendData("syncActions", goToPendingPage);
        }
        if (deepLink != null && !TextUtils.isEmpty(deepLink.getPath())) {
            storeQueryParameters(deepLink);
            // Removes every slash, so a path of "/offers/" yields the element name "offers".
            String deepLinkTarget = deepLink.getPath().replace("/", "");
            JsonData deepLinkData = new JsonData("{\"cmd\":\"OpenDeepLink\"}");
            // Link text is stored as a value so its characters cannot change the command structure
            deepLinkData.putString("target", deepLink.toString());
            deepLinkElement = ContentManager.getInstance().getElement(deepLinkTarget, deepLinkData, activity);
            if (deepLinkElement != null) {
                if (activity.canShowPage(deepLinkElement, false)) {
                    // Skipped when the link points at the pending page, compared ignoring case, so
                    // that page is not opened twice.
                    if (!deepLinkTarget.equalsIgnoreCase(pendingPage)) {
                        JsonData goToDeepLinkedPage = new JsonData("{\"cmd\":\"Goto\"}");
                        goToDeepLinkedPage.putString("target", deepLinkTarget);
                        actionsData.appendData("syncActions", goToDeepLinkedPage);
                    }
                } else if (!isConfigured()) {
                    // Keep the link so it can be opened later
                    JsonData deferred_deep_link_date = new JsonData();
                    deferred_deep_link_date.putString("deepLinkUri", deepLink.toString());
                    DataManager.getInstance().put("Internal_DeferredDeepLinkData", deferred_deep_link_date, "persist");
                }
            }
        }
        // DEEPLINK actions are added only for a found element whose page the activity can show.
        if (deepLinkElement != null && activity.canShowPage(deepLinkElement, false)) {
            List<ActionDispatcher> dispatcherList = ActionHelper.buildActionsByKey(deepLinkElement, "DEEPLINK", activity, null);
            if (dispatcherList != null && !dispatcherList.isEmpty()) {
                for (ActionDispatcher dispatcher : dispatcherList) {
                    actionsData.appendData("syncActions", dispatcher.getActionData());
                }
            }
        }
        if (followingSyncActions != null) {
            actionsData.appendData("syncActions", followingSyncActions);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("DeepLinkActionsData = ");
        sb.append(actionsData.toString());
        Logger.verbose("SFMC", sb.toString());
        // Built even when no element was found, with a null element, so the pending page and
        // following actions still run.
        ActionDispatcher actionToExecute = new ActionDispatcher(deepLinkElement, actionsData, activity, null);
        StateCache.Companion.getInstance().put("GOTOINPROGRESS", "success");
        actionToExecute.execute(null);
    }

    public void handleDeferredDeepLink(CcmdActivity activity, String pendingPage, String code, String userId) {
        JsonData deferred_deep_link_data = DataManager.getInstance().getData("Internal_DeferredDeepLinkData");
        String savedDeepLink = deferred_deep_link_data.getStringOrEmpty("deepLinkUri");
        // An empty saved value gives a Uri with no path, so only the pending page Goto, if any, is
        // dispatched.
        Uri deepLink = Uri.parse(savedDeepLink);
        // Cleared before replaying; if the page still cannot be shown and there is no session,
        // handleDeepLink stores the link again.
        DataManager.getInstance().put("Internal_DeferredDeepLinkData", null, "persist");
        handleDeepLink(activity, pendingPage, deepLink, null);
    }

    /**
     * True only when both a user id and a session token are non-empty.
     */
    public boolean isConfigured() {
        return (TextUtils.isEmpty(CredentialsHolder.getInstance().getUserId()) || TextUtils.isEmpty(CredentialsHolder.getInstance().getSessionToken())) ? false : true;
    }
}
