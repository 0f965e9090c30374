/*
 * Holds the app's URL constants: relative paths on the app server for pages and API calls, which
 * only work once joined to a host, plus absolute store addresses. The class has no instances; its
 * one method builds the app's store page from the package name.
 */
package jp.selvonia.samurai;

import android.content.Context;

import jp.selvonia.samurai.util.ServerApiUtil;

public class Urls {
	
    public final static String GAME_TOP_PAGE_URL = "/";
    
    public final static String GAME_MY_PAGE_URL = "/mypage/";
    
    public final static String AUTH_URI_STRING = "/api/token/issue";
    
    public final static String CREATE_USER_URI_STRING = "/api/user/create";
    
    public final static String VERSION_CHECK_URI_STRING = "/api/version/check";
	
    public final static String REGISTER_GCM_ID_URI_STRING = "/api/device/register";
	
    public final static String PURCHASE_URI_STRING = "/api/googleplay/purchase";
    
    public final static String PURCHASE_FINISH_URI_STRING = "/api/googleplay/purchase/finish";
    
    public final static String PURCHASE_ERROR_URI_STRING = "/api/googleplay/purchase/error";
    
    public final static String DATA_TRANSFER_FINISH_URI_STRING = "/api/dataTransfer/finish";
    
    public final static String GOOGLE_PLAY_URI_STRING = "https://play.google.com";
    
    public final static String GOOGLE_PLAY_APPS_URI_STRING = GOOGLE_PLAY_URI_STRING + "/store/apps/details";

    /**
	 * Google PlayでアプリのページのURLを取得します。
	 */
	public final static String getGooglePlayAppUriString(final Context context) {
		// Adds the package name as the "id" query parameter to GOOGLE_PLAY_APPS_URI_STRING, so
		// package p gives that details URL with id=p.
		return ServerApiUtil.appendQueryParameter(GOOGLE_PLAY_APPS_URI_STRING, "id", context.getPackageName());
	}

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Urls(){}

}
