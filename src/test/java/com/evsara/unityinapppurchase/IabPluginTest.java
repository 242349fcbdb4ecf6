/*
 * Checks the plug-in from the game's side. Each test drives IabPlugin on a fresh launcher activity
 * and reads the answers back from the "Unity" log tag, where a message appears as
 * GameObject.Callback(json). Billing answers arrive only after the main looper is idled, so tests
 * connect or idle before they assert. Purchase and login also need IabActivity built from the
 * intent the plug-in started. Because the plug-in is a static singleton, setUp resets it and
 * clears the log before every test.
 */
package com.evsara.unityinapppurchase;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import ir.tgbs.iranapps.billing.helper.model.PurchaseItem;
import ir.tgbs.iranapps.billing.helper.util.InAppError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IabPluginTest {
	private Activity game;
	private IabPlugin plugin;

	@Before
	public void setUp() {
		// The plug-in's static instance outlives a test; dispose clears it only while active or
		// holding a helper.
		IabPlugin.getInstance().onConnectedToIABService();
		IabPlugin.getInstance().dispose();
		// A new launcher activity, made Unity's current one before getInstance builds the plug-in
		// on it.
		game = GameExample.startGame();
		plugin = IabPlugin.getInstance();
		// Clearing earlier messages lets tests count them; setupConnectsKnownStoresOnce expects
		// exactly one.
		ShadowLog.clear();
	}

	/** The JSON of the last Unity message sent to the callback, or null. */
	private static String unity(String callback) {
		String json = null;
		String prefix = IabPlugin.GAME_OBJECT + "." + callback + "(";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			if (item.msg.startsWith(prefix)) {
				// Strips the prefix and the closing parenthesis, e.g. GAME_OBJECT +
				// ".cb({\"status\":\"SUCCESS\"})" yields {"status":"SUCCESS"}.
				json = item.msg.substring(prefix.length(), item.msg.length() - 1);
			}
		}
		return json;
	}

	/**
	 * Setup only queues the connection. Idling delivers onConnectedToIABService, so billing calls
	 * made afterwards find the plug-in active.
	 */
	private void connect(int code) {
		assertEquals(IabPlugin.PREMATURE_RETURN_OK, plugin.setupInAppBilling(code));
		shadowOf(getMainLooper()).idle();
	}

	private IabActivity startIabActivity() {
		// Uses the intent of the plug-in's latest startActivity, the way the system would launch
		// the activity.
		return Robolectric.buildActivity(IabActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	@Test
	public void setupConnectsKnownStoresOnce() {
		// 6 is outside the store codes the plug-in accepts, so setup is refused at once and
		// nothing connects.
		assertEquals(IabPlugin.PREMATURE_RETURN_APP_STORE_CODE_ERROR, plugin.setupInAppBilling(6));
		assertFalse(plugin.isConnectedToService());
		// A second setup before the first connects releases the first helper: one answer comes.
		assertEquals(IabPlugin.PREMATURE_RETURN_OK, plugin.setupInAppBilling(IabPlugin.IABPC_CAFE));
		connect(IabPlugin.IABPC_MYKET);
		// Only MYKET's answer reaches Unity: releasing the CAFE helper dropped its queued
		// connection.
		assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
		assertEquals("{\"appStoreCode\":3,\"status\":\"SUCCESS\"}", unity(IabPlugin.CALLBACK_IAB_SERVICE_CONNECTION));
		assertTrue(plugin.isBillingSupported());
		assertTrue(plugin.isConnectedToService());
		// Once connected, a further setup is refused rather than replacing the helper.
		assertEquals(IabPlugin.PREMATURE_RETURN_HELPER_ALREADY_INSTANTIATED, plugin.setupInAppBilling(IabPlugin.IABPC_CAFE));
	}

	@Test
	public void failedOrLostConnectionMakesInactive() {
		connect(IabPlugin.IABPC_IRANAPPS);
		// Called directly, as the helper would call it. The JSON carries store code 0, the code of
		// IRANAPPS.
		plugin.onConnectionLost();
		assertFalse(plugin.isActive());
		assertEquals("{\"appStoreCode\":0,\"status\":\"CONNECTION_LOST\"}", unity(IabPlugin.CALLBACK_IAB_SERVICE_CONNECTION));
		// A failed connection reports FAILED, with the helper's error name in the JSON.
		plugin.onCantConnectToIABService(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
		assertTrue(unity(IabPlugin.CALLBACK_IAB_SERVICE_CONNECTION).contains("\"error\":\"LOCAL_CANT_CONNECT_TO_IAB_SERVICE\""));
		// Setup is accepted again after the failure, because the plug-in no longer counts as
		// holding a live connection.
		assertEquals(IabPlugin.PREMATURE_RETURN_OK, plugin.setupInAppBilling(IabPlugin.IABPC_IRANAPPS));
		// Dispose still releases the helper of a connection that has not succeeded.
		plugin.dispose();
		shadowOf(getMainLooper()).idle();
		assertFalse(plugin.isActive());
		// Dispose also drops the static instance, so getInstance makes a new one.
		assertNotSame(plugin, IabPlugin.getInstance());
	}

	@Test
	public void billingCallsRefusedWhileInactive() {
		// Without setup, each billing call returns HELPER_NOT_INSTANTIATED at once, and none of
		// them starts an activity.
		assertEquals(IabPlugin.PREMATURE_RETURN_HELPER_NOT_INSTANTIATED, plugin.buyProduct("coins", "p", true));
		assertEquals(IabPlugin.PREMATURE_RETURN_HELPER_NOT_INSTANTIATED, plugin.loginUser());
		assertEquals(IabPlugin.PREMATURE_RETURN_HELPER_NOT_INSTANTIATED, plugin.consumeProduct("t"));
		assertEquals(IabPlugin.PREMATURE_RETURN_HELPER_NOT_INSTANTIATED, plugin.getPurchases());
		assertEquals(IabPlugin.PREMATURE_RETURN_HELPER_NOT_INSTANTIATED, plugin.getSkuDetails("coins"));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void buyRunsInIabActivityAndIsRefusedUnpaid() {
		connect(IabPlugin.IABPC_IRANAPPS);
		assertEquals(IabPlugin.PREMATURE_RETURN_OK, plugin.buyProduct("coins", "payload-1", true));
		// The purchase runs inside IabActivity, whose fields keep the product id and the
		// consumable flag passed to buyProduct.
		IabActivity activity = startIabActivity();
		assertEquals("coins", activity.productId);
		assertTrue(activity.consumable);
		// The helper's unpaid answer comes on the looper. The activity forwards it as FAILED with
		// PURCHASE_NOT_PAID and then finishes itself.
		shadowOf(getMainLooper()).idle();
		assertEquals("{\"appStoreCode\":0,\"status\":\"FAILED\",\"error\":\"PURCHASE_NOT_PAID\"}", unity(IabPlugin.CALLBACK_BUY_PRODUCT_STATUS));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void boughtItemReachesUnity() {
		connect(IabPlugin.IABPC_IRANAPPS);
		// Calls the success callback directly, since the helper answers every purchase as unpaid.
		// The subclass field purchaseItem comes before the inherited ones in the JSON.
		plugin.onBuyProductSucceed(new PurchaseItem("coins", "token-1", "payload-1"));
		assertEquals("{\"purchaseItem\":{\"productId\":\"coins\",\"purchaseToken\":\"token-1\",\"developerPayload\":\"payload-1\"},\"appStoreCode\":0,\"status\":\"SUCCESS\"}",
				unity(IabPlugin.CALLBACK_BUY_PRODUCT_STATUS));
	}

	@Test
	public void loginRunsInIabActivityOnIranApps() {
		connect(IabPlugin.IABPC_IRANAPPS);
		assertEquals(IabPlugin.PREMATURE_RETURN_OK, plugin.loginUser());
		IabActivity activity = startIabActivity();
		// Login also goes through IabActivity, which forwards the helper's success and finishes.
		shadowOf(getMainLooper()).idle();
		assertEquals("{\"appStoreCode\":0,\"status\":\"SUCCESS\"}", unity(IabPlugin.CALLBACK_LOGIN_STATUS));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginRefusedOnOtherStores() {
		connect(IabPlugin.IABPC_GOOGLE_PLAY);
		// On Google Play, login is refused with OPERATION_NOT_SUPPORTED instead of being sent to
		// the helper.
		assertEquals(IabPlugin.PREMATURE_RETURN_APP_STORE_OPERATION_NOT_SUPPORTED, plugin.loginUser());
	}

	@Test
	public void lostConnectionFailsPendingBuyAndLogin() {
		connect(IabPlugin.IABPC_IRANAPPS);
		plugin.buyProduct("coins", "p", false);
		IabActivity buy = startIabActivity();
		// The activity's own connection callbacks end the pending request: a lost connection fails
		// the buy with LOCAL_CANT_CONNECT_TO_IAB_SERVICE and finishes the activity.
		buy.onConnectionLost();
		assertTrue(unity(IabPlugin.CALLBACK_BUY_PRODUCT_STATUS).contains("LOCAL_CANT_CONNECT_TO_IAB_SERVICE"));
		assertTrue(buy.isFinishing());
		plugin.loginUser();
		IabActivity login = startIabActivity();
		// A connection that can't be made does the same for a pending login.
		login.onCantConnectToIABService(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
		assertTrue(unity(IabPlugin.CALLBACK_LOGIN_STATUS).contains("\"status\":\"FAILED\""));
		assertTrue(login.isFinishing());
	}

	@Test
	public void consumeOfUnownedItem() {
		connect(IabPlugin.IABPC_IRANAPPS);
		assertEquals(IabPlugin.PREMATURE_RETURN_OK, plugin.consumeProduct("token-1"));
		shadowOf(getMainLooper()).idle();
		// An unowned token is reported as NOT_OWNED, with no error field.
		assertEquals("{\"appStoreCode\":0,\"status\":\"NOT_OWNED\"}", unity(IabPlugin.CALLBACK_CONSUME_STATUS));
	}

	@Test
	public void purchasesListed() {
		connect(IabPlugin.IABPC_IRANAPPS);
		assertEquals(IabPlugin.PREMATURE_RETURN_OK, plugin.getPurchases());
		shadowOf(getMainLooper()).idle();
		// An empty list with a null continuation token, and the null token is left out of the
		// JSON.
		assertEquals("{\"purchases\":[],\"appStoreCode\":0,\"status\":\"SUCCESS\"}", unity(IabPlugin.CALLBACK_GET_PURCHASES_STATUS));
	}

	@Test
	public void skuListSplitIntoOneProductPerId() {
		connect(IabPlugin.IABPC_IRANAPPS);
		// The trailing comma yields no empty id: "a,b," becomes products a and b only.
		assertEquals(IabPlugin.PREMATURE_RETURN_OK, plugin.getSkuDetails("a,b,"));
		shadowOf(getMainLooper()).idle();
		assertEquals("{\"products\":[{\"productId\":\"a\"},{\"productId\":\"b\"}],\"appStoreCode\":0,\"status\":\"SUCCESS\"}", unity(IabPlugin.CALLBACK_GET_SKU_STATUS));
	}

	@Test
	public void disposeReleasesBillingAndTheGame() {
		connect(IabPlugin.IABPC_IRANAPPS);
		plugin.dispose();
		assertFalse(plugin.isActive());
		assertFalse(plugin.isBillingSupported());
		// After dispose, getInstance builds a new plug-in on whatever activity Unity now reports,
		// so a restarted game gets fresh state.
		Activity next = Robolectric.buildActivity(Activity.class).get();
		UnityPlayer.currentActivity = next;
		assertNotSame(plugin, IabPlugin.getInstance());
		assertSame(next, IabPlugin.getInstance().gamesActivity);
	}

	@Test
	public void simFacts() {
		TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(telephony).setSimOperatorName("Carrier");
		shadowOf(telephony).setSimOperator("43211");
		// Presence returns the TelephonyManager SIM state unchanged.
		assertEquals(TelephonyManager.SIM_STATE_READY, plugin.checkSimCardPresence());
		// Name and code are joined with "!#@", so "Carrier" and "43211" give "Carrier!#@43211".
		assertEquals("Carrier!#@43211", plugin.getSimOperator());
	}

	@Test
	public void connectivityFollowsActiveNetwork() {
		// Robolectric's default active network counts as connected; with no active network the
		// status becomes false.
		assertTrue(plugin.getConnectivityStatus());
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(plugin.getConnectivityStatus());
	}

	@Test
	public void storePageInMarketElseOnTheWeb() {
		plugin.showStorePage();
		// Until handlers are checked, starting the market: link succeeds, so no fallback is used.
		assertEquals("market://details?id=com.evsara.unityinapppurchase", shadowOf(game).getNextStartedActivity().getDataString());
		// From here on, startActivity fails for an intent that nothing handles. Since no app takes
		// market: links, the plug-in must fall back to the web page, which the browser registered
		// below accepts.
		shadowOf(game.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(browser, filter);
		plugin.showStorePage();
		assertEquals("http://play.google.com/store/apps/details?id=com.evsara.unityinapppurchase", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void wifiSettingsStarted() {
		plugin.showWiFiSettingsScreen();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
	}

	@Test
	public void notificationNowOpensGameAndSameTextReplacesIt() {
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// The same title and text twice leave one notification, while the changed text below adds
		// a second, so the two texts decide which notification is replaced.
		IabPlugin.makeNotification("Daily gift", "Come back", 0);
		IabPlugin.makeNotification("Daily gift", "Come back", 0);
		assertEquals(1, shadowOf(notifications).size());
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Daily gift", shadowOf(notification).getContentTitle());
		// Tapping the notification opens the launcher activity registered in startGame.
		assertEquals(Activity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		IabPlugin.makeNotification("Daily gift", "Come back soon", 0);
		assertEquals(2, shadowOf(notifications).size());
	}

	@Test
	public void delayedNotificationPostedByAlarmAndCancelled() {
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		// A delay schedules an alarm instead of posting. Firing the alarm's saved intent into
		// IabNotificationAlarmService posts the notification.
		IabPlugin.makeNotification("Daily gift", "Come back", 60000);
		Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(IabNotificationAlarmService.class, fired).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Come back", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
		// Cancelling with the same title and text removes the pending alarm.
		IabPlugin.cancelNotification("Daily gift", "Come back");
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	/** Serves two contacts, as the phone's contacts provider would. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Columns follow the projection PhoneContact asks for, so each row gives display name
			// then number.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "Ann", "+1 555 0100" });
			cursor.addRow(new Object[] { "Bob", "+1 555 0101" });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void contactsListed() {
		// With no contacts provider registered the result is an empty JSON array rather than an
		// error.
		assertEquals("[]", IabPlugin.getContactsList());
		// Registering under the contacts authority routes Phone.CONTENT_URI queries to the
		// provider above, and its two rows come back in order.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		assertEquals("[{\"name\":\"Ann\",\"number\":\"+1 555 0100\"},{\"name\":\"Bob\",\"number\":\"+1 555 0101\"}]", IabPlugin.getContactsList());
	}
}
