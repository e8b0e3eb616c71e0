/*
 * Provides an about dialog whose content is a single adapter row: two logos that open web pages in
 * a browser, and a hidden tap gesture that toggles a banner preference. onCreateDialog builds an
 * AlertDialog around AboutUsAdapter, which also serves as the dialog's click listener. getView
 * wires the row's three click listeners, and each logo listener opens its page through goToURL.
 * The tap gesture keeps its count inside its own listener and stores the result in the default
 * SharedPreferences under R.string.key_disable_banner.
 */
package com.raltavik.am730.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.raltavik.am730.Commons;
import com.raltavik.am730.R;
import com.raltavik.am730.parser.MobileNewsListParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AboutUsDialogFragment extends DialogFragment {

    /**
     * Reports exactly one row and returns no item object, so the list shows only the
     * dialog_aboutus layout. The same instance is handed to the builder as both adapter and click
     * listener.
     */
    public static class AboutUsAdapter extends BaseAdapter implements DialogInterface.OnClickListener {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (convertView == null) {
                // The layout is inflated only when no recycled view is given; the listeners below
                // are reattached on every call either way.
                convertView = inflater.inflate(R.layout.dialog_aboutus, null);
            }

            convertView.findViewById(R.id.raltavikLogo).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // startActivity throws ActivityNotFoundException when no app handles
                    // ACTION_VIEW, so the call is wrapped and the error only printed.
                    try {
                        AboutUsDialogFragment.goToURL(v.getContext(), "http://www.studio.example");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            convertView.findViewById(R.id.imgAM730Logo).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        AboutUsDialogFragment.goToURL(v.getContext(), "http://www.dailypaper.example");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Counts taps on the whole row; its count field lives in this listener, so a new count
            // starts each time getView runs.
            View.OnClickListener easterEgg = new View.OnClickListener() {
                private int count = 0;

                @Override
                public void onClick(View v) {
                    try {
                        // The first tap of a series schedules the reset, so five taps must land
                        // within one second of that first tap.
                        if (count == 0) {
                            // reset in 1000 ms
                            v.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    count = 0;
                                }
                            }, 1000);
                        }
                        count++;

                        // On the fifth tap the stored flag (default false) is read, a toast
                        // reports the old state, and the inverted value is written back.
                        if (count == 5) {
                            // enable or disable
                            Context mContext = v.getContext();
                            SharedPreferences sharedPreferences = PreferenceManager
                                    .getDefaultSharedPreferences(mContext);
                            String key = mContext
                                    .getString(R.string.key_disable_banner);
                            boolean disableBanner = sharedPreferences
                                    .getBoolean(key, false);
                            if (disableBanner) {
                                // enabled

                                Toast.makeText(v.getContext(), "Forget it",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // disabled
                                Toast.makeText(v.getContext(), "You got me.",
                                        Toast.LENGTH_LONG).show();
                            }

                            // apply() stores the flipped value without waiting for the disk write
                            // to finish.
                            sharedPreferences.edit()
                                    .putBoolean(key, !disableBanner).apply();

                            // Zeroing here lets a new series start at once; the reset already
                            // scheduled still fires later and zeroes the count again.
                            count = 0;

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            convertView.setOnClickListener(easterEgg);

            convertView.setBackgroundResource(android.R.color.transparent);

            return convertView;
        }

        /**
         * Does nothing; taps are handled by the listeners that getView sets on the row and its
         * logos.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Formats each CPDate's last-modified time with the pattern yyyy年MM月dd日, one string per
        // entry, in list order.
        ArrayList<MobileNewsListParser.NewsList.CPDate> cpDateList = Commons
                .getDateList(getActivity());
        String[] itemList = new String[cpDateList.size()];
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
                "yyyy年MM月dd日");
        for (int n = 0; n < cpDateList.size(); n++) {
            MobileNewsListParser.NewsList.CPDate cpDate = cpDateList.get(n);
            itemList[n] = mSimpleDateFormat.format(cpDate.getLastModifiy());
        }

        AboutUsAdapter mAboutUsAdapter = new AboutUsAdapter();

        // The adapter object is passed twice: once to supply the row and once as the item click
        // listener.
        builder.setAdapter(mAboutUsAdapter, mAboutUsAdapter);

        // Both the fragment and the built dialog are made cancelable, and a touch outside the
        // dialog also dismisses it.
        setCancelable(true);
        builder.setCancelable(true);

        // Create the AlertDialog object and return it
        Dialog result = builder.create();
        result.setCanceledOnTouchOutside(true);

        return result;
    }

    /**
     * Opens the given address with an ACTION_VIEW intent started from the supplied context; any
     * failure propagates to the caller.
     */
    private static void goToURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);

    }
}
