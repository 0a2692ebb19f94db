/*
 * Hosts one content page described by the JSON string passed as the "goToActionData" argument.
 * onCreate parses it, reads "target" and notes whether a "targetEffect" or "sourceEffect" key is
 * present. onCreateView starts a performance trace, asks ContentManager for the page element for
 * that target and renders it into a vertical PercentLinearLayout; if no element comes back, the
 * fragment removes itself and tells the activity. For pages that need location, the request is
 * made right after rendering when there is no effect, when an animation ends when there is one,
 * and again on a resume that follows a pause. The host must implement PageFragmentListener and be
 * a CcmdActivity.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.data.DualCache;
import app.data.JsonData;
import app.data.ContentManager;
import app.data.DataManager;
import app.data.VariableStore;
import app.datepicker.ActionHelper;
import app.format.StateCache;
import app.location.CoreLocationManager;
import app.perf.PerfTracer;
import app.text.StringDecoder;
import com.google.firebase.perf.metrics.Trace;
import com.pdi.common.event.EventManager;

import java.lang.reflect.Method;
import java.util.Objects;

public class PageFragment extends Fragment {
    /**
     * Page key taken from "target"; stays "" when the key is absent, because getStringOrEmpty is
     * used.
     */
    private String target = "";
    private PageFragmentListener listener;

    private JsonData pageData;
    /**
     * True only from onCreate to the end of the first onCreateView, so a view rebuilt later (for
     * example from the back stack) renders with isFirstTimePageLoad false.
     */
    private Boolean isFirstLoad = false;
    /**
     * Decides both whether onCreateAnimation builds an animation and where the location check
     * runs.
     */
    private Boolean hasEffect = false;
    /**
     * Makes updateLocation act once per fragment, even though both enter and exit animations call
     * it.
     */
    private Boolean locationChecked = false;
    private UiElement page;

    /**
     * Set in onPause so that onResume asks for the current location only after a real pause, not
     * on the first resume.
     */
    private boolean paused = false;
    /**
     * Started in onCreateView and stopped in onResume, so it spans from building the view to the
     * page being shown.
     */
    private Trace loadTrace;

    /**
     * The JSON travels in the arguments Bundle so it survives fragment recreation; onCreate parses
     * it back.
     */
    public static PageFragment newInstance(String goToActionData) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString("goToActionData", goToActionData);
        fragment.setArguments(args);
        return fragment;
    }

    public interface PageFragmentListener {
        boolean handleBack(JsonData action);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time instead of later when the listener is needed.
        if (context instanceof PageFragmentListener) {
            listener = (PageFragmentListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement " + PageFragmentListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirstLoad = true;
        // Relies on the arguments set by newInstance; a fragment made without them fails here.
        pageData = new JsonData(getArguments().getString("goToActionData"));

        if (pageData.hasKey("targetEffect") || pageData.hasKey("sourceEffect")) {
            hasEffect = true;
        }

        target = pageData.getStringOrEmpty("target");
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnimation) {
        // With no effect, no animation listener exists, so location is handled in onCreateView
        // instead.
        if (!hasEffect) {
            return null;
        }

        Animation animation;
        try {
            FragmentActivity activity = getActivity();
            // nextAnimation is the resource id supplied by the transaction; if it cannot be
            // loaded, the catch returns null and no end callback will fire.
            animation = AnimationUtils.loadAnimation(activity, nextAnimation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    updateLocation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } catch (Exception e) {
            animation = null;
        }
        return animation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        PerfTracer perfTracer = PerfTracer.getInstance();

        // For example, target "home" gives a trace named "PageFragment_trace : home".
        StringBuilder builder = new StringBuilder();
        builder.append("PageFragment_trace : ");
        builder.append(target);
        loadTrace = perfTracer.newTrace(builder.toString());
        loadTrace.start();

        CcmdActivity activity = (CcmdActivity) getActivity();
        activity.setCurrentPage(target);
        // Instance ids are reset for this target before its element is created.
        UiElement.resetInstanceIds(target);
        page = ContentManager.getInstance().getElement(target, pageData, activity);

        PercentLinearLayout percentLinearLayout = new PercentLinearLayout(getActivity(), null);
        percentLinearLayout.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        percentLinearLayout.setOrientation(LinearLayout.VERTICAL);
        if (page != null) {
            JsonData data = new JsonData();
            data.putBoolean("isFirstTimePageLoad", isFirstLoad);


            // Passed through to rendering only when the arguments actually hold this key.
            if (getArguments().containsKey("withPreviousState")) {
                data.putString("withPreviousState", getArguments().getString("withPreviousState"));
            }
                // The same data object is both stored as pending data and used for this render.
                page.putPendingData(data);
                percentLinearLayout.addView(page.render(activity, data));

            // With an effect, this work waits for onAnimationEnd through updateLocation.
            if (!hasEffect && page.locationRequired) {
                if (!CoreLocationManager.isLocationRequested(activity)) {
                    CoreLocationManager.requestLocationPermission(this, activity.getLocationSettingsTurnedOffMessage());
                } else {
                    EventManager.executeEvent("UpdateLocation");
                }
            }
        } else {
            // commitAllowingStateLoss lets the removal go through even if state was already saved;
            // an empty layout is still returned.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            transaction.remove(this).commitAllowingStateLoss();
            ((CcmdActivity) getActivity()).onPageNotFound();
        }

        isFirstLoad = false;
        DataManager.getInstance().clearPageData();

        return percentLinearLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (page != null) {
            page.dispose();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (page != null) {
            page.reset();
        }

        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentActivity activity = getActivity();
        // Throws NullPointerException if the fragment is no longer attached.
        Objects.requireNonNull(activity);
        ((CcmdActivity) activity).getTimer().cancel();
        // Events stay off while paused; onResume turns them back on.
        DataManager.getInstance().disableEvents();
        paused = true;
    }

    // Reflective environment check; a true result or any failure aborts onResume.
    private boolean shouldAbortResume() {
        try {
            int classKey = StringDecoder.getKey();
            Class<?> checkClass = Class.forName(StringDecoder.decode(classKey * 4 % classKey == 0 ? ""
                    : StringDecoder.decode("", 28), 13));
            int methodKey = StringDecoder.getKey();
            Method checkMethod = checkClass.getMethod(StringDecoder.decode(methodKey * 2 % methodKey == 0 ? ""
                    : StringDecoder.decode("", 25), 123));
            return (Boolean) checkMethod.invoke(null);
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public void onResume() {
        if (shouldAbortResume()) {
            RuntimeException error = new NegativeArraySizeException();
            error.setStackTrace(new StackTraceElement[0]);
            throw error;
        }

        super.onResume();
        // Marks the goto as finished both in StateCache and on the action itself.
        StateCache.Companion.getInstance().put("GOTOINPROGRESS", "success");
        ActionHelper.updateActionStatus(pageData, "success");
        DataManager.getInstance().enableEvents();
        loadTrace.stop();
        if (paused) {
            releaseLocation();
        }
    }


    private void releaseLocation() {
        // Only pages that need location, and only while a listener is attached, ask for a fresh
        // location.
        if (page == null || !page.locationRequired) {
            return;
        }
        if (listener != null) {
            CoreLocationManager.requestCurrentLocation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Records that this page was loaded before its state was saved.
        outState.putBoolean("AlreadyLoaded", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // page may be null here when the target was not found; it is passed as is.
        VariableStore.getInstance().addListener(page);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping undoes temporary variable changes and drops cached "page" entries, so the next
        // load rebuilds them.
        VariableStore.getInstance().restore();

        DualCache.Companion.getInstance().evictByType("page");


        if (page != null) {
            page.resetViewHolder();
        }
    }

    private void updateLocation() {
        if (locationChecked) {
            return;
        }

        if (page != null && page.locationRequired) {
            // When the listener is null (detached), this falls through to the "UpdateLocation"
            // event rather than asking for permission.
            if (listener != null && !CoreLocationManager.isLocationRequested(requireContext())) {
                CoreLocationManager.requestLocationPermission(this, ((CcmdActivity) getActivity()).getLocationSettingsTurnedOffMessage());
            } else {
                EventManager.executeEvent("UpdateLocation");
            }
        }

        locationChecked = true;
    }
}
