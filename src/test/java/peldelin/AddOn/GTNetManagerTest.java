/*
 * Runs GTNetManager's host-list, version, download-list and notice checks against a local
 * UpdateServer. start sets the update host property, builds the activity and registers a
 * download-list path, after which checkNewVersion reports to the engine through calls; failures
 * end in a single error dialog, and the server's requests list shows which paths were hit in which
 * order.
 */
package peldelin.AddOn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static peldelin.AddOn.GTShadows.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import peldelin.AddOn.xhttpsdk.com.xhttpAsync;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GTShadows.Payment.class, GTShadows.Net.class, GTShadows.ThirdLib.class})
public class GTNetManagerTest {
	private UpdateServer server;

	@Before
	public void setUp() throws Exception {
		server = new UpdateServer().start();
		// These flags are static, so each test clears them before starting.
		GTNetManager.bGetHeaderComplete = false;
		GTNetManager.bCheckNewVersionComplete = false;
		GTNetManager.s_bSubmitLogSwitch = false;
		GTDeviceManager.bShowingDialog = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void start(String scHost) {
		System.setProperty("gt.update.host", scHost);
		build(true).setup();
		GTNetManager.getDownloadFileList("gtanalysis/download_list.php");
	}

	@Test
	public void versionCheckWithNoNewVersion() throws Exception {
		start(server.host());
		GTNetManager.checkNewVersion();
		waitFor(() -> calls.contains("versionCallBack:none$0"));
		// With no new version the engine gets versionSuccessed and then versionCallBack, both
		// "none$0", and nothing else.
		assertEquals(Arrays.asList("versionSuccessed:none$0", "versionCallBack:none$0"), calls);
		assertTrue(GTNetManager.isSubmitLogSwitchOpen());
		assertEquals(3, GTNetManager.getUrlHeaderNum());
		assertEquals(server.host(), GTNetManager.getUrlHeader(2));
		GTNetManager.downloadFileByList();
		// downloadFileByList hands the server's download list to the engine as the third call.
		assertEquals("downloadList:" + server.downloadList, calls.get(2));
	}

	@Test
	public void newVersionAfterADeadHeader() throws Exception {
		server.latest = "1.2";
		server.logSwitch = "1";
		// A "$"-separated host list whose first entry never reaches the server, then the server
		// twice.
		server.headers = "127.0.0.1:1$" + server.host() + "$" + server.host();
		start(server.host());
		GTNetManager.checkNewVersion();
		waitFor(() -> calls.contains("versionSuccessed:1.2$1"));
		idle();
		// With a newer version only versionSuccessed is called, and log switch "1" turns the
		// submit-log switch off.
		assertEquals(1, calls.size());
		assertFalse(GTNetManager.isSubmitLogSwitchOpen());
		// The unreachable entry leaves no request; the server sees the host list, the upgrade
		// check and the download list in that order.
		assertEquals(Arrays.asList("/gtanalysis/pirate_host.php", "/gtanalysis/qirate_upgrade.php", "/gtanalysis/download_list.php"), server.requests);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void headerListTimeOutGivesOneDialogThenRetry() throws Exception {
		start("127.0.0.1:1");
		GTNetManager.checkNewVersion();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		idle();
		// Before the dialog appears the counter at index 99 reaches 4, and exactly one dialog is
		// shown.
		assertEquals(4, xhttpAsync.auGetCount[99]);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		// Pointing the first header slot at the server before clicking the positive button lets
		// the retried check finish with versionCallBack.
		xhttpAsync.ascGetHeaderOfHeader[0] = server.host();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> calls.contains("versionCallBack:none$0"));
	}

	@Test
	public void downloadListErrorIsRetriedOverEveryHeader() throws Exception {
		start(server.host());
		GTNetManager.getDownloadFileList("gtanalysis/missing.php");
		GTNetManager.checkNewVersion();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		idle();
		// The missing path is requested four times before the one error dialog, and the engine
		// gets no calls.
		assertEquals(4, server.requests.stream().filter("/gtanalysis/missing.php"::equals).count());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(calls.isEmpty());
	}

	@Test
	public void webNoticeShowsOnePageAtATime() throws Exception {
		start(server.host());
		String scSwitch = "http://" + server.host() + "/gtanalysis/webview_switch.php";
		GTNetManager.checkWebViewSwitch(scSwitch);
		idle();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // switch off: "-1"
		server.noticeUrl = "http://" + server.host() + "/notice.html";
		GTNetManager.checkWebViewSwitch(scSwitch);
		GTNetManager.checkWebViewSwitch(scSwitch);
		// Two quick checks, plus the first, make three requests, yet only one notice dialog is
		// shown.
		waitFor(() -> server.requests.size() == 3);
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof GTWebView);
		// The GTWebView's content view holds the WebView, which has loaded the notice URL.
		WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(server.noticeUrl, shadowOf(webView).getLastLoadedUrl());
		dialog.dismiss();
		// Once this one is dismissed, a new check shows a second dialog; the shown-dialogs list
		// keeps the first, hence 2.
		GTNetManager.checkWebViewSwitch(scSwitch);
		waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
	}
}
