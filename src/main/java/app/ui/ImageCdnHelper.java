/*
 * Builds PNG image URLs from a table of named base URLs and a density suffix read from app
 * resources. initialize fills both: it parses a page-data container into the table and stores a
 * base URL under "default" taken from settings, a template or config. buildImageUrl then picks a
 * base URL by key and appends the image name and suffix. Until initialize runs, the table is empty
 * and every call returns null.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;

import app.data.ConfigManager;
import app.data.JsonData;
import app.datepicker.ViewUtils2;

import com.quaridor.ccmd.data.tools.TemplateUtils;

import java.util.Objects;

import kotlin.text.StringsKt;

public final class ImageCdnHelper {
    private static Context appContext;
    /**
     * While this is null, buildImageUrl returns null for every image.
     */
    private static String densityQualifier;
    public static final ImageCdnHelper INSTANCE = new ImageCdnHelper();
    private static JsonData pageItemsData = new JsonData();

    private ImageCdnHelper() {
    }

    /**
     * For example, source "x|banner" selects key "banner". With that base B, name "logo" and
     * qualifier "xhdpi", the result is "B/logo-xhdpi.png". A source like "a|b|c" uses "b". The
     * result is null if the key is unknown or empty.
     */
    public static final String buildImageUrl(String imageSource, String imageName) {
        // The source may be given as "prefix|key"; otherwise the default CDN entry is used.
        String sourceKey = "default";
        if (StringsKt.contains(imageSource, "|", false)) {
            sourceKey = StringsKt.split(imageSource, new String[]{"|"}, false, 0).get(1);
        }
        String str2 = null;
        String baseUrl = pageItemsData.getStringOrEmpty(StringsKt.trim((CharSequence) sourceKey).toString());
        if (!TextUtils.isEmpty(baseUrl)) {
            String str3 = densityQualifier;
            if (str3 != null) {
                str2 = baseUrl + "/" + imageName + "-" + str3 + ".png";
            }
        }
        return str2;
    }

    public static final void initialize(Context context) {
        appContext = context;
        pageItemsData = ViewUtils2.parsePageData("|~ StaticContent.AppImageCDN.Container ~|");
        JsonData settings = ViewUtils2.getSettings(null);
        String str2;
        // Base URL precedence: the settings key if it is present, else the expanded template, else
        // the config value when the earlier result is empty.
        if (settings != null && settings.hasKey("imageCDNUrl")) {
            str2 = settings.getStringOrEmpty("imageCDNUrl");
        } else {
            str2 = TemplateUtils.expandTemplate("|~ StaticContent.AppSettings.imageCDNUrl.value ~|");
        }
        if (TextUtils.isEmpty(str2)) {
            str2 = ConfigManager.getConfigValue("imageCDNURL");
        }
        if (str2.length() > 0) {
            pageItemsData.putString("default", str2);
        }
        // Reads a string resource whose value becomes the file-name suffix.
        String string = context.getString(2131886162);
        densityQualifier = string;
        // "nodpi" means image names carry no density suffix.
        if (Objects.equals(string, "nodpi")) {
            densityQualifier = null;
        }
    }
}
