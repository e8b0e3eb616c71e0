/*
 * Shows confirmation dialogs before leaving the app for a web or market link or before placing a
 * phone call. Each init method sets a message and buttons from Language strings, creates the
 * dialog, gives it to the listener, then shows it. Confirm, cancel and dismiss each clear the
 * shared static isShown flag. initPhoneCall sets the flag by replacing it with a new true
 * instance; initWeblink never sets it.
 */
package com.elmefen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

public class CustomBuilder extends AlertDialog.Builder {

	private Context context;
	public static AtomicBoolean isShown = new AtomicBoolean(false);

	public CustomBuilder(Context context) {
		super(context);
		this.context = context;
	}

	public void initWeblink(final String url, final Commons.Language language,
			final AdControl.OnDialogCreateListener onDialogCreateListener) {
		boolean isMarketLink = false;
		try {
			// A scheme of "market", in any case, selects the market message. A URL with no scheme
			// raises NullPointerException, which is caught, and the URL is treated as a web link.
			isMarketLink = "market".equals(URI.create(url).getScheme().toLowerCase());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The ternary binds before the concatenation, so the URL is appended only to the web-link
		// message.
		setMessage(isMarketLink ? language.MESSAGE_MARKET : language.MESSAGE_WEBLINK + url);
		setPositiveButton(language.CONFIRM, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					isShown.set(false);
					Intent intentWeb = new Intent("android.intent.action.VIEW", Uri.parse(url));
					// NEW_TASK lets a non-Activity context start the viewer; a failure shows a
					// toast instead.
					context.startActivity(intentWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception ex) {
					Toast.makeText(context, language.FAILED_OPEN_LINK, Toast.LENGTH_LONG).show();
					ex.printStackTrace();
				}
			}
		});
		setNegativeButton(language.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isShown.set(false);
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = create();
		onDialogCreateListener.onDialogCreate(alertDialog);
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isShown.set(false);
			}
		});
		alertDialog.show();
	}

	public void initPhoneCall(final String url, final Commons.Language language,
			final AdControl.OnDialogCreateListener onDialogCreateListener) {

		final Uri telUri = Uri.parse(url);
		isShown = new AtomicBoolean(true);
		// Shows only the scheme-specific part, so "tel:123" is displayed as "123".
		setMessage(language.MESSAGE_CALL + telUri.getSchemeSpecificPart() + "?");
		setPositiveButton(language.CONFIRM, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					// need to check for phone call permission
					Intent intentCall = new Intent("android.intent.action.CALL", telUri);
					isShown.set(false);
					context.startActivity(intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch(Exception e) {
					Config.LogDebug("permission", "initphonecall error: " + e);
				}
			}
		});
		setNegativeButton(language.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isShown.set(false);
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = create();
		// The listener receives the dialog before it is shown, so it can adjust or track it.
		onDialogCreateListener.onDialogCreate(alertDialog);		
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isShown.set(false);
			}
		});
		alertDialog.show();
	}

}
