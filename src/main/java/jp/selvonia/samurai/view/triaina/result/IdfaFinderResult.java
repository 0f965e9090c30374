/*
 * Returns one string value as a triaina webview Result, written to and read from a Parcel as a
 * single string.
 */
package jp.selvonia.samurai.view.triaina.result;

import android.os.Parcel;
import android.os.Parcelable;

import triaina.webview.entity.Result;

public class IdfaFinderResult implements Result {

    /**
     * Leaves idfa null.
     */
    public IdfaFinderResult() {

    }

    public IdfaFinderResult(String idfa) {
        this.idfa = idfa;
    }

    public IdfaFinderResult(Parcel src) {
        idfa = src.readString();
    }

    private String idfa;

    public String getIdfa() {
        return idfa;
    }

    /**
     * Writes one string, matching the single readString in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idfa);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<IdfaFinderResult> CREATOR = new Parcelable.Creator<IdfaFinderResult>() {

        @Override
        public IdfaFinderResult createFromParcel(Parcel source) {
            return new IdfaFinderResult(source);
        }

        @Override
        public IdfaFinderResult[] newArray(int size) {
            return new IdfaFinderResult[size];
        }

    };
}
