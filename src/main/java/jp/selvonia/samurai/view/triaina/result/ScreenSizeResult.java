/*
 * Returns a width and a height as triaina webview Result fields. Both are kept as strings, not
 * numbers, so callers must parse them. The Parcel form holds the width first and then the height,
 * in the order the Parcel constructor reads them.
 */
package jp.selvonia.samurai.view.triaina.result;

import android.os.Parcel;
import android.os.Parcelable;

import triaina.webview.entity.Result;

public class ScreenSizeResult implements Result {

    public ScreenSizeResult() {

    }

    public ScreenSizeResult(String width, String height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads the width first, then the height, in the same order writeToParcel writes them.
     */
    public ScreenSizeResult(Parcel src) {
        width = src.readString();
        height = src.readString();
    }

    private String width;

    private String height;

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }


    /**
     * Changing this order without the Parcel constructor would swap width and height.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(width);
        dest.writeString(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<ScreenSizeResult> CREATOR = new Parcelable.Creator<ScreenSizeResult>() {

        @Override
        public ScreenSizeResult createFromParcel(Parcel source) {
            return new ScreenSizeResult(source);
        }

        @Override
        public ScreenSizeResult[] newArray(int size) {
            return new ScreenSizeResult[size];
        }

    };
}
