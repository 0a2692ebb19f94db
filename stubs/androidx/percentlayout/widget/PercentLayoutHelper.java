// Stand-in for androidx.percentlayout.widget.PercentLayoutHelper (androidx.percentlayout is not
// served by the registries here). Only the members the app calls: children whose layout params
// carry a PercentLayoutInfo get width/height as a fraction of the parent before measuring, and
// their original sizes back after layout.
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentLayoutHelper {
    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    public static void fetchWidthAndHeight(ViewGroup.LayoutParams params, TypedArray array, int widthAttr, int heightAttr) {
        params.width = array.getLayoutDimension(widthAttr, 0);
        params.height = array.getLayoutDimension(heightAttr, 0);
    }

    /** Reads app:layout_widthPercent / app:layout_heightPercent ("50%"); null when neither is set. */
    public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        // The library reads its percent attributes as styleable fractions. This stub instead
        // matches only these two attribute names, so margin percents and an aspect ratio are never
        // read from XML and the margin fields stay -1 unless set in code.
        PercentLayoutInfo info = null;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("layout_widthPercent".equals(name) || "layout_heightPercent".equals(name)) {
                if (info == null) {
                    info = new PercentLayoutInfo();
                }
                float value = parsePercent(attrs.getAttributeValue(i));
                if ("layout_widthPercent".equals(name)) {
                    info.widthPercent = value;
                } else {
                    info.heightPercent = value;
                }
            }
        }
        return info;
    }

    private static float parsePercent(String value) {
        String v = value.trim();
        return v.endsWith("%") ? Float.parseFloat(v.substring(0, v.length() - 1)) / 100f : Float.parseFloat(v);
    }

    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int widthHint = View.MeasureSpec.getSize(widthMeasureSpec) - host.getPaddingLeft() - host.getPaddingRight();
        int heightHint = View.MeasureSpec.getSize(heightMeasureSpec) - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            PercentLayoutInfo info = infoOf(host.getChildAt(i));
            if (info != null) {
                info.fillLayoutParams(host.getChildAt(i).getLayoutParams(), widthHint, heightHint);
            }
        }
    }

    public void restoreOriginalParams() {
        for (int i = 0; i < host.getChildCount(); i++) {
            PercentLayoutInfo info = infoOf(host.getChildAt(i));
            if (info != null) {
                info.restoreLayoutParams(host.getChildAt(i).getLayoutParams());
            }
        }
    }

    /** A percent-sized child that came out too small goes back to wrap_content; true asks for a second measure. */
    public boolean handleMeasuredStateTooSmall() {
        boolean again = false;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            PercentLayoutInfo info = infoOf(child);
            if (info == null) {
                continue;
            }
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (info.widthPercent >= 0 && info.preservedWidth == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredWidthAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                again = true;
            }
            if (info.heightPercent >= 0 && info.preservedHeight == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredHeightAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                again = true;
            }
        }
        return again;
    }

    private static PercentLayoutInfo infoOf(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        return params instanceof PercentLayoutParams ? ((PercentLayoutParams) params).getPercentLayoutInfo() : null;
    }

    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /**
     * The library's info also holds start and end margin percents and an aspect ratio, which this
     * stub lacks.
     */
    public static class PercentLayoutInfo {
        /** Fractions of the parent (0.5 = half); below 0 means not set. */
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        /** Margins as fractions of the parent's width; below 0 means not set. */
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;
        private int preservedWidth;
        private int preservedHeight;
        private final int[] preservedMargins = new int[4];
        private boolean preserved;

        public PercentLayoutInfo() {
        }

        public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
            if (!preserved) {
                preservedWidth = params.width;
                preservedHeight = params.height;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                    preservedMargins[0] = margins.leftMargin;
                    preservedMargins[1] = margins.topMargin;
                    preservedMargins[2] = margins.rightMargin;
                    preservedMargins[3] = margins.bottomMargin;
                }
                preserved = true;
            }
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                if (leftMarginPercent >= 0) {
                    margins.leftMargin = Math.round(widthHint * leftMarginPercent);
                }
                if (topMarginPercent >= 0) {
                    // The library scales the top and bottom margins by heightHint, while this stub
                    // scales all four margins by widthHint. For example, a 400x200 hint with
                    // topMarginPercent 0.1 gives 40 here, not 20.
                    margins.topMargin = Math.round(widthHint * topMarginPercent);
                }
                if (rightMarginPercent >= 0) {
                    margins.rightMargin = Math.round(widthHint * rightMarginPercent);
                }
                if (bottomMarginPercent >= 0) {
                    margins.bottomMargin = Math.round(widthHint * bottomMarginPercent);
                }
            }
            if (widthPercent >= 0) {
                params.width = Math.round(widthHint * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(heightHint * heightPercent);
            }
        }

        public void restoreLayoutParams(ViewGroup.LayoutParams params) {
            if (preserved) {
                params.width = preservedWidth;
                params.height = preservedHeight;
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                    margins.leftMargin = preservedMargins[0];
                    margins.topMargin = preservedMargins[1];
                    margins.rightMargin = preservedMargins[2];
                    margins.bottomMargin = preservedMargins[3];
                }
                preserved = false;
            }
        }
    }
}
