package com.pelsafen.gpsnavigation;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class MainActivity extends SherlockFragmentActivity {

	public static boolean showList = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putString("method", "get_recent_posts");
			args.putString("param", "");
			args.putString("template", "page.html");
			WordList list = new WordList();
			list.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
		}
	}
}
