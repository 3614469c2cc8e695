/*
 * Immutable friend record built from server data or from a parcel; the portrait is a Uri, and the
 * display name may be null, as the three-argument constructor sets it.
 */
package cn.belbelor.spyx.db;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** A friend of the signed-in user (or the user), as shown in lists and passed to detail screens. */
public class Friend implements Parcelable {

    private final String userId;
    private final String name;
    private final Uri portraitUri;
    private final String displayName;

    public Friend(String userId, String name, Uri portraitUri) {
        this(userId, name, portraitUri, null);
    }

    public Friend(String userId, String name, Uri portraitUri, String displayName) {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
        this.displayName = displayName;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public Uri getPortraitUri() {
        return portraitUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Whether the user gave this friend a display name of their own. */
    public boolean isExitsDisplayName() {
        // Null and empty both count as no display name.
        return !TextUtils.isEmpty(displayName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the read order in createFromParcel: id, name, portrait,
        // display name.
        dest.writeString(userId);
        dest.writeString(name);
        // The static Uri helper writes a marker for null too, so a null portrait survives the
        // round trip.
        Uri.writeToParcel(dest, portraitUri);
        dest.writeString(displayName);
    }

    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads follow the write order.
            return new Friend(source.readString(), source.readString(),
                    Uri.CREATOR.createFromParcel(source), source.readString());
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };
}
