/*
 * Fans out each broadcast it receives to the Partytrack, Adjust and Google Analytics referrer
 * receivers, in that order, passing each the same context and intent.
 */
package jp.selvonia.samurai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import it.partytrack.sdk.ReferrerReceiver;

public class AppInstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		new ReferrerReceiver().onReceive(context, intent);
		new AdjustReferrerReceiver().onReceive(context, intent); //Adjust SDK
		new CampaignTrackingReceiver().onReceive(context, intent); //GoogleAnalytics
	}
}
