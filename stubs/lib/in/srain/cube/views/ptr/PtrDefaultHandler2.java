// Stand-in for android-Ultra-Pull-To-Refresh's (in.srain.cube.views.ptr) handler: refresh at the top, load more at the bottom.
package in.srain.cube.views.ptr;

import android.view.View;

public abstract class PtrDefaultHandler2 {
    public abstract void onRefreshBegin(PtrFrameLayout frame);

    public abstract void onLoadMoreBegin(PtrFrameLayout frame);

    /** A pull down refreshes when the content cannot scroll further up. */
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content) {
        return !content.canScrollVertically(-1);
    }

    /** A pull up loads more when the content cannot scroll further down. */
    public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content) {
        return !content.canScrollVertically(1);
    }
}
