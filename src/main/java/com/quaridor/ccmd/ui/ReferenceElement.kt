/*
 * A UI element whose content is chosen at runtime from its "reference" value. Template expansion
 * turns that value into a definition string from StaticContent. rebuildView builds a child element
 * from that string and puts its view inside a vertical PercentLinearLayout, replacing any earlier
 * view. Rebuilds happen in render, in setAnalyticsTag, and in onFailed when no child exists yet.
 * Name lookups are forwarded to the child.
 */
package com.quaridor.ccmd.ui

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import app.data.JsonData
import com.quaridor.ccmd.data.tools.TemplateUtils

class ReferenceElement : UiElement {
    /**
     * Stays null until rebuildView resolves a non-empty definition.
     */
    private var childElement: UiElement? = null
    /**
     * Kept from render so that later rebuilds, triggered by setAnalyticsTag or onFailed, render
     * the child with the same snapshot.
     */
    private var renderData: JsonData? = null

    private var referenceValue: String = ""
    constructor(data: JsonData, parent: UiElement) : super(data, parent) {
        // populate property
        referenceValue = data.getString("reference")
    }

    private fun rebuildView() {
        // Does nothing until render has set viewHolder and activity.
        val vh = viewHolder ?: return
        activity ?: return
        val viewRef = vh.view as ViewGroup

        val snapshot = originalDefinition

        val elData = evaluateReference(snapshot)
        // An empty result keeps whatever child view is already shown.
        if (elData.isEmpty()) return

        val data = JsonData(elData)

        // create new element
        childElement = UiElement.createElement(data, parent)
        childElement?.setAnalyticsTag(analyticsTag)

        // create view
        val view = childElement!!.render(activity, renderData)
        if (viewRef.childCount > 0) {
            // remove existing children
            viewRef.removeAllViews()
        }
        // add new view to existing element
        viewRef.addView(view)
    }

    /**
     * Two-step lookup. If the reference expands to "home" and
     * StaticContent.DynamicReference.Container.DynamicReferenceContainer.home.value expands to
     * "Cards.Main", the method returns the expansion of "StaticContent.Cards.Main".
     */
    private fun evaluateReference(data: JsonData): String {
        // Takes the reference from the given definition when it has one; otherwise the value from
        // the constructor or an earlier call is kept.
        if (data.hasKey("reference")) {
            referenceValue = data.getString("reference")
        }

        var refVal = ""
        if (referenceValue.isNotEmpty()) {
            refVal = TemplateUtils.expandTemplateWith(referenceValue, null)
        }

        var reference = "|~ StaticContent.DynamicReference.Container.DynamicReferenceContainer.$refVal.value ~|"
        // Throws if the expansion returns null; an empty id means no container entry exists.
        val id = TemplateUtils.expandTemplateWith(reference, null)!!
        if (id.isEmpty()) {
            // set blank
            return ""
        }

        reference = "|~ StaticContent.$id ~|"
        reference = TemplateUtils.expandTemplateWith(reference, null)
        return reference
    }

    override fun onBind() {
    }

    override fun setAnalyticsTag(parentCurrentBinding: String) {
        super.setAnalyticsTag(parentCurrentBinding)
        // Each time a tag is set, the child is rebuilt and given the same tag.
        rebuildView()
    }

    override fun matchesBinding(key: String): Boolean {
        var matches = super.matchesBinding(key)

        // check whether the reference contains the first segment of the key
        val split = key.split(".").toTypedArray()
        // Only the first dot segment counts: the key "Orders.list" matches when the reference
        // contains "Orders". A key with no dots is compared whole.
        var mobileJob = split[0]

        val def = definition
        // Reads the current definition, while rebuildView reads originalDefinition.
        if(!TextUtils.isEmpty(def.getString("reference")))
        {
            val referenceValue = definition.getString("reference")
            matches = matches || referenceValue.contains(mobileJob)
        }


        return matches
    }

    override fun findByName(s: String?, searchedElements : HashSet<*>?): UiElement? {
        if (childElement != null) {
            val isContainer = childElement!!.isContainer()
            if(isContainer) {
                // A container child is searched through findChildByName.
                return (childElement as ContainerView).findChildByName(s,searchedElements)
            }else {
                return childElement?.findByName(s,searchedElements)
            }
        } else {
            return super.findByName(s,searchedElements )
        }
    }

    override fun render(act: CcmdActivity?, snapshot: JsonData?): View {
        activity = act
        renderData = snapshot

        var view: PercentLinearLayout = PercentLinearLayout(activity, null)
        val lp = PercentLinearLayout.PercentLayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // Fills the parent's width and wraps its height, so the child view decides the height.
        view.layoutParams = lp
        view.orientation = LinearLayout.VERTICAL

        // build view holder
        viewHolder = TouchHandler(view, this)
        // build view based on current data snapshot
        rebuildView()

        // trigger run loop
        runActions(snapshot)

        return viewHolder.view
    }

    override fun onFailed(s: String?) {
        super.onFailed(s)

        // these can fail before the renderer is actually run
        // we still need to propagate the failure action back to them

        if (childElement == null) {
            // need to actually build it before we can trigger a failure state
            rebuildView()
        }
        if (childElement != null) {
            childElement?.onFailed(s)
        }
    }
}
