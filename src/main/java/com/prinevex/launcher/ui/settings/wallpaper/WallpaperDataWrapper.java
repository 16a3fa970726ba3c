/*
 * Parcelable holder that lets a whole WallpaperData list travel as a single Intent extra.
 */
package com.prinevex.launcher.ui.settings.wallpaper;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WallpaperDataWrapper implements Parcelable {

    private List<WallpaperData> list;

    public WallpaperDataWrapper(List<WallpaperData> list) {
        this.list = list;
    }

    public List<WallpaperData> getList() {
        return list;
    }

    public void setList(List<WallpaperData> list) {
        this.list = list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList writes a count, then each item through WallpaperData.writeToParcel, or -1
        // for a null list. createTypedArrayList reads that back, rebuilding the items into a new
        // ArrayList, or returning null for -1.
        dest.writeTypedList(this.list);
    }

    protected WallpaperDataWrapper(Parcel in) {
        this.list = in.createTypedArrayList(WallpaperData.CREATOR);
    }

    public static final Creator<WallpaperDataWrapper> CREATOR = new Creator<WallpaperDataWrapper>() {
        @Override
        public WallpaperDataWrapper createFromParcel(Parcel source) {
            return new WallpaperDataWrapper(source);
        }

        @Override
        public WallpaperDataWrapper[] newArray(int size) {
            return new WallpaperDataWrapper[size];
        }
    };
}
