/*
 * A fixed lookup from the path or "goto-" action the app navigates to, to the title shown for that
 * page.
 */
package com.nornetro.android.app.utility;

import java.util.HashMap;

public class PageTitles {

    /**
     * Keys must match exactly: a path with any other query string, such as "/books?v=3", is not
     * found and get returns null. The map is public and mutable, so any caller can change it.
     */
    public static final HashMap<String, String> PAGE_TITLES = new HashMap<>();

    static {
        // The empty path and "/" both give the front page title.
        PAGE_TITLES.put("", "Featured");
        PAGE_TITLES.put("/", "Featured");
        PAGE_TITLES.put("/books", "Books");
        PAGE_TITLES.put("/newarrivals", "New Arrivals");
        PAGE_TITLES.put("/magazines", "Magazines");
        // Keys with the "goto-" prefix have no "?v=2" form, unlike the path keys.
        PAGE_TITLES.put("goto-login", "Login");
        PAGE_TITLES.put("/newspapers", "Newspapers");
        PAGE_TITLES.put("/search", "Search");
        PAGE_TITLES.put("goto-library", "My Library");
        PAGE_TITLES.put("/register", "Register");
        PAGE_TITLES.put("/forgot", "Forgot Password");
        PAGE_TITLES.put("/terms", "Terms");
        PAGE_TITLES.put("/help", "Help");
        PAGE_TITLES.put("goto-about", "About");
        PAGE_TITLES.put("/password", "Change Password");
        PAGE_TITLES.put("/purchased", "Purchased");
        PAGE_TITLES.put("/subscriptions", "Subscriptions");
        PAGE_TITLES.put("/cart", "My Cart");
        PAGE_TITLES.put("goto-settings", "Settings");
        // Each "?v=2" key repeats the title of the path without the suffix.
        PAGE_TITLES.put("?v=2", "Featured");
        PAGE_TITLES.put("/?v=2", "Featured");
        PAGE_TITLES.put("/books?v=2", "Books");
        PAGE_TITLES.put("/newarrivals?v=2", "New Arrivals");
        PAGE_TITLES.put("/magazines?v=2", "Magazines");
        PAGE_TITLES.put("/newspapers?v=2", "Newspapers");
        PAGE_TITLES.put("/search?v=2", "Search");
        PAGE_TITLES.put("/register?v=2", "Register");
        PAGE_TITLES.put("/forgot?v=2", "Forgot Password");
        PAGE_TITLES.put("/terms?v=2", "Terms");
        PAGE_TITLES.put("/help?v=2", "Help");
        PAGE_TITLES.put("/password?v=2", "Change Password");
        PAGE_TITLES.put("/purchased?v=2", "Purchased");
        PAGE_TITLES.put("/subscriptions?v=2", "Subscriptions");
        PAGE_TITLES.put("/cart?v=2", "My Cart");
        PAGE_TITLES.put("/logout", "Logout");
        PAGE_TITLES.put("/logout?v=2", "Logout");
    }
}
