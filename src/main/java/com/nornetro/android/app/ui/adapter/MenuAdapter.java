/*
 * Backs a navigation menu list with two prebuilt row lists, one for signed-in use and one for
 * signed-out use, and shows one of them at a time. The constructor builds both lists, then asks
 * the app's LoginManager which one to show. setLoggedIn later swaps lists and resets the selection
 * to index 1, the first row after the leading label row. The selection is held in two places kept
 * in step: selectedIndex and the selected flag on the NavItem at that index, and getView needs
 * both to colour a row as selected. indexOfUrl maps a tag back to a position that can be passed to
 * setSelected.
 */
package com.nornetro.android.app.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.R;
import com.nornetro.android.app.model.NavItem;
import com.nornetro.android.app.utility.AppUtils;
import com.nornetro.android.app.utility.LoginManager;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
	/**
	 * Points at loggedInItems or loggedOutItems itself rather than a copy, so flags set through it
	 * stay on that list.
	 */
	private ArrayList<NavItem>	currentItems;
	private ArrayList<NavItem>	loggedInItems;
	private ArrayList<NavItem>	loggedOutItems;
	private LayoutInflater		inflater;
	/**
	 * Position in currentItems of the selected row; it is 1 after every list switch.
	 */
	private int					selectedIndex;

	public MenuAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		this.loggedInItems = new ArrayList<>();
		this.loggedOutItems = new ArrayList<>();
		// buildMenu ends by choosing currentItems, so currentItems is never null once the
		// constructor returns.
		buildMenu(context);
		notifyDataSetChanged();
	}

	private void buildMenu(Context context) {
		String versionName = AppUtils.getVersionName(context);
		LoginManager loginManager = AppHelper.getInstance().getLoginManager();
		// Both lists are filled before setLoggedIn runs, because setSelected reads index 1 of
		// whichever list becomes current.
		addLoggedOutItems(context, versionName);
		addLoggedInItems(context, versionName);
		// Must be set before setLoggedIn: on this first call currentItems is null, so setLoggedIn
		// does not reset selectedIndex, and setSelected clears the flag at this index of the new
		// list. 1 is valid in both lists.
		this.selectedIndex = 1;
		setLoggedIn(loginManager.isLoggedIn());
	}

	/**
	 * Builds the signed-in list of 23 rows. Label-only rows with null icons and a null tag sit at
	 * 0, 7, 11, 16 and 22. Each other row has a normal icon, a selected icon and a tag, which is
	 * either a path ending in ?v=2 or a goto- name. Index 1 is the Featured row, which setLoggedIn
	 * selects.
	 */
	private void addLoggedInItems(Context context, String versionName) {
		this.loggedInItems.add(new NavItem(context.getString(R.string.store), null, null, null, false, true));
		this.loggedInItems.add(new NavItem(context.getString(R.string.featured), ResourcesCompat.getDrawable(context.getResources(), R.drawable.featured_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.featured_icon_selected, null), "/?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.new_arrivals), ResourcesCompat.getDrawable(context.getResources(), R.drawable.newarrivals_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.newarrivals_icon_selected, null), "/newarrivals?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.books), ResourcesCompat.getDrawable(context.getResources(), R.drawable.books_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.books_icon_selected, null), "/books?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.magazines), ResourcesCompat.getDrawable(context.getResources(), R.drawable.magazines_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.magazines_icon_selected, null), "/magazines?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.newspapers), ResourcesCompat.getDrawable(context.getResources(), R.drawable.newspapers_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.newspapers_icon_selected, null), "/newspapers?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.search), ResourcesCompat.getDrawable(context.getResources(), R.drawable.search_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.search_icon_selected, null), "/search?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.library), null, null, null, false, true));
		this.loggedInItems.add(new NavItem(context.getString(R.string.my_library), ResourcesCompat.getDrawable(context.getResources(), R.drawable.library_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.library_icon_selected, null), "goto-library", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.purchased), ResourcesCompat.getDrawable(context.getResources(), R.drawable.purchased_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.purchased_icon_selected, null), "/purchased?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.subscriptions), ResourcesCompat.getDrawable(context.getResources(), R.drawable.subscriptions_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.subscriptions_icon_selected, null), "/subscriptions?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.account), null, null, null, false, true));
		this.loggedInItems.add(new NavItem(context.getString(R.string.logout), ResourcesCompat.getDrawable(context.getResources(), R.drawable.logout_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.logout_icon_selected, null), "/logout?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.change_password), ResourcesCompat.getDrawable(context.getResources(), R.drawable.change_password_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.change_password_icon_selected, null), "/password?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.cart), ResourcesCompat.getDrawable(context.getResources(), R.drawable.cart_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.cart_icon_selected, null), "/cart?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.prepaid), ResourcesCompat.getDrawable(context.getResources(), R.drawable.prepaid_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.prepaid_icon_selected, null), "/prepaid?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.app), null, null, null, false, true));
		this.loggedInItems.add(new NavItem(context.getString(R.string.terms_of_use), ResourcesCompat.getDrawable(context.getResources(), R.drawable.terms_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.terms_icon_selected, null), "/terms?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.help), ResourcesCompat.getDrawable(context.getResources(), R.drawable.help_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.help_icon_selected, null), "/help?v=2", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.contact), ResourcesCompat.getDrawable(context.getResources(), R.drawable.contact_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.contact_icon_selected, null), "goto-contact", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.about), ResourcesCompat.getDrawable(context.getResources(), R.drawable.about_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.about_icon_selected, null), "goto-about", true, false));
		this.loggedInItems.add(new NavItem(context.getString(R.string.settings), ResourcesCompat.getDrawable(context.getResources(), R.drawable.settings_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.settings_icon_selected, null), "goto-settings", true, false));
		// The version row joins the localised label and the version name with a colon, so label L
		// and name N give "L: N".
		this.loggedInItems.add(new NavItem(context.getString(R.string.version) + ": " + versionName, null, null, null, false, true));
	}

	/**
	 * Builds the signed-out list of 20 rows by the same pattern, with label-only rows at 0, 7, 9,
	 * 13 and 19. The account group has login, register and forgot-password rows in place of the
	 * signed-in ones. Purchased, subscriptions, cart and prepaid are absent here, so indexOfUrl
	 * returns 1 for their tags.
	 */
	private void addLoggedOutItems(Context context, String versionName) {
		this.loggedOutItems.add(new NavItem(context.getString(R.string.store), null, null, null, false, true));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.featured), ResourcesCompat.getDrawable(context.getResources(), R.drawable.featured_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.featured_icon_selected, null), "/?v=2", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.new_arrivals), ResourcesCompat.getDrawable(context.getResources(), R.drawable.newarrivals_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.newarrivals_icon_selected, null), "/newarrivals?v=2", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.books), ResourcesCompat.getDrawable(context.getResources(), R.drawable.books_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.books_icon_selected, null), "/books?v=2", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.magazines), ResourcesCompat.getDrawable(context.getResources(), R.drawable.magazines_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.magazines_icon_selected, null), "/magazines?v=2", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.newspapers), ResourcesCompat.getDrawable(context.getResources(), R.drawable.newspapers_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.newspapers_icon_selected, null), "/newspapers?v=2", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.search), ResourcesCompat.getDrawable(context.getResources(), R.drawable.search_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.search_icon_selected, null), "/search?v=2", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.library), null, null, null, false, true));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.my_library), ResourcesCompat.getDrawable(context.getResources(), R.drawable.library_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.library_icon_selected, null), "goto-library", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.account), null, null, null, false, true));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.login), ResourcesCompat.getDrawable(context.getResources(), R.drawable.login_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.login_icon_selected, null), "goto-login", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.register), ResourcesCompat.getDrawable(context.getResources(), R.drawable.register_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.register_icon_selected, null), "/register?v=2", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.forgot_password), ResourcesCompat.getDrawable(context.getResources(), R.drawable.forgot_password_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.forgot_password_icon_selected, null), "/forgot?v=2", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.app), null, null, null, false, true));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.terms_of_use), ResourcesCompat.getDrawable(context.getResources(), R.drawable.terms_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.terms_icon_selected, null), "/terms?v=2", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.help), ResourcesCompat.getDrawable(context.getResources(), R.drawable.help_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.help_icon_selected, null), "/help?v=2", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.contact), ResourcesCompat.getDrawable(context.getResources(), R.drawable.contact_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.contact_icon_selected, null), "goto-contact", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.about), ResourcesCompat.getDrawable(context.getResources(), R.drawable.about_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.about_icon_selected, null), "goto-about", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.settings), ResourcesCompat.getDrawable(context.getResources(), R.drawable.settings_icon, null), ResourcesCompat.getDrawable(context.getResources(), R.drawable.settings_icon_selected, null), "goto-settings", true, false));
		this.loggedOutItems.add(new NavItem(context.getString(R.string.version) + ": " + versionName, null, null, null, false, true));
	}

	/**
	 * Positions differ between the lists (cart is 14 signed in and absent signed out), so the
	 * selection is always reset to 1 rather than carried over.
	 */
	public void setLoggedIn(boolean loggedIn) {
		// Skipped on the first call from buildMenu, when no list is current yet. The old list is
		// kept for later switches, so its flag is cleared here to leave no stale selected row when
		// it is shown again.
		if (this.currentItems != null) {
			this.currentItems.get(this.selectedIndex).setSelected(false);
			this.selectedIndex = 1;
		}
		if (loggedIn) {
			this.currentItems = this.loggedInItems;
		} else {
			this.currentItems = this.loggedOutItems;
		}
		// The old list's flag was cleared above, so setSelected clears index 1 of the new list,
		// an index both lists have.
		setSelected(1);
	}

	/**
	 * Clears the flag at the old selectedIndex before setting the new one, so calling this with
	 * the current index leaves that row selected. index must be valid for currentItems, or
	 * ArrayList.get throws IndexOutOfBoundsException.
	 */
	public void setSelected(int index) {
		this.currentItems.get(this.selectedIndex).setSelected(false);
		this.selectedIndex = index;
		this.currentItems.get(index).setSelected(true);
		notifyDataSetChanged();
	}

	private boolean isItemSelected(int index) {
		return this.currentItems.get(index).isSelected();
	}

	/**
	 * Scans currentItems for the first row whose tag equals url exactly, including the ?v=2
	 * suffix, and falls back to 1 when none matches. Label-only rows have a null tag and never
	 * match. url must not be null, since equals is called on it. Example: /cart?v=2 gives 14 in
	 * the signed-in list and 1 in the signed-out list.
	 */
	public int indexOfUrl(String url) {
		for (int i = 0; i < getCount(); i++) {
			String compare = this.currentItems.get(i).getTag();
			if (url.equals(compare)) {
				return i;
			}
		}
		return 1;
	}

	public int getSelected() {
		return this.selectedIndex;
	}

	@Override
	public int getCount() {
		return this.currentItems != null ? this.currentItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a position at or past the end; a negative position still reaches
		// ArrayList.get and throws.
		return this.currentItems != null && position < this.currentItems.size() ? this.currentItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Both lists reuse the same positions, so an id identifies a row only within the current
		// list.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 rows get the clickable layout and type 1 rows the header layout. getViewTypeCount
		// must stay 2 to match, so ListView only hands getView a recycled view of the same type.
		return this.currentItems.get(position).isVisible() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Context context = this.inflater.getContext();
		int padding = context.getResources().getDimensionPixelSize(R.dimen.list_item_padding);
		if (getItemViewType(position) == 0) {
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.menu_item_clickable, parent, false);
				holder = new ViewHolder();
				convertView.setTag(holder);
			} else {
				// The cast holds because a recycled view comes from the same type, and its layout
				// was given a ViewHolder tag when inflated.
				holder = (ViewHolder) convertView.getTag();
			}
			// A clickable row directly above a header row gets no background (resource 0 removes
			// it). Other clickable rows and the last row get the selector. Example: in the
			// signed-in list, row 6 is followed by the header at 7, so row 6 has no selector.
			if (position < getCount() - 1) {
				if (getItemViewType(position + 1) == 1) {
					convertView.findViewById(R.id.menu_item_clickable).setBackgroundResource(0);
				} else {
					convertView.findViewById(R.id.menu_item_clickable).setBackgroundResource(R.drawable.menu_list_selector);
				}
			} else {
				convertView.findViewById(R.id.menu_item_clickable).setBackgroundResource(R.drawable.menu_list_selector);
			}
			// Padding is applied after the background, since changing a view's background can
			// replace its padding with the drawable's padding.
			convertView.findViewById(R.id.menu_item_clickable).setPadding(0, padding, 0, padding);
		} else {
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.menu_item_header, parent, false);
				holder = new ViewHolder();
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only row 0, the top header, gets the top header background.
			if (position == 0) {
				convertView.findViewById(R.id.menu_item_header).setBackgroundResource(R.drawable.background_menu_header_top);
			} else {
				convertView.findViewById(R.id.menu_item_header).setBackgroundResource(R.drawable.background_menu_header);
			}
			convertView.findViewById(R.id.menu_item_header).setPadding(0, padding, 0, padding);
		}
		// Looked up on every call. findViewById returns null for an id the inflated layout lacks,
		// which is why the icon steps check for null.
		holder.label = (TextView) convertView.findViewById(R.id.menuLabel);
		holder.icon = (ImageView) convertView.findViewById(R.id.menuIcon);
		// The selected row shows its selected icon and other rows their normal icon. A row whose
		// drawable is null keeps whatever the view already shows.
		if (position == this.selectedIndex) {
			if (holder.icon != null && this.currentItems.get(position).getSelectedIcon() != null) {
				holder.icon.setImageDrawable(this.currentItems.get(position).getSelectedIcon());
			}
		} else if (holder.icon != null && this.currentItems.get(position).getIcon() != null) {
			holder.icon.setImageDrawable(this.currentItems.get(position).getIcon());
		}
		holder.label.setText(this.currentItems.get(position).getLabel());
		// Header rows are grey. A clickable row turns orange only when it is at selectedIndex and
		// its NavItem flag is set; otherwise it takes the boulder colour. Example: after
		// setSelected(3), row 3 is orange and rows 1, 2 and 4 are boulder.
		if (getItemViewType(position) == 1) {
			holder.label.setTextColor(ContextCompat.getColor(this.inflater.getContext(), R.color.mid_gray));
		} else if (position != this.selectedIndex || !isItemSelected(position)) {
			holder.label.setTextColor(ContextCompat.getColor(this.inflater.getContext(), R.color.boulder));
		} else {
			holder.label.setTextColor(ContextCompat.getColor(this.inflater.getContext(), R.color.main_orange));
		}
		return convertView;
	}

	/**
	 * Stored as each row view's tag, so a recycled view brings its holder along.
	 */
	static class ViewHolder {
		TextView	label;
		ImageView	icon;
	}

}
