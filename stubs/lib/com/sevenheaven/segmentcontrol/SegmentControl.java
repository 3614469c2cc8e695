// Stand-in for SegmentControl (com.sevenheaven.segmentcontrol): one tappable text per segment of android:text="a|b".
package com.sevenheaven.segmentcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SegmentControl extends LinearLayout {
    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    private OnSegmentControlClickListener listener;

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        String[] segments = text == null ? new String[0] : text.toString().split("\\|");
        for (int i = 0; i < segments.length; i++) {
            final int index = i;
            TextView segment = new TextView(context);
            segment.setText(segments[i]);
            segment.setGravity(Gravity.CENTER);
            segment.setPadding(8, 8, 8, 8);
            segment.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index);
                    if (listener != null) {
                        listener.onSegmentControlClick(index);
                    }
                }
            });
            addView(segment, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        setSelectedIndex(0);
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        this.listener = listener;
    }

    /** Marks the segment at index as selected; does not call the listener. */
    public void setSelectedIndex(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView segment = (TextView) getChildAt(i);
            segment.setSelected(i == index);
            // This stub uses fixed colours, while the library's control takes its colours from
            // layout attributes.
            segment.setBackgroundColor(i == index ? Color.rgb(255, 140, 0) : Color.TRANSPARENT);
            segment.setTextColor(i == index ? Color.WHITE : Color.rgb(255, 140, 0));
        }
    }
}
