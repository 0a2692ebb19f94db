/*
 * Inflates the activity layout without a parent and looks up its containers and loading views
 * once, in the constructor, keeping them as final fields. The only way to get an instance is
 * inflate(), and getRoot() hands back the inflated top-level FrameLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaridor.suteyoil.R;

/**
 * View binding of res/layout/activity.xml (CcmdActivity). The primary container holds custom
 * popups, the secondary container the pages.
 */
public final class ActivityBinding {
    private final FrameLayout rootView;
    public final FrameLayout primaryContainer;
    public final FrameLayout secondaryContainer;
    public final FrameLayout sessionPopupContainer;
    public final FrameLayout loadingSpinner;
    public final View loadingIndicator;
    public final View loadingOverlay;

    /**
     * A view whose id is absent from the layout leaves its field null, since findViewById returns
     * null then.
     */
    private ActivityBinding(FrameLayout rootView) {
        this.rootView = rootView;
        primaryContainer = rootView.findViewById(R.id.ccmd_custom_popup_root);
        secondaryContainer = rootView.findViewById(R.id.ccmd_page_root);
        sessionPopupContainer = rootView.findViewById(R.id.ccmd_session_popup_root);
        loadingSpinner = rootView.findViewById(R.id.loading_spinner);
        loadingIndicator = rootView.findViewById(R.id.loading_indicator);
        loadingOverlay = rootView.findViewById(R.id.loading_overlay);
    }

    public static ActivityBinding inflate(LayoutInflater inflater) {
        // The cast requires the layout's top element to be a FrameLayout; with a null parent and
        // attachToRoot false, that root comes back unattached.
        return new ActivityBinding((FrameLayout) inflater.inflate(R.layout.activity, (ViewGroup) null, false));
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
