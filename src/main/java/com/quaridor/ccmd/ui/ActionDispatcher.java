package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import app.data.BindingStore;
import app.data.DataList;
import app.data.DataLoader;
import app.data.JsonData;
import app.data.VariableStore;
import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import app.datepicker.ActionRegistry;
import app.format.StateCache;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.ccmd.data.tools.SerializationUtils;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.suteyoil.R;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pdi.common.event.EventTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Runs the named steps of an action against one page, its view and its form data. Each step takes
 * the action and a response, and returns that same response with "status" set to "success",
 * "failed" or "waiting". Most steps also record that result with setStatus. A step that only sends
 * a request reports "success" once the request has been issued, not once it has been answered.
 */
public class ActionDispatcher {
    /**
     * Log entries carry CcmdActivity's class name, not this class's.
     */
    private static final String TAG = CcmdActivity.class.getSimpleName();
    private ExpressionEvaluator dataTools;
    private UiElement currentPage;

    private UiElement childScreen;
    private HashMap responseCache;
    private CcmdActivity activity;
    private ActionDispatcher parent;
    private JsonData actionData;
    private JsonData formData;
    private View view;
    private String command;
    private String currentCommand;
    private String lastAction;
    private String lastStatus;
    private boolean active;
    private String message;
    private Map flags = new HashMap();
    private String viewId = "";
    private JsonData cardData;
    private JsonData requestParams;
    private String prefix = "";
    private Stack actionStack;
    private int index = -1;

    /**
     * Top-level dispatcher. Fresh requestParams and actionStack are in place before init runs, so
     * dispatchers never share them.
     */
    public ActionDispatcher(UiElement page, JsonData _requestParams, CcmdActivity _activity, View _view) {
        requestParams = new JsonData();
        actionStack = new Stack();
        init(null, page, _requestParams, _activity, _view);

    }

    /**
     * Child dispatcher on the parent's current page. It is given no activity or view of its own.
     */
    public ActionDispatcher(ActionDispatcher _parent, JsonData action) {
        this.requestParams = new JsonData();
        this.actionStack = new Stack();
        this.init(_parent, _parent.currentPage, action, null, null);
    }

    /**
     * Passes a map view's visible bounds to the data manager that serves the target page's
     * binding. It always reports success, even when no map view is found.
     */
    private JsonData applyAction(JsonData action, JsonData response) {
        JsonData data = this.actionData;
        String state = "0";
        int skip = Integer.parseInt("0");
        String selectedKey = null;
        String _id;
        if (skip != 0) {
            _id = null;
        } else {
            _id = data.getStringOrEmpty("target");
        }
        if (TextUtils.isEmpty(_id)) {
            UiElement page = this.currentPage;
            int step;
            if (Integer.parseInt("0") != 0) {
                step = 7;
                _id = null;
            } else {
                // With no "target", the id comes from the page's parent, and that element becomes
                // childScreen.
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
        // An empty id at this point means the parent's name was empty as well. The bounds are then
        // looked for on this view's parent view.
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
                arg.putString("latlongBoundForVisibleRegion", SerializationUtils.companion.serializeBounds(bounds));
            }

            String templateName;
            if (!TextUtils.isEmpty(_id)) {
                templateName = this.findTargetPage().getBinding();
            } else {
                View ownView = this.view;
                ActionDispatcher owner;
                if (Integer.parseInt("0") != 0) {
                    owner = null;
                } else {
                    // 8 is View.GONE. The own view is hidden only on the path with no target id,
                    // before the root binding is read.
                    ownView.setVisibility(8);
                    owner = this;
                }
                templateName = owner.currentPage.root.getBinding();
            }

            if (!TextUtils.isEmpty(templateName)) {
                // The binding needs a dot. Example: "Stations.list" loads the manager "Stations"
                // and reads the key "Stations.list[selected]" first. A binding without a dot loads
                // nothing.
                String[] splitName = templateName.split("\\.");
                if (splitName.length > 1) {
                    String name = splitName[0];
                    String nextState;
                    BindingStore store;
                    StringBuilder builder;
                    if (Integer.parseInt("0") != 0) {
                        nextState = "0";
                        store = null;
                        builder = null;
                    } else {
                        store = BindingStore.getInstance();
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
                    store.getString(Integer.parseInt(state) == 0 ? builder.append(suffix).toString() : selectedKey);
                    DataLoader.companion.getInstance().loadDataManager(this.activity, name, arg);
                }
            }
        }

        response.putString("status", "success");
        return response;
    }

    /**
     * validateResult runs later on the UI thread. The response is returned at once, before that
     * validation has touched it.
     */
    private JsonData postToUiThread(JsonData action, JsonData response) {
        this.activity.runOnUiThread(() -> {
            validateResult(response);
        });
        return response;
    }

    /**
     * Checks the current input against the payment card config held in VariableStore, and fetches
     * that config first when it is missing.
     */
    private JsonData checkPaymentCardConfig(JsonData action, JsonData response) {
        JsonData config = VariableStore.getInstance().getJsonData("PaymentCardConfigData");
        int step = 7;
        String state = "0";
        ActionDispatcher owner = null;
        String fieldValue = null;
        // Without a loaded config, request it unless an earlier request exists and has not failed.
        configCheck: {
            if (config == null) {
                StateCache.Companion cacheCompanion = StateCache.companion;
                if (cacheCompanion.getInstance().get("GETPAYMENTCARDCONFIG") != null) {
                    StateCache cache = cacheCompanion.getInstance();
                    // An earlier GETPAYMENTCARDCONFIG entry that is anything but "failed" (case
                    // ignored) skips the new request. The check then goes on with a null config,
                    // so checkFieldValue receives null in that case.
                    if (!(Integer.parseInt("0") != 0 ? null : cache.get("GETPAYMENTCARDCONFIG")).equalsIgnoreCase("failed")) {
                        break configCheck;
                    }
                }
                JsonData dfd = new JsonData("{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}");
                String nextState;
                ActionDispatcher fetcher;
                if (Integer.parseInt("0") != 0) {
                    nextState = "0";
                    fetcher = null;
                } else {
                    // The fetch runs in a separate dispatcher built like a root one. It shares
                    // this page, activity and view.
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
                    // State is still "0" at this point, so the fetcher is always registered. It is
                    // keyed by this dispatcher's index, which starts at -1.
                    registry.register(owner.index, fetcher);
                }
                // "waiting" is written only to the response. This dispatcher's own status is left
                // unchanged.
                response.putString("status", "waiting");
                return response;
            }
        }

        // Outside the "running" and "continue" states, the response goes back without a status key
        // and no status is recorded.
        if (!this.getState().equalsIgnoreCase("running") && !this.getState().equalsIgnoreCase("continue")) {
            return response;
        }

        UiElement page = this.currentPage;
        JsonData form;
        boolean valid;
        // The value is valid only for a text input with non-empty visible text, a ready view and
        // non-null form data. The value checked is read from formData under the page's name, not
        // from the text view.
        if (page instanceof TextInputField
                && (Integer.parseInt("0") != 0 ? null : (TextView) page.getViewHolder().getInputView()).getText().toString().length() > 0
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
            valid = checker.checkFieldValue(fieldValue, config);
        } else {
            valid = false;
        }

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
     * Sends the whole form to VALIDATEEMAIL. It fails only when the view is not ready or there is
     * no form data.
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
                // requestParams is a field, so the form data put here stays in it for every later
                // call this dispatcher makes.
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
     * Finds a row in a stored list and saves it in the current variable scope. The row is found
     * where the column named by "key" equals the template-expanded "value". It is saved under the
     * name given by "dataContainer". Any exception marks the step failed. The response never gets
     * a status key here.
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
            if (skip != 0) {
                state = "0";
                step = 8;
                key = null;
            } else {
                key = data.getStringOrEmpty("key");
                step = 6;
                state = "31";
            }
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
                dl = new DataList(VariableStore.getInstance().getList(listKey));
                markerStep += 15;
            }
            JsonData row;
            if (markerStep != 0) {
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
                // Example: a dataContainer of "selected.station.info" stores the row under
                // "selected", after nestKeys with ["station", "info"]. A container without a dot
                // stores the row under the whole name.
                containerPath = new ArrayList<>(Arrays.asList(dataContainer.split("\\.")));
            }
            if (containerPath.size() > 1) {
                Object first = containerPath.remove(0);
                if (Integer.parseInt("0") == 0) {
                    listName = (String) first;
                    row.nestKeys(containerPath);
                }
                VariableStore.getInstance().putWithCurrentScope(listName, row);
            } else {
                VariableStore.getInstance().putWithCurrentScope((String) containerPath.get(0), row);
            }

            this.setStatus("success");
        } catch (Exception ex) {
            this.setStatus("failed");
        }

        return response;
    }

    /**
     * Mirrors SessionState.isActive() into both this dispatcher's status and the response.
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
     * Same flow as validateEmail, with the VALIDATEPHONE request.
     */
    private JsonData validatePhone(JsonData action, JsonData response) {
        if (this.isViewReady(this.view) && this.formData != null) {
            JsonData params = this.requestParams;
            int skip = Integer.parseInt("0");
            DataLoader loader = null;
            String key;
            ActionDispatcher source;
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
     * Requests GENERATEACHCARD at most once per dispatcher. Later calls report success without
     * sending.
     */
    private JsonData closeAction(JsonData action, JsonData response) {
        Map flagMap = this.flags;
        String flagKey = "GENERATEACHCARD";
        // containsKey guards the unboxing, since no flag exists before the first request.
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
     * URL-encodes RewardCodeInput in place before the form is sent to VALIDATEREWARDCODE.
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
                    // The encoded text replaces the raw input in formData. A repeated run
                    // therefore encodes whatever formData holds by then.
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
                // callStep ends at 5 here, so requestParams is the argument passed.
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
     * Same flow as validateEmail, with the GENERATESECURITYCODEEMAIL request.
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
     * Mirrors SessionState.isLocked() into both this dispatcher's status and the response.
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
     * Same flow as validateEmail, with the VALIDATESECURITYANSWERS request.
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
     * Same flow as validateEmail, with the GENERATESECURITYCODESMS request.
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
     * Submits the owner's payload as a new SUBMITPAYMENTCARD action when the event fires.
     */
    class PaymentCardSubmitTask implements EventTask {
        private final ActionDispatcher owner;

        PaymentCardSubmitTask(ActionDispatcher owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            ActionDataMerger.Companion merger = ActionDataMerger.companion;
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
                // cmd is set after the merge, so it replaces any cmd carried in the payload.
                action.putString("cmd", "SUBMITPAYMENTCARD");
            }
            ActionHelper.cloneAction(this.owner, action);
        }
    }
}
