/*
 * Bridges a Unity game to an in-app billing helper that covers several app stores, and adds a few
 * device utilities. The game gets the singleton through getInstance, calls setupInAppBilling with
 * a store code and waits for the connection callback, which marks the plugin active. Until then,
 * billing calls return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED. Consume, purchase-list and SKU
 * queries run on the shared helper, while buy and login start IabActivity, which reports back
 * through the public onBuy and onLogin methods. Each result is turned into JSON with Gson and sent
 * with UnitySendMessage to the IabGameObject method named for that request.
 */
package com.evsara.unityinapppurchase;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.R;
import com.google.gson.Gson;
import com.evsara.unityinapppurchase.result.IabBuyResult;
import com.evsara.unityinapppurchase.result.IabConnectionResult;
import com.evsara.unityinapppurchase.result.IabConsumeResult;
import com.evsara.unityinapppurchase.result.IabGetPurchasesResult;
import com.evsara.unityinapppurchase.result.IabGetSkuResult;
import com.evsara.unityinapppurchase.result.IabLoginResult;
import com.unity3d.player.UnityPlayer;

import ir.tgbs.iranapps.billing.helper.interfaces.ConsumeListener;
import ir.tgbs.iranapps.billing.helper.interfaces.PurchasesListener;
import ir.tgbs.iranapps.billing.helper.interfaces.SkuDetailListener;
import ir.tgbs.iranapps.billing.helper.model.AppStore;
import ir.tgbs.iranapps.billing.helper.model.Product;
import ir.tgbs.iranapps.billing.helper.model.PurchaseData;
import ir.tgbs.iranapps.billing.helper.model.PurchaseItem;
import ir.tgbs.iranapps.billing.helper.util.InAppError;
import ir.tgbs.iranapps.billing.helper.util.InAppHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class IabPlugin implements InAppHelper.InAppHelperListener, ConsumeListener, PurchasesListener, SkuDetailListener {
	// Constants
	
	public static final String GAME_OBJECT = "IabGameObject";
	public static final String CALLBACK_IAB_SERVICE_CONNECTION = "OnIabServiceConnectionStatus";
	public static final String CALLBACK_BUY_PRODUCT_STATUS = "OnIabBuyProductStatus";
	public static final String CALLBACK_LOGIN_STATUS = "OnIabLoginStatus";
	public static final String CALLBACK_CONSUME_STATUS = "OnIabConsumeStatus";
	public static final String CALLBACK_GET_PURCHASES_STATUS = "OnIabGetPurchasesStatus";
	public static final String CALLBACK_GET_SKU_STATUS = "OnIabGetSkuStatus";
	
	/**
	 * Store codes accepted by setupInAppBilling; each maps to one AppStore value, and any other
	 * code is rejected.
	 */
	public static final int IABPC_IRANAPPS = 0;
	public static final int IABPC_GOOGLE_PLAY = 1;
	public static final int IABPC_CAFE = 2;
	public static final int IABPC_MYKET = 3;
	public static final int IABPC_PARSHUB = 4;
	public static final int IABPC_CANDO = 5;
	
	/**
	 * Synchronous return codes: zero means the request was started and its real outcome arrives
	 * later through a callback; negative values mean nothing was started.
	 */
	public static final int PREMATURE_RETURN_OK = 0;
	public static final int PREMATURE_RETURN_HELPER_NOT_INSTANTIATED = -1;
	public static final int PREMATURE_RETURN_APP_STORE_CODE_ERROR = -2;
	public static final int PREMATURE_RETURN_APP_STORE_OPERATION_NOT_SUPPORTED = -3;
	public static final int PREMATURE_RETURN_HELPER_ALREADY_INSTANTIATED = -4;
	
	
	// Members
	
	private static Gson gson = null;
	private static IabPlugin instance = null;
	
	/**
	 * Activity captured from UnityPlayer.currentActivity when the singleton is created; the helper
	 * and the buy and login intents are built from it.
	 */
	public Activity gamesActivity;
    
    private InAppHelper helper;
    /**
     * True only between a successful connection callback and a failure, a lost connection or
     * dispose; every billing call checks it first.
     */
    private boolean active;
    
    private AppStore appStore;
    /**
     * Code passed to the last setupInAppBilling call and echoed in every result sent to Unity;
     * dispose sets it to -1.
     */
    private int appStoreCode;

    
    
    // Instances
    
    public static Gson getGson() {
    	if (gson == null) {
    		gson = new Gson();
    	}
    	return gson;
    }
    
	
	/**
	 * Lazily creates the single instance and binds it to the current Unity activity; after dispose
	 * clears it, the next call builds a new one with whatever activity is current then.
	 */
	public static IabPlugin getInstance() {
		if (instance == null) {
			instance = new IabPlugin();
			instance.gamesActivity = UnityPlayer.currentActivity;
		}
		return instance;
	}
    
    // Status

    protected void setActive() {
    	active = true;
    }
    
    protected void setInactive() {
    	active = false;
    }
    
    public boolean isActive() {
    	return active;
    }
    
    /**
     * Creates the billing helper for the app store given by its code. The plugin becomes active
     * once the connection to the billing service succeeds; the result is reported through callbacks.
     */
    public int setupInAppBilling(int code) {
		// Setup is refused only while connected; after a failed or lost connection the plugin is
		// inactive, so calling again starts over.
		if (!isActive()) {
			// Stored before validation, so a rejected code is still what getAppStoreCode returns:
			// code 7 gives PREMATURE_RETURN_APP_STORE_CODE_ERROR, yet getAppStoreCode returns 7.
			appStoreCode = code;
			
			switch (code) {
			case IABPC_IRANAPPS:
				appStore = AppStore.IRANAPPS;
				break;
			case IABPC_GOOGLE_PLAY:
				appStore = AppStore.GOOGLE_PLAY;
				break;
			case IABPC_CAFE:
				appStore = AppStore.CAFEBAZAAR;
				break;
			case IABPC_MYKET:
				appStore = AppStore.MYKET;
				break;
			case IABPC_PARSHUB:
				appStore = AppStore.PARSHUB;
				break;
			case IABPC_CANDO:
				appStore = AppStore.CANDO;
				break;
			default:
				appStore = null;
			}
			
			if (appStore == null) {
				return PREMATURE_RETURN_APP_STORE_CODE_ERROR;
			}
			
			// Connection success or failure is reported asynchronously to
			// CALLBACK_IAB_SERVICE_CONNECTION. A helper left from an earlier setup that never
			// connected, or lost its connection, is released first.
			if (helper != null) {
				helper.onActivityDestroy();
			}
			// Built on the singleton's activity with this plugin as listener, so the connection
			// callbacks below mark it active or inactive.
			helper = new InAppHelper(instance.gamesActivity, appStore, this);

			return PREMATURE_RETURN_OK;
		}

		return PREMATURE_RETURN_HELPER_ALREADY_INSTANTIATED;
	}

    
    protected int getAppStoreCode() {
    	return appStoreCode;
    }
    
    protected AppStore getAppStore() {
    	return appStore;
    }
    
    /**
     * Releases the helper and clears all state, including the singleton and the shared Gson, so
     * the next getInstance and getGson build new ones.
     */
    public void dispose() {
    	// Also runs while inactive when a helper is held, so a helper whose connection failed or
    	// was lost is released.
    	if (isActive() || helper != null) {
	    	setInactive();
	    	
			try {
				appStore = null;
				// After disposal getAppStoreCode returns -1.
				appStoreCode = PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
				if (helper != null) {
					helper.onActivityDestroy();
					helper = null;
				}
				gson = null;
				
				if (instance != null) {
					instance.gamesActivity = null;
					instance = null;
				}
			} catch (Exception e) {
				// Disposal is best effort; failures are ignored.
			}
    	}
    }
    
    
    
    // Pure Java API functions 
	
	protected Intent getBuyIntent(String productId, String developerPayload, boolean consumable) {
		// Extras use the keys IabActivity.onCreate reads; that activity builds its own helper for
		// the same store and runs the purchase there.
		Intent intent = new Intent(gamesActivity, IabActivity.class);
		intent.putExtra(IabActivity.BUNDLE_KEY_OPERATION, IabActivity.OPERATION_BUY);
		intent.putExtra(IabActivity.BUNDLE_KEY_PRODUCT_ID, productId);
		intent.putExtra(IabActivity.BUNDLE_KEY_DEVELOPER_PAYLOAD, developerPayload);
		intent.putExtra(IabActivity.BUNDLE_KEY_CONSUMABLE, consumable);
		return intent;
	}
	
    protected Intent getLoginIntent() {
		Intent intent = new Intent(gamesActivity, IabActivity.class);
		intent.putExtra(IabActivity.BUNDLE_KEY_OPERATION, IabActivity.OPERATION_LOGIN);
		return intent;
	}
    
	public int buyProduct(String productId, String developerPayload, boolean consumable) {
		if (isActive()) {
			// Only starts IabActivity; the purchase result comes later through onBuyProductSucceed
			// or onBuyProductFailed, not through this return value.
			gamesActivity.startActivity(getBuyIntent(productId, developerPayload, consumable));
			return PREMATURE_RETURN_OK;
		}
		
		return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
	}
	
	public int consumeProduct(String purchaseToken) {
		if (isActive()) {
			helper.consumeProduct(purchaseToken, this);
			return PREMATURE_RETURN_OK;
		}
		
		return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
	}
	
	public int getPurchases() {
		if (isActive()) {
			helper.getPurchases(this);
			return PREMATURE_RETURN_OK;
		}
		
		return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
	}
	
	public int getSkuDetails(String skuCsv) {
		if (isActive()) {
			// Splits the comma-separated list without trimming: 'a,b' becomes [a, b], 'a, b' keeps
			// a leading space on the second id, and String.split drops trailing empty entries.
			helper.getSkuDetails(new ArrayList<String>(Arrays.asList(skuCsv.split(","))), this);
			return PREMATURE_RETURN_OK;
		}
		
		return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
	}
	
	public boolean isBillingSupported() {
		// Short-circuits, so the helper is queried only while active; otherwise the result is
		// false.
		return isActive() && helper.isBillingSupported();
	}
	
	public boolean isConnectedToService() {
		return isActive() && helper.isConnectedToService();
	}
	
	public int loginUser() {
		// Login exists only for IRANAPPS: an active plugin on another store gets
		// PREMATURE_RETURN_APP_STORE_OPERATION_NOT_SUPPORTED, and an inactive one gets
		// PREMATURE_RETURN_HELPER_NOT_INSTANTIATED.
		if (isActive() && appStore == AppStore.IRANAPPS) {
			gamesActivity.startActivity(getLoginIntent());
			return PREMATURE_RETURN_OK;
		}
		
		if (isActive() && appStore != AppStore.IRANAPPS)
			return PREMATURE_RETURN_APP_STORE_OPERATION_NOT_SUPPORTED;
		
		return PREMATURE_RETURN_HELPER_NOT_INSTANTIATED;
	}

	public int checkSimCardPresence() {
		TelephonyManager telMgr = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the raw TelephonyManager SIM state constant for the game to interpret.
		return telMgr.getSimState();
	}
	
	public String getSimOperator() {
		TelephonyManager telMgr = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
		
		String opName = telMgr.getSimOperatorName();
		String opMccMnc = telMgr.getSimOperator();
		
		// Joins the operator name and the MCC+MNC code with the separator !#@ so the Unity side
		// can split them into two values.
		return opName + "!#@" + opMccMnc; 
	}
	
	public void showStorePage() {
		String appPackageName = UnityPlayer.currentActivity.getPackageName(); // package name of the game

		try {
		    // Tries the market: URI first; if no installed app handles it,
		    // ActivityNotFoundException leads to the web page instead.
		    UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException anfe) {
			UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
	
	public void showWiFiSettingsScreen() {
		UnityPlayer.currentActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	public boolean getConnectivityStatus() {
		ConnectivityManager cm =
		        (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Reports only whether an active network exists, not whether it reaches the internet.
		return activeNetwork != null;
	}
	
	/**
	 * Posts a notification at once from any context; IabNotificationAlarmService calls it when a
	 * delayed alarm fires. Tapping it opens the app's launch activity and removes the
	 * notification.
	 */
	@SuppressWarnings("deprecation")
	public static void makeNotif(Context context, String title, String msg) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		builder.setContentTitle(title);
		builder.setContentText(msg);
		builder.setAutoCancel(true);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.com_facebook_button_blue);
		
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id comes from the text, so posting the same title and message again replaces the
		// earlier notification instead of adding another; two calls with 'Hi' and 'Gift' share one
		// id.
		int id = (title + msg).hashCode();
		
		mgr.notify(null, id, builder.build());
	}

	/**
	 * A delay of 0 posts at once from the Unity activity; any other value, in milliseconds,
	 * schedules IabNotificationAlarmService to post it later.
	 */
	public static void makeNotification(String title, String msg, int delay) {		
		if (delay == 0) {
			@SuppressWarnings("deprecation")
			Intent intent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage(UnityPlayer.currentActivity.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(UnityPlayer.currentActivity);
			
			builder.setContentTitle(title);
			builder.setContentText(msg);
			builder.setAutoCancel(true);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(R.drawable.com_facebook_button_blue);
			
			NotificationManager nManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
			int id = (title + msg).hashCode();

			nManager.notify(null, id, builder.build());
		} else {
			AlarmManager manager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

			Intent intent = new Intent(UnityPlayer.currentActivity, IabNotificationAlarmService.class);
			intent.putExtra(IabNotificationAlarmService.TYPE, IabNotificationAlarmService.TYPE_NOTIFICATION);
			intent.putExtra(IabNotificationAlarmService.EXTRA_NOTIF_TITLE, title);
			intent.putExtra(IabNotificationAlarmService.EXTRA_NOTIF_MESSAGE, msg);
			intent.putExtra(IabNotificationAlarmService.EXTRA_NOTIF_ICON, R.drawable.com_facebook_button_blue);
			// Title and message travel as extras so the service can rebuild the notification when
			// the alarm fires.
			PendingIntent pi = PendingIntent.getService(UnityPlayer.currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// RTC_WAKEUP fires at wall-clock time now plus delay and wakes the device; a delay of
			// 5000 fires about five seconds later.
			manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
		}
	}
	
	public static void cancelNotification(String title, String msg) {
		AlarmManager manager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);

		// Rebuilds the service intent, request code and flags that makeNotification uses, so
		// AlarmManager can match the PendingIntent and cancel the alarm; a notification already
		// shown is not removed.
		Intent intent = new Intent(UnityPlayer.currentActivity, IabNotificationAlarmService.class);
		intent.putExtra(IabNotificationAlarmService.TYPE, IabNotificationAlarmService.TYPE_NOTIFICATION);
		intent.putExtra(IabNotificationAlarmService.EXTRA_NOTIF_TITLE, title);
		intent.putExtra(IabNotificationAlarmService.EXTRA_NOTIF_MESSAGE, msg);
		intent.putExtra(IabNotificationAlarmService.EXTRA_NOTIF_ICON, R.drawable.com_facebook_button_blue);
		PendingIntent pi = PendingIntent.getService(UnityPlayer.currentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		manager.cancel(pi);
	}
	
	public static String getContactsList() {
		// Reads contacts through PhoneContact from the current activity and returns them in the
		// form PhoneContact.toJson produces.
		return PhoneContact.toJson(PhoneContact.getContacts(UnityPlayer.currentActivity));
	}
	

	
	// Listener callbacks, forwarded to Unity
	
	@Override
	public void onConnectedToIABService() {
		// Only a successful connection makes the plugin active, which enables the billing calls
		// above.
		setActive();

		// Each callback wraps its outcome and the current store code in a result object and sends
		// that object's Gson JSON as the message argument.
		UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_IAB_SERVICE_CONNECTION, getGson().toJson(IabConnectionResult.createSuccess(getAppStoreCode())));
	}

	@Override
	public void onCantConnectToIABService(InAppError inAppError) {
		// Failure leaves the helper in place but inactive; the next setupInAppBilling or dispose
		// releases it.
		setInactive();

		UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_IAB_SERVICE_CONNECTION, getGson().toJson(IabConnectionResult.createFailed(getAppStoreCode(), inAppError)));
	}

	@Override
	public void onConnectionLost() {
		setInactive();

		UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_IAB_SERVICE_CONNECTION, getGson().toJson(IabConnectionResult.createConnectionLost(getAppStoreCode())));
	}
	
	/**
	 * Not a helper listener: IabActivity calls this and the three methods below with the outcome
	 * of the buy or login it ran.
	 */
	public void onBuyProductSucceed(PurchaseItem purchaseItem) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_BUY_PRODUCT_STATUS, getGson().toJson(IabBuyResult.createSuccess(getAppStoreCode(), purchaseItem)));
	}

	public void onBuyProductFailed(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_BUY_PRODUCT_STATUS, getGson().toJson(IabBuyResult.createFailed(getAppStoreCode(), inAppError)));
    }
	
	public void onLoginSucceed() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_LOGIN_STATUS, getGson().toJson(IabLoginResult.createSuccess(getAppStoreCode())));
	}

	public void onLoginFailed(InAppError inAppError) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_LOGIN_STATUS, getGson().toJson(IabLoginResult.createFailed(getAppStoreCode(), inAppError)));
	}
	
	@Override
	public void onConsumeSucceed() {
		 UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_CONSUME_STATUS, getGson().toJson(IabConsumeResult.createSuccess(getAppStoreCode())));
	}
	
	@Override
	public void onItemNotOwned() {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_CONSUME_STATUS, getGson().toJson(IabConsumeResult.createNotOwned(getAppStoreCode())));
	}

	@Override
	public void onConsumeFailed(InAppError inAppError) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_CONSUME_STATUS, getGson().toJson(IabConsumeResult.createFailed(getAppStoreCode(), inAppError)));
	}

	@Override
	public void onGotPurchases(ArrayList<PurchaseData> purchaseDataList, String continuationToken) {
		// The continuation token from the helper is included unchanged in the JSON sent to Unity.
		UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_PURCHASES_STATUS, getGson().toJson(IabGetPurchasesResult.createSuccess(getAppStoreCode(), purchaseDataList, continuationToken)));
	}

	@Override
	public void onFailedGettingPurchases(InAppError inAppError) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_PURCHASES_STATUS, getGson().toJson(IabGetPurchasesResult.createFailed(getAppStoreCode(), inAppError)));
	}
	
	@Override
	public void onGotSkus(ArrayList<Product> skuList) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_SKU_STATUS, getGson().toJson(IabGetSkuResult.createSuccess(getAppStoreCode(), skuList)));
	}
	
	@Override
	public void onFailedGettingSkus(InAppError inAppError) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK_GET_SKU_STATUS, getGson().toJson(IabGetSkuResult.createFailed(getAppStoreCode(), inAppError)));
	}
}
