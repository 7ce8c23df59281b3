/*
 * Starts the app on a list fragment for the "get_recent_posts" method. newList puts a method name,
 * its parameter and the fixed "page.html" template into the fragment's argument bundle.
 */
package com.pelsafen.gpsnavigation;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class MainActivity extends SherlockFragmentActivity {

	public static boolean showList = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When there is saved state, the fragment manager brings back the earlier fragment itself.
		// Adding a list only on a fresh start keeps two lists from stacking in the content view.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, newList("get_recent_posts", "")).commit();
	}

	static WordList newList(String method, String param) {
		Bundle args = new Bundle();
		args.putString("method", method);
		args.putString("param", param);
		args.putString("template", "page.html");
		WordList list = new WordList();
		list.setArguments(args);
		return list;
	}
}
