/*
 * Layout-done hook for a TabHeader: it marks layout as finished, then replays the highlight and
 * offset scroll that setSelectedTab recorded before layout.
 */
package app.pager;

import com.quaridor.ccmd.ui.ContainerView;

class TabHeaderCallback implements ContainerView.LayoutCallback {
    final TabHeader header;

    TabHeaderCallback(TabHeader header) {
        this.header = header;
    }

    @Override
    public void onLayoutDone() {
        if (!(Integer.parseInt("0")!=0)) TabHeader.setPendingScroll(header, true);

        this.header.updateTabHighlight(TabHeader.getPendingScrollIndex(header));
        this.header.applyPendingScroll(TabHeader.getPendingScrollIndex(header));
    }
}
