/*
 * Robolectric tests drive MainActivity's list WebView against a stub site run by python3. They
 * check which javascript: URL the page ends on, what the shared cache holds, and which menu item
 * ids exist. setUp builds a fresh activity, clears the cache and starts the stub if it is not
 * alive, then waits until its port accepts connections. The process lives across tests, and
 * stopSite ends it after the last one. load fires the page-finished handler by hand and pumps the
 * main looper until the key is cached or the page reports a disconnect.
 */
package com.pelsafen.gpsnavigation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.Socket;

import android.net.Uri;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsafen.gpsnavigation.WordDroid.PageData;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WordListTest.Urls.class)
public class WordListTest {

	/**
	 * The template page, and the two javascript calls that a finished or failed load ends on.
	 */
	private static final String PAGE = "file:///android_asset/page.html", FINISHED = "javascript:onFinishedList();", DISCONNECT = "javascript:onDisconnect();";
	/**
	 * Static so one stub process serves every test. A test that kills it gets a new one in the
	 * next setUp through the isAlive check.
	 */
	private static Process site;
	private MainActivity activity;
	private WebView webview;
	private String wordpress, recent;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.setupActivity(MainActivity.class);
		webview = (WebView) activity.findViewById(R.id.webview);
		wordpress = activity.getString(R.string.wordpress);
		// Appending a page number gives the exact cache key that is read, e.g. recent + 1 for the
		// first page.
		recent = wordpress + "?json=get_recent_posts&page=";
		// PageData is static, so without this a page cached by an earlier test would be served
		// instead of fetched.
		PageData.clear();
		startSite();
	}

	@AfterClass
	public static void stopSite() {
		site.destroy();
	}

	@Implements(WebView.class)
	public static class Urls extends ShadowWebView {
		/**
		 * Static and not reset here, so it collects every URL any WebView loads during the run,
		 * joined end to end.
		 */
		static String loaded = "";

		@Implementation
		protected void loadUrl(String url) {
			loaded += url;
			super.loadUrl(url);
		}
	}

	private void startSite() throws Exception {
		Uri uri = Uri.parse(wordpress);
		if (site == null || !site.isAlive())
			site = new ProcessBuilder("python3", "stubs/wordpress.py", "" + uri.getPort(), "stubs/posts.json").inheritIO().start();
		// Polls up to 100 times, 100 ms apart (about 10 s). On timeout it returns quietly, and the
		// test fails later in load.
		for (int i = 0; i < 100; i++)
			try {
				new Socket(uri.getHost(), uri.getPort()).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
	}

	private String load(WebView view, String key) throws Exception {
		// No real page loads under Robolectric, so the client's page-finished handler is invoked
		// directly to start the read.
		shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
		// Stops once the key is cached, a disconnect is shown, or 100 rounds (about 5 s) pass.
		// Idling the main looper runs the callbacks the fetch thread posted with runOnUiThread.
		for (int i = 0; i < 100 && PageData.getData(key) == null && !DISCONNECT.equals(last(view)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return last(view);
	}

	private String last(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	private String menu() {
		RoboMenu menu = new RoboMenu(activity);
		// Item ids are concatenated as digits, so "134" means items 1, 3 and 4.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		String ids = "";
		for (int i = 0; i < menu.size(); i++)
			ids += menu.getItem(i).getItemId();
		return ids;
	}

	@Test
	public void startLoadsTheTemplatePage() throws Exception {
		assertEquals(PAGE, last(webview));
		activity.getAssets().open("page.html").close();
	}

	@Test
	public void listReadsPostsAndPrevReadsPageTwo() throws Exception {
		assertEquals(FINISHED, load(webview, recent + 1));
		assertTrue(Urls.loaded.contains("u0025"));
		assertEquals("134", menu());
		shadowOf(activity).clickMenuItem(1);
		assertEquals(FINISHED, load(webview, recent + 2));
		assertNotNull(PageData.getData(recent + 2));
		assertEquals("1234", menu());
	}

	@Test
	public void cacheIsShownRefreshDropsItClearEmptiesIt() throws Exception {
		// An empty posts list is pre-seeded, so a FINISHED result here comes from the cache
		// without the site.
		PageData.setData(recent + 1, "{\"status\":\"ok\",\"posts\":[]}");
		assertEquals(FINISHED, load(webview, recent + 1));
		// After item 3 the entry is fetched again from the stub, whose posts contain "Offline
		// maps".
		shadowOf(activity).clickMenuItem(3);
		load(webview, recent + 1);
		assertTrue(PageData.getData(recent + 1).contains("Offline maps"));
		shadowOf(activity).clickMenuItem(4);
		assertNull(PageData.getData(recent + 1));
		assertEquals("Cleared.", ShadowToast.getTextOfLatestToast());
		// Items 3 and 4 each reload the WebView once.
		assertEquals(2, shadowOf(webview).getReloadInvocations());
	}

	@Test
	public void unreachableSiteAndErrorStatusEndInDisconnect() throws Exception {
		// waitFor ensures the port is closed before load, so the fetch fails.
		site.destroy();
		site.waitFor();
		assertEquals(DISCONNECT, load(webview, recent + 1));
		// A cached reply with an error status also ends in a disconnect. The two failures show one
		// toast each.
		PageData.setData(recent + 1, "{\"status\":\"error\"}");
		assertEquals(DISCONNECT, load(webview, recent + 1));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void onePostIsListed() throws Exception {
		String key = wordpress + "?json=get_post&id=2&page=1";
		WordList list = MainActivity.newList("get_post", "id=2");
		activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, list).commit();
		// Runs the commit now so getView returns the new fragment's view.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertEquals(FINISHED, load((WebView) list.getView().findViewById(R.id.webview), key));
		assertNotNull(PageData.getData(key));
	}

	@Test
	public void postOpensAndCloses() {
		WebViewClient client = shadowOf(webview).getWebViewClient();
		// The intercepted view link makes the page show post 1 and leaves only menu item 5.
		client.shouldOverrideUrlLoading(webview, PAGE + "?action=view&index=1");
		assertEquals("javascript:onShowPost(1)", last(webview));
		assertEquals("5", menu());
		client.shouldOverrideUrlLoading(webview, PAGE + "?action=hide");
		assertEquals("javascript:onHidePost()", last(webview));
		assertTrue(MainActivity.showList);
		client.shouldOverrideUrlLoading(webview, PAGE + "?action=view&index=0");
		// Menu item 5 closes the post just as the action=hide link does.
		shadowOf(activity).clickMenuItem(5);
		assertEquals("javascript:onHidePost()", last(webview));
		assertTrue(MainActivity.showList);
	}
}
