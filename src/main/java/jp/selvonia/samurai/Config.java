/*
 * Compile-time constants: app name, URL scheme, a client app id built as the scheme plus "_app", a
 * client secret and Partytrack settings.
 */
package jp.selvonia.samurai;

public class Config {
	public static final String APP_NAME = "Samurai"; 
	public static final String APP_SCHEME = "samurai";
	public static final String APP_CLIENTAPP = APP_SCHEME + "_app";
	public static final String APP_CLIENT_SECRET_KEY = "YOUR_CLIENT_SECRET_KEY";
	public static final int PARTY_TRACK_APPID = 0;
	public static final String PARTY_TRACK_APPKEY = "YOUR_PARTY_TRACK_APPKEY";
}
