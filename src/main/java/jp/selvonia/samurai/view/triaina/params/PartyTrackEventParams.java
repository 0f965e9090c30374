/*
 * Holds a single int id as a Params object for triaina's webview layer, written to and read from a
 * Parcel as one int.
 */
package jp.selvonia.samurai.view.triaina.params;

import android.os.Parcel;
import android.os.Parcelable;

import triaina.webview.entity.Params;

public class PartyTrackEventParams implements Params {

    /**
     * Leaves id at 0.
     */
    public PartyTrackEventParams() {

    }

    public PartyTrackEventParams(int id) {
        this.id = id;
    }

    public PartyTrackEventParams(Parcel src) {
        id = src.readInt();
    }

    private int id;

    public int getId() {
        return id;
    }

    /**
     * Writes one int, matching the single readInt in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<PartyTrackEventParams> CREATOR = new Parcelable.Creator<PartyTrackEventParams>() {

        @Override
        public PartyTrackEventParams createFromParcel(Parcel source) {
            return new PartyTrackEventParams(source);
        }

        @Override
        public PartyTrackEventParams[] newArray(int size) {
            return new PartyTrackEventParams[size];
        }

    };
}
