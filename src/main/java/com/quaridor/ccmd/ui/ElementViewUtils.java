/*
 * Applies an element's ViewState to its Android view and records the size the element should
 * report.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import app.format.ViewState;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ElementViewUtils {


    /**
     * A single shared helper; the public constructor takes a Kotlin default-constructor marker and
     * delegates to the private one.
     */
    public static final LayoutHelper instance = new LayoutHelper(null);

    public static final class LayoutHelper {
        public LayoutHelper(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private LayoutHelper() {
        }

        public final void applyVisibility(UiElement element, View view) {

            Intrinsics.checkNotNullParameter(element, "element");
            Intrinsics.checkNotNullParameter(view, "view");
            view.setVisibility(element.visibility.getVisibility());
            // VISIBLE copies the measured size, which stays 0 until the view has been measured.
            // COLLAPSED stores -1 for both sides. Any other mode leaves the stored size unchanged.
            if (element.visibility.getMode() == ViewState.Mode.VISIBLE) {
                element.setWidth(view.getMeasuredWidth());
                element.setHeight(view.getMeasuredHeight());
            } else if (element.visibility.getMode() == ViewState.Mode.COLLAPSED) {
                element.setWidth(-1);
                element.setHeight(-1);
            }
        }
    }
}
