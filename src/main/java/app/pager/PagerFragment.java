/*
 * Builds a vertical layout holding the host's tab header and a pager whose adapter is fed by the
 * host, and routes tab selection by number or by name. setHost must run before onCreateView, or
 * neither header nor pager is built. Because selectTab needs the pager and its adapter, a request
 * made before they exist is kept in pendingValue, and onResume replays it.
 */
package app.pager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.data.VariableStore;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.TabsWidget;
import com.quaridor.ccmd.ui.UiElement;

public class PagerFragment extends Fragment {

	private String pendingValue = "";
	private PagingViewPager pager;
    private TabPagerAdapter adapter;
	private TabsWidget host;

    /**
     * Numeric strings are parsed directly ("2" gives 2). Any other string is looked up by name on
     * the host, so the host must already be set.
     */
    public int toPosition(String value) {
        return TemplateUtils.isNumeric(value) ? Integer.parseInt(value) : host.getTabIndex(value);
    }

    public void notifyTabSelected(String tabIndex) {
        // Nothing is sent until the host has a view holder.
        if(host.getViewHolder() == null) {
            return;
        }

        if (adapter != null && pager != null) {
            int position = pager.getCurrentItem();

            // The adapter receives the given string together with the page the pager currently
            // shows, not the page that string names.
            adapter.sendToFragment(tabIndex, position);
        }

        if (host.getTabHeader() != null) {
            host.getTabHeader().onFailed(tabIndex);
        }
    }

    public void selectTab(String name){
        if(this.pager == null || this.pager.getAdapter() == null){
            this.pendingValue = name;
        }else{

            // May be negative for an unknown name. The binding and the header still get that
            // value, but the pager is only moved for indices of zero or more.
            int index = toPosition(name);
			
			if(host.hasBinding()) {
                // Stores a string of the form "<binding>[selected]:2" for index 2.
                VariableStore.getInstance().parseAndStore(host.getBinding() + "[selected]:" + index);
            }
			
			if (host.getTabHeader() != null) {
				host.getTabHeader().setSelectedTab(index);
			}
            if(index > -1 && this.pager != null) {
                this.pager.setCurrentItem(index);
            }
            // Caches the name as passed in, not the resolved index.
            UiElement.cacheNodeValue(host.getPage().getName(), host.getInstanceId(), "tabPosition", name);


            ((TabPagerAdapter)pager.getAdapter()).selectTab(index);
            // Clearing the pending value keeps onResume from selecting the same tab again.
            pendingValue = "";
        }
    }

    public void setHost(TabsWidget host){
        this.host = host;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PercentLinearLayout root = new PercentLinearLayout(getActivity(), null);

        PercentLinearLayout.PercentLayoutParams params = new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(params);

        root.setOrientation(LinearLayout.VERTICAL);

        if(host != null){

            if (host.getTabHeader() != null) {
                CcmdActivity activity = (CcmdActivity)getActivity();
                root.addView(host.getTabHeader().render(activity, host.pageArgs));
            }

			pager = new PagingViewPager(getActivity());
            int id = View.generateViewId();
            pager.setId(id);

            adapter = new TabPagerAdapter(getChildFragmentManager());

            adapter.setActivity((CcmdActivity)getActivity());
            adapter.setScreen(host);
            pager.setAdapter(adapter);
            // The limit equals the number of host children, so off-screen tab pages are kept alive
            // instead of being destroyed and recreated while swiping.
            pager.setOffscreenPageLimit(host.getChildren().size());

            pager.addOnPageChangeListener(new PageChangeListener(host));
            if(host.isPagingDisabled()){
                pager.setPagingEnabled(false);
            }

            root.addView(pager);

            // With no earlier request, the first resume selects tab "0".
            if(TextUtils.isEmpty(pendingValue)){
                pendingValue = "0";
            }
        }

        return root;
	}

    @Override
	public void onResume() {
		super.onResume();
		
        if(!TextUtils.isEmpty(pendingValue)){
            selectTab(pendingValue);
        }
	}

    /**
     * Assumes onCreateView has already built the pager, since pager is dereferenced without a
     * check.
     */
    public void selectPage(int page) {
        ((TabPagerAdapter)pager.getAdapter()).refreshTab(page);
    }
}
