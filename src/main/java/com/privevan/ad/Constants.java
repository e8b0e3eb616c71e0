/*
 * Holds the SDK's preference keys, type codes and server endpoints. It also holds mutable statics
 * that Configure.setConfiguration fills, plus the isPopOverShown flag used by the pop-over
 * activity. The endpoint strings are built once at class load from the device's OS version,
 * country and language, so later locale changes do not reach them.
 */
package com.privevan.ad;

class Constants
{
	/**
	 * Eleven %s slots for address parts, joined with "||" like the campaign strings that
	 * BaseAmazeAd splits.
	 */
	public static final String	AMAZE_LOCATION_PARAMETER	= "City=%s||Country=%s||CountryCode=%s||PostCodeExtension=%s||State=%s||Street=%s||SubAdministrativeArea=%s||SubLocality=%s||SubThoroughfare=%s||Thoroughfare=%s||ZIP=%s";
	
	// AmazeAdSDK information
	public static final String	KEY_AMAZE_PID								= "AMAZEPID";
	public static final String	KEY_ANDROID_UDID							= "ANDROIDUDID";
	public static final String	KEY_AMAZE_INFO								= "AMAZEINFO";
	public static final String	KEY_BANNER_IMAGES							= "BANNER_IMAGES";
	public static final String	KEY_BANNER_INTERVAL							= "AMAZEROTATETIME";
	public static final String 	KEY_TRADEMARK								= "AMAZETRADEMARK";
	public static final String 	KEY_LAST_CACHE_DATE							= "LAST_CACHE_DATE";
	public static final String	KEY_LOCATION								= "LOCATION";
	
	// AmazeAdBanner information
	public static final String	KEY_BANNER_INFO								= "BANNER_INFO";
	public static final String	KEY_POPOVER_TYPE							= "POPOVER_TYPE";
	public static final String	KEY_POPOVER_URL								= "POPOVER_URL";
	public static final String	KEY_BANNER_TYPE								= "BANNER_TYPE";
	public static final String 	KEY_INIT_BANNER								= "AMAZEKEYINITBANNER";
	
	public static String		PACKAGE_NAME;
	public static String		PID;
	public static String		UDID;
	public static String		UserName;
	
	public static final String  PERFIX_IMG_CACHE							= "amazecache_";
	
	// Screen
	public static int			SCREEN_WIDTH;
	public static int			SCREEN_HEIGHT;
	public static int			bannerInterval;
	public static String		location;
	
	// Booleans
	public static final boolean	isLogEnable									= BuildConfig.DEBUG;
	public static final boolean	isErrorEnable								= BuildConfig.DEBUG;
	public static final boolean	isDev										= BuildConfig.DEBUG;
	/**
	 * Raised in AmazeAdPopOverActivity.onCreate and lowered in its onPause.
	 */
	public static boolean		isPopOverShown								= false;
	
	// Definition
	public static final int		ABNP										= 1, ABOX = 2, CrazyAd = 3, AddictiveAd = 4;
	/**
	 * These are the executionType values that AmazeAdPopOverActivity switches on.
	 */
	public static final int		PopOverAlert								= 1, PopOverImage = 2, PopOverWeb = 3, PopOverVideo = 4, PopOverOthers = 5;
	public static final String	DATE_FORMATE_YYYYMMDD						= "yyyy-MM-dd";
	
	public static final String	TRACKING_CRAZYAD							= "crazyad", TRACKING_POPOVERAD = "popoverad";

	public enum ScreenStateType
	{
		ScreenOn, ScreenOff
	}

	public enum AppStateType
	{
		AppStateForeground, AppStateBackground, AppStateNotOpen
	}
	
	public static String		TAG											= "AmazeAdSDK";
	
	public static final String AMAZE_VERSION								= "0_9_9_8";
	/**
	 * Static fields initialize in textual order, so AMAZE_PARAMETER must stay above the API_
	 * fields; otherwise they would append "null".
	 */
	private static final String AMAZE_PARAMETER								= "sdk=android" + "-" + AMAZE_VERSION + "&android=" + Configure.getVersion() + "&country=" + Configure.getCountry() + "&lang=" + Configure.getLanguage();
	
	private Constants()
	{
	}
	
	private static final String API_DOMAIN()
	{
		// The news server setting (am730.server) points the ad server here too.
		String server = System.getProperty("am730.server");
		// Read once when the class loads, so the am730.server property must be set before
		// Constants is first used; without it the default host is used.
		return (server == null ? "https://api.adnetwork.example" : server) + "/api/adsrv/";
	}
	public static final String	API_INIT_BANNER	 							= API_DOMAIN() + "initBanner.php?" + AMAZE_PARAMETER;

	
	public static final String	API_GET_ABNP								= API_DOMAIN() + "getIBNPBanner.php?" + AMAZE_PARAMETER;
	public static final String	API_GET_SPONSOR								= API_DOMAIN() + "getSponsorBanner.php?" + AMAZE_PARAMETER;
	public static final String 	API_GET_MSB									= API_DOMAIN() + "getMSBBanner.php?" + AMAZE_PARAMETER;
	public static final String 	API_GET_ABOX								= API_DOMAIN() + "getBOXBanner.php?" + AMAZE_PARAMETER;
	public static final String 	API_GET_CRAZY_BANNER						= API_DOMAIN() + "getCrazyAdBanner.php?" + AMAZE_PARAMETER;
	
	/**
	 * Click and close endpoints carry only the SDK version, not the OS, country and language
	 * parameters.
	 */
	public static final String	API_CLICK_BANNER							= API_DOMAIN() + "clickBanner.php?sdk=android-" + AMAZE_VERSION;
	public static final String 	API_CLOSE_BANNER							= API_DOMAIN() + "closeBanner.php?sdk=android-" + AMAZE_VERSION;
		
}
