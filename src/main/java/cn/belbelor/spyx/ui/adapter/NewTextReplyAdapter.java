/*
 * Shows a fixed list of users, given to the constructor, as rows with a name and an asynchronously
 * loaded portrait, for replies. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package cn.belbelor.spyx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.belbelor.spyx.R;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.UserInfo;

import java.util.List;

/**
 * reply的adapter
 */

public class NewTextReplyAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * Must be non-null, since getCount and getItem use it directly. The adapter keeps the caller's
     * reference rather than a copy.
     */
    private List<UserInfo>  mUserList;

    public NewTextReplyAdapter(Context mContext, List<UserInfo> mUserList) {
        mLayoutInflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.mUserList = mUserList;

    }

    @Override
    public int getCount() {
        return mUserList.size();
    }

    @Override
    public Object getItem(int position) {
        return mUserList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow a user when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A recycled view without a tag is treated like no view, and a fresh row is inflated, so
        // the cast below always receives a holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_reply, parent, false);
            holder = new ViewHolder();
            holder.mUserName = (TextView) convertView.findViewById(R.id.text1);
            holder.mImageView = (AsyncImageView) convertView.findViewById(R.id.reply1);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }


        if (holder != null) {
            holder.mUserName.setText(mUserList.get(position).getName());
            // A user without a portrait uri gets de_default_portrait, the fallback image.
            holder.mImageView.setResource(mUserList.get(position).getPortraitUri() != null ? mUserList.get(position).getPortraitUri().toString() : null, R.drawable.de_default_portrait);
        }

        return convertView;
    }



    /**
     * Holds the name text and portrait view, looked up once for each inflated row.
     */
    static class ViewHolder {
        TextView mUserName;
        AsyncImageView mImageView;
    }
}
