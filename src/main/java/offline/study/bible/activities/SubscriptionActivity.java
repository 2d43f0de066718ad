/*
 * Runs a single in-app subscription purchase through the anjlab BillingProcessor and, on success,
 * stores the purchase and restarts the app. onCreate creates and initializes the processor with
 * this activity as its handler. onBillingInitialized sets billingReady, which the buy button needs
 * before it calls subscribe. The library then calls onProductPurchased or onBillingError. A valid
 * purchase is encoded into prefs, PurchaseManager is refreshed, and showRestartDialog relaunches
 * the app.
 */
package offline.study.bible.activities;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.PurchaseInfo;

import com.anjlab.android.iab.v3.BillingProcessor;

import offline.study.bible.AppState;
import offline.study.bible.BaseActivity;
import offline.study.bible.R;
import offline.study.bible.purchase.PurchaseManager;

public class SubscriptionActivity extends BaseActivity implements BillingProcessor.IBillingHandler
{
	/**
	 * Static, so it is shared across instances and reset from resources by each onCreate; the
	 * manage-subscription link reads it.
	 */
	private static String productId;
	private AppCompatActivity hostActivity;
	private BillingProcessor billingProcessor;
	private String accountId;
	private int fontSize;
	private boolean billingReady;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raime_darken);
		AppState.counter = 0;

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		hostActivity = this;

		appHelper.setupWindow(context, getWindow());

		if (analytics != null)
		{
			analytics.logScreen(this, "Subscription");
		}

		productId = context.getResources().getString(R.string.obrokeAuthor);
		String merchant = context.getResources().getString(R.string.hthirstyZoaid);
		boolean isPurchased = prefs.getBoolean("isPurchased", false);
		int canbuy = prefs.getInt("canbuy", 0);
		accountId = appHelper.getAccountId(context);

		fontSize = prefs.getInt("fontSize", Integer.parseInt (context.getString(R.string.hdaggerWorse)));
		// removeAds is set to 1 whenever this screen opens, whether or not a purchase exists.
		prefs.edit().putInt("removeAds", 1).apply();
	
		String key = "YOUR_PLAY_LICENSE_KEY";
		billingProcessor = new BillingProcessor(context.getApplicationContext(), key, merchant, this);
		billingProcessor.initialize();
		Button btnBuy = findViewById(R.id.buy);
		
		// canbuy defaults to 0, so the button stays disabled unless that preference holds a
		// non-zero value.
		if (isPurchased || canbuy == 0)
		{
			btnBuy.setEnabled(false);
		}
		
		btnBuy.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// billingReady only becomes true in onBillingInitialized(), so taps before that callback do
					// nothing.
					if (billingProcessor != null && appHelper.isOnline(context) && billingReady)
					{
						if (BillingProcessor.isIabServiceAvailable(context.getApplicationContext()))
						{
							// subscribe runs only if the service is available, connected and
							// reports subscription update support; otherwise the tap does nothing.
							if (billingProcessor.isConnected() && billingProcessor.isSubscriptionUpdateSupported())
							{
								billingProcessor.subscribe(hostActivity, productId);
							}
						}
					}
				}
			}
		);

		TextView txtManageSubscription = findViewById(R.id.vnsytxShiloh);
		
		txtManageSubscription.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (appHelper.isOnline(context))
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + context.getPackageName())));
					}
				}
			}
		);
	}

	// Asks the user to restart, then schedules the app to relaunch and exits
	private void showRestartDialog()
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout upgradeView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bride_suppli, null);
		Button okButton = upgradeView.findViewById(R.id.smyselfBabyl);
		
		okButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
					
					Intent i = new Intent(SubscriptionActivity.this, LaunchActivity.class);
					PendingIntent pendingIntent;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
					{
						// Android 12 and later require an explicit mutability flag on a
						// PendingIntent; FLAG_CANCEL_CURRENT replaces any earlier pending intent
						// with the same request code.
						pendingIntent = PendingIntent.getActivity(SubscriptionActivity.this, 3432456, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					}

					else
					{
						pendingIntent = PendingIntent.getActivity(SubscriptionActivity.this, 3432456, i, PendingIntent.FLAG_CANCEL_CURRENT);
					}

					AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

					if (alarmManager != null)
					{
						// The alarm fires about 100 ms later, after System.exit(0) has ended the
						// process, and starts LaunchActivity afresh.
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
					}

					System.exit(0);
				}
			}
		);

		dialog.setContentView(upgradeView);
		// Back or an outside tap cannot dismiss it, so the OK button is the only way out, and it
		// always ends the process.
		dialog.setCancelable(false);

		// Skipped while finishing, so no dialog window is attached to an activity that is going
		// away.
		if (hostActivity != null && !hostActivity.isFinishing())
		{
			dialog.show();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		// onPause may already have released and nulled the processor, so the null check keeps
		// release from running twice.
		if (billingProcessor != null)
		{
			billingProcessor.release();
			billingProcessor = null;
		}

		super.onDestroy();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onPause()
	{
		// Once nulled here, the buy handler's null check skips purchases until onCreate runs
		// again.
		if (billingProcessor != null)
		{
			billingProcessor.release();
			billingProcessor = null;
		}

		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// The stored font size becomes a scale such as "1.2f"
		String s = "1." + fontSize + "f";
		appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(s));
		prefs.edit().putString("ExtraData", "").apply();
	}

	@Override
	public void onBillingInitialized()
	{
		billingReady = true;
	}

	@Override
	public void onBillingError(int errorCode, Throwable error)
	{
		if (analytics != null)
		{
			// String concatenation renders a null Throwable as "null"; errorCode is not logged.
			analytics.logEvent(context, "Subscription", "Result", "Error: " + error);
		}

		Toast.makeText(getApplicationContext(), getResources().getString(R.string.amentioPhare), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPurchaseHistoryRestored()
	{
	}

	@Override
	public void onProductPurchased(String productId, PurchaseInfo purchaseInfo)
	{
		// The productId parameter shadows the static field, so the record uses the id the library
		// reports; a null or invalid PurchaseInfo takes the error branch.
		if (purchaseInfo != null && billingProcessor.isValidPurchaseInfo(purchaseInfo))
		{
			long tt = purchaseInfo.purchaseData.purchaseTime.getTime();
			String orderId = purchaseInfo.purchaseData.orderId;
			String purchaseTime = String.valueOf(purchaseInfo.purchaseData.purchaseTime);
			String skuDetail = purchaseInfo.responseData;
			String purchaseTimeMS = String.valueOf(tt);
			String payLoad = purchaseInfo.purchaseData.developerPayload;
			String quantity = String.valueOf(purchaseInfo.purchaseData.purchaseState);
			int isAutoRenewing = purchaseInfo.purchaseData.autoRenewing ? 1 : 0;
			// Nine pipe-separated fields in fixed order: account, product, order, purchase time as
			// Date text and as milliseconds, response data, payload, purchase state, then 1 or 0
			// for auto-renewing.
			String extraData = accountId + "|" + productId + "|" + orderId + "|" + purchaseTime + "|" + purchaseTimeMS + "|" + skuDetail + "|" + payLoad + "|" + quantity + "|" + isAutoRenewing;
			SharedPreferences.Editor editor = prefs.edit();
			// Only the encoded form is stored; isPurchased true disables the buy button on the
			// next onCreate.
			editor.putString("purchaseInfo", appHelper.encode(extraData));
			editor.putBoolean("isPurchased", true);
			editor.apply();
			PurchaseManager.getInstance ().refresh (context);

			if (analytics != null)
			{
				analytics.logEvent(context, "Subscription", "Result", "Success");
			}

			showRestartDialog();
		}

		else
		{
			if (analytics != null)
			{
				analytics.logEvent(context, "Subscription", "Result", "Error: Invalid market");
			}

			Toast.makeText(getApplicationContext(), getResources().getString(R.string.amentioPhare), Toast.LENGTH_LONG).show();
		}
	}
}
