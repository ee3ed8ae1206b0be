package o2s.emul.hp48g;

import static org.junit.Assert.*;
import static o2s.emul.hp48g.LcdTest.dot;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, each through HP48GActivity as a user runs it, with the stand-in ROM. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	ActivityController<HP48GActivity> app;
	List<Key> keys;

	/**
	 * Polls every 50 ms, up to 100 times (about five seconds), then returns the condition's last
	 * value, so a result that never comes fails its assertion instead of hanging; the CPU works on
	 * its own thread, so its effects arrive late.
	 */
	static boolean waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
		return c.getAsBoolean();
	}

	/** A new process: nothing valid in memory, the app started from its launcher. */
	void launch() {
		Saturn.__valid = false;
		app = Robolectric.buildActivity(HP48GActivity.class).setup();
		// The list follows Start.WORDS: index 31 is 7, and indexes 24 and 25 are the two halves of
		// ENTER.
		keys = Start.keys(app.get().getWindow().getDecorView(), new ArrayList<>());
	}

	@Before
	public void start() throws Exception {
		StandIn.install(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
		launch();
		// The display turns on only once the ROM has run far enough to write its display
		// registers.
		assertTrue(waitFor(() -> Lcd.__enableLcd));
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	@Test
	public void startShowsTheStandInsScreen() throws Exception {
		assertTrue(Saturn.__saturn.isAlive());
		assertEquals(0x81000, Lcd.__startScreen);
		assertEquals(55, Lcd.__offsetMenu);
		int lcdTop = Util.__hd_ann, z = Lcd.__zoomX;
		// The display sits below the annunciator strip, so dot (100, 10) lands at that pixel once
		// scaled by the zoom.
		assertEquals(Lcd.__OFF, Start.window(app.get()).getPixel(100 * z, lcdTop + 10 * z));
	}

	@Test
	public void aKeyLightsItsBlockAndBusyWhileDown() throws Exception {
		Key seven = keys.get(31);                          // row 3, IN bit 3
		Start.touch(seven, MotionEvent.ACTION_DOWN);
		// 0x90 is bit 7, which turns the annunciators on, plus bit 4, BUSY.
		assertTrue(waitFor(() -> dot(3, 18) && dot(3, 21) && (Lcd.__annun & 0x90) == 0x90));
		assertFalse(dot(4, 18));
		Start.touch(seven, MotionEvent.ACTION_UP);
		assertTrue(waitFor(() -> !dot(3, 18) && Lcd.__annun == 0));

		Start.touch(keys.get(25), MotionEvent.ACTION_DOWN); // the right half of ENTER: row 4, bit 4
		// A touch on either half presses key 24, so both views act as one ENTER key.
		assertTrue(keys.get(24)._pressed);
		assertTrue(waitFor(() -> dot(4, 24)));
		Start.touch(keys.get(25), MotionEvent.ACTION_UP);
		assertFalse(keys.get(24)._pressed);
		assertTrue(waitFor(() -> !dot(4, 24)));
	}

	/**
	 * Clicks the options menu item with that id and returns the dialog it opened.
	 */
	AlertDialog menu(int item) {
		shadowOf(app.get()).clickMenuItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void speedChoiceAndTheLearnedDelays() throws Exception {
		Saturn.kill();                                    // no calibration running meanwhile
		shadowOf(menu(1)).clickOnItem(3);                 // "x 4"
		assertEquals(3, Saturn.__speed);
		Saturn.__dwake = 7;
		Saturn.__dsleep = 5;
		// Choosing the speed already set keeps the learned delays; choosing another one, as item 1
		// below, resets them.
		shadowOf(menu(1)).clickOnItem(3);
		assertEquals(7, Saturn.__dwake);
		assertEquals(5, Saturn.__dsleep);
		shadowOf(menu(1)).clickOnItem(1);
		assertEquals(0, Saturn.__dwake);
	}

	@Test
	public void actionsPressOnSoftAndHardReset() throws Exception {
		Saturn.kill();                                    // the press waits for the CPU
		shadowOf(menu(4)).clickOnItem(0);                 // Press ON
		assertTrue(Key.__onKey._pressed);
		app.pause().resume();                             // the CPU runs again
		// The press is held until the CPU reads it, which can happen only after resume restarts
		// the CPU.
		assertTrue(waitFor(() -> !Key.__onKey._pressed)); // let go once the CPU has read it

		Lcd.__startScreen = 0;
		shadowOf(menu(4)).clickOnItem(1);                 // Soft reset: the ROM starts over
		// Clearing the start first means only a restarted ROM can write 0x81000 back.
		assertTrue(waitFor(() -> Lcd.__startScreen == 0x81000));

		Saturn.writeNib((byte)2, 0, (byte)5);
		Lcd.__startScreen = 0;
		shadowOf(menu(4)).clickOnItem(2);                 // Hard reset
		// The hard reset clears the nibble written to slot 2 before the menu click returns, so no
		// wait is needed here.
		assertEquals(0, Saturn.readNib13((byte)2, 0) & 0xF);
		assertTrue(waitFor(() -> Lcd.__startScreen == 0x81000));
	}

	@Test
	public void aboutShowsTheVersionAndTheSpeedFigures() {
		Saturn.kill();                                    // the figures stay still meanwhile
		shadowOf(app.get()).clickMenuItem(6);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(about).getTitle().toString().endsWith("v1.1.0"));
		ArrayList<View> found = new ArrayList<>();
		about.getWindow().getDecorView().findViewsWithText(found, "Speed", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(((TextView)found.get(0)).getText().toString().endsWith(
				"Speed: " + Saturn.__dwake + " " + Saturn.__dsleep + " " + Saturn.getTimer2hp()));
	}

	@Test
	public void pauseSavesAndANewStartRestores() throws Exception {
		Saturn.writeNib((byte)4, 0x5000, (byte)0xA);
		app.pause();
		File files = app.get().getFilesDir(), ext = app.get().getExternalFilesDir(null);
		assertTrue(new File(files, "auto.48g").exists());
		assertTrue(new File(ext, "port0.ram").exists());
		// Taken before destroy, so it can be compared with what a new create restores.
		String cpu = Saturn.saveStateBuffCpu(true);
		app.stop().destroy();
		Saturn.writeNib((byte)4, 0x5000, (byte)0);

		Saturn.__valid = false;
		app = Robolectric.buildActivity(HP48GActivity.class).create();
		// create alone reloads memory and CPU state from the saved files, before start or resume.
		assertEquals(0xA, Saturn.readNib13((byte)4, 0x5000) & 0xF);
		assertEquals(cpu, Saturn.saveStateBuffCpu(true));
		app.start().resume();

		app.pause().stop().destroy();
		try (FileOutputStream out = new FileOutputStream(new File(files, "auto.48g"))) {
			// The second line cannot be parsed, so the load fails, a toast is shown and the CPU
			// stays at its initial state with PC 0.
			out.write("2\nbroken\n".getBytes());
		}
		Saturn.__valid = false;
		ShadowToast.reset();
		app = Robolectric.buildActivity(HP48GActivity.class).create();
		assertEquals("Error loading state", ShadowToast.getTextOfLatestToast());
		assertEquals("0", Saturn.saveStateBuffCpu(true).split("\n")[9].split(" ")[2]);  // PC
		app.start().resume();
	}

	@Test
	public void eachStartWritesTheLocalTimeIntoTheRam() {
		long now = System.currentTimeMillis();
		// Timer2 is added to the ticks, and counts down with them if it runs.
		long ticks = (now + TimeZone.getDefault().getOffset(now)) * 8192 / 1000 + 509273859686400L
				+ Saturn.getTimer2hp();
		long clock = Saturn.readNib13((byte)4, 88);
		// The clock is the 13 nibbles at address 88 of slot 4, so the expected count is cut to 52
		// bits; the check allows under five seconds of ticks at 8192 a second.
		assertTrue(Math.abs(clock - (ticks & ((1L << 52) - 1))) < 8192 * 5);
	}

	@Test
	public void debugGivesTheStandInsInstructions() throws Exception {
		for (String l : new String(Files.readAllBytes(new File(StandIn.TEXT).toPath())).split("\n"))
			if (!l.startsWith("#")) {
				// The text after the nibbles starts with the instruction's five-digit hex address,
				// which is also where debug disassembles.
				String text = l.substring(l.indexOf(' ')).trim();
				// Debug shows the nibbles between the address and the mnemonic.
				assertEquals(text, Saturn.debug(Integer.parseInt(text.substring(0, 5), 16)).replaceFirst(" \\S+", ""));
			}
	}
}
