/*
 * Starts GTActivity under the GTShadows shadows and checks what it does on startup and what
 * reaches the engine through the calls list and the analytics event log. start builds the activity
 * with build(true) and waits until its inventory check has finished, so owned items have been
 * handled before a test goes on; build(false) instead yields a dialog that ends the process.
 */
package peldelin.AddOn;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static peldelin.AddOn.GTShadows.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import com.tendcloud.tenddata.TalkingDataGA;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import util.IabHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GTShadows.Payment.class, GTShadows.Net.class, GTShadows.ThirdLib.class})
public class GTActivityTest {

	private GTActivity start() throws InterruptedException {
		GTActivity activity = build(true).setup().get();
		waitFor(() -> activity.bCheckQueryInventoryOver);
		return activity;
	}

	@Test
	public void startCreatesManagersAndConsumesOwnedItems() throws Exception {
		// Only the owned item with payload "gts.td2.am.full" is consumed at start; 105, with
		// another payload, stays owned.
		IabHelper.addOwned("106", "gts.td2.am.full");
		IabHelper.addOwned("105", "not ours");
		GTActivity activity = start();
		assertSame(GTActivity.mGLView, GTActivity.framelayout.getChildAt(0));
		assertNotNull(activity.gtNetManager);
		assertNotNull(activity.gtDeviceManager);
		assertEquals("US", GTDeviceManager.getSystemLanguage());
		assertTrue(GTPaymentManager.isIAPEnable());
		assertFalse(IabHelper.isOwned("106"));
		assertTrue(IabHelper.isOwned("105"));
	}

	@Test
	public void withoutGles2TheDialogExits() throws Exception {
		build(false).create();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Cleared so the next check proves that cancelling alone also kills the process.
		ShadowProcess.clearKilledProcesses();
		dialog.cancel();
		idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void googlePlayPurchase() throws Exception {
		start();
		// A purchase with the expected payload succeeds and is then consumed; 002 without a fresh
		// setNextPurchase and 002 with another payload both fail.
		IabHelper.setNextPurchase("gts.td2.am.full");
		GTPaymentManager.buyItem("001");
		waitFor(() -> calls.size() == 1);
		assertTrue(calls.get(0), calls.get(0).matches("billingSuccess:GPA\\..+#001"));
		waitFor(() -> !IabHelper.isOwned("001"));
		GTPaymentManager.buyItem("002");
		waitFor(() -> calls.size() == 2);
		IabHelper.setNextPurchase("other payload");
		GTPaymentManager.buyItem("002");
		waitFor(() -> calls.size() == 3);
		IabHelper.setNextPurchase("gts.td2.am.full");
		GTPaymentManager.buyItem("101");
		// The failure for 102 is recorded before the success for 101, so calls ends with three
		// failures at indices 1 to 3 and #101 last.
		GTPaymentManager.buyItem("102"); // before 101 is consumed
		waitFor(() -> calls.size() == 5);
		assertEquals(asList("billingFailed:", "billingFailed:", "billingFailed:"), calls.subList(1, 4));
		assertTrue(calls.get(4), calls.get(4).endsWith("#101"));
	}

	@Test
	public void analyticsGetParsedValues() throws Exception {
		start();
		TalkingDataGA.EVENTS.clear();
		GTThirdLibManager.putTDGAContent("onBegin", "level1");
		GTThirdLibManager.putTDGAContent("onCompleted", "level1");
		// The value splits on "$" into key/value pairs: "gold$10$level$3" gives {gold=10,
		// level=3}, a single "shop" gives {shop=""}, and an empty value an empty map.
		GTThirdLibManager.sendTDGAEvent("buy", "gold$10$level$3");
		GTThirdLibManager.sendTDGAEvent("open", "shop");
		GTThirdLibManager.sendTDGAEvent("quit", "");
		// Reward 50 is logged as 50.0, and purchase (30, "sword", 2) is logged as ("sword", 2,
		// 30.0).
		GTThirdLibManager.onTDGAReward(50, "daily");
		GTThirdLibManager.onTDGAPurchase(30, "sword", 2);
		GTThirdLibManager.clearTDGAEvent();
		// Runs the posted work before the log is compared.
		idle();
		assertEquals(asList(asList("onBegin", "level1"), asList("onCompleted", "level1"),
				asList("onEvent", "buy", Map.of("gold", "10", "level", "3")), asList("onEvent", "open", Map.of("shop", "")), asList("onEvent", "quit", Map.of()),
				asList("onReward", "daily", 50.0), asList("onPurchase", "sword", 2, 30.0)), TalkingDataGA.EVENTS);
		assertTrue(GTThirdLibManager.TDGAmap.isEmpty());
	}

	@Test
	public void tapPointsPushIdAndMemoryInfo() throws Exception {
		GTActivity activity = start();
		GTThirdLibManager.spendTapPoints(5);
		waitFor(() -> calls.contains("tapSuccess:5"));
		String id = GTThirdLibManager.getJPushId();
		// The push id is non-empty and the same on a second call.
		assertFalse(id.isEmpty());
		assertEquals(id, GTThirdLibManager.getJPushId());
		activity.showMemoryInfo(true);
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("java heap"));
	}
}
