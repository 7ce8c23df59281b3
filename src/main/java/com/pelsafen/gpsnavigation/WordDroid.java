/*
 * Feeds text fetched from a URL to a WebView page through a callback. When the page finishes
 * loading, the stored url plus the current page number is read: from the static PageData map if
 * the key is there, otherwise on a background thread. The result reaches callList on the UI
 * thread. Links the page tries to open go to callPlay instead. init and apiCall must be set before
 * the client fires, because read uses the stored activity, name and url.
 */
package com.pelsafen.gpsnavigation;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WordDroid {

	public apiCallback apiCall;
	private Activity activity;
	private String name, url;
	private int page = 1;

	/**
	 * This is an inner, non-static class, so each callback instance is tied to an enclosing
	 * WordDroid.
	 */
	public abstract class apiCallback {
		public abstract void callList(String url, String data);
		public abstract void callPlay(String url);
	}

	public void init(Activity activity, String name, String url) {
		this.activity = activity;
		this.name = name;
		this.url = url;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setWebView(WebView webview) {
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String link) {
				// An empty url turns reading off. Otherwise the page number is appended as another
				// query parameter, so url must already hold a "?" query. For example,
				// "...?json=get_recent_posts" with page 2 reads "...&page=2", and that full string
				// is also the cache key.
				if (url.length() > 0)
					read(url + "&page=" + page);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// Returning true stops the WebView from navigating by itself, so every link goes
				// only to callPlay.
				apiCall.callPlay(link);
				return true;
			}
		});
	}

	private void read(final String link) {
		// A cache hit calls back at once on the calling thread. read never stores what it fetches,
		// so filling the map is left to the callback side.
		String cached = PageData.getData(link);
		if (cached != null) {
			apiCall.callList(link, cached);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				String data = null;
				try {
					// The "\\A" delimiter makes next() return the whole stream as one token. An
					// empty body gives "" through the hasNext check.
					Scanner in = new Scanner(new URL(link).openStream(), "UTF-8").useDelimiter("\\A");
					data = in.hasNext() ? in.next() : "";
					in.close();
				} catch (IOException e) {
					// On failure data stays null, and callList still runs, with a null body.
					Log.w(name, link, e);
				}
				final String body = data;
				// The callback is posted to the UI thread because views may only be touched there.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						apiCall.callList(link, body);
					}
				});
			}
		}.start();
	}

	/**
	 * The map is static, so entries outlive each WordDroid and activity and are shared by all of
	 * them, keyed by the full URL.
	 */
	public static class PageData {
		private static final HashMap<String, String> pages = new HashMap<String, String>();

		public static String getData(String url) {
			return pages.get(url);
		}

		public static void setData(String url, String data) {
			pages.put(url, data);
		}

		public static void delete(String url) {
			pages.remove(url);
		}

		public static void clear() {
			pages.clear();
		}
	}
}
