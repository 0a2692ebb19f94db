package com.quaridor.ccmd.data.content;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.auth.ApiClient;
import app.bridge.ModuleLoader;
import app.bridge.ModuleRegistry;
import app.credentials.CredentialsHolder;
import app.data.ConfigManager;
import app.data.ContentManager;
import app.data.DualCache;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.PageTracker;
import app.data.JsonData;
import app.data.VariableStore;
import app.format.ImageLoader;
import app.member.MemberRequests;
import app.datepicker.ActionHelper;
import app.datepicker.ActionRegistry;
import app.format.DimensionValue;
import app.format.StateCache;
import app.token.HttpRequest;
import app.ui.FontLoader;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.pdi.common.event.EventManager;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import sfmc.SfmcManager;
import stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of the start under Robolectric: Android's part in starting the program,
 * which Robolectric does not do by itself.
 * - The application: CcmdApplication.onCreate stops on a hidden string (DataManager.init reads an
 *   asset through reflection on hidden names), so the test runs on a plain Application; here a
 *   CcmdApplication is attached to its base context, its onCreate runs up to that stop, and the
 *   program's own steps after the stop are called in onCreate's order.
 * - The content job: Robolectric's JobScheduler keeps enqueued jobs but never runs them, so the
 *   work that CcmdActivity enqueues is recorded (RecordingJobScheduler) and handed to
 *   ContentRepoServiceKotlin on a worker thread, as JobIntentService does, while the main looper
 *   runs the callbacks that the fetch posts to it. The fetch stops in ApiClient.sendRequest on
 *   hidden invalid-token markers; the job goes on behind that point (runEnqueuedContentWork).
 * - The page: PageFragment.onResume runs a hidden environment check that throws; the page's
 *   view is built and shown by then.
 */
public final class StartHost {
    private StartHost() {
    }

    /**
     * What a new process starts without: the statics that an earlier test's start left behind (its
     * activity's receivers, the GOTO that its page's hidden stop left "running", its event tasks,
     * loaded modules, content jobs not run and the stored-data helper over its preferences).
     */
    private static void resetStatics() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setField(DataManager.getInstance(), "prefsHelper", null);
        RecordingJobScheduler.work.clear();
        ((Map<?, ?>) ReflectionHelpers.getField(StateCache.Companion.getInstance(), "entries")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(EventManager.class, "tasks")).clear();
        ModuleRegistry.registeredModules.clear();
        ModuleRegistry.permissionModules.clear();
        ModuleRegistry.onboardingModules.clear();
    }

    /** Returns what stopped CcmdApplication.onCreate (null if it ran through). */
    public static Throwable startApplication(StubServer server) throws InterruptedException {
        resetStatics();
        Application host = RuntimeEnvironment.getApplication();
        CcmdApplication app = new CcmdApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, host.getBaseContext()));
        RuntimeEnvironment.setApplicationSupplier(() -> app);
        RuntimeEnvironment.application = app;
        // The Branch SDK would open its session when an activity resumes (network, and an
        // optional install-referrer library this build lacks); SplashActivity opens it instead.
        io.branch.referral.Branch.expectDelayedSessionInitialization(true);
        Throwable stop = null;
        try {
            app.onCreate();
        } catch (Throwable t) {
            stop = t;
        }
        // CcmdApplication.onCreate's own steps after the stop (DataManager.init reading its
        // launch-actions asset), in its order; two of them (ConfigManager, DataLoader) stop on
        // hidden asset names in turn, and the two launched coroutines run here in place.
        step(() -> VariableStore.getInstance().checkEmpty());
        step(() -> DualCache.getInstance().clear());
        step(() -> DualCache.getInstance().resize("page", 1024));
        step(() -> DualCache.getInstance().resize("session", 2048));
        step(() -> MemberRequests.getInstance().initialize(app));
        step(() -> ImageLoader.getInstance().init(app));
        step(() -> ConfigManager.store.init(app, false));
        // Behind ConfigManager's own stop (config.xml is opened through hidden names): the
        // configuration it would have read, pointing the member API at the stand-in server.
        if (server != null) {
            Map<String, Object> configs = new LinkedHashMap<>();
            configs.put("Staging", new JsonData("{\"\":\"Staging\",\"configName\":\"Staging\",\"apiBaseUrl\":\"" + server.url(StubServer.API) + "\"}"));
            ConfigManager.setApplicationConfigs(configs);
        }
        step(() -> CredentialsHolder.getInstance().load());
        step(() -> DimensionValue.setDisplayMetrics(app.getResources().getDisplayMetrics()));
        step(() -> FontLoader.loadFonts(app));
        step(() -> ActionRegistry.getInstance().clear());
        step(() -> ContentManager.getInstance().init(app, app));
        step(() -> ExpressionEvaluator.initialize());
        step(() -> DataLoader.Companion.getInstance().initialize(app));
        step(() -> SfmcManager.Companion.initializeSfmc(app));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, next) -> ModuleLoader.Companion.initModules(app, next));
        return stop;
    }

    /**
     * DataManager.init on the test's application, the step of CcmdApplication.onCreate that the
     * data layer needs; it keeps the context, then stops reading its asset under hidden names.
     */
    public static void initDataManager() {
        step(() -> DataManager.getInstance().init(RuntimeEnvironment.getApplication()));
    }

    /** DataLoader.initialize, which keeps the context before the same stop. */
    public static void initDataLoader() {
        step(() -> DataLoader.Companion.getInstance().initialize(RuntimeEnvironment.getApplication()));
    }

    /**
     * The member API's part of the start, behind the stops on hidden names: the configuration
     * that config.xml would give (the API at the stand-in server), ApiClient and MemberRequests,
     * and DataLoader with the actions that it would have read from ApiActions.json, then its last
     * step.
     */
    public static void initMemberApi(StubServer server) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> configs = new LinkedHashMap<>();
        configs.put("Staging", new JsonData("{\"apiBaseUrl\":\"" + server.url(StubServer.API) + "\"}"));
        ConfigManager.setAppContext(app);
        ConfigManager.setApplicationConfigs(configs);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ConfigManager.getSelectedConfigIdKey(), "Staging").commit();
        initDataManager();
        ApiClient.getInstance().initialize(app);
        MemberRequests.getInstance().initialize(app);
        initDataLoader();
        JsonData actions = new JsonData(new String(Files.readAllBytes(Paths.get("src", "main", "assets", "ApiActions.json")), StandardCharsets.UTF_8));
        for (Iterator<?> names = actions.keys(); names.hasNext(); ) {
            String name = (String) names.next();
            ((Map<String, Object>) ReflectionHelpers.getStaticField(DataLoader.class, "apiActions")).put(name, actions.getObject(name));
        }
        PageTracker.Companion.getInstance().init(app);
    }

    /** What initMemberApi left in DataLoader's statics, which other tests' loads run without. */
    public static void endMemberApi() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DataLoader.class, "apiActions")).clear();
        ReflectionHelpers.setStaticField(DataLoader.class, "appContext", null);
    }

    /**
     * Takes the step (a dispatcher's load), then runs the main looper (Volley's answers) while the
     * load's job waits for them, until the named event (a load's last, "<ACTION>SUCCESS") fires.
     */
    public static void await(String event, Runnable step) throws InterruptedException {
        awaitAll(step, event);
    }

    /** As await, until each of the named events has fired, in whatever order the loads end. */
    public static void awaitAll(Runnable step, String... events) throws InterruptedException {
        AtomicInteger left = new AtomicInteger(events.length);
        for (String event : events) {
            EventManager.addEventTask(event, left::decrementAndGet);
        }
        step.run();
        for (long end = System.currentTimeMillis() + 10000; left.get() > 0 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The first view of the given type in a view tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void step(Runnable step) {
        try {
            step.run();
        } catch (Throwable stopped) {
            // a later step that stops on a hidden name of its own
        }
    }

    /** What a start gave: the activity, and where the start stopped on a hidden string. */
    public static final class Start {
        public CcmdActivity activity;
        /** Drives the activity's later lifecycle steps (pause and resume around another screen). */
        public ActivityController<CcmdActivity> controller;
        public Throwable applicationStop;
        public Throwable contentStop;
        public Throwable pageStop;
        public int contentJobs;
    }

    /**
     * Starts the application, then CcmdActivity with the content URL in "debugJsonSourceURL", and
     * runs the content fetch it enqueues.
     */
    public static Start boot(StubServer server) throws InterruptedException {
        return boot(server, new Intent());
    }

    /** As boot(server), launched with the given intent's data and extras (a deep link, ...). */
    public static Start boot(StubServer server, Intent launch) throws InterruptedException {
        Throwable applicationStop = startApplication(server);
        Start start = launch(server, launch);
        start.applicationStop = applicationStop;
        return start;
    }

    /**
     * The second half of boot, for an application started before (startApplication): CcmdActivity
     * with the given intent's data and extras, and the content fetch that it enqueues.
     */
    public static Start launch(StubServer server, Intent launch) throws InterruptedException {
        Start start = new Start();
        String contentUrl = server.url(StubServer.CONTENT);
        Intent intent = new Intent(launch).setClass(RuntimeEnvironment.getApplication(), CcmdActivity.class);
        intent.putExtra("debugJsonSourceURL", contentUrl);
        start.controller = Robolectric.buildActivity(CcmdActivity.class, intent).setup();
        start.activity = start.controller.get();
        start.contentJobs = RecordingJobScheduler.work.size();
        contentStop = null;
        try {
            runEnqueuedContentWork();
        } catch (RuntimeException stop) {
            // thrown out of the main looper by a step that the fetch set off
            start.pageStop = stop;
        }
        start.contentStop = contentStop;
        return start;
    }

    /** Runs the content work that was enqueued so far; returns how many jobs ran. */
    public static int runEnqueuedContentWork() throws InterruptedException {
        List<Intent> work = new ArrayList<>(RecordingJobScheduler.work);
        RecordingJobScheduler.work.clear();
        for (Intent intent : work) {
            ContentRepoServiceKotlin service = Robolectric.setupService(ContentRepoServiceKotlin.class);
            Throwable stop = offMainThread(() -> service.onHandleWork(intent));
            if (stop != null) {
                contentStop = stop;
                // ProjectDataFetcher's GET stops in ApiClient.sendRequest, which checks the answer
                // for hidden invalid-token markers. Behind that point: the same GET through
                // ApiClient's own no-auth path, the answer split as ProjectDataFetcher splits it,
                // and the service's own next step, loadApplication.
                HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
                request.setUrl(intent.getStringExtra("com.quaridor.ccmd.data.extra.REMOTE_URL"));
                request.putHeader("Content-Type", "application/json");
                String[] answer = new String[1];
                offMainThread(() -> answer[0] = ApiClient.getInstance().executeRequest(request));
                JsonData details = new JsonData(answer[0]).getObject("projectDetails");
                JsonData data = new JsonData();
                data.putData("projectData", details.getObject("projectContent"));
                data.putData("componentData", details.getObject("components"));
                JsonData launchData = new JsonData(intent.getStringExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA"));
                Throwable failed = offMainThread(() -> ReflectionHelpers.callInstanceMethod(service, "loadApplication",
                        ClassParameter.from(JsonData.class, data), ClassParameter.from(boolean.class, true),
                        ClassParameter.from(JsonData.class, launchData)));
                if (failed != null) {
                    throw new RuntimeException(failed);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return work.size();
    }

    /**
     * PageFragment.onResume stops on its hidden environment check before it marks the page's
     * GOTO action done; behind that point, its own next steps for the page shown, then the main
     * looper runs what they set off (the next queued action). Returns what stopped that in turn.
     */
    public static RuntimeException pageResumed(CcmdActivity activity) {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(com.quaridor.suteyoil.R.id.ccmd_page_root);
        StateCache.Companion.getInstance().put("GOTOINPROGRESS", "success");
        try {
            ActionHelper.updateActionStatus(new JsonData(page.getArguments().getString("goToActionData")), "success");
            DataManager.getInstance().enableEvents();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException stop) {
            return stop;
        }
        return null;
    }

    /** What stopped the content job (null if it ran through). */
    public static Throwable contentStop;

    /**
     * Runs the step on a worker thread, as the job's own thread, while the main looper runs what
     * the step posts to it (Volley's answers, broadcasts); returns what the step threw.
     */
    private static Throwable offMainThread(Runnable step) throws InterruptedException {
        Throwable[] thrown = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        return thrown[0];
    }

    /**
     * Robolectric's JobScheduler, keeping the work items' intents as well; robolectric.properties
     * names it for every test, as the scheduler a run first meets stays for the whole run.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }
}
