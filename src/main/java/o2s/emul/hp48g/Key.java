/*
 * Provides one Android view per calculator key, drawn by cropping its rectangle from the up and
 * down skin images and scaling it to the view. setSizeP must fill the static rectangle tables
 * before any Key is built, since the constructor crops with them; each key then registers itself
 * in __keys by index. Touching a key sets or clears its masks in the Saturn keyboard matrix and
 * rescans, lights the other half of a two-cell key, and flags the ON key. feedback, pressOn and
 * relesaseOn act on the stored ON key from outside the touch path, and the load/save pair persist
 * the skin choice.
 */
package o2s.emul.hp48g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

class Key extends View
{
	private static final String __D_TAG = "HP48-key";
        /**
         * The ON key view, index 45 in portrait and 33 in landscape; pressOn, relesaseOn and
         * feedback dereference it, so it must be set before they run.
         */
        public static Key __onKey;
        public static String __skinFile = null;
        public static int __skinNum = 0;
	/**
	 * Indexed by key number like the rectangle tables; each constructor fills its own slot.
	 */
	private static Key __keys[] = new Key[59];
        public static boolean __oneKey = false;
        private static final int[] __xKey = new int[59];
        private static final int[] __yKey = new int[59];
        private static final int[] __wKey = new int[59];
        private static final int[] __hKey = new int[59];
	/**
	 * Set on each press and cleared on release, and feedback clears it after firing, so feedback
	 * acts at most once per press.
	 */
	private static boolean __down = false;
	private static AudioManager __am = null;
	private static Vibrator __vm = null;
	private static Paint __paint = new Paint();

	
	private Bitmap _up = null;
	private Bitmap _dn = null;
	/**
	 * Masks passed to Saturn.setKbdOr on press and Saturn.setKbdNand on release.
	 */
	private short _inIo = 0;
	private short _outIo = 0;
	public boolean _pressed = false;
	private int _i = 0;
	private Rect _src = new Rect();
	private RectF _dst = new RectF();

	/**
	 * Handles pointer down and up for this key and returns true for them; move and outside events
	 * return false.
	 */
	private OnTouchListener __ontouch = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent e) {
                    boolean res = false;
                    switch (e.getActionMasked()) {

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                            _pressed = true;
                            __down = true;
                            __oneKey = true;
                            if (Saturn.__portrait) {
                                // In portrait, keys 24 and 25 are two halves of one key: 49 - 24 =
                                // 25 and 49 - 25 = 24, so pressing either half lights the other.
                                if ((_i == 24) || (_i == 25)) {
                                    __keys[49 - _i]._pressed = true;
                                    __keys[49 - _i].invalidate();
                                }
                                if (_i == 45) {
                                    Saturn.setOnTouched(true);
                                }
                            }
                            else {
                                // In landscape the paired halves are 12 and 13 (25 - i) and 68 and
                                // 69 (137 - i).
                                if ((_i == 12) || (_i == 13)) {
                                    __keys[25 - _i]._pressed = true;
                                    __keys[25 - _i].invalidate();
                                }
                                if ((_i == 69) || (_i == 68)) {
                                    __keys[137 - _i]._pressed = true;
                                    __keys[137 - _i].invalidate();
                                }
                                if (_i == 33) {
                                    Saturn.setOnTouched(true);
                                }
                            }
                        res = true;
                        invalidate();
			// The matrix bits are set before scanKbd so the scan sees the new key.
			Saturn.setKbdOr(_outIo,_inIo);
			Saturn.scanKbd();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                            _pressed = false;
                            __down = false;
                            __oneKey = false;
                            if (Saturn.__portrait) {
                                if ((_i == 24) || (_i == 25)) {
                                    __keys[49 - _i]._pressed = false;
                                    __keys[49 - _i].invalidate();
                                }
                                if (_i == 45) {
                                    Saturn.setOnTouched(false);
                                }
                            }
                            else {
                                if ((_i == 12) || (_i == 13)) {
                                    __keys[25 - _i]._pressed = false;
                                    __keys[25 - _i].invalidate();
                                }
                                if ((_i == 69) || (_i == 68)) {
                                    __keys[137 - _i]._pressed = false;
                                    __keys[137 - _i].invalidate();
                                }
                                if (_i == 33) {
                                    Saturn.setOnTouched(false);
                                }
                            }
                        res = true;
			// Release clears this key's masks and rescans, mirroring the press path.
			Saturn.setKbdNand(_outIo,_inIo);
			invalidate();
			Saturn.scanKbd();
                        break;

                    case MotionEvent.ACTION_OUTSIDE:
                            break;

                    case MotionEvent.ACTION_MOVE:
                            break;
                    }
                    return res;
		}

    	};
	
	/**
	 * Crops this key's images from Util.__skinUp and Util.__skinDn at the table rectangle for i,
	 * so setSizeP must have run and the skins must be loaded. Keys from index 50 in portrait, or
	 * 74 in landscape, get no touch listener.
	 */
	public Key(Context context, final int out, final int in, final int i) {
		super(context);
		_outIo = (short)out;
		_inIo = (short)in;
		_i = i;
		_up = Bitmap.createBitmap(Util.__skinUp,__xKey[_i],__yKey[_i],__wKey[_i],__hKey[_i]);
		_dn = Bitmap.createBitmap(Util.__skinDn,__xKey[_i],__yKey[_i],__wKey[_i],__hKey[_i]);
		__keys[_i] = this;
		if(Saturn.__portrait) {
		   if(_i<50) {
		      setClickable(true);
                      if(_i == 45)
                         __onKey = this;
                      setOnTouchListener(__ontouch);
		   } else {
		      setClickable(false);
		      setLongClickable(false);
		   }
		} else	{
		   if(_i<74) {
                      if ( _i == 33 )
                         __onKey = this;
                      setOnTouchListener(__ontouch);
		   } else {
		      setClickable(false);
		      setLongClickable(false);
		   }
		}

		// The audio and vibrator services are fetched once and shared by every key.
		if (__am == null) {
			__am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}
		if (__vm == null) {
			__vm = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}
	
	/**
	 * Lays the keys out in nine equal rows inside the band that starts at Util.__y_key and is
	 * Util.__h_key high. Keys 0 to 29 fill rows 0 to 4 at six per row, and keys 30 to 49 fill rows
	 * 5 to 8 at five per row; for example, key 32 lands in row 5, column 2, at x = __widthRef*2/5.
	 */
	public static void setSizeP(int w, int h) {
		
		int i, l, c;

		for (i=0; i<52; i++) {
                    if (i<30) {
			l = i/6;
			c = i%6;
			__xKey[i] = Util.__widthRef * c/6;
			__yKey[i] = Util.__y_key + Util.__h_key * l/9;
			__wKey[i] = Util.__widthRef / 6;
			__hKey[i] = Util.__h_key / 9;
                    } else if (i<50) {
			l = (i-30)/5+5;
			c = (i-30)%5;
			__xKey[i] = Util.__widthRef * c/5;
			__yKey[i] = Util.__y_key + Util.__h_key * l/9;
			__wKey[i] = Util.__widthRef / 5;
			__hKey[i] = Util.__h_key / 9;
                    }

		}
		// Filtering smooths the scaled bitmaps drawn in onDraw.
		__paint.setFilterBitmap(true);
	}

	/**
	 * Re-crops indices 0 to 54 from the current skins, so each of those slots in __keys must
	 * already hold a constructed key.
	 */
	public static void loadSkin() {
            for (int i = 0; i < 55; i++)
            {
		__keys[i]._up = Bitmap.createBitmap(Util.__skinUp,__xKey[i],__yKey[i],__wKey[i],__hKey[i]);
		__keys[i]._dn = Bitmap.createBitmap(Util.__skinDn,__xKey[i],__yKey[i],__wKey[i],__hKey[i]);
            }
	}

	/**
	 * Releases the ON key from code, mirroring the touch release; postInvalidate allows this call
	 * from a non-UI thread.
	 */
	public static void relesaseOn() {
            __onKey._pressed = false;
            Saturn.setOnTouched(false);
            Saturn.setKbdNand(__onKey._outIo,__onKey._inIo);
            Saturn.scanKbd();
            __onKey.postInvalidate();
        }

	/**
	 * Presses the ON key from code, the counterpart of relesaseOn.
	 */
	public static void pressOn() {
            __onKey._pressed = true;
            Saturn.setOnTouched(true);
            Saturn.setKbdOr(__onKey._outIo,__onKey._inIo);
            Saturn.scanKbd();
            __onKey.postInvalidate();
        }

	/**
	 * Vibrates for 15 ms.
	 */
	public void bzzt() {
            __vm.vibrate(15);
	}

	/**
	 * Plays the system key click at half volume.
	 */
	public void bip() {
            __am.playSoundEffect(AudioManager.FX_KEY_CLICK,0.5f);
	}
	
	/**
	 * Gives one vibration and/or click for the latest press according to the Saturn settings,
	 * using the ON key's shared services.
	 */
	public static void feedback() {
            if (__down) {
                __down = false;
                if (Saturn.__hapticFeedback)
                    __onKey.bzzt();
                if(Saturn.__beepFeedback)
                    __onKey.bip();
            }
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		int x = getMeasuredWidth();
		int y = getMeasuredHeight();
		// The whole cropped bitmap is scaled to the view's measured size.
		_src.set(0,0,__wKey[_i],__hKey[_i]);
	    _dst.set(0,0,x,y);
	    if (_pressed) {
			c.drawBitmap(_dn,_src,_dst,__paint);
	    } else {
			c.drawBitmap(_up,_src,_dst,__paint);
	    }
	}

	// Load the Key part of the machine state
	public static boolean loadStateBuff(BufferedReader br) {
		// Reads the skin number and then the skin file name, where the word None means no file, so
		// a file literally named None also loads as null. A bad number or an early end of stream
		// returns false.
		try {
			__skinNum = Integer.parseInt(br.readLine());
            __skinFile = br.readLine();
            if (__skinFile.compareTo("None") == 0) {
                __skinFile = null;
            }
        } catch(Exception e) {
			return false;
		}
		return true;
	}

	// Save the Key part of the machine state
	public static void saveStateBuff(BufferedWriter br) throws IOException {
		br.write(__skinNum + "\n");
		// Null is written as None, which loadStateBuff turns back into null.
		if (__skinFile == null) {
			br.write("None\n");
		}
		else {
			br.write(__skinFile + "\n");
		}
	}

}
