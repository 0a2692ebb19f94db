/*
 * Builds one node of a screen from a JSON definition and keeps that definition as the live source
 * of its settings. The static create method picks a subclass from the "type" key. The constructor
 * links the node to its parent and root, merges static parameters, resolves static-content tokens,
 * keeps a copy of the definition, takes an instance id and parses properties, actions, layout,
 * style, text and border into fields. Subclasses build the View in render. applyLayout and
 * applyStyle then set layout params, background and text, and apply the border and text size once
 * the view is measured. A static map keyed "prefix:index" holds saved per-element state for every
 * element. The onReady and onFailed data callbacks rerun the element's actions on the UI thread.
 */
package com.quaridor.ccmd.ui;

import app.member.AnalyticsTracker;
import app.format.GradientParser;
import app.format.ColorValue;
import app.format.DimensionValue;
import app.format.FormatSource;
import app.format.ImageLoader;
import app.format.ViewState;
import app.ui.FontLoader;
import app.ui.AppEntryView;
import app.ui.PercentConstraintParams;
import app.ui.ActionButton;
import app.data.ContentCallback;
import app.data.ContentManager;
import app.data.DataManager;
import app.data.JsonData;
import app.data.VariableStore;
import app.datepicker.ActionHelper;
import app.datepicker.ViewUtils2;
import util.BindingUtils;
import util.ErrorLog;
import app.pager.PagingViewPager;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.percentlayout.widget.PercentLayoutHelper;

import com.quaridor.ccmd.data.tools.TextResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Setters such as setProperty and setProperties write into the definition. Most fields change only
 * when a parse step reads that definition again, so a caller must do both steps for a change to
 * show.
 */
public abstract class UiElement implements ContentCallback
{
    // Unique instance counter
    private static int instanceCounter;

    // Saved element states, keyed by prefix + instance id
    private static HashMap stateCache;

    /**
     * Set from the definition's "selected" key. parseLayout runs after parseProperties, so its
     * optBoolean default of false decides the final value.
     */
    protected boolean selected;
    /**
     * Stays null until attachView finds a view tagged with this element's name. Many methods
     * return early or fall back to stored sizes while it is null.
     */
    protected TouchHandler viewHolder;
    protected boolean enabled;
    /**
     * Built by parseLayout from "visibility", which defaults to "VISIBLE". show, hide and collapse
     * replace it, and the next parseLayout overwrites their choice.
     */
    protected ViewState visibility;
    private CcmdActivity activity;
    private String type;
    /**
     * When the JSON has no parameters of its own, this is the same object as the parent's, not a
     * copy.
     */
    private JsonData staticParameters;
    /**
     * Only stored and returned here. Nothing in this class reads it.
     */
    private String attachedValue;
    /**
     * When true, initAutoSelect stores index 0 as the selection under the binding.
     */
    protected boolean autoSelect;
    /**
     * Holds the single-object form of "actions". The array form goes into the actions list
     * instead.
     */
    private JsonData clickAction;
    private JsonData deepLinkAction;
    private JsonData loadAction;
    private JsonData swipeAction;
    private JsonData swipeLeftAction;
    private JsonData swipeRightAction;
    private JsonData swipeUpAction;
    private JsonData swipeDownAction;
    /**
     * The root's parent is the root itself. Loops that climb the tree stop on that rule instead of
     * on null.
     */
    protected UiElement parent;
    protected DimensionValue heightSize;
    /**
     * Shared by the whole tree, because each child copies its parent's root.
     */
    protected UiElement root;
    protected DimensionValue widthSize;
    protected DimensionValue maxHeight;
    protected DimensionValue maxWidth;
    /**
     * The binding as written in the definition. getBinding returns resolvedBinding instead
     * whenever that is non-empty.
     */
    private String binding;
    protected DimensionValue minHeight;
    /**
     * Set by prefixBinding and cleared by rebindReferences.
     */
    private String resolvedBinding;
    protected DimensionValue minWidth;
    /**
     * Set through setAnalyticsTag and setViewKey. updateValue joins it with the binding for
     * indexed elements.
     */
    private String bindingPrefix;
    protected DimensionValue marginLeft;
    /**
     * The last data key that updateValue computed, whether or not it was empty.
     */
    private String currentBinding;
    protected DimensionValue marginRight;
    /**
     * Set when the parent has a binding or is itself indexed. Once true, parseProperties never
     * turns it off again.
     */
    protected boolean bindingActive;
    protected DimensionValue marginTop;
    /**
     * Turning it on also turns it on for every ancestor up to the root.
     */
    protected boolean visibilityTracked;
    protected DimensionValue marginBottom;
    protected boolean debugMode;
    /**
     * Only parsed when there is no backImage, so an element with an image keeps whatever value it
     * had before.
     */
    protected GradientParser backgroundDrawable;
    protected String actionParam;
    protected GradientParser foreColor;
    protected String value;
    protected String backImage;
    protected boolean shadow;
    protected String style;
    /**
     * Stored as a string because applyBorder parses it with Float.parseFloat. A missing key gives
     * "10".
     */
    protected String elevation;
    /**
     * Holds one of the values returned by parseHorizontalGravity. applyLayoutParams ORs it with
     * verticalGravity into the layout params.
     */
    protected int horizontalGravity;
    private String selectedElementName;
    protected int verticalGravity;
    protected UiElement selectedElement;
    protected ColorValue textColor;
    protected boolean oneTimeContent;
    protected DimensionValue textSize;
    protected boolean loggedOutRequired;
    protected boolean loggedOutAllowed;
    protected DimensionValue borderSize;
    protected boolean locationRequired;
    protected DimensionValue borderRadius;
    protected boolean required;
    protected ColorValue borderColor;
    /**
     * Null unless the definition has a "format" key.
     */
    protected FormatSource format = null;
    /**
     * Element-owned lists start empty. parseActions may replace them with lists from the JSON or
     * with the parent's own list objects.
     */
    private List actions = new ArrayList<>();
    private List deepLinkActions = new ArrayList<>();
    private List loadActions = new ArrayList<>();
    private List swipeActions = new ArrayList<>();
    private List swipeLeftActions = new ArrayList<>();
    private List swipeRightActions = new ArrayList<>();
    private List swipeUpActions = new ArrayList<>();
    private List swipeDownActions = new ArrayList<>();
    protected List changeActions = new ArrayList<>();
    protected List focusActions = new ArrayList<>();
    protected List lostFocusActions = new ArrayList<>();
    protected List keyActions = new ArrayList<>();
    protected List visibleActions = new ArrayList<>();
    /**
     * When empty, a "Tap" lookup falls through to the nearest ancestor.
     */
    protected String analyticsTag = "";
    protected String resolvedAnalyticsTag = "";
    /**
     * The root takes this from the settings in loadDefaultFont, and children take their parent's
     * value in parseText.
     */
    protected String textFont = "OPENSANS-REGULAR";
    private Fragment fragment = null;
    /**
     * -1 means no size has been recorded yet. Both -1 and 0 make getWidth and getHeight fall back
     * to the view's measured size.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Makes the VISIBLE actions fire at most once. detachView, onReady and onFailed clear it so
     * the actions can fire again.
     */
    private boolean visibilityReported = false;
    /**
     * Written by setCurrentIndex, which also copies the value into the definition.
     */
    private int currentIndex = -1;
    /**
     * Filled by buildMergedParameters. resolveStaticContent uses it to replace StaticParameters
     * tokens.
     */
    protected JsonData mergedParameters;
    /**
     * The live definition. resolveStaticContent, prefixBinding, rebindReferences,
     * createFromReference and the setters all change or replace it.
     */
    protected JsonData definition;
    protected String name;
    /**
     * Snapshot that reset parses again. reload refreshes it, and later edits to definition do not
     * reach it.
     */
    private JsonData originalDefinition;
    /**
     * Taken from the static counter. Together with the root's name it forms the key of this
     * element's saved state.
     */
    public Integer instanceId;
    /**
     * Built as the parent's unique name, a dash and this name: a child "Title" of an element named
     * "X-Card" gets "X-Card-Title".
     */
    private String uniqueName;
    /**
     * Set by a container through setViewKey. getViewKey prefers it to the binding.
     */
    private String viewKey;

    /**
     * The order matters. setParent must run first because parseStaticParameters reads the parent's
     * parameters. buildMergedParameters must run before resolveStaticContent because
     * StaticParameters tokens are filled from mergedParameters.
     */
    public UiElement(JsonData json, UiElement parent)
    {
        // Sets parent and root. For a root this also loads the default font.
        setParent(parent);
        parseStaticParameters(json);
        // Passes the field's current value back to itself. buildMergedParameters already stores
        // the result in the field.
        mergedParameters = buildMergedParameters();
        // resolveStaticContent changes the argument in place and returns it, so definition is the
        // very object the caller passed in.
        name = (definition = resolveStaticContent(json)).getString("name");
        // Copies through the text form so later edits to definition leave the snapshot unchanged.
        originalDefinition = new JsonData(definition.toString());
        instanceId = nextInstanceId();
        // Runs after the id is taken and the copy is made, so the parse steps see the resolved
        // definition.
        parseDefinition(definition);
        // For a root, parent is this element itself, so its own name is used on both sides of the
        // dash.
        uniqueName = this.parent.uniqueName + "-" + name;
    }

    /**
     * Post-increment: the first element gets 0, the next 1, and so on. The static counter is
     * shared by every element.
     */
    private static int nextInstanceId() {
        return instanceCounter++;
    }

    /**
     * Numbering restarts at 0. Elements built afterwards can get the same ids as earlier ones, and
     * so the same saved-state keys under the same root name.
     */
    public static void resetInstanceCounter(String s) {
        instanceCounter = 0;
    }

    /**
     * Returns null when the key is empty or nothing is saved for the prefix and index. A null
     * prefix counts as "".
     */
    public static String getCachedValue(String prefix, int index, String key) {
        if (prefix == null) {
            prefix = "";
        }
        if (key != null && key.length() != 0) {
            // The int index is boxed to Integer for getCachedState, where a negative index gives
            // null.
            JsonData state = getCachedState(prefix, index);
            if (state == null) {
                return null;
            }
            return state.getString(key);
        }
        return null;
    }

    /**
     * The key is the prefix, a colon and the index, so prefix "Home" and index 12 give "Home:12". A
     * negative index returns null, and a null prefix counts as "".
     */
    public static JsonData getCachedState(String prefix, Integer index) {
        if (prefix == null) {
            prefix = "";
        }
        if (index < 0) {
            return null;
        }
        ensureStateCache();
        return (JsonData) stateCache.get(prefix + ":" + index.toString());
    }

    /**
     * Turns border size and radius into pixels with the given height as the toPixels argument. It
     * rounds the view and its holder, then adds the border and the optional shadow.
     */
    private void applyBorder(int height, View view) {
        // The outline follows the background, so setClipToOutline further down clips the content
        // to the rounded shape.
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        int strokeWidth = borderSize.toPixels(height);
        int cornerRadius = borderRadius.toPixels(height);
        // The holder receives the radius even when no border is drawn.
        TouchHandler holder = viewHolder;
        if (holder != null) {
            holder.setCornerRadius(cornerRadius);
        }
        GradientDrawable border = new GradientDrawable();
        // Color 0 is a transparent fill, so only the stroke is visible.
        border.setColor(0);
        border.setStroke(strokeWidth, borderColor.getValue().intValue());
        border.setCornerRadius(cornerRadius);
        // A size of zero skips the border layers, clipping and foreground. The shadow step below
        // still runs.
        if (borderSize.getValue() > 0.0F) {
            Drawable background = view.getBackground();
            // An existing background stays underneath the border in a two-layer LayerDrawable.
            // Without one, the border becomes the whole background.
            if (background != null) {
                Drawable[] layers = new Drawable[2];
                layers[0] = background;
                layers[1] = border;
                view.setBackground(new LayerDrawable(layers));
            } else {
                view.setBackground(border);
            }
            // This is the background the view had before the LayerDrawable replaced it, rounded to
            // match the border.
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setCornerRadius(cornerRadius);
            } else if (background instanceof RoundedBitmapDrawable) {
                ((RoundedBitmapDrawable) background).setCornerRadius(cornerRadius);
            }
            // The border also becomes the foreground, so it is drawn over the view's content as
            // well as behind it.
            view.setForeground(border);
            view.setClipToOutline(true);
        }
        // The elevation string must parse as a float. For example, "abc" would make
        // Float.parseFloat throw a NumberFormatException.
        if (shadow) {
            CcmdActivity currentActivity = getActivity();
            float density = currentActivity.getResources().getDisplayMetrics().density;
            // Elevation is a number string scaled by screen density, plus 0.5. For example, "10"
            // at density 2.75 gives 28.0.
            view.setElevation(Float.parseFloat(elevation) * density + 0.5F);
        }
    }

    /**
     * The two missing cases differ: missing state returns null, while a missing key in existing
     * state returns 0 through optInt.
     */
    public static Integer getCachedInt(String prefix, int index, String key) {
        if (prefix == null) {
            prefix = "";
        }
        if (key != null && key.length() != 0) {
            JsonData state = getCachedState(prefix, index);
            if (state == null) {
                return null;
            }
            return state.optInt(key, 0);
        }
        return null;
    }

    /**
     * The type is upper-cased before the switch, so "label" and "Label" both give an
     * AsyncTextBlock. An unknown type is reported and gives null.
     */
    public static UiElement create(JsonData json, UiElement parent) {
        // A JSON without "type" would make toUpperCase run on whatever getString returns for a
        // missing key.
        String type = json.getString("type").toUpperCase();
        switch (type) {
            case "CONTAINERHORIZONTAL":
                return new AppEntryView(json, parent);
            case "CONTAINERVERTICAL":
                return new ActionButton(json, parent);
            case "CONTAINEROVERLAY":
                return new ScrollPageLayout(json, parent);
            case "CONTAINERTAB":
                return new TabsWidget(json, parent);
            case "MAP":
                return new MapElement(json, parent);
            case "LABEL":
                return new AsyncTextBlock(json, parent);
            case "IMAGE":
                return new ImageElement(json, parent);
            case "INPUTTEXT":
                return new TextInputField(json, parent);
            case "DATEPICKER":
                return new DatePickerElement(json, parent);
            case "BUTTON":
                return new RippleButtonElement(json, parent);
            case "TOGGLE":
                return new SwitchInput(json, parent);
            case "WEB":
                return new Distance(json, parent);
            case "CONTAINERPUNCHES":
                return new PunchesComponent(json, parent);
            case "SPLITVIEW":
                return new SplitPaneView(json, parent);
            case "CONTAINERPROGRESS":
                return new ProgressWidget(json, parent);
            case "REFERENCE":
                // Passes a copy, because createFromReference removes keys from the object it
                // receives.
                return createFromReference(new JsonData(json.toString()), parent);
            case "DYNAMICREFERENCE":
                return new ReferenceElement(json, parent);
            default:
                // Callers must handle null both here and from the REFERENCE case.
                ErrorLog.report("Invalid Type :" + type + "  name" + json.getString("name"));
                return null;
        }
    }

    /**
     * Refuses a null or empty prefix, since that would match every key. Matching is textual, so
     * "Home" also clears "HomeDetail:3". Entries are removed through the iterator to avoid
     * ConcurrentModificationException.
     */
    public static boolean clearCachedStates(String prefix) {
        // A prefix of "Home" matches keys such as "Home:0" and "Home:12".
        if (prefix != null && prefix.length() != 0) {
            ensureStateCache();
            Iterator iterator = stateCache.entrySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) ((Map.Entry) iterator.next()).getKey();
                if (key.startsWith(prefix)) {
                    iterator.remove();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true even when nothing was stored under the key. It returns false only for a
     * negative index.
     */
    public static boolean removeCachedState(String prefix, Integer index) {
        if (prefix == null) {
            prefix = "";
        }
        // The index is unboxed here, so a null Integer would throw.
        if (index.intValue() < 0) {
            return false;
        }
        ensureStateCache();
        stateCache.remove(prefix + ":" + index.toString());
        return true;
    }

    /**
     * Only called for a root. Children reach this font through parseText, which uses the parent's
     * textFont as its default.
     */
    private void loadDefaultFont() {
        // When there are no settings, the field keeps its initializer, "OPENSANS-REGULAR".
        JsonData config = ViewUtils2.getSettings(null);
        if (config != null) {
            textFont = config.optString("textFont", "OPENSANS-REGULAR");
        }
    }

    /**
     * Reads the saved state, sets one key and stores the state again. It creates an empty state
     * when none exists.
     */
    public static void putCachedValue(String prefix, Integer index, String key, String value) {
        if (prefix == null) {
            prefix = "";
        }
        if (index.intValue() < 0) {
            return;
        }
        if (key != null && key.length() != 0) {
            // Returns the stored object itself. putString then changes the cached state directly,
            // before putCachedState stores it again.
            JsonData state = getCachedState(prefix, index);
            if (state == null) {
                state = new JsonData();
            }
            state.putString(key, value);
            putCachedState(prefix, index, state);
        }
    }

    /**
     * Swaps a "reference" node for the definition it names and builds that instead. When the
     * reference text is not available yet, it queues the node with ContentManager and returns
     * null.
     */
    private static UiElement createFromReference(JsonData json, UiElement parent) {
        String reference = json.getString("reference");
        String original = json.toString();
        // With no "reference" key the method does nothing and returns null.
        if (!TextUtils.isEmpty(reference)) {
            String content = TextResolver.loadReference(reference, null);
            if (!TextUtils.isEmpty(content)) {
                JsonData resolved = new JsonData(content);
                // "reference" and "type" are removed first so that they are not merged into the
                // resolved definition. The resolved type then picks the subclass.
                json.remove("reference");
                json.remove("type");
                resolved.merge(json);
                // Put the resolved element into the parent's definition in place of the reference
                JsonData parentDefinition = parent.getDefinition();
                // Text replacement of the reference's original JSON inside the parent's definition
                // text. If that exact text is not found, the parent's definition stays the same.
                parent.definition = new JsonData(parentDefinition.toString().replace(original, resolved.toString()));
                // An empty object here means the same to parseStaticParameters as a missing key:
                // the element shares its parent's parameters.
                if (!resolved.has("staticParameters")) {
                    resolved.putObject("staticParameters", new JsonData("{}"));
                }
                // Goes through create again, so a resolved definition that is itself a reference
                // is resolved once more.
                return create(resolved, parent);
            }
            // The pending build records the root, or the parent when no root is set.
            UiElement root = parent.getRoot();
            if (root != null) {
                ContentManager.getInstance().putPendingBuild(json, parent, root);
            } else {
                ContentManager.getInstance().putPendingBuild(json, parent, parent);
            }
        }
        return null;
    }

    /**
     * A null parent marks a root: parent and root both point to the element itself.
     */
    private void setParent(UiElement parent) {
        if (parent == null) {
            this.parent = this;
            root = this;
            loadDefaultFont();
        } else {
            this.parent = parent;
            // The child inherits the parent's root, so the whole tree shares one root.
            root = parent.root;
        }
    }

    /**
     * Stores the given object itself. Later changes to that JsonData show up in the cache.
     */
    public static boolean putCachedState(String prefix, Integer index, JsonData state) {
        if (prefix == null) {
            prefix = "";
        }
        if (index.intValue() < 0) {
            return false;
        }
        if (state == null) {
            return false;
        }
        ensureStateCache();
        stateCache.put(prefix + ":" + index.toString(), state);
        return true;
    }

    /**
     * Works in place on the object it returns. The quick text check skips JSON with neither token,
     * and the check is case-sensitive.
     */
    private JsonData resolveStaticContent(JsonData json) {
        if (!json.toString().contains("StaticContent") && !json.toString().contains("StaticParameters")) {
            return json;
        }
        // Only top-level keys are visited. "children" is skipped, so each child resolves its own
        // tokens when it is constructed.
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (!key.equalsIgnoreCase("children")) {
                // Each value is read as text so that object and array values can be searched for
                // tokens too.
                String text = json.getString(key);
                if (text.contains("StaticContent")) {
                    String content = TextResolver.resolveStaticContent(text);
                    if (!TextUtils.isEmpty(content)) {
                        // The first character picks the stored kind: "{" becomes an object, "[" an
                        // array and anything else a plain string.
                        if (content.startsWith("{")) {
                            json.putObject(key, new JsonData(content));
                        } else if (content.startsWith("[")) {
                            json.putArray(key, content);
                        } else {
                            json.putString(key, content);
                        }
                    } else {
                        // Empty content registers this element with ContentManager under its name,
                        // together with its parent.
                        ContentManager.getInstance().putProperty(json.getString("name"), this, parent);
                    }
                }
                // Runs only once mergedParameters exists. The constructor builds it before the
                // first call.
                if (text.contains("StaticParameters") && mergedParameters != null) {
                    // Uses the key's original text, so it does not see a value the StaticContent
                    // step above just stored.
                    String content = TextResolver.replaceTokens("|~ StaticParameters.", text, mergedParameters);
                    // Tokens left over after the parameters are filled are resolved next, with a
                    // null source.
                    if (content.contains("StaticContent")) {
                        content = TextResolver.replaceTokens("|~ StaticContent.", content, null);
                        if (!TextUtils.isEmpty(content)) {
                            if (content.startsWith("{")) {
                                json.putObject(key, new JsonData(content));
                            } else if (content.startsWith("[")) {
                                json.putArray(key, content);
                            } else {
                                json.putString(key, content);
                            }
                        } else {
                            ContentManager.getInstance().putProperty(json.getString("name"), this, parent);
                        }
                    }
                    if (!TextUtils.isEmpty(content)) {
                        if (content.startsWith("{")) {
                            json.putObject(key, new JsonData(content));
                        } else if (content.startsWith("[")) {
                            json.putArray(key, content);
                        } else {
                            json.putString(key, content);
                        }
                    }
                }
            }
        }
        return json;
    }

    private void parseBorder(JsonData json) {
        borderSize = json.getDimension("borderSize", "0m");
        borderRadius = json.getDimension("borderRadius", "0m");
        borderColor = json.getColor("borderColor", "Transparent");
    }

    /**
     * Keys that are missing keep the fields' previous values when the definition is parsed again.
     * Only value and debugMode are always reassigned.
     */
    private void parseProperties(JsonData json) {
        // A missing "value" becomes "", never null.
        if (json.has("value")) {
            value = json.getString("value");
        } else {
            value = "";
        }
        debugMode = json.optBoolean("debugMode", false);
        if (json.has("binding")) {
            setBinding(json.getString("binding"));
        }
        // parseLayout runs later in parseDefinition and setProperties and reassigns selected, so
        // its value wins.
        if (json.has("selected")) {
            selected = Boolean.parseBoolean(json.getString("selected"));
        }
        // For a root, getParent() is the root itself. Because setBinding has already run above, a
        // root with a binding marks itself as indexed.
        if (getParent().hasBinding() || getParent().isIndexed()) {
            bindingActive = true;
        }
        if (json.has("analyticsTag")) {
            analyticsTag = json.getString("analyticsTag");
        }
        if (json.has("boundedActionParam")) {
            actionParam = json.getString("boundedActionParam");
        }
        if (json.has("format")) {
            format = new FormatSource(json.getString("format"));
        }
        if (json.has("style")) {
            style = json.getString("style");
        }
        if (json.has("oneTimeContent")) {
            oneTimeContent = json.getBoolean("oneTimeContent");
        }
        if (json.has("locationRequired")) {
            locationRequired = json.getBoolean("locationRequired");
        }
        if (json.has("loggedOutAllowed")) {
            loggedOutAllowed = json.getBoolean("loggedOutAllowed");
        }
        if (json.has("loggedOutRequired")) {
            loggedOutRequired = json.getBoolean("loggedOutRequired");
        }
        // Kept as written in the definition. create matches types without regard to case.
        if (json.has("type")) {
            type = json.getString("type");
        }
        if (json.has("selectedElement")) {
            selectedElementName = json.getString("selectedElement");
        }
        // An empty string leaves autoSelect as it was. Any other text that is not "true" sets it
        // to false.
        if (json.has("autoSelect")) {
            String text = json.getString("autoSelect");
            if (!TextUtils.isEmpty(text)) {
                autoSelect = Boolean.parseBoolean(text);
            }
        }
        if (json.has("required")) {
            required = json.getBoolean("required");
        }
    }

    /**
     * A height of 0 means the view is not measured yet. The listener removes itself on the first
     * layout change, so the border is applied once.
     */
    private void applyBorderWhenMeasured(int height, View view) {
        // Once measured, the border is applied at once with the given height.
        if (height == 0) {
            // Not measured yet: apply the border after layout
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                        int oldRight, int oldBottom) {
                    // Removing the listener first means later layout passes do not stack more
                    // borders.
                    v.removeOnLayoutChangeListener(this);
                    int measuredHeight = v.getMeasuredHeight();
                    // Stores the height so that getHeight returns it.
                    setHeight(measuredHeight);
                    applyBorder(measuredHeight, v);
                }
            });
            return;
        }
        applyBorder(height, view);
    }

    /**
     * Own parameters are merged with the parent's. Without them, or with "{}", the element shares
     * the parent's object.
     */
    private void parseStaticParameters(JsonData json) {
        if (json.has("staticParameters") && !json.getString("staticParameters").equalsIgnoreCase("{}")) {
            // The object comes from the JSON itself, so merging changes the nested object inside
            // the definition too.
            JsonData parameters = staticParameters = json.getObject("staticParameters");
            UiElement parentElement = parent;
            if (parentElement != null) {
                JsonData parentParameters = parentElement.staticParameters;
                if (parentParameters != null) {
                    parameters.merge(parentParameters);
                }
            }
        } else {
            // For a root without parameters, parent is the element itself and the field is still
            // null, so it stays null.
            staticParameters = parent.staticParameters;
        }
    }

    /**
     * Requires the parent to be a ContainerView whenever "selectedElement" names an element that
     * is found, because of the cast below.
     */
    private void selectConfiguredElement() {
        if (!TextUtils.isEmpty(selectedElementName)) {
            // The lookup runs only once. Later parses reuse the element already found.
            if (selectedElement == null) {
                selectedElement = findElement(selectedElementName, null);
            }
            if (selectedElement != null) {
                ((ContainerView) getParent()).selectChild(selectedElement);
            }
        }
    }

    /**
     * Creates the map lazily on first use. Every static cache method calls it before touching the
     * map.
     */
    public static void ensureStateCache() {
        if (stateCache == null) {
            stateCache = new HashMap<>();
        }
    }

    public String getAttachedValue() {
        return attachedValue;
    }

    public boolean isContainer() {
        return this instanceof ContainerView;
    }

    /**
     * Fires the VISIBLE actions at most once per view. It needs a non-empty action list, an
     * attached view and a scroll view in which the view shows.
     */
    public void reportVisibleIfShown(ScrollView scrollView) {
        if (visibilityReported) {
            return;
        }
        // Returns here when no visibleActions were parsed, so elements without them never
        // dispatch.
        if (getActions("VISIBLE").isEmpty()) {
            return;
        }
        if (getViewHolder() == null) {
            return;
        }
        if (getViewHolder().getView() == null) {
            return;
        }
        // A null scroll view skips dispatch and leaves visibilityReported false, so a later scroll
        // can still fire.
        if (scrollView != null && isVisibleIn(scrollView)) {
            ActionHelper.dispatchEvent(this, "VISIBLE", activity, getViewHolder().getView());
            visibilityReported = true;
        }
    }

    /**
     * An empty resolvedBinding, set by prefixBinding, falls back to the raw binding.
     */
    public String getBinding() {
        if (TextUtils.isEmpty(resolvedBinding)) {
            return binding;
        }
        return resolvedBinding;
    }

    /**
     * Takes the first dotted part of the path: "offers.name" gives "offers". It checks the binding
     * and then the loadActions text for it as a plain substring, so "offer" also matches "offers".
     */
    public boolean dependsOn(String path) {
        String[] parts = path.split("\\.");
        // A quick rejection when the definition text never mentions the name at all.
        if (!getDefinition().toString().contains(parts[0])) {
            return false;
        }
        if (!TextUtils.isEmpty(getDefinition().getString("binding"))) {
            JsonData json = getDefinition();
            if (json.getString("binding").contains(parts[0])) {
                return true;
            }
        }
        JsonData json = getDefinition();
        if (json.getAsString("loadActions").contains(parts[0])) {
            return true;
        }
        return false;
    }

    /**
     * Reads the bound value again before rebinding, so the view shows current data. Every
     * visibility, selection and enable setter ends here.
     */
    public void refresh() {
        refreshValue();
        TouchHandler holder = viewHolder;
        if (holder != null) {
            holder.bindView();
        }
    }

    public CcmdActivity getActivity() {
        return activity;
    }

    /**
     * True only when the on-screen visible rectangle has the view's full width and height, so a
     * view clipped on any side returns false.
     */
    public boolean isFullyVisible() {
        if (getViewHolder() == null) {
            return false;
        }
        if (getViewHolder().getView() == null) {
            return false;
        }
        Rect rect = new Rect();
        TouchHandler holder = getViewHolder();
        return holder.getView().getGlobalVisibleRect(rect) && getViewHolder().getView().getHeight() == rect.height()
                && getViewHolder().getView().getWidth() == rect.width();
    }

    public TouchHandler getViewHolder() {
        return viewHolder;
    }

    /**
     * Sends the "View" analytics event only while the whole view is on screen.
     */
    public void reportViewIfFullyVisible() {
        if (isFullyVisible()) {
            reportView();
        }
    }

    public String getCurrentBinding() {
        return currentBinding;
    }

    /**
     * The result comes from getLocalVisibleRect, which is true when any part of the view is
     * visible.
     */
    public boolean isVisibleIn(ScrollView scrollView) {
        if (getViewHolder() == null) {
            return false;
        }
        if (getViewHolder().getView() == null) {
            return false;
        }
        Rect rect = new Rect();
        scrollView.getHitRect(rect);
        if (getViewHolder().getView().getLocalVisibleRect(rect)) {
            return true;
        }
        return false;
    }

    public JsonData getDefinition() {
        return definition;
    }

    // Checks whether any |~ ... ~| expression in the text mentions the token
    protected boolean containsToken(String token, String text) {
        // Finds the first "|~" and the first "~|" in the text.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        if (!text.contains("|~")) {
            return false;
        }
        if (!text.contains("~|")) {
            return false;
        }
        // An empty expression, or a closing mark before the opening one, ends the search with
        // false.
        if (text.indexOf("|~") + 2 < text.indexOf("~|")) {
            String expression = text.substring(text.indexOf("|~") + 2, text.indexOf("~|"));
            if (expression.contains(token)) {
                return true;
            }
            // Removes every copy of the checked expression and recurses. With "|~a.b~|
            // |~offers[selected]~|" and token "offers", the second call finds it.
            return containsToken(token, text.replace("|~" + expression + "~|", ""));
        }
        return false;
    }

    /**
     * The visibility field must already be set, which parseLayout does during construction.
     */
    public JsonData getState() {
        JsonData state = new JsonData();
        state.putString("name", name);
        state.putString("value", value);
        List list = actions;
        if (list != null) {
            state.putList("actions", list);
        }
        List list1 = loadActions;
        if (list1 != null) {
            state.putList("loadActions", list1);
        }
        state.putString("visibility", visibility.toString());
        state.putString("keyPress", getProperty("keyPress"));
        return state;
    }

    /**
     * Key names are compared without regard to case. getProperty, however, reads the exact key.
     */
    boolean hasProperty(String key) {
        JsonData json = definition;
        if (json == null) {
            return false;
        }
        Iterator iterator = json.keys();
        while (iterator.hasNext()) {
            if (((String) iterator.next()).equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the single-object form of an event's action. Events that have only a list form, such
     * as CHANGE, give null.
     */
    public JsonData getAction(String event) {
        switch (event.toUpperCase()) {
            case "CLICK":
                return clickAction;
            case "LOAD":
                return loadAction;
            case "SWIPE":
                return swipeAction;
            case "SWIPEUP":
                return swipeUpAction;
            case "SWIPEDOWN":
                return swipeDownAction;
            case "SWIPELEFT":
                return swipeLeftAction;
            case "SWIPERIGHT":
                return swipeRightAction;
            case "DEEPLINK":
                return deepLinkAction;
            default:
                return null;
        }
    }

    /**
     * Compares only this element's name, without regard to case. The visited set is not used here.
     */
    public UiElement findByName(String name, HashSet visited) {
        if (getName().equalsIgnoreCase(name)) {
            return this;
        }
        return null;
    }

    /**
     * Returns the child fragment manager of the nearest ancestor, from the parent up to just below
     * the root, that has both a view holder and a fragment. Otherwise it returns the activity's
     * manager.
     */
    public FragmentManager getFragmentManager() {
        CcmdActivity currentActivity = getActivity();
        if (currentActivity == null) {
            return null;
        }
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        UiElement rootElement = getRoot();
        // For the root, getParent() is the root itself, so the loop body never runs.
        for (UiElement element = getParent(); rootElement.getName() != element.getName(); element = element.getParent()) {
            if (element.getViewHolder() != null && element.getFragment() != null) {
                return element.getFragment().getChildFragmentManager();
            }
        }
        return fragmentManager;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * With path "offers.title", returns true when the binding contains both "offers" and
     * "[selected]", or when loadActions has |~ ~| expressions that mention "offers" and
     * "[selected]".
     */
    public boolean isSelectionDependent(String path) {
        String[] parts = path.split("\\.");
        return !TextUtils.isEmpty(getBinding()) && getBinding().contains(parts[0]) && getBinding().contains("[selected]")
                || containsToken(parts[0], getDefinition().getString("loadActions"))
                        && containsToken("[selected]", getDefinition().getString("loadActions"));
    }

    /**
     * "Title.value" reads the "value" property if this element is named Title, and "Title" returns
     * the whole definition text. Paths with three or more parts return "".
     */
    public String getPropertyValue(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String property;
        if (path.contains(".")) {
            String[] parts = path.split("\\.");
            // "Title." splits to just ["Title"], so it returns the whole definition. ".value"
            // gives an empty element name, which skips the name check and lets any element answer.
            if (parts.length == 2) {
                String elementName = parts[0];
                property = parts[1];
                path = elementName;
            } else {
                if (parts.length != 1) {
                    return "";
                }
                path = parts[0];
                property = "";
            }
        } else {
            property = "";
        }
        if (!TextUtils.isEmpty(path) && !getName().equalsIgnoreCase(path)) {
            return "";
        }
        // An empty property means the caller wants the whole definition as text.
        if (TextUtils.isEmpty(property)) {
            return getDefinition().toString();
        }
        if (hasProperty(property)) {
            return getProperty(property);
        }
        return "";
    }

    /**
     * Counts only click and swipe actions, in list or single-object form. Load, deep-link, change,
     * focus, key and visible actions are not included.
     */
    public boolean hasActions() {
        return actions.size() > 0 || swipeActions.size() > 0 || swipeLeftActions.size() > 0 || swipeUpActions.size() > 0
                || swipeRightActions.size() > 0 || swipeDownActions.size() > 0 || clickAction != null
                || swipeAction != null || swipeUpAction != null || swipeDownAction != null || swipeLeftAction != null
                || swipeRightAction != null;
    }

    /**
     * Renders the element chosen through "selectedElement". It returns null when none is selected.
     */
    public View buildSelectedView(CcmdActivity activity, JsonData json) {
        UiElement selectedElement = this.selectedElement;
        if (selectedElement != null) {
            return selectedElement.render(activity, json);
        }
        return null;
    }

    public boolean isVisible() {
        return visibility.isVisible();
    }

    public abstract View render(CcmdActivity activity, JsonData json);

    /**
     * Loads the image into the current holder, which is null until attachView finds a tagged view.
     */
    protected void loadBackImage() {
        if (!TextUtils.isEmpty(backImage)) {
            ImageLoader.getInstance().loadInto(backImage, viewHolder);
        }
    }

    /**
     * A stored height other than 0 or -1 wins. Otherwise it returns the view's measured height,
     * and without a view the stored value, which may be -1.
     */
    public int getHeight() {
        if (getViewHolder() == null) {
            return height;
        }
        if (getViewHolder().getView() == null) {
            return height;
        }
        int measured = height;
        if (measured != 0 && measured != -1) {
            return measured;
        }
        return getViewHolder().getView().getMeasuredHeight();
    }

    /**
     * Any event name other than "Tap" reads resolvedAnalyticsTag, so this sends nothing until
     * resolveAnalyticsTag has produced a non-empty tag.
     */
    public void reportView() {
        if (TextUtils.isEmpty(getAnalyticsTag("View"))) {
            return;
        }
        AnalyticsTracker.Companion.getInstance().trackEvent("View", this);
    }

    /**
     * Follows the same rules as getHeight, using width.
     */
    public int getWidth() {
        if (getViewHolder() == null) {
            return width;
        }
        if (getViewHolder().getView() == null) {
            return width;
        }
        int measured = width;
        if (measured != 0 && measured != -1) {
            return measured;
        }
        return getViewHolder().getView().getMeasuredWidth();
    }

    /**
     * Binding "offers.name" with prefix "Row3_" gives "Row3_offers.name". Every "offers" in the
     * definition text that follows a quote or a space becomes "Row3_offers".
     */
    public void prefixBinding(String prefix) {
        if (binding != null) {
            resolvedBinding = prefix + binding;
            String baseName = binding.split("\\.")[0];
            String prefixedName = prefix + baseName;
            String text = definition.toString().replace("\"" + baseName, "\"" + prefixedName);
            // Only mentions that follow a quote or a space are rewritten. "|~offers" is left alone
            // because "~" comes before it.
            text = text.replace(" " + baseName, " " + prefixedName);
            definition = new JsonData(text);
        }
    }

    public Fragment getFragment() {
        return fragment;
    }

    /**
     * An empty tag leaves resolvedAnalyticsTag as it was, which starts as "".
     */
    public void resolveAnalyticsTag() {
        if (TextUtils.isEmpty(analyticsTag)) {
            return;
        }
        // Tags with no "${" or "|~" marker are used as written, without going through
        // TextResolver.
        if (!analyticsTag.contains("${") && !analyticsTag.contains("|~")) {
            resolvedAnalyticsTag = analyticsTag;
        } else {
            resolvedAnalyticsTag = TextResolver.resolveText(analyticsTag, null);
        }
    }

    public DimensionValue getHeightSize() {
        return heightSize;
    }

    /**
     * Binding "offers" with no stored selection stores the text "offers[selected]:0", so the first
     * item counts as selected.
     */
    protected void initAutoSelect() {
        if (autoSelect) {
            DataManager dataManager = DataManager.getInstance();
            if (dataManager.getValue(getBinding() + "[selected]").length() == 0) {
                VariableStore.getInstance().parseAndStore(getBinding() + "[selected]:0");
            }
        }
    }

    /**
     * Returns Android Gravity flags: 5 is RIGHT, 1 is CENTER_HORIZONTAL and 3 is LEFT. Unknown
     * text is reported and treated as "MIN".
     */
    protected int parseHorizontalGravity(String alignment) {
        switch (alignment.toUpperCase()) {
            case "MAX":
                return 5;
            case "MID":
                return 1;
            case "MIN":
                return 3;
            default:
                ErrorLog.report("Invalid Alignment : " + alignment);
                return 3;
        }
    }

    /**
     * Resolves tokens again on the current definition and takes a new instance id. State saved
     * under the old id is no longer found by clearState or by lookups with the new id.
     */
    public void reload() {
        definition = resolveStaticContent(definition);
        name = definition.getString("name");
        originalDefinition = new JsonData(definition.toString());
        instanceId = nextInstanceId();
        parseDefinition(definition);
    }

    public int getInstanceId() {
        return instanceId;
    }

    /**
     * Indexed elements read from the key built by joining their binding prefix and binding. An
     * empty key leaves value unchanged.
     */
    public void updateValue() {
        String key;
        if (isIndexed()) {
            key = BindingUtils.combine(getBindingPrefix(), getBinding());
        } else {
            key = getBinding();
        }
        currentBinding = key;
        if (!TextUtils.isEmpty(key)) {
            value = DataManager.getInstance().getValue(key);
            // Copies the value into the definition as well, so getProperty("value") and getState
            // see it.
            definition.putString("value", value);
        }
    }

    public List getLoadActions() {
        return loadActions;
    }

    /**
     * Passes the arguments to the holder only when a view is attached. runActions routes here.
     */
    public void update(JsonData args) {
        TouchHandler holder = viewHolder;
        if (holder != null && holder.getView() != null) {
            viewHolder.load(args);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * A null options object keeps the saved state, an options object without "withPreviousState"
     * clears it, and "true" keeps it. In every case the view is detached and the original
     * definition parsed again.
     */
    public void reset(JsonData options) {
        if (options != null && (!options.has("withPreviousState")
                || !options.getString("withPreviousState").equalsIgnoreCase("true"))) {
            clearState();
        }
        detachView();
        // Only the fields are rebuilt from the snapshot. The definition field keeps any edits made
        // since construction.
        parseDefinition(getOriginalDefinition());
    }

    public JsonData getOriginalDefinition() {
        return originalDefinition;
    }

    /**
     * An empty hook that onDefined calls.
     */
    public void onDataReceived(JsonData json) {}

    public UiElement getParent() {
        return parent;
    }

    public void select() {
        setSelected(true);
    }

    public String getBindingPrefix() {
        return bindingPrefix;
    }

    public void setAttachedValue(String attachedValue) {
        this.attachedValue = attachedValue;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    /**
     * Called when data for the path is ready. It reacts only when isLoadTriggered says the element
     * depends on the selected item under that path.
     */
    @Override
    public void onReady(String path) {
        if (getViewHolder() == null) {
            return;
        }
        if (isLoadTriggered(path)) {
            // Indexed elements are reloaded by their parent container, using the instance id,
            // instead of running their own actions.
            if (bindingActive) {
                reloadInParent();
                return;
            }
            // Cleared so the VISIBLE actions can fire again for the refreshed content.
            visibilityReported = false;
            Activity currentActivity = activity;
            if (currentActivity != null) {
                // runActions works on the view, so it goes through runOnUiThread. A null activity
                // skips it.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonData args = new JsonData();
                        args.putBoolean("isFirstTimePageLoad", true);
                        UiElement.this.runActions(args);
                    }
                });
            }
        }
    }

    public void setActivity(CcmdActivity activity) {
        this.activity = activity;
    }

    /**
     * Works like onReady, but checks the path with matchesBinding and has no reload-through-parent
     * branch.
     */
    @Override
    public void onFailed(String path) {
        if (getViewHolder() == null) {
            return;
        }
        if (matchesBinding(path)) {
            visibilityReported = false;
            Activity currentActivity = activity;
            if (currentActivity != null) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonData args = new JsonData();
                        args.putBoolean("isFirstTimePageLoad", true);
                        UiElement.this.runActions(args);
                    }
                });
            }
        }
    }

    /**
     * Reads the exact key from the live definition. It returns "" for an empty key or a missing
     * definition.
     */
    public String getProperty(String key) {
        if (definition == null) {
            return "";
        }
        if (key != null && key.length() != 0) {
            return definition.getString(key);
        }
        return "";
    }

    /**
     * Goes through setProperties, so the "currentIndex" key is written, the definition is parsed
     * again and the view is refreshed.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        String[] keys = new String[1];
        keys[0] = "currentIndex";
        String[] values = new String[1];
        values[0] = "" + index;
        setProperties(keys, values);
    }

    public UiElement getRoot() {
        return root;
    }

    /**
     * Uses the given view when its tag equals the name without regard to case. Otherwise it uses
     * the first descendant whose tag equals the name exactly. If neither exists, the previous
     * holder stays.
     */
    public void attachView(View view) {
        if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase(name)) {
            viewHolder = new TouchHandler(view, this);
        } else {
            View taggedView = view.findViewWithTag(name);
            if (taggedView != null) {
                viewHolder = new TouchHandler(taggedView, this);
            }
        }
    }

    /**
     * Merges the static parameters into the same object on every call, so repeated calls add to
     * it. It returns null when there are no static parameters.
     */
    public JsonData buildMergedParameters() {
        if (staticParameters != null) {
            if (mergedParameters == null) {
                mergedParameters = new JsonData("{}");
            }
            mergedParameters.merge(staticParameters);
            return mergedParameters;
        }
        return null;
    }

    /**
     * Writes "enabled" into the definition as "true" or "false" so that a later parse keeps it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        setProperty("enabled", Boolean.toString(this.enabled));
        refresh();
    }

    /**
     * Background and text style are applied at once. Work that needs the size waits for the first
     * pre-draw.
     */
    protected void applyStyle(final View view) {
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        applyBackground(view);
        applyTextStyle(view, getActivity());
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so the measured work below runs only once.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                int measuredHeight = view.getMeasuredHeight();
                int measuredWidth = view.getMeasuredWidth();
                setWidth(measuredWidth);
                setHeight(measuredHeight);
                if (view.getBackground() instanceof GradientDrawable) {
                    GradientDrawable drawable = (GradientDrawable) view.getBackground();
                    // The gradient radius is half the smaller side: a 300 by 120 view gives 60.
                    drawable.setGradientRadius(Math.min(measuredHeight, measuredWidth) / 2);
                }
                applyBorderWhenMeasured(measuredHeight, view);
                applyTextSize(measuredWidth, view, getActivity());
                // Returning true lets the current draw go ahead.
                return true;
            }
        });
    }

    public String getType() {
        return type;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * At least one of the three params must be non-null, because percentage margins and sizes are
     * written into its percent info. If several are given, the last one sets both the params and
     * the info.
     */
    public void applyLayoutParams(PercentConstraintParams frameParams, PercentLinearLayout.LayoutParams linearParams,
            PagingViewPager.PagingLayoutParams containerParams, View view) {
        // Margins are converted with 0 as the toPixels argument. Percentage margins are also
        // written as fractions below.
        int left = marginLeft.toPixels(0);
        int top = marginTop.toPixels(0);
        int right = marginRight.toPixels(0);
        int bottom = marginBottom.toPixels(0);
        ViewGroup.LayoutParams params = null;
        PercentLayoutHelper.PercentLayoutInfo info;
        if (frameParams != null) {
            frameParams.setMargins(left, top, right, bottom);
            frameParams.gravity = verticalGravity | horizontalGravity;
            info = frameParams.getPercentLayoutInfo();
            params = frameParams;
        } else {
            info = null;
        }
        if (linearParams != null) {
            linearParams.setMargins(left, top, right, bottom);
            linearParams.gravity = verticalGravity | horizontalGravity;
            info = linearParams.getPercentLayoutInfo();
            params = linearParams;
        }
        // The container params get gravity and percentages but no pixel margins.
        if (containerParams != null) {
            containerParams.gravity = verticalGravity | horizontalGravity;
            info = containerParams.getPercentLayoutInfo();
            params = containerParams;
        }
        // Percent values become fractions: a margin of 25% is stored as 0.25.
        if (marginLeft.isPercentage()) {
            info.leftMarginPercent = marginLeft.getValue() / 100.0F;
        }
        if (marginTop.isPercentage()) {
            info.topMarginPercent = marginTop.getValue() / 100.0F;
        }
        if (marginRight.isPercentage()) {
            info.rightMarginPercent = marginRight.getValue() / 100.0F;
        }
        if (marginBottom.isPercentage()) {
            info.bottomMarginPercent = marginBottom.getValue() / 100.0F;
        }
        // Zero percentage sizes are skipped, because applyLayout gives size 0 the WRAP_CONTENT
        // value instead.
        if (heightSize.isPercentage() && heightSize.getValue() != 0.0F) {
            info.heightPercent = heightSize.getValue() / 100.0F;
        }
        if (widthSize.isPercentage() && widthSize.getValue() != 0.0F) {
            info.widthPercent = widthSize.getValue() / 100.0F;
        }
        view.setLayoutParams(params);
    }

    public String getValue() {
        return value;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public abstract void onBind();

    /**
     * Returns Android Gravity flags: 80 is BOTTOM, 16 is CENTER_VERTICAL and 48 is TOP. Unknown
     * text is reported and treated as "MIN".
     */
    protected int parseVerticalGravity(String alignment) {
        switch (alignment.toUpperCase()) {
            case "MAX":
                return 80;
            case "MID":
                return 16;
            case "MIN":
                return 48;
            default:
                ErrorLog.report("Invalid Alignment : " + alignment);
                return 48;
        }
    }

    /**
     * Acts only on a TextView. Unit 0 is TypedValue.COMPLEX_UNIT_PX, so sizes are set in pixels.
     */
    protected void applyTextSize(int width, View view, CcmdActivity activity) {
        if (view instanceof TextView) {
            // Sizes that are not percentages are converted with 0 as the reference and set at
            // once.
            if (textSize.getUnit() != DimensionValue.Unit.PERCENTAGE) {
                ((TextView) view).setTextSize(0, textSize.toPixels(Integer.valueOf(0)));
                return;
            }
            // This listener does not remove itself, so a percentage text size is set again on
            // every layout change and follows the width.
            if (width == 0) {
                // Percentage sizes need the measured width
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                            int oldTop, int oldRight, int oldBottom) {
                        int measuredWidth = v.getMeasuredWidth();
                        UiElement.this.setWidth(measuredWidth);
                        ((TextView) v).setTextSize(0, UiElement.this.textSize.toPixels(measuredWidth));
                    }
                });
                return;
            }
            ((TextView) view).setTextSize(0, textSize.toPixels(Integer.valueOf(width)));
        }
    }

    public DimensionValue getWidthSize() {
        return widthSize;
    }

    /**
     * Looks the font up in upper case and falls back to "OPENSANS-REGULAR" when the name is not
     * loaded. Any exception is ignored and the typeface stays unchanged.
     */
    protected void applyTextStyle(View view, CcmdActivity activity) {
        if (view instanceof TextView) {
            ColorValue color = this.textColor;
            if (color != null) {
                ((TextView) view).setTextColor(color.getValue().intValue());
            }
            try {
                Map fonts = FontLoader.fontsByName;
                Typeface defaultTypeface = (Typeface) fonts.get("OPENSANS-REGULAR");
                Typeface typeface = fonts.get(textFont.toUpperCase()) != null
                        ? (Typeface) fonts.get(textFont.toUpperCase())
                        : defaultTypeface;
                ((TextView) view).setTypeface(typeface, 0);
            } catch (Exception e) {}
        }
    }

    /**
     * Clears visibilityReported too, so a newly attached view can fire its VISIBLE actions again.
     */
    public void detachView() {
        viewHolder = null;
        visibilityReported = false;
    }

    public boolean isGroup() {
        return isContainer();
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public boolean hasBinding() {
        return !TextUtils.isEmpty(getBinding());
    }

    /**
     * The root stops the climb, because its parent is the root itself.
     */
    public void setVisibilityTracked(boolean visibilityTracked) {
        this.visibilityTracked = visibilityTracked;
        if (this != getRoot()) {
            getParent().setVisibilityTracked(visibilityTracked);
        }
    }

    public boolean isIndexed() {
        return bindingActive;
    }

    /**
     * Tags the view, sets enabled state and visibility, then builds layout params. A size value of
     * 0 becomes -2, which is WRAP_CONTENT.
     */
    protected void applyLayout(View view) {
        tagView(view);
        view.setEnabled(enabled);
        ElementViewUtils.instance.applyVisibility(this, view);
        int heightPixels = heightSize.toPixels(0);
        int widthPixels = widthSize.toPixels(0);
        UiElement parentElement = parent;
        // Children of a ScrollPageLayout or MapElement get PercentConstraintParams, unless the
        // parent is the element itself, as for a root. All others get pager or linear params.
        if (!(parentElement instanceof ScrollPageLayout) && !(parentElement instanceof MapElement)
                || parentElement == this) {
            // The choice between pager and linear params depends on the Android parent of the
            // view, not on the parent element.
            if (view.getParent() instanceof PagingViewPager) {
                PagingViewPager.PagingLayoutParams params = new PagingViewPager.PagingLayoutParams(
                        widthSize.getValue() == 0.0F ? -2 : widthPixels, heightSize.getValue() == 0.0F ? -2 : heightPixels,
                        minWidth, minHeight, maxWidth, maxHeight);
                applyLayoutParams(null, null, params, view);
            } else {
                PercentLinearLayout.LayoutParams params = new PercentLinearLayout.LayoutParams(
                        widthSize.getValue() == 0.0F ? -2 : widthPixels, heightSize.getValue() == 0.0F ? -2 : heightPixels,
                        minWidth, minHeight, maxWidth, maxHeight);
                applyLayoutParams(null, params, null, view);
            }
        } else {
            PercentConstraintParams params = new PercentConstraintParams(
                    widthSize.getValue() == 0.0F ? -2 : widthPixels, heightSize.getValue() == 0.0F ? -2 : heightPixels,
                    minWidth, minHeight, maxWidth, maxHeight);
            applyLayoutParams(params, null, null, view);
        }
    }

    /**
     * The key is the root's name plus this instance id, the same key the state cache uses.
     */
    public boolean clearState() {
        return removeCachedState(root.name, instanceId);
    }

    public boolean isVisibilityTracked() {
        return visibilityTracked;
    }

    /**
     * Does nothing when the parent is not a ContainerView.
     */
    public void reloadInParent() {
        if (getParent().isContainer()) {
            ((ContainerView) getParent()).reloadChild(getInstanceId());
        }
    }

    public void release() {}

    /**
     * The next parseLayout replaces this visibility with the definition's "visibility" value.
     */
    public void hide() {
        visibility = new ViewState(false);
        refresh();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void collapse() {
        visibility = new ViewState("collapsed");
        refresh();
    }

    /**
     * Despite its name, this sets the binding prefix. The analytics tag is left alone.
     */
    public void setAnalyticsTag(String bindingPrefix) {
        this.bindingPrefix = bindingPrefix;
    }

    public void deselect() {
        setSelected(false);
    }

    // Elements without their own actions inherit the parent's
    protected void parseActions(JsonData json) {
        // An inherited list is the parent's own list object, not a copy.
        if (json.has("actions")) {
            if (json.isArray("actions")) {
                actions = json.getList("actions");
            } else {
                clickAction = json.getObject("actions");
            }
        } else {
            // Only click and the swipe kinds are inherited. Load, deep-link, change, focus, key
            // and visible actions are not.
            actions = parent.actions;
            clickAction = parent.clickAction;
        }
        if (json.has("swipeActions")) {
            if (json.isArray("swipeActions")) {
                swipeActions = json.getList("swipeActions");
            } else {
                swipeAction = json.getObject("swipeActions");
            }
        } else {
            swipeActions = parent.swipeActions;
            swipeAction = parent.swipeAction;
        }
        if (json.has("swipeLeftActions")) {
            if (json.isArray("swipeLeftActions")) {
                swipeLeftActions = json.getList("swipeLeftActions");
            } else {
                swipeLeftAction = json.getObject("swipeLeftActions");
            }
        } else {
            swipeLeftActions = parent.swipeLeftActions;
            swipeLeftAction = parent.swipeLeftAction;
        }
        if (json.has("swipeRightActions")) {
            if (json.isArray("swipeRightActions")) {
                swipeRightActions = json.getList("swipeRightActions");
            } else {
                swipeRightAction = json.getObject("swipeRightActions");
            }
        } else {
            swipeRightActions = parent.swipeRightActions;
            swipeRightAction = parent.swipeRightAction;
        }
        if (json.has("swipeUpActions")) {
            if (json.isArray("swipeUpActions")) {
                swipeUpActions = json.getList("swipeUpActions");
            } else {
                swipeUpAction = json.getObject("swipeUpActions");
            }
        } else {
            swipeUpActions = parent.swipeUpActions;
            swipeUpAction = parent.swipeUpAction;
        }
        if (json.has("swipeDownActions")) {
            if (json.isArray("swipeDownActions")) {
                swipeDownActions = json.getList("swipeDownActions");
            } else {
                swipeDownAction = json.getObject("swipeDownActions");
            }
        } else {
            swipeDownActions = parent.swipeDownActions;
            swipeDownAction = parent.swipeDownAction;
        }
        if (json.has("loadActions")) {
            if (json.isArray("loadActions")) {
                // The previous list is emptied before the new one replaces it.
                loadActions.clear();
                loadActions = json.getList("loadActions");
            } else {
                loadAction = json.getObject("loadActions");
            }
        }
        if (json.has("deepLinkActions")) {
            if (json.isArray("deepLinkActions")) {
                deepLinkActions.clear();
                deepLinkActions = json.getList("deepLinkActions");
            } else {
                deepLinkAction = json.getObject("deepLinkActions");
            }
        }
        if (json.has("changeActions") && json.isArray("changeActions")) {
            changeActions.clear();
            changeActions = json.getList("changeActions");
        }
        if (json.has("focusActions") && json.isArray("focusActions")) {
            focusActions.clear();
            focusActions = json.getList("focusActions");
        }
        if (json.has("lostFocusActions") && json.isArray("lostFocusActions")) {
            lostFocusActions.clear();
            lostFocusActions = json.getList("lostFocusActions");
        }
        // keyActions and visibleActions are only checked for an array, with no has() test first.
        if (json.isArray("keyActions")) {
            keyActions.clear();
            keyActions = json.getList("keyActions");
        }
        if (json.isArray("visibleActions")) {
            visibleActions.clear();
            visibleActions = json.getList("visibleActions");
            // A visible-action list also marks every ancestor as tracked.
            setVisibilityTracked(true);
        }
    }

    protected void parseBackground(JsonData json) {
        // backColor is read only when backImage is empty.
        if (TextUtils.isEmpty(backImage = json.getString("backImage"))) {
            backgroundDrawable = json.getBackground("backColor");
        }
        if (json.has("foreColor")) {
            foreColor = json.getBackground("foreColor");
        }
        if (json.has("shadow")) {
            shadow = Boolean.parseBoolean(json.getString("shadow"));
        }
        // A present but non-numeric elevation is stored as written and parsed later in
        // applyBorder.
        if (json.has("elevation")) {
            elevation = json.optString("elevation", "10");
        } else {
            elevation = "10";
        }
    }

    /**
     * Changes only the definition. Fields and views follow when a parse step or refresh runs.
     */
    public void setProperty(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        definition.putString(key, value);
    }

    /**
     * Releases the holder's actions and detaches the view. Containers also run clearChildren,
     * while dispose calls destroyChildren instead.
     */
    public void destroy() {
        TouchHandler holder = viewHolder;
        if (holder != null) {
            holder.releaseActions();
        }
        if (isGroup()) {
            ((ContainerView) this).clearChildren();
        }
        detachView();
    }

    /**
     * Returns false without changes when keys and values differ in length. An empty key stops the
     * loop, but keys before it stay written.
     */
    public boolean setProperties(String[] keys, String[] values) {
        JsonData json = definition;
        if (json == null) {
            return false;
        }
        if (keys.length != values.length) {
            return false;
        }
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key == null || key.length() == 0) {
                return false;
            }
            // A null value becomes "" inside the caller's own array.
            if (values[i] == null) {
                values[i] = "";
            }
            definition.putString(keys[i], values[i]);
        }
        // Actions are not parsed again, so action keys set here do not take effect.
        parseProperties(definition);
        parseLayout(definition);
        readStyle(definition);
        parseText(definition);
        parseBorder(definition);
        // Refresh runs only after every key is written and parsed.
        refresh();
        return true;
    }

    public void disable() {
        setEnabled(false);
    }

    /**
     * Default text size "10m" and black text, with the parent's font unless "textFont" is set.
     */
    protected void parseText(JsonData json) {
        textSize = json.getDimension("textSize", "10m");
        textColor = json.getColor("textColor", "Black");
        UiElement parentElement = parent;
        // For a root, parent is the root itself, so the default is the font that loadDefaultFont
        // loaded.
        textFont = json.optString("textFont", parentElement != null ? parentElement.textFont : "OPENSANS-REGULAR");
    }

    /**
     * Writes "selected" into the definition so the next parse keeps it.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        setProperty("selected", Boolean.toString(this.selected));
        refresh();
    }

    /**
     * Creates a new drawable on each call, replacing any background the view had.
     */
    public void applyBackground(View view) {
        GradientParser background = this.backgroundDrawable;
        if (background != null) {
            view.setBackground(background.createDrawable());
        }
    }

    public void tagView(View view) {
        tagViewWithParam(view, null);
    }

    /**
     * Resets all layout fields from the definition. Missing keys give 0% margins, 100% sizes,
     * "MIN" alignment, enabled, not selected and "VISIBLE".
     */
    protected void parseLayout(JsonData json) {
        marginLeft = json.getDimension("marginL", "0%");
        marginTop = json.getDimension("marginT", "0%");
        marginRight = json.getDimension("marginR", "0%");
        marginBottom = json.getDimension("marginB", "0%");
        heightSize = json.getDimension("sizeV", "100%");
        widthSize = json.getDimension("sizeH", "100%");
        // A null default lets the min and max sizes stay unset when their keys are missing.
        maxHeight = json.getDimension("maxSizeV", null);
        maxWidth = json.getDimension("maxSizeH", null);
        minHeight = json.getDimension("minSizeV", null);
        minWidth = json.getDimension("minSizeH", null);
        horizontalGravity = parseHorizontalGravity(json.optString("alignH", "MIN"));
        verticalGravity = parseVerticalGravity(json.optString("alignV", "MIN"));
        selected = json.optBoolean("selected", false);
        enabled = Boolean.parseBoolean(json.optString("enabled", "true"));
        visibility = new ViewState(json.optString("visibility", "VISIBLE"));
    }

    /**
     * Also stores the instance id, the action parameter and the raw analytics tag under resource
     * ids.
     */
    public void tagViewWithParam(View view, String actionParam) {
        // attachView and findViewWithTag look for this plain name tag.
        view.setTag(name);
        view.setTag(com.quaridor.suteyoil.R.id.instance_tag, instanceId);
        view.setTag(com.quaridor.suteyoil.R.id.action_param_tag, actionParam);
        view.setTag(com.quaridor.suteyoil.R.id.analytics_tag, analyticsTag);
    }

    public void enable() {
        setEnabled(true);
    }

    /**
     * parseProperties runs first because it sets the binding and selectedElementName. Selection
     * runs last because it needs the parsed name and parent.
     */
    public void parseDefinition(JsonData json) {
        parseProperties(json);
        readActions(json);
        parseLayout(json);
        readStyle(json);
        parseText(json);
        parseBorder(json);
        selectConfiguredElement();
    }

    public void show() {
        visibility = new ViewState(true);
        refresh();
    }

    // Searches the enclosing containers, moving outwards, for an element with the given name
    public UiElement findElement(String name, HashSet visited) {
        // The visited set holds container names already searched, and it is shared through the
        // recursive calls.
        if (visited == null) {
            visited = new HashSet<>();
        }
        UiElement next = null;
        ContainerView container;
        // A container searches from itself. Any other element starts at its parent, or at the
        // parent of a MapElement parent when that is a container.
        if (this instanceof ContainerView) {
            container = (ContainerView) this;
        } else {
            UiElement parentElement = parent;
            if (parentElement != null && !parentElement.getName().equalsIgnoreCase(getName())
                    && !root.getName().equalsIgnoreCase(getName())) {
                UiElement candidate = parent;
                // Other parent kinds, and a root, give no starting container, so the search
                // returns null.
                if (candidate instanceof ContainerView || candidate instanceof MapElement) {
                    if (candidate instanceof MapElement && ((MapElement) candidate).parent instanceof ContainerView) {
                        container = (ContainerView) ((MapElement) candidate).parent;
                    } else {
                        container = (ContainerView) candidate;
                    }
                } else {
                    container = null;
                }
            } else {
                container = null;
            }
        }
        if (container == null) {
            return null;
        }
        UiElement found;
        // The container's own name is checked first, then its children through findChildByName.
        if (container.getName().equalsIgnoreCase(name)) {
            found = container;
        } else {
            found = null;
        }
        if (found == null) {
            found = container.findChildByName(name, visited);
        }
        visited.add(container.getName());
        if (found == null) {
            UiElement parentElement = parent;
            // When nothing is found, the search moves outward to the container's parent, or to its
            // grandparent when the parent is not a container.
            if (parentElement != null && !parentElement.getName().equalsIgnoreCase(getName())
                    && !root.getName().equalsIgnoreCase(getName()) && parent instanceof ContainerView) {
                UiElement containerParent = container.parent;
                if (containerParent instanceof ContainerView) {
                    next = (ContainerView) containerParent;
                } else {
                    UiElement grandParent = containerParent.parent;
                    if (grandParent instanceof ContainerView) {
                        next = (ContainerView) grandParent;
                    }
                }
            }
            if (next != null) {
                return next.findElement(name, visited);
            }
        }
        return found;
    }

    /**
     * Rebinds the view without reading the bound value again, unlike refresh.
     */
    public void redraw() {
        TouchHandler holder = viewHolder;
        if (holder != null) {
            holder.bindView();
        }
    }

    /**
     * Returns the list form for an event. VISIBLE returns visibleActions, and unknown names give
     * null.
     */
    public List getActions(String event) {
        switch (event.toUpperCase()) {
            case "CLICK":
                return actions;
            case "LOAD":
                return loadActions;
            case "SWIPE":
                return swipeActions;
            case "SWIPEUP":
                return swipeUpActions;
            case "SWIPEDOWN":
                return swipeDownActions;
            case "SWIPELEFT":
                return swipeLeftActions;
            case "SWIPERIGHT":
                return swipeRightActions;
            case "DEEPLINK":
                return deepLinkActions;
            case "CHANGE":
                return changeActions;
            case "ON_FOCUS":
                return focusActions;
            case "LOST_FOCUS":
                return lostFocusActions;
            case "KEYPRESS":
                return keyActions;
            case "VISIBLE":
                return visibleActions;
            default:
                return null;
        }
    }

    /**
     * Goes through setSelected, so the definition is updated and the view refreshed.
     */
    public void toggleSelected() {
        setSelected(!isSelected());
    }

    // Tap events without an own tag use the nearest ancestor's tag
    public String getAnalyticsTag(String event) {
        // Other events return only this element's resolved tag, even when it is empty. The climb
        // ends at the root.
        if ("Tap".equalsIgnoreCase(event) && TextUtils.isEmpty(analyticsTag)) {
            if (getRoot() == this) {
                return resolvedAnalyticsTag;
            }
            return getParent().getAnalyticsTag(event);
        }
        return resolvedAnalyticsTag;
    }

    /**
     * Checks whether the VISIBLE actions should fire after each scroll.
     */
    public void onScrolled(ScrollView scrollView) {
        reportVisibleIfShown(scrollView);
    }

    /**
     * The data key of this element: the key a container gave it, such as "tabs[2]" for the third
     * tab of a list, or else its binding.
     */
    public String getViewKey() {
        // Falls back to getBinding, which prefers a resolved binding.
        return TextUtils.isEmpty(viewKey) ? getBinding() : viewKey;
    }

    /**
     * The key also becomes the binding prefix of this element and, for containers, of its
     * children.
     */
    public void setViewKey(String viewKey) {
        // The same key is stored as the binding prefix.
        this.viewKey = viewKey;
        setAnalyticsTag(viewKey);
    }

    /**
     * Points the binding, and every mention of its list in the definition text (children
     * included), at another list: with binding "offers.name", list "Home_Tabs_Filtered_" gives
     * "Home_Tabs_Filtered_.name".
     */
    public void rebindReferences(String list) {
        // Only text after a quote or a space is rewritten, the same rule prefixBinding uses.
        if (binding != null) {
            String baseName = binding.split("\\.")[0];
            String text = definition.toString().replace("\"" + baseName, "\"" + list);
            definition = new JsonData(text.replace(" " + baseName, " " + list));
            binding = list + binding.substring(baseName.length());
            // Cleared so getBinding returns the new binding rather than an earlier prefixed one.
            resolvedBinding = null;
        }
    }

    // Data handed down by a container before its content is rendered again
    public void refreshData(JsonData json) {}

    /**
     * A null options object keeps the saved state.
     */
    public void reset() {
        reset(null);
    }

    // A page is reset with the data it is shown with, which says whether its state is kept
    public void putPendingData(JsonData options) {
        // The options decide whether saved state is cleared, as in reset.
        reset(options);
    }

    // Other names callers use for the members above
    public JsonData getSnapshot() { return getDefinition(); }

    public JsonData getData() { return getDefinition(); }

    public JsonData getJsonData() { return getDefinition(); }

    public UiElement getPage() { return getRoot(); }

    public UiElement getParent2() { return getParent(); }

    /**
     * The same as putCachedValue: a negative index or an empty key stores nothing.
     */
    public static void addTempBinding(String prefix, Integer index, String key, String value) { putCachedValue(prefix, index, key, value); }

    public void putValue(String key, String value) { setProperty(key, value); }

    public void attachPreDrawListener(View view) { applyStyle(view); }

    protected int parseHorizontalAlignment(String alignment) { return parseHorizontalGravity(alignment); }

    protected int parseVerticalAlignment(String alignment) { return parseVerticalGravity(alignment); }

    public void setShown() { show(); }

    public void setHidden() { hide(); }

    public void setGone() { collapse(); }

    public boolean isBindingActive() { return isIndexed(); }

    public void reportAnalytics() { reportView(); }

    public void attachViewHolder(View view) { attachView(view); }

    public String getNodeValue(String key) { return getProperty(key); }

    boolean hasNodeValue(String key) { return hasProperty(key); }

    public void resetViewHolder() { detachView(); }

    public static void resetInstanceIds(String s) { resetInstanceCounter(s); }

    public static Integer getCachedInteger(String prefix, int index, String key) { return getCachedInt(prefix, index, key); }

    public static UiElement createElement(JsonData json, UiElement parent) { return create(json, parent); }

    public static boolean removeCachedPrefix(String prefix) { return clearCachedStates(prefix); }

    public static void cacheNodeValue(String prefix, Integer index, String key, String value) { putCachedValue(prefix, index, key, value); }

    public void reportVisibility(ScrollView scrollView) { reportVisibleIfShown(scrollView); }

    public View createView(CcmdActivity activity, JsonData json) { return buildSelectedView(activity, json); }

    protected void applyBackImage() { loadBackImage(); }

    // The binding prefix of an element in a list row, such as "offers[3]"
    public String getAnalyticsTag() { return getBindingPrefix(); }

    /**
     * Reports visibility tracking, the flag set by visible actions.
     */
    public boolean isRefreshing() { return isVisibilityTracked(); }

    public void applyTags(View view) { tagView(view); }

    public void setTags(View view, String actionParam) { tagViewWithParam(view, actionParam); }

    // Overridable: MapElement, Distance and ProgressWidget add their own events
    public List getActionList(String event) { return getActions(event); }

    public JsonData toNode() { return getState(); }

    public String lookupValue(String path) { return getPropertyValue(path); }

    /**
     * onReady uses this check to decide whether to run actions.
     */
    public boolean isLoadTriggered(String path) { return isSelectionDependent(path); }

    public boolean matchesBinding(String path) { return dependsOn(path); }

    public void reportIfVisible() { reportViewIfFullyVisible(); }

    public void onScrolled2(ScrollView scrollView) { onScrolled(scrollView); }

    /**
     * refresh calls this before rebinding the view.
     */
    public void refreshValue() { updateValue(); }

    /**
     * Only loads the arguments into an attached view through update.
     */
    public void runActions(JsonData args) { update(args); }

    // A page's view is gone but its element stays cached for the next view: destroy() would empty it
    public void dispose() {
        // Releases and detaches like destroy, but calls destroyChildren for containers instead of
        // clearChildren.
        if (viewHolder != null) viewHolder.releaseActions();
        if (isGroup()) ((ContainerView) this).destroyChildren();
        detachView();
    }

    /**
     * Subject to setProperties' checks on key and value counts.
     */
    public boolean updateValues(String[] keys, String[] values) { return setProperties(keys, values); }

    protected void readStyle(JsonData json) { parseBackground(json); }

    protected void readActions(JsonData json) { parseActions(json); }

    public void onDefined(JsonData json) { onDataReceived(json); }

    /**
     * An empty release hook.
     */
    public void onDetach() { release(); }
}
