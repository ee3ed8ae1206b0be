package o2s.emul.hp48g;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.content.Context;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's jobs, each through HP48GActivity as a user runs it, with the stand-in ROM. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	ActivityController<HP48GActivity> app;

	static boolean waitFor(java.util.function.BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
		return c.getAsBoolean();
	}

	@Before
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		StandIn.install(ctx.getExternalFilesDir(null));
		Saturn.__valid = false;
		app = Robolectric.buildActivity(HP48GActivity.class).create().start().resume();
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	@Test
	public void startRunsTheStandIn() throws Exception {
		assertTrue(waitFor(() -> Lcd.__enableLcd && Lcd.__startScreen == 0x81000 && Lcd.__offsetMenu == 55));
		assertTrue(Saturn.__saturn.isAlive());
	}
}
