/*
 * Holds the process-wide map of built UI elements, keyed by page name, and rebuilds it from
 * project JSON. rebuildElements orders pages with collectPages and sorts them by name prefix with
 * classifyPage. It then loads configuration and has PageLoader build each group. Last, it drains
 * the pending-build and property-dereference maps that putPendingBuild and putProperty fill.
 * getElement and resolveText read the map, and getElement triggers a rebuild from cached project
 * data when the map is empty. The application must be set, by init or by getElement, before
 * broadcastFetchFinished or rebuildElements run, since both call through it.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiElement;
import com.pdi.common.event.EventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;

public class ContentManager {

    private static final String LOG_TAG = "j";

    /**
     * The holder class is only initialized on the first call here, so the singleton is created
     * lazily, and JVM class initialization makes that creation happen once.
     */
    public static ContentManager getInstance() {
        return InstanceHolder.instance;
    }

    private abstract static class InstanceHolder {
        public static final ContentManager instance = new ContentManager();
    }

    /**
     * Appended to an element name in getElement to form the event key to wait on, e.g. "Header"
     * becomes "HeaderAvailable".
     */
    public static String keySuffix = "Available";

    /**
     * Element name to UiElement, filled by PageLoader during rebuildElements and by loadElement.
     */
    public ConcurrentHashMap elements = new ConcurrentHashMap();
    /**
     * Counted down once a rebuild with a non-empty page list finishes; later count-downs leave it
     * at zero.
     */
    public CountDownLatch loadedLatch = new CountDownLatch(1);
    public ConcurrentHashMap pendingBuilds = new ConcurrentHashMap();
    public ConcurrentHashMap propertiesToDereference = new ConcurrentHashMap();
    private CcmdApplication application;
    private Context context;
    /**
     * Set for the duration of rebuildElements so that a getElement call arriving meanwhile does
     * not start a second rebuild.
     */
    private boolean rebuilding = false;

    /**
     * Returns the pages in build order. Without a "projectData" child, or when "componentData" is
     * missing or empty, it returns the JSON "children" list unchanged and ignores orderedPages.
     * Otherwise it appends to orderedPages and returns that list.
     */
    private List collectPages(List orderedPages, JsonData projectData) {

        JsonData projectDataChild = projectData.getObject("projectData");
        JsonData componentDataChild = projectData.getObject("componentData");

        List pages = null;

        if (projectDataChild == null) {
            pages = projectData.getDataList("children");
        } else {
            // If present, then we need to account for componentData object as this has
            // the pages for any components.

            if ((componentDataChild==null) || (componentDataChild.isEmpty())) {
                pages = projectDataChild.getDataList("children");
            } else {         // we have some components to deal with - we need to process componentData

                // Pages keyed by their "name" field, so entries can be picked out by name and
                // removed once placed.
                HashMap pageMap = projectDataChild.getDataMap("children", "name");
                JsonData commonComponents;

                // top-level app pages that are placed ahead of the common components

                List<String> topLevelCC = new ArrayList<>();

                topLevelCC.add("AppCertificates");
                topLevelCC.add("AppLaunchActions");
                topLevelCC.add("AppTheme");
                topLevelCC.add("AppImageCDN");
                topLevelCC.add("AppFormats");

                // We need to create a new CommonComponents which has all the components inside. If we have a CommonComponents key in the project Data
                // then we use it - otherwise we have to create one

                if (pageMap.containsKey("CommonComponents")) {
                    commonComponents = (JsonData)pageMap.get("CommonComponents");
                }
                else {
                    // Used when the project defines no CommonComponents page: a fresh vertical
                    // container under that name, so components still get a parent.
                    commonComponents = new JsonData("{\"type\":\"ContainerVertical\",\"name\":\"CommonComponents\"}");
                }

                // Create a new list for the children

                ArrayList after = new ArrayList();

                // collect everything up

                Iterator keys;
                keys = componentDataChild.keys();

                // Every componentData value becomes a child of the CommonComponents container,
                // replacing any children it already had.
                while(keys.hasNext()) {
                    String key = (String)keys.next();
                    after.add(componentDataChild.getObject(key));
                }

                assert commonComponents != null;

                commonComponents.putDataList("children", after);

                // The listed App pages that exist go first, in the order of topLevelCC, and are
                // removed from pageMap so the loop below does not add them twice.
                for (String name : topLevelCC) {
                    if (pageMap.containsKey(name)) {
                        orderedPages.add((JsonData)pageMap.get(name));
                        pageMap.remove(name);
                    }
                }

                // Now we add these common components

                orderedPages.add(commonComponents);

                // The remaining pages follow in the iteration order of the HashMap from
                // getDataMap, which is not their order in the JSON.
                for (Object obj : pageMap.entrySet()) {
                    Map.Entry entry = (Map.Entry)obj;
                    orderedPages.add((JsonData)entry.getValue());
                }

                return orderedPages;
            }
        }

        return pages;
    }

    /**
     * Sorts by name prefix. "AppConfiguration..." goes to settings and any other "App..." name to
     * configSettings. A "CommonComponents..." name goes to pages, and every other name goes to the
     * last set. A page with no name reads as empty and lands in the last set.
     */
    private static void classifyPage(Set settings, Set configSettings, Set pages,
                                     Set CommonComponents, JsonData page) {
        String name = page.getStringOrEmpty("name");
        if (name.startsWith("AppConfiguration")) {
            settings.add(page);
        } else {
            if (name.startsWith("App")) {
                configSettings.add(page);
            } else {
                if (name.startsWith("CommonComponents")) {
                    pages.add(page);
                } else {
                    CommonComponents.add(page);
                }
            }
        }
    }

    /**
     * Launches the named page with the current project data; called for each element already built
     * before the page groups are collected.
     */
    private static void forwardElement(JsonData JSON, Boolean projectDataChanged, JsonData extraParams, String name, UiElement element) {
        PageLoader.helper.launchPage(name, JSON, projectDataChanged, extraParams);
    }

    /**
     * Same launch as forwardElement, but called after pending builds and dereferences are drained
     * and the latch has been released.
     */
    private static void forwardElementFinal(JsonData JSON, Boolean projectDataChanged, JsonData extraParams, String name, UiElement element) {
        PageLoader.helper.launchPage(name, JSON, projectDataChanged, extraParams);
    }

    public void putProperty(String propertyName, UiElement property, UiElement context) {
        // Key is the owning element's unique name plus the property, e.g. "page1-title"; a second
        // put with the same pair replaces the first.
        String key = new StringBuilder().append(context.getUniqueName()).append("-").append(propertyName).toString();
        propertiesToDereference.put(key, property);
    }

    public void putPendingBuild(JsonData JSON, UiElement context, UiElement parentPage) {
        // Keyed like putProperty, with the JSON "name" standing in for the property name; a
        // duplicate key replaces the earlier pending entry.
        String key = new StringBuilder().append(context.getUniqueName()).append("-").append(JSON.getStringOrEmpty("name")).toString();
        pendingBuilds.put(key, new PageLoader.Companion.ElementEntry(JSON, context, parentPage));
    }

    public void broadcastFetchFinished(Boolean projectDataChanged, JsonData packet) {
        // With no packet there is nothing to send, so receivers get no broadcast at all.
        if (packet == null) {
            return;
        }
        Intent intent = new Intent("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED");
        intent.putExtra("projectDataChanged", projectDataChanged);
        intent.putExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA", packet.toString());
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
    }

    public void clearElements() {
        elements.clear();
    }

    /**
     * Group order matters. Settings and configSettings are built and launched before the other
     * pages, and configuration is loaded both before building and again after all dereferences.
     * The two while loops repeat until PageLoader empties the maps, since it may add new entries
     * while processing.
     */
    public void rebuildElements(JsonData projectData, Boolean projectDataChanged, JsonData extraParams) {
        rebuilding = true;
        application.startTrace("CreatingContentElements");
        clearElements();
        List orderedPages = new ArrayList();
        long startTime = System.currentTimeMillis();
        orderedPages = collectPages(orderedPages, projectData);
        long endTime = System.currentTimeMillis();
        Log.d(LOG_TAG, new StringBuilder().append("getOrderedPages took ").append(endTime - startTime).toString());
        // An empty page list still resets the trace and flag, but it returns before the latch is
        // counted down.
        if (orderedPages.isEmpty()) {
            application.stopTrace("CreatingContentElements");
            rebuilding = false;
            return;
        }
        long startTime2 = System.currentTimeMillis();
        Set settings = new HashSet();
        Set configSettings = new HashSet();
        Set pages = new HashSet();
        Set topLevelCC = new HashSet();
        orderedPages.forEach(page -> classifyPage(settings, configSettings, pages, topLevelCC, (JsonData)page));
        long endTime2 = System.currentTimeMillis();
        Log.d(LOG_TAG, new StringBuilder().append("split pages took ").append(endTime2 - startTime2).toString());
        // Configuration is loaded from the AppConfiguration pages before any element is built, so
        // building can use it.
        ConfigManager.loadConfigFromJson(new ArrayList(settings));
        startTime2 = System.currentTimeMillis();
        PageLoader.helper.collectPageElements(settings, elements, projectData, projectDataChanged, extraParams);
        PageLoader.helper.collectPageElements(configSettings, elements, projectData, projectDataChanged, extraParams);
        // At this point elements holds only the settings and App pages, so only those are launched
        // early.
        elements.forEach((BiConsumer<String, UiElement>) (name, element) -> forwardElement(projectData, projectDataChanged, extraParams, name, element));
        PageLoader.helper.collectPageElements(pages, elements, projectData, projectDataChanged, extraParams);
        PageLoader.helper.collectPageElements(topLevelCC, elements, projectData, projectDataChanged, extraParams);
        endTime2 = System.currentTimeMillis();
        Log.d(LOG_TAG, new StringBuilder().append("build pages took ").append(endTime2 - startTime2).toString());
        long startTimeRebuild = System.currentTimeMillis();
        while (!pendingBuilds.isEmpty()) {
            Log.d(LOG_TAG, new StringBuilder().append("Need to rebuild ").append(pendingBuilds.size()).append(" elements").toString());
            PageLoader.helper.attachElements(pendingBuilds, projectData, projectDataChanged, extraParams);
        }
        while (!propertiesToDereference.isEmpty()) {
            Log.d(LOG_TAG, new StringBuilder().append("Need to dereferenceProperties ").append(propertiesToDereference.size()).append(" elements").toString());
            PageLoader.helper.disposeElements(propertiesToDereference);
        }
        // Configuration is reloaded from the same settings pages after dereferencing, so it
        // reflects any properties resolved in place.
        ArrayList configDataList = new ArrayList(settings);     // a plain copy after property dereference
        ConfigManager.loadConfigFromJson(configDataList);
        long endTimeRebuild = System.currentTimeMillis();
        Log.d(LOG_TAG, new StringBuilder().append("rebuild pages took ").append(endTimeRebuild - startTimeRebuild).toString());
        // Released before the final launches, so threads waiting on the latch may proceed while
        // those launches run.
        loadedLatch.countDown();
        elements.forEach((BiConsumer<String, UiElement>) (key, element) -> forwardElementFinal(projectData, projectDataChanged, extraParams, key, element));
        long startTimeDeref = System.currentTimeMillis();
        long endTimeDeref = System.currentTimeMillis();
        Log.d(LOG_TAG, new StringBuilder().append("save dereferenced pages took ").append(endTimeDeref - startTimeDeref).toString());
        application.stopTrace("CreatingContentElements");
        rebuilding = false;
    }

    /**
     * Resolves a dotted reference under "Content" or "StaticContent" (any case). For
     * "Content.Header.title", valuePart is "Header.title" and goes to lookupValue. For
     * "Content.Header", valuePart equals the element name and the element's snapshot string is
     * returned. Every other input yields "".
     */
    public String resolveText(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String[] parts = value.split("\\.");
        if (parts.length < 2) {
            return "";
        }
        String contentRoot = parts[0];
        String elementName = parts[1];
        if (!"Content".equalsIgnoreCase(contentRoot) && !"StaticContent".equalsIgnoreCase(contentRoot)) {
            return "";
        }
        // hasElement is checked first so that a missing name returns "" here rather than
        // getElement registering a wait event for it.
        if (TextUtils.isEmpty(elementName) || !getInstance().hasElement(elementName)) {
            return "";
        }
        UiElement element = getElement(elementName, null, null);
        if (element == null) {
            return "";
        }
        String valuePart = value.replaceFirst(new StringBuilder().append(contentRoot).append(".").toString(), "");
        if (valuePart.contains(".")) {
            return element.lookupValue(valuePart);
        }
        if (valuePart.equalsIgnoreCase(elementName)) {
            return element.getSnapshot().toString();
        }
        return "";
    }

    /**
     * When the map is empty and cached project data exists, this rebuilds synchronously before
     * looking up the name. A missing name registers a DeepLinkEventTask under name plus keySuffix
     * and returns null, so callers must handle null.
     */
    public UiElement getElement(String name, JsonData eventData, CcmdActivity activity) {
        if (application == null) {
            // The application is only taken from the activity when init has not supplied one.
            application = (CcmdApplication)activity.getApplication();

        }
        if (elements.size() <= 0) {
            JsonData cachedContent = DataManager.getInstance().getProjectData(null);
            if ((cachedContent != null) && (!cachedContent.isEmpty())) {
                if (!rebuilding) {
                    rebuildElements(cachedContent, false, null);
                }
            }
        }
        if (elements.containsKey(name)) {
            return (UiElement)elements.get(name);
        }
        if (eventData == null) {
            // The event task is always given non-null data and an activity, falling back to an
            // empty JsonData and the shared CcmdActivity instance.
            eventData = new JsonData();
        }
        if (activity == null) {
            activity = CcmdActivity.instance;
        }
        EventManager.addEventTask(new StringBuilder().append(name).append(keySuffix).toString(), new DeepLinkEventTask(eventData, activity));
        return null;
    }

    public void init(Context context, CcmdApplication application) {
        // Drops any elements from an earlier session before storing the new context and
        // application.
        clearElements();
        this.context = context;
        this.application = application;
    }

    public boolean hasElement(String name) {
        return elements.containsKey(name);
    }

    public void loadElement(String pageName, JsonData JSON) {
        // The first element stored under a name is kept; later loads for that name, and JSON that
        // creates no element, leave the map unchanged.
        if (!elements.containsKey(pageName)) {
            UiElement element = UiElement.createElement(JSON, null);
            if (element != null) {
                elements.put(pageName, element);
            }
        }
    }
}
