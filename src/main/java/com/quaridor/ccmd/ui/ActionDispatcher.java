/*
 * Runs one declarative UI action described by a JSON object. init copies the action JSON into
 * actionData, works out the command name and target, queues any post-API actions and registers the
 * dispatcher in ActionRegistry. execute then routes the command through dispatch2 (view, data,
 * navigation and popup commands), then ActionRouter, then dispatch (server API commands sent
 * through DataLoader). Handlers gather page input with isViewReady and report "success", "failed"
 * or "waiting" in the returned JsonData and often through setStatus. setStatus records each state
 * in StateCache under the command name and chains work: a success pops the next queued action and
 * runs it as a child, and a child's final state is forwarded to its parent.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import app.data.DataList;
import app.data.DataLoader;
import app.data.JsonData;
import app.data.VariableStore;
import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import app.datepicker.ActionRegistry;
import app.format.StateCache;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.suteyoil.R;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pdi.common.event.EventTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import android.net.Uri;
import app.bridge.JsonMapConverter;
import app.card.CardCache;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pdi.common.exception.InvalidActionException;
import app.data.ConfigManager;
import app.member.DeepLinkHandler;
import running.RunningState;
import android.os.Handler;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import java.util.regex.Pattern;
import app.data.ContentManager;
import app.datepicker.ViewUtils2;
import app.rewards.RedeemPointsHandler;
import app.data.EligibilityVerifier;
import kotlin.Unit;
import androidx.appcompat.widget.SwitchCompat;
import app.data.DataManager;
import app.format.Logger;
import app.format.TimeInterval;
import app.format.ViewState;
import com.pdi.common.event.EventManager;
import app.auth.SessionEvents;
import app.format.CodecUtils;
import java.util.Iterator;
import app.format.FormatSource;
import java.util.List;
import java.util.Locale;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.animation.Animation;
import android.widget.Toast;
import app.ui.AnimationHelper;
import account.AccountActions;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import app.data.DeepLinkEventTask;
import android.Manifest;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import app.location.CoreLocationManager;
import app.member.LoginHelper;
import com.quaridor.ccmd.data.tools.CardRangeMatcher;
import cards.PaymentCardRangeMatcher;
import app.data.ActionRunner;
import sfmc.SfmcManager;
import app.navigation.NavigationActions;

/**
 * Dispatchers form a tree through the parent field, which only the two-argument constructor and
 * routeToChild set. Children made by runConditionalActions, executeActions, matchLoyaltyCard,
 * activateOffer and checkPaymentCardConfig get no parent link, so their results never advance this
 * dispatcher's queue. The flags map lets most API commands send their request only once per
 * dispatcher, until init clears it.
 */
public class ActionDispatcher {
    /**
     * The log tag is taken from CcmdActivity's simple name, so log lines from this class appear
     * under the activity's tag.
     */
    private static final String TAG = CcmdActivity.class.getSimpleName();
    private ExpressionEvaluator dataTools;
    /**
     * UI element the action was raised on. findTargetPage searches below it, isViewReady collects
     * input from its root, and the PROGRESS animations test it for ProgressWidget.
     */
    private UiElement currentPage;

    /**
     * Cached result of findTargetPage. Once it is non-null it is never recomputed, and applyAction
     * and switchTab write it directly to point the later lookups at an element they found another
     * way.
     */
    private UiElement childScreen;
    /**
     * Child dispatchers keyed by the JSON text of their action. The same queued or conditional
     * action therefore reuses one dispatcher, together with the flags it set on earlier runs,
     * instead of building a new one each time. Created lazily on first use.
     */
    private HashMap responseCache;
    private CcmdActivity activity;
    /**
     * Set by the two-argument constructor and by routeToChild. setStatus forwards a final
     * "success" or "failed" to it, which is how a finished child lets its parent continue with the
     * next queued action.
     */
    private ActionDispatcher parent;
    /**
     * Private copy of this action's JSON, made in init. Handlers read target, value, key and other
     * parameters from it, and some write back into it (target, postParams, actionId).
     */
    private JsonData actionData;
    /**
     * Input gathered from the page. Every isViewReady call replaces it with an empty object that
     * isPageActive then fills, keyed by element name.
     */
    private JsonData formData;
    /**
     * View whose event raised the action. It serves as the map fallback in applyAction, the source
     * of the preference toggle state, and the window token for hiding the keyboard.
     */
    private View view;
    /**
     * Command name taken from cmd, from the single key of the action, or from the parent.
     * dispatch2 and dispatch switch on its upper-case form, and setStatus stores the state in
     * StateCache under this exact name.
     */
    private String command;
    /**
     * Holds the action's sourceEffect value, read in init.
     */
    private String currentCommand;
    /**
     * Holds the action's targetEffect value, read in init.
     */
    private String lastAction;
    /**
     * Holds the action's scope value. "page" (any case) makes scheduleRepeat use the activity's
     * main handler and lets clearPageStack empty the queue.
     */
    private String lastStatus;
    /**
     * Set to true only when init inherits the command name from the parent.
     */
    private boolean active;
    /**
     * Current state as returned by getState. setStatus leaves it unchanged when a success starts
     * the next queued action, so it can still read "running" while the queue drains.
     */
    private String message;
    /**
     * Per-dispatcher markers, keyed by API name, that a request was already sent. init clears
     * them, but dispatchers cached in responseCache keep theirs between runs.
     */
    private Map flags = new HashMap();
    /**
     * Name of the target element, from the action's target field. Empty means the action applies
     * to currentPage itself; it also feeds the tag lookups used when no UI element matches.
     */
    private String viewId = "";
    /**
     * Data handed to syncActions. setStatus passes it to the next queued action and to any action
     * waiting on this one in ActionRegistry.
     */
    private JsonData cardData;
    /**
     * Payload for DataLoader.executeApi. init stores actionsData in it and form handlers add
     * formData; several handlers send a fresh object instead.
     */
    private JsonData requestParams;
    private String prefix = "";
    /**
     * Follow-up actions. setStatus pops the top one on each success, so the most recently pushed
     * action runs first; dispatch inserts its GOTO at the bottom instead.
     */
    private Stack actionStack;
    /**
     * Id given by ActionRegistry and also written into actionData as actionId; -1 until init has
     * registered the dispatcher.
     */
    private int index = -1;
    /**
     * Whatever the last execute returned; RepeatTask feeds it back as input to the next repeat.
     */
    private JsonData lastResponse = null;

    /**
     * Builds a top-level dispatcher for an action raised on page. The payload and the stack are
     * created before init because init writes actionsData into requestParams and refills
     * actionStack.
     */
    public ActionDispatcher(UiElement page, JsonData _requestParams, CcmdActivity _activity, View _view) {
        requestParams = new JsonData();
        actionStack = new Stack();
        init(null, page, _requestParams, _activity, _view);

    }

    /**
     * Builds a sub-action on the parent's current page. Activity and view are passed as null, so
     * handlers that need them see null on this dispatcher. routeToChild uses the four-argument
     * constructor plus setParent instead, which keeps both.
     */
    public ActionDispatcher(ActionDispatcher _parent, JsonData action) {
        this.requestParams = new JsonData();
        this.actionStack = new Stack();
        this.init(_parent, _parent.currentPage, action, null, null);
    }

    /**
     * Handles FETCHDATAFORMAPREGION. It finds a map view, reads the LatLngBounds stored in its
     * maplatlongBounds tag, formats them into latlongBoundForVisibleRegion, marks the binding as
     * selected in VariableStore and asks DataLoader to load the data manager named by the
     * binding's first segment. Success is reported whenever the method returns, whether or not a
     * map view or bounds tag was found.
     */
    private JsonData applyAction(JsonData action, JsonData response) {
        JsonData data = this.actionData;
        String state = "0";
        int skip = Integer.parseInt("0");
        String selectedKey = null;
        String _id;
        // skip parses to 0, so _id is read from the action's target field.
        if (skip != 0) {
            _id = null;
        } else {
            _id = data.getStringOrEmpty("target");
        }
        // With no target, the map is looked up by the name of currentPage's parent. The parse
        // gives 0, so step becomes 9 and childScreen is set to the element of that name found
        // under currentPage, which findTargetPage then returns.
        if (TextUtils.isEmpty(_id)) {
            UiElement page = this.currentPage;
            int step;
            if (Integer.parseInt("0") != 0) {
                step = 7;
                _id = null;
            } else {
                _id = page.getParent2().getName();
                step = 9;
            }
            UiElement searchPage;
            ActionDispatcher owner;
            if (step != 0) {
                searchPage = this.currentPage;
                owner = this;
            } else {
                searchPage = null;
                owner = null;
            }
            owner.childScreen = searchPage.findElement(_id, null);
        }

        View csview;
        // _id is tested again after the fallback. Only when the parent name is also empty is the
        // map taken to be the parent of the triggering view.
        if (TextUtils.isEmpty(_id)) {
            csview = (View) this.view.getParent();
        } else {
            csview = this.activity.findViewByTag(_id);
        }

        // A map view hands its visible bounds to the data manager named by the binding.
        if (csview != null && csview.getTag(R.id.maplatlongBounds) != null) {
            JsonData arg = new JsonData();
            int skipTag = Integer.parseInt("0");
            int step = 4;
            int tagStep;
            Object boundsTag;
            // skipTag is 0, so the bounds come from the view tag and tagStep becomes 4, which lets
            // the formatted bounds go into arg.
            if (skipTag != 0) {
                tagStep = 12;
                boundsTag = null;
                arg = null;
            } else {
                boundsTag = csview.getTag(R.id.maplatlongBounds);
                tagStep = 4;
            }
            if (tagStep != 0) {
                LatLngBounds bounds = (LatLngBounds) boundsTag;
                arg.putString("latlongBoundForVisibleRegion", AppDataLoader.Companion.formatLatLngBounds(bounds));
            }

            String templateName;
            // A named target takes its binding from findTargetPage, the element cached just above
            // when the target was empty. Otherwise the triggering view is hidden (8 is View.GONE)
            // and the page root's binding is used.
            if (!TextUtils.isEmpty(_id)) {
                templateName = this.findTargetPage().getBinding();
            } else {
                View ownView = this.view;
                ActionDispatcher owner;
                if (Integer.parseInt("0") != 0) {
                    owner = null;
                } else {
                    ownView.setVisibility(8);
                    owner = this;
                }
                templateName = owner.currentPage.root.getBinding();
            }

            if (!TextUtils.isEmpty(templateName)) {
                String[] splitName = templateName.split("\\.");
                // Only dotted bindings are handled. For example, "Locations.items" gives the data
                // manager name "Locations", and "Locations.items[selected]" is passed to
                // VariableStore.formatValue.
                if (splitName.length > 1) {
                    String name = splitName[0];
                    String nextState;
                    VariableStore store;
                    StringBuilder builder;
                    // The parse is 0, so step becomes 10, the builder receives the binding and the
                    // suffix is "[selected]". state stays "0", so formatValue gets binding plus
                    // suffix rather than selectedKey.
                    if (Integer.parseInt("0") != 0) {
                        nextState = "0";
                        store = null;
                        builder = null;
                    } else {
                        store = VariableStore.getInstance();
                        builder = new StringBuilder();
                        step = 10;
                        nextState = "42";
                    }
                    String suffix;
                    if (step != 0) {
                        builder.append(templateName);
                        suffix = "[selected]";
                    } else {
                        suffix = null;
                        state = nextState;
                    }
                    store.formatValue(Integer.parseInt(state) == 0 ? builder.append(suffix).toString() : selectedKey);
                    // arg carries the visible bounds to the data manager, so the load can use
                    // them.
                    DataLoader.companion.getInstance().loadDataManager(this.activity, name, arg);
                }
            }
        }

        response.putString("status", "success");
        return response;
    }

    /**
     * Handles OPENAPPREVIEW. validateResult is posted to the UI thread and response is returned at
     * once, so the status it writes can arrive after the caller has already read response.
     */
    private JsonData postToUiThread(JsonData action, JsonData response) {
        this.activity.runOnUiThread(() -> {
            validateResult(response);
        });
        return response;
    }

    /**
     * Handles MATCHPAYMENTCARDSRANGE: checks the typed card number against the payment card ranges
     * in PaymentCardConfigData. When the config is missing, a GETPAYMENTCARDCONFIG dispatcher is
     * built and paired with this action in ActionRegistry, and the method answers "waiting". When
     * setStatus later finishes an action, it asks the registry for a waiting action and
     * re-executes it, which is the path back into this method. Once the config exists, the form
     * value decides success or failure.
     */
    private JsonData checkPaymentCardConfig(JsonData action, JsonData response) {
        JsonData config = DataManager.getInstance().getData("PaymentCardConfigData");
        int step = 7;
        String state = "0";
        ActionDispatcher owner = null;
        String fieldValue = null;
        // Without a loaded config, request it unless an earlier request exists and has not failed.
        configCheck: {
            // With no config loaded: if StateCache already holds a GETPAYMENTCARDCONFIG state
            // other than "failed" (for example "running"), the labelled block is left and matching
            // goes on with a null config.
            if (config == null) {
                StateCache.Companion cacheCompanion = StateCache.Companion;
                if (cacheCompanion.getInstance().get("GETPAYMENTCARDCONFIG") != null) {
                    StateCache cache = cacheCompanion.getInstance();
                    if (!(Integer.parseInt("0") != 0 ? null : cache.get("GETPAYMENTCARDCONFIG")).equalsIgnoreCase("failed")) {
                        break configCheck;
                    }
                }
                // Otherwise a separate dispatcher is built for GETPAYMENTCARDCONFIG with the
                // progress indicator suppressed; building it runs its init, which gives it an id
                // in ActionRegistry.
                JsonData dfd = new JsonData("{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}");
                String nextState;
                ActionDispatcher fetcher;
                // The parse is 0, so step becomes 14, which selects the registry and sets owner to
                // this, while state stays "0", so register runs with this action's id and the new
                // dispatcher.
                if (Integer.parseInt("0") != 0) {
                    nextState = "0";
                    fetcher = null;
                } else {
                    fetcher = new ActionDispatcher(this.currentPage, dfd, this.activity, this.view);
                    nextState = "14";
                    step = 14;
                }
                ActionRegistry registry;
                if (step != 0) {
                    registry = ActionRegistry.getInstance();
                    owner = this;
                } else {
                    state = nextState;
                    fetcher = null;
                    registry = null;
                }
                if (Integer.parseInt(state) == 0) {
                    registry.register(owner.index, fetcher);
                }
                response.putString("status", "waiting");
                return response;
            }
        }

        // Matching proceeds only while this action is "running" or "continue"; in any other state
        // response is returned without a status.
        if (!this.getState().equalsIgnoreCase("running") && !this.getState().equalsIgnoreCase("continue")) {
            return response;
        }

        UiElement page = this.currentPage;
        JsonData form;
        boolean valid;
        // The current element must be a text field whose view shows text, the page must pass
        // isViewReady, and formData must exist. The value checked is the form entry under the
        // field's name, which isPageActive has just filled.
        if (page instanceof TextInputField
                && (Integer.parseInt("0") != 0 ? null : (TextView) page.getViewHolder().getView()).getText().toString().length() > 0
                && this.isViewReady(this.view) && (form = this.formData) != null) {
            String fieldName;
            if (Integer.parseInt("0") != 0) {
                fieldName = null;
            } else {
                fieldName = this.currentPage.getName();
                step = 11;
            }
            ActionDispatcher checker;
            if (step != 0) {
                fieldValue = form.getStringOrEmpty(fieldName);
                checker = this;
            } else {
                checker = null;
            }
            // checkFieldValue returns false for empty input, fewer than 8 characters or a null
            // config (possible on the break path above), and true otherwise, even when no range
            // matched.
            valid = checker.checkFieldValue(fieldValue, config);
        } else {
            valid = false;
        }

        // Both outcomes also go through setStatus, so a success pops the next queued action and a
        // failure reaches the parent.
        if (valid) {
            this.setStatus("success");
            response.putString("status", "success");
            return response;
        }
        this.setStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    /**
     * Handles VALIDATEEMAIL. The page is validated, the form copied into requestParams as formData
     * and the request sent. "success" only means the request was handed off; only the failure path
     * calls setStatus.
     */
    private JsonData validateEmail(JsonData action, JsonData response) {
        if (this.isViewReady(this.view) && this.formData != null) {
            JsonData params = this.requestParams;
            String state = "0";
            int skip = Integer.parseInt("0");
            ActionDispatcher owner = null;
            int step;
            String nextState;
            String key;
            ActionDispatcher source;
            // With skip 0 the path is: the form is stored and step drops from 6 to 0, state stays
            // "0" so the loader and activity are taken and step becomes 12, which then selects the
            // API name VALIDATEEMAIL.
            if (skip != 0) {
                step = 7;
                nextState = "0";
                key = null;
                source = null;
            } else {
                nextState = "42";
                source = this;
                key = "formData";
                step = 6;
            }
            DataLoader.Companion loaderCompanion;
            if (step != 0) {
                params.putData(key, source.formData);
                loaderCompanion = DataLoader.companion;
                step = 0;
            } else {
                step += 12;
                loaderCompanion = null;
                state = nextState;
            }
            DataLoader loader;
            CcmdActivity currentActivity;
            if (Integer.parseInt(state) != 0) {
                step += 13;
                loader = null;
                currentActivity = null;
            } else {
                loader = loaderCompanion.getInstance();
                currentActivity = this.activity;
                step += 12;
            }
            String apiName;
            if (step != 0) {
                apiName = "VALIDATEEMAIL";
                owner = this;
            } else {
                apiName = null;
            }
            loader.executeApi(currentActivity, apiName, owner.requestParams);
            response.putString("status", "success");
            return response;
        } else {
            this.setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
    }

    /**
     * Handles FILTERFIRSTMATCH. The list named by target (with template markers removed) is
     * searched for the first row whose key field equals the expanded value, and that row is stored
     * under dataContainer in the current scope. Any exception, such as a missing list or
     * container, sets "failed"; response itself never gets a status field.
     */
    private JsonData storeFormValue(JsonData action, JsonData response) {
        try {
            JsonData data = this.actionData;
            int skip = Integer.parseInt("0");
            String doneState = "31";
            String listName = null;
            int step;
            String key;
            String state;
            // skip is 0, so key is read from the action and step becomes 6.
            if (skip != 0) {
                state = "0";
                step = 8;
                key = null;
            } else {
                key = data.getStringOrEmpty("key");
                step = 6;
                state = "31";
            }
            // step and state alternate between zero and non-zero so that each following test
            // selects the branch that reads the next field; in order these are the expanded value,
            // dataContainer and target.
            String valueKey;
            JsonData valueSource;
            if (step != 0) {
                valueSource = this.actionData;
                state = "0";
                valueKey = "value";
                step = 0;
            } else {
                step += 12;
                valueKey = null;
                valueSource = null;
            }
            String valueString;
            if (Integer.parseInt(state) != 0) {
                step += 4;
                valueString = null;
            } else {
                // The value may be a template; it is expanded before comparison, so "|~
                // Form.retailer ~|" compares against the current value of that binding.
                valueString = TemplateUtils.expandTemplate(valueSource.getStringOrEmpty(valueKey));
                step += 13;
                state = "31";
            }
            JsonData containerSource;
            if (step != 0) {
                containerSource = this.actionData;
                state = "0";
                step = 0;
            } else {
                step += 12;
                containerSource = null;
                valueString = null;
            }
            String dataContainer;
            if (Integer.parseInt(state) != 0) {
                step += 15;
                dataContainer = null;
            } else {
                dataContainer = containerSource.getStringOrEmpty("dataContainer");
                step += 12;
                state = "31";
            }
            JsonData targetSource;
            if (step != 0) {
                targetSource = this.actionData;
                state = "0";
                step = 0;
            } else {
                step += 14;
                targetSource = null;
                dataContainer = null;
            }
            String target;
            if (Integer.parseInt(state) != 0) {
                step += 14;
                target = null;
            } else {
                target = targetSource.getStringOrEmpty("target");
                step += 13;
                state = "31";
            }
            // Strip the template markers around the list name.
            String marker;
            int markerStep;
            String replacement;
            // step is non-zero here, so marker starts as "|~" with an empty replacement.
            if (step != 0) {
                state = "0";
                marker = "|~";
                markerStep = 0;
                replacement = "";
            } else {
                markerStep = step + 8;
                marker = null;
                replacement = null;
            }
            if (Integer.parseInt(state) != 0) {
                markerStep += 12;
            } else {
                // Both markers are removed, then trimmed: "|~ Retailers ~|" becomes " Retailers "
                // and then "Retailers".
                target = target.replace(marker, replacement);
                marker = "~|";
                markerStep += 6;
                state = "31";
            }
            if (markerStep != 0) {
                target = target.replace(marker, "");
                state = "0";
                markerStep = 0;
            } else {
                markerStep += 11;
            }
            DataList dl;
            if (Integer.parseInt(state) != 0) {
                markerStep += 12;
                dl = null;
                doneState = state;
            } else {
                String listKey = target.trim();
                // The list is read from DataManager under the cleaned name and wrapped in a
                // DataList for searching.
                dl = new DataList(DataManager.getInstance().getList(listKey));
                markerStep += 15;
            }
            JsonData row;
            if (markerStep != 0) {
                // markerStep is 15 here, so findFirst runs and doneState becomes "0", which lets
                // the container path be split next.
                row = dl.findFirst(key, valueString);
                doneState = "0";
            } else {
                row = null;
            }
            ArrayList containerPath;
            if (Integer.parseInt(doneState) != 0) {
                row = null;
                containerPath = null;
            } else {
                containerPath = new ArrayList<>(Arrays.asList(dataContainer.split("\\.")));
            }
            // A dotted container nests the row under the later segments and stores it under the
            // first one. For example, "Selected.retailer" stores {retailer: row} as "Selected",
            // while "Selected" alone stores the row directly.
            if (containerPath.size() > 1) {
                Object first = containerPath.remove(0);
                if (Integer.parseInt("0") == 0) {
                    listName = (String) first;
                    row.nestKeys(containerPath);
                }
                DataManager.getInstance().putWithCurrentScope(listName, row);
            } else {
                DataManager.getInstance().putWithCurrentScope((String) containerPath.get(0), row);
            }

            // The status is set only after the store, so a failure anywhere above is reported as
            // "failed" instead.
            this.setStatus("success");
        } catch (Exception ex) {
            this.setStatus("failed");
        }

        return response;
    }

    /**
     * Handles OPENAPPSTORE. The outcome is whatever SessionState.isActive returns, set both
     * through setStatus and in response.
     */
    private JsonData checkSessionActive(JsonData action, JsonData response) {
        if (SessionState.getInstance().isActive()) {
            this.setStatus("success");
            response.putString("status", "success");
        } else {
            this.setStatus("failed");
            response.putString("status", "failed");
        }

        return response;
    }

    /**
     * Handles VALIDATEPHONE in the same way as validateEmail: validate the page, copy the form
     * into requestParams as formData, send the request, and answer "success" for the hand-off
     * only.
     */
    private JsonData validatePhone(JsonData action, JsonData response) {
        if (this.isViewReady(this.view) && this.formData != null) {
            JsonData params = this.requestParams;
            int skip = Integer.parseInt("0");
            DataLoader loader = null;
            String key;
            ActionDispatcher source;
            // skip is 0, so the form goes in under formData and the loader instance is taken
            // before the call.
            if (skip != 0) {
                key = null;
                source = null;
            } else {
                key = "formData";
                source = this;
            }
            params.putData(key, source.formData);
            DataLoader.Companion loaderCompanion = DataLoader.companion;
            CcmdActivity currentActivity;
            if (Integer.parseInt("0") != 0) {
                currentActivity = null;
            } else {
                loader = loaderCompanion.getInstance();
                currentActivity = this.activity;
            }
            loader.executeApi(currentActivity, "VALIDATEPHONE", this.requestParams);
            response.putString("status", "success");
            return response;
        } else {
            this.setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
    }

    /**
     * Handles GENERATEACHCARD. Once the flag for it is true, later calls return "success" without
     * a new request.
     */
    private JsonData closeAction(JsonData action, JsonData response) {
        Map flagMap = this.flags;
        String flagKey = "GENERATEACHCARD";
        if (flagMap.containsKey("GENERATEACHCARD") && (Boolean) this.flags.get("GENERATEACHCARD")) {
            response.putString("status", "success");
            return response;
        }
        DataLoader loader = DataLoader.companion.getInstance();
        String state = "0";
        int skip = Integer.parseInt("0");
        String nextState = "1";
        CcmdActivity currentActivity;
        String apiName;
        String callState;
        int step;
        // With skip 0, callState drops from "1" to "0", so executeApi runs. step ends at 6, so
        // generated is true, and state stays "0", so the flag is written.
        if (skip != 0) {
            step = 14;
            callState = "0";
            currentActivity = null;
            apiName = null;
        } else {
            currentActivity = this.activity;
            apiName = "GENERATEACHCARD";
            callState = "1";
            step = 6;
        }
        boolean generated = false;
        JsonData params;
        if (step != 0) {
            params = this.requestParams;
            callState = "0";
            step = 0;
        } else {
            step += 8;
            params = null;
        }
        Map map;
        if (Integer.parseInt(callState) != 0) {
            step += 4;
            map = null;
            nextState = callState;
        } else {
            loader.executeApi(currentActivity, apiName, params);
            map = this.flags;
            step += 6;
        }
        if (step != 0) {
            generated = true;
        } else {
            state = nextState;
            flagKey = null;
        }
        // Remember the request so the card is generated only once.
        if (Integer.parseInt(state) == 0) {
            map.put(flagKey, generated);
        }
        response.putString("status", "success");
        return response;
    }

    /**
     * Handles VALIDATEREWARDCODE. The page must pass isViewReady. The code typed in
     * RewardCodeInput is replaced in formData by TemplateUtils.urlEncode's form before formData
     * goes into requestParams and the request is sent.
     */
    private JsonData validateRewardCode(JsonData action, JsonData response) {
        if (this.isViewReady(this.view)) {
            JsonData form = this.formData;
            if (form != null) {
                String state = "0";
                int skip = Integer.parseInt("0");
                String nextState = "14";
                JsonData noParams = null;
                String codeState;
                String cardRecord;
                int step;
                // With skip 0 the encoded code is written back into formData, formData goes into
                // requestParams, and callStep ends at 5. Being non-zero, it makes the call send
                // requestParams rather than noParams.
                if (skip != 0) {
                    step = 9;
                    codeState = "0";
                    cardRecord = null;
                } else {
                    cardRecord = TemplateUtils.urlEncode(form.getStringOrEmpty("RewardCodeInput"));
                    step = 5;
                    codeState = "14";
                }
                int callStep = 0;
                JsonData target;
                if (step != 0) {
                    target = this.formData;
                    codeState = "0";
                    step = 0;
                } else {
                    step += 7;
                    target = null;
                    cardRecord = null;
                }
                if (Integer.parseInt(codeState) != 0) {
                    step += 4;
                } else {
                    target.putString("RewardCodeInput", cardRecord);
                    step += 13;
                    codeState = "14";
                }
                JsonData params;
                String key;
                if (step != 0) {
                    params = this.requestParams;
                    codeState = "0";
                    key = "formData";
                    step = 0;
                } else {
                    step += 6;
                    params = null;
                    key = null;
                }
                JsonData formValue;
                if (Integer.parseInt(codeState) != 0) {
                    step += 11;
                    formValue = null;
                    nextState = codeState;
                } else {
                    formValue = this.formData;
                    step += 11;
                }
                DataLoader loader;
                if (step != 0) {
                    params.putData(key, formValue);
                    loader = DataLoader.companion.getInstance();
                } else {
                    callStep = step + 13;
                    state = nextState;
                    loader = null;
                }
                CcmdActivity currentActivity;
                String apiName;
                if (Integer.parseInt(state) != 0) {
                    callStep += 13;
                    currentActivity = null;
                    apiName = null;
                } else {
                    currentActivity = this.activity;
                    callStep += 5;
                    apiName = "VALIDATEREWARDCODE";
                }
                loader.executeApi(currentActivity, apiName, callStep != 0 ? this.requestParams : noParams);
                response.putString("status", "success");
                return response;
            }
        }
        this.setStatus("failed");
        response.putString("status", "failed");
        return response;
    }

    /**
     * Handles GENERATESECURITYCODEEMAIL. It validates the page, copies the form into requestParams
     * and sends the request; a failed validation sets "failed".
     */
    private JsonData doneAction(JsonData action, JsonData response) {
        if (this.isViewReady(this.view) && this.formData != null) {
            JsonData params = this.requestParams;
            String state = "0";
            int skip = Integer.parseInt("0");
            ActionDispatcher owner = null;
            int step;
            String nextState;
            String key;
            ActionDispatcher source;
            // With skip 0, step drops from 10 to 0 after the form is stored, state stays "0" so
            // step becomes 6, and that selects the API name GENERATESECURITYCODEEMAIL.
            if (skip != 0) {
                step = 15;
                nextState = "0";
                key = null;
                source = null;
            } else {
                nextState = "29";
                source = this;
                key = "formData";
                step = 10;
            }
            DataLoader.Companion loaderCompanion;
            if (step != 0) {
                params.putData(key, source.formData);
                loaderCompanion = DataLoader.companion;
                step = 0;
            } else {
                step += 14;
                loaderCompanion = null;
                state = nextState;
            }
            DataLoader loader;
            CcmdActivity currentActivity;
            if (Integer.parseInt(state) != 0) {
                step += 12;
                loader = null;
                currentActivity = null;
            } else {
                loader = loaderCompanion.getInstance();
                currentActivity = this.activity;
                step += 6;
            }
            String apiName;
            if (step != 0) {
                apiName = "GENERATESECURITYCODEEMAIL";
                owner = this;
            } else {
                apiName = null;
            }
            loader.executeApi(currentActivity, apiName, owner.requestParams);
            response.putString("status", "success");
            return response;
        } else {
            this.setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
    }

    /**
     * Handles OPENOSSETTINGS. The outcome is SessionState.isLocked, set both through setStatus and
     * in response.
     */
    private JsonData checkSessionLocked(JsonData action, JsonData response) {
        if (SessionState.getInstance().isLocked()) {
            this.setStatus("success");
            response.putString("status", "success");
        } else {
            this.setStatus("failed");
            response.putString("status", "failed");
        }

        return response;
    }

    /**
     * Handles VALIDATESECURITYANSWERS with the same validate, copy and send steps as
     * validateEmail.
     */
    private JsonData validateSecurityAnswers(JsonData action, JsonData response) {
        if (this.isViewReady(this.view) && this.formData != null) {
            JsonData params = this.requestParams;
            String state = "0";
            int skip = Integer.parseInt("0");
            ActionDispatcher owner = null;
            String nextState;
            int step;
            String key;
            ActionDispatcher source;
            // With skip 0, callStep starts at 0 after the form is stored and becomes 9 once the
            // loader is taken, which selects VALIDATESECURITYANSWERS.
            if (skip != 0) {
                nextState = "0";
                step = 8;
                key = null;
                source = null;
            } else {
                key = "formData";
                step = 2;
                nextState = "23";
                source = this;
            }
            DataLoader.Companion loaderCompanion;
            int callStep;
            if (step != 0) {
                params.putData(key, source.formData);
                loaderCompanion = DataLoader.companion;
                callStep = 0;
            } else {
                callStep = step + 8;
                loaderCompanion = null;
                state = nextState;
            }
            DataLoader loader;
            CcmdActivity currentActivity;
            if (Integer.parseInt(state) != 0) {
                callStep += 8;
                loader = null;
                currentActivity = null;
            } else {
                loader = loaderCompanion.getInstance();
                currentActivity = this.activity;
                callStep += 9;
            }
            String apiName;
            if (callStep != 0) {
                apiName = "VALIDATESECURITYANSWERS";
                owner = this;
            } else {
                apiName = null;
            }
            loader.executeApi(currentActivity, apiName, owner.requestParams);
            response.putString("status", "success");
            return response;
        } else {
            this.setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
    }

    /**
     * Handles GENERATESECURITYCODESMS with the same validate, copy and send steps as
     * validateEmail.
     */
    private JsonData generateSecurityCodeSms(JsonData action, JsonData response) {
        if (this.isViewReady(this.view) && this.formData != null) {
            JsonData params = this.requestParams;
            String state = "0";
            int skip = Integer.parseInt("0");
            ActionDispatcher owner = null;
            String nextState;
            int step;
            String key;
            ActionDispatcher source;
            // With skip 0, callStep starts at 0 after the form is stored and becomes 7, which
            // selects GENERATESECURITYCODESMS.
            if (skip != 0) {
                nextState = "0";
                step = 9;
                key = null;
                source = null;
            } else {
                key = "formData";
                step = 2;
                nextState = "41";
                source = this;
            }
            DataLoader.Companion loaderCompanion;
            int callStep;
            if (step != 0) {
                params.putData(key, source.formData);
                loaderCompanion = DataLoader.companion;
                callStep = 0;
            } else {
                callStep = step + 10;
                loaderCompanion = null;
                state = nextState;
            }
            DataLoader loader;
            CcmdActivity currentActivity;
            if (Integer.parseInt(state) != 0) {
                callStep += 9;
                loader = null;
                currentActivity = null;
            } else {
                loader = loaderCompanion.getInstance();
                currentActivity = this.activity;
                callStep += 7;
            }
            String apiName;
            if (callStep != 0) {
                apiName = "GENERATESECURITYCODESMS";
                owner = this;
            } else {
                apiName = null;
            }
            loader.executeApi(currentActivity, apiName, owner.requestParams);
            response.putString("status", "success");
            return response;
        } else {
            this.setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
    }

    /**
     * Event task that linkPaymentCard registers for TxnTokenDataAvailable. When the token event
     * fires, it builds a SUBMITPAYMENTCARD action from the owner's payload and hands it with the
     * owner to ActionHelper.cloneAction, which leads back to submitPaymentCard.
     */
    class PaymentCardSubmitTask implements EventTask {
        private final ActionDispatcher owner;

        PaymentCardSubmitTask(ActionDispatcher owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            // skip is 0, so the payload is the owner's requestParams, holding actionsData and any
            // formData. It is merged into an empty base by ActionDataMerger, and cmd is then
            // forced to SUBMITPAYMENTCARD.
            ActionDataMerger.Companion merger = ActionDataMerger.Companion;
            JsonData base = new JsonData();
            int skip = Integer.parseInt("0");
            JsonData action = null;
            int step;
            JsonData payload;
            if (skip != 0) {
                step = 9;
                payload = null;
            } else {
                payload = this.owner.getPayload();
                step = 3;
            }
            if (step != 0) {
                action = merger.mergeParentData(base, payload);
                action.putString("cmd", "SUBMITPAYMENTCARD");
            }
            ActionHelper.cloneAction(this.owner, action);
        }
    }

    /**
     * Handles OPENDEEPLINK. The target is template-expanded and parsed as a Uri, and it reaches
     * DeepLinkHandler only when its scheme equals the ccmdScheme config value, ignoring case.
     * Other schemes do nothing but still report "success" in result without calling setStatus.
     */
    private JsonData openTarget(JsonData jsonData, JsonData result) {

        String target = actionData.getStringOrEmpty("target");
        target = TemplateUtils.expandTemplateWith(target, null);

        Uri path = Uri.parse(target);
        String scheme = path.getScheme();
        // A target without a scheme, including an empty one, reports failure here.
        if (scheme == null) {
            setStatus("failed");
            result.putString("status", "failed");
            return result;
        }

        if (scheme.equalsIgnoreCase(ConfigManager.getConfigValue("ccmdScheme"))) {
            if (path.getScheme() != null) {

                DeepLinkHandler.getInstance().handleDeepLink(activity, "", path, null);

            } else {
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapConverter.toMap(actionData)));
            }
        }

        result.putString("status", "success");
        return result;
    }

    /**
     * Handles VERIFYELIGIBILITY. While its flag is true, result is returned without any status
     * field.
     */
    private JsonData verifyEligibility(JsonData jsonData, JsonData result) {

        if (flags.containsKey("VERIFYELIGIBILITY") && (boolean) (flags.get("VERIFYELIGIBILITY"))) {
            return result;
        }

        // The page must pass isViewReady. A failed validation writes "failed" into result without
        // calling setStatus, and the flag stays unset.
        if (isViewReady(this.view) && this.formData != null) {

            requestParams.putData("formData", formData);

            DataLoader.Companion.getInstance().executeApi(activity, "VERIFYELIGIBILITY", requestParams);

            // The flag is set only once the request is sent, so a failed attempt can be retried.
            flags.put("VERIFYELIGIBILITY", true);
            result.putString("status", "success");
        } else {
            result.putString("status", "failed");
        }

        return result;
    }

    /**
     * Handles GETAPISETTINGS. The request goes out once, and later calls report "success" straight
     * away.
     */
    private JsonData getApiSettings(JsonData jsonData, JsonData result) {

        if (flags.containsKey("GETAPISETTINGS") && (boolean) (flags.get("GETAPISETTINGS"))) {
            result.putString("status", "success");
            return result;
        }

        DataLoader.Companion.getInstance().executeApi(activity, "GETAPISETTINGS", requestParams);

        flags.put("GETAPISETTINGS", true);

        result.putString("status", "success");
        return result;
    }

    /**
     * Handles OPENDEVICELOCATIONSETTINGS. The outcome is SessionState.isLoggedIn, set both through
     * setStatus and in result.
     */
    private JsonData checkSession(JsonData jsonData, JsonData result) {

        SessionState state = SessionState.getInstance();

        if (state.isLoggedIn()) {
            setStatus("success");
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    /**
     * Handles GETCATALOG; dispatch passes its result object as the only argument. The request
     * carries just actionsData in a new object, not requestParams, so no form data is sent.
     */
    private JsonData getCatalog(JsonData jsonData) {
        if (flags.containsKey("GETCATALOG") && (boolean) (flags.get("GETCATALOG"))) {
            jsonData.putString("status", "success");
            return jsonData;
        }

        JsonData params = new JsonData();

        if (actionData != null) {
            params.putData("actionsData", actionData);
        }

        DataLoader.Companion.getInstance().executeApi(activity, "GETCATALOG", params);

        flags.put("GETCATALOG", true);

        jsonData.putString("status", "success");
        return jsonData;
    }

    /**
     * Handles OPENURL. The target must be non-empty both before and after template expansion; a
     * template that expands to nothing fails just like a missing target.
     */
    private JsonData validateTarget(JsonData jsonData, JsonData result) {

        String target = actionData.getStringOrEmpty("target");

        if (TextUtils.isEmpty(target)) {
            setStatus("failed");
            result.putString("status", "failed");
            return result;
        }

        target = TemplateUtils.expandTemplateWith(target, null);

        if (TextUtils.isEmpty(target)) {
            setStatus("failed");
            result.putString("status", "failed");
            return result;
        }

        SessionState state = SessionState.getInstance();

        // The final outcome comes from SessionState.isAvailable on the expanded target.
        if (state.isAvailable(target)) {
            setStatus("success");
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    /**
     * Second routing stage, reached from dispatch2 once neither its own switch nor
     * ActionRouter.dispatchCommand produced a result; it mainly covers server API commands. page
     * is the input data given to execute, and result is the object the handler fills and returns.
     */
    private JsonData dispatch(JsonData page, JsonData result) {

        // Input data that marks itself as not the first page load makes the command fail at once,
        // before anything is queued or sent.
        if (page != null && page.hasKey("isFirstTimePageLoad")) {
            if (!page.getBoolean("isFirstTimePageLoad")) {
                result.putString("status", "failed");
                return result;
            }
        }

        // Queue a GOTO to the action's target ahead of the pending actions
        if (actionData.hasKey("target") && !hasInvalidChars(actionData.getStringOrEmpty("target"))) {
            // Only a target made of letters, digits, underscore and space gets a GOTO, so template
            // targets such as "|~ x ~|" are skipped. Inserting at index 0 puts it at the bottom of
            // the Stack, so it runs after every action already queued.
            JsonData action = new JsonData();
            action.putString("cmd", "GOTO");
            action.putString("target", actionData.getStringOrEmpty("target"));
            if (actionData.hasKey("sourceEffect"))
                action.putString("sourceEffect", actionData.getStringOrEmpty("sourceEffect"));
            if (actionData.hasKey("targetEffect"))
                action.putString("targetEffect", actionData.getStringOrEmpty("targetEffect"));
            actionStack.add(0, action);
        }


        JsonData jsonData = null;

        // The match is on the upper-case command in the root locale, so "getLocations" and
        // "GETLOCATIONS" both reach loadLocations. Cases that break instead of returning end at
        // the final return of jsonData.
        switch (command.toUpperCase(Locale.ROOT)) {
            case "LINKPAYMENTCARD":
                jsonData = linkPaymentCard(page, result);
                break;
            case "UNLINKPAYMENTCARD":
                return unlinkPaymentCard(page, result);
            case "SUBMITPAYMENTCARD":
                return submitPaymentCard(page, result);
            case "GETLOCATIONS":
                jsonData = loadLocations(page, result);
                break;
            case "LOCATIONCLICK":
                jsonData = locationClick(result);
                break;
            case "REPORTPERMISSIONS":
                jsonData = reportPermissions(result);
                break;
            case "GETTRANSACTIONSHISTORY":
                jsonData = fetchTransactionHistory(page, result);
                break;
            case "GETEARNEDREWARDS":
                jsonData = getEarnedRewards(page, result);
                break;
            case "GETREWARDSINPROGRESS":
                jsonData = fetchRewardsInProgress(page, result);
                break;
            case "GETLOCATIONSFOREARNEDOFFER":
                jsonData = fetchEarnedOfferLocations(page, result);
                break;
            case "GETLOCATIONSFORINPROGRESSOFFER":
                return loadInProgressOfferLocations(page, result);
            case "GETLOCATIONOFFERS":
                return loadLocationOffers(page, result);
            case "GETOFFERSBYCATEGORY":
                return fetchOffersByCategory(page, result);
            case "GETOFFERSBYRETAILER":
                return applyFlow(page, result);
            case "LINKRETAILERCARD":
                return linkRetailerCard(page, result);
            case "UNLINKRETAILERCARD":
                return unlinkRetailerCard(page, result);
            case "LINKRETAILERCARDFORFR":
                return linkRetailerCardForFr(page, result);
            case "UNLINKRETAILERCARDFORFR":
                return unlinkRetailerCardForFr(page, result);
            case "GETMEMBERPROFILE":
                return fetchMemberProfile(page, result);
            case "GETOFFERDETAILS":
                return fetchOfferDetails(page, result);
            case "UPDATEOFFERREQUIREMENTSTATUS":
                return updateOfferRequirementStatus(page, result);
            case "SUBMITPROFILEUPDATE":
                return submitProfileUpdate(page, result);
            case "GETCATEGORIES":
                return getCategories(page, result);
            case "GETLOYALTYCARDS":
                return fetchLoyaltyCards(page, result);
            case "GETRETAILERCARDS":
                return fetchRetailerCards(page, result);
            case "GETUSERPREFERENCES":
                return fetchUserPreferences(page, result);
            case "SETUSERPREFERENCES":
                return saveUserPreferences(page, result);
            case "SETUSERPREFERENCESWITHOUTELIGIBILITYVERIFICATION":
                return saveUserPreferences2(page, result);
            case "SUBMITPASSWORDCHANGE":
                return submitPasswordChange(page, result);
            case "GENERATESECURITYCODEEMAIL":
                return doneAction(page, result);
            case "GENERATESECURITYCODESMS":
                return generateSecurityCodeSms(page, result);
            case "SUBMITLOGIN":
                return submitLogin(page, result);
            case "SUBMITSIGNUP":
                return submitSignup(page, result);
            case "GETMEMBERATTRIBUTES":
                return fetchMemberAttributes(page, result);
            case "UPDATEMEMBERATTRIBUTES":
                return updateMemberAttributes(page, result);
            case "GETMEMBERBALANCE":
                return fetchMemberBalance(page, result);
            case "GETMEMBERBALANCEDETAILS":
                return fetchMemberBalanceDetails(page, result);
            case "GETCATALOG":
                return getCatalog(result);
            case "GETCATALOGREWARDS":
                return getCatalogRewards(result);
            case "REDEEMPOINTS":
                return redeemPoints(result);
            case "SELECTBINDINGINDEX":
                return validateTargetValue(result);
            case "GETTRANSACTIONDETAIL":
                return fetchTransactionDetail(page, result);
            case "SUBMITMEMBERIDSTATUS":
            // Both names send the same SUBMITMEMBERIDSTATUS request.
            case "TOGGLEMEMBERIDSTATUS":
                return submitMemberIdStatus(page, result);
            case "SUBMITREWARDCODEACTIVATION":
                return submitRewardCode(page, result);
            case "ORDERFRCARD":
                return submitOrderForm(page, result);
            case "GETPAYMENTTERMS":
                return fetchPaymentTerms(page, result);
            case "GETRETAILERS":
                return fetchRetailers(page, result);
            case "GETRETAILERDETAILS":
                return fetchRetailerDetails(page, result);
            case "GETPERSONALPRICE":
                return fetchPersonalPrice(page, result);
            case "VALIDATEREWARDCODE":
                return validateRewardCode(page, result);
            case "GETAPISETTINGS":
                return getApiSettings(page, result);
            case "VALIDATEEMAIL":
                return validateEmail(page, result);
            case "VALIDATEPHONE":
                return validatePhone(page, result);
            case "GETSECURITYQUESTIONS":
                return fetchSecurityQuestions(page, result);
            case "VALIDATESECURITYANSWERS":
                return validateSecurityAnswers(page, result);
            case "GETFROFFERS":
                return loadFrOffers(page, result);
            case "OPENNOTIFICATIONSETTINGS":
                return checkConnectivity(page, result);
            case "VERIFYELIGIBILITY":
                return verifyEligibility(page, result);
            case "GETJSONFROMURL":
                return loadJsonFromUrl(page, result);
            case "GENERATEACHCARD":
                return closeAction(page, result);
            case "SUBMITSWEEPSTAKE":
                return submitSweepstake(result);
            case "SUBMITCHECKIN":
                return submitCheckIn(result);
            case "OPTPAYMENTCARD":
                return optPaymentCard(page, result);
            case "UPDATERETAILERRULES":
                return updateRetailerRules(page, result);
            case "GETRETAILERRULES":
                return fetchRetailerRules(page, result);
            case "GETMOREDATA":
                return sendCommandToRepo(page, result);
            case "DELETEACCOUNT":
                return deleteAccount(page, result);
            default:
                // Any command containing ZIPLINE, and addPayment in any case, is handed to
                // NavigationActions.
                if (command.toUpperCase(Locale.ROOT).contains("ZIPLINE") || command.equalsIgnoreCase("addPayment")) {
                    // The page's form goes into the payload first, as for the other commands
                    if (isViewReady(view) && this.formData != null)
                        requestParams.putData("formData", this.formData);
                    return NavigationActions.Companion.routeAction(this);
                }
                // Other commands go to ActionRouter.dispatchApi; an empty result means it did not
                // handle the command.
                jsonData = ActionRouter.Companion.dispatchApi(this, result);

                if (!jsonData.isEmpty()) {
                    break;
                }

                // Nothing routed: submit the form data, if any, and return the request parameters
                if (isViewReady(view) && this.formData != null) {
                    // With a valid form, formData is added and requestParams is then replaced by
                    // what CardCache.of builds from this dispatcher.
                    requestParams.putData("formData", this.formData);
                    requestParams = CardCache.of(this);
                }

                // While the action is still "running", requestParams is replaced again by
                // RunningState.of, and that object is what the caller receives.
                if (getState().equalsIgnoreCase("running")) {
                    requestParams = RunningState.of(this);
                }

                return requestParams;
        }

        return jsonData;
    }

    /**
     * Handles GETCATALOGREWARDS the same way as getCatalog: a once-only request carrying only
     * actionsData.
     */
    private JsonData getCatalogRewards(JsonData jsonData) {
        if (flags.containsKey("GETCATALOGREWARDS") && (boolean) (flags.get("GETCATALOGREWARDS"))) {
            jsonData.putString("status", "success");
            return jsonData;
        }

        JsonData params = new JsonData();

        if (actionData != null) {
            params.putData("actionsData", actionData);
        }

        DataLoader.Companion.getInstance().executeApi(activity, "GETCATALOGREWARDS", params);

        flags.put("GETCATALOGREWARDS", true);

        jsonData.putString("status", "success");
        return jsonData;
    }

    /**
     * Handles OPENNOTIFICATIONSETTINGS. The outcome is SessionState.isConnected, set both through
     * setStatus and in result.
     */
    private JsonData checkConnectivity(JsonData page, JsonData result) {

        SessionState state = SessionState.getInstance();

        if (state.isConnected()) {
            setStatus("success");
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    /**
     * Handles GETCATEGORIES: a once-only request with requestParams; later calls report "success"
     * straight away.
     */
    private JsonData getCategories(JsonData jsonData, JsonData result) {

        if (flags.containsKey("GETCATEGORIES") && (boolean) (flags.get("GETCATEGORIES"))) {
            result.putString("status", "success");
            return result;
        }

        DataLoader.Companion.getInstance().executeApi(activity, "GETCATEGORIES", requestParams);

        flags.put("GETCATEGORIES", true);

        result.putString("status", "success");
        return result;
    }

    /**
     * Handles OPENSETUPPAGE, which only reports success and so starts any queued follow-up action.
     */
    private JsonData handleSuccess(JsonData jsonData, JsonData result) {
        setStatus("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * Handles GETEARNEDREWARDS. The request is sent when the flag is absent or false, and
     * "success" is reported either way.
     */
    private JsonData getEarnedRewards(JsonData input, JsonData output) {
        String actionName = "GETEARNEDREWARDS";
        if (!flags.containsKey(actionName) || !((Boolean) flags.get(actionName))) {

            DataLoader loader = DataLoader.Companion.getInstance();
            loader.executeApi(activity, actionName, requestParams);
            flags.put(actionName, true); // flag to show this action performed
        }
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles SHARE. Subject and message are template-expanded and passed to
     * SessionState.shareText, whose result decides the status.
     */
    private JsonData sendMessage(JsonData input, JsonData output) {
        JsonData data = actionData;
        String subject = data.getStringValue("subject");
        JsonData data1 = actionData;
        String message = data1.getStringValue("message");
        final String subjectTemplate = TemplateUtils.expandTemplate(subject);
        final String messageTemplate = TemplateUtils.expandTemplate(message);
        boolean success = SessionState.getInstance().shareText(subjectTemplate, messageTemplate);
        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    // Hands the action to a child dispatcher built from the next queued action, reusing cached children.
    private boolean routeToChild(JsonData action) {
        // Pops one queued action per call and runs it with action as input. An empty stack does
        // nothing, and true is returned in every case.
        if (responseCache == null) {
            responseCache = new HashMap<>();
        }
        if (!actionStack.empty()) {
            JsonData next = (JsonData) actionStack.pop();
            // A cached child is executed again with the flags it set on earlier runs, so once-only
            // API requests it already sent are not repeated.
            if (responseCache.containsKey(next.toString())) {
                ((ActionDispatcher) responseCache.get(next.toString())).execute(action);
            } else {
                // A new child gets this dispatcher as parent, so its final status flows back
                // through setStatus and pops the next queued action in turn.
                ActionDispatcher child = new ActionDispatcher(currentPage, next, activity, view);
                child.setParent(this);
                responseCache.put(next.toString(), child);
                child.execute(action);
            }
        }
        return true;
    }

    /**
     * Handles GETFROFFERS: a once-only request with requestParams; later calls report "success"
     * straight away.
     */
    private JsonData loadFrOffers(JsonData input, JsonData output) {
        String actionName = "GETFROFFERS";
        if (!flags.containsKey(actionName) || !((Boolean) flags.get(actionName))) {
            DataLoader loader = DataLoader.Companion.getInstance();
            loader.executeApi(activity, actionName, requestParams);
            flags.put(actionName, true);
        }
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles OPENDIRECTIONS. The expanded target goes to SessionState.openMapNavigation, whose
     * result decides the status.
     */
    private JsonData openTargetAction(JsonData input, JsonData output) {
        String target = TemplateUtils.expandTemplateWith(actionData.getStringOrEmpty("target"), null);
        if (SessionState.getInstance().openMapNavigation(target)) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Handles GETFOCUS. It fails only when no target element is found. The view is then looked up
     * by tag in whichever of the two containers is shown, and a view that is not found still
     * counts as success.
     */
    private JsonData focusTargetView(JsonData input, JsonData output) {
        if (findTargetPage() == null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
        String target = actionData.getStringOrEmpty("target");
        View targetView;
        if (activity.binding.primaryContainer.isShown()) {
            targetView = activity.binding.primaryContainer.findViewWithTag(target);
        } else {
            targetView = activity.binding.secondaryContainer.findViewWithTag(target);
        }
        if (targetView != null) {
            targetView.requestFocus();
        }
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles OPTCARDFORSINGLESWIPE for the selected payment card in RetailerCardsData. The card's
     * enrollment is flipped, the cards list in postParams is replaced by this one card, and the
     * request is sent.
     */
    private JsonData optInSingleSwipe(JsonData input, JsonData output) {
        if (actionData == null) {
            actionData = new JsonData();
        }
        JsonData postParams = actionData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }
        String cardNumber = TemplateUtils.expandTemplateWith("|~ RetailerCardsData.paymentCards[selected].virtualCardNumber ~|", null);
        String retailerId = TemplateUtils.expandTemplateWith("|~ RetailerCardsData.paymentCards[selected].orgRetailerId ~|", null);
        String singleSwipeStatus = TemplateUtils.expandTemplateWith("|~ RetailerCardsData.paymentCards[selected].enrollmentStatus.SingleSwipe ~|", null);
        // A card whose enrollment is still INPROGRESS is left alone; "failed" goes into output
        // without setStatus.
        if (singleSwipeStatus.equalsIgnoreCase("INPROGRESS")) {
            output.putString("status", "failed");
            return output;
        }
        // toggle the current single swipe enrollment
        JsonData enrollmentStatus = new JsonData("{\"singleSwipe\":\"OptIn\"}");
        // The switch is the current state: "OptIn" in any case sends OptOut, and any other value,
        // including an empty one, sends OptIn.
        if ("OptIn".equalsIgnoreCase(singleSwipeStatus)) {
            enrollmentStatus.putString("singleSwipe", "OptOut");
        }
        JsonData card = new JsonData();
        card.putString("virtualCardNumber", cardNumber);
        card.putString("retailerId", retailerId);
        card.putData("enrollmentStatus", enrollmentStatus);
        // Replaces the "cards" array with this single card.
        postParams.removeKey("cards");
        postParams.appendData("cards", card);
        actionData.putData("postParams", postParams);
        requestParams.putData("actionsData", actionData);
        DataLoader loader = DataLoader.Companion.getInstance();
        loader.executeApi(activity, "OPTCARDFORSINGLESWIPE", requestParams);
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles GETJSONFROMURL. The action's dataContainer is sent as dataManagerKey, presumably
     * naming where the result is stored. After the first call, result is returned without a status
     * field.
     */
    private JsonData loadJsonFromUrl(JsonData input, JsonData output) {
        String actionName = "GETJSONFROMURL";
        if (flags.containsKey(actionName) && (Boolean) flags.get(actionName)) {
            return output;
        }
        String dataContainer = actionData.getStringOrEmpty("dataContainer");
        requestParams.putString("dataManagerKey", dataContainer);
        DataLoader loader = DataLoader.Companion.getInstance();
        loader.executeApi(activity, actionName, requestParams);
        flags.put(actionName, Boolean.TRUE);
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles OFFEROPTIN, and is also called by activateOffer when no requirement is missing.
     * There is no flag, so each call sends a new request.
     */
    private JsonData optInOffer(JsonData input, JsonData output) {
        DataLoader loader = DataLoader.Companion.getInstance();
        loader.executeApi(activity, "OFFEROPTIN", requestParams);
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles GETLOCATIONOFFERS. The flag is set before the request is sent, so an exception
     * thrown by executeApi still leaves it set.
     */
    private JsonData loadLocationOffers(JsonData input, JsonData output) {
        String actionName = "GETLOCATIONOFFERS";
        if (flags.containsKey(actionName) && (Boolean) flags.get(actionName)) {
            output.putString("status", "success");
            return output;
        }
        flags.put(actionName, true);
        DataLoader loader = DataLoader.Companion.getInstance();
        loader.executeApi(activity, actionName, requestParams);
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles ORDERFRCARD. It validates the page, copies the form into requestParams and sends the
     * request; a failed validation sets "failed".
     */
    private JsonData submitOrderForm(JsonData input, JsonData output) {
        if (isViewReady(view) && formData != null) {
            requestParams.putData("formData", formData);
            DataLoader loader = DataLoader.Companion.getInstance();
            loader.executeApi(activity, "ORDERFRCARD", requestParams);
            output.putString("status", "success");
            return output;
        }
        setStatus("failed");
        output.putString("status", "failed");
        return output;
    }

    /**
     * Handles GETLOCATIONSFORINPROGRESSOFFER; the flag is set before the request, as in
     * loadLocationOffers.
     */
    private JsonData loadInProgressOfferLocations(JsonData input, JsonData output) {
        String actionName = "GETLOCATIONSFORINPROGRESSOFFER";
        if (flags.containsKey(actionName) && (Boolean) flags.get(actionName)) {
            output.putString("status", "success");
            return output;
        }
        flags.put(actionName, true);
        DataLoader loader = DataLoader.Companion.getInstance();
        loader.executeApi(activity, actionName, requestParams);
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles SUBMITPASSWORDCHANGE. It validates the page, copies the form into requestParams and
     * sends the request; a failed validation sets "failed".
     */
    private JsonData submitPasswordChange(JsonData input, JsonData output) {
        if (isViewReady(view) && formData != null) {
            requestParams.putData("formData", formData);
            DataLoader loader = DataLoader.Companion.getInstance();
            loader.executeApi(activity, "SUBMITPASSWORDCHANGE", requestParams);
            output.putString("status", "success");
            return output;
        }
        setStatus("failed");
        output.putString("status", "failed");
        return output;
    }

    /**
     * Handles GETLOCATIONS: a once-only request with requestParams; "success" is reported either
     * way.
     */
    private JsonData loadLocations(JsonData input, JsonData output) {
        String actionName = "GETLOCATIONS";
        if (!flags.containsKey(actionName) || !((Boolean) flags.get(actionName))) {
            DataLoader loader = DataLoader.Companion.getInstance();
            loader.executeApi(activity, actionName, requestParams);
            flags.put(actionName, true);
        }
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles RELOADCONTENT. A page refresh is scheduled on the activity, then a fetch of the
     * remote repository is queued. response is returned untouched, with no status field.
     */
    private JsonData fetchRemoteRepo(JsonData data, JsonData response) {
        activity.scheduleRefreshPage();
        ContentRepoServiceKotlin.Companion.enqueueFetch(this.activity, "RepoTypeRemote", "", new JsonData("{}"));

        return response;
    }

    /**
     * Handles GETLOCATIONSFOREARNEDOFFER. The flag is set before the request is sent.
     */
    private JsonData fetchEarnedOfferLocations(JsonData data, JsonData response) {
        String actionId = "GETLOCATIONSFOREARNEDOFFER";
        // Skip when already requested
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
            return response;
        }
        this.flags.put(actionId, true);
        DataLoader dataLoader = DataLoader.Companion.getInstance();
        dataLoader.executeApi(this.activity, actionId, requestParams);
        response.putString("status", "success");
        return response;
    }

    /**
     * Handles REDEEMPOINTS. The state becomes "waiting" before this dispatcher is handed to
     * RedeemPointsHandler, so the later outcome has to come from the handler. data is returned
     * with no status field.
     */
    private JsonData redeemPoints(JsonData data) {
        String actionId = "REDEEMPOINTS";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            data.putString("status", "success");
            return data;
        }
        JsonData params = new JsonData();
        if (this.actionData != null) {
            params.putData("actionsData", this.actionData);
        }
        setStatus("waiting");
        RedeemPointsHandler handler = new RedeemPointsHandler();
        handler.runRedeemPoints(this);
        this.flags.put(actionId, Boolean.TRUE);
        return data;
    }

    private String readActionString(String key) {
        JsonData actionData1 = this.actionData;
        return actionData1.getStringOrEmpty(key);
    }

    /**
     * The result comes from the action's own expression field, not from the expression argument. A
     * missing or empty field gives "". Otherwise the field is template-expanded and evaluated by
     * ExpressionEvaluator against data.
     */
    private String evaluateExpression(String expression, JsonData data) {
        if (!this.actionData.hasKey("expression")) {
            return "";
        }
        String stringOrEmpty = this.actionData.getStringOrEmpty("expression");
        if (Integer.parseInt("0") != 0) {
            stringOrEmpty = null;
        }
        if (stringOrEmpty.length() == 0) {
            return "";
        }
        return (Integer.parseInt("0") != 0 ? null : new ExpressionEvaluator(TemplateUtils.expandTemplateWith(stringOrEmpty, null))).evaluateWithContext(data);
    }

    /**
     * Handles GETLOYALTYCARDS. The flag is set before the request is sent.
     */
    private JsonData fetchLoyaltyCards(JsonData data, JsonData response) {
        String actionId = "GETLOYALTYCARDS";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
            return response;
        }
        this.flags.put(actionId, true);
        DataLoader dataLoader = DataLoader.Companion.getInstance();
        dataLoader.executeApi(this.activity, actionId, requestParams);
        response.putString("status", "success");
        return response;
    }

    /**
     * Handles REPORTPERMISSIONS. There is no flag, so every call sends a request.
     */
    private JsonData reportPermissions(JsonData data) {
        DataLoader dataLoader = DataLoader.Companion.getInstance();
        dataLoader.executeApi(this.activity, "REPORTPERMISSIONS", requestParams);
        data.putString("status", "success");
        return data;
    }

    /**
     * Handles GETMEMBERATTRIBUTES: a once-only request that carries only actionsData, in a new
     * object.
     */
    private JsonData fetchMemberAttributes(JsonData data, JsonData response) {
        String str = "GETMEMBERATTRIBUTES";
        if (this.flags.containsKey(str) && ((Boolean) this.flags.get(str)).booleanValue()) {
            response.putString("status", "success");
        } else {
            JsonData jsonData = new JsonData();
            if (this.actionData != null) {
                jsonData.putData("actionsData", this.actionData);
            }
            DataLoader dataLoader = DataLoader.Companion.getInstance();
            dataLoader.executeApi(this.activity, str, jsonData);
            this.flags.put(str, Boolean.TRUE);
            response.putString("status", "success");
        }
        return response;
    }

    /**
     * Handles SCANLOYALTYCARD by asking the activity to open its barcode scanner; success is
     * reported once the call returns.
     */
    private JsonData openBarcodeScanner(JsonData data, JsonData response) {
        this.activity.openBarcodeScanner();
        setStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * Handles SCANPAYMENTCARD by asking the activity to open its card scanner; success is reported
     * once the call returns.
     */
    private JsonData openCardScanner(JsonData data, JsonData response) {
        this.activity.openCardScanner();
        setStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * Handles GETMEMBERBALANCEDETAILS: a once-only request with requestParams.
     */
    private JsonData fetchMemberBalanceDetails(JsonData data, JsonData response) {
        String actionId = "GETMEMBERBALANCEDETAILS";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
        } else {
            DataLoader dataLoader = DataLoader.Companion.getInstance();
            dataLoader.executeApi(this.activity, actionId, requestParams);
            this.flags.put(actionId, true);
            response.putString("status", "success");
        }
        return response;
    }

    /**
     * Handles GETMEMBERBALANCE: a once-only request that carries only actionsData.
     */
    private JsonData fetchMemberBalance(JsonData data, JsonData response) {
        String actionId = "GETMEMBERBALANCE";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
        } else {
            JsonData jsonData = new JsonData();
            if (this.actionData != null) {
                jsonData.putData("actionsData", this.actionData);
            }
            DataLoader dataLoader = DataLoader.Companion.getInstance();
            dataLoader.executeApi(this.activity, actionId, jsonData);
            this.flags.put(actionId, Boolean.TRUE);
            response.putString("status", "success");
        }
        return response;
    }

    /**
     * Handles GETUSERPREFERENCES: a once-only request with requestParams. saveUserPreferences also
     * queues this command to run after a preference update.
     */
    private JsonData fetchUserPreferences(JsonData data, JsonData response) {
        String actionId = "GETUSERPREFERENCES";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
        } else {
            DataLoader dataLoader = DataLoader.Companion.getInstance();
            dataLoader.executeApi(this.activity, actionId, requestParams);
            this.flags.put(actionId, true);
            response.putString("status", "success");
        }
        return response;
    }

    /**
     * Handles GETMEMBERPROFILE: a once-only request with requestParams.
     */
    private JsonData fetchMemberProfile(JsonData data, JsonData response) {
        String actionId = "GETMEMBERPROFILE";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
        } else {
            DataLoader dataLoader = DataLoader.Companion.getInstance();
            dataLoader.executeApi(this.activity, actionId, this.requestParams);
            this.flags.put(actionId, true);
            response.putString("status", "success");
        }
        return response;
    }

    /**
     * Handles SELECTTAB. When the target is not under currentPage, it is looked up in the element
     * tree that ContentManager returns for the activity's current page and cached in childScreen.
     */
    private JsonData switchTab(JsonData data, JsonData response) {
        if (findTargetPage() == null) {
            String currentPage = this.activity.getCurrentPage();
            ContentManager contentManager = ContentManager.getInstance();
            this.childScreen = contentManager.getElement(currentPage, this.actionData, this.activity).findElement(this.viewId, null);
        }

        // Only a TabsWidget can take a tab name; any other element, or none, fails.
        if (findTargetPage() == null || !(findTargetPage() instanceof TabsWidget)) {
            setStatus("failed");
            response.putString("status", "failed");
            return response;
        } else {
            TabsWidget tabsWidget = (TabsWidget) findTargetPage();
            String tabName = this.actionData.getStringOrEmpty("tabName");
            tabsWidget.setSelectedTabName(tabName);
            setStatus("success");
            response.putString("status", "success");
            return response;
        }
    }

    /**
     * Handles GETMOREDATA. It asks DataLoader for more data for the data manager named by the
     * first segment of the target element's binding, and fails when there is no target element.
     */
    private JsonData sendCommandToRepo(JsonData data, JsonData response) {
        UiElement element = findTargetPage();

        if (element == null) {
            // Result is ignored
            getPage();
        }

        if (element == null) {
            setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
        String binding = element.getBinding();
        String firstSegment = ViewUtils2.firstSegment(binding);
        DataLoader dataLoader = DataLoader.Companion.getInstance();
        dataLoader.loadMoreDataManager(this.activity, firstSegment, new JsonData());
        setStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * Handles SELECT. It selects the target element or, when none exists, the view tagged with
     * viewId; it fails only when neither is found.
     */
    private JsonData selectView(JsonData data, JsonData response) {
        boolean z;
        UiElement targetPage = findTargetPage();

        if (targetPage != null) {
            findTargetPage().select();
            z = true;
        } else {
            View view = this.activity.findViewByTag(this.viewId);
            if (view != null) {
                view.setSelected(true);
                z = true;
            } else {
                z = false;
            }
        }
        if (z) {
            setStatus("success");
            response.putString("status", "success");
            return response;
        } else {
            setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
    }

    /**
     * Handles SENDSUPPORTEMAIL. The action's raw target (viewId) goes unexpanded to
     * SessionState.sendFeedbackEmail, whose result decides the status.
     */
    private JsonData confirmView(JsonData data, JsonData response) {
        if (SessionState.getInstance().sendFeedbackEmail(this.viewId)) {
            setStatus("success");
            response.putString("status", "success");
            return response;
        } else {
            setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
    }

    /**
     * True when str holds any character other than an ASCII letter, digit, underscore or space.
     * For example, "Home_Page 2" gives false and "|~ x ~|" gives true; an empty string gives
     * false.
     */
    private boolean hasInvalidChars(String str) {
        return (Integer.parseInt("0") != 0 ? null : Pattern.compile("[^A-Za-z0-9_ ]").matcher(str)).find();
    }

    /**
     * Handles SELECTBINDINGINDEX. type, the expanded value and the raw target go to
     * VariableStore.applyUpdate, whose boolean result decides the status.
     */
    private JsonData validateTargetValue(JsonData data) {
        String target = this.actionData.getStringOrEmpty("target");
        String strValue = this.actionData.getStringOrEmpty("value");
        strValue = TemplateUtils.expandTemplate(strValue);
        String type = this.actionData.getStringOrEmpty("type");
        VariableStore variableStore = VariableStore.getInstance();
        if (variableStore.applyUpdate(type, strValue, target)) {
            setStatus("success");
            data.putString("status", "success");
        } else {
            setStatus("failed");
            data.putString("status", "failed");
        }
        return data;
    }

    /**
     * Handles GETOFFERDETAILS: a once-only request with requestParams.
     */
    private JsonData fetchOfferDetails(JsonData action, JsonData commandData) {
        if (flags.containsKey("GETOFFERDETAILS") && (boolean) flags.get("GETOFFERDETAILS")) {
            commandData.putString("status", "success");
            return commandData;
        }
        DataLoader.companion.getInstance().executeApi(activity, "GETOFFERDETAILS", requestParams);
        flags.put("GETOFFERDETAILS", true);
        commandData.putString("status", "success");
        return commandData;
    }

    /**
     * Handles SET: writes one property of the target element on the UI thread. The status is
     * written inside the posted runnable, so commandData is usually returned before it holds one;
     * the array lets the runnable store its result.
     */
    private JsonData applyPropertyValue(final JsonData action, JsonData commandData) {
        final boolean[] done = new boolean[]{false};
        if (findTargetPage() == null) {
            commandData.putString("status", "failed");
            return commandData;
        }
        final String property = readActionString("property");
        String rawValue = readActionString("value");
        String value = TemplateUtils.expandTemplateWith(rawValue, null);

        // Apply additional conversions for specific properties
        if (!rawValue.contains("|~")) {
            // Conversion applies only to raw values without template markers. For "value" and
            // "visibility", a non-empty result of the action's expression replaces the value, and
            // for visibility it is passed through ViewState first; other properties keep the
            // expanded value.
            switch (property) {
                case "value":
                    String origValue = evaluateExpression("value", action);
                    if (!TextUtils.isEmpty(origValue)) {
                        value = origValue;
                    }
                    break;

                case "visibility":
                    origValue = evaluateExpression("value", action);
                    if (!TextUtils.isEmpty(origValue)) {
                        value = new ViewState(origValue).toString();
                    }
                    break;

                default:
                    Logger.verbose(TAG, "Type conversion not needed. : " + property);
                    break;
            }
        }

        final String[] names = {property};
        final String[] values = new String[]{value};
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The target is looked up again on the UI thread, and updateValues reports whether
                // the element accepted the property.
                done[0] = findTargetPage().updateValues(names, values);
                if (done[0]) {
                    setStatus("success");
                    commandData.putString("status", "success");
                } else {
                    setStatus("failed");
                    commandData.putString("status", "failed");
                }
            }
        });

        return commandData;
    }

    private JsonData fetchOffersByCategory(JsonData action, JsonData commandData) {
        if (flags.containsKey("GETOFFERSBYCATEGORY") && (boolean) flags.get("GETOFFERSBYCATEGORY")) {
            commandData.putString("status", "success");
            return commandData;
        }
        DataLoader.companion.getInstance().executeApi(activity, "GETOFFERSBYCATEGORY", requestParams);
        flags.put("GETOFFERSBYCATEGORY", true);
        commandData.putString("status", "success");
        return commandData;
    }

    /**
     * Handles SETDATA: stores a value under a dotted key. The first segment names the store and
     * the rest is the path inside it. For example, "SessionData.token" gives source "SessionData"
     * and dataKey "token". A key without a dot uses the whole key for both, because indexOf gives
     * -1 and substring(0) is the full key.
     */
    private JsonData storeSessionData(JsonData action, JsonData commandData) {
        String key = actionData.getStringOrEmpty("key");
        if (key.contains("|~")) {
            key = TemplateUtils.expandTemplate(key);
        }
        String origValue = actionData.getStringOrEmpty("value");
        String origExpiry = actionData.getStringOrEmpty("expiry");

        String[] dataKeys = key.split("\\.");
        String source = dataKeys[0];
        String dataKey = key.substring(key.indexOf(".") + 1);

        JsonData sessionData;
        sessionData = new JsonData();
        sessionData.putString("key", key);

        // The value is template-expanded. Text starting with "{" is parsed as a JSON object, and
        // anything else is stored as a string at the path.
        String expanded = TemplateUtils.expandTemplateWith(origValue, null);

        if (expanded.startsWith("{")) {
            sessionData.putData("value", new JsonData(expanded));
        } else {
            sessionData.putStringByPath("value", expanded);
        }

        // An expiry duration is kept in milliseconds next to the value inside the wrapper record.
        if (!TextUtils.isEmpty(origExpiry)) {
            TimeInterval ti = new TimeInterval(origExpiry);
            sessionData.putLong("expiry", ti.getMillis());
        }

        boolean sessionDataEmpty;
        switch (source) {
            // Session data goes into Internal_SessionData with the "no" storage type, install data
            // into Internal_InstallData with "persist". Both keep the whole wrapper record (key,
            // value and any expiry) under dataKey.
            case "SessionData":
                JsonData currentSessionData = DataManager.getInstance().getData("Internal_" + source);
                if (currentSessionData == null || currentSessionData.isEmpty()) {
                    currentSessionData = new JsonData();
                }
                currentSessionData.putData(dataKey, sessionData);

                DataManager.getInstance().put("Internal_" + source, currentSessionData, "no");
                break;

            case "InstallData":
                currentSessionData = DataManager.getInstance().getData("Internal_" + source);
                if (currentSessionData == null || currentSessionData.isEmpty()) {
                    currentSessionData = new JsonData();
                }
                currentSessionData.putData(dataKey, sessionData);
                DataManager.getInstance().put("Internal_" + source, currentSessionData, "persist");
                break;

            default:
                // Other stores keep the wrapper only when an expiry was given, and the plain value
                // otherwise. An explicit type picks the storage type; without one the current
                // scope is used.
                String type = "";
                if (actionData.hasKey("type")) {
                    type = actionData.getStringOrEmpty("type");
                }
                currentSessionData = DataManager.getInstance().getData(source);
                sessionDataEmpty = (currentSessionData == null || currentSessionData.isEmpty());
                if (sessionDataEmpty) {
                    currentSessionData = new JsonData();
                }
                if (sessionData.hasKey("expiry")) {
                    currentSessionData.putData(dataKey, sessionData);
                } else {
                    if (expanded.startsWith("{")) {
                        currentSessionData.putData(dataKey, new JsonData(expanded));
                    } else {
                        currentSessionData.putStringByPath(dataKey, expanded);
                    }
                }
                if (type != null && !type.isEmpty()) {
                    DataManager.getInstance().put(source, currentSessionData, type);
                } else {
                    DataManager.getInstance().putWithCurrentScope(source, currentSessionData);
                }
                break;
        }

        setStatus("success");
        commandData.putString("status", "success");
        return commandData;
    }

    /**
     * Validates the page and rebuilds formData. formData is replaced by an empty object on every
     * call, so input gathered earlier is discarded. With no currentPage the check passes and
     * formData stays empty. A failed check also asks the activity to show its required-field
     * error.
     */
    private boolean isViewReady(View view) {
        formData = new JsonData();
        if (currentPage == null) {
            return true;
        }

        boolean result = isPageActive(currentPage.root);
        if (!result) {
            activity.showRequiredFieldError();
        }
        return result;
    }

    /**
     * Handles GETOFFERSBYRETAILER: a once-only request with requestParams.
     */
    private JsonData applyFlow(JsonData action, JsonData commandData) {
        if (flags.containsKey("GETOFFERSBYRETAILER") && (boolean) flags.get("GETOFFERSBYRETAILER")) {
            commandData.putString("status", "success");
            return commandData;
        }
        DataLoader.companion.getInstance().executeApi(activity, "GETOFFERSBYRETAILER", requestParams);
        flags.put("GETOFFERSBYRETAILER", true);
        commandData.putString("status", "success");
        return commandData;
    }

    /**
     * Handles SUBMITPROFILEUPDATE. Validation and the formData check fail separately, both with
     * setStatus("failed"); on success the form goes into requestParams and the request is sent.
     */
    private JsonData submitProfileUpdate(JsonData action, JsonData commandData) {
        if (!isViewReady(view)) {
            setStatus("failed");
            commandData.putString("status", "failed");
            return commandData;
        }

        if (formData == null) {
            setStatus("failed");
            commandData.putString("status", "failed");
            return commandData;
        }
        requestParams.putData("formData", formData);

        DataLoader.companion.getInstance().executeApi(activity, "SUBMITPROFILEUPDATE", requestParams);
        commandData.putString("status", "success");
        return commandData;
    }

    /**
     * Runs on the UI thread for BACK and hands the action data to the activity's back handling.
     */
    private void notifyActivity() {
        CcmdActivity activity = this.activity;
        activity.handleBack(actionData);
    }

    /**
     * Handles GETPAYMENTCARDCONFIG, the request that checkPaymentCardConfig arranges when no
     * config is loaded; it is sent once per dispatcher.
     */
    private JsonData fetchPaymentCardConfig(JsonData action, JsonData commandData) {
        if (flags.containsKey("GETPAYMENTCARDCONFIG") && (boolean) flags.get("GETPAYMENTCARDCONFIG")) {
            commandData.putString("status", "success");
            return commandData;
        }
        DataLoader.companion.getInstance().executeApi(activity, "GETPAYMENTCARDCONFIG", requestParams);
        flags.put("GETPAYMENTCARDCONFIG", true);
        commandData.putString("status", "success");
        return commandData;
    }

    /**
     * Handles SETUSERPREFERENCES. When actionsData has no preferenceId, the id is read from the
     * triggering view's action_param_tag, and optInstatus from the switch state or currentPage's
     * selection.
     */
    private JsonData saveUserPreferences(final JsonData action, JsonData commandData) {
        JsonData actionData = requestParams.getObject("actionsData");
        String preferenceId = "";
        if (!actionData.hasKey("preferenceId")) {
            if (view != null) {
                if (view.getTag(R.id.action_param_tag) != null) {
                    preferenceId = view.getTag(R.id.action_param_tag).toString();
                    actionData.putString("preferenceId", preferenceId);
                }
                if (view instanceof SwitchCompat) {
                    actionData.putBoolean("optInstatus", ((SwitchCompat) view).isChecked());
                } else {
                    actionData.putBoolean("optInstatus", currentPage.isSelected());
                }
            }
        } else {
            preferenceId = actionData.getStringOrEmpty("preferenceId");
        }

        // Opting out is always sent. Opting in is sent only when
        // EligibilityVerifier.checkPreference approves this action id and preference. For example,
        // turning a switch off sends at once, while turning it on without approval registers this
        // dispatcher with EligibilityVerifier instead of sending.
        boolean needsUpdate = !actionData.getBoolean("optInstatus");
        EventTask task;
        needsUpdate = needsUpdate || (actionData.getBoolean("optInstatus") && EligibilityVerifier.Companion.checkPreference(getActionId(), preferenceId));
        if (needsUpdate) {
            // The task is registered before the request, so when UserPreferenceUpdated fires the
            // preferences are fetched again with GETUSERPREFERENCES.
            task = new EventTask() {
                @Override
                public void onEvent() {
                    JsonData data = new JsonData();
                    data.putString("cmd", "GETUSERPREFERENCES");
                    ActionHelper.runAction(data);
                }
            };

            EventManager.addEventTask("UserPreferenceUpdated", task);
            DataLoader.companion.getInstance().executeApi(activity, "SETUSERPREFERENCES", requestParams);
        } else {
            EligibilityVerifier.Companion.registerVerification(this);
        }
        setStatus("success");
        commandData.putString("status", "success");
        return commandData;
    }

    /**
     * Callback that submitLogin registers for an invalid token; it logs out and navigates with
     * empty action data.
     */
    private Unit createCallback() {
        activity.logoutAndNavigate(new JsonData());
        return Unit.INSTANCE;
    }

    /**
     * Handles GETPAYMENTTERMS: a once-only request with requestParams.
     */
    private JsonData fetchPaymentTerms(JsonData action, JsonData commandData) {
        if (flags.containsKey("GETPAYMENTTERMS") && (boolean) flags.get("GETPAYMENTTERMS")) {
            commandData.putString("status", "success");
            return commandData;
        }
        DataLoader.companion.getInstance().executeApi(activity, "GETPAYMENTTERMS", requestParams);
        flags.put("GETPAYMENTTERMS", true);
        commandData.putString("status", "success");
        return commandData;
    }

    /**
     * Handles SETUSERPREFERENCESWITHOUTELIGIBILITYVERIFICATION. The id and opt-in state are read
     * the same way as in saveUserPreferences, but the request is always sent, with no eligibility
     * check and no follow-up fetch.
     */
    private JsonData saveUserPreferences2(JsonData req, JsonData res) {
        // extract values from UI checkbox
        JsonData data = requestParams.getObject("actionsData");
        if (!data.hasKey("preferenceId")) {
            if (this.view != null) {
                if (this.view.getTag(R.id.action_param_tag) != null) {
                    String pid = this.view.getTag(R.id.action_param_tag).toString();
                    data.putString("preferenceId", pid);
                }
                if (this.view instanceof SwitchCompat) {
                    SwitchCompat toggle = (SwitchCompat) this.view;
                    data.putBoolean("optInstatus", toggle.isChecked());
                } else {
                    data.putBoolean("optInstatus", currentPage.isSelected());
                }
            }
        }
        DataLoader.Companion.getInstance().executeApi(activity, "SETUSERPREFERENCES", requestParams);
        setStatus("success");
        res.putString("status", "success");
        return res;
    }

    /**
     * Runs on the UI thread for OPENAPPREVIEW; the boolean from showSessionPopup decides the
     * status.
     */
    private void validateResult(JsonData res) {
        if (activity.showSessionPopup(actionData)) {
            setStatus("success");
            res.putString("status", "success");
        } else {
            setStatus("failed");
            res.putString("status", "failed");
        }
    }

    /**
     * Handles GETPERSONALPRICE: a once-only request with requestParams.
     */
    private JsonData fetchPersonalPrice(JsonData req, JsonData res) {
        String cmd = "GETPERSONALPRICE";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        DataLoader.Companion.getInstance().executeApi(activity, cmd, requestParams);
        flags.put(cmd, true);
        res.putString("status", "success");
        return res;
    }

    private JsonData revealView(JsonData req, JsonData res) {
        // show the target page if there is one, otherwise show the view with the stored tag
        UiElement page = findTargetPage();
        // success stays false only when neither the element nor a view tagged with viewId exists.
        boolean success = false;
        // The target page is looked up again inside the runnable. Success is reported before the
        // show actually runs on the UI thread.
        if (page != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findTargetPage().show();
                }
            });
            success = true;
        } else {
            // Without a UI element, the tagged view is made visible directly on the calling
            // thread.
            View v =
                    activity.findViewByTag(viewId);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                success = true;
            }
        }
        if (success) {
            setStatus("success");
            res.putString("status", "success");
        } else {
            setStatus("failed");
            res.putString("status", "failed");
        }
        return res;
    }

    /**
     * Used for SHOWCUSTOMPOPUP. A target starting with "|~" is expanded with currentPage's merged
     * parameters and written back into actionData before the popup is shown, so the activity
     * receives the resolved page name.
     */
    private void resolveTarget() {
        String target = actionData.getStringOrEmpty("target");
        if (target.startsWith("|~")) {
            String destination = TemplateUtils.expandTemplateWith(target, currentPage.buildMergedParameters());
            actionData.putString("target", destination);
        }
        activity.showPopupPage(actionData);
    }

    /**
     * Handles GETRETAILERCARDS: a once-only request with requestParams.
     */
    private JsonData fetchRetailerCards(JsonData req, JsonData res) {
        String cmd = "GETRETAILERCARDS";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        DataLoader.Companion.getInstance().executeApi(activity, cmd, requestParams);
        flags.put(cmd, true);
        res.putString("status", "success");
        return res;
    }

    /**
     * Handles SHOWAPPTRACKINGPERMISSIONPOPUP, which only reports success.
     */
    private JsonData completeSuccess(JsonData req, JsonData res) {
        setStatus("success");
        res.putString("status", "success");
        return res;
    }

    /**
     * Callback that submitSignup registers for an invalid token; it logs out and navigates with
     * empty action data.
     */
    private Unit sendEmptyRequest() {
        activity.logoutAndNavigate(new JsonData());
        return Unit.INSTANCE;
    }

    /**
     * Package-visible static accessor for the private actionData of a dispatcher.
     */
    static JsonData getActionData(ActionDispatcher dispatcher) {
        return dispatcher.actionData;
    }

    /**
     * Handles GETRETAILERDETAILS. There is no flag, so every call sends a request.
     */
    private JsonData fetchRetailerDetails(JsonData req, JsonData res) {
        DataLoader.Companion.getInstance().executeApi(activity, "GETRETAILERDETAILS", requestParams);
        res.putString("status", "success");
        return res;
    }

    private JsonData runResolveTargetOnUi(JsonData req, JsonData res) {
        // resolveTarget touches UI, so it is posted to the UI thread; the status follows it.
        activity.runOnUiThread(() -> {
            // res is returned before the runnable runs and never gets a status field.
            resolveTarget();
            setStatus("success");
        });
        return res;
    }

    /**
     * Package-visible static accessor for a dispatcher's activity.
     */
    static CcmdActivity getActivity(ActionDispatcher dispatcher) {
        return dispatcher.activity;
    }

    /**
     * Handles GETRETAILERS. Every first call clears the current loyalty card match and its
     * selection, but the request is sent only when RetailerDetailsData is missing or empty.
     */
    private JsonData fetchRetailers(JsonData req, JsonData res) {
        String cmd = "GETRETAILERS";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        flags.put("GETRETAILERS", true);
        String key = "MatchingLoyaltyCardRangeData";
        DataManager.getInstance().put(key, null, "no");
        VariableStore.getInstance().remove(key + ".retailers[selected]");
        JsonData data = DataManager.getInstance().getData("RetailerDetailsData");
        if (data == null || data.size() <= 0) {
            DataLoader.Companion.getInstance().executeApi(activity, cmd, requestParams);
        }
        res.putString("status", "success");
        return res;
    }

    /**
     * Handles SUBMITSIGNUP. After the request is sent, an AcquireBiometricAuthentication action is
     * pushed. init resolves its single key as the command, so the next success on this dispatcher
     * runs ACQUIREBIOMETRICAUTHENTICATION and shows the fingerprint prompt.
     */
    private JsonData submitSignup(JsonData req, JsonData res) {
        if (!isViewReady(view) || formData == null) {
            setStatus("failed");
            res.putString("status", "failed");
            return res;
        }
        requestParams.putData("formData", formData);
        DataLoader.Companion.getInstance().executeApi(activity, "SUBMITSIGNUP", requestParams);

        JsonData respData = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
        actionStack.push(respData);

        SessionEvents.registerOnInvalidToken(() -> sendEmptyRequest());

        res.putString("status", "success");
        return res;
    }

    /**
     * Package-visible static accessor for a dispatcher's cardData.
     */
    static JsonData getCardData(ActionDispatcher dispatcher) {
        return dispatcher.cardData;
    }

    private JsonData fetchRetailerRules(JsonData req, JsonData res) {
        String cmd = "GETRETAILERRULES";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        DataLoader.Companion.getInstance().executeApi(activity, cmd, requestParams);
        flags.put(cmd, true);
        res.putString("status", "success");
        return res;
    }

    private JsonData submitCheckIn(JsonData res) {
        DataLoader.Companion.getInstance().executeApi(activity, "SUBMITCHECKIN", requestParams);
        res.putString("status", "success");
        return res;
    }

    /**
     * Package-visible static accessor that returns currentPage.
     */
    static UiElement getCurrentTask(ActionDispatcher dispatcher) {
        return dispatcher.currentPage;
    }

    /**
     * Package-visible static accessor; RepeatTask reads the timer dispatcher's last result through
     * it.
     */
    static JsonData getLastResponse(ActionDispatcher dispatcher) {
        return dispatcher.lastResponse;
    }

    /**
     * Same value as getActivity.
     */
    static CcmdActivity activityOf(ActionDispatcher dispatcher) {
        return getActivity(dispatcher);
    }

    /**
     * Same value as getActionData.
     */
    static JsonData actionDataOf(ActionDispatcher dispatcher) {
        return getActionData(dispatcher);
    }

    /**
     * Handles GETREWARDSINPROGRESS: a once-only request that carries only actionsData.
     */
    private JsonData fetchRewardsInProgress(JsonData req, JsonData res) {
        String cmd = "GETREWARDSINPROGRESS";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        JsonData reqData = new JsonData();
        if (actionData != null) {
            reqData.putData("actionsData", actionData);
        }
        DataLoader.Companion.getInstance().executeApi(activity, cmd, reqData);
        flags.put(cmd, true);
        res.putString("status", "success");
        return res;
    }

    /**
     * Handles SUBMITPAYMENTCARD, usually reached through PaymentCardSubmitTask once
     * linkPaymentCard has produced a transaction token. It fails when the page is invalid or
     * TxnTokenData holds no non-empty txnToken.
     */
    private JsonData submitPaymentCard(JsonData req, JsonData res) {
        Logger.debug("frictionDebugging*** ", "Submit PaymentCard ");
        DataManager dataManager = DataManager.getInstance();
        JsonData vdata = dataManager.getData("TxnTokenData");
        JsonData token = (vdata != null) ? vdata.getObject("token") : null;
        if (!isViewReady(view) || formData == null || token == null || TextUtils.isEmpty(token.getStringOrEmpty("txnToken"))) {
            setStatus("failed");
            res.putString("status", "failed");
            return res;
        }

        String txnToken = token.getStringOrEmpty("txnToken");
        JsonData secure = new JsonData();
        // card fields are encrypted with the transaction token and masked in the form data
        for (Iterator it = formData.keys(); it.hasNext();) {
            // Card number and expiry month and year are encrypted with CodecUtils.encryptAes keyed
            // by the token and masked in formData. Every other field is copied as it is into
            // secureFormData.
            String key = (String) it.next();
            if (key.equalsIgnoreCase("CardNumberInput")
                    || key.equalsIgnoreCase("ExpirationMonthInput")
                    || key.equalsIgnoreCase("ExpirationYearInput")) {
                String value = formData.getStringOrEmpty(key);
                secure.putString(key, CodecUtils.encryptAes(txnToken, value));

                formData.putString(key, "XXXXXXXXXX");
            } else {
                secure.putString(key, formData.getStringOrEmpty(key));
            }
        }

        // After the copy, formData is replaced and TxnTokenData is overwritten with null under the
        // "secure" type, so the token check fails on another submit until a new token is stored.
        formData = new JsonData("{}");
        DataManager.getInstance().put("TxnTokenData", null, "secure");

        requestParams.putData("secureFormData", secure);
        DataLoader.Companion.getInstance().executeApi(activity, "SUBMITPAYMENTCARD", requestParams);

        res.putString("status", "success");
        return res;
    }

    /**
     * Handles GETSECURITYQUESTIONS. The flag is set only after validation passes, so an invalid
     * page can be retried.
     */
    private JsonData fetchSecurityQuestions(JsonData req, JsonData res) {
        String cmd = "GETSECURITYQUESTIONS";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        if (!isViewReady(view) || formData == null) {
            setStatus("failed");
            res.putString("status", "failed");
            return res;
        }

        flags.put(cmd, true);
        requestParams.putData("formData", formData);
        DataLoader.Companion.getInstance().executeApi(activity, cmd, requestParams);
        res.putString("status", "success");
        return res;
    }

  /**
   * Loop over all child widgets until we find a viewholder
   * for each and extract the data.
   */
  private boolean isPageActive(UiElement child) {
    // Returns false when any visible leaf with a view holder breaks its rule, and fills formData
    // with each such leaf's value as it goes. Invisible elements, and those without a view holder,
    // count as valid and add nothing. The &= visits every child, so the form is filled completely
    // even after a failure.
    boolean validPage = true;

    if (child == null) return true;
    if (!child.isVisible()) return validPage;
    if (child.getViewHolder() == null) return validPage;

    if (child.isContainer()) {
      for (Object grandChild : ((ContainerView)child).getChildren()) {
        validPage &= isPageActive((UiElement)grandChild);
      }
    } else {
      String _value = "";

      // A text field's value passes through its FormatSource when it has one, and a required field
      // that ends up empty fails.
      if (child instanceof TextInputField) {
        TextInputField field = (TextInputField) child;
        _value = field.getText2();
        FormatSource formatSource = field.format;
        if (formatSource != null) {
          _value = formatSource.formatValue(_value);
        }

        if (TextUtils.isEmpty(_value) && field.isRequired()) {
          validPage = false;
        }
        if(child.isVisible())
          formData.putString(child.name, _value);
      } else if (child instanceof DatePickerElement){
        DatePickerElement field = (DatePickerElement)child;
        _value = field.getText2();

        if (TextUtils.isEmpty(_value) && field.isRequired()) {
          validPage = false;
        }
        if(child.isVisible())
          formData.putString(child.name, _value);
      } else if (child instanceof ImageElement) {
        if(child.isVisible())
          formData.putBoolean(child.name, ((ImageElement) child).selected);
        if (!((ImageElement) child).isSelected() && ((ImageElement) child).isFilled()) {
          validPage = false;
        }
      } else if (child instanceof SwitchInput) {
        if(child.isVisible())
          formData.putBoolean(child.name, ((SwitchInput) child).selected);
      }
    }
    return validPage;
  }

  /**
   * Handles LINKPAYMENTCARD. The task for TxnTokenDataAvailable is registered before the request
   * is sent, so it is in place whenever the token event fires, and the action stays "waiting"
   * until then.
   */
  private JsonData linkPaymentCard(JsonData data, JsonData status) {
    Logger.debug("frictionDebugging*** ", "TXN Token");
    EventManager.addEventTask("TxnTokenDataAvailable", new PaymentCardSubmitTask(this));
    setStatus("waiting");

    DataLoader.Companion.getInstance().executeApi(activity, "LINKPAYMENTCARD", requestParams);

    status.putString("status", "waiting");
    return status;
  }

  /**
   * Handles GETTRANSACTIONSHISTORY: a once-only request with requestParams.
   */
  private JsonData fetchTransactionHistory(JsonData data, JsonData status) {
    if (flags.containsKey("GETTRANSACTIONSHISTORY") && (Boolean)flags.get("GETTRANSACTIONSHISTORY")) {
      status.putString("status", "success");
      return status;
    }

    DataLoader.Companion.getInstance().executeApi(activity, "GETTRANSACTIONSHISTORY", requestParams);
    flags.put("GETTRANSACTIONSHISTORY", true);

    status.putString("status", "success");
    return status;
  }

  /**
   * Handles GETTRANSACTIONDETAIL. The flag is set before the request is sent.
   */
  private JsonData fetchTransactionDetail(JsonData data, JsonData status) {
    if (flags.containsKey("GETTRANSACTIONDETAIL") && (Boolean)flags.get("GETTRANSACTIONDETAIL")) {
      status.putString("status", "success");
      return status;
    }

    flags.put("GETTRANSACTIONDETAIL", true);
    DataLoader.Companion.getInstance().executeApi(activity, "GETTRANSACTIONDETAIL", requestParams);

    status.putString("status", "success");
    return status;
  }

  /**
   * Handles SWITCH: evaluates conditions in order and runs the first case whose condition yields
   * "true" in any case. The status is "success" when a case ran and "failed" when none matched.
   */
  private JsonData runConditionalActions(JsonData data, JsonData status) {

    // New style which evaluates each element of the case array until a match.
    boolean invoked = false;
    // An action with a cmd field lists its cases under "cases". A condition with template markers
    // is expanded against data; any other is expanded and then evaluated, so "count > 2" becomes
    // "true" or "false".
    if (actionData.hasKey("cmd")) {
      List<JsonData> cases = actionData.getDataList("cases");
      for (JsonData condition : cases) {
        String conditionString = condition.getStringOrEmpty("condition");
        List<JsonData> actions = condition.getDataList("actions");
        String expanded = "";

        if (conditionString.contains("|~")) {
          expanded = TemplateUtils.expandTemplateWith(conditionString, data);
        } else {
          expanded = TemplateUtils.expandTemplateWith(conditionString, null);
          ExpressionEvaluator exp = new ExpressionEvaluator(expanded);
          expanded = exp.evaluateWithContext(data);
        }

        if ("true".equalsIgnoreCase(expanded)) {
          if (cases.size() > 0) {
            if (responseCache == null)
              responseCache = new HashMap();
            // Each action of the matching case runs in a dispatcher cached by its JSON text and
            // has no parent link, so this SWITCH reports success as soon as the actions have been
            // started.
            for (JsonData action : actions) {
              if (responseCache.containsKey(action.toString())) {
                ActionDispatcher dispatcher = (ActionDispatcher) responseCache.get(action.toString());
                dispatcher.execute(data);
              } else {
                ActionDispatcher dispatcher = new ActionDispatcher(findTargetPage(), action, activity, view);
                responseCache.put(action.toString(), dispatcher);
                dispatcher.execute(data);
              }
            }
          } else {
            status.putString("status", "failed");
            return status;
          }
          invoked = true;
          break;
        }
      }
    } else {
      // Original style: the cases are listed under the command name and the first matching case is applied.
      List<JsonData> caseList = actionData.getDataList(command);
      // Without cmd, the cases sit under the command name. Their actions object is turned into
      // effects by ActionHelper.buildActions and applied with data through ActionHelper.applyData.
      for (JsonData rule : caseList) {

        String conditionString = rule.getStringOrEmpty("condition");
        JsonData actions = rule.getObject("actions");

        String expanded = "";

        if (conditionString.contains("|~")) {
          expanded = TemplateUtils.expandTemplateWith(conditionString, null);
        } else {
          expanded = TemplateUtils.expandTemplateWith(conditionString, null);
          ExpressionEvaluator exp = new ExpressionEvaluator(expanded);
          expanded = exp.evaluateWithContext(data);
        }

        if ("true".equalsIgnoreCase(expanded)) {
          invoked = true;
          List effects = ActionHelper.buildActions(findTargetPage(), actions, activity, view);
          if (findTargetPage() != null) {
            ActionHelper.applyData(effects, data);
          } else {
            ActionHelper.applyData(effects, data);
          }
          break;
        }
      }
    }

    if (invoked) {
      setStatus("success");
      status.putString("status", "success");
    } else {
      setStatus("failed");
      status.putString("status", "failed");
    }
    return status;
  }

  /**
   * Handles ACQUIREBIOMETRICAUTHENTICATION by posting the activity's fingerprint prompt to the UI
   * thread and reporting success straight away.
   */
  private JsonData runActivityAction(JsonData data, JsonData status) {
    activity.runOnUiThread(activity::showFingerprintPrompt);
    setStatus("success");
    status.putString("status", "success");
    return status;
  }

  /**
   * Handles SYNC: runs the syncActions list one after another. They are pushed from last to first,
   * so the first is on top. routeToChild starts it, and each success reported back through
   * setStatus pops the next. For [A, B], A runs, its success pops B, and B's success, with the
   * stack empty, marks this SYNC done and informs its parent.
   */
  private JsonData syncActions(JsonData data, JsonData status) {
    boolean result = false;
    // data is kept as cardData so every queued child receives the same input.
    this.cardData = data;

    if (actionData.hasKey("cmd")) {
      JsonData frictionActionData = actionData;
      List<JsonData> cases = frictionActionData.getDataList("syncActions");
      for (int i=cases.size()-1; i>=0; i--) {
        JsonData syncAction = cases.get(i);
        this.actionStack.push(syncAction);
      }

      routeToChild(data);
      result = true;
    }
    if (result) {
      status.putString("status", "success");
    } else {
      setStatus("failed");
    }
    return status;
  }

  /**
   * Handles ACTIVATEOFFER. The offer id template in pathParams gives the binding. For example,
   * "|~Offers.items[selected].id~|" gives "Offers.items[selected]" and the data manager key
   * "Offers". Both are saved in Internal_FrictionData with this action, so
   * updateOfferRequirementStatus can resume it later.
   */
  private JsonData activateOffer(JsonData data, JsonData status) {
    Logger.debug("frictionDebugging*** ", "cmdActivateOffer");
    JsonData FrictionData = new JsonData();
    FrictionData.putData("activateOfferActionData",actionData);
    JsonData pathParams = actionData.getObject("pathParams");
    String offerId = "";
    String frictionRequirementPage = "";
    if(!TextUtils.isEmpty(pathParams.getStringOrEmpty("offerId"))){
      offerId =  pathParams.getStringOrEmpty("offerId");
    }
    // An action without an offer id reports success without doing anything.
    if (TextUtils.isEmpty(offerId)) {
      status.putString("status", "success");
      return status;
    }
    String binding = "";
    if(offerId.contains(".id ~|")){
      binding = offerId.replace(".id ~|","").replace("|~","");
    }
    if(offerId.contains(".id~|")){
      binding = offerId.replace(".id~|","").replace("|~","");
    }
    FrictionData.putString("currentBinding",binding);

    String[] parts = binding.split("\\.");
    FrictionData.putString("currentDataManagerKey",parts[0]);
    DataManager.getInstance().put("Internal_FrictionData", FrictionData,"no");
    String status_get = TemplateUtils.expandTemplate("|~ "+binding+".derivedData"+".allRequirementsMet ~|");
    // Only "No" in any case for allRequirementsMet leads to the requirement popup; any other
    // value, including an empty one, opts the offer in directly.
    if(status_get.equalsIgnoreCase("No")){
      JsonData settingsData = DataManager.getInstance().getData("SettingsData");
      ArrayList<String> requirementList;
      // The requirement order comes from SettingsData when it has one, else from static content
      // split on "|", so "Email|Phone" checks Email first.
      if(settingsData!=null && settingsData.hasKey("frictionOfferRequirementOrder")) {
        requirementList = DataManager.getInstance().getData("SettingsData").getStringList("frictionOfferRequirementOrder");
      } else {
        requirementList = new ArrayList<String>(Arrays.asList(TemplateUtils.expandTemplate("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementOrder.value ~|").split("\\|")));
      }
      for (String requirement : requirementList) {
        String status_requirement = TemplateUtils.expandTemplate("|~ " + binding + ".requirements." + requirement + " ~|");
        // The first unmet requirement, or only the one named by satisfyRequirement, picks the
        // popup page from the matching page mapping, and it is recorded as the current
        // requirement.
        if (status_requirement.equalsIgnoreCase("NO")) {
          if ( !actionData.hasKey("satisfyRequirement") ||
                  (actionData.hasKey("satisfyRequirement") && actionData.getStringOrEmpty("satisfyRequirement").equalsIgnoreCase(requirement))) {
            if (settingsData != null && settingsData.hasKey("frictionOfferRequirementPageMapping")) {
              frictionRequirementPage = TemplateUtils.expandTemplate("|~ SettingsData.frictionOfferRequirementPageMapping." + requirement + " ~|");
            } else {
              frictionRequirementPage = TemplateUtils.expandTemplate("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementPageMapping." + requirement + ".value ~|");
            }
            FrictionData.putString("currentRequirement", requirement);
            FrictionData.putString("currentRequirementPopUp",frictionRequirementPage);
            DataManager.getInstance().put("Internal_FrictionData", FrictionData, "no");
            break;
          }
        }
      }
      // The popup is shown through a new dispatcher running ShowCustomPopup with a fade-in.
      if(!TextUtils.isEmpty(frictionRequirementPage)) {
        StringBuilder buf = new StringBuilder();
        buf.append("{\"cmd\":\"ShowCustomPopup\",\"target\":\"");
        buf.append(frictionRequirementPage);
        buf.append("\",\"targetEffect\":\"FadeIn\"}");
        JsonData pageData = new JsonData(buf.toString());
        ActionDispatcher dispatcher = new ActionDispatcher(currentPage, pageData, activity, view);
        dispatcher.execute(null);
      }
    }
    else{
      optInOffer(null, status);
    }

    status.putString("status", "success");
    return status;
  }

  /**
   * Handles SUBMITSWEEPSTAKE. It validates the page, copies the form into requestParams and sends
   * the request; a failed validation sets "failed".
   */
  private JsonData submitSweepstake(JsonData data) {
    if (isViewReady(view) == false || formData == null) {
      setStatus("failed");
      data.putString("status", "failed");
      return data;
    }

    requestParams.putData("formData", formData);

    DataLoader.Companion.getInstance().executeApi(activity, "SUBMITSWEEPSTAKE", requestParams);


    data.putString("status", "success");
    return data;
  }

    /**
     * Handles SHOWSYSTEMPOPUP. The boolean from showSystemPopup decides the status.
     */
    private JsonData onPaymentResult(JsonData input, JsonData output) {
        if (activity.showSystemPopup(actionData)) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    /**
     * Handles SUBMITREWARDCODEACTIVATION. RewardCodeInput is URL-encoded in formData before the
     * form is sent, as in validateRewardCode.
     */
    private JsonData submitRewardCode(JsonData input, JsonData output) {
        if (isViewReady(view) && formData != null) {
            String rewardCode = TemplateUtils.urlEncode(formData.getStringOrEmpty("RewardCodeInput"));
            formData.putString("RewardCodeInput", rewardCode);
            requestParams.putData("formData", formData);
            DataLoader.Companion.getInstance().executeApi(activity, "SUBMITREWARDCODEACTIVATION", requestParams);
            output.putString("status", "success");
            return output;
        } else {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    /**
     * Handles GLOBALOPTCARDSFORSINGLESWIPE: moves every eligible payment card to the opposite of
     * the global toggle. A toggle status that does not parse as true opts cards in; true opts them
     * out. Cards that are INPROGRESS, or whose singleSwipeToggleEnabled is not "true", are
     * skipped.
     */
    private JsonData updateSingleSwipeEnrollment(JsonData input, JsonData output) {
        if (actionData == null) {
            actionData = new JsonData();
        }

        JsonData postParams = actionData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }
        // Cards are opted in while the global toggle is off and opted out while it is on
        boolean singleswipeStatus = false;
        JsonData localPrioritizationData = DataManager.getInstance().getData("RetailerCardsData");
        if (!Boolean.parseBoolean(localPrioritizationData.getStringValue("derivedData.paymentCards.globalSingleSwipeToggleStatus"))) {
            singleswipeStatus = true;
        }
        List payCardlist = localPrioritizationData.getDataList("paymentCards");
        List cardMaps = new ArrayList();

        for ( Object localPrioritizationDataObject : (List) payCardlist ) {
            JsonData payCardMap = (JsonData)localPrioritizationDataObject;
            if ((!payCardMap.getStringValue("enrollmentStatus.SingleSwipe").equalsIgnoreCase("INPROGRESS"))
                    && payCardMap.getStringValue("derivedData.singleSwipeToggleEnabled").equalsIgnoreCase("true")) {
                JsonData cardNumberMap = new JsonData();
                cardNumberMap.putString("virtualCardNumber", payCardMap.getStringOrEmpty("virtualCardNumber"));
                cardNumberMap.putString("retailerId", payCardMap.getStringOrEmpty("orgRetailerId"));
                JsonData enrollMap = new JsonData("{}");

                // Only cards not already in the wanted state are sent. For example, with the
                // toggle false, a card at OPTOUT is sent as OPTIN while a card already at OPTIN is
                // left out.
                if (singleswipeStatus && !payCardMap.getStringValue("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTIN")) {
                    enrollMap.putString("singleSwipe", "OPTIN");
                    cardNumberMap.putData("enrollmentStatus",enrollMap);
                    cardMaps.add(cardNumberMap);
                } else if (!singleswipeStatus && !payCardMap.getStringValue("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTOUT")) {
                    enrollMap.putString("singleSwipe", "OPTOUT");
                    cardNumberMap.putData("enrollmentStatus",enrollMap);
                    cardMaps.add(cardNumberMap);
                }

            }
        }
        // No request is made when no card needs a change, but success is still reported.
        if (cardMaps.size() > 0) {
            postParams.putDataList("cards", cardMaps);
            actionData.putData("postParams", postParams);
            requestParams.putData("actionsData", actionData);
            DataLoader.Companion.getInstance().executeApi(activity, "OPTCARDFORSINGLESWIPE", requestParams);
        }
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles TIMER. After the parsed interval, RepeatTask runs this action's "actions" list.
     * Scope "page" selects the activity's main handler; any other scope uses its other handler.
     */
    private JsonData scheduleRepeat(JsonData input, JsonData output) {
        JsonData inputData = actionData;
        String time = inputData.getStringOrEmpty("timeInterval");
        int interval = CodecUtils.parseDuration(time);

        Handler handler =
                "page".equalsIgnoreCase(this.lastStatus)
                        ? this.activity.getMainHandler() :
                        this.activity.getHandler();

        handler.postDelayed(
                new RepeatTask(
                        interval,
                        actionData, input, handler
                ),
                interval
        );
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Runs the timer's actions and, while the action's repeat flag is true, posts a new RepeatTask
     * with the same delay. The next input is the timer dispatcher's lastResponse, which execute
     * stored when TIMER ran.
     */
    private class RepeatTask implements Runnable {
        int delay;
        JsonData actionData;
        JsonData data;
        Handler handler;

        public RepeatTask(int delay, JsonData inputData, JsonData data, Handler handler) {
            this.delay = delay;
            this.actionData = inputData;
            this.data = data;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (this.actionData != null) {
                ActionDispatcher.this.executeActions(this.data);

                if (this.actionData.getBoolean("repeat")) {
                    JsonData nextdata = ActionDispatcher.getLastResponse(ActionDispatcher.this);
                    this.handler.postDelayed(ActionDispatcher.this.new RepeatTask(this.delay, this.actionData, nextdata, this.handler), (long) this.delay);
                }
            }
        }
    }

    /**
     * Handles ANIMATE on the target element. It fails when the element, its view holder or its
     * view is missing, or when targetEffect is empty. The duration defaults to 500 when none is
     * given. Effect names outside the switch do nothing and still report success.
     */
    private JsonData finishAction(JsonData input, JsonData output) {
        if(findTargetPage()==null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
        else  if(findTargetPage().getViewHolder()==null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
        else  if(findTargetPage().getViewHolder().getView()==null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }

        String effect = readActionString("targetEffect");
        if (TextUtils.isEmpty(effect)) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
        String value =  actionData.getStringOrEmpty("duration");
        int duration =  (!TextUtils.isEmpty(value))?(CodecUtils.parseDuration(value)):500;

        switch(effect.toUpperCase(Locale.ROOT)) {

            // COUNTER counts text from start to end, both 0 unless given. A numeric element value
            // supplies the end when none is given. A non-numeric start or end throws
            // NumberFormatException out of this method.
            case "COUNTER":
                Animation animation;
                float start = 0 ;
                float end = 0 ;
                String startStr = actionData.getStringOrEmpty("start");
                if(!TextUtils.isEmpty(startStr)) {
                    start = Float.parseFloat(startStr);
                }
                String endStr = actionData.getStringOrEmpty("end") ;
                if(!TextUtils.isEmpty(endStr)) {
                    end = Float.parseFloat(endStr);
                } else if(TemplateUtils.isFloat(findTargetPage().getValue())){
                    end = Float.parseFloat(findTargetPage().getValue());
                }

                AnimationHelper.animateValueText(start, end, findTargetPage(), duration);


                break;


            case "ZOOMIN":
                animation = AnimationHelper.loadAnimation(findTargetPage().getActivity(), "ZoomIn");
                findTargetPage().getViewHolder().getView().startAnimation(animation);
                break;
            case "ZOOMOUT" :
                 animation = AnimationHelper.loadAnimation(findTargetPage().getActivity(), "ZoomOut");
                findTargetPage().getViewHolder().getView().startAnimation(animation);
                break;
            case "ZOOMINOUT" :

                // Skip the animation while a previous run has not completed yet
            if (TextUtils.isEmpty(findTargetPage().getAttachedValue())
                    || findTargetPage().getAttachedValue().equalsIgnoreCase("Completed")
            ) {
                // Normal animation logic
                animation = AnimationHelper.loadAnimation(findTargetPage().getActivity(), "ZoomInOut");
                // The attached value acts as a guard: "Started" blocks new runs until the posted
                // task marks it "Completed" after twice the animation's duration.
                findTargetPage().getViewHolder().getView().startAnimation(animation);
                findTargetPage().setAttachedValue("Started");  // To indicate the animation has started
                this.activity.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Set the label to "Completed" after twice the animation duration
                        findTargetPage().setAttachedValue("Completed");

                    }
                }, animation.getDuration() * 2);
            }

                break;
            // PROGRESSFILL scales the progress view on X from 0 to 1, anchored at its top-left
            // corner, so the bar grows from the left. It needs currentPage itself to be a
            // ProgressWidget.
            case "PROGRESSFILL":
                if(currentPage instanceof ProgressWidget) {
                    View progressView = (( ProgressWidget) currentPage).getProgressView();
                    if(progressView==null) {
                        break;
                    }

                    AnimatorSet animatorSet = new AnimatorSet();
                    ObjectAnimator progressAnimator =
                            ObjectAnimator.ofFloat(progressView, View.SCALE_X, 0f, 1f);

                    // Ensure animation starts from the left side
                    progressView.setPivotX(0f);
                    progressView.setPivotY(0f);
                    progressAnimator.setDuration(duration);
                    animatorSet.playTogether(progressAnimator);
                    animatorSet.start();
                }

                break;


            case "PROGRESSCOUNTER" :
            {
                if(currentPage instanceof ProgressWidget) {
                    float totalValue = 1.0f ;
                    float progressValue = 0.0f ;

                    if(currentPage instanceof ProgressWidget){
                        // PROGRESSCOUNTER counts down from the total to what remains: a total of
                        // 10 with progress 3 animates from 10 to 7.
                        totalValue = (( ProgressWidget) currentPage).getTotalValue();
                        progressValue = (( ProgressWidget) currentPage).getProgressValue();

                    } else {
                        // Get total and progress values from properties
                        totalValue = actionData.getFloat("totalValue");
                        progressValue = actionData.getFloat("progressValue");
                    }

                    start =  totalValue ;
                    end = totalValue - progressValue ;


                    AnimationHelper.animateValueText(start, end, findTargetPage(), duration);
                }

                break;
            }

           case "PROGRESSMOVE" :
            {
                if(currentPage instanceof ProgressWidget) {
                    // PROGRESSMOVE needs measured widths. A width of -1 defers the work to a
                    // layout listener. Otherwise the target moves by (parent width minus own
                    // width) times the progress fraction, e.g. (300 - 50) × 0.4 = 100.
                    if (findTargetPage().getParent().getWidth() == -1 || findTargetPage().getWidth() == -1) {

                        findTargetPage().getViewHolder().getView().getViewTreeObserver().addOnGlobalLayoutListener(new ScaleLayoutListener(this, duration));

                    } else {
                        end = findTargetPage().getParent().getWidth() - findTargetPage().getWidth();
                        end = end * (( ProgressWidget) currentPage).getProgressFraction();

                        AnimationHelper.animateTranslationX(end, findTargetPage(), duration);
                    }
                }
                break;
            }


        }


        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles GOTO. When the activity is already on the target page, the action is marked
     * successful through ActionHelper and nothing else happens. While StateCache shows
     * GOTOINPROGRESS as "running", the request is dropped. Otherwise popups are dismissed and
     * ProgressStateRunnable is posted to the UI thread; output carries no status.
     */
    private JsonData navigateToTarget(JsonData input, JsonData output) {
        String currentPageName = (activity.getCurrentPage());
        if (currentPageName.equalsIgnoreCase(actionData.getStringOrEmpty("target"))) {

            ActionHelper.updateActionStatus(actionData, "success");
            return output;
        }
       if (StateCache.Companion.getInstance().get("GOTOINPROGRESS") != null && StateCache.Companion.getInstance().get("GOTOINPROGRESS").equalsIgnoreCase("running")) {

            return output;
        }
        activity.dismissPopups();
        activity.runOnUiThread(new ProgressStateRunnable(this));
        return output;
    }

    /**
     * Handles TOAST. The expanded message is shown as a short toast, or only logged when activity
     * is null, which happens for dispatchers built with the two-argument constructor. Success is
     * reported either way.
     */
    private JsonData showToast(JsonData input, JsonData output) {
        final String message = TemplateUtils.expandTemplate(this.actionData.getStringOrEmpty("message"));
        if (this.activity != null) {
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
        } else {
            Logger.debug(TAG, "Could not show toast as mCcmdActivity is null");
        }
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles BACK. notifyActivity is posted to the UI thread, and success is reported before it
     * runs.
     */
    private JsonData refreshOnUiThread(JsonData input, JsonData output) {
        activity.runOnUiThread(this::notifyActivity);
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Handles LOCATIONCLICK. There is no flag, so every call sends a request.
     */
    private JsonData locationClick(JsonData data) {
        DataLoader.Companion.getInstance().executeApi(activity, "LOCATIONCLICK", requestParams);

        data.putString("status", "success");
        return data;
    } // locationClick()

    /**
     * Handles TRIGGERAPPTRACKINGPERMISSIONPROMPT, which only reports success.
     */
    private JsonData noOp(JsonData data, JsonData result) {
        setStatus("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * Handles CLOSECUSTOMPOPUP. A template target is resolved with currentPage's merged parameters
     * and stored back, then handleNavigationAction's result decides the status.
     */
    private JsonData evaluateTarget(JsonData data, JsonData result) {
        String target = actionData.getStringOrEmpty("target");

        if (target.startsWith("|~") == true) {
            target = TemplateUtils.expandTemplateWith(target, currentPage.buildMergedParameters());
            actionData.putString("target", target);
        }

        if (activity.handleNavigationAction(actionData) == true) {
            setStatus("success");
            result.putString("status", "success");
        }
        else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    } // evaluateTarget

    /**
     * Handles HIDE. A found element is hidden on the UI thread; otherwise the view tagged with
     * viewId is made INVISIBLE, so it keeps its space in the layout. It fails only when neither is
     * found.
     */
    private JsonData hideForm(JsonData data, JsonData result) {
        UiElement page = findTargetPage();
        boolean found = true;

        if (page != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    findTargetPage().setHidden();
                }
            });
        }
        else {
            View target = (View)activity.findViewByTag(viewId);

            if (target != null) {
                target.setVisibility(View.INVISIBLE);
            }
            else {
                found = false;
            }
        }

        if (found) {
            setStatus("success");
            result.putString("status", "success");
        }
        else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    /**
     * Validates the page and sends SUBMITMEMBERIDSTATUS for both the submit and toggle commands.
     */
    private JsonData submitMemberIdStatus(JsonData data, JsonData result){
        if(isViewReady(view) && formData!=null) {
            requestParams.putData("formData", formData);
            DataLoader.Companion.getInstance().executeApi(activity, "SUBMITMEMBERIDSTATUS", requestParams);
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }
    /**
     * Handles BIOMETRICAUTHENTICATION by asking the activity for a biometric prompt in
     * "verifyMode", and reports success without waiting for it.
     */
    private JsonData setVerifyMode(JsonData data, JsonData result) {
        activity.showBiometricPrompt(actionData,"verifyMode");
        setStatus("success");
        result.putString("status", "success");
        return result;
    }
    /**
     * Handles TOGGLEPASSWORDMASK. The target must resolve to an EditText in the shown container: a
     * missing view or another type makes this method throw. No transformation means the text is
     * shown, so masking is added; otherwise it is removed.
     */
    private JsonData togglePasswordVisibility(JsonData data, JsonData result) {
        UiElement page = findTargetPage();
        EditText target;
        if(page==null){
            setStatus("failed");
            result.putString("status", "failed");
            return result;
        }
        String tag = actionData.getStringOrEmpty("target");
        if(activity.binding.primaryContainer.isShown()){
            target = (EditText)activity.binding.primaryContainer.findViewWithTag(tag);
        } else {
            target = (EditText)activity.binding.secondaryContainer.findViewWithTag(tag);
        }
        if(target.getTransformationMethod()==null) {
            target.setTransformationMethod(new PasswordTransformationMethod());
        }else {
            target.setTransformationMethod(null);
        }
        setStatus("success");
        result.putString("status", "success");
        return result;
    }
    /**
     * Handles OPTPAYMENTCARD. It validates the page, copies the form into requestParams and sends
     * the request; a failed validation sets "failed".
     */
    private JsonData optPaymentCard(JsonData data, JsonData result) {
        if(isViewReady(view) && formData!=null) {
            requestParams.putData("formData", formData);
            DataLoader.Companion.getInstance().executeApi(activity, "OPTPAYMENTCARD", requestParams);
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }
    /**
     * Handles UNLINKRETAILERCARD. There is no flag and no form, so requestParams is sent as it is.
     */
    private JsonData unlinkRetailerCard(JsonData data,JsonData result){
        DataLoader.Companion.getInstance().executeApi(activity, "UNLINKRETAILERCARD", requestParams);
        result.putString("status", "success");
        return result;
    }
    /**
     * Handles LINKRETAILERCARDFORFR. It validates the page, copies the form into requestParams and
     * sends the request; a failed validation sets "failed".
     */
    private JsonData linkRetailerCardForFr(JsonData data, JsonData result){
        if(isViewReady(view) && formData!=null) {
            requestParams.putData("formData", formData);
            DataLoader.Companion.getInstance().executeApi(activity, "LINKRETAILERCARDFORFR", requestParams);
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }
    /**
     * Handles TOGGLESELECTION by flipping the target element's selection; it fails only when there
     * is no target element.
     */
    private JsonData resetForm(JsonData data, JsonData result) {
        UiElement page = findTargetPage();
        if(page==null){
            setStatus("failed");
            result.putString("status", "failed");
            return result;
        }
        page.toggleSelected();
        setStatus("success");
        result.putString("status", "success");
        return result;
    }
    /**
     * Handles CLEARPAGESTACK. The boolean from the activity's clearPageHistory decides the status.
     */
    private JsonData checkReady(JsonData data, JsonData result) {
        if (activity.clearPageHistory() ){
              setStatus("success");
              result.putString("status", "success");
        } else {
              setStatus("failed");
              result.putString("status", "failed");
            }
        return result;
    }
    /**
     * Handles CLEARSTALLEDCATEGORY. The raw target is passed to the singleton of
     * app.datepicker.ActionDispatcher, a separate class from this one, and success is reported
     * straight away.
     */
    private JsonData dispatchTarget(ActionDispatcher dispatcher,JsonData data, JsonData result) {
        String target = dispatcher.getActionData().getStringOrEmpty("target");
        app.datepicker.ActionDispatcher.Companion.getInstance().handleAction(target);
        setStatus("success");

        result.putString("status", "success");
        return result;
    }

    /**
     * Handles LINKRETAILERCARD. It validates the page, copies the form into requestParams and
     * sends the request; a failed validation sets "failed".
     */
    private JsonData linkRetailerCard(JsonData data, JsonData result){
        if(isViewReady(view) && formData!=null) {
            requestParams.putData("formData", formData);
            DataLoader.Companion.getInstance().executeApi(activity, "LINKRETAILERCARD", requestParams);

            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }
    /**
     * Handles LOADAPPAPIERRORSUPPRESSION. When static content already holds the suppression
     * container, it is stored for the session. Otherwise a DeepLinkEventTask is registered so that
     * LoadAppApiErrorSuppression runs when the content event for the current key suffix fires.
     */
    private JsonData loadAppApiErrorSuppression(JsonData data, JsonData result) {
        JsonData cachedData = ViewUtils2.parsePageData("|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|");
        if(cachedData.isEmpty()){
            JsonData requestData = new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
            if(activity==null) {
                // A dispatcher built with the two-argument constructor has no activity, so the
                // shared CcmdActivity.instance is used instead.
                activity=CcmdActivity.instance;
            }
            EventManager.addEventTask("AppSuppressAPIError" + ContentManager.keySuffix,new DeepLinkEventTask(requestData,activity));
        } else {
            DataManager.getInstance().put("AppApiErrorSuppressionData",cachedData,"session");
        }
        setStatus("success");
        result.putString("status", "success");
        return result;
    }
    /**
     * Handles UNLINKPAYMENTCARD. The selected card's virtual number and retailer id are expanded
     * into postParams, and the request is sent.
     */
    private JsonData unlinkPaymentCard(JsonData data, JsonData result) {
        if(actionData==null){
            actionData = new JsonData();
        }
        JsonData postParams = actionData.getObject("postParams");
        if(postParams==null){
            postParams = new JsonData("{}");
        }
        String virtualCardNumber = TemplateUtils.expandTemplateWith("|~RetailerCardsData.paymentCards[selected].virtualCardNumber~|",null);
        String retailerId = TemplateUtils.expandTemplateWith("|~RetailerCardsData.paymentCards[selected].retailerId~|",null);
        postParams.putString("virtualCardNumber",virtualCardNumber);
        postParams.putString("retailerId",retailerId);
        actionData.putData("postParams",postParams);
        requestParams.putData("actionsData", actionData);
        DataLoader.Companion.getInstance().executeApi(activity, "UNLINKPAYMENTCARD", requestParams);
        result.putString("status", "success");
        return result;
    }
    /**
     * Handles LOG. Both the raw and the expanded message are written to the debug log.
     */
    private JsonData logMessage(JsonData data, JsonData result) {
        String message = actionData.getStringOrEmpty("message");
        String eval = TemplateUtils.expandTemplate(message);
        Logger.debug(TAG, "Log command :: message = " + message + ", evaluatedMessage = " + eval + ", ");
        setStatus("success");
        result.putString("status", "success");
        return result;
    }
    /**
     * Handles COLLAPSE. A found element is collapsed on the UI thread; otherwise the view tagged
     * with viewId is set to GONE, so it also gives up its space. It fails only when neither is
     * found.
     */
    private JsonData showForm(JsonData data, JsonData result) {
        UiElement page = findTargetPage();
        boolean found = true;

        if (page != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    findTargetPage().collapse();
                }
            });
        }
        else {
            View target = (View)activity.findViewByTag(viewId);

            if (target != null) {
                target.setVisibility(View.GONE);
            }
            else {
                found = false;
            }
        }

        if (found) {
            setStatus("success");
            result.putString("status", "success");
        }
        else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }
    private JsonData deleteAccount(JsonData data, JsonData result){
        // a delete request already in progress is not started again
        if(flags.containsKey("DELETEACCOUNT") && (Boolean)flags.get("DELETEACCOUNT")){
            // Once the flag is set, later calls answer "success" without repeating the deletion.
            // The flag is set before AccountActions runs, and the result AccountActions returns is
            // passed on.
            result.putString("status", "success");
            return result;
        }
        flags.put("DELETEACCOUNT",true);
        return AccountActions.deleteAccount(this,result);
    }
    /**
     * Handles UNLINKRETAILERCARDFORFR. There is no flag, so every call sends a request.
     */
    private JsonData unlinkRetailerCardForFr(JsonData data, JsonData result) {
        DataLoader.Companion.getInstance().executeApi(activity, "UNLINKRETAILERCARDFORFR", requestParams);
        result.putString("status", "success");
        return result;
    }


    /**
     * Handles DESELECT. It clears selection on the target element or, when none exists, on the
     * view tagged with viewId, and fails only when neither is found.
     */
    private JsonData toggleSelected(JsonData a, JsonData p) {
        boolean isOK = false;
        UiElement target = findTargetPage();
        if(target != null) {
            findTargetPage().deselect();
            isOK = true;
        } else {
            View widget = activity.findViewByTag(viewId);
            if(widget != null) {
                widget.setSelected(false);
                isOK = true;
            }
        }
        if(isOK) {
            this.setStatus("success");
            p.putString("status", "success");
        } else {
            this.setStatus("failed");
            p.putString("status", "failed");
        }

        return p;
    }

    /**
     * Handles SUBMITLOGIN. A fingerprint login sends the input data a in place of the page's form
     * and skips validation. A normal login validates the page first and, when biometrics are
     * available, queues an AcquireBiometricAuthentication action for the next success. Both paths
     * register createCallback for an invalid token.
     */
    private JsonData submitLogin(JsonData a, JsonData p) {
        final JsonData params = new JsonData();

        if (a != null && actionData.getBoolean("isFingerprintLogin")) {
            params.putData("formData", a);
            params.putData("actionsData", actionData);
            DataLoader.Companion.getInstance().executeApi(activity, "SUBMITLOGIN", params);
            SessionEvents.registerOnInvalidToken(() -> createCallback());
            p.putString("status", "success");
            return p;
        }

        if (isViewReady(view) && formData != null) {
            params.putData("formData", formData);
            params.putData("actionsData", actionData);
            DataLoader.Companion.getInstance().executeApi(activity, "SUBMITLOGIN", params);

            if (LoginHelper.isBiometricAvailable()) {
                JsonData authenticateBiometric = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
                actionStack.push(authenticateBiometric);
            }

            SessionEvents.registerOnInvalidToken(() -> createCallback());
            p.putString("status", "success");
        } else {
            this.setStatus("failed");
            p.putString("status", "failed");
        }

        return p;
    }

    /**
     * Handles UPDATELOCATION. The current location is requested only when none is stored, and
     * success is reported without waiting for it.
     */
    private JsonData checkCurrentLocation(JsonData a, JsonData p) {
       if(DataManager.getInstance().getData("CurrentLocation") == null) {
           CoreLocationManager.requestCurrentLocation();
       }
       this.setStatus("success");
       p.putString("status", "success");
       return p;
    }

    /**
     * Handles DIALPHONE. This action is wrapped under its command name and passed to
     * ensurePermission. The expanded target is dialled only when ensurePermission returns true, so
     * a missing permission reports "failed".
     */
    private JsonData dialTarget(JsonData a, JsonData p) {
        JsonData params = new JsonData("{}");
        params.putData(command, actionData);

        boolean success = false;
        if (this.activity.ensurePermission(Manifest.permission.CALL_PHONE, currentPage, params)) {// Request permission first
            String result = TemplateUtils.expandTemplateWith(actionData.getStringValue("target"), null);
            success = SessionState.getInstance().dialPhone(result);
        }
        if (success) {
            this.setStatus("success");
            p.putString("status", "success");

        } else {
            this.setStatus("failed");
            p.putString("status", "failed");
        }

        return p;
    }


    /**
     * Handles UPDATEMEMBERATTRIBUTES. There is no flag, and only actionsData is sent, in a new
     * object.
     */
    private JsonData updateMemberAttributes(JsonData a, JsonData p) {
        JsonData params = new JsonData();
        if (actionData != null) {
            params.putData("actionsData", actionData);
        }

        DataLoader.Companion.getInstance().executeApi(activity, "UPDATEMEMBERATTRIBUTES", params);

        p.putString("status", "success");
        return p;
    }

    /**
     * Handles DISABLE on the target element or on the view tagged with viewId. Success is reported
     * even when neither exists.
     */
    private JsonData disableView(JsonData a, JsonData p) {

        UiElement target = findTargetPage();
        if(target != null) {
            findTargetPage().disable();
        } else {
            View widget = activity.findViewByTag(viewId);
            if(widget != null) {
                widget.setEnabled(false);
            }
        }

        this.setStatus("success");
        p.putString("status", "success");
        return p;
    }

    /**
     * Handles MAPDATA. The list named by target, with markers removed, is reduced by
     * DataList.extractKey, and the result is stored under dataContainer. An undotted container
     * leaves an empty key list, so the item is stored as it is; any exception reports "failed".
     */
    private JsonData storeValue(JsonData a, JsonData p) {
        try {
            String key = actionData.getStringOrEmpty("key");
            String dataContainer = actionData.getStringOrEmpty("dataContainer");
            String target = actionData.getStringOrEmpty("target");
            target = target.replace("|~", "");
            target = target.replace("~|", "").trim();
            DataList list = new DataList(DataManager.getInstance().getList(target));
            JsonData item = list.extractKey(key);

            // A dotted container nests the item under the segments after the first and stores it
            // under the first one. For example, "a.b.c" stores {b:{c:item}} as "a".
            ArrayList<String> keys = new ArrayList<String>(Arrays.asList(dataContainer.split("\\.")));
            String container = keys.remove(0);
            item.nestKeys(keys);

            DataManager.getInstance().putWithCurrentScope(container, item);

            this.setStatus("success");

        } catch (Exception se) {
            this.setStatus("failed");
        }
        return p;
    }

    /**
     * Handles UPDATEOFFERREQUIREMENTSTATUS. When a requirement popup is open, the saved
     * ACTIVATEOFFER action is pushed and then a CLOSECUSTOMPOPUP for that popup. The close is on
     * top, so after this action's success the popup closes first and the offer activation runs
     * again afterwards.
     */
    private JsonData updateOfferRequirementStatus(JsonData a, JsonData p) {
        Logger.debug("frictionDebugging*** ", "cmdUpdateOfferRequirementStatus");
        DataManager manager = DataManager.getInstance();
        JsonData frictionData = manager.getData("Internal_FrictionData");

        if (frictionData != null && frictionData.hasKey("currentRequirementPopUp")) {
            JsonData activateOfferAction = frictionData.getObject("activateOfferActionData");
            if (!activateOfferAction.hasKey("cmd")) {
                activateOfferAction.putString("cmd", "ACTIVATEOFFER");
            }
            actionStack.push(activateOfferAction);

            StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("{\"cmd\":\"CLOSECUSTOMPOPUP\",\"target\":\"");
            cmdBuilder.append(frictionData.getStringOrEmpty("currentRequirementPopUp"));
            cmdBuilder.append("\",\"targetEffect\":\"FadeOut\"}");

            String closeCustomPopupAction = cmdBuilder.toString();
            Logger.debug("frictionDebugging*** ", "closeCustomPopupAction = " + closeCustomPopupAction);
            actionStack.push(new JsonData(closeCustomPopupAction));

        }

        // The status update is sent whether or not a popup was open.
        DataLoader.Companion.getInstance().executeApi(activity, "UPDATEOFFERREQUIREMENTSTATUS", requestParams);
        flags.put("UPDATEOFFERREQUIREMENTSTATUS", true);

        p.putString("status", "success");
        return p;
    }

    /**
     * Handles ENABLE on the target element or on the view tagged with viewId. Success is reported
     * even when neither exists.
     */
    private JsonData enableView(JsonData a, JsonData p) {

        UiElement target = findTargetPage();
        if(target != null) {
            findTargetPage().enable();
        } else {
            View widget = activity.findViewByTag(viewId);
            if(widget != null) {
                widget.setEnabled(true);
            }
        }

        this.setStatus("success");
        p.putString("status", "success");
        return p;
    }

    /**
     * Handles MATCHLOYALTYCARDSRANGE. It only works when currentPage is a text field, and it
     * matches the typed number against every retailer in RetailerDetailsData.
     */
    private JsonData matchLoyaltyCard(JsonData a, JsonData p) {
        if(!(currentPage instanceof TextInputField)) {
            this.setStatus("failed");
            p.putString("status", "failed");
            return p;
        }

        boolean isInputViewReady = isViewReady(view);
        if(isInputViewReady && formData != null) {
            String loyaltyCardNumber = formData.getStringOrEmpty(currentPage.getName());
            // Fewer than 8 characters clear the previous match and its selection, and the method
            // then ends in "failed". For example, "1234567" clears the match.
            if (TextUtils.isEmpty(loyaltyCardNumber) || loyaltyCardNumber.length() < 8) {
                // Card number too short: clear any earlier match
                DataManager.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
                VariableStore.getInstance().remove("MatchingLoyaltyCardRangeData.retailers[selected]");
            } else {
                JsonData matchingRetailers = new JsonData("{}");
                JsonData allRetailers = DataManager.getInstance().getData("RetailerDetailsData");
                if (allRetailers == null) {
                    this.setStatus("failed");
                    p.putString("status", "failed");
                    return p;
                }

                Iterator<String> it = allRetailers.keys();
                while (it.hasNext()) {
                    String id = it.next();
                    JsonData r1 = allRetailers.getObject(id);
                    if (CardRangeMatcher.matchesCard(loyaltyCardNumber, r1)) {
                        matchingRetailers.appendData("retailers", r1);
                    }
                }

                DataManager.getInstance().put("MatchingLoyaltyCardRangeData", matchingRetailers, "no");
                List<JsonData> retailers = matchingRetailers.getDataList("retailers");

                // Exactly one match selects index 0 and succeeds. None falls through to "failed".
                if (retailers.size() == 1) {
                    VariableStore.getInstance().parseAndStore("MatchingLoyaltyCardRangeData.retailers[selected]:0");
                    this.setStatus("success");
                    p.putString("status", "success");
                    return p;
                }

                // Several matches succeed when the action has a cmd field. Its conflictActions, if
                // any, run one by one in new dispatchers after the keyboard is hidden, each
                // receiving the same input.
                if (retailers.size() > 1 && actionData.hasKey("cmd")) {
                    List<JsonData> items = actionData.getDataList("conflictActions");
                    if (items.size() > 0) {
                        InputMethodManager imm = (InputMethodManager) currentPage.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        for(JsonData a1: items) {
                            new ActionDispatcher(findTargetPage(), a1, activity, view).execute(a);
                        }
                    }

                    this.setStatus("success");
                    p.putString("status", "success");
                    return p;
                }
            }
        }

        this.setStatus("failed");
        p.putString("status", "failed");
        return p;
    }


    /**
     * Handles UPDATERETAILERRULES: a once-only request with requestParams.
     */
    private JsonData updateRetailerRules(JsonData a, JsonData p) {
        boolean isCompleted = false;

        if (flags.containsKey("UPDATERETAILERRULES")) {
            isCompleted = (boolean) flags.get("UPDATERETAILERRULES");
        }

        if (isCompleted) {
            p.putString("status", "success");
            return p;
        }

        DataLoader.Companion.getInstance().executeApi(activity, "UPDATERETAILERRULES", requestParams);
        flags.put("UPDATERETAILERRULES", true);

        p.putString("status", "success");
        return p;
    }

    /**
     * Entry point. It marks the action "running", which also writes that state to StateCache under
     * the command, and keeps the routed result in lastResponse for RepeatTask.
     */
    public void execute(JsonData params) {
        setStatus("running");
        JsonData p = new JsonData();

        lastResponse = dispatch2(params, p);
    }

    /**
     * Runs each entry of the action's "actions" list in a new dispatcher on the target element,
     * all with the same input and without a parent link.
     */
    public void executeActions(JsonData params) {
        for(JsonData a: actionData.getDataList("actions")) {
            ActionDispatcher d = new ActionDispatcher(findTargetPage(), a, activity, view);
            d.execute(params);
        }
    }

    /**
     * First routing stage, called by execute. View, data, popup and navigation commands are
     * matched here. Unmatched commands go to ActionRouter.dispatchCommand, and an empty result
     * passes them on to dispatch for the API commands. An empty command fails at once.
     */
    public JsonData dispatch2(JsonData requestParams, JsonData camFactorData) {

        if (TextUtils.isEmpty(command)) {
            camFactorData.putString("status", "failed");
            return camFactorData;

        }
        // Matching uses the root-locale upper-case form, so "goto" and "GOTO" both reach
        // navigateToTarget.
        switch (command.toUpperCase(Locale.ROOT)) {
            case "RELOADCONTENT":
                return fetchRemoteRepo(requestParams, camFactorData);
            case "SET":
                return applyPropertyValue(requestParams, camFactorData);
            case "SWITCH":
                return runConditionalActions(requestParams, camFactorData);
            case "SYNC":
                return syncActions(requestParams, camFactorData);
            case "TIMER":
                return scheduleRepeat(requestParams, camFactorData);
            case "GOTO":
                return navigateToTarget(requestParams, camFactorData);
            case "LOG":
                return logMessage(requestParams, camFactorData);
            case "TOAST":
                return showToast(requestParams, camFactorData);
            case "OPENSETUPPAGE":
                return handleSuccess(requestParams, camFactorData);
            case "SELECTTAB":
                return switchTab(requestParams, camFactorData);
            case "OPENDEEPLINK":
                return openTarget(requestParams, camFactorData);
            case "OPENURL":
                return validateTarget(requestParams, camFactorData);
            case "BACK":
                return refreshOnUiThread(requestParams, camFactorData);
            case "SHOWCUSTOMPOPUP":
                return runResolveTargetOnUi(requestParams, camFactorData);
            case "SHOWSYSTEMPOPUP":
                return onPaymentResult(requestParams, camFactorData);
            case "CLOSECUSTOMPOPUP":
                return evaluateTarget(requestParams, camFactorData);
            case "CLEARPAGESTACK":
                return checkReady(requestParams, camFactorData);
            case "OPENAPPINSTORE":
                return checkSessionActive(requestParams, camFactorData);
            case "SENDSUPPORTEMAIL":
                return confirmView(requestParams, camFactorData);
            case "OPENDIRECTIONS":
                return openTargetAction(requestParams, camFactorData);
            case "SHARE":
                return sendMessage(requestParams, camFactorData);
            case "OPENAPPREVIEW":
                return postToUiThread(requestParams, camFactorData);
            case "OPENOSSETTINGS":
                return checkSessionLocked(requestParams, camFactorData);
            case "OPENDEVICELOCATIONSETTINGS":
                return checkSession(requestParams, camFactorData);
            case "TOGGLEPASSWORDMASK":
                return togglePasswordVisibility(requestParams, camFactorData);
            case "GETFOCUS":
                return focusTargetView(requestParams, camFactorData);
            case "TOGGLESELECTION":
                return resetForm(requestParams, camFactorData);
            case "SELECT":
                return selectView(requestParams, camFactorData);
            case "DESELECT":
                return toggleSelected(requestParams, camFactorData);
            case "HIDE":
                return hideForm(requestParams, camFactorData);
            case "SHOW":
                return revealView(requestParams, camFactorData);
            case "COLLAPSE":
                return showForm(requestParams, camFactorData);
            case "ENABLE":
                return enableView(requestParams, camFactorData);
            case "DISABLE":
                return disableView(requestParams, camFactorData);
            case "LOGOUT":
                return logout(requestParams, camFactorData);
            case "MATCHLOYALTYCARDSRANGE":
                return matchLoyaltyCard(requestParams, camFactorData);
            case "MATCHPAYMENTCARDSRANGE":
                return checkPaymentCardConfig(requestParams, camFactorData);
            case "ACQUIREBIOMETRICAUTHENTICATION":
                return runActivityAction(requestParams, camFactorData);
            case "BIOMETRICAUTHENTICATION":
                return setVerifyMode(requestParams, camFactorData);
            case "OPTCARDFORSINGLESWIPE":
                return optInSingleSwipe(requestParams, camFactorData);
            case "GLOBALOPTCARDSFORSINGLESWIPE":
                return updateSingleSwipeEnrollment(requestParams, camFactorData);
            case "SHOWAPPTRACKINGPERMISSIONPOPUP":
                return completeSuccess(requestParams, camFactorData);
            case "TRIGGERAPPTRACKINGPERMISSIONPROMPT":
                return noOp(requestParams, camFactorData);
            case "OFFEROPTIN":
                return optInOffer(requestParams, camFactorData);
            case "ACTIVATEOFFER":
                return activateOffer(requestParams, camFactorData);
            case "UPDATEOFFERREQUIREMENTSTATUS":
                return updateOfferRequirementStatus(requestParams, camFactorData);
            case "GETPAYMENTCARDCONFIG":
                return fetchPaymentCardConfig(requestParams, camFactorData);
            case "ANIMATE":
                return finishAction(requestParams, camFactorData);
            case "SNAPINSUPPORT":
                return SfmcManager.Companion.openSupportCase(this, getActivity());
            case "SCANPAYMENTCARD":
                return openCardScanner(requestParams, camFactorData);
            case "SCANLOYALTYCARD":
                return openBarcodeScanner(requestParams, camFactorData);
            case "FETCHDATAFORMAPREGION":
                return applyAction(requestParams, camFactorData);
            case "DIALPHONE":
                return dialTarget(requestParams, camFactorData);
            case "UPDATELOCATION":
                return checkCurrentLocation(requestParams, camFactorData);
            case "SETDATA":
                return storeSessionData(requestParams, camFactorData);
            case "FILTERFIRSTMATCH":
                return storeFormValue(requestParams, camFactorData);
            case "MAPDATA":
                return storeValue(requestParams, camFactorData);
            case "LOADAPPAPIERRORSUPPRESSION":
                return loadAppApiErrorSuppression(requestParams, camFactorData);
            case "MANIPULATEDATA":
                return ActionRunner.prefixSyncActions(this, camFactorData);
            case "FILTER":
                return ActionRunner.mapConditions(this, camFactorData);
            case "SORTBY":
                return ActionRunner.sortData(this, camFactorData);
            case "GROUPBYASARRAY":
                return ActionRunner.buildKeyedList(this, camFactorData);
            case "GROUPBYASMAP":
                return ActionRunner.groupByKeys(this, camFactorData);
            case "INDEXEDITEMLOOP":
                return ActionRunner.runLoop(this, requestParams, camFactorData);
            case "SETVALUEAT":
                return ActionRunner.assignValue(this, requestParams, camFactorData);
            case "REMOVEDATA":
                return ActionRunner.removeValue(this, requestParams, camFactorData);
            case "CLEARSTALLEDCATEGORY":
                return dispatchTarget(this, requestParams, camFactorData);
        }
        // A non-empty result from ActionRouter means it handled the command.
        JsonData jsonData2 = ActionRouter.Companion.dispatchCommand(this, camFactorData);
        if (!jsonData2.isEmpty())
            return jsonData2;
        return dispatch(requestParams, camFactorData);
    }

    /**
     * Stores the payment card ranges that match str under dataContainer, or
     * MatchingPaymentCardRangeData when none is given. It returns false for empty input, fewer
     * than 8 characters or a null config, and true otherwise, whether or not a range matched.
     */
    public boolean checkFieldValue(String str, JsonData data) {
        if (TextUtils.isEmpty(str))
            return false;
        if (str.length() < 8)
            return false;
        if (data == null)
            return false;
        String dataContainerName = "MatchingPaymentCardRangeData";
        if (actionData.hasKey("dataContainer"))
            dataContainerName = actionData.getStringOrEmpty("dataContainer");

        // The earlier match is cleared first, and the new one is stored only when the wrapped
        // result is not empty.
        DataManager.getInstance().put(dataContainerName, null, "no");

        List cardConfigurations = data.getDataListByPath("derivedData.paymentCardConfig");
        PaymentCardRangeMatcher preferences = new PaymentCardRangeMatcher(cardConfigurations);
        DataList dataList2 = preferences.findMatches(str);
        JsonData jsonData2 = new JsonData();
        jsonData2.putDataListWrapped("participants", dataList2);
        if (!jsonData2.isEmpty())
            DataManager.getInstance().put(dataContainerName, jsonData2, "no");

        return true;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Get the data of this action.
     *
     * @return action data.
     */
    public JsonData getActionData() {
        return actionData;
    }

    /**
     * Get unique action id.
     *
     * @return id number.
     */
    public int getActionId() {
        return index;
    }

    /**
     * Get action state, such as initialized, success or failed.
     *
     * @return state string.
     */
    public String getState() {
        // Returns the state kept in message, which setStatus does not update when a success starts
        // a queued action; the StateCache entry may differ.
        return message;
    }

    /**
     * Return the activity object.
     *
     * @return object.
     */

    public CcmdActivity getActivity() {
        return activity;
    }

    /**
     * Get the request params holding the action data.
     *
     * @return request params.
     */
    public JsonData getPayload() {
        return requestParams;
    }

    /**
     * Find parent, the action calling this sub action.
     *
     * @return parent action.
     */
    public ActionDispatcher getParent() {
        return parent;
    }

    /**
     * Get the UI element for this action.
     *
     * @return UI element.
     */
    public UiElement getPage() {
        return currentPage;
    }

    /**
     * Scan the UI and find the UI element target by viewId.
     *
     * @return target UI element.
     */
    public UiElement findTargetPage() {
        // A target with characters outside letters, digits, underscore and space is never
        // resolved, so templates give null. An empty target or one equal to currentPage's name,
        // ignoring case, gives currentPage; otherwise it is searched below currentPage. A null
        // result is not cached, so the search repeats on the next call.
        if (childScreen == null) {
            if (!hasInvalidChars(viewId)) {
                if (TextUtils.isEmpty(viewId)) {
                    childScreen = currentPage;
                } else {
                    if (currentPage != null && currentPage.getName().equalsIgnoreCase(viewId))
                        childScreen = currentPage;
                }
                if (!TextUtils.isEmpty(viewId) && childScreen == null) {
                    childScreen = currentPage != null ? currentPage.findElement(viewId, null) : null;
                }
            }
        }
        return childScreen;
    }

    /**
     * Get initial view of this action.
     *
     * @return view object.
     */
    public View getView() {
        return view;
    }

    /**
     * Initialize action commands and default parameter values.
     *
     * @param parent    action that calls this sub command.
     * @param uiElement target UI element.
     * @param data      command and parameters.
     * @param _activity activity running this action.
     * @param view      initial view of this action.
     */

    public void init(ActionDispatcher parent, UiElement uiElement, JsonData data, CcmdActivity _activity, View view) {
        // Flags are cleared first, so a dispatcher that is initialised again sends its once-only
        // requests again. Null data returns early and leaves actionData null.
        flags.clear();
        this.parent = parent;
        activity = _activity;
        this.view = view;

        if (data == null)
            return;

        // The command comes from cmd; failing that from the single key of an action like {"GOTO":
        // {...}}; failing that from the parent.
        command = data.getStringOrDefault("cmd", "");

        if (command.length() == 0) {
            command = data.getSingleKey();
        }

        if (command.length() == 0) {
            if (this.parent != null) {
                this.command = parent.getCommand();
                active = true;
            }
        }

        // With cmd, actionData is a copy of the whole action; in the single-key form, a copy of
        // the value under the key. Neither case is recorded as an InvalidActionException and
        // replaced below by {"cmd": command}.
        if (data.hasKey("cmd")) {
            actionData = new JsonData(data.toString());
        } else if (data.getObject(command) != null) {
            actionData = new JsonData(data.getObject(command).toString());
        } else {
            FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapConverter.toMap(data)));
        }


        if (actionData != null) {
            lastStatus = actionData.getStringOrDefault("scope", "");
            currentCommand = actionData.getStringOrDefault("sourceEffect", "");
            lastAction = actionData.getStringOrDefault("targetEffect", "");
            // currentPage is set only when the action data was found.
            currentPage = uiElement;

            String expression = actionData.getStringOrEmpty("expression");
            if (expression.length() > 0) {
                expression = TemplateUtils.expandTemplateWith(expression, null);
                dataTools = new ExpressionEvaluator(expression);
            }
        } else {
            actionData = new JsonData("{}");
            actionData.putString("cmd", command);
        }

        if (actionData != null)
            requestParams.putData("actionsData", actionData);

        viewId = actionData.getStringOrDefault("target", "");

        actionStack.clear();
        // Post-API actions that DataLoader finds for this action are pushed in list order, so the
        // last one in the list runs first.
        List<JsonData> stack = DataLoader.Companion.getInstance().getPostApiActions(data);
        if (stack != null && stack.size() > 0) {
            for (JsonData item : stack) {
                actionStack.push(item);
            }
        }
        // Registration happens last, once actionData exists, because setActionId writes the id
        // into it.
        setActionId(ActionRegistry.getInstance().add(this));
        setStatus("initialized");
    }


    /**
     * Also writes the id into actionData as actionId.
     */
    public void setActionId(int id) {
        index = id;
        actionData.putInt("actionId", index);
    }

    /**
     * Every state is written to StateCache under the command name, so other code can check
     * whether, for example, GETPAYMENTCARDCONFIG failed. A success with a non-empty queue only
     * starts the next queued action and leaves message unchanged. A final success or failure is
     * sent to the parent and re-executes any action waiting on this one, after which the waiting
     * entry is removed.
     */
    public void setStatus(String aSt) {
        StateCache cache = StateCache.Companion.getInstance();
        cache.put(command, aSt);

        if ("success".equalsIgnoreCase(aSt) && !actionStack.empty()) {
            routeToChild(cardData);
        } else {
            message = aSt;
            if (aSt.equalsIgnoreCase("success") || aSt.equalsIgnoreCase("failed")) {
                if (getParent() != null) {
                    getParent().setStatus(aSt);
                }
                int waitId = ActionRegistry.getInstance().getRequestId(getActionId());
                if (waitId != -1) {
                    ActionRegistry.getInstance().getAction(waitId).execute(cardData);
                    ActionRegistry.getInstance().removeRequest(getActionId());
                }
            }
        }

    }

    public void setParent(ActionDispatcher parent) {
        this.parent = parent;
    }

    /**
     * Clears the queue only for an action whose scope is "page", ignoring case.
     */
    public void clearPageStack() {
        if ("page".equalsIgnoreCase(lastStatus))
            actionStack.clear();
    }

    /**
     * The pushed action goes on top, so it is the next one a success starts.
     */
    public void pushAction(JsonData calloutData) {
        actionStack.push(calloutData);
    }

    public void queueAction(JsonData calloutData) {
        pushAction(calloutData);
    }

    public int getId() {
        return getActionId();
    }

    public void setState(String aSt) {
        setStatus(aSt);
    }

    public String getActionState() {
        return getState();
    }

    public JsonData getLoadData() {
        return getPayload();
    }

    /**
     * Handles LOGOUT. The action data is passed to the activity's logout and navigation, and
     * "success" goes into result without setStatus.
     */
    public JsonData logout(JsonData data, JsonData result) {
        activity.logoutAndNavigate(actionData);
        result.putString("status", "success");
        return result;
    }
}
