/*
 * Runs the emulated CPU as a thread that hands the native core a batch of cycles per 100 ms slice
 * and sleeps away the rest of each slice. The batch size comes from a speed table, and the sleep
 * is nudged by learned corrections. Bus setup registers memory chips with the native layer, and
 * state load/save passes buffered streams to native code. Static flags carry requests from other
 * threads (__kill, __reset, __sleep), and run() acts on them only between slices. kill() polls
 * __saturn until run() clears it on exit.
 */
package o2s.emul.hp48g;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * The CPU class, with all the main initialization of the machine, native code invocation,
 * cross-resource synchronization, starting/ending, and state save
 * 
 */
public class Saturn extends Thread {

	private static final int __RomType = 1; 
	/**
	 * The running CPU thread: set by the constructor and cleared by run() when it exits on a kill
	 * request; kill() polls it and the speed check locks on it.
	 */
	public static Saturn __saturn=null;
	public static boolean __portrait=true;
	///////////
	public static short __version=Util.__VERSION;
	public static boolean __hiber=false;
	/////////////////////////////////////
	// Init/Exit/Run
	/////////////////////////////////////
	public static boolean __valid=false;
	/**
	 * Result of the last state load, also forced true after a bus reset.
	 */
	public static boolean __romOk=false;
    public static boolean __beepFeedback=false;
    public static boolean __hapticFeedback=true; 
	private final static String __D_TAG="HP48-Saturn";
	
    /////////////////////////////////////
    // CPU Speedometer 
    /////////////////////////////////////
    // Cycles per 100 ms slice: 4 Mhz --> 419430 
    //                          1 Mhz --> 104857 
	private final static int[] __speed_c={ 419430, 838861,1258291,1677722,2097152,2516582,2936013,4194304,  };
	private final static int[] __speed_ck=
	{                                       41943,  83886, 125829, 167772, 209715, 251658, 293601, 419430, };
    // Default speed
	public static byte __speed=1;
	///////////////////////////////////////
	// Common variables
	///////////////////////////////////////
    static boolean __sleep=false;
    static boolean __kill=false;
    /**
     * When set, run() reinitializes the CPU awake after the current slice and then clears the
     * flag.
     */
    static boolean __reset=false;
	////////////////////////////////////////////////////////////////////////////////////
    // Bus routines
    ////////////////////////////////////////////////////////////////////////////////////
    private static final byte MAX_CHIP=8;
    private static Io __io=new Io();

    private static native void newChip(byte num, byte kind, int adr, int start, int end, byte config, String route);

    public static native boolean Cconfig(byte num);
    public static native byte  Ckind(byte num);
    public static native int   Cstart(byte num);
    public static native int   Cend  (byte num);
    public static native int   Csize (byte num);
    public static native String Cfile(byte num);

    private static native byte readNib (byte chip, int adr);

    static native void flushCacheChip();
	private static final int SYSTEMFLAGS=0x80843;
	private static final int TEMPOB=0x806E9;
	private static final int TEMPTOP=0x806EE;
	private static final int DSKTOP=0x806F8;
	private static final int EDITLINE=0x806FD;
	private static final int INTRPPTR=0x8072F;

	private static final int RSKTOP=0x806F3;
	// size of available memory
	private static final int AVMEM=0x807ED;

    /////////////////////////////////////
    // IO/LCD
    /////////////////////////////////////
    private static byte ioRead  (int adr, int pc, int dcycles) { return Io.read(adr, pc, dcycles); }
	private static void ioWrite (int adr,byte nib, int pc, int dcycles) { Io.write(adr, nib, pc, dcycles); }
	private static void screenWrite(int adr,byte val) { Lcd.screenWrite(adr, val); }
	private static void menuWrite(int adr,byte val) {Lcd.menuWrite(adr, val);}

	/////////////////////////////////////
    // Low level CPU manipulation
    /////////////////////////////////////
    private static native void cpuInitJni(); 
    // Sets the sleep state and reinitializes the CPU
    public static void cpuInit(boolean sleep) {
    	// Stored before the native reinit so the new state starts with this sleep flag.
    	__sleep=sleep;
    	cpuInitJni();
    }
    public static native void setDa19(boolean da19);
    
	
    public static native void setOnTouched(boolean touched);
    public static native void updateKbd(boolean update);
    public static native void pressOn(short row, short col);
    public static native void setKbdNand( short row, short col);
    public static native void setKbdOr( short row, short col);
    public static native void scanKbd();

    public static native void setTimer1ctl(byte ctl);
    public static native void setTimer1hp(byte hp);
    public static native void setTimer2ctl(byte ctl);
    public static native void setTimer2cycles(long cycles);
    public static native void setTimer2hp(long hp); 

    public static native long getTimer2cycles();
    
    public static native byte getTimer1ctl();
    public static native byte getTimer1hp();
    public static native byte getTimer2ctl();
    public static native long getTimer2hp();  

    public static native void setinterrupt(boolean val);
    public static native void setin(short val);
    public static native void setinte(boolean val);
    public static native void setintv(boolean val);
    public static native void setintp(boolean val);

    public static native boolean getinte();
    public static native boolean getintp();


    public static native void getinterruptkbd(); 
    public static native boolean getintk();

    public static native short getin();
    public static native short getout();

    public static native int getpc();
    public static native long getdcycles();

    public static native void setCrc(short crc);
    public static native void setVideo(int bank, int bank_pixels, int nbanks,int size);

    public static native byte read(int adr);
    public static native void write(int adr, byte b);
    public static native void writeNib(byte chip, int adr, byte n);

    public static native short getCrc(boolean set);

    private static native void setkill(boolean kill);
    private static native void setwake(boolean wake);

    public static native String debugA();
    public static native String debugB();
    public static native String debugC();
    public static native String debugD();
    public static native String debugD0();
    public static native String debugD1();

    /////////////////////////////////////
    // Helper routines
    /////////////////////////////////////
    private static void read(int adr, byte[] to, int start, int end) {
    	// Copies nibbles from consecutive addresses into to[start..end] inclusive; the do-while
    	// copies to[start] even when start is already past end.
    	do {
    		to[start++]=read(adr++);
    	} while (start<=end);
    }
    private static int read(int adr, int nibbles) {
    	int a=adr,r=0,s=0;
    	while (nibbles>0) {
    		// Little-endian assembly: the first nibble lands in the lowest 4 bits, so nibbles
    		// 1,2,3 read from adr give 0x321.
    		r |= read(a++)<<(s++*4);
    		--nibbles;
    	}
    	return r;
    }
    private static void write(int adr, int nibbles, int val) {
        // Writes the low nibble first, mirroring read(adr, nibbles): val 0x321 over 3 nibbles
        // stores 1,2,3; at least one nibble is written even when nibbles is 0.
        do {
            write(adr++, (byte)(val&0xf));
            val>>=4;
        } while(--nibbles > 0);
    }
    private static void write(int adr, byte[] to, int start, int end) {
		do {
			write(adr++, to[start++]);
		} while (start<=end);
    }

    /////////////////////////////////////
    // Load/Save state
    /////////////////////////////////////
    static native boolean loadStateBuffCpu(BufferedReader br);
    static native String saveStateBuffCpu(boolean p);

    /////////////////////////////////////
    // CPU Init/Stop/Main-Exec
    /////////////////////////////////////

    public Saturn() {
    	__saturn=this;
    	// The CPU is initialized awake only when no valid state is flagged, so building the thread
    	// does not wipe a restored machine.
    	if (!__valid) cpuInit(false);
    }

    public static boolean initBus() {
		// Clears the native chip cache before the chip table is rebuilt below.
		flushCacheChip();

//      (chip#, kind, address, start, end, config, filename)
		newChip((byte)0, (byte)0,    0x00000, 0x100000,0x100000,(byte)0, "48grom");
        
		newChip((byte)1, (byte)4, 0x7E000, 0x01000, 0x01000, (byte)1, "");
		newChip((byte)2, (byte)4, 0x7E000, 0x01000, 0x01000, (byte)7, ""); 

        newChip((byte)3, (byte)4, 0x7F000, 0x01000, 0x01000, (byte)5,"");

        newChip((byte)4, (byte)3,    0x80000, 0x10000, 0x40000, (byte)3, "port0.ram");

        newChip((byte)5, (byte)2,   0x00100, 0x00100, 0x00100, (byte)25, "");

        // Slots 6 up to MAX_CHIP-1 are registered with kind -1 and zero ranges.
        for (byte i=6;i<MAX_CHIP;i++) newChip(i, (byte)-1,0,0,0,(byte)0,"");

        // Recreates the Io instance only if it is missing.
        if (__io==null) __io=new Io();
        
        return true;
	}

	public static boolean loadStateBuff(BufferedReader br) {  
		__romOk= loadStateBuffCpu(br);
		return __romOk;
	}

	public static void saveStateBuff(BufferedWriter bw) throws IOException {
		bw.write(Saturn.saveStateBuffCpu(Saturn.__portrait));
	}

	public static boolean isOff() {
		// The machine counts as off only when the CPU sleeps and the LCD is disabled.
		return __sleep && !Lcd.__enableLcd;
	}

	public static boolean kill() {
		if (__saturn!=null && __saturn.isAlive()){
			// Repeats the kill request every 200 ms until run() sets __saturn to null; returns
			// false at once when no live thread exists.
			while (__saturn!=null){
				__kill=true;
				setkill(true);
				__saturn.interrupt();
				try { 
					sleep(200);
				} catch (InterruptedException e) { 
				}
			}
			return true;
		} else { return false; }

	}

	static int __countDec=0;
	
    static long __startRef=0;
    static long __startDcycles=0;
    
    static long __timeRef=0;
    static long __dt=0; 
    @Override
    public void run() {
		Io.updateTime();
		
    	long t0;
    	boolean tempSleep;
 	
		// Reference time and cycle count for the speed check; setSpeed() moves them as well.
		__timeRef=System.currentTimeMillis();
		__countDec=0;

		__startRef=__timeRef;
 		__startDcycles=getdcycles();

    	while (true) {

			int cycles;
			// with pending input run at the base speed
			short in=getin();
			// While input is pending, the slice uses the slowest entry, __speed_c[0].
			if(in!=0) cycles=__speed_c[0];
			       else cycles=__speed_c[__speed];

			t0=System.currentTimeMillis();
			// The native core runs this many cycles and returns the resulting sleep state; a
			// pending kill forces it to run awake.
			tempSleep=runInnerJni(cycles,(__kill)?false:__sleep);

			// On a sleep/wake change the counter restarts at -1, so after the increment below the
			// speed check fires on the 4th slice after the change.
			if(tempSleep!=__sleep) __countDec=-1; // reset after-sleep check
			__sleep=tempSleep;
			
			// sleep for the rest of the 100 ms slice plus the measured correction
			try {
				// Sleeps the rest of the 100 ms slice plus the correction for the current state,
				// omitted while input is pending. Example: a 30 ms slice with __dwake=-5 sleeps 65
				// ms. The value is floored at 1 ms.
				long ts=100-(System.currentTimeMillis()-t0);
				ts += (in!=0)?0:(__sleep)?__dsleep:__dwake;
				if (ts<=0) ts=1;
				sleep(ts);
			} catch (InterruptedException e) { 
				// interrupted by kill()
				if (__kill) {
					__saturn=null;
					__kill=false;
					__sleep=false;
					return;
				}
			} 
    	
			// cycles vs. time check: adjusts the sleep/wake delays at the 4th slice
			synchronized (Saturn.__saturn){ ////////////////////////////////////
				__countDec++;
				// The check fires only when the counter equals 4, so it runs once per sleep/wake
				// change.
				if(__countDec==4 && in==0){
					long deltaT=System.currentTimeMillis()-__startRef;
					// Expected ms for the cycles run at the current speed, minus the real ms,
					// scaled to 1/1024 of elapsed time. Example: at speed 1 (838861 per 100 ms),
					// 8388610 cycles give 1000 ms; with deltaT 990, del is 10240/990 = 10. Since
					// del > 2, the delay grows by 1 ms.
					long del=(((getdcycles() - __startDcycles)*100/__speed_c[__speed])-deltaT)*1024/deltaT;
					if(del>2){
						if(__sleep) __dsleep+=1;
						else        __dwake+=1;
					} else
					if(del<-2){
						if(__sleep) __dsleep-=1;
						else        __dwake-=1;
					}
				}
			} //// synchronized ////////////////////////////////////////////////////
	    	
			// Also catches a kill that arrived without interrupting the sleep.
			if(__kill){
				__saturn=null;
				__kill=false;
				return;
			}
			
			if(__reset) {
				// The CPU is reinitialized awake, and __sleep is cleared to match.
				cpuInit(false);
				__reset=false;
				__sleep=false;
			}
	}
   }   

    public static void setSpeed(byte spd){
    	// Only a real speed change resets the time/cycle references and both corrections, since
    	// old corrections were tuned for another cycle rate.
    	if(spd != __speed){
    		__startRef=System.currentTimeMillis();
    		__startDcycles=getdcycles();
    	
    		__dsleep=__dwake=0;
    	}
    	__speed=spd;
    }
    
    static native boolean runInnerJni(int cycles, boolean sleep);

    /*
     * Get a long reading 13 consecutive nibbles
     */
 
    public static long readNib13(byte chip, int pos) {
        // Combines 13 nibbles, lowest first, into a 52-bit value. Each nibble is cast to long
        // before shifting because an int shift uses only the low 5 bits of the count, so <<32 on
        // an int would land at bit 0.
        return ((long)readNib(chip, pos) | 
        		(long)readNib(chip, pos+1)<< 4 | 
                (long)readNib(chip, pos+2)<<8 |
                (long)readNib(chip, pos+3)<<12 |
                (long)readNib(chip, pos+4)<<16 |
                (long)readNib(chip, pos+5)<<20 |
                (long)readNib(chip, pos+6)<<24 |
                (long)readNib(chip, pos+7)<<28 |
                (long)readNib(chip, pos+8)<<32 |
                (long)readNib(chip, pos+9)<<36 |
                (long)readNib(chip, pos+10)<<40 |
                (long)readNib(chip, pos+11)<<44 |
                (long)readNib(chip, pos+12)<<48
        		) ; 
    }

    public static String debug(int arg) {
    	return Debug.debug_desass(arg); 
    }
 
    /**
     * Millisecond offsets added to each slice's sleep in the sleeping and awake states. The
     * 4th-slice check moves them by 1, and setSpeed() zeroes them.
     */
    static long __dsleep=0;
    static long __dwake=0;
 }
