/*
 * Static helpers for a template-driven UI. They turn page-data strings into name/value JSON, look
 * up app settings behind a session cache, work out element pixel sizes from parent sizes, draw a
 * view into a bitmap, pick a barcode format, and check for visible text or stored credentials.
 * getSettings reads the cache first and stores what it builds under the session "Settings" key,
 * and getErrorColor reads through it. getDimensions walks up the element tree until it reaches an
 * element that is its own parent.
 */
package app.datepicker;

import app.data.JsonData;
import app.data.DualCache;
import app.data.DataManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.ccmd.ui.ContainerView;
import com.quaridor.ccmd.ui.UiElement;
import com.quaridor.ccmd.ui.ScrollPageLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.ActionButton;
import app.ui.AppEntryView;

import app.format.ColorValue;
import app.format.Logger;

import com.google.zxing.BarcodeFormat;

import app.credentials.CredentialsHolder;

public abstract class ViewUtils2 {
    private static final String TAG = "k";

    /**
     * Copies array indices from replaceId onto the matching segments of originId. For example,
     * replaceId "a.items[2].name" and originId "a.items.price" build the map items -> items[2],
     * which gives "a.items[2].price". If either input is empty or null, originId comes back
     * unchanged.
     */
    public static String replaceIndexedPath(String replaceId, String originId){
        String replaceValue;

        if(TextUtils.isEmpty(replaceId) || TextUtils.isEmpty(originId)){
            replaceValue=originId;
        }else {
            String[] actualSplit = replaceId.split("\\.");
            String[] originSplit = originId.split("\\.");
            Map<String,String> fwcParse=new HashMap<>();
            for(int i=0;i<actualSplit.length;i++){
                String entry=actualSplit[i];
                if(entry.contains("[")){
                    // The key is the segment with every bracketed digit group removed, so
                    // "items[2]" is stored under "items". A later segment with the same base name
                    // overwrites an earlier one.
                    fwcParse.put(entry.replaceAll("\\[[0-9]*\\]", ""),actualSplit[i]);
                }
            }
            replaceValue=originId;
            for(int i=0;i<originSplit.length;i++){
                String testKey=originSplit[i];
                if(fwcParse.containsKey(testKey)){
                    // String.replace swaps every occurrence of testKey anywhere in the current
                    // string, not only this segment. Each pass works on the result of the previous
                    // pass.
                    replaceValue=replaceValue.replace(testKey, fwcParse.get(testKey));
                }
            }
        }
       return replaceValue;
    }

    /**
     * Returns null if either argument is null; otherwise the bitmap has exactly the element's
     * pixel size.
     */
    public static Bitmap viewToBitmap(UiElement element, View view){
        if (element == null) {
            return null;
        }
        if (view == null) {
            return null;
        }
        int width=element.getWidthSize().toPixels(0);
        int height=element.getHeightSize().toPixels(0);

        // Measuring with EXACTLY specs and then calling layout gives the view bounds of that size.
        // Without bounds, draw would render nothing useful.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;

    }

    /**
     * Expects a JSON list of {name, value} objects once the template is expanded, and flattens it
     * into one object. For example, [{"name":"a","value":"1"}] becomes {"a":"1"}. Empty input or
     * an empty expansion returns an empty object.
     */
    public static JsonData parsePageData(String pageDataString) {

        JsonData pageData = new JsonData();

        if (TextUtils.isEmpty(pageDataString)) {
            return pageData;
        }

        String dataString = TemplateUtils.expandTemplate(pageDataString);

        if (TextUtils.isEmpty(dataString)) {
            return pageData;
        }
        pageData = new JsonData(dataString);
        JsonData pageItems = new JsonData();
        // When the parsed data is not a list, the items are only logged and an empty object is
        // returned.
        List<JsonData> items = pageData.asList();
        if (items != null) {
            for (JsonData pageItem : items) {
                pageItems.put(pageItem.getString("name"), pageItem.getString("value"));
            }
        } else {
            Logger.verbose(TAG, "No Page Items for this page : " + pageDataString);
            Logger.verbose(TAG, "pageDataString" + dataString);
        }

        return pageItems;
    }

    public static JsonData getAppPageItemsData(String pageDataString) {
        return parsePageData(pageDataString);
    }

    /**
     * Without a "|", the default is CODE_128. With one, the text after it chooses the format after
     * trimming, ignoring case. So "123|qrcode" gives QR_CODE, while "123|" splits into a single
     * part and gives null, as does more than one "|". A null barcodeString throws
     * NullPointerException.
     */
    public static BarcodeFormat parseBarcodeFormat(String barcodeString) {
        BarcodeFormat format = BarcodeFormat.CODE_128;
        if (barcodeString.contains("|")) {
            String[] barcodeVariables = barcodeString.split("\\|");
            // an unknown type or a malformed value gives no format
            format = null;
            if (barcodeVariables.length == 2) {
                String barcodeType = barcodeVariables[1].trim();
                switch (barcodeType.toUpperCase()) {
                    case "QRCODE":
                        format = BarcodeFormat.QR_CODE;
                        break;
                    case "EAN13":
                        format = BarcodeFormat.EAN_13;
                        break;
                    case "UPCE":
                        format = BarcodeFormat.UPC_E;
                        break;
                    case "UPCA":
                        format = BarcodeFormat.UPC_A;
                        break;
                    case "CODE128":
                        format = BarcodeFormat.CODE_128;
                        break;
                    case "PDF417":
                        format = BarcodeFormat.PDF_417;
                        break;
                    case "UPCEANEXTENSION":
                        format = BarcodeFormat.UPC_EAN_EXTENSION;
                        break;
                }
            }
        }
        return format;
    }

    /**
     * Returns the text before the first dot: "a.b.c" gives "a", and a string with no dot is
     * returned whole.
     */
    public static String firstSegment(String path) {
        return path.split("\\.")[0];
    }

    /**
     * Searches depth-first and stops at the first hit. An element counts as text only when it is
     * an ActionButton, AppEntryView or ScrollPageLayout with a non-empty value. A ContainerView
     * counts if any descendant does.
     */
    public static boolean hasTextRecursive(UiElement vWrapper) {
        boolean isButton = vWrapper instanceof ActionButton || vWrapper instanceof AppEntryView || vWrapper instanceof ScrollPageLayout;
        if (isButton && !TextUtils.isEmpty(vWrapper.getValue())) {
            return true;
        } else if (vWrapper instanceof ContainerView) {
            for (int i = 0; i < ((ContainerView) vWrapper).getChildren().size(); i++) {
                if (ViewUtils2.hasTextRecursive((UiElement) ((ContainerView) vWrapper).getChildren().get(i))) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns null when there are no settings or no "errorColor" key. "Transparent" is the default
     * handed to getColor.
     */
    public static ColorValue getErrorColor() {
        JsonData settings = ViewUtils2.getSettings(null);
        if (settings == null) {
            return null;
        } else if (!settings.has("errorColor")) {
            return null;
        }
        return settings.getColor("errorColor", "Transparent");
    }

    /**
     * Checks sources in this order: the session cache, the given response, the project data from
     * DataManager, and then either the "settings" object or the settings template. On a cache hit,
     * the argument is ignored.
     */
    public static JsonData getSettings(JsonData activePageResponse) {
        DualCache.Companion companion = DualCache.Companion;
        DualCache cache= companion.getInstance();
        JsonData settings=(JsonData)cache.getCached("session","Settings");
        if(settings!=null) {
            return settings;
        }
        if (activePageResponse==null) {
            activePageResponse=DataManager.getInstance().getProjectData(null);
        }
        if(activePageResponse==null){
            return null;
        }
        if (activePageResponse.has("settings")) {
            settings = activePageResponse.getObject("settings");
        } else {
            // When the response has no "settings" key, the settings are built from the settings
            // template through parsePageData.
            settings = ViewUtils2.parsePageData("|~ StaticContent.AppSettings.Container.SettingsContainer ~|");
        }
        // Caching here lets later calls return at the first check, without touching DataManager.
        // The null return path above stores nothing.
        companion.getInstance().put("session","Settings",settings);
        return settings;
    }

    /**
     * Needs getDimensions to resolve both sides; a null side fails when it is unboxed.
     */
    public static int getMinDimension(UiElement uiElement) {
        Integer[] dimensions= ViewUtils2.getDimensions(uiElement);
        return Math.min(dimensions[0],dimensions[1]);

    }

    /**
     * The recursion stops at the element that is its own parent. That element uses its own width
     * and height when neither is -1, and otherwise the default display size.
     */
    public static Integer[] getDimensions(UiElement uiElement) {

        UiElement parent = uiElement.getParent();
        boolean parentIsScreen = uiElement.equals(parent);

        if (parentIsScreen) {
            WindowManager wm = (WindowManager) uiElement.getActivity().getSystemService(Context.WINDOW_SERVICE);
            Point screenSizeCheck = new Point();
            Display display = wm.getDefaultDisplay();
            display.getSize(screenSizeCheck);
            DisplayMetrics realMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(realMetrics);

            Integer[] screenValues = new Integer[2];
            if (uiElement.getWidth() != -1 && uiElement.getHeight() != -1) {
                screenValues[0] = uiElement.getWidth();
                screenValues[1] = uiElement.getHeight();
            } else {
                screenValues[0] = screenSizeCheck.x;
                screenValues[1] = screenSizeCheck.y;
            }
            return screenValues;
        }

        Integer[] parentSize = getDimensions(parent);
        // a side that is neither a percentage nor a factor stays null
        Integer[] returnValues = new Integer[2];

        // Percentage example: a parent width of 1080 with a value of 50 gives 1080 * 0.5 = 540.
        if (uiElement.getWidthSize().isPercentage()) {
            float percent = uiElement.getWidthSize().getValue() / 100.0F;
            returnValues[0] = (int) (parentSize[0] * percent);
        } else if (uiElement.getWidthSize().isWidthFactor()) {
            // Factor example: a value of 0.25 applied to 1080 gives 270, with the int cast
            // truncating any fraction.
            returnValues[0] = (int) (parentSize[0] * uiElement.getWidthSize().getValue());
        }

        if (uiElement.getHeightSize().isPercentage()) {
            float percent = uiElement.getHeightSize().getValue() / 100.0F;
            returnValues[1] = (int) (parentSize[1] * percent);
        } else if (uiElement.getHeightSize().isHeightFactor()) {
            returnValues[1] = (int) (parentSize[1] * uiElement.getHeightSize().getValue());
        }
        return returnValues;
    }

    /**
     * True only when both the user id and the session token are non-empty.
     */
    public static boolean hasCredentialsSet() {
        return !TextUtils.isEmpty(CredentialsHolder.getInstance().getUserId()) && !TextUtils.isEmpty(CredentialsHolder.getInstance().getSessionToken());
    }
}
