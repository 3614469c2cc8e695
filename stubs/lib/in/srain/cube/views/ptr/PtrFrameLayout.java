// Stand-in for android-Ultra-Pull-To-Refresh's (in.srain.cube.views.ptr) PtrFrameLayout: pull gestures around one content view.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class PtrFrameLayout extends FrameLayout {
    protected static final int IDLE = 0;
    protected static final int REFRESHING = 1;
    protected static final int LOADING_MORE = 2;

    private PtrDefaultHandler2 handler;
    private View content;
    private int state = IDLE;
    private float downY;
    private boolean canRefresh;
    private boolean canLoadMore;

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildCount() > 0 ? getChildAt(0) : null;
    }

    public void setPtrHandler(PtrDefaultHandler2 handler) {
        this.handler = handler;
    }

    /** Ends a running refresh or load more. */
    public void refreshComplete() {
        if (state != IDLE) {
            state = IDLE;
            onStateChanged(IDLE);
        }
    }

    /** Called when a refresh or load more starts (REFRESHING, LOADING_MORE) or ends (IDLE). */
    protected void onStateChanged(int state) {
    }

    /** Watches the gesture while passing every event on: down, a move past the threshold, up. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        boolean handled = super.dispatchTouchEvent(e);
        if (handler == null || content == null || state != IDLE) {
            return handled;
        }
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            canRefresh = handler.checkCanDoRefresh(this, content);
            canLoadMore = handler.checkCanDoLoadMore(this, content);
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            float dy = e.getY() - downY;
            // The library drags the content with the finger and animates it back; this stub moves
            // nothing and decides only on release, starting a refresh or load more when the finger
            // travelled more than 50 dp.
            float threshold = 50 * getResources().getDisplayMetrics().density;
            if (dy > threshold && canRefresh) {
                state = REFRESHING;
                onStateChanged(state);
                handler.onRefreshBegin(this);
            } else if (dy < -threshold && canLoadMore) {
                state = LOADING_MORE;
                onStateChanged(state);
                handler.onLoadMoreBegin(this);
            }
        }
        return handled;
    }
}
