/*
 * Loads the content repository JSON in a background job and then rebuilds the app's content from
 * it. enqueueFetch packs the repo type, remote URL and launch data into an Intent, and
 * onHandleWork unpacks them. handleActionFetchContent gets the JSON from a local loader or a
 * remote fetcher, chosen by repo type, and falls back to AppDataLoader when the result is empty.
 * loadApplication then stores the JSON in the session cache, clears DualCache, queues the format,
 * style, image and code-mapping tasks, and has ContentManager rebuild elements before saving the
 * launch actions.
 */
package com.quaridor.ccmd.data.content

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.data.DataManager as CacheManager
import app.data.ContentManager
import app.data.JsonData
import app.data.DualCache
import app.ui.ImageCdnHelper
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.ccmd.data.tools.AppDataLoader
import com.pdi.common.event.EventManager

class ContentRepoServiceKotlin : JobIntentService() {

    /**
     * Stays null until onHandleWork runs, and getFromServer hands it to both loaders, so it must
     * be set before any fetch.
     */
    private var mContext: Context? = null
    @Suppress("PrivatePropertyName")
    private val TAG = ContentRepoServiceKotlin::class.java.simpleName

    companion object {

        private const val ACTION_FETCH_CONTENT = "com.quaridor.ccmd.data.action.FETCH_CONTENT"

        private const val EXTRA_REPO_TYPE = "com.quaridor.ccmd.data.extra.REPO_TYPE"
        private const val EXTRA_REMOTE_URL = "com.quaridor.ccmd.data.extra.REMOTE_URL"
        private const val EXTRA_LAUNCH_DATA = "com.quaridor.ccmd.data.extra.LAUNCH_DATA"

        /**
         * JobIntentService expects one fixed job id per service class, so every enqueueFetch call
         * uses this value.
         */
        private const val JOB_ID = 2002

        fun enqueueFetch(context: Context, repoType: String, remoteUrl: String, launchData: JsonData) {
            val intent = Intent()
            intent.action = ACTION_FETCH_CONTENT
            intent.putExtra(EXTRA_REPO_TYPE, repoType)
            intent.putExtra(EXTRA_REMOTE_URL, remoteUrl)
            // Launch data travels as its string form because an Intent extra cannot hold a
            // JsonData, and onHandleWork rebuilds it with JsonData(launchData).
            intent.putExtra(EXTRA_LAUNCH_DATA, launchData.toString())
            JobIntentService.enqueueWork(context, ContentRepoServiceKotlin::class.java, JOB_ID, intent)
        }
    }

    override fun onHandleWork(intent: Intent) {
        // Set before dispatching, because handleActionFetchContent returns early while mContext is
        // null.
        mContext = applicationContext

        val action = intent.getAction()
        if (ACTION_FETCH_CONTENT == action) {
            val repoType = intent.getStringExtra(EXTRA_REPO_TYPE)
            val remoteUrl = intent.getStringExtra(EXTRA_REMOTE_URL)
            val launchData = intent.getStringExtra(EXTRA_LAUNCH_DATA)

            // Work with no repo type or no URL is dropped without any fetch; launch data is not
            // checked and goes straight to JsonData.
            if (repoType != null && remoteUrl != null) {
                handleActionFetchContent(repoType, remoteUrl, JsonData(launchData))
            }
        }
    }

    /**
     * A repo type other than "RepoTypeLocal" or "RepoTypeRemote" yields an empty JsonData, which
     * the caller treats like an empty response.
     */
    private fun getFromServer(repoType: String, remoteUrl: String): JsonData {

        val resp: JsonData
        if (repoType == "RepoTypeLocal") {
            val loader = ProjectDataLoader()
            resp = loader.loadProjectData(mContext, null)
        } else if (repoType == "RepoTypeRemote") {
            val fetcher = ProjectDataFetcher()
            resp = fetcher.fetchProjectData(mContext, remoteUrl)
        } else {
            resp = JsonData()
        }
        return resp
    }

    private fun handleActionFetchContent(repoType: String, remoteUrl: String, launchData: JsonData) {

        if (mContext == null) return

        val app = application as CcmdApplication

        var resp = JsonData()

        // get content repository JSON
        // load from local or download from remote
        var reload: Boolean
        app.startTrace("FetchingContentJSON")
        resp = getFromServer(repoType, remoteUrl)
        // The reload flag comes from the response's "dataChanged" key; the fallback below replaces
        // it with true.
        reload = resp.getBoolean("dataChanged")

        // An empty result includes the unknown repo type case: for example, "RepoTypeOther" gives
        // an empty JsonData, so the locally bundled project data is loaded and reload becomes
        // true.
        if (resp.isEmpty) {
            // empty response: load the project data locally instead
            resp = AppDataLoader.loadProjectData(this.applicationContext)
            reload = true
        }
        app.stopTrace("FetchingContentJSON")
        app.startTrace("loadApplication")
        loadApplication(resp, reload, launchData)
    }

    private fun loadApplication(data: JsonData, dataChanged: Boolean, launchData: JsonData) {
        // save the JSON content for later reference
        val cm = CacheManager.getInstance()
        // Stored under "ContentRepoData" with "session" scope before any task or rebuild runs, so
        // the queued tasks can read this content.
        cm.put("ContentRepoData", data, "session")

        val dualCache = DualCache.getInstance()
        // Clears every cached entry before the new content is processed, so nothing cached from
        // earlier content remains after this load.
        dualCache.evictAll()

        val context = applicationContext

        ImageCdnHelper.initialize(context)

        // extract formats into global reference
        EventManager.addEventTask("AppFormats" + ContentManager.keySuffix, AppDataLoader.FormatsTask())

        // EXTRACT STYLES INTO GLOBAL REFERENCE
        EventManager.addEventTask("AppStyles" + ContentManager.keySuffix, AppDataLoader.StylesTask())

        // populate CDN cache from list
        EventManager.addEventTask("AppImageCDN" + ContentManager.keySuffix, AppDataLoader.ImageCacheTask(applicationContext))

        // LOAD CODE MAPPINGS
        EventManager.addEventTask("ExternalizedCode" + ContentManager.keySuffix, AppDataLoader.ExternalCodeTask())

        // Do Rebuild stuff
        val contentManager = ContentManager.getInstance()
        // Runs after all four tasks are queued; dataChanged and launchData are passed through
        // unchanged.
        contentManager.rebuildElements(data, dataChanged, launchData)

        // Called last, after the rebuild has used launchData.
        AppDataLoader.saveAppLaunchActions()
    }
}
