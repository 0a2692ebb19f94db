/*
 * Shows child pages as tabs in a PagerFragment placed inside a vertical PercentLinearLayout.
 * setupTabs runs at construction and on refreshData. It reads tab names, optionally filters the
 * bound list by them, creates the header, rebuilds the children and computes the name-to-index
 * map. render stores the args and fragment manager before the base render, and buildLayout commits
 * the pager fragment into the layout. Data-ready and failure callbacks reload the view on the UI
 * thread or pass the key down to the children, and reset removes the pager fragment.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.data.DataManager;
import app.data.JsonData;
import app.pager.PagerFragment;
import app.pager.TabHeader;
import com.quaridor.ccmd.data.tools.TemplateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TabsWidget extends ContainerView
{
  private PagerFragment pageHolder;
  /**
   * Maps a tab name, or a child position as text, to its zero-based index; each setupTabs rebuilds
   * it.
   */
  private HashMap tabIndexes = new HashMap();
  private TabHeader tabHeaderHolder;
  private FragmentManager fragmentManager = null;
  private ArrayList tabNameList = new ArrayList();
  public JsonData pageArgs = null;

  TabsWidget(JsonData definition, UiElement parent)
  {
    super(definition, parent, 1);
    setupTabs();
  }

  private HashMap buildTabIndexMap() {
    HashMap aMap = new HashMap();
    int i = 0;

    // Named tabs map to their position; with auto-scroll padding ["", A, B, ""] the map holds A→1,
    // B→2 and ""→3, since the later blank overwrites the first.
    if (this.tabNameList.size() > 0)
    {
      Iterator aIter = this.tabNameList.iterator();

      while (aIter.hasNext())
      {
        String value = (String)aIter.next();
        aMap.put(value, i);
        ++i;
      }

    } else if (getDefinition().hasKey("tabNamesBinding"))
    {
      String ref = getDefinition().getStringOrEmpty("tabNamesBinding").replace(getBinding(), "");

      List<JsonData> list = DataManager.getInstance().getList(getBinding());

      if ((this.tabNameList.size() > 0) && (list.size() > 0))
      {
        Iterator aIter = this.tabNameList.iterator();

        while (aIter.hasNext())
        {
          String value = (String)aIter.next();

          Iterator aIter2 = list.iterator();
          while (aIter2.hasNext())
          {
            JsonData item = (JsonData)aIter2.next();

            String key = item.getStringValue(ref);

            if (value.equalsIgnoreCase(key))
            {
              aMap.put(value, i);
            }

          }

          ++i;
        }

      }

    }
    else if (getChildren().size() > 0) {
      for (int j = 0; j < getChildren().size(); ++j)
        aMap.put(j + "", j);
    }

    return aMap;
  }

  private View buildLayout() {
    refreshValue();

    int i = 0;

    // A bound element takes the tab count from its value as an integer; a non-numeric value throws
    // NumberFormatException.
    if (hasBinding()) {
      if (!TextUtils.isEmpty(getValue())) {
        i = Integer.parseInt(getValue());
      }
    }
    else {
      // Unbound, the count is the number of children, or the tab name count when there are none.
      i = getChildren().size();
      if (i == 0) {
        i = getTabCount();
      }

    }

    // Reuses the existing layout on later builds; each build gives it a fresh view id, which the
    // fragment transaction targets.
    PercentLinearLayout layout = (this.viewHolder == null) ? new PercentLinearLayout(getActivity(), null) : (PercentLinearLayout)this.viewHolder.getView();

    layout.setOrientation(LinearLayout.VERTICAL);

    layout.setId(View.generateViewId());

    // The pager is created only with a positive count and after render has supplied the fragment
    // manager; commitAllowingStateLoss lets the commit go through after the activity has saved its
    // state.
    if ((i > 0) && (this.fragmentManager != null) && (!getActivity().isFinishing()))
    {
      FragmentTransaction transaction = this.fragmentManager.beginTransaction();
      {
        this.pageHolder = new PagerFragment();
        this.pageHolder.setHost(this);
        transaction.replace(layout.getId(), this.pageHolder);
      }
      transaction.commitAllowingStateLoss();
    }

    int gravity = this.verticalGravity | this.horizontalGravity;
    layout.setGravity(gravity);

    return layout;
  }

  private void setupTabs()
  {
    JsonData definition = getDefinition();
    String filterBinding = "";

    if (definition.hasKey("tabNames")) {
      this.tabNameList = getDefinition().getStringList("tabNames");

      // Adds a blank tab at each end, so two names give a tab count of four.
      if (isAutoScrollSelect()) {
        this.tabNameList.add(0, "");
        this.tabNameList.add(this.tabNameList.size(), "");
      }

    }

    if (getDefinition().hasKey("tabNamesBinding")) {
      filterBinding = getDefinition().getStringOrEmpty("tabNamesBinding");
    }

    // A filtered copy of the bound list is saved under a key such as "Home_tabs_Filtered_" for
    // page Home and element tabs, and references are rebound to it on success. The "_Filtered_"
    // check stops a repeated setupTabs from filtering the filtered list again.
    if ((this.tabNameList.size() > 0) && (!TextUtils.isEmpty(filterBinding)) && (!getBinding().contains("_Filtered_"))) {
      String listBinding = getBinding();
      StringBuilder sb = new StringBuilder();
      sb.append(getPage().getName()).append("_").append(getName()).append("_Filtered_");

      String key = sb.toString();
      boolean saved = DataManager.getInstance().saveSelectedItems(key, listBinding, filterBinding, this.tabNameList);

      if (saved)
      {
        StringBuilder sb2 = new StringBuilder();
        sb2.append(getPage().getName()).append("_").append(getName()).append("_Filtered_");

        String listBinding2 = sb2.toString();

        rebindReferences(listBinding2);
      }
    }

    if (this.definition.hasKey("tabHeader")) {
      this.tabHeaderHolder = new TabHeader(this.definition.getObject("tabHeader"), this);
    }

    clearChildren();

    addChildren(bindSortKeys(new ArrayList()));

    // Computed last, as it depends on the final name list and the rebuilt children.
    this.tabIndexes = buildTabIndexMap();
  }

  @Override
  public View createSingleView(JsonData page)
  {
    return buildLayout();
  }

  @Override
  public View createStackView(JsonData page)
  {
    return buildLayout();
  }

  @Override
  public View createCarouselView(JsonData page)
  {
    return null;
  }

  @Override
  public View render(CcmdActivity activity, JsonData data)
  {
    this.pageArgs = data;

    // Must be set before super.render, since buildLayout adds the pager only when a fragment
    // manager is present.
    this.fragmentManager = getFragmentManager();

    View view = super.render(activity, data);

    if (getViewHolder() != null) {
      setFragment(this.pageHolder);
    }
    // A tab position cached under "tabPosition" is reselected once the pager exists.
    String selected = UiElement.getCachedValue(getPage().getName(), this.instanceId, "tabPosition");

    if (!TextUtils.isEmpty(selected)) {
      setSelectedTabName(selected);
    }

    return view;
  }

  @Override
  public void refreshData(JsonData data)
  {
    super.refreshData(data);

    // The old pager fragment is removed before the tabs are set up again from the new data.
    reset();
    setupTabs();
  }

  @Override
  public void onReady(final String key)
  {
    // Ignored until rendered; the work runs on the UI thread because it touches views and
    // fragments.
    if (getViewHolder() == null) return;

    CcmdActivity ccmdActivity = getActivity();
    ccmdActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // When this key triggers this element's load, the view reloads as a first-time load and
        // the pager is told the key. Without a pager, tabs and layout are rebuilt so one can be
        // created. Other keys go to each child page.
        if (TabsWidget.this.isLoadTriggered(key)) {
          JsonData args = new JsonData();
          args.putBoolean("isFirstTimePageLoad", true);

          if (TabsWidget.this.viewHolder != null) {
            TabsWidget.this.viewHolder.load(args);
          }

          if (TabsWidget.this.pageHolder != null) {
            TabsWidget.this.pageHolder.notifyTabSelected(key);
          } else {
            TabsWidget.this.setupTabs();
            TabsWidget.this.buildLayout();
          }
        } else {
          Iterator childIter = TabsWidget.this.getChildren().iterator();

          while (childIter.hasNext()) {
            UiElement page = (UiElement)childIter.next();
            page.onReady(key);
          }
        }
      }
    });
  }

  @Override
  public void onFailed(final String key)
  {
    // Same flow as onReady, but the key is matched against this element's binding and children
    // receive onFailed.
    if (getViewHolder() == null) return;

    CcmdActivity ccmdActivity = getActivity();
    ccmdActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (TabsWidget.this.matchesBinding(key)) {
          JsonData args = new JsonData();
          args.putBoolean("isFirstTimePageLoad", true);

          if (TabsWidget.this.viewHolder != null) {
            TabsWidget.this.viewHolder.load(args);
          }

          if (TabsWidget.this.pageHolder != null) {
            TabsWidget.this.pageHolder.notifyTabSelected(key);
          } else {
            TabsWidget.this.setupTabs();
            TabsWidget.this.buildLayout();
          }
        } else {
          Iterator childIter = TabsWidget.this.getChildren().iterator();

          while (childIter.hasNext()) {
            UiElement page = (UiElement)childIter.next();
            page.onFailed(key);
          }
        }
      }
    });
  }

  @Override
  public void reset()
  {
    this.tabHeaderHolder = null;

    // pageHolder is only created once fragmentManager is set, so the removal has a manager; it is
    // skipped while the activity is finishing.
    if ((this.pageHolder != null) && (!getActivity().isFinishing())) {
      FragmentTransaction transaction = this.fragmentManager.beginTransaction();
      {
        transaction.remove(this.pageHolder);
      }
      transaction.commitAllowingStateLoss();
    }
    this.pageHolder = null;

    super.reset();
  }

  public TabHeader getTabHeader() {
    return this.tabHeaderHolder;
  }

  public int getTabIndex(String str) {
    // Returns -1 for unknown names; with ["", A, B, ""], "B" gives 2.
    if ((this.tabIndexes.size() > 0) && (this.tabIndexes.containsKey(str)))
    {
      return ((Integer)this.tabIndexes.get(str)).intValue();
    }

    return -1;
  }

  public HashMap getTabIndexes()
  {
    return this.tabIndexes;
  }

  public int getTabCount() {
    return this.tabNameList.size();
  }

  public boolean isAutoScrollSelect() {
    // Only "true" in any case, read from the nested tabHeader.autoScrollSelect value, enables it.
    return (!TextUtils.isEmpty(getDefinition().getStringValue("tabHeader.autoScrollSelect"))) && 
      (getDefinition().getStringValue("tabHeader.autoScrollSelect").equalsIgnoreCase("true"));
  }

  public void setSelectedTabName(String str) {
    // The name is template-expanded against the definition first; without a pager nothing is
    // selected.
    String tabName = TemplateUtils.expandTemplateWith(str, getDefinition());

    if (this.pageHolder != null)
      this.pageHolder.selectTab(tabName);
  }

  /**
   * True when the definition's "pagingDisabled" is "true" in any case: the tabs then change only
   * through the header or SelectTab, not by swiping.
   */
  public boolean isPagingDisabled() {
    return getDefinition().getStringOrEmpty("pagingDisabled").equalsIgnoreCase("true");
  }

  public void setSelectedTabIndex(int index)
  {
    if (this.pageHolder != null)
      this.pageHolder.selectPage(index);
  }
}
