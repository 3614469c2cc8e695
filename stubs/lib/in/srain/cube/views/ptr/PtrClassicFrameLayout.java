// Stand-in for android-Ultra-Pull-To-Refresh's (in.srain.cube.views.ptr) PtrClassicFrameLayout: adds a text header.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class PtrClassicFrameLayout extends PtrFrameLayout {
    private static final Map<String, Long> LAST_UPDATES = new HashMap<>();
    private String lastUpdateKey = "";
    private TextView header;

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        header = new TextView(getContext());
        header.setGravity(Gravity.CENTER);
        header.setVisibility(View.GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Screens of the same class share the "last updated" time shown in the header. */
    public void setLastUpdateTimeRelateObject(Object object) {
        lastUpdateKey = object.getClass().getName();
    }

    @Override
    protected void onStateChanged(int state) {
        if (state == IDLE) {
            header.setVisibility(View.GONE);
            LAST_UPDATES.put(lastUpdateKey, System.currentTimeMillis());
            return;
        }
        Long last = LAST_UPDATES.get(lastUpdateKey);
        String text = state == REFRESHING ? "正在刷新…" : "正在加载…";
        header.setText(last == null ? text : text + " 上次更新 " + DateFormat.format("HH:mm", last));
        ((LayoutParams) header.getLayoutParams()).gravity = state == REFRESHING ? Gravity.TOP : Gravity.BOTTOM;
        // The library's header follows the finger during the pull; this one stays hidden until a
        // refresh or load more has begun, then shows fixed text until the state returns to IDLE.
        header.setVisibility(View.VISIBLE);
        header.requestLayout();
    }
}
