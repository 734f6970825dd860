// Stand-in for preference-v7's PreferenceFragmentCompat (not served): reads a preferences XML resource,
// lists its entries (title and summary) in a ListView with id android.R.id.list, calls the click
// listener on a tap, and for a list setting (android:entries/entryValues) asks for a value in a
// single-choice dialog, stores it in the default SharedPreferences when the change listener accepts it.
package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	private final List<Preference> preferences = new ArrayList<Preference>();
	private ArrayAdapter<Preference> adapter;

	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// rootKey is always null here; the support library passes the root key it finds in the
		// fragment's arguments.
		onCreatePreferences(savedInstanceState, null);
	}

	public void addPreferencesFromResource(int preferencesResId) {
		XmlResourceParser parser = getResources().getXml(preferencesResId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Every start tag carrying android:key becomes one flat Preference; the library
				// instead builds a tree of groups and typed subclasses named by the tags.
				String key = event == XmlPullParser.START_TAG ? parser.getAttributeValue(ANDROID, "key") : null;
				if (key != null) {
					Preference preference = new Preference(key, text(parser, "title"), text(parser, "summary"),
							array(parser, "entries"), array(parser, "entryValues"));
					preference.changed = new Runnable() {
						@Override
						public void run() {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					};
					preferences.add(preference);
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read preferences " + preferencesResId, e);
		} finally {
			parser.close();
		}
	}

	private CharSequence text(XmlResourceParser parser, String name) {
		int id = parser.getAttributeResourceValue(ANDROID, name, 0);
		return id != 0 ? getResources().getText(id) : parser.getAttributeValue(ANDROID, name);
	}

	private CharSequence[] array(XmlResourceParser parser, String name) {
		int id = parser.getAttributeResourceValue(ANDROID, name, 0);
		return id != 0 ? getResources().getTextArray(id) : null;
	}

	public Preference findPreference(CharSequence key) {
		for (Preference preference : preferences) {
			if (preference.key.equals(key.toString())) {
				return preference;
			}
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A ListView stands in for the RecyclerView that the library lays preferences out in.
		ListView list = new ListView(inflater.getContext());
		list.setId(android.R.id.list);
		adapter = new ArrayAdapter<Preference>(inflater.getContext(), android.R.layout.simple_list_item_2,
				android.R.id.text1, preferences) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				CharSequence summary = getItem(position).summary;
				TextView summaryView = (TextView) view.findViewById(android.R.id.text2);
				summaryView.setText(summary);
				summaryView.setVisibility(summary == null || summary.length() == 0 ? View.GONE : View.VISIBLE);
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Preference preference = preferences.get(position);
				if (preference.clickListener != null && preference.clickListener.onPreferenceClick(preference)) {
					return;
				}
				// Any preference with both arrays gets the choice dialog here; in the library only
				// a ListPreference does.
				if (preference.entries != null && preference.entryValues != null) {
					showChoices(preference);
				}
			}
		});
		return list;
	}

	private void showChoices(final Preference preference) {
		final Context context = getActivity();
		String current = PreferenceManager.getDefaultSharedPreferences(context).getString(preference.key, null);
		int checked = -1;
		for (int i = 0; i < preference.entryValues.length; i++) {
			if (preference.entryValues[i].toString().equals(current)) {
				checked = i;
			}
		}
		new AlertDialog.Builder(context).setTitle(preference.title)
				.setSingleChoiceItems(preference.entries, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String value = preference.entryValues[which].toString();
						if (preference.changeListener == null || preference.changeListener.onPreferenceChange(preference, value)) {
							PreferenceManager.getDefaultSharedPreferences(context).edit().putString(preference.key, value).apply();
						}
					}
				}).show();
	}
}
