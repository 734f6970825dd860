// Stand-in for preference-v7's Preference (not served): one setting read from the preferences XML, its
// value kept in the default SharedPreferences under its key.
package android.support.v7.preference;

public class Preference {
	public interface OnPreferenceClickListener {
		boolean onPreferenceClick(Preference preference);
	}

	public interface OnPreferenceChangeListener {
		boolean onPreferenceChange(Preference preference, Object newValue);
	}

	final String key;
	final CharSequence[] entries;
	final CharSequence[] entryValues;
	CharSequence title;
	CharSequence summary;
	OnPreferenceClickListener clickListener;
	OnPreferenceChangeListener changeListener;
	Runnable changed;

	/**
	 * Built here only by the fragment's XML reader; the library's Preference has public
	 * constructors taking a Context.
	 */
	Preference(String key, CharSequence title, CharSequence summary, CharSequence[] entries, CharSequence[] entryValues) {
		this.key = key;
		this.title = title;
		this.summary = summary;
		this.entries = entries;
		this.entryValues = entryValues;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
		notifyChanged();
	}

	public void setSummary(CharSequence summary) {
		this.summary = summary;
		notifyChanged();
	}

	public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
		clickListener = listener;
	}

	public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
		changeListener = listener;
	}

	private void notifyChanged() {
		if (changed != null) {
			changed.run();
		}
	}

	@Override
	public String toString() {
		return String.valueOf(title);
	}
}
