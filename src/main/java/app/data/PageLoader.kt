/*
 * Turns JsonData descriptions into UiElement trees, attaches and disposes those elements, and
 * signals page launches. buildChildren and collectPageElements create elements from JSON lists.
 * Both use parallel jobs on Dispatchers.Default when a list has more than 100 entries, and run in
 * a loop otherwise. registerUniqueName keeps child names unique in a shared name-to-position map.
 * attachElements and disposeElements each empty a map as they go, either adding rebuilt elements
 * to container parents or reloading elements. launchPage decides whether to broadcast fetch
 * completion now or queue a LaunchEventTask on EventManager, then fires the page's own event key.
 */
package app.data

import com.quaridor.ccmd.data.tools.AppDataLoader.Companion as GuiObjectHelper
import com.quaridor.ccmd.ui.ContainerView as ContainerElement
import app.data.ContentManager as LaunchHandler
import com.quaridor.ccmd.ui.UiElement
import com.pdi.common.event.EventManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap

/**
 * Base class for loading UI pages.
 *
 * Its companion builds page and child elements, attaches rebuilt elements to their
 * containers, disposes elements and launches pages.
 */
abstract class PageLoader {
    companion object {
        /**
         * Exposes the companion object itself as a static field, so Java callers can reach these
         * methods through PageLoader.helper.
         */
        @JvmField val helper: Companion = this

        private val TAG = PageLoader::class.java.simpleName

        /**
         * Records name to position in mChildOrder. A name already present at another position gets pos appended and is
         * written back to the element, so two "row" children at positions 0 and 3 register as
         * "row" and "row3".
         */
        private fun registerUniqueName(mChildOrder: ConcurrentHashMap<String, Int>, pos: Int, element: JsonData) {
            // The lock makes the check and the put one atomic step; without it, two parallel jobs
            // in buildChildren could both find a name free and one registration would overwrite
            // the other.
            synchronized(mChildOrder) {
            var name = element.getStringOrEmpty("name")
            // A duplicate name gets the element's position appended
            if (mChildOrder.keys.contains(name) && mChildOrder[name] != pos) {
                name += pos
                element.putString("name", name)
            }

            mChildOrder[name!!] = pos
            }
        }

        /**
         * Holds what attachElements needs to build one element later: its JSON data and the parent
         * it is created under and added to.
         */
        class ElementEntry(
            private val elementData: JsonData,
            private val parentElement: UiElement,
            private val root: UiElement
        ) {
            /**
             * Builds a fresh element on every call, and returns null when UiElement.createElement
             * does.
             */
            fun createElement(): UiElement? {
                return UiElement.createElement(elementData, parentElement)
            }

            fun getParentElement(): UiElement {
                return parentElement
            }
        }

        /**
         * Appends the created children to childElements and skips any that come back null.
         * Positions in mChildOrder are indices into childrenDataList, so a skipped child leaves a
         * gap. With three entries where the middle one fails, childElements holds two elements
         * while the names map to 0 and 2.
         */
        fun buildChildren(
            childElements: MutableList<UiElement>,
            childrenDataList: List<JsonData>,
            mChildOrder: ConcurrentHashMap<String, Int>,
            parent: UiElement
        ) {
            runBlocking {
                // Large lists are built in parallel
                if (childrenDataList.size > 100) {
                    val listOfJobs = childrenDataList.mapIndexed { pos, element ->
                        async(Dispatchers.Default) {
                            registerUniqueName(mChildOrder, pos, element)
                            UiElement.createElement(element, parent)
                        }
                    }
                    runBlocking {
                        // awaitAll returns results in the order of listOfJobs, so childElements
                        // keeps the data order even though the jobs finish in any order.
                        childElements.addAll(listOfJobs.awaitAll().filterNotNull())
                    }
                } else {
                    for (pos in childrenDataList.indices) {
                        val element: JsonData = childrenDataList[pos]
                        registerUniqueName(mChildOrder, pos, element)
                        val elementObj: UiElement = UiElement.createElement(element, parent) ?: continue
                        childElements.add(elementObj)
                    }
                }
            }
        }

        /**
         * Only entries with a "children" key become page elements, stored under their name. If two
         * entries share a name, the later put wins; in the parallel branch, which one that is
         * depends on job completion order.
         */
        fun collectPageElements(
            pagesList: Set<JsonData>,
            mPageElementMap: ConcurrentHashMap<String, UiElement>,
            contentData: JsonData,
            fetch: Boolean,
            launchData: JsonData?
        ) {
            runBlocking {
                // Large sets are built in parallel
                if (pagesList.size > 100) {
                    val listOfJobs = pagesList.map {
                            async(Dispatchers.Default) {
                                if (it.hasKey("children")) {
                                    val templateName = it.getStringOrEmpty(
                                        "name",
                                    )

                                    // A null parent makes each page element a root.
                                    UiElement.createElement(it, null)?.let { tempView ->
                                        mPageElementMap.put(templateName!!, tempView)
                                    }
                                }
                            }
                        }
                    runBlocking {
                        listOfJobs.awaitAll()
                    }
                } else {
                    for (entryData in pagesList) {
                        if (!entryData.hasKey("children")
                        ) {
                            continue
                        }

                        val templateName = entryData.getStringOrEmpty(
                            "name",
                        )

                        UiElement.createElement(entryData, null)?.let { tempView ->
                            mPageElementMap.put(templateName!!, tempView)
                        }
                    }
                }
            }
        }

        /**
         * Example: pageName "home" with an empty launch path and default page "Home/main"
         * broadcasts at once, because the startsWith check ignores case. With launch path
         * "home/item", the deep link is stored on launchData. The broadcast then happens now if
         * the default page element exists. Otherwise it waits for that page's event, or for the
         * launch element's own event if that element is not known yet.
         */
        fun launchPage(
            pageName: String,
            contentData: JsonData,
            fetch: Boolean?,
            launchData: JsonData?
        ) {
            val projectData: JsonData? = contentData.getObject("projectData")
            // An empty JsonData stands in for a missing launchData, so getLaunchPath always
            // receives an object.
            val launchPath: String = GuiObjectHelper.getLaunchPath(launchData ?: JsonData())
            if (projectData != null) {
                val defaultPage: String = GuiObjectHelper.getDefaultPage(projectData)
                if (launchPath.isEmpty() && defaultPage.startsWith(pageName, true)) {
                    LaunchHandler.getInstance().broadcastFetchFinished(fetch, launchData)
                }
                if (launchPath.isNotEmpty() && launchPath.startsWith(pageName, true)) {
                    if (LaunchHandler.getInstance().hasElement(launchPath)) {
                        launchData!!.putString(
                            "launchDeepLinkUri", launchPath,
                        )
                        //if element exists on home page fetch it
                        if (LaunchHandler.getInstance().hasElement(defaultPage)) {
                            LaunchHandler.getInstance().broadcastFetchFinished(fetch, launchData)
                        } else {
                            //Wait for home page
                            EventManager.addEventTask(
                                defaultPage + LaunchHandler.keySuffix,
                                LaunchEventTask(fetch, launchData),
                            )
                        }
                    } else {
                        //If element does not exist, wait for it
                        EventManager.addEventTask(
                            launchPath + LaunchHandler.keySuffix,
                            LaunchEventTask(fetch, launchData),
                        )
                    }
                }
            }
            // Runs even without projectData, so tasks queued under this page's key are executed
            // whenever the page is launched.
            EventManager.executeEvent(pageName + LaunchHandler.keySuffix)
        }

        /**
         * Every entry is removed once processed, whether or not creation succeeded. An element
         * whose parent is not a container is created and then dropped.
         */
        fun attachElements(
            mElementsToRebuild: ConcurrentHashMap<String, ElementEntry>,
            contentData: JsonData,
            fetch: Boolean,
            launchData: JsonData?
        ) {
            runBlocking {
                val entryIterator: MutableIterator<Map.Entry<String, ElementEntry>> =
                    mElementsToRebuild.entries.iterator()

                // The ConcurrentHashMap iterator is weakly consistent: entries added during the
                // loop may or may not be visited, and it does not throw on concurrent change.
                entryIterator.forEachRemaining { pair ->
                    // Insert our kid into our parent
                    val elementEntry: ElementEntry = pair.value
                    val elem: UiElement? = elementEntry.createElement()
                    if (elem != null && elementEntry.getParentElement().isContainer()) {
                        (elementEntry.getParentElement() as ContainerElement).addChild(elem)
                    }
                    entryIterator.remove()
                }
            }
        }

        /**
         * Reloads every element and leaves the map empty, so a second call does nothing unless new
         * elements are added.
         */
        fun disposeElements(mElements: ConcurrentHashMap<String, UiElement>) {
            runBlocking {
                val entryIterator = mElements.entries.iterator()
                entryIterator.forEachRemaining { pair ->
                    val element: UiElement = pair.value
                    element.reload()
                    entryIterator.remove()
                }
            }
        }
    }
}
