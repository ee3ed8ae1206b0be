/*
 * Emulates the HP48 memory-mapped I/O nibble registers for the Saturn core and the Lcd display,
 * and keeps the calculator clock in step with real time. read and write dispatch on the register
 * address. Plain registers live in the 64-entry __data array, display registers are 4-bit slices
 * of Lcd fields, and the CRC registers map to Saturn's CRC. Multi-nibble writes build up in the
 * shared tmp field from the lowest address upward and take effect only when the top nibble is
 * written, so nibbles must arrive in ascending order. updateTime writes the clock, its CRC and the
 * alarm into Saturn memory, and the load/save pair persist timer, CRC and register state line by
 * line in one fixed order.
 */
package o2s.emul.hp48g;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.TimeZone;

class Io {
	private static final String __D_TAG = "HP48-Io";

	private static final int __RATECTL = 0;
	private static final int __CONTRAST = 1;
	private static final int __DSPTEST = 2, __DSPCTL = 3, __CRC0 = 4, __CRC1 = 5;
	private static final int __CRC2 = 6, __CRC3 = 7, __LPD = 8, __LPE = 9;
    private static final int __MODE = 10, __RAMTST = 11, __INPORT = 12, __LEDOUT = 13;
	private static final int __TIMER1 = 55, __TIMER1CTL = 46;
    private static final int __TIMER2 = 56, __TIMER2CTL = 47;
    /**
     * __crc holds the 16-bit CRC between its nibble accesses. tmp is scratch shared by read and
     * write for multi-nibble display registers, so a read of 0x28 in the middle of a write group
     * replaces the partial value.
     */
    private static int __crc, tmp, __pc, __dcycles;
    /**
     * Only the addresses listed in read and write index this array, all below 0x37; any other
     * address returns 0 or is ignored without touching it.
     */
    private static byte[] __data = new byte[64];
    /**
     * Mirrors bit 3 of register 0x29 and is handed to Saturn.setDa19 whenever it changes.
     */
    public static boolean __da19 = false;
    /**
     * Wall-clock milliseconds at the last save or load; updateTime measures timer 2's elapsed
     * ticks from here.
     */
    private static long __timer2Ref = 0;
    private static boolean __launched = false;
    
    /**
     * Returns the nibble for register addr; pc and dcycles are only recorded, and pc appears in
     * the debug log.
     */
    public static byte read(int addr, int pc, int dcycles) {
        byte data = 0;
        __pc = pc;
        __dcycles = dcycles;
        switch (addr) {
            case __RATECTL:    // 00
                // Bits 0-2 are the left margin and bit 3 is the display enable flag; for example,
                // margin 5 with the display on reads 5|8 = 0xD.
                data = (byte)(Lcd.__leftmargin | (Lcd.__enableLcd ? 0x8 : 0x0));
                break;
            case __CONTRAST:    // 1
            case __DSPTEST:    // 2
            case __DSPCTL:        // 3
                data = __data[addr];
                break;
            case __CRC0:        // 4
                // Reading nibble 4 latches the current CRC, and nibbles 5 to 7 return slices of
                // that latched copy, so a caller must read 4 first to get one consistent value.
                __crc = Saturn.getCrc(false);
                data = (byte)(__crc & 0xf);
                break;
            case __CRC1:        // 5
                data = (byte)((__crc >> 4) & 0xf);
                break;
            case __CRC2:        // 6
                data = (byte)((__crc >> 8) & 0xf);
                break;
            case __CRC3:        // 7 
                data = (byte)((__crc >> 12) & 0xf);
                break;
            case __LPD:            // 8
            case __LPE:            // 9
            case __MODE:        // a
            case __RAMTST:        // b
            case __INPORT:        // c
            case __LEDOUT:        // d
                data = __data[addr];
                break;
            case 0x0e:
                // Bit 3 always reads as set here, whatever was stored.
                data = (byte)(__data[addr] | 8);
                break;
            case 0x0f:
                data = 0;
                break;
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
                data = 0;
                break;
            case 0x19:
                // Bit 3 is set only when Saturn.getintk() is true, Saturn.getin() is nonzero and
                // bit 0 of timer 2's control is set; every other case reads 0.
                data = (byte)(Saturn.getintk()?
                        (  (Saturn.getin()!=0 && (Saturn.getTimer2ctl()&1)!=0)? 0x8 : 0) : 0);
                break;
            case 0x1a:
            case 0x1b:
            case 0x1c:
            case 0x1d:
            case 0x1e:
            case 0x1f:
                data = __data[addr];
                break;
            case 0x20:
                // The 20-bit screen start is returned one nibble per address, lowest nibble at
                // 0x20.
                data = (byte)(Lcd.__startScreen & 0x0f);
                break;
            case 0x21:
                data = (byte)((Lcd.__startScreen >> 4) & 0x0f);
                break;
            case 0x22:
                data = (byte)((Lcd.__startScreen >> 8) & 0x0f);
                break;
            case 0x23:
                data = (byte)((Lcd.__startScreen >> 12) & 0x0f);
                break;
            case 0x24:
                data = (byte)((Lcd.__startScreen >> 16) & 0x0f);
                break;
            case 0x25:
                data = (byte)(Lcd.__rightmargin & 0xf);
                break;
            case 0x26:
                data = (byte)((Lcd.__rightmargin >> 4) & 0xf);
                break;
            case 0x27:
                data = (byte)((Lcd.__rightmargin >> 8) & 0xf);
                break;
            case 0x28:
                // Reading 0x28 latches Lcd.lcdVbl() in tmp, and 0x29 returns the upper bits of
                // that latch, so 0x28 must be read first.
                tmp = Lcd.lcdVbl();
                data = (byte)(tmp & 0xf);
                break;
            case 0x29:    // bit 3 is da 19
                // tmp >> 4 is ORed in unmasked, and bit 3 reports __da19.
                data = (byte)((__da19 ? 8 : 0) | (tmp >> 4));
                break;
            case 0x2a:
            case 0x2b:
            case 0x2c:
            case 0x2d:
                data = __data[addr];
                // Each read of these registers is logged with the caller's pc.
                Log.d(__D_TAG,String.format("%05X read IO %02X %X",__pc,addr,data));
                break;
            case 0x30:
                // The 20-bit menu start is returned the same way, lowest nibble at 0x30.
                data = (byte)(Lcd.__startMenu & 0xf);
                break;
            case 0x31:
                data = (byte)((Lcd.__startMenu >> 4) & 0xf);
                break;
            case 0x32:
                data = (byte)((Lcd.__startMenu >> 8) & 0xf);
                break;
            case 0x33:
                data = (byte)((Lcd.__startMenu >> 12) & 0xf);
                break;
            case 0x34:
                data = (byte)((Lcd.__startMenu >> 16) & 0xf);
                break;
            case 0x35:
            case 0x36:
                data = __data[addr];
                break;
            default :
                data = 0;  
                break;
        }
        
        return data;
    }

    /**
     * Stores nibble data into register addr and pushes display and CRC changes into Lcd and
     * Saturn; pc and dcycles are only recorded.
     */
    public static void write(int addr, byte data, int pc, int dcycles)
    {
        __pc = pc;
        __dcycles = dcycles;
        switch (addr) {
            case __RATECTL:
                // A change of left margin also takes the enable bit and rebuilds the display data.
                // If only the enable bit changed, lcdOn runs when switching on. Both paths refresh
                // the display, and writing an unchanged value does nothing.
                if ((data & 7) != Lcd.__leftmargin) {
                    Lcd.__enableLcd = ((data & 8) != 0);
                    Lcd.__leftmargin = data & 7;
                    Lcd.rajData();
                    Lcd.__lcd.refresh();
                } else
                if (Lcd.__enableLcd != ((data & 8) != 0)) {
                    Lcd.__enableLcd = ((data & 8) != 0);
                    if (Lcd.__enableLcd)
                        Lcd.lcdOn();
                    Lcd.__lcd.refresh();
                }
                break;
            case __CONTRAST:
            case __DSPTEST:
            case __DSPCTL:
                __data[addr] = data;
                break;
            case __CRC0:
                // Each CRC nibble replaces its 4-bit slot in __crc, and only the write to nibble 7
                // passes the whole value to Saturn; for example, writing 1, 2, 3, 4 to nibbles 4
                // to 7 gives 0x4321.
                __crc = __crc&0xfff0 | data;
                break;
            case __CRC1:
                __crc = __crc&0xff0f | data << 4;
                break;
            case __CRC2:
                __crc = __crc&0xf0ff | data << 8;
                break;
            case __CRC3:
                __crc = __crc&0x0fff | data << 12;
                Saturn.setCrc((short)__crc);
                break;
            case __LPD:
            case __LPE:
            case __MODE:
                __data[addr] = data;
                break;
            case __RAMTST:
            case __INPORT:
                // Registers 0x0b and 0x0c drive the annunciators as index 0 and index 1 before
                // being stored.
                Lcd.write_annun(addr - __RAMTST, data);
                __data[addr] = data;
                break;
            case __LEDOUT:
            case 0x0e:
            case 0x0f:
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
            case 0x18:
                __data[addr] = data;
                break;
            case 0x19:
                __data[addr] = data;
                break;
            case 0x1a:
            case 0x1b:
            case 0x1c:
            case 0x1d:
                __data[addr] = data;
                break;
            case 0x1e:
            case 0x1f:
                __data[addr] = data;
                break;
            case 0x20:
                // Nibbles 0x20 to 0x24 assemble the 20-bit screen start in tmp. Only the top
                // nibble compares and commits it, and the screen is rebuilt only when the value
                // changed.
                tmp = data;
                break;
            case 0x21:
                tmp |= data << 4;
                break;
            case 0x22:
                tmp |= data << 8;
                break;
            case 0x23:
                tmp |= data << 12;
                break;
            case 0x24:
                tmp |= data << 16;
                if (tmp != Lcd.__startScreen) {
                    Lcd.__startScreen = tmp;
                    Lcd.rajData();
                    Lcd.buildScreen();
                }
                break;
            case 0x25:
                // The low bit of the first right-margin nibble is dropped, so the margin is always
                // even.
                tmp = data & 0xE;
                break;
            case 0x26:
                tmp |= data << 4;
                break;
            case 0x27:
            {
                tmp |= data << 8;
                if (tmp != Lcd.__rightmargin) {
                    Lcd.__rightmargin = tmp;
                    // The 12-bit margin is two's complement; for example, 0xFFE becomes 0xFFE -
                    // 0x1000 = -2.
                    if (Lcd.__rightmargin >= 0x800)
                        Lcd.__rightmargin -= 0x1000;
                    Lcd.rajData();
                    Lcd.buildScreen();
                }
                break;
            }
            case 0x28:
                // 0x28 and 0x29 form one byte: the low 6 bits set the menu offset, and bit 7 (bit
                // 3 of the 0x29 nibble) is the da19 line.
                tmp = data;
                break;
            case 0x29:
                tmp |= data << 4;
                if ((tmp & 0x3f) != Lcd.__offsetMenu) {
                    Lcd.__offsetMenu = tmp & 0x3f;
                    Lcd.rajData();
                    Lcd.buildScreen();
                    Lcd.buildMenu();
                }
                // da19 flips only when bit 7 disagrees with the current state, so Saturn.setDa19
                // is called once per change.
                if ((tmp & 0x80) != (__da19 ? 0x80 : 0)) {
                    __da19 = !__da19;
                    Saturn.setDa19(__da19);
                }
                // Only the 0x29 nibble is kept in __data, and loadStateBuff derives da19 from it.
                __data[addr] = data;
                break;
            case 0x2a:
            case 0x2b:
            case 0x2c:
            case 0x2d:
                __data[addr] = data;
                break;
            case 0x30:
                // The menu start is assembled like the screen start and committed at 0x34, where a
                // change rebuilds only the menu.
                tmp = data;
                break;
            case 0x31:
                tmp |= data << 4;
                break;
            case 0x32:
                tmp |= data << 8;
                break;
            case 0x33:
                tmp |= data << 12;
                break;
            case 0x34:
                tmp |= data << 16;
                if (tmp != Lcd.__startMenu) {
                    Lcd.__startMenu = tmp;
                    Lcd.rajData();
                    Lcd.buildMenu();
                }
                break;
            case 0x35:
            case 0x36:
                __data[addr] = data;
               break;
            default : break;
        }
    }

    /**
     * Ages timer 2 by the real time elapsed since __timer2Ref, then writes the local time as 8192
     * Hz ticks into Saturn memory bank 4, followed by its CRC and an alarm shifted by the same
     * amount.
     */
    public static void updateTime() {
    long now = System.currentTimeMillis();
   // The time-zone offset makes the written clock local time.
   int ofs = TimeZone.getDefault().getOffset(now); 
    long t = now + ofs;
	// Milliseconds become 8192 Hz ticks plus a fixed offset; for example, 1000 ms gives 8192
	// ticks.
	t = (t * 8192)/1000 + 509273859686400l;
    // Update timer 2
    long delta8192Hz = (((now - __timer2Ref) * 8192) / 1000);
    // Timer 2 counts down by the elapsed ticks; for example, 500 ms since the reference removes
    // 4096 ticks.
    long newt2hp = Saturn.getTimer2hp() - delta8192Hz; 

    // A result below zero or above one hour of ticks (3600*8192) is reset to 8192, which is one
    // second.
    if ( newt2hp < 0 )
       newt2hp = 8192;
    else if ( newt2hp > 3600*8192 )
       newt2hp = 8192;

    Saturn.setTimer2hp(newt2hp);

	// The remaining timer 2 ticks are added to the clock, and tt keeps that sum for the alarm
	// step.
	t += newt2hp;
	long tt = t;

	// Update HP48 date and clock + alarm
    long sat = Saturn.readNib13((byte)4,105);
    long satoft = sat - Saturn.readNib13((byte)4,88);
    short crc = 0;
    int a = 88, i;
    // The 13 low nibbles of t go to nibbles 88 to 100, lowest first, and each nibble is folded
    // into a running 16-bit CRC.
    for(i=0; i<13; i++, a++) {				// update clock
		int c = (int)(0xf&t);
		crc = (short)(((crc>>4)&0xfff) ^ ((crc^c)&0xf) * 4225);
		Saturn.writeNib((byte)4,a,(byte)(0xf&t));
		t >>= 4;
    }
    // The CRC follows at 101 to 104, low nibble first, which leaves a at 105 for the alarm.
    for(i=0; i<4; i++, a++) {				// update crc
		Saturn.writeNib((byte)4,a,(byte)(crc&0xf));
		crc >>= 4;
    }
    // A zero alarm is left untouched.
    if ( sat == 0 )
       return;
    t = tt + satoft;
    for(i=0; i<13; i++, a++) {				// update alarm
		Saturn.writeNib((byte)4,a,(byte)(0xf&t));
		t >>= 4;
    }
    // A closing 0xF nibble is written after the alarm, at 118.
    Saturn.writeNib((byte)4,a,(byte)0xF);

  }

	// Load the Io part of the machine state
	public static boolean loadStateBuff(BufferedReader br) {
		// Reads one value per line in the order saveStateBuff writes them. Any parse or I/O error
		// returns false and leaves the fields already set in place.
		try {
			Saturn.setTimer1hp(Byte.decode(br.readLine()));
			// Four booleans rebuild a control nibble: the first becomes bit 3 and the last becomes
			// bit 0.
			byte ctl = (byte)(Boolean.parseBoolean(br.readLine())? 8 : 0);
			ctl |= Boolean.parseBoolean(br.readLine())? 4 : 0;
			ctl |= Boolean.parseBoolean(br.readLine())? 2 : 0;
			ctl |= Boolean.parseBoolean(br.readLine())? 1 : 0;
			Saturn.setTimer1ctl(ctl);
			
			Saturn.setTimer2hp(Long.decode(br.readLine()));
			

			// This slot, and the boolean after timer 2's control, are read and discarded so that
			// the following lines stay aligned.
			Integer.decode(br.readLine());	// launched, not used
			Saturn.setTimer2cycles(Long.decode(br.readLine()));

			// Restores the wall clock at save time, which updateTime uses to age timer 2.
			__timer2Ref = Long.decode(br.readLine()); 

			ctl = (byte)(Boolean.parseBoolean(br.readLine())? 8 : 0);
			ctl |= Boolean.parseBoolean(br.readLine())? 4 : 0;
			ctl |= Boolean.parseBoolean(br.readLine())? 2 : 0;
			ctl |= Boolean.parseBoolean(br.readLine())? 1 : 0;
			Saturn.setTimer2ctl(ctl);

			Boolean.parseBoolean(br.readLine());
			__crc = Integer.decode(br.readLine());

			Util.readRegBuff(br, __data, 0, 63);
			// da19 is not stored on its own line; it is derived from bit 3 of register 0x29.
			__da19 = (__data[0x29] & 8) != 0;
			Saturn.setDa19(__da19);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	// Save the Io part of the machine state
	public static void saveStateBuff(BufferedWriter br) throws IOException {
		// Writes the line order loadStateBuff expects, with 0 in the two slots it discards.
		byte ctl = Saturn.getTimer1ctl();
		br.write(Saturn.getTimer1hp()+"\n");
		br.write(((ctl&8) != 0) + "\n");
		br.write(((ctl&4) != 0) + "\n");
		br.write(((ctl&2) != 0) + "\n");
		br.write(((ctl&1) != 0) + "\n");

		ctl = Saturn.getTimer2ctl();

		br.write(Saturn.getTimer2hp()+"\n");
		br.write(0 + "\n");
		br.write(Saturn.getTimer2cycles() + "\n");

		// Stamping the current time here lets updateTime count, after a reload, the time that
		// passed since the save.
		__timer2Ref = System.currentTimeMillis();
		br.write(__timer2Ref + "\n");

		br.write(((ctl&8) !=0 ) + "\n");
		br.write(((ctl&4) !=0 ) + "\n");
		br.write(((ctl&2) !=0 ) + "\n");
		br.write(((ctl&1) != 0 ) + "\n");
		br.write(0+ "\n");

		br.write(__crc + "\n");

		Util.writeRegBuff(br, __data, 0, 63);
	}
	
}
