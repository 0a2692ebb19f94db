package app.format;

import android.view.View;

/**
 * The visibility of an element as the content gives it: "VISIBLE", "HIDDEN" or "COLLAPSED" in
 * any letter case, or "true"/"false". A hidden element keeps its space on screen, a collapsed one
 * gives it up. Any other text counts as visible.
 */
public class ViewState {

    public enum Mode {
        VISIBLE,
        HIDDEN,
        COLLAPSED
    }

    private final Mode mode;

    public ViewState(boolean visible) {
        mode = visible ? Mode.VISIBLE : Mode.HIDDEN;
    }

    public ViewState(String text) {
        String name = text == null ? "" : text.trim().toUpperCase();
        if (name.equals("COLLAPSED")) {
            mode = Mode.COLLAPSED;
        } else if (name.equals("HIDDEN") || name.equals("FALSE")) {
            mode = Mode.HIDDEN;
        } else {
            mode = Mode.VISIBLE;
        }
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isVisible() {
        return mode == Mode.VISIBLE;
    }

    // The View visibility constant for this state
    public int getVisibility() {
        switch (mode) {
            case HIDDEN:
                return View.INVISIBLE;
            case COLLAPSED:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    // The name that the constructor reads back, so a state survives being written to a definition
    @Override
    public String toString() {
        return mode.name();
    }
}
