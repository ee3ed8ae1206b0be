package o2s.emul.hp48g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The display. Type 0 is the 131x64 dot matrix, type 1 the annunciator strip above it and type 2
 * the strip below it. The display registers are static: Io writes and reads them, and the native
 * side hands over each nibble that the CPU writes to the screen or the menu.
 */
class Lcd extends View {
	private static final String __D_TAG = "HP48-Lcd";
	private static final int __W = 131, __H = 64, __LINE = 34;
	static final int __ON = 0xFF202818, __OFF = 0xFFB4C4A4;
	// Annunciator bits 0..5; bit 6 is unused and bit 7 turns them all on.
	private static final String[] __annWords = { "LEFT", "RIGHT", "ALPHA", "ALERT", "BUSY", "TX" };

	public static Lcd __lcd = null;
	private static Lcd __ann = null;
	public static int __zoomX = 1;

	public static boolean __enableLcd = false;
	public static int __leftmargin = 0;
	public static int __rightmargin = 0;
	public static int __startScreen = 0;
	public static int __startMenu = 0;
	public static int __offsetMenu = 63;
	static int __annun = 0;

	static final Bitmap __dots = Bitmap.createBitmap(__W, __H, Bitmap.Config.ARGB_8888);
	private static volatile boolean __dirty = false;
	private static final Paint __paint = new Paint(), __dotPaint = new Paint();
	static {
		__dotPaint.setFilterBitmap(false);   // sharp dots
	}

	private final int _type;
	private final Rect _dst = new Rect();

	public Lcd(Context context, int type) {
		super(context);
		_type = type;
		if (type == 0) __lcd = this;
		if (type == 1) __ann = this;
	}

	/**
	 * A dot takes __zoomX screen pixels each way, so that 131 dots fill the width.
	 */
	public static void setSize(int w, int h) {
		__zoomX = Math.max(1, w / __W);
	}

	// Nibbles a screen line takes in memory: 34 plus the line offset.
	private static int stride() {
		return __LINE + __rightmargin;
	}

	/**
	 * Hands the screen range (lines 0..__offsetMenu) and the menu range (the lines after it) to
	 * the native side, which then reports each nibble the CPU writes inside them.
	 */
	public static void rajData() {
		Saturn.setVideo(__startScreen, Math.max(0, (__offsetMenu + 1) * stride()),
				__startMenu, (__H - 1 - __offsetMenu) * __LINE);
	}

	// Four dots of line y from one nibble, its low bit leftmost, shifted left by shift dots.
	private static void nibble(int y, int col, int val, int shift) {
		for (int b = 0; b < 4; b++) {
			int x = col * 4 + b - shift;
			if (x >= 0 && x < __W) __dots.setPixel(x, y, ((val >> b) & 1) != 0 ? __ON : __OFF);
		}
	}

	private static void line(int y, int adr, int shift) {
		for (int x = 0; x < __W; x++) __dots.setPixel(x, y, __OFF);
		for (int col = 0; col < __LINE; col++) nibble(y, col, Saturn.read(adr + col), shift);
	}

	public static void buildScreen() {
		for (int y = 0; y <= __offsetMenu && y < __H; y++)
			line(y, __startScreen + y * stride(), __leftmargin);
		refreshLcd();
	}

	public static void buildMenu() {
		for (int y = __offsetMenu + 1; y < __H; y++)
			line(y, __startMenu + (y - __offsetMenu - 1) * __LINE, 0);
		refreshLcd();
	}

	public static void screenWrite(int adr, byte val) {
		int off = adr - __startScreen, s = stride();
		if (off < 0 || s <= 0) return;
		if (off / s <= __offsetMenu && off % s < __LINE) {
			nibble(off / s, off % s, val, __leftmargin);
			refreshLcd();
		}
	}

	public static void menuWrite(int adr, byte val) {
		int off = adr - __startMenu;
		if (off >= 0 && __offsetMenu + 1 + off / __LINE < __H) {
			nibble(__offsetMenu + 1 + off / __LINE, off % __LINE, val, 0);
			refreshLcd();
		}
	}

	public static void lcdOn() {
		rajData();
		buildScreen();
		buildMenu();
		if (__ann != null) __ann.postInvalidate();
	}

	public static void start() {
		lcdOn();
	}

	/**
	 * The line the display is drawing, 0..63 while it is on: a frame of 64 lines each 1/64 s of
	 * the calculator's time (1024 cycles a line at 4 MHz).
	 */
	public static int lcdVbl() {
		return __enableLcd ? (int)(Saturn.getdcycles() >> 10) & 63 : 0;
	}

	public static void write_annun(int i, byte nib) {
		__annun = (__annun & ~(0xf << (4 * i))) | ((nib & 0xf) << (4 * i));
		if (__ann != null) __ann.postInvalidate();
	}

	// One invalidate is posted at a time; the CPU thread may write many nibbles before a draw.
	private static void refreshLcd() {
		if (__lcd != null && !__dirty) {
			__dirty = true;
			__lcd.postInvalidate();
		}
	}

	public void refresh() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		c.drawColor(__OFF);
		if (_type == 0) {
			__dirty = false;
			_dst.set(0, 0, __W * __zoomX, __H * __zoomX);
			if (__enableLcd) c.drawBitmap(__dots, null, _dst, __dotPaint);
		} else if (_type == 1 && (__annun & 0x80) != 0) {
			__paint.setColor(__ON);
			__paint.setTextSize(getHeight() * 0.8f);
			for (int i = 0; i < __annWords.length; i++)
				if ((__annun & (1 << i)) != 0)
					c.drawText(__annWords[i], getWidth() * i / __annWords.length, getHeight() * 0.8f, __paint);
		}
	}

	// Load the Lcd part of the machine state
	public static boolean loadStateBuff(BufferedReader br) {
		try {
			boolean enable = Boolean.parseBoolean(br.readLine());
			int left = Integer.decode(br.readLine());
			int right = Integer.decode(br.readLine());
			int screen = Integer.decode(br.readLine());
			int menu = Integer.decode(br.readLine());
			int offset = Integer.decode(br.readLine());
			__annun = Integer.decode(br.readLine());
			__enableLcd = enable;
			__leftmargin = left;
			__rightmargin = right;
			__startScreen = screen;
			__startMenu = menu;
			__offsetMenu = offset;
		} catch (Exception e) {
			return false;
		}
		rajData();
		return true;
	}

	// Save the Lcd part of the machine state
	public static void saveStateBuff(BufferedWriter br) throws IOException {
		br.write(__enableLcd + "\n");
		br.write(__leftmargin + "\n");
		br.write(__rightmargin + "\n");
		br.write(__startScreen + "\n");
		br.write(__startMenu + "\n");
		br.write(__offsetMenu + "\n");
		br.write(__annun + "\n");
	}
}
