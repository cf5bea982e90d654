/*
 * Drives the game activity end to end under Robolectric, playing the part of native engine code.
 * Two local servers are started and their addresses published as system properties, GTActivity is
 * built and set up, and then the update manager and the payment manager are called. The two nested
 * shadow classes replace the engine-side callbacks of GTPaymentManager and GTNetManager with
 * prints, so each report sent back to the engine shows on standard output. Between steps, idle
 * pumps the main looper so queued callbacks run before state is read. The run ends by printing the
 * payment dialog's view tree, or the latest toast when there is no dialog.
 */
package peldelin.AddOn;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.PaymentChannelDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import stubs.PaymentServer;
import stubs.UpdateServer;

/**
 * The start example: starts the stand-in servers, launches GTActivity as Android would and plays
 * the engine's part (a version check, then a PrineVia purchase), printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StartExample.Engine.class, StartExample.Net.class})
public class StartExample {

	/** The engine's side of the payment natives: prints each report. */
	@Implements(value = GTPaymentManager.class, isInAndroidSdk = false)
	public static class Engine {
		@Implementation protected static void callBillingSuccessFunction(String s) { System.out.println("engine <- billing success " + s); }
		@Implementation protected static void callBillingFailedFunction(String s) { System.out.println("engine <- billing failed"); }
	}

	/** The engine's side of the update natives: prints each report. */
	@Implements(value = GTNetManager.class, isInAndroidSdk = false)
	public static class Net {
		@Implementation protected static void onCheckVersionSuccessed(String s) { System.out.println("engine <- version checked: " + s); }
		@Implementation protected static void callCheckVersionCallBack(String s) { System.out.println("engine <- no new version: " + s); }
		@Implementation protected static void onGetDownloadListSuccessed(String s) { System.out.println("engine <- download list: " + s); }
	}

	@Test
	public void start() throws Exception {
		PaymentServer payServer = new PaymentServer().start();
		UpdateServer updateServer = new UpdateServer().start();
		// Both properties are set before the activity is created, so anything that reads them
		// during setup or the later requests already sees the local servers.
		System.setProperty("prinevia.server", payServer.url());
		System.setProperty("gt.update.host", updateServer.host());
		System.out.println("payment server " + payServer.url() + ", update server " + updateServer.host());

		ActivityController<GTActivity> controller = Robolectric.buildActivity(GTActivity.class);
		ConfigurationInfo gles2 = new ConfigurationInfo();
		gles2.reqGlEsVersion = 0x20000;
		// The ActivityManager shadow is reached through controller.get() before setup(), so this
		// device configuration is in place when onCreate runs.
		shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		// setup() takes the activity through create, start and resume, and returns the same
		// instance the shadow was set on.
		GTActivity game = controller.setup().get();
		System.out.println("GTActivity started, Google Play billing ready: " + GTPaymentManager.isIAPEnable());

		GTNetManager.bGetHeaderComplete = false;
		GTNetManager.getDownloadFileList("gtanalysis/download_list.php");
		GTNetManager.checkNewVersion();
		// Three seconds in 10 ms slices is 300 looper pumps, which gives the update requests time
		// to answer and their callbacks time to reach the Net shadow.
		idle(3000);
		System.out.println("update headers: " + GTNetManager.getUrlHeaderNum());

		GTPaymentManager.buyItem("100 gems", 199);
		idle(500);
		// Robolectric records started activities but does not launch them. The intent that buyItem
		// started from GTActivity is therefore taken from its shadow and used to build the payment
		// activity by hand.
		Intent started = shadowOf(game).getNextStartedActivity();
		PrineViaMainActivity payment = Robolectric.buildActivity(PrineViaMainActivity.class, started).setup().get();
		idle(3000);
		// The dialog is found by its "payment" tag. If it was never added or has no view yet, the
		// latest toast text is printed instead.
		PaymentChannelDialogFragment dialog = (PaymentChannelDialogFragment) payment.getSupportFragmentManager().findFragmentByTag("payment");
		if (dialog == null || dialog.getView() == null) {
			System.out.println("no payment dialog; toast: " + ShadowToast.getTextOfLatestToast());
		} else {
			System.out.println("payment dialog on screen:");
			print(dialog.getView(), "  ");
		}
		payServer.stop();
		updateServer.stop();
	}

	// Walks the view tree depth first and prints each view that has text or a content description,
	// labelling the description as its channel. Children of a ViewGroup are visited only while the
	// group is VISIBLE, so hidden sections are left out. The indent is passed on unchanged, so the
	// output is flat rather than nested.
	private static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		String channel = view.getContentDescription() != null ? " channel " + view.getContentDescription() : "";
		if (!text.isEmpty() || !channel.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + text + channel);
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	// Loops in 10 ms steps, each idling the main looper and then sleeping. For millis 500 that is
	// 50 passes, so work posted from other threads during a sleep runs on the next pass. A millis
	// that is not a multiple of 10 rounds up: 25 gives 3 passes.
	private static void idle(long millis) throws InterruptedException {
		for (long waited = 0; waited < millis; waited += 10) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
