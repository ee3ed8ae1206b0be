package o2s.emul.hp48g;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the Android host's part under Robolectric. It puts the stand-in ROM, packed, as
 * 48grom in the app's external files folder, brings HP48GActivity up, lets the emulation run,
 * holds down the keys named in -Dkeys (the words of the skin, as "7 ENTER"), writes the whole
 * window to target/screen.png and lets the keys go. It runs only when named:
 *   mvn -q test -Dtest=Start -Dkeys="7 ON"
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final String[] WORDS = ("A B C D E F MTH PRG CST VAR UP NXT ' STO EVAL LEFT DOWN RIGHT"
			+ " SIN COS TAN SQRT Y^X 1/X ENTER ENTER +/- EEX DEL BKSP ALPHA 7 8 9 / LSHIFT 4 5 6 *"
			+ " RSHIFT 1 2 3 - ON 0 . SPC +").split(" ");

	/** The key views in key-number order, as HP48GActivity.createKeysN adds them. */
	static List<Key> keys(View v, List<Key> out) {
		if (v instanceof Key) out.add((Key)v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) keys(((ViewGroup)v).getChildAt(i), out);
		return out;
	}

	/** A touch through the key's own listener. */
	static void touch(View key, int action) {
		long t = SystemClock.uptimeMillis();
		key.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	static Bitmap window(HP48GActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	@Test
	public void run() throws Exception {
		StandIn.install(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
		ActivityController<HP48GActivity> app = Robolectric.buildActivity(HP48GActivity.class).setup();
		Thread.sleep(2000);
		List<Key> all = keys(app.get().getWindow().getDecorView(), new ArrayList<>());
		List<Key> held = new ArrayList<>();
		for (String word : System.getProperty("keys", "").split("\\s+"))
			for (int i = 0; i < WORDS.length; i++)
				if (WORDS[i].equals(word)) {
					held.add(all.get(i));
					touch(all.get(i), MotionEvent.ACTION_DOWN);
					break;
				}
		Thread.sleep(1000);
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			window(app.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (Key k : held) touch(k, MotionEvent.ACTION_UP);
		app.pause().stop().destroy();
	}
}
