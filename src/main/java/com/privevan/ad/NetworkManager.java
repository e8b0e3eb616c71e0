/*
 * Background tasks that each make one HTTP GET through inherited helpers, using the inherited mURL
 * field as the address. GetInfo returns the reply text, GetImage decodes the reply body into a
 * Bitmap, and IntiBanner parses the reply into two integer settings. The two tracking tasks build
 * their own URL in the constructor and send it without reading a reply.
 */
package com.privevan.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.InputStream;

class NetworkManager extends BaseNetworkManager {

	public static class  GetInfo extends BaseThreadTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void params) {

			//Replace space to %20
			String result = "";
			try{
				// Spaces and pipes are percent-escaped before sending. If the request throws, the
				// trace is printed and the initial result is returned unchanged.
				result = getStringFromHttpGet(mURL.replace(" ", "%20").replace("|", "%7C"));
			}catch(Exception e){
				e.printStackTrace();
			}
			return result;
		}
	}

	public static class  GetImage extends BaseThreadTask<Void, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(Void params) {

			InputStream inputstream = null;

			Bitmap bmp = null;
			try{
				inputstream = getInputStreamFromHttpGet(mURL);
				BufferedInputStream bis = new BufferedInputStream(inputstream);
				// decodeStream returns null for bytes it cannot decode, so a null result means
				// either that or a thrown exception.
				bmp = BitmapFactory.decodeStream(bis);
				bis.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			return bmp;
		}
	}
	
	public static class  IntiBanner extends BaseThreadTask<Void, Void, Void> {

		int trademark = 1;
		int interval = 15;

		@Override
		protected Void doInBackground(Void params) {
			String url = mURL.replace(" ", "%20").replace("|", "%7C");

			Configure.Log("IntiBanner url: " + url);
		
			String result = NetworkManager.getStringFromHttpGet(url);

			if(result != null){	
				// Splits on the literal "||" (each pipe is escaped for the regex), so "2||20"
				// gives trademark 2 and interval 20. A null reply keeps the initial 1 and 15.
				String[] tempInfo = result.split("\\|\\|");
				try{
					if(tempInfo.length > 0)
						trademark = Integer.parseInt(tempInfo[0]);
				}catch(Exception e){
					Configure.Error("Parse trademark fail!");
					e.printStackTrace();
				}
				
		
				try{
					// Resetting first means a missing or unparsable second field leaves 15. Parsed
					// values above 30 also become 15, so "1||45" gives 15, while 30 or less,
					// negatives included, is kept.
					interval = 15;
					if(tempInfo.length > 1){
						interval = Integer.parseInt(tempInfo[1]);
						if(interval > 30)
							interval = 15;
					}
				}catch(Exception e){
					Configure.Error("Parse interval fail!");
					e.printStackTrace();
				}
			}

			return null;
		}
	}
	
	public static class TrackingBannerClicked extends BaseThreadTask<Void, Void, Void> {
		
		public TrackingBannerClicked(int cid){
			Configure.Log("TrackingBannerClicked: cid=" + cid);
			mURL =Constants.API_CLICK_BANNER + "&dname=" + Constants.UserName + "&pid=" + Constants.PID +
					   "&cid=" + cid + "&did=" + Constants.UDID;
		}
		
		@Override
		protected Void doInBackground(Void params) {
			NetworkManager.httpGet(mURL);
			return null;
		}
	}
	
	public static class TrackingBannerClosed extends BaseThreadTask<Void, Void, Void> {
		
		public TrackingBannerClosed(int cid, int duration, String format){
			Configure.Log("TrackingBannerClosed: cid=" + cid + "duration=" + duration + "format=" + format);
			mURL =Constants.API_CLOSE_BANNER + "&dname=" + Constants.UserName + "&pid=" + Constants.PID +
					   "&cid=" + cid + "&did=" + Constants.UDID + "&duration=" + duration + "&format=" + format;
		}
		
		@Override
		protected Void doInBackground(Void params) {
			NetworkManager.httpGet(mURL);
			return null;
		}
	}
}
