/*
 * Shows a piece of HTML text in a TextView; the content can be set before or after the view
 * exists.
 */
package cn.belbelor.spyx.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.belbelor.spyx.R;

public class GameTextFragment extends Fragment {

    /**
     * Held so that text set before onCreateView is rendered when the view is built.
     */
    private String content;
    private TextView textView;

    public GameTextFragment() {
        content = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view  = inflater.inflate(R.layout.fragment_game_text, container, false);
        textView = (TextView) view.findViewById(R.id.content);
        textView.setText(Html.fromHtml(content));
        return view;
    }
    /**
     * Null becomes empty; the text updates at once if the view exists, otherwise onCreateView
     * renders it later.
     */
    public void setContent(String content) {
        this.content = content != null ? content : "";
        if (textView != null) {
            textView.setText(Html.fromHtml(this.content));
        }
    }
}
