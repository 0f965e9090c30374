/*
 * Returns an id and a key as strings through triaina's webview Result type. The Parcel form holds
 * the id first and then the key, and the Parcel constructor reads them back in that same order.
 */
package jp.selvonia.samurai.view.triaina.result;

import android.os.Parcel;
import android.os.Parcelable;

import triaina.webview.entity.Result;

public class DataTransferResult implements Result {

    /**
     * Leaves both fields null; writeString accepts null, so such an instance still writes to a
     * Parcel.
     */
    public DataTransferResult() {

    }

    public DataTransferResult(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public DataTransferResult(Parcel src) {
        id = src.readString();
        key = src.readString();
    }

    private String id;

    private String key;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * The order is id then key, as the Parcel constructor expects; swapping one side alone swaps
     * the two values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<DataTransferResult> CREATOR = new Parcelable.Creator<DataTransferResult>() {

        @Override
        public DataTransferResult createFromParcel(Parcel source) {
            return new DataTransferResult(source);
        }

        @Override
        public DataTransferResult[] newArray(int size) {
            return new DataTransferResult[size];
        }

    };
}
