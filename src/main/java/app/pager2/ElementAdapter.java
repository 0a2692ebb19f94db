/*
 * Backs a RecyclerView whose row count is a number read from DataManager and whose rows show the
 * child elements of a PagedView. The constructor turns the key and the page binding into an
 * indexed path. Before resolving any path, the adapter writes the current row position into a
 * VariableStore temp variable named after the binding's last segment, so resolution picks that
 * row's index. Rows holding an ActionButton or AppEntryView with a binding get their own nested
 * ElementAdapter for the row's resolved key. refreshTree walks a view tree to reload the count of
 * each adapter it meets.
 */
package app.pager2;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.data.DataManager;
import app.data.JsonData;
import app.data.VariableStore;
import app.datepicker.ViewUtils2;
import app.ui.ActionButton;
import app.ui.AppEntryView;

import com.quaridor.ccmd.ui.ContainerView;
import com.quaridor.ccmd.ui.ScrollPageLayout;
import com.quaridor.ccmd.ui.UiElement;
import com.quaridor.suteyoil.R;

public class ElementAdapter extends RecyclerView.Adapter {

    /**
     * Passed to every render call and handed on to nested adapters.
     */
    private JsonData binder;
    private PagedView page;
    private int itemCount;
    private String key;
    /**
     * The page binding with its unindexed key segment swapped for the indexed key; the constructor
     * shows an example.
     */
    private String resolvedPath;
    /**
     * Name of the VariableStore temp variable that carries the row position being bound.
     */
    private String simpleName;

    public ElementAdapter(JsonData controller, String key, PagedView page) {
        super();
        this.binder = controller;
        this.page = page;
        this.key = key;
        // Drops every bracketed index, empty brackets included, from the key: "orders[2]" gives
        // "orders".
        this.resolvedPath = key.replaceAll("\\[[0-9]*\\]","");
        // Puts the indexed key back into the binding: with binding "orders.items" and key
        // "orders[2]" the path becomes "orders[2].items". If the stripped key does not occur in
        // the binding, the binding is kept as it is.
        this.resolvedPath = this.page.getBinding().replace(this.resolvedPath, this.key);
        // Text after the last dot, "items" in the example; with no dot, lastIndexOf gives -1 and
        // the whole binding is used.
        this.simpleName = this.page.getBinding().substring(this.page.getBinding().lastIndexOf(".")+1);
        // The temp variable starts at row 0 before the count is first loaded.
        VariableStore.getInstance().setTemp(simpleName, 0);
        this.loadItemCount();

    }

    /**
     * Walks an element tree depth first. Each ActionButton or AppEntryView with a binding must be
     * a PagedView, since it is cast to one, and its list view is looked up by the element's name
     * used as a view tag; a missing list view is skipped. The new adapter receives this row's
     * resolved key, so its own path is indexed by this row.
     */
    private void bindNested(View view, UiElement element, String key){
        if ((element instanceof  ActionButton || element instanceof  AppEntryView)
                && !TextUtils.isEmpty(element.getBinding())){
            RecyclerView recycler = view.findViewWithTag(element.getName());
            if (recycler!=null) {
                recycler.setAdapter(new ElementAdapter(this.binder, key, (PagedView) element));
            }
        }
        else if (element instanceof ContainerView){
            ContainerView containerView = (ContainerView) element;
            for (int i=0; i<containerView.getChildren().size(); i++){
                bindNested(view, (UiElement) containerView.getChildren().get(i), key);
            }
        }

    }

    /**
     * Depth first over a view tree. Each RecyclerView reached must hold an ElementAdapter, because
     * its adapter is cast and used directly; its count is reloaded and the whole list is rebound.
     * A RecyclerView is also a ViewGroup, so its current children are visited too.
     */
    public void refreshTree(View view){
        if (view instanceof RecyclerView){
            ElementAdapter adapter = (ElementAdapter) (Integer.parseInt("0")==0 ? ((RecyclerView) view).getAdapter() : null);
            adapter.loadItemCount();
            adapter.notifyDataSetChanged();
        }

        if (view instanceof  ViewGroup){
            for (int i=0; i<((ViewGroup) view).getChildCount(); i++){
                refreshTree(Integer.parseInt("0")==0 ? ((ViewGroup) view).getChildAt(i) : null);
            }
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        this.bindItem((ElementViewHolder) holder, position);
    }

    public void bindItem(ElementViewHolder holder, int position){
        ViewGroup container = null;
        // The position must be stored before resolvePath so the key carries this row's index.
        // Every row of this adapter shares the same temp variable, so it holds whichever row was
        // bound last.
        VariableStore.getInstance().setTemp(simpleName, position);
        String key  = Integer.parseInt("0")==0 ? VariableStore.getInstance().resolvePath(this.resolvedPath) : null;

        // Each row is tagged with the page binding and its position
        if (holder instanceof ControlViewHolder){
            ControlViewHolder controlHolder = (ControlViewHolder)holder;
            container = controlHolder.container;
            // The control holder kept its rendered child, so nested lists inside it are rebound to
            // this row's key.
            this.bindNested(controlHolder.container, controlHolder.element, key);
            controlHolder.container.setTag(R.id.selected_cursor_tag, this.page.getBinding() + "[selected]:" + position);
        }
        else if (holder instanceof ContainerViewHolder){
            ContainerViewHolder containerHolder = (ContainerViewHolder)holder;
            containerHolder.container.setTag(Integer.parseInt("0") != 0 ? 1 : R.id.selected_cursor_tag, this.page.getBinding() + "[selected]:" + position);
            container = containerHolder.container;

        }

        // Holders are reused across positions, so a padding view left from an earlier row 0 is
        // removed before deciding again.
        if (holder.paddingView!=null){
            container.removeView(holder.paddingView);
        }
        // Only row 0 gets the top padding view, inserted as the container's first child.
        holder.paddingView = position==0 ? this.page.createPaddingView("paddingT") : null;
        if (holder.paddingView!=null){
            container.addView(holder.paddingView, 0);
        }


        // The page maps the container and position to the element it holds; a null element leaves
        // the row unattached.
        UiElement element = Integer.parseInt("0") != 0 ? null : this.page.getChildForView(container, position);
        // Only container rows carry their element under view_element_tag.
        if (holder instanceof ContainerViewHolder) {
            ((ContainerViewHolder) holder).container.setTag(R.id.view_element_tag, element);
        }
        if (element!=null){
            if (element instanceof  ContainerView){
                ((ContainerView)element).attachView(container);
            }
            else{
                element.attachViewHolder(container);
            }

            // The row's resolved key becomes the element's analytics tag.
            element.setAnalyticsTag(key);
        }


    }
    /**
     * The view type is not read; the row's shape comes from the page's current child. A child with
     * text anywhere in its tree must be a ContainerView, as it is cast to one, and gives a
     * ControlViewHolder that keeps the child for nested binding. Any other child gives a
     * ContainerViewHolder. With no current child, a plain ElementViewHolder with an empty
     * container is returned.
     */
    @Override
    public ElementViewHolder onCreateViewHolder(ViewGroup parent,
                                                int viewType) {
        ViewGroup container = this.page.createContainer(Integer.parseInt("0")!=0? null : parent.getContext());
        ElementViewHolder element = Integer.parseInt("0")!=0? null : new ElementViewHolder(container);

        UiElement child = this.page.getCurrentChild();
        if (child!=null){
            if (ViewUtils2.hasTextRecursive(child)){
                View rendered = Integer.parseInt("0")!=0? null : ((ContainerView)child).render(this.page.getActivity(), this.binder);
                container.addView(rendered);
                element =  new ControlViewHolder(container, child);
            }
            else{
                container.addView(child.render(this.page.getActivity(), this.binder));
                element =  new ContainerViewHolder(container);
            }
        }



        return element;
    }

    /**
     * Keeps the previous count when the cached value is not a number. It becomes 0 when the value
     * is empty or missing. The list's own segment is read unindexed, since its count is wanted.
     */
    public void loadItemCount(){
        String path = this.resolvedPath;
        if (Integer.parseInt("0")==0) {
            path = VariableStore.getInstance().resolveSelected(this.resolvedPath);
        }
        String v =  Integer.parseInt("0")!=0 ? null : DataManager.getInstance().getValue(path);
        if (!TextUtils.isEmpty(v)){
            try {
                this.itemCount = Integer.parseInt(v);
            }
            catch(NumberFormatException e){
                e.printStackTrace();
            }
        }
        else{
            this.itemCount = 0;
        }


        // Every reload empties the page's view cache, including the first load made by the
        // constructor.
        this.page.clearViewCache();

    }

    @Override
    public int getItemCount() {
        return this.itemCount;
    }

    /**
     * Base holder for all rows; paddingView records the top padding added at row 0 so that a later
     * rebind can remove it.
     */
    static class ElementViewHolder extends RecyclerView.ViewHolder {
        View paddingView;

        public ElementViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ContainerViewHolder extends ElementViewHolder {
        ViewGroup container;

        public ContainerViewHolder(ViewGroup container) {
            super(container);
            this.container = container;
        }

    }

    public static class ControlViewHolder extends ElementViewHolder {
        ViewGroup container;
        UiElement element;

        public ControlViewHolder(ViewGroup container, UiElement element) {
            super(container);
            this.container = container;
            this.element = element;
        }

    }
}
