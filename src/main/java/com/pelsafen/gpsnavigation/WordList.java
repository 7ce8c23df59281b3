/*
 * Shows a WordPress JSON API result inside a WebView page template. onCreateView builds the
 * request URL from the fragment arguments and hands it to a WordDroid helper, whose callback
 * passes fetched JSON to fetchListData and link URLs to callPlay. fetchListData feeds each item
 * into the page through javascript: calls in the order onStartList, onInsertList, onFinishedList,
 * caches the raw JSON and works out the paging numbers. The paging numbers and the static
 * MainActivity.showList flag, which switches between the list and single-post views, decide which
 * menu items are built, so each change to them is followed by invalidating the options menu.
 */
package com.pelsafen.gpsnavigation;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordList extends SherlockFragment {
	
    /**
     * pageNext and pagePrev hold the page numbers the menu buttons move to; zero means there is no
     * such page and hides the button.
     */
    private int pageID = 1, pageNext = 0, pagePrev = 0;
    private WebView webview;

	private WordDroid droid;  
	private String myURL, method, param, template;  

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View view = inflater.inflate(R.layout.page, container, false);
    	
    	MainActivity.showList = true;
		method = getArguments().getString("method");
    	param = getArguments().getString("param");
    	template = getArguments().getString("template");
    	    		    	
    	pageID = 1;   
    	// An empty method gives an empty URL. Otherwise, method "get_recent_posts" with param
    	// "count=5" gives the wordpress string plus "?json=get_recent_posts&count=5". Both
    	// arguments must be present, since length() is called on them.
    	myURL = method.length() > 0 ? getString(R.string.wordpress) + "?json=" + method + (param.length() > 0 ? "&" + param : "") : "";
    	
		setHasOptionsMenu(true);
    	
		droid = new WordDroid();
		droid.init(getSherlockActivity(), getString(R.string.app_name), myURL); 
    	// The callback is set before setWebView and before the template loads, so that responses
    	// can reach it.
    	droid.apiCall = droid.new apiCallback() {
    		@Override
    		public void callList(String url, String Data) {
    			fetchListData(url, Data); 
    		}

    		@Override
    		public void callPlay(String url) {
    			Uri uri = Uri.parse(url);
    			// Only links whose action contains "view" and carry an index, or whose action
    			// contains "hide", change the view; other URLs are ignored.
    			String action = uri.getQueryParameter("action");
    			if (action != null) {
    				if (action.contains("view")) {    					
        				 String post = uri.getQueryParameter("index");
        				 if (post != null) {        				
         					MainActivity.showList = false;
         					webview.loadUrl("javascript:onShowPost(" + jsArgument(post) + ")");
         					getActivity().supportInvalidateOptionsMenu();
        				 }
        			}
        			else if (action.contains("hide")) {
     					MainActivity.showList = true;
        				webview.loadUrl("javascript:onHidePost()");
        				getActivity().supportInvalidateOptionsMenu();
        			}
    			}
    		}
    	};

        webview = (WebView) view.findViewById(R.id.webview);
        droid.setWebView(webview);
         
        webview.loadUrl(getString(R.string.template) + template);
        
        return view;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {    	
    	// Menu item ids 1 to 5 match the cases in onOptionsItemSelected.
    	if (MainActivity.showList) {
			if (pagePrev > 0)
				menu.add(0, 1, 1, "Prev").setIcon(R.drawable.ic_prev).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			if (pageNext > 0)
	    		menu.add(0, 2, 2, "Next").setIcon(R.drawable.ic_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(0, 3, 3, "Refresh").setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			menu.add(0, 4, 4, "Clear Cache").setIcon(R.drawable.ic_cache).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT|MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);			
		}
		else
			menu.add(0, 5, 5, "Close").setIcon(R.drawable.ic_close).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);			
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) { 
        	case 1:
        		if (pagePrev > 0) {
					// Changing page sets the page on the helper and then reloads the template, so
					// the new result comes back through fetchListData.
					pageID = pagePrev;
					droid.setPage(pageID);
	        		webview.loadUrl(getString(R.string.template) + template);  
				}
                return true;
        	case 2:
        		if (pageNext > 0) {
					pageID = pageNext;
					droid.setPage(pageID);
	        		webview.loadUrl(getString(R.string.template) + template);  
				}
                return true;
        	case 3: 
        		// Refresh drops only the cached entry for the current URL before reloading, so
        		// that URL is fetched again; Clear Cache below empties the whole cache.
        		WordDroid.PageData.delete(myURL);
        		webview.reload();
                return true;
        	case 4: 
        		WordDroid.PageData.clear();
        		Toast.makeText(getActivity(), "Cleared.", Toast.LENGTH_LONG).show();
        		webview.reload();
                return true;
        	case 5: 
        		closeView();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
	}
	
	public void closeView() {
		MainActivity.showList = true;
    	webview.loadUrl("javascript:onHidePost()");
    	getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Numeric text passes as a plain number, so "007" becomes 7. Any other text, such as abc,
	 * becomes the quoted JSON string "abc", so it cannot break out of the JavaScript call.
	 */
	private static String jsArgument(String value) {
		try {
			return Long.toString(Long.parseLong(value));
		} catch (NumberFormatException e) {
			return jsEscape(JSONObject.quote(value));
		}
	}

	/**
	 * Replacing each percent sign with its JavaScript escape keeps a literal % out of the
	 * javascript: URL, where it could be read as a URL escape. The script still sees the same
	 * string.
	 */
	private static String jsEscape(String json) {
		return json.replace("%", "\\u0025");
	}

    private void fetchListData(String key, String data)
    {
    	// The key replaces myURL, so Refresh later deletes the cache entry for the last URL
    	// actually loaded.
    	myURL = key;
    	
		Log.d("com.doodroid", "str = " + myURL + " - " + data);

    	if (data != null) {
    		try {
	    		 JSONObject jsonObj = new JSONObject(data); 
	
				 if (jsonObj.getString("status").equals("ok")) {
					 
					 if (jsonObj.has("pages")) {

						 int pages = jsonObj.getInt("pages");
						 if (pages > 1) {
							 
							 // Prev moves to higher page numbers. With 3 pages and pageID 1,
							 // pagePrev is 2 and pageNext is 0; at pageID 3, pagePrev is 0 and
							 // pageNext is 2.
							 pagePrev = pageID < pages ? pageID + 1 : 0;
							 
							 pageNext = pageID > 1 ? pageID - 1 : 0;
						 } else
							 pagePrev = pageNext = 0;
						 Log.d("com.doodroid", "pages = " + pages + " - pagePrev = " + pagePrev + " - pageNext - " + pageNext);
					     getActivity().supportInvalidateOptionsMenu();
					 }
					 
					 // A multi-post result is checked first. A single post or page is sent as a
					 // one-item list, so the page script handles all three the same way. Data is
					 // cached only after it has been shown.
					 if (jsonObj.has("posts")) {

						 JSONArray _posts = jsonObj.getJSONArray("posts"); 			 
						 
						 if (_posts != null) {
							 webview.loadUrl("javascript:onStartList();");
							 for (int i = 0; i < _posts.length(); i++)  {  
								 webview.loadUrl("javascript:onInsertList(" + jsEscape(_posts.get(i).toString()) + ");");							 					 
							 }
							 webview.loadUrl("javascript:onFinishedList();");
						     
							 WordDroid.PageData.setData(key, data); //Store data
						 }
					 } else if (jsonObj.has("post")) {

						 JSONObject _post = jsonObj.getJSONObject("post"); 
					     
						 if (_post != null) {
							 webview.loadUrl("javascript:onStartList();");
							 webview.loadUrl("javascript:onInsertList(" + jsEscape(_post.toString()) + ");");							 								 
							 webview.loadUrl("javascript:onFinishedList();");
						     
							 WordDroid.PageData.setData(key, data); //Store data
						 }					    
					 } else if (jsonObj.has("page")) {

						 JSONObject _page = jsonObj.getJSONObject("page"); 
					     
						 if (_page != null) {
							 webview.loadUrl("javascript:onStartList();");
							 webview.loadUrl("javascript:onInsertList(" + jsEscape(_page.toString()) + ");");							 								 
							 webview.loadUrl("javascript:onFinishedList();");
						     
							 WordDroid.PageData.setData(key, data); //Store data
						 }					    
					 }
					 // Any ok status returns here, even when none of posts, post or page is
					 // present.
					 return;
				}   
    		} catch (JSONException e) {				
    			e.printStackTrace(); 
    		}
    	}
    	// Missing data, a non-ok status or unparsable JSON all end here
    	webview.loadUrl("javascript:onDisconnect();");    		
    	Toast.makeText(getActivity(), "\ufffd?\u0e21\ufffd?\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e14\u0e36\ufffd?\ufffd?\ufffd?\u0e2d\u0e21\u0e39\u0e25\ufffd?\u0e14\ufffd?", Toast.LENGTH_LONG).show();
    }


}
