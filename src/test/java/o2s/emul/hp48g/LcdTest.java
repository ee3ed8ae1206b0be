package o2s.emul.hp48g;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.StringReader;
import java.io.StringWriter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The display as the CPU drives it: display registers and memory written through the bus. */
@RunWith(RobolectricTestRunner.class)
public class LcdTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	Lcd lcd, ann;

	@Before
	public void display() throws Exception {
		Class.forName(HP48GActivity.class.getName());   // loads saturn-jni
		Util.__dataDir = dir.getRoot().getPath();
		StandIn.write(dir.getRoot(), "6FFF");
		Saturn.initBus();
		Lcd.setSize(262, 400);
		lcd = new Lcd(RuntimeEnvironment.getApplication(), 0);
		ann = new Lcd(RuntimeEnvironment.getApplication(), 1);
		Lcd.__startScreen = Lcd.__startMenu = Lcd.__rightmargin = Lcd.__offsetMenu = -1;
		Lcd.__leftmargin = 7;
	}

	/** An I/O register field, low nibble first, as the CPU writes it. */
	static void io(int reg, int value, int nibbles) {
		for (int i = 0; i < nibbles; i++) Saturn.write(0x100 + reg + i, (byte)((value >> (4 * i)) & 0xF));
	}

	static boolean dot(int x, int y) {
		return Lcd.__dots.getPixel(x, y) == Lcd.__ON;
	}

	static int inked(Lcd v, int w, int h) {
		v.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		int n = 0;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) if (b.getPixel(x, y) != Lcd.__OFF) n++;
		return n;
	}

	@Test
	public void whatTheCpuWritesShowsAtTheRightDots() {
		io(0x20, 0x81000, 5);   // screen start
		io(0x25, 2, 3);         // line offset: 36 nibbles a line
		io(0x28, 55, 2);        // lines 0..55 from the screen, 56..63 from the menu
		io(0x30, 0x82000, 5);   // menu start
		io(0x00, 8 | 1, 1);     // on, left margin 1
		Saturn.write(0x81001, (byte)1);           // line 0, nibble 1, low bit: dot 4 less 1
		Saturn.write(0x81000 + 36, (byte)8);      // line 1, nibble 0, bit 3: dot 3 less 1
		Saturn.write(0x82000 + 34 + 2, (byte)2);  // menu line 1 is line 57: dot 9, no margin
		assertTrue(dot(3, 0));
		assertFalse(dot(4, 0));
		assertTrue(dot(2, 1));
		assertTrue(dot(9, 57));
		assertEquals(3 * 4, inked(lcd, 262, 128));   // three dots of 2x2 pixels

		io(0x00, 1, 1);         // off
		assertEquals(0, inked(lcd, 262, 128));
		io(0x00, 8 | 1, 1);     // on again: all from memory
		assertTrue(dot(3, 0) && dot(2, 1) && dot(9, 57));
	}

	@Test
	public void annunciatorsShowOnlyWithTheirOnBit() {
		io(0x0B, 0x1, 1);       // left shift
		io(0x0C, 0x0, 1);
		assertEquals(0x01, Lcd.__annun);
		assertEquals(0, inked(ann, 262, 16));
		io(0x0C, 0x8, 1);       // annunciators on
		assertEquals(0x81, Lcd.__annun);
		assertTrue(inked(ann, 262, 16) > 0);
	}

	@Test
	public void stateRoundTripAndAMissingLineRefused() throws Exception {
		io(0x20, 0x81000, 5);
		io(0x28, 55, 2);
		StringWriter w = new StringWriter();
		try (BufferedWriter bw = new BufferedWriter(w)) {
			Lcd.saveStateBuff(bw);
		}
		String saved = w.toString();
		Lcd.__startScreen = 0;
		Lcd.__offsetMenu = 0;
		assertTrue(Lcd.loadStateBuff(new BufferedReader(new StringReader(saved))));
		assertEquals(0x81000, Lcd.__startScreen);
		assertEquals(55, Lcd.__offsetMenu);
		Lcd.__startScreen = 0;
		assertFalse(Lcd.loadStateBuff(new BufferedReader(new StringReader(saved.substring(0, saved.length() - 3)))));
		assertEquals(0, Lcd.__startScreen);
	}
}
