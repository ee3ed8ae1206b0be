package o2s.emul.hp48g;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/** Util class. Holds common functions and variables whose value is the same for the whole application. E.g. screen resolution, context, etc...
 *
 */

class Util {
	/////////////////////////////////////
    // Android stuff
    /////////////////////////////////////
	public static Context __context=null;
	public static String __dataDir="../../../../go48g/";
	public final static short __VERSION=2;
	public final static String __saveName="auto.48g";

	private final static String __D_TAG="Util";	

	// Hexadecimal helper
	private final static String[] __hex={"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F",};
	/**
	 * Only the low 12 bits are printed, so 0x1ABC gives "ABC".
	 */
	public static String toHex(short in) { return __hex[(in&0x0f00)>>8]+__hex[(in&0x00f0)>>4]+__hex[(in&0x000f)]; }

	/**
	 * Only the low 16 bits are printed, as exactly four digits.
	 */
	public static String toHex(int in) { return __hex[(in&0xf000)>>12]+__hex[(in&0x0f00)>>8]+__hex[(in&0x00f0)>>4]+__hex[(in&0x000f)]; } 

	/**
	 * Most significant digit comes from in[15], so in[0] is printed last. Needs at least 16
	 * elements, each in 0..15.
	 */
	@SuppressWarnings("unused")
	public static String toHex(byte[] in) { return __hex[in[15]]+__hex[in[14]]+__hex[in[13]]+__hex[in[12]]+__hex[in[11]]+__hex[in[10]]+__hex[in[9]]+__hex[in[8]]+__hex[in[7]]+__hex[in[6]]+__hex[in[5]]+__hex[in[4]]+__hex[in[3]]+__hex[in[2]]+__hex[in[1]]+__hex[in[0]]; }
	
	/* Checks if external storage is available for read and write */
	@SuppressWarnings("unused")
	private static boolean checkMedia() {
	    String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    boolean res;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    // True only when the media is mounted read-write; read-only media gives false.
	    res = mExternalStorageAvailable & mExternalStorageWriteable;
	    return res;
	}

	public static void readByteBuff(BufferedReader fs,byte[] buff,int start, int end) throws IOException{
		int i,j,k,l;
		String sl=fs.readLine();
		for(i=start,j=0;i<=end;i++){
			// Uppercase hex only: '0'-'9' minus 48 gives 0-9, and 'A'-'F' minus 48 gives 17-22,
			// less 7 gives 10-15. The line is read from column 0 whatever start is. At end of
			// stream readLine gives null and charAt throws.
			k=sl.charAt(j++)-48;
			if(k>9) k-=7; 
			l=sl.charAt(j++)-48;
			if(l>9) l-=7; 
			buff[i]=(byte)((k<<4) | l);
		}
	}

	public static void readRegBuff(BufferedReader fs,byte[] buff,int start, int end) throws IOException{
		int i,k;
		String sl=fs.readLine();
		for(i=start;i<=end;i++){
			// Column i matches buffer index i, one digit per nibble.
			k=sl.charAt(i)-48;
			if(k>9) k-=7; 
			buff[i]=(byte)k;
		}
	}

	public static void readFlagBuff(BufferedReader fs,boolean[] flag,int start, int end) throws IOException{
		int i;
		String sl=fs.readLine();
		for(i=start;i<=end;i++){
			// Any character other than '1' reads as false.
			flag[i]= sl.charAt(i)=='1';
		}
	}

	public static void writeByteBuff(BufferedWriter fs,byte[] b,int start, int end) throws IOException{
		for(int i=start; i<=end;i++){
			// High nibble first, two uppercase digits per byte, the layout readByteBuff expects.
			fs.write(__hex[(b[i]>>4)&0xf]);
			fs.write(__hex[b[i]&0xf]);
		}
		fs.write("\n");
	}

	public static void writeRegBuff(BufferedWriter fs,byte[] b,int start, int end) throws IOException{
		for(int i=start; i<=end;i++){
			// Each b[i] must be 0..15 to index __hex.
			fs.write(__hex[b[i]]);
		}	
		fs.write("\n");
	}

	public static void writeFlagBuff(BufferedWriter fs,boolean[] b,int start, int end) throws IOException{
		for(int i=start; i<=end;i++){
			fs.write((b[i])?"1":"0");
		}
		fs.write("\n");
	}

	public static boolean loadCalc(String route,boolean start) {
		InputStream inputFile=null;
		BufferedReader  inputStream=null;

		boolean res=false;

		try {
			inputFile = __context.openFileInput(route);
			inputStream = new BufferedReader(new InputStreamReader(inputFile),1024*31+640);
			// The first line holds the version. A newer version skips the state, and because res
			// stays false the failure branch below also runs.
			Saturn.__version=Short.decode(inputStream.readLine());
			if(Saturn.__version>Util.__VERSION){
				Saturn.initBus();	// reset and setup bus
				Saturn.__romOk=true;
			} else if(Saturn.loadStateBuff(inputStream)) {
				Saturn.__romOk=true;
				// Sections are read in the order saveCalc writes them. The && stops reading at the
				// first section that fails.
				if(Lcd.loadStateBuff(inputStream) &&
						Io.loadStateBuff(inputStream) &&
						Key.loadStateBuff(inputStream)){
		            res=true;
		        }
			}
		} catch (Exception e) {
			res=false;
		} finally {
			close(inputStream, inputFile);
		}

		// On any failure, including exceptions, the bus is rebuilt so the machine can still start.
		if (!res) {
			Toast.makeText(__context, "Error loading state", Toast.LENGTH_SHORT).show();
	    	Saturn.initBus();	// reset and setup bus
	    	Saturn.__romOk=true;
		}

		return res;

	}

	public static boolean saveCalc(String route) {
		FileOutputStream outputFile=null;
		BufferedWriter  outputStream=null;

		boolean res=false;

		try {
			outputFile = Util.__context.openFileOutput(route, Context.MODE_PRIVATE);
			outputStream = new BufferedWriter(new OutputStreamWriter(outputFile),1024*20);
			// The version line must come first, and the sections must keep this order for
			// loadCalc.
			outputStream.write(__VERSION+"\n");
			Saturn.saveStateBuff(outputStream); 
			Lcd.saveStateBuff(outputStream); 
			Io.saveStateBuff(outputStream); 
			Key.saveStateBuff(outputStream);
			outputStream.close();
			outputFile.close();
			res=true;
			Log.d(__D_TAG,"save calc done");
		} catch (Exception e) {
	    	Toast.makeText(Util.__context, "Error saving state", Toast.LENGTH_SHORT).show();
		} finally {
			close(outputStream, outputFile);	// already closed after a save that went well
		}

		return res;

	}

	// anyway close streams, the buffered one first; a failure to close is not reported
	private static void close(Closeable stream, Closeable file) {
		try {
			if (stream != null) {
				stream.close();
			}
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
		}
	}

	static int __width;
	static int __widthSkin;
	static int __heightSkin;
	
	static int __height;
	static int __widthRef=480;					// reference as in all SKIN image, like area width, key x/y height
	static int __widthLRef=0, __widthRRef=0;		// reference with separate ref for L & R columns
	static int __heightRef=854;					// reference as in all SKIN image, like area height
	// Vectors with key values for each area
	//
	static int __y_ann;
	static int __y_lcd;
	static int __y_bot;
	static int __y_deb;
	static int __y_key;
	static int __yd_key;
	public static float __sfont;
	
	static int __h_ann;
	static int __h_lcd;
	static int __h_bot;
	static int __h_deb;
	static int __h_key;

	static int __hd_ann;
	static int __hd_lcd;
	static int __hd_bot;
	static int __hd_deb;
	static int __hd_key;
	
	static int __hd_top;

	// Skin images
	static Bitmap __skinUp=null;
	static Bitmap __skinDn=null;
	public static void loadSkin(Resources res){
		__skinUp=BitmapFactory.decodeResource(res, R.drawable.hp48gup1);
		__skinDn=BitmapFactory.decodeResource(res, R.drawable.hp48gdn1);
	}
	public static void initSkin(Resources res, int width, int height, float ff){
		
		__widthRef=480;
		__widthLRef=480;
		__heightRef=854;          
		__width=width;
		__height=height;
		
		// Squared ratio: ff = 1.5 gives 1.0, and ff = 3 gives 0.25.
		__sfont=1.5f/ff;
		__sfont*=__sfont;
		
	    // Vectors as in reference DPI 
		__h_ann=24;
		__h_lcd=192;
		__h_bot=9;
		__h_deb=0;
		__h_key=576;

	    // Positions as in reference DPI 
		__y_ann=0;
		// Areas are stacked in reference pixels: annunciator at 0, LCD at 24, bottom at 216, debug
		// and keys at 225.
		__y_lcd=__y_ann+__h_ann;
		__y_bot=__y_lcd+__h_lcd;
		__y_deb=__y_bot+__h_bot;
		__y_key=__y_deb+__h_deb;
		__y_key=0;

		// Needed for annunciator & lcd
		__hd_ann=__h_ann * Lcd.__zoomX/3;
		__hd_lcd=__h_lcd * Lcd.__zoomX/3;
		__hd_deb=__h_deb * __height/__heightRef;
		__hd_bot=__h_bot * Lcd.__zoomX/3;
		// The keyboard takes whatever height is left. With height 854 and __zoomX = 3 that is
		// 854-24-192-0-9 = 629.
		__hd_key=(__height-__hd_ann-__hd_lcd-__hd_deb-__hd_bot);

		__hd_top=0;

		__widthSkin=width;
		__heightSkin=__hd_key;
		
		// Both bitmaps are decoded again on every call.
		loadSkin(res);

    }
    
}
