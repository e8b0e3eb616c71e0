/*
 * Static helpers for the ad SDK. setConfiguration fills the mutable fields of Constants from
 * shared preferences and from the device: package name, PID, device id, account name, screen size,
 * banner interval and location. getMyAppState compares tasks against Constants.PACKAGE_NAME, so
 * setConfiguration or setAmazePID must run before it. Other helpers build the intent for an ad's
 * tap-through link, check network state, format and split dates, and describe the device and
 * locale. Log and Error have empty bodies, so messages passed to them are dropped.
 */
package com.privevan.ad;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Configure
{
	private Configure()
	{

	}

	public static void Log(String strLog)
	{
	}

	public static void Error(String strError)
	{
	}

	static boolean setConfiguration(Context context)
	{
		boolean isSuccess = false;
		try
		{
			Constants.PACKAGE_NAME = context.getPackageName();
			SharedPreferences settings = context.getSharedPreferences(Constants.PACKAGE_NAME, Context.MODE_PRIVATE);
	        
			Constants.PID = settings.getString(Constants.KEY_AMAZE_PID, "");
			
			Constants.UDID = settings.getString(Constants.KEY_ANDROID_UDID, "");
			// The device id is computed once and saved; later runs reuse the stored value rather
			// than recomputing it.
			if (Constants.UDID.length() == 0)
			{
				Constants.UDID = getAndroidUDID(context);
				settings.edit().putString(Constants.KEY_ANDROID_UDID, Constants.UDID).commit();
			}
			
			Constants.UserName = getUsername(context);
						
	        DisplayMetrics display = new DisplayMetrics();
	        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	        wm.getDefaultDisplay().getMetrics(display);
	        Constants.SCREEN_WIDTH = display.widthPixels;
	        Constants.SCREEN_HEIGHT = display.heightPixels;
			
			// 15 is used until a value has been saved under KEY_BANNER_INTERVAL.
			Constants.bannerInterval = settings.getInt(Constants.KEY_BANNER_INTERVAL, 15);
			Constants.location = settings.getString(Constants.KEY_LOCATION, null);
			
			// Any exception leaves the fields already set in place and returns false.
			isSuccess = true;
		}
		catch (Exception e)
		{
			Configure.Error("setConfiguration Fail!");
			e.printStackTrace();
		}

		return isSuccess;
	}
	
	static void setAmazePID(Context context, String pid)
	{
		// Null, empty or whitespace-only PIDs are ignored, keeping the previous PID.
		if (pid == null || pid.trim().length() == 0)
			return;
		
		Constants.PACKAGE_NAME = context.getPackageName();
		SharedPreferences settings = context.getSharedPreferences(Constants.PACKAGE_NAME, Context.MODE_PRIVATE);
        
		Constants.PID = pid;
		settings.edit().putString(Constants.KEY_AMAZE_PID, Constants.PID).commit();
		
	}
	
	static float convertDipToPx(Context ctx, float dipValue)
	{
		float px = 0;
		// With a null context the result is 0; otherwise dips scale by display density, so 10 dip
		// at density 2.0 gives 20 px.
		if (ctx != null)
		{
			px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, ctx.getResources()
					.getDisplayMetrics());
		}

		return px;
	}

	static Constants.AppStateType getMyAppState(Context context, int tasks)
	{
		Constants.AppStateType appStatus = Constants.AppStateType.AppStateNotOpen;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first tasks entries are scanned, most recent first. The package found at index
		// 0 means foreground, found at a later index means background, and not found means not
		// open.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(tasks);
		int size = taskInfo.size();
		boolean bFound = false;
		for (int i = 0; i < size && !bFound; i ++) {
			ComponentName componentInfo = taskInfo.get(i).topActivity;
			String currentPackage = componentInfo.getPackageName();
			if (currentPackage.equals(Constants.PACKAGE_NAME))
			{
				bFound = true;
				
				if (i == 0)
					appStatus = Constants.AppStateType.AppStateForeground;
				else
					appStatus = Constants.AppStateType.AppStateBackground;
			}
		}

		return appStatus;
	}
	
	static Intent getUrlIntentAction(String url, final int GROUP_CLICKED)
	{
		Log("getUrlIntentAction url: " + url);
		
		Intent tapIntent = null;
		
		// Branches are tested in the order written, so the first matching scheme or host wins. A
		// link matching none, or a plain http link when GROUP_CLICKED is not 1, yields null.
		if(url.startsWith("market:"))
		{
			tapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if(url.startsWith("sms:"))
		{
			// "sms:123:hello" splits into "sms", "123" and "hello"; the number becomes "address"
			// and the third part "sms_body", so any text after a further colon is dropped.
			String[] smsParts = url.split("\\:");

			tapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
			tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if(smsParts.length > 2)
			{
				tapIntent.putExtra("address", smsParts[1]);
				tapIntent.putExtra("sms_body", smsParts[2]);
			}
			else if(smsParts.length > 1)
			{
				tapIntent.putExtra("address", smsParts[1]);
			}
			
			tapIntent.setType("vnd.android-dir/mms-sms");
		}
		else if(url.startsWith("tel:"))
		{
			tapIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if(url.startsWith("mailto:"))
		{
			tapIntent = new Intent(Intent.ACTION_SEND);
			tapIntent.setType("text/html");

			// Everything after the first colon becomes the single recipient in EXTRA_EMAIL.
			int colonIndex = url.indexOf(":");
			String mailString = url.substring(colonIndex + 1);

			tapIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { mailString });
		}
		else if(url.startsWith("Activity:") || url.startsWith("activity:"))
		{
			int colonIndex = url.indexOf(":");
			// Drops only the "activity:" prefix and views the rest as a URI.
			String linkString = url.substring(colonIndex + 1);

			tapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkString));
			tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if(url.contains("api.redirect.adnetwork.example"))
		{
			tapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if((url.startsWith("https://play.google.com") || url.startsWith("http://play.google.com")))
		{
			tapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if(url.startsWith("fb:"))
		{
			tapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if(url.startsWith("http") && GROUP_CLICKED == 1)
		{
			tapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		return tapIntent;
	}
	
	
	public static String getCurrentDate(String dateFormat)
	{
		String dateString = null;
		Calendar c = null;
		
		try
		{
			c = Calendar.getInstance();
			// An invalid pattern throws IllegalArgumentException, which is caught here, so null is
			// returned.
			SimpleDateFormat df = new SimpleDateFormat(dateFormat);
			dateString = df.format(c.getTime());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return dateString;
	}
	
	public static int getYearFromDate(String dateString, String dateFormat)
	{
		int year = 0;
		Date date = null;
		
		try
		{
			SimpleDateFormat df = new SimpleDateFormat(dateFormat);
			date = df.parse(dateString);
			// Date.getYear counts from 1900, hence the offset; a parse failure returns 0.
			year = date.getYear() + 1900;
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return year;
	}
	
	public static int getMonthFromDate(String dateString, String dateFormat)
	{
		int month = 0;
		Date date = null;
		
		try
		{
			SimpleDateFormat df = new SimpleDateFormat(dateFormat);
			date = df.parse(dateString);
			// Months are zero-based, so March gives 2.
			month = date.getMonth();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return month;
	}
	
	public static int getDayFromDate(String dateString, String dateFormat)
	{
		int day = 0;
		Date date = null;
		
		try
		{
			SimpleDateFormat df = new SimpleDateFormat(dateFormat);
			date = df.parse(dateString);
			// getDate returns the day of the month, from 1 to 31.
			day = date.getDate();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		
		return day;
	}
		
	static String getVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	static String getCountry()
	{
		return Locale.getDefault().getDisplayCountry();
	}
	
	static String getLanguage()
	{
		return Locale.getDefault().getLanguage();
	}
	
	static String getAndroidUDID(Context context)
	{
		String m_szAndroidID = "", m_szWLANMAC = "";
		try
		{
			// Both lookups share one try, so a failure reading ANDROID_ID also leaves the MAC part
			// empty.
			m_szAndroidID = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
			m_szWLANMAC = m_szWLANMAC.replaceAll(":", "");

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (m_szAndroidID == null)
			m_szAndroidID = "";

		if (m_szWLANMAC == null)
			m_szWLANMAC = "";

		// The id is ANDROID_ID followed by the MAC address without colons, both trimmed and
		// upper-cased; either part may be empty.
		return m_szAndroidID.trim().toUpperCase()
				+ m_szWLANMAC.trim().toUpperCase();
	}
	
	static final String getDeviceName()
	{
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    // Avoids repeating the manufacturer when the model string already starts with it.
	    if (model.startsWith(manufacturer))
	    {
	        return model;
	    }
	    else
	    {
	        return manufacturer + " " + model;
	    }
	}

	static final String getUsername(Context context)
	{
		// Stays the literal string "null" when the permission is missing, when no account name
		// looks like an email, or when the lookup fails.
		String possibleEmail = "null";
		
		boolean isPermissionGranted = isPermissionGranted(context, "android.permission.GET_ACCOUNTS");
		try
		{
			if (isPermissionGranted)
			{
				AccountManager manager = AccountManager.get(context);
				Account[] accounts = manager.getAccounts();
				List<String> possibleEmails = new LinkedList<String>();

				for (Account account : accounts)
				{
					if (isEmailValid(account.name))
						possibleEmails.add(account.name);
				}

				if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
					// Keeps the part before "@" of the first account name that passes
					// isEmailValid.
					String[] emailParts = possibleEmails.get(0).split("@");
					if (emailParts.length > 0 && emailParts[0] != null)
						possibleEmail = emailParts[0];
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return possibleEmail;
	}
	
	static boolean isConnectedToNetwork(Context context)
	{
		NetworkInfo.State netState = null;

		try
		{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo nInfo = cm.getActiveNetworkInfo();
			if (nInfo != null)
				netState = nInfo.getState();
		}
		catch(Exception e)
		{
			Configure.Error("Get Network State Fail!");
			netState = null;
		}
		
		// Only CONNECTED counts; a CONNECTING state or no active network returns false.
		return netState != null && netState == NetworkInfo.State.CONNECTED;
	}

	static boolean isPermissionGranted(Context context, String permission)
	{
		int res = context.checkCallingOrSelfPermission(permission);
		return res == PackageManager.PERMISSION_GRANTED;
	}
	
	static boolean isEmailValid(String email)
	{
		boolean isValid = false;

		// Requires a last label of 2 to 4 letters, matched case-insensitively, so names with
		// longer top-level domains are rejected.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}
	
}
