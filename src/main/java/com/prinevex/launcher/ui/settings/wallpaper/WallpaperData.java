/*
 * Parcelable record of one wallpaper, with a name, a main url and the urls kept in burl and turl;
 * it travels between activities inside WallpaperDataWrapper.
 */
package com.prinevex.launcher.ui.settings.wallpaper;

import android.os.Parcel;
import android.os.Parcelable;

public class WallpaperData implements Parcelable {

    String name, url, burl, turl;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
    public String getBurl() {
        return burl;
    }
    public String getTurl() {
        return turl;
    }

    /**
     * Of the three size urls, thumb goes to turl and large to burl; medium is not stored.
     */
    public WallpaperData(String name, String url, String thumb, String medium, String large) {
        this.name = name;
        this.url = url;
        this.burl = large;
        this.turl = thumb;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order name, url, burl, turl must match the read order in the Parcel
        // constructor, because parcels are read by position.
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeString(this.burl);
        dest.writeString(this.turl);
    }

    protected WallpaperData(Parcel in) {
        this.name = in.readString();
        this.url = in.readString();
        this.burl = in.readString();
        this.turl = in.readString();
    }

    public static final Parcelable.Creator<WallpaperData> CREATOR = new Parcelable.Creator<WallpaperData>() {
        @Override
        public WallpaperData createFromParcel(Parcel source) {
            return new WallpaperData(source);
        }

        @Override
        public WallpaperData[] newArray(int size) {
            return new WallpaperData[size];
        }
    };
}
