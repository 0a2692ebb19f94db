/*
 * Adapts a PagedView's children to RecyclerView rows, one container per row. In scroll-linked mode
 * the row count is the number of the scroll parent's children, and every row shows the page's
 * first child, built with createView at the page's target index and with render elsewhere.
 * Otherwise row n shows child n.
 */
package app.pager2;

import app.data.JsonData;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.UiElement;

public class ElementListAdapter extends RecyclerView.Adapter {

    private JsonData controller;
    private PagedView page;
    public ElementListAdapter(JsonData controller, PagedView page) {
        super();
        this.controller = controller;
        this.page = page;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        this.bindRow((ListViewHolder) holder, position);
    }

    public void bindRow(ListViewHolder holder, int position){
        if (this.page.isScrollLinked()) {
            UiElement element = (UiElement) (Integer.parseInt("0") != 0 ? null : this.page.getChildren().get(0));
            (Integer.parseInt("0") != 0 ? null : holder.container).removeAllViews();
            View view;
            if (this.page.getTargetIndex() == position) {
                view = element.createView(this.page.getActivity(), this.controller);
            }else {
                view = element.render(this.page.getActivity(), this.controller);
            }
            if (view != null){
                holder.container.addView(view);
            }
        }
        else{
            UiElement element = (UiElement) (Integer.parseInt("0") != 0 ? null : this.page.getChildren().get(position));
            // A recycled holder still holds the previous child's view, which is removed before the
            // new one is added.
            if (holder.container.getChildCount() > 0) {
                holder.container.removeAllViews();
            }
            holder.container.addView(element.render(this.page.getActivity(), this.controller));
        }
    }
    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        // Every row uses the same container type, so the view type is ignored.
        ViewGroup container = Integer.parseInt("0")!=0 ? null : this.page.createContainer(parent.getContext());
        ListViewHolder element =  new ListViewHolder(container);
        return element;
    }


    @Override
    public int getItemCount() {
        // Must agree with bindRow: linked mode counts the scroll parent's children even though
        // each row draws the page's first child.
        if (page.isScrollLinked()){
            return page.getScrollParent().getChildren().size();
        }
        return this.page.getChildren().size();
    }

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public ListViewHolder(ViewGroup container) {
            super(container);
            this.container = container;
        }

    }
}
