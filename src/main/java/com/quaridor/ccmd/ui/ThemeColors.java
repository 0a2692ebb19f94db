package com.quaridor.ccmd.ui;

import android.text.TextUtils;

import app.data.JsonData;
import app.datepicker.ViewUtils2;
import app.format.ColorValue;

/**
 * The app's theme colour, read from the content settings' "themeColor" like the error colour is
 * read from "errorColor"; green when the settings give none.
 */
final class ThemeColors {
    private ThemeColors() {
    }

    static int getThemeColor() {
        JsonData settings = ViewUtils2.getSettings(null);
        String color = settings != null ? settings.getStringOrEmpty("themeColor") : "";
        return new ColorValue(TextUtils.isEmpty(color) ? "NOTSET" : color, "Green").getColor();
    }
}
