/*
 * Carries an audio id, a loop flag and an action across a Parcel as three strings, as a Params
 * object for triaina's webview layer. writeToParcel and the Parcel constructor use the same order
 * (audioId, loop, action), and CREATOR relies on that order to rebuild instances.
 */
package jp.selvonia.samurai.view.triaina.params;

import android.os.Parcel;
import android.os.Parcelable;

import triaina.webview.entity.Params;

public class MusicPlayParams implements Params {

    public MusicPlayParams() {

    }

    public MusicPlayParams(String audioId, String loop, String action) {
        this.audioId = audioId;
        this.loop = loop;
        this.action = action;
    }

    public MusicPlayParams(Parcel src) {
        audioId = src.readString();
        loop = src.readString();
        action = src.readString();
    }

    private String audioId;

    private String loop;

    private String action;

    public String getAudioId() {
        return audioId;
    }

    /**
     * The loop flag is kept as raw text: "true" in any letter case gives true, while null, "1" or
     * "yes" give false.
     */
    public boolean getLoop() {
        return "true".equalsIgnoreCase(loop);
    }

    public String getAction() {
        return action;
    }

    /**
     * The order must match the Parcel constructor; changing only one side would put values into
     * the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(audioId);
        dest.writeString(loop);
        dest.writeString(action);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<MusicPlayParams> CREATOR = new Parcelable.Creator<MusicPlayParams>() {

        @Override
        public MusicPlayParams createFromParcel(Parcel source) {
            return new MusicPlayParams(source);
        }

        @Override
        public MusicPlayParams[] newArray(int size) {
            return new MusicPlayParams[size];
        }

    };
}
