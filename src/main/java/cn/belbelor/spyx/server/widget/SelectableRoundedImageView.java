package cn.belbelor.spyx.server.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The portrait view of lists and cards. */
public class SelectableRoundedImageView extends ImageView {

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
