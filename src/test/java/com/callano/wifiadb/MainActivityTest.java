/*
 * Robolectric tests for MainActivity that check the connect command, the button and status texts,
 * and the root commands written to the su log as the button turns adb over TCP on and off. Each
 * test begins with neither /tmp file present. launch waits for the port probe's answer, and click
 * waits for the shell result, so that every assertion sees settled state.
 */
package com.callano.wifiadb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Runs in the stand-in device of stubs/: wlan0 holds 198.51.100.2 and su notes into /tmp/su.log.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final Path LOG = Paths.get("/tmp/su.log");
	private static final Path DENY = Paths.get("/tmp/su.deny");
	/**
	 * START sets adbd to port 5555 and restarts it, while STOP sets the port to -1 and restarts
	 * it. log() must equal these texts exactly.
	 */
	private static final String START = "setprop service.adb.tcp.port 5555\nstop adbd\nstart adbd\n";
	private static final String STOP = "setprop service.adb.tcp.port -1\nstop adbd\nstart adbd\n";

	@Before
	public void clearLog() throws Exception {
		// Both files live in the shared /tmp, so deleting them keeps each log comparison exact and
		// leaves su allowed unless a test creates the deny file.
		Files.deleteIfExists(LOG);
		Files.deleteIfExists(DENY);
	}

	// Starts MainActivity and lets its port probe's answer reach the main looper, so that the
	// static flag holds what the probe found and no answer is left over for the next test.
	private MainActivity launch() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		// Spins until the probe's answer has been posted to the main looper, with no timeout. If
		// nothing is ever posted, this loop never ends.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			Thread.sleep(10);
		}
		return controller.start().resume().visible().get();
	}

	private static void assertScreen(MainActivity activity, String button, String status) {
		assertEquals("请在PC端命令行输入:", text(activity, R.id.textView_label));
		assertEquals("adb connect 198.51.100.2", text(activity, R.id.textView_cmd));
		assertEquals(status, text(activity, R.id.textView_status));
		assertEquals(button, text(activity, R.id.button_start));
	}

	// Clicks the button, which takes no further click until the root shell's result is shown.
	private static void click(MainActivity activity) throws Exception {
		View button = activity.findViewById(R.id.button_start);
		button.performClick();
		assertFalse(button.isClickable());
		// Runs posted main-looper tasks every 10 ms for at most 500 rounds, about 5 s. A timeout
		// returns quietly, so the caller's assertions report it.
		for (int i = 0; i < 500 && !button.isClickable(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String log() throws Exception {
		return new String(Files.readAllBytes(LOG));
	}

	@Test
	public void launchOnWifiShowsConnectCommandAndStoppedService() throws Exception {
		assertScreen(launch(), "启动服务", "服务未运行");
	}

	@Test
	public void clicksStartThenStopAdbOverWifi() throws Exception {
		MainActivity activity = launch();
		// With the deny file present, the click leaves the screen stopped and writes nothing, as
		// the later comparison with START alone shows.
		Files.createFile(DENY);
		click(activity);
		assertScreen(activity, "启动服务", "服务未运行");
		Files.delete(DENY);
		click(activity);
		assertScreen(activity, "停止服务", "服务已运行");
		assertEquals(START, log());
		click(activity);
		assertScreen(activity, "启动服务", "服务未运行");
		assertEquals(START + STOP, log());
	}

	@Test
	public void probeShowsListeningAdbdAtLaunch() throws Exception {
		// Holding port 5555 open makes the probe see a listener, so launch shows the running state
		// and the log holds only STOP.
		try (ServerSocket adbd = new ServerSocket(5555)) {
			MainActivity activity = launch();
			assertScreen(activity, "停止服务", "服务已运行");
			click(activity);
			assertScreen(activity, "启动服务", "服务未运行");
			assertEquals(STOP, log());
		}
	}
}
