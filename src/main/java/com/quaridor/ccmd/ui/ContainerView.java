/*
 * Gives a UI element the ability to hold, order and render child elements, and to pass lookups,
 * selection, data refresh, scroll and visibility events down to them. The constructor builds the
 * children and their order values from the definition. render then picks a carousel, single or
 * stack view through the subclass factories. Selection is stored as the chosen child's name and
 * instance id, and the other children are deselected. Linking to a scroll element is attempted
 * both at construction and at render, because the target may only be findable once the tree
 * exists.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.data.JsonData;
import app.data.PageLoader;
import app.format.DimensionValue;
import app.format.Logger;
import app.pager2.PagedView;
import com.quaridor.ccmd.data.tools.TemplateUtils;

public abstract class ContainerView extends UiElement {
   private static final String logTag;
   /**
    * Copy-on-write list, so every loop below walks a snapshot and tolerates children being added
    * or removed while it runs.
    */
   private final CopyOnWriteArrayList children = new CopyOnWriteArrayList();
   /**
    * Maps a child's name to its Integer order value, filled by bindSortKeys and read by
    * compareChildren.
    */
   private final ConcurrentHashMap sortOrder = new ConcurrentHashMap();
   protected ContainerView scrollParent;
   protected int depth;
   public ContainerView scrollTarget;
   protected int firstChildIndex;
   protected int lastIndex;
   protected int lastOffset;
   protected boolean carousel;
   protected DimensionValue paddingTop;
   protected DimensionValue paddingBottom;
   protected DimensionValue paddingLeft;
   protected DimensionValue paddingRight;
   protected boolean dirty;
   protected String scrollElementName;
   protected List removedChildren;
   protected int pendingIndex;
   /**
    * Name of the selected child, saved by toNode as "selectedChild".
    */
   protected String selectedChildId;
   /**
    * Holds the selected child's instance id, not its position in the list.
    */
   protected int selectedIndex;
   protected int targetIndex;
   /**
    * Run once by the global-layout listener installed in render, then cleared.
    */
   protected LayoutCallback pendingLayoutCallback;
   private boolean scrollLinked;
   /**
    * Caches one element per recycled View, as created by getChildForView.
    */
   protected HashMap viewChildMap;
   private UiElement currentChild;

   public ContainerView(JsonData node, UiElement parent, int depth) {
      super(node, parent);
      this.dirty = true;
      this.scrollElementName = "";
      this.removedChildren = new ArrayList();
      this.pendingIndex = -1;
      this.selectedChildId = "";
      this.selectedIndex = -1;
      this.targetIndex = -1;
      this.viewChildMap = new HashMap();
      this.depth = depth;
      // Fills children and sortOrder from the definition's child nodes before any flag is read.
      this.bindSortKeys(this.children);
      if (node.hasKey("carousel")) {
         this.carousel = Boolean.parseBoolean(node.getStringOrEmpty("carousel"));
      }

      // When both keys are present, "scrollSnap" wins because it is read last.
      if (node.hasKey("scrollSnap")) {
         this.carousel = Boolean.parseBoolean(node.getStringOrEmpty("scrollSnap"));
      }

      // At construction the target may not exist yet, so render calls this again.
      this.linkScrollElement();
      this.paddingTop = node.getStringObject("paddingT", "0%");
      this.paddingBottom = node.getStringObject("paddingB", "0%");
      this.paddingLeft = node.getStringObject("paddingL", "0%");
      this.paddingRight = node.getStringObject("paddingR", "0%");
   }

   private View chooseChildView(View view, JsonData item) {
      // A bound container keeps its first child as currentChild, the template for getChildForView,
      // and drops the list. Carousel or scroll-linked containers get a carousel view. Otherwise a
      // stack view is built.
      this.sortChildren();
      if (this.hasBinding()) {
         if (this.getChildren().size() > 0) {
            this.currentChild = (UiElement)this.getChildren().get(0);
            this.clearChildren();
         }

         view = this.createSingleView(item);
      } else if (this.carousel && !this.hasBinding()) {
         view = this.createCarouselView(item);
      } else if (this.isScrollLinked() && !this.hasBinding()) {
         view = this.createCarouselView(item);
      } else if (!this.hasBinding() && !this.carousel) {
         view = this.createStackView(item);
      }

      return (View)view;
   }

   private void linkScrollElement() {
      // The name is taken from the definition only while still empty, so it is read once.
      if (this.definition.hasKey("scrollElement") && TextUtils.isEmpty(this.scrollElementName)) {
         this.scrollElementName = this.definition.getStringOrEmpty("scrollElement");
      }

      if (this.scrollTarget == null && !TextUtils.isEmpty(this.scrollElementName)) {
         this.scrollTarget = (ContainerView)this.findElement(this.scrollElementName, (HashSet)null);
      }

      if (this.scrollTarget != null) {
         // Marks the target as scroll-linked, which makes its chooseChildView build a carousel
         // view.
         this.scrollTarget.setScrollParent(this);
      }

   }

   // Keys holding "|~" placeholders are replaced by their expanded form, keeping their order value.
   private void normalizeSortKey(String key) {
      if (key.contains("|~")) {
         String expandedKey = TemplateUtils.expandTemplateWith(key, this.mergedParameters);
         // Throws if the key is absent. Callers pass only keys read from sortOrder itself.
         int order = (Integer)this.sortOrder.get(key);
         this.sortOrder.remove(key);
         // A template that expands to blank text keeps its raw key, so the order value is not
         // lost.
         if (expandedKey.isBlank()) {
            this.sortOrder.put(key, order);
         } else {
            this.sortOrder.put(expandedKey, order);
         }
      }
   }

   private int compareChildren(UiElement child1, UiElement child2) {
      Integer order1 = (Integer)this.sortOrder.get(child1.getName());
      // A child whose name has no order value throws here. sortChildren catches this, logs it and
      // leaves the list unsorted.
      Objects.requireNonNull(order1);
      Integer order2 = (Integer)this.sortOrder.get(child2.getName());
      Objects.requireNonNull(order2);
      return order1.compareTo(order2);
   }

   @Override
   public void reportIfVisible() {
      super.reportIfVisible();
      Iterator iterator = this.getChildren().iterator();

      while(iterator.hasNext()) {
         UiElement child = (UiElement)iterator.next();
         child.reportIfVisible();
      }

   }

   public void addChild(UiElement child) {
      this.children.add(child);
   }

   public void addChildren(List children) {
      Iterator iterator = children.iterator();

      while(iterator.hasNext()) {
         UiElement child = (UiElement)iterator.next();
         this.addChild(child);
      }

   }

   @Override
   public JsonData toNode() {
      JsonData node = super.toNode();
      node.putString("selectedChild", this.selectedChildId);
      node.putInt("firstChild", this.firstChildIndex);
      return node;
   }

   public abstract View createCarouselView(JsonData item);

   public abstract View createSingleView(JsonData item);

   @Override
   public boolean isLoadTriggered(String field) {
      if (!this.carousel) {
         return super.isLoadTriggered(field);
      } else {
         String[] paths = field.split("\\.");
         return !TextUtils.isEmpty(this.getBinding()) && this.getBinding().contains(paths[0]);
      }
   }

   public abstract View createStackView(JsonData item);

   @Override
   public String lookupValue(String fieldName) {
      String prefix;
      if (fieldName.contains(".")) {
         prefix = fieldName.split("\\.")[0];
      } else {
         prefix = "";
      }

      // A dotted field whose prefix is neither this container's name nor that name followed by
      // "[selected]" (ignoring case) never resolves here.
      if (!TextUtils.isEmpty(prefix) && !this.getName().equalsIgnoreCase(prefix)
            && !(this.getName() + "[selected]").equalsIgnoreCase(prefix)) {
         return "";
      }

      String value = super.lookupValue(fieldName);
      // Example: container "list" and field "list[selected].title". childField becomes "title",
      // and it is looked up on the child whose instance id equals selectedIndex. The name is used
      // as a regex pattern, with its trailing "." matching any character.
      if (TextUtils.isEmpty(value) && fieldName.contains("[selected]")) {
         if (TextUtils.isEmpty(fieldName)) {
            return "";
         }

         String selectedName = fieldName.contains(".") ? fieldName.split("\\.")[0] : "";
         String childField = fieldName.replaceFirst(this.getName() + "\\[selected].", "");
         if (selectedName.contains("[selected]")) {
            UiElement selected = this.findChildById(this.selectedIndex);
            if (selected != null) {
               value = selected.lookupValue(childField);
            }
         }
      }

      // Fallback: "list.title" becomes "title", which is asked of each child in list order, and
      // the first non-empty answer wins.
      if (TextUtils.isEmpty(value)) {
         String childField = fieldName.replaceFirst(this.getName() + ".", "");
         Iterator iterator = this.children.iterator();

         while(iterator.hasNext()) {
            UiElement element = (UiElement)iterator.next();
            value = element.lookupValue(childField);
            if (!TextUtils.isEmpty(value)) {
               return value;
            }
         }
      }

      return value;
   }

   public void clearChildren() {
      this.children.clear();
   }

   public void clearViewCache() {
      this.viewChildMap.clear();
   }

   @Override
   public View render(CcmdActivity activity, final JsonData itemJsonData) {
      // Children get the activity before views are created, and linking is retried now that the
      // element tree exists.
      this.setActivity(activity);
      this.linkScrollElement();
      View view = this.chooseChildView(null, itemJsonData);
      // The listener stays registered, so after the first layout it finds no callback until
      // pendingLayoutCallback is set again.
      view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            LayoutCallback callback = ContainerView.this.pendingLayoutCallback;
            if (callback != null) {
               callback.onLayoutDone();
            }

            ContainerView.this.pendingLayoutCallback = null;
         }
      });
      this.viewHolder = new TouchHandler(view, this);
      this.applyBackImage();
      // Runs after viewHolder is set, because runActions inspects the holder's view.
      this.runActions(itemJsonData);
      return this.viewHolder.getView();
   }

   protected void resetSelection() {
      // selectedIndex becomes 0 here, whereas the constructor starts it at -1.
      this.lastIndex = 0;
      this.lastOffset = 0;
      this.firstChildIndex = 0;
      this.selectedChildId = "";
      this.selectedIndex = 0;
      this.dirty = true;
   }

   /**
    * Returns the first child with a matching instance id, or null when none matches.
    */
   public UiElement findChildById(int instanceId) {
      if (this.children == null) {
         return null;
      } else {
         Iterator iterator = this.children.iterator();

         UiElement c;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            c = (UiElement)iterator.next();
         } while(c.getInstanceId() != instanceId);

         return c;
      }
   }

   /**
    * Walks the tree depth-first, skipping children whose names are in objs. It tries each child's
    * own findByName before recursing into it when it is a container, and returns the first hit.
    */
   public UiElement findChildByName(String fieldName, HashSet objs) {
      if (this.children == null) {
         return null;
      } else {
         UiElement result = null;
         Iterator iterator = this.children.iterator();

         while(iterator.hasNext()) {
            UiElement c = (UiElement)iterator.next();
            if (!objs.contains(c.getName())) {
               result = c.findByName(fieldName, objs);
               if (result == null && c instanceof ContainerView) {
                  ContainerView container = (ContainerView)c;
                  result = container.findChildByName(fieldName, objs);
               }

               if (result != null) {
                  return result;
               }
            }
         }

         return result;
      }
   }

   /**
    * Needs currentChild, which chooseChildView sets only for bound containers that had children.
    * Each new View gets a fresh element built from a copy of that template's definition. The
    * element is cached and added as a child, so a recycled View reuses its element.
    */
   public UiElement getChildForView(View v, int index) {
      UiElement result;
      if (!this.viewChildMap.containsKey(v)) {
         JsonData nodeJsonData = new JsonData(this.currentChild.getDefinition().toString());
         result = UiElement.createElement(nodeJsonData, this);
         result.setActivity(this.getActivity());
         this.viewChildMap.put(v, result);
         this.addChild(result);
      } else {
         result = (UiElement)this.viewChildMap.get(v);
      }

      return result;
   }

   public void destroyChildren() {
      if (this.getChildren() != null) {
         Iterator iterator = this.getChildren().iterator();

         while(iterator.hasNext()) {
            UiElement item = (UiElement)iterator.next();
            // Paged children detach from their scroll view before disposal. The list itself is not
            // cleared.
            if (item instanceof PagedView) {
               PagedView element = (PagedView)item;
               element.detachScrollView();
            }

            item.dispose();
         }
      }
   }

   public List<UiElement> getChildren() {
      return this.children;
   }

   public ContainerView getScrollParent() {
      return this.scrollParent;
   }

   @Override
   public void runActions(JsonData itemJsonData) {
      super.runActions(itemJsonData);
      ScrollView scrollView;
      // Only unbound containers whose root view is a ScrollView get the one-shot visibility report
      // after layout.
      if (!this.hasBinding() && this.getViewHolder() != null && this.getViewHolder().getView() != null && this.getViewHolder().getView() instanceof ScrollView) {
         scrollView = (ScrollView)this.getViewHolder().getView();
         scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollLayoutListener(this));
      }

   }

   public int getTargetIndex() {
      return this.targetIndex;
   }

   @Override
   public void refreshData(JsonData json) {
      super.refreshData(json);
      Iterator iterator = this.children.iterator();

      while(iterator.hasNext()) {
         UiElement element = (UiElement)iterator.next();
         element.refreshData(json);
      }

   }

   public UiElement getCurrentChild() {
      return this.currentChild;
   }

   /**
    * PageLoader adds the built children to the given list and records their order values in
    * sortOrder.
    */
   public List bindSortKeys(final List list) {
      JsonData definition = this.getDefinition();
      List childNodes = definition.getChildren();
      PageLoader.Companion.buildChildren(list, childNodes, this.sortOrder, this);
      return list;
   }

   public boolean isScrollLinked() {
      return this.scrollLinked;
   }

   public boolean isCarousel() {
      return this.carousel;
   }

   @Override
   public void setActivity(CcmdActivity activity) {
      super.setActivity(activity);
      Iterator iterator = this.children.iterator();

      while(iterator.hasNext()) {
         UiElement child = (UiElement)iterator.next();
         child.setActivity(activity);
      }

   }

   /**
    * Removed children are kept in removedChildren. The contains check stops a child from being
    * recorded twice.
    */
   public void removeChild(UiElement child) {
      if (this.children.contains(child)) {
         this.children.remove(child);
         this.removedChildren.add(child);
      }

   }

   @Override
   public void setCurrentIndex(int currentIndex) {
      super.setCurrentIndex(currentIndex);

      UiElement child;
      // The loop's update clause sets the index on each child right after it is fetched.
      for(Iterator iterator = this.getChildren().iterator(); iterator.hasNext(); child.setCurrentIndex(currentIndex)) {
         child = (UiElement)iterator.next();
      }

   }

   public boolean selectChildById(int id) {
      UiElement el = this.findChildById(id);
      if (el == null) {
         return false;
      } else {
         this.selectChild(el);
         return true;
      }
   }

   public boolean selectChild(UiElement child) {
      this.selectedChildId = child.getName();
      this.selectedIndex = child.getInstanceId();
      // The chosen child is selected before the others are cleared, and only then are subclasses
      // notified with its instance id.
      child.select();
      this.applySelection();
      this.onSelectionChanged(this.selectedIndex);
      return true;
   }

   // Only the selected child stays selected.
   private void applySelection() {
      Iterator iterator = this.children.iterator();

      while(iterator.hasNext()) {
         UiElement child = (UiElement)iterator.next();
         if (child.getInstanceId() != this.selectedIndex && child.isSelected()) {
            child.deselect();
         }
      }

   }

   /**
    * Rebuilds a child from its definition and runs its page-load actions, so it shows the data of
    * its new selection.
    */
   public void reloadChild(int instanceId) {
      UiElement child = this.findChildById(instanceId);
      if (child != null) {
         // The page-load flag makes the child's actions behave as on a first page load.
         child.reload();
         JsonData pageLoadData = new JsonData();
         pageLoadData.putBoolean("isFirstTimePageLoad", true);
         child.runActions(pageLoadData);
      }

   }

   public boolean setTargetIndex(int index) {
      this.targetIndex = index;
      // Reuses the selection hook, passing the target index instead of an instance id.
      this.onSelectionChanged(this.targetIndex);
      return true;
   }

   public void setScrollParent(ContainerView scrollParent) {
      this.scrollLinked = true;
      this.scrollParent = scrollParent;
   }

   public void attachView(View view) {
      // A bound container does not attach its own view but still passes it on. Nested containers
      // recurse, and leaf children attach it as their view holder.
      if (!this.hasBinding()) {
         super.attachView(view);
      }

      Iterator iterator = this.children.iterator();

      while(iterator.hasNext()) {
         UiElement child = (UiElement)iterator.next();
         if (child.isContainer()) {
            ContainerView container = (ContainerView)child;
            container.attachView(view);
         } else {
            child.attachViewHolder(view);
         }
      }

   }

   @Override
   public void onBind() {
   }

   public void sortChildren() {
      if (!this.children.isEmpty()) {
         // The joined key-set text is a quick test for any templated key. Only then is each key
         // expanded. The ConcurrentHashMap key view tolerates the removes and puts made during
         // forEach.
         if (this.sortOrder.keySet().toString().contains("|~")) {
            this.sortOrder.keySet().forEach((key) -> {
               this.normalizeSortKey((String)key);
            });
         }

         try {
            this.children.sort((Comparator<UiElement>)(child1, child2) -> {
               return this.compareChildren(child1, child2);
            });
         } catch (Exception e) {
            Logger.debug(logTag, e.toString());
         }
      }

   }

   public void notifyScrollChanged(ScrollView scrollView) {
      // Visibility is reported to children only while the container is refreshing.
      if (this.isRefreshing()) {
         Iterator iterator = this.children.iterator();

         while(iterator.hasNext()) {
            UiElement child = (UiElement)iterator.next();
            child.reportVisibility(scrollView);
         }
      }

   }

   @Override
   public void reset() {
      super.reset();
      Iterator iterator = this.children.iterator();

      while(iterator.hasNext()) {
         UiElement child = (UiElement)iterator.next();
         child.reset();
      }

   }

   public void onSelectionChanged(int index) {
   }

   @Override
   public void setAnalyticsTag(String tagId) {
      super.setAnalyticsTag(tagId);
      JsonData pageLoadData = new JsonData();
      // The container runs its own page-load actions first, then tags each child and runs that
      // child's actions.
      pageLoadData.putBoolean("isFirstTimePageLoad", true);
      this.runActions(pageLoadData);
      Iterator iterator = this.children.iterator();

      while(iterator.hasNext()) {
         UiElement child = (UiElement)iterator.next();
         child.setAnalyticsTag(tagId);
         child.runActions(pageLoadData);
      }

   }

   @Override
   public boolean updateValues(String[] names, String[] values) {
      boolean found = super.updateValues(names, values);
      Iterator iterator = this.children.iterator();

      while(iterator.hasNext()) {
         UiElement current = (UiElement)iterator.next();
         // Each direct child re-reads style and text from its definition and redraws. The return
         // value reflects only the parent class's update.
         current.readStyle(current.definition);
         current.parseText(current.definition);
         current.refresh();
      }

      return found;
   }

   @Override
   public void onScrolled2(ScrollView scrollView) {
      // Scroll events are ignored entirely unless refreshing. Otherwise this element handles them
      // first, then each child.
      if (this.isRefreshing()) {
         super.onScrolled2(scrollView);
         Iterator iterator = this.children.iterator();

         while(iterator.hasNext()) {
            UiElement child = (UiElement)iterator.next();
            child.onScrolled2(scrollView);
         }

      }
   }

   static {
      logTag = "e";
   }

   public interface LayoutCallback {
      void onLayoutDone();
   }
}
