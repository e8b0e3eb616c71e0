/*
 * Fetches one ad description from the ad server's XML feed and binds it to the nested AdRoot
 * classes. The two-argument update builds a request URI from device facts, hands it to the
 * inherited updateByURL and rejects any result whose banner id is 0. The no-argument update always
 * throws, so callers must pass a context and sid. The request's device identifier is the
 * advertising ID unless app metadata turns that off; in that case it is the telephony device ID or
 * a network MAC address.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.elmefen.simpleframework.xml.Element;
import com.elmefen.simpleframework.xml.Root;

import java.io.IOException;
import java.io.Serializable;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class CommonXMLHandler extends SimpleBasedHandler<CommonXMLHandler.AdRoot> {

	@Override
	public AdRoot update() throws Exception {
		// Callers must use the overload that takes a context and sid.
		throw new ParameterNeededException(); // a context and sid are required
	}

	/**
	 * Returns the whole wrapper from updateByURL, so callers get both the parsed AdRoot and
	 * whatever else it carries. A bannerid element that is absent from the XML also leaves the
	 * value 0, so that response is rejected too.
	 */
	AdRootAndAdjxml<AdRoot> update(Context ctx, String sid) throws Exception {
		Config.LogDebug("CommonXMLHandler", "XML Data Feed Start");
		AdRootAndAdjxml<AdRoot> adrootAndAdjxml = super.updateByURL(AdRoot.class, ctx, getFeedURL(ctx, sid).toString());
		AdRoot result = adrootAndAdjxml.getAdrootValue();
		Config.LogDebug("CommonXMLHandler", "XML Stream Completed Banner ID: " + result.banner.bannerid);
		if (result.banner.bannerid == 0) {
			throw new Exception("Zero Banner ID");
		}
		return adrootAndAdjxml;
	}

	/**
	 * Reads the default display size, then appends every parameter to URL_ADJXML in a fixed order.
	 * Example: a 1080 by 1920 pixel display gives screensize=1080x1920.
	 */
	private Uri getFeedURL(Context ctx, String sid) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);

		Uri.Builder builder = Uri.parse(Config.URL_ADJXML).buildUpon();
		builder.appendQueryParameter("sid", sid);
		builder.appendQueryParameter("banner_sdk", Config.mainVERSION);
		builder.appendQueryParameter("platform", "Android");
		builder.appendQueryParameter("osversion", Build.VERSION.RELEASE);

		// Combines brand, manufacturer and model as "brand(manufacturer) model".
		String deviceModel = String.format("%s(%s) %s", Build.BRAND,Build.MANUFACTURER, Build.MODEL);
		builder.appendQueryParameter("deviceModel", deviceModel);
		builder.appendQueryParameter("screensize", String.format("%dx%d", displaymetrics.widthPixels, displaymetrics.heightPixels));

		builder.appendQueryParameter("camera", Commons.cameraAccessInManifest + "");
		builder.appendQueryParameter("microphone", Commons.recordAudioInManifest + "");
		builder.appendQueryParameter("wifi", Commons.checkConnectedToWifi(ctx) + "");

		builder.appendQueryParameter("gps", Commons.gpsLocation);

		// Fourteen digits of device-local time with no separators, built anew on each request.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String currentDateandTime = sdf.format(new Date());
		builder.appendQueryParameter("ts", currentDateandTime + "");
		// frequency cap handler
		builder.appendQueryParameter("fc", FrequencyCapHandler.loadAll(ctx, sid));

		// Starts empty; it stays empty when the phone-state flag is off or when getDeviceId
		// throws, because the exception is only logged.
		String uuid = ""; // unique user identifier
		TelephonyManager telephonyManager1 = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
		// only read IMEI if permission is declared
		if (Commons.foundReadPhoneState) {
			try {
				 uuid = telephonyManager1.getDeviceId() == null ? "" :  telephonyManager1.getDeviceId(); // Requires READ_PHONE_STATE
			} catch (Exception e) {
				Config.LogDebug("permission", "error: " + e);
			}
		}
		
		String cname = telephonyManager1.getNetworkOperatorName();
		
		// Check if ADID allows
		if (EnableADID(ctx)){
			uuid = getADID(ctx);
			Log.v("uuid ADID:", uuid);
		} else {
			// The MAC fallback runs when uuid contains only '0' characters (the empty string
			// included), or when it is the literal "null" and foundAccessNetworkState is set. It
			// tries wlan0 first and falls back to eth0 only when wlan0 yields "".
			if (uuid.replaceAll("0", "").equals("")||(uuid.equals("null") && Commons.foundAccessNetworkState)){
				uuid = getMACAddress("wlan0");
				if (uuid.equals("")) uuid = getMACAddress("eth0");
			}
			Log.v("uuid MAC:", uuid);
		}
		
		builder.appendQueryParameter("uuid", uuid); // advertising ID, IMEI or MAC address
		builder.appendQueryParameter("carrierName", cname);

		// A key missing from the map is sent as the text "null", because String.valueOf turns a
		// null Integer into that text.
		HashMap<String, Integer> dpHW = Commons.getDpHeightWidth(ctx);
		builder.appendQueryParameter("dpwidth", "" + String.valueOf(dpHW.get("width")));
		builder.appendQueryParameter("dpheight", "" + String.valueOf(dpHW.get("height")));

		builder.appendQueryParameter("tablet", Commons.isTabletDevice(ctx) + "");
		Config.LogDebug("isTabletDevice", "is tablet? = " + Commons.isTabletDevice(ctx));
		Config.LogDebug("isTabletDevice", "dpwidth = " + String.valueOf(dpHW.get("width")));
		Config.LogDebug("isTabletDevice", "dpheight = " + String.valueOf(dpHW.get("height")));

		Config.LogDebug("CommonXMLHandler", "XML Data URL: " + builder.toString());
		return builder.build();
	}

	@TargetApi(23)
	private void requestPhoneStatePermission(Context ctx) {
		try {
			Activity activity = (Activity) ctx;
			activity.requestPermissions(new String[] {"android.permission.READ_PHONE_STATE"}, 1);
		} catch(Exception e) {
			Config.LogDebug("permission", "problem requesting permission: " + e);
		}
	}

	@SuppressLint("NewApi")
	public static String getMACAddress(String interfaceName) {
		String macaddress;
		try {
			macaddress = "";
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) {
					continue;
				}

				byte[] mac = intf.getHardwareAddress();
				if (mac == null) {
					return "";
				}

				StringBuilder buf = new StringBuilder();
				for (int idx = 0; idx < mac.length; idx++) {
					// Each byte becomes two uppercase hex digits plus a colon; the trailing colon
					// is removed and the whole string lowercased. Example: bytes 0x0A and 0x1B
					// give "0a:1b".
					buf.append(String.format("%02X:", mac[idx]));
				}
				if (buf.length() > 0) {
					buf.deleteCharAt(buf.length() - 1);
				}
				macaddress = buf.toString().toLowerCase();
			}
			return macaddress;
		} catch (Exception ex) {
			macaddress = "getMACAddressError";
		}
		return macaddress;
	}

	/**
	 * Retrieve the Google Advertising ID
	 *
	 * @param context
	 *            context used to query the advertising ID
	 *
	 * @return Advertising ID
	 */
	public String getADID(Context context) {
		// A blocking Play services call; the library throws IllegalStateException when it runs on
		// the main thread. Every listed failure is only printed and leaves adInfo null.
		AdvertisingIdClient.Info adInfo = null;
		try {
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String advertId;
        String defaultAdvertId = "00000000000000000000000000000000"; // 32 Zeros
	    // Limited ad tracking and a failed lookup both return the fixed default string instead of
	    // a real ID.
	    if (adInfo != null) {
            advertId = adInfo.isLimitAdTrackingEnabled()? defaultAdvertId : adInfo.getId();
        } else {
            advertId = defaultAdvertId;
        }
		return advertId;
	}

	/**
	 * Reads the boolean meta-data key PixelSDKEnableADID from the host app's manifest, with a
	 * default of true. A missing package or missing meta-data, where the null bundle raises
	 * NullPointerException, also yields true. The context is cast to Activity.
	 */
	private Boolean EnableADID(Context ctx) {
		ApplicationInfo app = null;
		Boolean enableADID;
		Activity activity = (Activity) ctx;
		try {
			app = ctx.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			enableADID = bundle.getBoolean("PixelSDKEnableADID", true);
			return enableADID;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			return true; // return default true
		}
		return true;
	}

	/**
	 * strict=false makes the parser ignore unknown XML elements; of all the children, only tracker
	 * is required.
	 */
	@Root(name = "ad", strict = false)
	public final static class AdRoot implements Serializable {

		@Element()
		public Tracker tracker;

		@Element(required = false)
		public Banner banner = null;

		@Element(required = false)
		ExpendedContent expended_content = null;

		final static class Tracker implements Serializable {

			@Element(required = false)
			public String view_tracker_url;
			@Element(required = false)
			public String click_tracker_url;
			@Element(required = false)
			public String comscore_url;
			@Element(required = false)
			public String thirdparty_url;
			@Element(required = false)
			public String activity_tracker_url;
		}

		public final static class Banner implements Serializable {
			@Element(required = false)
			public String channel;
			@Element(required = false)
			public String banner_type;

			enum ContentType {
				bannerad, splashad, crazyad, audioad, videoad, overlayad, nativevideoad, UNKNOWN
			}

			/**
			 * valueOf needs an exact, case-sensitive match. A null or unknown banner_type is
			 * logged and mapped to UNKNOWN. Example: "videoad" maps to videoad, but "VideoAd" maps
			 * to UNKNOWN.
			 */
			ContentType getBannerType() {
				ContentType result = null;
				try {
					result = ContentType.valueOf(banner_type);
				} catch (Exception ex) {
					Config.LogDebug(getClass().getName(), ex.getMessage());
				}
				if (result == null) {
					result = ContentType.UNKNOWN;
				}
				return result;
			}

			@Element(required = false)
			public int bannerid;
			@Element(required = false)
			public String adalignment;
			@Element(required = false)
			public String banner_name;
			@Element(required = false)
			public String campaign_name;
			@Element(required = false)
			public String order_name;
			@Element(required = false)
			public String order_category;
			@Element(required = false)
			public String order_subcategory;
			@Element(required = false)
			public String advertiser_name;
			@Element(required = false)
			public int fc_dura;
			@Element(required = false)
			public String banner_content_url;
			@Element(required = false)
			public String banner_content_type;
			@Element(required = false)
			public String banner_content_zip;
			@Element(required = false)
			public boolean isCached = false;
			@Element(required = false)
			public String user_interaction;
			@Element(required = false)
			public String transition_style;
			@Element(required = false)
			public int autodismiss;
			@Element(required = false)
			public short banner_width;
			@Element(required = false)
			public short banner_height;
			@Element(required = false)
			public String app_name;
			@Element(required = false)
			public String close_button;
			@Element(required = false)
			public String space_tag;
			@Element(required = false)
			public int mraid;
		}

		public final static class ExpendedContent implements Serializable {

			@Element(required = false)
			public String expended_content_type;
			@Element(required = false)
			public String expended_content_url;
			@Element(required = false)
			public String expended_content_zip;
			@Element(required = false)
			public boolean isCached = false;

			enum ContentType {
				internal, external, phonelink, media, video, internal_splash, UNKNOWN
			}

			/**
			 * Rewrites the field in place before lookup, so the aliases internal_crazy, weblink
			 * and audio stay replaced by internal, external and media on later calls. A null type
			 * raises an exception, which is caught, and the method returns UNKNOWN.
			 */
			ContentType getExpendedContentType() {
				ContentType result = null;
				try {
					if (expended_content_type.equals("internal_crazy"))
						expended_content_type = "internal"; // map to internal
					if (expended_content_type.equals("weblink"))
						expended_content_type = "external"; // map to external
					if (expended_content_type.equals("audio"))
						expended_content_type = "media"; // map audio to media

					result = ContentType.valueOf(expended_content_type);
				} catch (Exception ex) {
					Config.LogDebug(getClass().getName(), ex.getMessage());
				}
				if (result == null) result = ContentType.UNKNOWN;
				return result;
			}
		}
	}
}
