/*
 * Exposes two methods to page JavaScript through @JavascriptInterface. One returns the stored
 * library item IDs as a comma-separated string, and the other turns named events from the page
 * into a logout or a long toast.
 */
package com.nornetro.android.app.ui.web;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.model.LibraryItem;

import java.util.ArrayList;

public class WebAppBridge
{
    private Context context;
    private String cachedItems;

    public WebAppBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getlibraryitems()
    {
        ArrayList<LibraryItem> items = AppHelper.getInstance().getDatabaseHelper().getAllItems();
        StringBuilder builder = new StringBuilder();
        if (items != null) {
            for (int n = 0; n < items.size(); ++n) {
                // Each ID is followed by a comma, so IDs 3 and 7 give "3,7," and an empty list
                // gives an empty string.
                builder.append(items.get(n).getItemId());
                builder.append(",");
            }
            cachedItems = builder.toString();
        }
        else
            cachedItems = "0";
        return cachedItems;
    }

    @JavascriptInterface
    public void event(String event)
    {
        if(event!=null)
            Log.e("jsinterface", event);

        // A null event has no action.
        if(event==null)
            return;
        // Names match exactly and case-sensitively; unknown names, as well as registercomplete,
        // paymentfail and newitem, do nothing.
        if(event.equals("logout"))
        {
            AppHelper.getInstance().getLoginManager().logout();
        }
        else if(event.equals("notifynewpending"))
        {
            Toast.makeText(context,"New Pending Item",Toast.LENGTH_LONG).show();
        }
        else if(event.equals("loginrequired"))
        {
            Toast.makeText(context,"You must be logged in to proceed",Toast.LENGTH_LONG).show();
        }
        else if(event.equals("paymentcomplete"))
        {
            Toast.makeText(context,"Payment complete",Toast.LENGTH_LONG).show();
        }
        else if(event.equals("registercomplete"))
        {

        }
        else if(event.equals("paymentfail"))
        {

        }
        else if(event.equals("newitem"))
        {

        }
    }
}
