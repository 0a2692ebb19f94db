package com.quaridor.ccmd.ui;

import app.data.PageTracker;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.percentlayout.widget.PercentFrameLayout;

import app.UpdateChecker;
import app.auth.SessionEvents;
import app.bridge.ModuleLoader;
import app.credentials.CredentialsHolder;
import app.data.ApiError;
import app.data.ContentManager;
import app.data.DataManager;
import app.data.DualCache;
import app.data.ConfigManager;
import app.data.JsonData;
import app.data.VariableStore;
import app.databinding.ActivityBinding;
import app.datepicker.ActionHelper;
import app.datepicker.ViewUtils2;
import app.deeplink.DeepLinkProcessor;
import app.dialog.FingerprintDialogFragment;
import app.dialog.PopupDialogFragment;
import app.dialog.SystemPopupDialogFragment;
import app.format.ColorValue;
import app.format.FormatSource;
import app.format.Logger;
import app.member.Analytics;
import app.member.AnalyticsTracker;
import app.member.DeepLinkHandler;
import app.member.LoginHelper;
import app.member.MemberRequests;
import app.navigation.NavigationActions;
import app.rewards.UserDataStore;
import app.ui.AnimationHelper;
import app.ui.BaseActivity;
import app.util.AppContextHelper;
import app.version.VersionChecker;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.core.tools.barcode.BarcodeCaptureActivity;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.suteyoil.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;
import com.pdi.common.event.EventManager;
import com.pdi.common.module.IPermissionModule;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the PageFragment callback, the activity answers navigation, popup, back, permission and
 * scanner requests through public methods that take JsonData actions. It keeps the visible page
 * and popups in step with the container visibilities in binding, which getCurrentFragmentManager
 * and findViewByTag read to decide where to look.
 */
public class CcmdActivity extends BaseActivity implements PageFragment.PageFragmentListener {

    private static final String TAG = "CcmdActivity";
    /**
     * Set in onCreate before the SplashActivity redirect check, so it points at the newest
     * activity even when that activity finishes at once.
     */
    public static CcmdActivity instance = null;
    public ActivityBinding binding;
    public Uri deepLinkUri;
    /**
     * Replaced in applySettings by getStringOrEmpty, so a settings object without this key leaves
     * it empty, and navigating to an empty target does nothing.
     */
    public String loggedOutDefaultPage = "Login";
    private PopupDialogFragment customPopupFragment;
    private PopupDialogFragment sessionPopupFragment;
    private PageFragment pageFragment;
    /**
     * Replaced in applySettings, first from the "retailerId" config value and then from settings
     * when the config value is empty.
     */
    private String retailerId = "retailerId";
    private String loggedInDefaultPage = "HomeRewards";
    /**
     * Changed only through setCurrentPage; scan results and handleBack use it to find or compare
     * the visible page.
     */
    private String currentPageName = "";
    /**
     * Set when a session popup is shown and cleared by dismissPopups; the static accessors below
     * expose it to other classes in this package.
     */
    private String pendingTargetPage = "";
    /**
     * Name of the last custom popup shown. The barcode result uses it to look for the input inside
     * that popup while the primary container is visible.
     */
    private String lastPopupTarget = "";
    private Timer timer;
    /**
     * These three fields start out holding their settings keys. applySettings looks each key up
     * and writes the resolved text, or the built-in English fallback, back into the same field,
     * and every page fragment receives the three values as arguments.
     */
    private String locationsAccessGrantedMessage = "locationsAccessAlreadyGrantedMessage";
    private String locationsAccessDisabledMessage = "locationsAccessDisabledMessage";
    private String locationSettingsTurnedOffMessage = "locationSettingsTurnedOffMessage";
    /**
     * Incremented before each use, so the first ensurePermission call uses code 1001 and every
     * later call gets a new code.
     */
    private int permissionRequestCode = 1000;
    /**
     * Maps each request code to an ArrayList of permission, element and action, in that order. It
     * is cleared in onStop, so a result that arrives after a stop finds no entry.
     */
    private HashMap permissionCallbacks = new HashMap<>();
    /**
     * Holds the expanded target names pushed by navigateToPageWithState. It allows duplicates, and
     * handleBack pops two entries for each step back.
     */
    private Stack pageHistory = new Stack<>();
    /**
     * Set only when a page fragment is actually committed; onPause and onResume use it as the root
     * for saving and restoring form values.
     */
    private UiElement currentPage = null;
    /**
     * Set to true by showPopupPage and to false by each committed page navigation.
     */
    private boolean customPopupShown = false;
    /**
     * Created lazily on the main looper by getHandler. scheduleRefreshPage and hideLoadingSpinner
     * must use this same instance, because removeCallbacks only removes runnables posted to it.
     */
    private Handler handler;
    private Handler mainHandler;

    /**
     * With null options the intent only targets this activity. A non-empty launchDeepLinkUri is
     * parsed into the ccmdDeepLinkUri extra that onCreate reads, and a notificationSyncAction
     * object travels as a JSON string.
     */
    public static Intent createIntent(Context startingContext, JsonData additionalOptions) {
        Intent intent = new Intent(startingContext, CcmdActivity.class);
        if (additionalOptions != null) {
            String launchDeepLinkUri = additionalOptions.getStringOrEmpty("launchDeepLinkUri");
            if (!TextUtils.isEmpty(launchDeepLinkUri)) {
                Uri deepLinkUri = Uri.parse(launchDeepLinkUri);
                intent.putExtra("ccmdDeepLinkUri", deepLinkUri);
                // Using both flags clears any existing task, so this activity starts again as the
                // root of a new task, and onCreate runs and reads the deep link extra.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            JsonData notificationSyncAction = additionalOptions.getObject("notificationSyncAction");
            if (notificationSyncAction != null) {
                // Stored as a string because JsonData is not an intent extra type;
                // getNotificationSyncAction parses it back.
                intent.putExtra("notificationSyncAction", notificationSyncAction.toString());
            }
        }
        return intent;
    }

    /**
     * Handles DATA_LOAD_FINISHED broadcasts, which must carry both a responseData and an
     * actionData string. The outcome is written onto the action through ActionHelper, and an error
     * popup is shown when the failure is not suppressed.
     */
    private BroadcastReceiver dataLoadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            ApiError responseData = null;
            if (!TextUtils.isEmpty(intent.getStringExtra("responseData")))
                responseData = new ApiError(intent.getStringExtra("responseData"));

            JsonData actionData = null;
            if (!TextUtils.isEmpty(intent.getStringExtra("actionData")))
                actionData = new JsonData(intent.getStringExtra("actionData"));

            boolean suppressError = intent.getBooleanExtra("suppressError", false);

            // Worked case: a failed response with suppressError true takes the first branch, so
            // the action is marked "success" and no popup appears.
            if (responseData != null && actionData != null) {
                Logger.verbose("PageFragment", "actionData = " + actionData.toString());
                Logger.verbose("PageFragment", "responseData = " + responseData.toString());
                if (responseData.isSuccess() || suppressError) {
                    ActionHelper.updateActionStatus(actionData, "success");
                } else if (responseData.isFailure() && !suppressError) {
                    ActionHelper.updateActionStatus(actionData, "failed");
                    showSystemError(responseData, suppressError);
                } else {
                    // Reached only when the response reports neither success nor failure; the
                    // action is marked failed and only a log line is written.
                    ActionHelper.updateActionStatus(actionData, "failed");
                    Logger.error(TAG, "Api Response Data is null : " + actionData.toString());
                }
            } else {
                // Reached when either extra is missing or empty; showSystemError still honours
                // suppressError, so a suppressed load shows nothing.
                showSystemError(null, suppressError);
            }
        }
    };

    /**
     * Handles DATA_CHANGED broadcasts by telling VariableStore that the named data container was
     * cleared.
     */
    private BroadcastReceiver dataChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent d) {
            // runOnUiThread runs the body at once when the broadcast arrives on the UI thread and
            // posts it otherwise, so VariableStore is always notified on the UI thread.
            CcmdActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    String dataContainer = d.getStringExtra("dataContainer");
                    Logger.verbose("PageFragment", "dataChangedReceiver = " + dataContainer);
                    VariableStore.getInstance().notifyCleared(dataContainer);
                }
            });
        }
    };

    /**
     * Walks the element tree depth first and fills the given values object, which it also returns;
     * a null element returns values unchanged. Text inputs and date pickers are stored as strings,
     * image and switch elements as their selected flag, and other leaf types are skipped. When two
     * fields share a name, the one visited later overwrites the earlier value.
     */
    private JsonData collectPageValues(UiElement element, JsonData values) {
        if (element == null) {
            return values;
        }
        if (element.isContainer()) {
            for (Object uiElement : ((ContainerView) element).getChildren()) {
                this.collectPageValues((UiElement) uiElement, values);
            }
        } else if (element instanceof TextInputField) {
            TextInputField textInput = (TextInputField) element;
            String value = textInput.getText2();


            FormatSource formatString = textInput.format;
            // When the input has a format, the formatted string is stored instead of the raw text,
            // and applyValuesToPage later writes that stored string back unchanged.
            if (formatString != null) {
                value = formatString.formatValue(value);
            }

            values.putString(element.name, value);
            // Each of the four handled leaf types has onDetach called right after its value is
            // read, as onPause collects the values.
            element.onDetach();
        } else if (element instanceof DatePickerElement) {
            DatePickerElement datePicker = (DatePickerElement) element;
            String value = datePicker.getText2();

            values.putString(element.name, value);
            element.onDetach();
        } else if (element instanceof ImageElement) {
            ImageElement imageElement = (ImageElement) element;
            values.putBoolean(element.name, imageElement.selected);
            element.onDetach();
        } else if (element instanceof SwitchInput) {
            SwitchInput switchInput = (SwitchInput) element;
            values.putBoolean(element.name, switchInput.selected);
            element.onDetach();
        }
        return values;
    }

    /**
     * Does nothing when no view has focus, because the window token is taken from the focused
     * view.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
        }
    }

    /**
     * Reads the settings object and publishes it as SettingsData with a versionInfo entry added,
     * runs the static-settings loader and the LoadAppApiErrorSuppression command, and then copies
     * the default pages, location messages, spinner colour and retailer id into fields or data
     * containers.
     */
    private void applySettings(JsonData projectData) {
        JsonData settings;
        if (projectData.hasKey("settings")) {
            settings = projectData.getObject("settings");
        } else {
            // Used only when the project data has no "settings" key; the template expression is
            // resolved by parsePageData, and a null result becomes an empty object below.
            settings = ViewUtils2.parsePageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|");
        }
        if (settings == null) settings = new JsonData();

        settings.putData("versionInfo", TemplateUtils.buildVersionParams(this));
        DataManager.getInstance().put("SettingsData", settings, "persist");

        AppDataLoader.Companion.applyStaticSettings(projectData);
        // The command is built from an inline JSON literal and handed to ActionHelper, which runs
        // it before the remaining settings are read.
        ActionHelper.runAction(new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}"));

        // The spinner colour filter is changed only when the key exists; the second argument to
        // getTypedValue is the fallback colour string.
        if (settings.hasKey("loadingIndicatorSpinnerColor")) {
            ColorValue color = settings.getTypedValue("loadingIndicatorSpinnerColor", "#80666666");
            binding.loadingSpinner.getBackground().setColorFilter(color.getValue(), PorterDuff.Mode.DST_ATOP);
        }
        loggedOutDefaultPage = settings.getStringOrEmpty("loggedOutDefaultPage");
        loggedInDefaultPage = settings.getStringOrEmpty("loggedInDefaultPage");
        // Each lookup uses the key held in the field and falls back to the English text when
        // settings lacks that key.
        locationsAccessGrantedMessage = settings.getStringOrDefault(locationsAccessGrantedMessage, "You have already granted location access");
        locationsAccessDisabledMessage = settings.getStringOrDefault(locationsAccessDisabledMessage, "Please allow location access");
        locationSettingsTurnedOffMessage = settings.getStringOrDefault(locationSettingsTurnedOffMessage, "Please turn on your locations");

        // The config value wins; settings are consulted only when it is empty, and the chosen id,
        // empty or not, is persisted as RetailerData.
        retailerId = ConfigManager.getConfigValue("retailerId");
        if (TextUtils.isEmpty(retailerId)) {
            retailerId = settings.getStringOrEmpty("retailerId");
        }
        JsonData props =
                new JsonData("{}");
        props.putString("retailerId", retailerId);
        DataManager.getInstance().put("RetailerData", props, "persist");
    }

    /**
     * Reverses collectPageValues. It returns at once for null or empty values or a null element,
     * and otherwise passes each matching leaf a {"value": ...} object through onDefined. A name
     * missing from values gives an empty string for text and date fields.
     */
    private void applyValuesToPage(UiElement element, JsonData values) {
        if (values == null || values.isEmpty())
            return;
        if (element == null)
            return;
        if (element.isContainer()) {
            for (Object uiElement : ((ContainerView) element).getChildren()) {
                this.applyValuesToPage((UiElement) uiElement, values);
            }
        } else if (element instanceof TextInputField) {
            JsonData defineData = new JsonData();
            defineData.putString("value", values.getStringOrEmpty(element.name));
            element.onDefined(defineData);
        } else if (element instanceof DatePickerElement) {
            JsonData defineData = new JsonData();
            defineData.putString("value", values.getStringOrEmpty(element.name));
            element.onDefined(defineData);
        } else if (element instanceof ImageElement) {
            JsonData defineData = new JsonData();
            defineData.putBoolean("value", values.getBoolean(element.name));
            element.onDefined(defineData);
        } else if (element instanceof SwitchInput) {
            JsonData defineData = new JsonData();
            defineData.putBoolean("value", values.getBoolean(element.name));
            element.onDefined(defineData);
        }
    }

    /**
     * Writes the scanned card number and expiry month and year under the input names into the
     * JsonData that DataManager returns for StrippedFormData. Android delivers onActivityResult
     * before onResume, so the onResume restore reads these entries.
     */
    private void fillCardFields(CreditCard card) {
        DataManager dataManager = DataManager.getInstance();
        JsonData values = dataManager.getData("StrippedFormData");
        values.putString("CardNumberInput", card.cardNumber);

        dataManager = DataManager.getInstance();
        values = dataManager.getData("StrippedFormData");
        values.putInt("ExpirationMonthInput", card.expiryMonth);

        dataManager = DataManager.getInstance();
        values = dataManager.getData("StrippedFormData");
        values.putInt("ExpirationYearInput", card.expiryYear);
    }

    /**
     * Same as navigateToPageWithState with an empty state, so the new fragment gets no
     * withPreviousState argument.
     */
    private void navigateToPage(JsonData action) {
        navigateToPageWithState(action, "");
    }

    /**
     * A module that claims the request code handles the result and sets checked. Every module is
     * asked, so more than one module may handle the same code, and any claim skips the
     * ensurePermission fallback.
     */
    private void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults,
                                          AtomicBoolean checked, IPermissionModule module) {
        if (module.isThisPermissionResult(requestCode)) {
            module.onThisPermissionResult(this, requestCode, permissions, grantResults);
            checked.set(true);
        }
    }

    private void forwardResume(IPermissionModule module) {
        module.onCcmdActivityResume(CcmdActivity.this);
    }

    private void forwardStart(IPermissionModule module) {
        module.onCcmdActivityStart(CcmdActivity.this);
    }

    /**
     * Chooses the default page from the credential state. A required force update, or a null or
     * empty link, leads to a GOTO navigation; otherwise the link goes to DeepLinkHandler together
     * with any notification sync action. The AppLaunch trace is stopped on both paths.
     */
    private void launchFromUri(boolean isForceUpdateRequired, Uri deepLinkUri) {
        final String defaultPage;
        if (ViewUtils2.hasCredentialsSet()) {
            defaultPage = loggedInDefaultPage;
        } else {
            defaultPage = loggedOutDefaultPage;
        }

        if (isForceUpdateRequired || (deepLinkUri == null || TextUtils.isEmpty(deepLinkUri.toString()))) {
            JsonData action = new JsonData("{}");
            action.putString("cmd", "GOTO");
            // Worked case: with a force update required and a deep link present, the target is
            // "ForceUpdate" and the link is not handed on here.
            action.putString("target", isForceUpdateRequired ? "ForceUpdate" : defaultPage);
            navigateToPageWithState(action, "");
        } else {
            DeepLinkHandler.getInstance().handleDeepLink(currentActivity(), defaultPage, deepLinkUri,
                    getNotificationSyncAction());
        }
        ((CcmdApplication) getApplication()).stopTrace("AppLaunch");
    }

    /**
     * Runs when the update-status task completes. A force update counts only when the ForceUpdate
     * page exists and VersionChecker reports one. Logged-in users pass through
     * UpdateChecker.shouldHandleUri, while logged-out users always go on to launchFromUri.
     */
    private void onDeepLinkTaskComplete(Uri linkUri, Task updateTask) {
        boolean shouldProcessDeepLink;
        boolean isForceUpdateRequired = ContentManager.getInstance().hasElement("ForceUpdate")
                && VersionChecker.isForceUpdate();
        if (ViewUtils2.hasCredentialsSet()) {
            shouldProcessDeepLink = UpdateChecker.shouldHandleUri(linkUri, isForceUpdateRequired);
        } else {
            shouldProcessDeepLink = true;
        }

        if (shouldProcessDeepLink) {
            // Posted to the main-looper handler, so the navigation runs as its own main-thread
            // message after this listener returns.
            getHandler().post(() -> launchFromUri(isForceUpdateRequired, linkUri));
        }
    }

    private CcmdActivity currentActivity() {
        return this;
    }

    /**
     * These package-private static helpers let other classes in this package reach this private
     * method and the pendingTargetPage field.
     */
    static CcmdActivity getActivity(CcmdActivity activity) {
        return activity.currentActivity();
    }

    static void hideSoftKeyboardOf(CcmdActivity activity) {
        activity.hideSoftKeyboard();
    }

    static String getPendingTargetPage(CcmdActivity activity) {
        return activity.pendingTargetPage;
    }

    static void setPendingTargetPage(CcmdActivity activity, String target) {
        activity.pendingTargetPage = target;
    }

    /**
     * The page fragment found no page for its target and has removed itself; the generic error
     * popup is shown instead.
     */
    public void onPageNotFound() {
        showSystemError(null, false);
    }

    /**
     * Created on first use. onDestroy cancels it and clears the field, so a later call creates a
     * new Timer.
     */
    public Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    /**
     * The loggedOutRequired check comes first: an element flagged both loggedOutRequired and
     * loggedOutAllowed is still hidden from a logged-in user. The isCustomPopup argument does not
     * change the result.
     */
    public boolean canShowPage(UiElement element, boolean isCustomPopup) {
        if (element.loggedOutRequired) {
            return !ViewUtils2.hasCredentialsSet();
        }
        if (element.loggedOutAllowed) {
            return true;
        }
        return ViewUtils2.hasCredentialsSet();
    }

    /**
     * Shared by onCreate, fetchContentReceiver and fetchContentOnStart. Non-empty project data
     * leads to settings, spinner removal and the deep-link and update check; empty data only hides
     * the spinner and shows an error built from an empty ApiError.
     */
    private void navigateOnLaunch() {
        JsonData projectData = DataManager.getInstance().getProjectData(null);
        if (!projectData.isEmpty()) {
            loadSettings(projectData);
            hideLoadingSpinner();
            handleDeepLink(deepLinkUri);
        } else {
            hideLoadingSpinner();
            showSystemError(new ApiError("{}"), false);
        }
    }

    private void loadSettings(JsonData jsonData) {
        applySettings(jsonData);
    }

    /**
     * A null URI is also stored and passed on; launchFromUri then treats it as having no link and
     * opens the default page. Navigation waits until fetchUpdateStatus completes.
     */
    private void handleDeepLink(Uri deepLinkUri) {
        UpdateChecker.storeUri(deepLinkUri);
        VersionChecker.fetchUpdateStatus().addOnCompleteListener(task -> onDeepLinkTaskComplete(deepLinkUri, task));
    }

    /**
     * Starting from the given view, it checks each view and then its ancestors for a
     * selected_cursor_tag. The first non-empty tag is parsed into VariableStore, and the walk
     * stops there or when a view has no parent. A root container's own tag is never read, because
     * the loop condition ends the walk as soon as it moves up to the page root or a popup root.
     * Example: a button without a tag inside a tagged row stores the row's tag.
     */
    public void focusCursorTag(UiElement element, View uiElement) {
        do {
            String cursorTag = (String) uiElement.getTag(R.id.selected_cursor_tag);
            if (!TextUtils.isEmpty(cursorTag)) {
                VariableStore.getInstance().parseAndStore(cursorTag);
                return;
            }

            if (uiElement.getParent() == null) {
                return;
            }

            uiElement = (View) uiElement.getParent();
        } while (uiElement.getId() != R.id.ccmd_page_root && uiElement.getId() != R.id.ccmd_custom_popup_root && uiElement.getId() != R.id.ccmd_session_popup_root);
    }

    @Override
    public void onBackPressed() {
        handleBack(null);
    }

    /**
     * Runs the SplashActivity redirect check first, then inflates the layout, resolves any deep
     * link from the intent, and loads content by one of several paths before registering this
     * activity with SessionState and MemberRequests.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = currentActivity();

        // onPause writes an empty string to this preference, so an onCreate that runs after a
        // pause is sent back to SplashActivity unless the value has been set to "SplashActivity"
        // again.
        String startFrom = PreferenceManager.getDefaultSharedPreferences(currentActivity()).getString("CcmdActivityStartFrom", "SplashActivity");
        if (!startFrom.equals("SplashActivity")) {
            startActivity(new Intent(CcmdActivity.this, SplashActivity.class));
            finish();
            return;
        }

        // Block Screenshot
        CcmdActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        binding = ActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The custom-popup and session-popup containers stay hidden until a popup is shown.
        binding.primaryContainer.setVisibility(View.GONE);
        binding.sessionPopupContainer.setVisibility(View.GONE);

        // For push-notification launches the intent's data URI is resolved by DeepLinkProcessor
        // and put into the ccmdDeepLinkUri extra, so the check that follows treats it like any
        // other deep link.
        if (getIntent().hasExtra("launchFrom") && getIntent().getStringExtra("launchFrom").equalsIgnoreCase("PushNotification")) {
            Uri deepLinkUri = null;
            Uri internalDeepLinkUri = getIntent().getData();
            if (internalDeepLinkUri != null && !TextUtils.isEmpty(internalDeepLinkUri.toString())) {
                DeepLinkProcessor deepLinkProcessor = DeepLinkProcessor.INSTANCE;
                deepLinkUri = deepLinkProcessor.resolveUri(internalDeepLinkUri, this);
                getIntent().putExtra("ccmdDeepLinkUri", deepLinkUri);
            }
        }
        if (getIntent().hasExtra("ccmdDeepLinkUri")) {
            deepLinkUri = getIntent().getParcelableExtra("ccmdDeepLinkUri");
        } else {
            // Without a deep link, any stored DeepLinkData is cleared as well.
            deepLinkUri = null;
            DataManager.getInstance().put("DeepLinkData", null, "no");
        }
        // Debug source choices: an empty value behaves like a normal start, "LOCAL" and
        // "CONTENT_REPO" (case-insensitive) pick the local or the default remote repository, and
        // any other value is passed as the remote endpoint.
        if (getIntent().hasExtra("debugJsonSourceURL")) {
            String endpoint = getIntent().getStringExtra("debugJsonSourceURL");
            if (TextUtils.isEmpty(endpoint)) {
                if (DataManager.getInstance().getProjectData(null) != null && !DataManager.getInstance().getProjectData(null).isEmpty()) {
                    navigateOnLaunch();
                } else {
                    scheduleRefreshPage();
                    ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", "", new JsonData("{}"));
                }
            } else if ("LOCAL".equalsIgnoreCase(endpoint)) {
                // Each fetch path schedules the delayed refresh runnable first;
                // fetchContentReceiver picks up the fetch result when a FETCH_CONTENT_FINISHED
                // broadcast arrives.
                scheduleRefreshPage();
                ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeLocal", "", new JsonData("{}"));
            } else if ("CONTENT_REPO".equalsIgnoreCase(endpoint)) {
                scheduleRefreshPage();
                ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", "", new JsonData("{}"));
            } else {
                scheduleRefreshPage();
                ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", endpoint, new JsonData("{}"));
            }
        } else {
            // A normal start navigates at once only when ContentRepoData exists and the project
            // data is not empty; otherwise it fetches from the remote repository.
            if (DataManager.getInstance().getData("ContentRepoData") != null && !DataManager.getInstance().getProjectData(null).isEmpty()) {
                navigateOnLaunch();
            } else {
                scheduleRefreshPage();
                ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", "", new JsonData("{}"));
            }
        }
        // Reached only when the splash redirect did not return early.
        SessionState.getInstance().setActivity(this);
        MemberRequests.getInstance().initialize(this);
        Logger.verbose("PageFragment", "CcmdActivity onCreate");
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled, the page tracker is cleared, and cache entries of type "session"
        // are evicted.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        PageTracker.Companion.getInstance().clear();
        DualCache.Companion.getInstance().evictByType("session");
        Logger.verbose("PageFragment", "CcmdActivity onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes getIntent, and so getNotificationSyncAction, see the newest intent.
        // onCreate does not run again, so deep-link extras in the new intent are not processed
        // here.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Form values from the current page are stored with "secure" scope; collecting them also
        // detaches the collected elements.
        JsonData values = new JsonData();
        values = this.collectPageValues(currentPage, values);
        DataManager.getInstance().put("StrippedFormData", values, "secure");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(currentActivity());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("CcmdActivityStartFrom", "");
        // commit writes the preference synchronously, so the empty value is on disk before the
        // pause completes.
        editor.commit();

        Logger.verbose("PageFragment", "CcmdActivity onPause");
    }

    /**
     * Modules get the result first. If none claims the code, the stored permission, element and
     * action are used, and the action runs only when the first permission in the result matches
     * the stored one and was granted. A denied result runs nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] resultCode) {
        super.onRequestPermissionsResult(requestCode, permissions, resultCode);
        AtomicBoolean checked = new AtomicBoolean(false);
        ModuleLoader.Companion.getModules().forEach(module ->
                dispatchPermissionResult(requestCode, permissions, resultCode, checked, module)
        );
        if (!checked.get() && permissionCallbacks.containsKey(requestCode)) {
            String permission = (String) ((ArrayList) permissionCallbacks.get(requestCode)).get(0);
            UiElement element = (UiElement) ((ArrayList) permissionCallbacks.get(requestCode)).get(1);
            JsonData action = (JsonData) ((ArrayList) permissionCallbacks.get(requestCode)).get(2);
            // Worked case: ensurePermission for the camera stores code 1001. A result with that
            // code, permissions[0] equal to the camera permission and grantResults[0] granted runs
            // the action with the element's node, or with null when no element was stored.
            if (action != null && !TextUtils.isEmpty(permission) && resultCode.length > 0 &&
                    permissions[0].equals(permission) && resultCode[0] == PackageManager.PERMISSION_GRANTED) {
                if (element != null) {
                    ActionDispatcher ad = new ActionDispatcher(element, action, this, null);
                    ad.execute(element.toNode());
                } else {
                    ActionDispatcher ad = new ActionDispatcher(null, action, this, null);
                    ad.execute(null);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the values saved by onPause, together with any scanned card or barcode entries
        // written while the scanner was open.
        JsonData values = DataManager.getInstance().getData("StrippedFormData");
        applyValuesToPage(currentPage, values);

        DeepLinkProcessor.INSTANCE.attach(this);

        AppContextHelper.init(getApplicationContext());
        // The deep-link processor, the app context helper and every loaded module are told about
        // the resume before the optimisation level is refreshed.
        ModuleLoader.Companion.getModules().forEach(module -> forwardResume(module));
        DataManager.getInstance().updateOptimizationLevel();
        Logger.verbose("PageFragment", "CcmdActivity onResume");
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onStart() {
        super.onStart();
        // Modules hear about the start first. The three receivers registered below match the
        // unregister calls in onStop, so broadcasts sent while the activity is stopped are not
        // received.
        ModuleLoader.Companion.getModules().forEach(module -> forwardStart(module));

        LocalBroadcastManager broadcastHelper = LocalBroadcastManager.getInstance(currentActivity());
        broadcastHelper.registerReceiver(dataLoadReceiver,
                new IntentFilter("com.quaridor.ccmd.data.action.DATA_LOAD_FINISHED"));

        broadcastHelper = LocalBroadcastManager.getInstance(currentActivity());
        broadcastHelper.registerReceiver(dataChangedReceiver,
                new IntentFilter("com.quaridor.ccmd.data.action.DATA_CHANGED"));

        broadcastHelper = LocalBroadcastManager.getInstance(currentActivity());
        broadcastHelper.registerReceiver(fetchContentReceiver,
                new IntentFilter("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED"));

        Logger.verbose("PageFragment", "CcmdActivity onStart");
    }

    /**
     * Handles FETCH_CONTENT_FINISHED. It runs navigateOnLaunch only when the project data changed,
     * a deep link is pending, or the optional launch data names a launchPageName. The name itself
     * is not used as the target; navigateOnLaunch still picks the default page.
     */
    private BroadcastReceiver fetchContentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            JsonData data = new JsonData("{}");
            if (intent.hasExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA"))
                data = new JsonData(intent.getStringExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA"));

            if (intent.getBooleanExtra("projectDataChanged", false) ||
                    (deepLinkUri != null && !TextUtils.isEmpty(deepLinkUri.toString())) ||
                    !TextUtils.isEmpty(data.getStringOrEmpty("launchPageName"))) {
                navigateOnLaunch();
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Pending permission callbacks are dropped together with the receivers, so their actions
        // cannot run after the stop.
        permissionCallbacks.clear();
        LocalBroadcastManager.getInstance(currentActivity()).unregisterReceiver(dataLoadReceiver);
        LocalBroadcastManager.getInstance(currentActivity()).unregisterReceiver(fetchContentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataChangedReceiver);
        JsonData sessionProperties = DataManager.getInstance().getData("Internal_SessionData");
        if (sessionProperties != null && !sessionProperties.isEmpty()) {
            // The isLocationPromptShown flag is removed from Internal_SessionData each time the
            // activity stops.
            sessionProperties.removeKey("isLocationPromptShown");
            DataManager.getInstance().putWithCurrentScope("Internal_SessionData", sessionProperties);
        }
        Logger.verbose("PageFragment", "CcmdActivity onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only a gain of focus refreshes the optimisation level and fires WindowsFocusEvent;
        // losing focus does nothing.
        if (hasFocus) {
            DataManager.getInstance().updateOptimizationLevel();
            EventManager.executeEvent("WindowsFocusEvent");
        }
    }

    /**
     * Main page navigation. It expands template targets, lets a pending deferred deep link take
     * over for logged-in users, waits for pages to be built, and then replaces the page fragment
     * when the page exists and passes canShowPage. An empty target, an unknown page, a blocked
     * page or a finishing activity leave the screen unchanged.
     */
    public void navigateToPageWithState(JsonData action, String withState) {
        AnalyticsTracker.Companion.getInstance().clearTrackedViews();
        String target = action.getStringOrEmpty("target");
        if (target.startsWith("|~")) {
            target = TemplateUtils.expandTemplate(target);
        }
        String sourceEffect = action.getStringOrEmpty("sourceEffect");
        String targetEffect = action.getStringOrEmpty("targetEffect");
        // With credentials and deferred deep-link data present, DeepLinkHandler handles the
        // navigation and the requested target is ignored.
        if (ViewUtils2.hasCredentialsSet() && DataManager.getInstance().getData("Internal_DeferredDeepLinkData") != null) {
            String defaultPage = ViewUtils2.hasCredentialsSet() ? loggedInDefaultPage : loggedOutDefaultPage;
            DeepLinkHandler.getInstance().handleDeferredDeepLink(currentActivity(), defaultPage, sourceEffect, targetEffect);
            return;
        }
        CountDownLatch loadedLatchTemp = ContentManager.getInstance().loadedLatch;
        // await blocks the calling thread until ContentManager counts the latch down. An interrupt
        // is only printed, and navigation then goes on with pages that may not be built.
        if (loadedLatchTemp.getCount() > 0) {
            Logger.debug(TAG, "wait to build pages");
            try {
                loadedLatchTemp.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger.debug(TAG, "pages built, continue to render " + target);
        }
        // don't navigate if target page is not defined
        if (!TextUtils.isEmpty(target)) {
            ContentManager contentManager = ContentManager.getInstance();
            UiElement page = contentManager.getElement(target, action, this);
            if (page != null) {
                // track screen
                page.resolveAnalyticsTag();
                // The screen view is recorded before the authentication check, so a page that
                // canShowPage then blocks is still tracked.
                Analytics.getInstance().trackScreen(page.resolvedAnalyticsTag, Analytics.EventType.SCREEN_VIEW, target, this);
                // page can be blocked by authentication checks
                if (canShowPage(page, false)) {
                    // A page navigation hides the custom-popup container but leaves any popup
                    // fragment attached.
                    binding.secondaryContainer.setVisibility(View.VISIBLE);
                    binding.primaryContainer.setVisibility(View.GONE);
                    hideSoftKeyboard();
                    this.pageFragment = PageFragment.newInstance(action.toString());
                    // Set only for the exact state "withPreviousState", ignoring case, which
                    // handleBack passes when it returns to an earlier page.
                    if (withState.equalsIgnoreCase("withPreviousState")) {
                        this.pageFragment.getArguments().putString("withPreviousState", "true");
                    }
                    this.pageFragment.getArguments().putString("locationsAccessAlreadyGrantedMessage", locationsAccessGrantedMessage);
                    this.pageFragment.getArguments().putString("locationsAccessDisabledMessage", locationsAccessDisabledMessage);
                    this.pageFragment.getArguments().putString("locationSettingsTurnedOffMessage", locationSettingsTurnedOffMessage);

                    // if this activity is finishing, don't add the fragment
                    if (!isFinishing()) {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();

                        // Only enter and exit animations are set; the pop animations are 0, so
                        // popping the back stack is not animated.
                        ft.setCustomAnimations(AnimationHelper.getAnimationResId(targetEffect), AnimationHelper.getAnimationResId(sourceEffect), 0, 0);
                        ft.replace(R.id.ccmd_page_root, this.pageFragment);
                        pageHistory.push(target);
                        // commitAllowingStateLoss lets the replacement happen even after
                        // onSaveInstanceState has run.
                        ft.commitAllowingStateLoss();

                        this.customPopupShown = false;
                        // The page element becomes the root that onPause and onResume use for form
                        // values.
                        this.currentPage = page;
                    }
                }
            }
        }
    }

    public void showFingerprintPrompt() {
        // The dialog appears only in the "loginInfoNotPersisted" session state; Yes starts
        // fingerprint enrolment and No clears the temporary login form data.
        if (SessionState.getInstance().getState().equals("loginInfoNotPersisted")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity());
            builder.setTitle("Fingerprint Login");
            builder.setMessage("Do you want to Login using fingerprint going forward?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showBiometricPrompt(null, "acquireMode");
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DataManager.getInstance().put("Internal_Login_FormData_TEMP", null, "secure");
                }
            });

            // Create and show the dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Exactly three combinations of session state and mode do something: verify mode with the
     * feature turned off and biometrics enabled clears login data, verify mode with all info
     * available shows the verify dialog, and acquire mode with login info not persisted shows the
     * acquire dialog. Any other pair, such as allInfoAvailable with acquireMode, shows nothing.
     */
    public void showBiometricPrompt(JsonData confirmAction, String mode) {
        if (SessionState.getInstance().getState().equals("biometricAuthenticationFeatureTurnedOff") &&
                mode.equals("verifyMode") && DataManager.getInstance().getData("SystemData").getBoolean("biometricAuthenticationEnabled")) {
            LoginHelper.clearLoginData();
        } else if (SessionState.getInstance().getState().equals("allInfoAvailable") &&
                mode.equals("verifyMode")) {
            FingerprintDialogFragment newFragment =
                    FingerprintDialogFragment.newInstance(confirmAction, mode);
            newFragment.show(getSupportFragmentManager(), "showFingerprintPopupForVerify");
        } else if (SessionState.getInstance().getState().equals("loginInfoNotPersisted") &&
                mode.equals("acquireMode")) {
            FingerprintDialogFragment newFragment =
                    FingerprintDialogFragment.newInstance(confirmAction, mode);
            newFragment.show(getSupportFragmentManager(), "showFingerprintPopupForAcquire");
        }
    }

    /**
     * Always returns true; logoutAndNavigate calls it so that back from the logged-out page
     * finishes the activity.
     */
    public boolean clearPageHistory() {
        pageHistory.clear();
        return true;
    }

    /**
     * The callback is stored under a new code before the check. When the permission is already
     * granted the method returns true and the caller goes on itself; otherwise it returns false
     * and the stored action runs from onRequestPermissionsResult if the user grants it.
     */
    public boolean ensurePermission(String permission, UiElement element, JsonData action) {
        ArrayList values = new ArrayList(); // permission, element, action

        permissionRequestCode++;
        values.add(permission);
        values.add(element);
        values.add(action);

        permissionCallbacks.put(permissionRequestCode, values);

        // Check for permission
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    permissionRequestCode);
            return false;
        }
        return true;
    }

    public void openBarcodeScanner() {
        Intent intent = new Intent(CcmdActivity.this, BarcodeCaptureActivity.class);
        // Request code 2002 routes the result to the barcode branch of onActivityResult.
        startActivityForResult(intent, 2002);
    }

    public void openCardScanner() {
        Intent scanIntent = new Intent(CcmdActivity.this, CardIOActivity.class);

        // Only the card number is needed, and none of expiry, CVV, postal code or cardholder name
        // is required.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

        scanIntent.putExtra(CardIOActivity.EXTRA_RESTRICT_POSTAL_CODE_TO_NUMERIC_ONLY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, false);

        // Manual entry is turned off and the expiry is read from the card when possible; request
        // code 2001 routes the result to the card branch of onActivityResult.
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_USE_CARDIO_LOGO, true);
        scanIntent.putExtra(io.card.payment.CardIOActivity.EXTRA_GUIDE_COLOR, Color.RED);

        startActivityForResult(scanIntent, 2001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For card scans the presence of the scan-result extra is the only check; the result code
        // is not read.
        if (requestCode == 2001) {
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                ContentManager contentManager = ContentManager.getInstance();
                // This local variable hides the currentPage field; the page is looked up again by
                // currentPageName, so the scan fills the page last named through setCurrentPage.
                UiElement currentPage = contentManager.getElement(currentPageName, null, this);
                if (currentPage != null) {

                    UiElement element = currentPage.findElement("CardNumberInput", null);
                    if (scanResult != null && element instanceof TextInputField) {
                        // The number goes both into StrippedFormData and into the visible field,
                        // so the onResume restore that follows keeps it.
                        fillCardFields(scanResult);
                        ((TextInputField) element).setText(scanResult.cardNumber);
                        TextView expMonth = (TextView) findViewByTag("ExpirationMonthInput");
                        TextView expYear = (TextView) findViewByTag("ExpirationYearInput");
                        // The expiry month and year views are filled only when the scanned expiry
                        // is valid and both views are found by tag.
                        if (scanResult.isExpiryValid() && expMonth != null && expYear != null) {
                            expMonth.setText(String.valueOf(scanResult.expiryMonth));
                            expYear.setText(String.valueOf(scanResult.expiryYear));
                        }
                    }
                } else {
                    Logger.error(TAG, "Page " + this.currentPageName + " not found.");
                }
            }
        } else if (requestCode == 2002) {
            // Only a successful scan with intent data is used; any other result code is ignored
            // without logging.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    ContentManager contentManager = ContentManager.getInstance();
                    UiElement currentPage = contentManager.getElement(currentPageName, null, this);
                    // Worked case: with the popup "AddCard" showing in the visible primary
                    // container, the CardNumberInput is looked for in AddCard rather than in the
                    // underlying page.
                    if (!TextUtils.isEmpty(lastPopupTarget) && binding.primaryContainer.getVisibility() == View.VISIBLE) {
                        currentPage = contentManager.getElement(lastPopupTarget, null, this);
                    }
                    if (currentPage != null) {

                        UiElement element = currentPage.findElement("CardNumberInput", null);
                        if (barcode != null && element instanceof TextInputField) {
                            // Kept in StrippedFormData too, as fillCardFields keeps a scanned card,
                            // so onResume's restore does not empty the field again.
                            DataManager.getInstance().getData("StrippedFormData").putString("CardNumberInput", barcode.displayValue);
                            ((TextInputField) element).setText(barcode.displayValue);
                            Logger.debug(TAG, "Barcode read: " + barcode.displayValue);
                        }
                    } else {
                        Logger.error(TAG, "Page " + this.currentPageName + " not found.");
                    }
                } else {
                    Logger.error(TAG, "No barcode captured, intent data is null");
                }
            }
        }
    }

    public void showRequiredFieldError() {
        JSONObject values = new JSONObject();
        // JSONObject.put throws JSONException only for a null key or a non-finite number, and
        // neither can occur with these string values.
        try {
            values.put("title", "Error");
            values.put("message", "Required Field Missing.");
            showSystemPopup(new JsonData(values));
        } catch (JSONException e) {

        }
    }

    /**
     * With suppressError set nothing is shown. Otherwise a given error is turned into popup data
     * using the AppApiErrorSuppressionData container, and a null error shows a generic "system
     * Error" popup.
     */
    public void showSystemError(ApiError error, boolean suppressError) {
        if (!suppressError) {
            try {
                if (error != null) {
                    showSystemPopup(error.buildError(DataManager.getInstance().getData("AppApiErrorSuppressionData")));
                } else {
                    JSONObject values = new JSONObject();
                    values.put("title", "Error");
                    values.put("message", "system Error");
                    showSystemPopup(new JsonData(values));
                }
            } catch (JSONException e) {
                Logger.error(CcmdActivity.TAG, "JSONException - showErrorSystemPopup : " + e.getMessage());
            }
        }
    }

    public void scheduleRefreshPage() {
        // binding is null when onCreate returned early for the splash redirect, so nothing is
        // scheduled then.
        if (binding == null) {
            return;
        }

        Handler handler = getHandler();
        // The runnable runs after 250 ms unless hideLoadingSpinner removes it first, as happens
        // when navigateOnLaunch completes within that time.
        handler.postDelayed(this.refreshRunnable, 250);
    }

    /**
     * A single instance is kept so that removeCallbacks in hideLoadingSpinner matches the runnable
     * posted here.
     */
    private final Runnable refreshRunnable = new ShowPanelRunnable(this);

    /**
     * Keeps the name in currentPageName and also in Internal_SessionData with "no" scope. For
     * example, setCurrentPage("Offers") stores {"currentPage":{"value":"Offers"}}, which
     * getCurrentPage reads back through getSessionValue.
     */
    public void setCurrentPage(String name) {
        currentPageName = name;
        JsonData values = DataManager.getInstance().getData("Internal_SessionData");
        if (values == null || values.isEmpty()) {
            values = new JsonData();
        }
        JsonData data = new JsonData();
        data.putString("value", currentPageName);
        values.putData("currentPage", data);
        DataManager.getInstance().put("Internal_SessionData", values, "no");
    }

    /**
     * Shows a custom popup in the primary container. It returns true only when the fragment is
     * committed, and false for an unknown page, a one-time popup already seen, a page blocked by
     * canShowPage, or a null binding.
     */
    public boolean showPopupPage(JsonData action) {
        AnalyticsTracker.Companion.getInstance().clearTrackedViews();
        String target = action.getStringOrEmpty("target");
        if (target.startsWith("|~")) {
            target = TemplateUtils.expandTemplate(target);
        }
        ContentManager contentManager = ContentManager.getInstance();
        UiElement page = contentManager.getElement(target, action, this);
        if (page != null) {
            // track screen
            page.resolveAnalyticsTag();
            // Analytics receives the target exactly as written in the action, not the expanded
            // name used for lookup.
            Analytics.getInstance().trackScreen(page.resolvedAnalyticsTag, Analytics.EventType.CUSTOM_POPUP_VIEW, action.getStringOrEmpty("target"), this);
            // One-time popups are recorded under their expanded target, with the app version name,
            // and the data is persisted. The record is written before the authentication check, so
            // a popup blocked once is still treated as seen on the next call.
            if (page.oneTimeContent) {
                JsonData dataToShow = DataManager.getInstance().getData("OneTimeContentData");
                if (dataToShow == null) dataToShow = new JsonData();
                if (dataToShow.hasKey(target)) {
                    return false;
                } else {
                    dataToShow.putString(target, getResources().getString(R.string.version_name_string));
                }
                DataManager.getInstance().put("OneTimeContentData", dataToShow, "persist");
            }
            // page can be blocked by authentication checks
            if (canShowPage(page, true)) {
                if (binding != null) {
                    binding.secondaryContainer.setVisibility(View.VISIBLE);
                    binding.primaryContainer.setVisibility(View.VISIBLE);
                    this.lastPopupTarget = target;

                    UiElement page1 = contentManager.getElement(target, action, this);

                    FrameLayout.LayoutParams params = new PercentFrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The popup container wraps its content and is placed by combining the page's
                    // vertical and horizontal gravity.
                    params.gravity = page1.verticalGravity | page1.horizontalGravity;
                    binding.primaryContainer.setLayoutParams(params);

                    customPopupFragment = PopupDialogFragment.newInstance(action.toString());
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    // The same enter and exit animations are used for push and pop, so closing the
                    // popup reverses its opening effect.
                    ft.setCustomAnimations(AnimationHelper.getAnimationResId(action.getStringOrEmpty("targetEffect")),
                            AnimationHelper.getAnimationResId(action.getStringOrEmpty("sourceEffect")),
                            AnimationHelper.getAnimationResId(action.getStringOrEmpty("targetEffect")),
                            AnimationHelper.getAnimationResId(action.getStringOrEmpty("sourceEffect")));
                    // Replacing the fragment in ccmd_custom_popup_root means a second popup takes
                    // the place of the first rather than stacking on it.
                    ft.replace(R.id.ccmd_custom_popup_root, customPopupFragment, target);
                    ft.commitAllowingStateLoss();

                    this.customPopupShown = true;

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null unless the current intent carries a non-empty notificationSyncAction string.
     */
    public JsonData getNotificationSyncAction() {
        if (getIntent().hasExtra("notificationSyncAction")) {
            String additionalData = getIntent().getStringExtra("notificationSyncAction");
            if (!TextUtils.isEmpty(additionalData))
                return new JsonData(additionalData);
        }
        return null;
    }

    /**
     * Like showPopupPage, but it uses the session container and sets pendingTargetPage, with no
     * analytics, no one-time check and no enter-only reverse animation. It also makes the primary
     * container visible and returns true only when the fragment is committed.
     */
    public boolean showSessionPopup(JsonData action) {
        String target = action.getStringOrEmpty("target");
        if (target.startsWith("|~")) {
            target = TemplateUtils.expandTemplate(target);
        }
        ContentManager contentManager = ContentManager.getInstance();
        UiElement page = contentManager.getElement(target, action, this);
        if (page != null) {
            if (canShowPage(page, false)) {
                if (binding != null) {
                    binding.secondaryContainer.setVisibility(View.VISIBLE);
                    binding.primaryContainer.setVisibility(View.VISIBLE);
                    binding.sessionPopupContainer.setVisibility(View.VISIBLE);
                    this.pendingTargetPage = target;

                    UiElement page1 = contentManager.getElement(target, action, this);

                    FrameLayout.LayoutParams params = new PercentFrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = page1.verticalGravity | page1.horizontalGravity;
                    binding.sessionPopupContainer.setLayoutParams(params);

                    sessionPopupFragment = PopupDialogFragment.newInstance(action.toString());
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();

                    // Only an enter animation is given; leaving the popup is not animated.
                    ft.setCustomAnimations(AnimationHelper.getAnimationResId(action.getStringOrEmpty("targetEffect")), 0);
                    ft.replace(R.id.ccmd_session_popup_root, sessionPopupFragment, target);
                    ft.commitAllowingStateLoss();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean showSystemPopup(JsonData action) {
        // A null action shows nothing, yet the method still returns true, as it does on every
        // path.
        if (action == null) {
            return true;
        }
        SystemPopupDialogFragment systemPopupFragment = SystemPopupDialogFragment.newInstance(action.toString());
        systemPopupFragment.show(getSupportFragmentManager(), "SHOWSYSTEMPOPUP");

        return true;
    }

    /**
     * Clears both popup targets, removes whichever popup fragments exist, and hides the primary
     * container on the UI thread; the session popup container's visibility is not changed here.
     */
    public void dismissPopups() {
        lastPopupTarget = "";
        if (customPopupFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(customPopupFragment);
            ft.commitAllowingStateLoss();
            customPopupFragment = null;
        }
        pendingTargetPage = "";
        if (sessionPopupFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(sessionPopupFragment);
            ft.commitAllowingStateLoss();
            sessionPopupFragment = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.primaryContainer.setVisibility(View.GONE);
            }
        });
    }

    public String getLocationSettingsTurnedOffMessage() {
        return locationSettingsTurnedOffMessage;
    }

    public boolean handleNavigationAction(JsonData action) {
        // runOnUiThread runs at once on the UI thread and posts otherwise, so in both cases the
        // popup-closing runnable runs before the follow-up check below.
        runOnUiThread(new ClosePopupRunnable(this, action));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After the action's target popup is closed, a custom popup still visible is
                // dismissed too, and the call always returns true.
                if (customPopupFragment != null && binding.primaryContainer.getVisibility() == View.VISIBLE) {
                    dismissPopups();
                }
            }
        });

        return true;
    }

    /**
     * Logs the member out, clears module, session, credential and reward state, fires LogoutEvent,
     * and then navigates to the action's target or the logged-out default page. It always returns
     * true.
     */
    public boolean logoutAndNavigate(JsonData action) {
        // ZipLine's reset joins the LogoutEvent below while the member is still logged in.
        NavigationActions.Companion.logoutIfLoggedIn();
        dismissPopups();
        // clear session data
        ModuleLoader.Companion.reset();
        // Session data is cleared after the module reset and before credentials are reloaded, so
        // the reload sees the cleared session.
        DataManager.getInstance().clearSessionData();
        CredentialsHolder.getInstance().load();
        UserDataStore.Companion.clear();
        EventManager.executeEvent("LogoutEvent");
        String target = loggedOutDefaultPage;
        // The update prompt, when required, is shown before the logged-out navigation is queued.
        if (UpdateChecker.isUpdateRequired()) {
            UpdateChecker.showUpdatePrompt(this);
        }
        if (action != null && !action.isEmpty() && (action.hasKey("target"))) {
            target = action.getStringOrEmpty("target");
        }
        // With the history cleared, the page opened next is the only entry, so back from it
        // finishes the activity.
        clearPageHistory();
        SessionEvents.clearInvalidTokenEvent();
        JsonData gotoAction = new JsonData("{}");
        gotoAction.putString("target", target);
        gotoAction.putString("cmd", "");
        // The navigation is queued on the UI thread after all clearing steps, and its empty cmd
        // does not change how navigateToPageWithState treats it.
        runOnUiThread(() -> navigateToPage(gotoAction));
        return true;
    }

    @Override
    public boolean handleBack(JsonData action) {
        // When the action names a WebView by tag and that WebView has history, back moves the
        // WebView only and returns at once, without firing BackEvent.
        if (action != null) {
            if (action.hasKey("target")) {
                String target = action.getStringOrEmpty("target");
                View webView = findViewByTag(target);

                if (webView != null && WebView.class.isInstance(webView)) {
                    WebView wv = (WebView) webView;
                    if (wv.canGoBack()) {
                        wv.goBack();
                        return true;
                    }
                }
            }
        }

        // Open popups close before any page change: a visible custom popup or any session popup is
        // dismissed and the page history is left alone.
        if ((this.customPopupFragment != null && binding.primaryContainer.getVisibility() == View.VISIBLE) ||
                this.sessionPopupFragment != null) {
            dismissPopups();
        } else {
            // The cached prefix for the page being left is removed before the history is examined.
            UiElement.removeCachedPrefix(currentPageName);
            // Worked case: history [Home, Offers] with current page Offers pops Offers, then pops
            // Home, and navigates to Home with previous state, which pushes Home again and leaves
            // [Home]. One entry or none finishes the activity.
            if (pageHistory.size() <= 1) {
                finish();
            } else {
                pageHistory.pop();
                if (pageHistory.size() > 0) {
                    String target = pageHistory.pop().toString();
                    // When the popped target equals the current page, both entries are gone and no
                    // navigation happens.
                    if (!target.equalsIgnoreCase(currentPageName)) {
                        if (pageFragment != null) {
                            // The old fragment is removed with a plain commit before
                            // navigateToPageWithState commits the replacement.
                            FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
                            ft1.remove(pageFragment).commit();
                        }
                        JsonData gotoAction = new JsonData("{\"cmd\":\"Goto\"}");
                        gotoAction.putString("target", target);
                        navigateToPageWithState(gotoAction, "withPreviousState");
                    }
                } else {
                    finish();
                }
            }
        }

        // BackEvent is fired for every path that reaches here, including the ones that finish the
        // activity.
        EventManager.executeEvent("BackEvent");
        return true;
    }

    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Separate from getHandler's instance although it uses the same main looper, so callbacks
     * posted here cannot be removed through getHandler.
     */
    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * A visible primary container is searched first and the secondary container otherwise; a view
     * not found falls back to the primary container, so a hidden popup can still provide it.
     */
    protected View findViewByTag(String tag) {
        View view;
        if (binding.primaryContainer.isShown()) {
            view = binding.primaryContainer.findViewWithTag(tag);
        } else {
            view = binding.secondaryContainer.findViewWithTag(tag);
        }
        if (view == null) {
            view = binding.primaryContainer.findViewWithTag(tag);
        }
        return view;
    }

    /**
     * Mirrors the normal start in onCreate, but the remote fetch carries the default page as
     * launchPageName; that lets fetchContentReceiver navigate even when the project data did not
     * change.
     */
    public void fetchContentOnStart() {
        if (DataManager.getInstance().getProjectData(null) != null && !DataManager.getInstance().getProjectData(null).isEmpty()) {
            navigateOnLaunch();
        } else {
            scheduleRefreshPage();
            // The default page comes from the current field values, which are still the built-in
            // names when applySettings has not run yet.
            String defaultPage = ViewUtils2.hasCredentialsSet() ? loggedInDefaultPage : loggedOutDefaultPage;
            JsonData action = new JsonData("{}");
            action.putString("launchPageName", defaultPage);
            ContentRepoServiceKotlin.Companion.enqueueFetch(this, "RepoTypeRemote", "", action);
        }
    }

    public void hideLoadingSpinner() {
        if (binding != null) {
            // Removing the pending refresh runnable here keeps a delayed refresh from running
            // after loading has finished.
            getHandler().removeCallbacks(this.refreshRunnable);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // INVISIBLE hides the spinner but keeps its layout space; the indicator and
                    // overlay only have their animations cleared.
                    binding.loadingSpinner.setVisibility(View.INVISIBLE);
                    binding.loadingIndicator.clearAnimation();
                    binding.loadingOverlay.clearAnimation();
                }
            });
        }
    }

    /**
     * Child fragments go into a visible custom popup first, then into the page fragment when no
     * popup container is showing, and otherwise into the activity's own fragment manager.
     */
    public FragmentManager getCurrentFragmentManager() {
        FragmentManager fm = getSupportFragmentManager();

        if (binding.primaryContainer.getVisibility() == View.VISIBLE && customPopupFragment != null && customPopupFragment.isVisible()) {
            return customPopupFragment.getChildFragmentManager();
        }

        if ((binding.primaryContainer.getVisibility() == View.GONE ||
                binding.primaryContainer.getVisibility() == View.INVISIBLE) &&
                binding.secondaryContainer.getVisibility() == View.VISIBLE &&
                pageFragment != null && pageFragment.isVisible()) {
            return pageFragment.getChildFragmentManager();
        }
        return fm;
    }

    /**
     * Read back from Internal_SessionData, where setCurrentPage stores it, rather than from the
     * currentPageName field.
     */
    public String getCurrentPage() {
        return DataManager.getInstance().getSessionValue("currentPage");
    }
}
