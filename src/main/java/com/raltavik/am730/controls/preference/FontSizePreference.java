package com.raltavik.am730.controls.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.raltavik.am730.R;

/**
 * The article font size: a list of the four sizes, stored by name; the paragraphs of an article are
 * sized by it.
 */
public class FontSizePreference extends ListPreference {

	/**
	 * Stored by constant name, so a renamed constant reads back as MEDIUM. The declaration order
	 * sets the list order.
	 */
	public enum FontSize {
		SMALL(R.string.fontsize_small, R.dimen.fontsize_small),
		MEDIUM(R.string.fontsize_medium, R.dimen.fontsize_medium),
		LARGE(R.string.fontsize_large, R.dimen.fontsize_large),
		XLARGE(R.string.fontsize_xlarge, R.dimen.fontsize_xlarge);

		final int labelId;
		final int dimenId;

		FontSize(int labelId, int dimenId) {
			this.labelId = labelId;
			this.dimenId = dimenId;
		}
	}

	public FontSizePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontSize[] sizes = FontSize.values();
		CharSequence[] entries = new CharSequence[sizes.length];
		CharSequence[] values = new CharSequence[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			entries[i] = context.getString(sizes[i].labelId);
			// The stored value is the name, not the label, so it survives a change of language.
			values[i] = sizes[i].name();
		}
		setEntries(entries);
		setEntryValues(values);
		setDefaultValue(FontSize.MEDIUM.name());
	}

	/** The size stored under the key, MEDIUM when none or an unknown one is stored. */
	public static FontSize getFontSizeByKey(Context context, String key) {
		String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, FontSize.MEDIUM.name());
		try {
			// valueOf throws IllegalArgumentException for a name no constant has.
			return FontSize.valueOf(value);
		} catch (IllegalArgumentException ex) {
			return FontSize.MEDIUM;
		}
	}

	public static float convertFontSizeToPixel(Context context, FontSize fontSize) {
		// getDimension gives pixels for the current screen density.
		return context.getResources().getDimension(fontSize.dimenId);
	}
}
