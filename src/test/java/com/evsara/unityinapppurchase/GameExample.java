/*
 * Runs one scripted session against the plug-in the way a game would. It sets up the launcher
 * activity Unity would own, then calls each plug-in method in turn, printing both the immediate
 * return code and the Unity messages that follow. Answers are posted to the main looper, so print
 * idles it after every call. Purchase and login start IabActivity, which the script builds from
 * the started intent so that their answers can arrive.
 */
package com.evsara.unityinapppurchase;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Plays Unity's part: the game's activity and a script that calls the plug-in, printing what each
 * call returns and each Unity message that follows. Run with mvn -B test -Dtest=GameExample.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	/**
	 * Index of the next "Unity" log entry to print, so each message is shown once, under the call
	 * that caused it.
	 */
	private int printed;

	/** What Unity and the game's manifest provide: the current activity, launched as the package's launcher. */
	static Activity startGame() {
		// setup() runs the activity through create, start and resume, as a running game's activity
		// would be.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		ComponentName launcher = new ComponentName(game, Activity.class);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers the activity as the package's launcher. The notification test expects a
		// notification's content intent to open this class.
		shadowOf(game.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(game.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		// getInstance takes its gamesActivity from this field, as the dispose test shows, so it
		// must be set before the plug-in is first made.
		UnityPlayer.currentActivity = game;
		return game;
	}

	@Test
	public void play() {
		Activity game = startGame();
		IabPlugin plugin = IabPlugin.getInstance();

		print("setupInAppBilling(IABPC_IRANAPPS)", plugin.setupInAppBilling(IabPlugin.IABPC_IRANAPPS));
		// The trailing comma adds no empty id: the skus test expects one product per name.
		print("getSkuDetails(\"coins,gems,\")", plugin.getSkuDetails("coins,gems,"));
		print("getPurchases()", plugin.getPurchases());
		print("buyProduct(\"coins\", \"payload-1\", true)", plugin.buyProduct("coins", "payload-1", true));
		// buyProduct only starts IabActivity. Building that activity from the started intent lets
		// the purchase run, and its unpaid answer is printed with the next call.
		Robolectric.buildActivity(IabActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		print("IabActivity", "started");
		print("consumeProduct(\"token-1\")", plugin.consumeProduct("token-1"));
		print("loginUser()", plugin.loginUser());
		Robolectric.buildActivity(IabActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		print("IabActivity", "started");
		print("isBillingSupported()", plugin.isBillingSupported());
		print("getSimOperator()", plugin.getSimOperator());
		print("getConnectivityStatus()", plugin.getConnectivityStatus());
		// A delay of 0 posts the notification at once, so the count below is already 1.
		IabPlugin.makeNotification("Daily gift", "Come back", 0);
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		print("makeNotification(\"Daily gift\", \"Come back\", 0)", "posted " + shadowOf(notifications).size());
		print("getContactsList()", IabPlugin.getContactsList());
		// After dispose the plug-in reports inactive, and getInstance would build a new one.
		plugin.dispose();
		print("dispose()", "active " + plugin.isActive());
	}

	/** The game's main thread runs what was posted before the script goes on. */
	private void print(String call, Object result) {
		System.out.println(call + " -> " + result);
		// Runs the posted answers now, so their messages print under this call rather than a later
		// one.
		shadowOf(getMainLooper()).idle();
		List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
		// Continues from where the last print stopped, because the log keeps every earlier
		// message.
		for (; printed < messages.size(); printed++) {
			System.out.println("    Unity: " + messages.get(printed).msg);
		}
	}
}
