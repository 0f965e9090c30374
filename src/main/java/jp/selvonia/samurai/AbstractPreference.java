/*
 * Contract for stores that export their fields into, and restore them from, a TransferDataBuilder.
 */
package jp.selvonia.samurai;

import android.content.Context;

import jp.selvonia.samurai.transfer.TransferDataBuilder;

public interface AbstractPreference {
    public void putDataAll(TransferDataBuilder builder);
    public void setDataAll(Context context, TransferDataBuilder builder);
}
