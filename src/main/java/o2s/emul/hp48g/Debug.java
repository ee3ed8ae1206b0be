/*
 * Disassembles Saturn nibble code into mnemonic text for debugging, reading memory one nibble at a
 * time through Saturn.read. A call to desass sets the shared cursor __d_pc to the start address
 * and fetches the first nibble. A tree of desass_0x... helpers then each read further nibbles
 * through fetch_des and pick a string by switch, so the cursor ends just past the last nibble of
 * the instruction. debug_desass uses that final cursor to learn the instruction length, rereads
 * those nibbles and prints them beside the address and mnemonic. The small desass_fs, desass_fsa,
 * desass_fsb and desass_d helpers turn a field-select or count nibble into a text suffix.
 */
package o2s.emul.hp48g;

import android.content.Context;
import android.view.View;

/**
 * All decoding members are static, so they run without an instance; as a View the class adds only
 * a constructor.
 */
class Debug
	extends View
{
	/**
	 * Maps a nibble value 0 to 15 to its hex digit; any index taken from memory must stay in that
	 * range or the lookup throws ArrayIndexOutOfBoundsException.
	 */
	private static final String __hex[] =
	{
		"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
	};


	private static final String __D_TAG = "HP48-Debug";
	public static boolean __sst = false;
	public static boolean __cont = true;

	/**
	 * Disassembly cursor shared by every decoder: desass sets it to the start address and each
	 * fetch_des call moves it one nibble forward, so after a decode it points just past the
	 * instruction. Because it is static and shared, one decode must finish before another begins,
	 * and the branch targets below depend on its value at the moment they are computed.
	 */
	private static int __d_pc = 0;

	/**
	 * Reads the next nibble at the disassembly pointer and advances it.
	 */
	private static byte fetch_des()
	{
		return Saturn.read(__d_pc++);
	}
	/**
	 * Turns a field-select nibble into its suffix: codes 0 to 7 give the eight fields and 0xF
	 * gives A, while 8 to 0xE print " ?". Each result starts with a space so callers can append it
	 * directly to the mnemonic.
	 */
	private static String desass_fs(byte ad)
	{
		String result;
		switch (ad) {
			case 0x0 : result = " P"; break;
			case 0x1 : result = " WP"; break;
			case 0x2 : result = " XS"; break;
			case 0x3 : result = " X"; break;
			case 0x4 : result = " S"; break;
			case 0x5 : result = " M"; break;
			case 0x6 : result = " B"; break;
			case 0x7 : result = " W"; break;
			case 0xf : result = " A"; break;
			default  : result = " ?";
		}

		return result;
	}

	/**
	 * Same mapping as desass_fs but without the 0xF case, so only codes 0 to 7 get names; the
	 * callers either pass it only values below 8 or send 8 and up elsewhere.
	 */
	private static String desass_fsa(byte ad)
	{
		String result;
		switch (ad) {
			case 0x0 : result = " P"; break;
			case 0x1 : result = " WP"; break;
			case 0x2 : result = " XS"; break;
			case 0x3 : result = " X"; break;
			case 0x4 : result = " S"; break;
			case 0x5 : result = " M"; break;
			case 0x6 : result = " B"; break;
			case 0x7 : result = " W"; break;
			default  : result = " ?";
		}

		return result;
	}

	/**
	 * Upper-half twin of desass_fsa: 0x8 to 0xF name the same eight fields as 0 to 7, so 0xB
	 * prints " X" just as 0x3 does in desass_fsa; values below 8 print " ?".
	 */
	private static String desass_fsb(byte ad)
	{
		String    result;
		switch (ad) {
			case 0x8 : result = " P"; break;
			case 0x9 : result = " WP"; break;
			case 0xa : result = " XS"; break;
			case 0xb : result = " X"; break;
			case 0xc : result = " S"; break;
			case 0xd : result = " M"; break;
			case 0xe : result = " B"; break;
			case 0xf : result = " W"; break;
			default  : result = " ?";
		}

		return result;
	}

	/**
	 * Formats a count nibble as one more than its value, so 0 prints " 1" and 0xF prints " 16";
	 * used for the nibble-count forms of DAT transfers.
	 */
	private static String desass_d(byte nb)
	{
		return  " " + String.valueOf(nb + 1);
	}


	private static String desass_0x0X()
	{
		String    result;
		byte a;

		// Second nibble of a 0-prefixed opcode picks the instruction; only 0xE needs more nibbles,
		// and desass_0x0EX reads them.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "RTNXM"; break;
		case 0x1 :	result = "RTN"; break;
		case 0x2 :	result = "RTNSC"; break;
		case 0x3 :	result = "RTNCC"; break;
		case 0x4 :	result = "SETHEX"; break;
		case 0x5 :	result = "SETDEC"; break;
		case 0x6 :	result = "RSTK=C"; break;
		case 0x7 :	result = "C=RSTK"; break;
		case 0x8 :	result = "CLRST"; break;
		case 0x9 :	result = "C=ST"; break;
		case 0xa :	result = "ST=C"; break;
		case 0xb :	result = "CSTEX"; break;
		case 0xc :	result = "P=P+1"; break;
		case 0xd :	result = "P=P-1"; break;
		case 0xe :	result = desass_0x0EX();	break;
		case 0xf :	result = "RTI"; break;

		default :	result = "???";
		}
		return result;
	}


	private static String desass_0x0EX()
	{
		String    result;
		byte a, b;

		// The field-select nibble comes before the operation nibble, so a is read first even
		// though b drives the switch; swapping the two fetches would mislabel every instruction
		// here. Example: nibbles 0 E 6 0 give a = 6 and b = 0, which decodes as "A=A&B B".
		a = fetch_des();
		b = fetch_des();

		switch (b)
		{
		// Operations 0 to 7 are ANDs and 8 to F the matching ORs on the same register pairs, so
		// bit 3 of b alone switches & to !.
		case 0x0 :	result = "A=A&B" + desass_fs(a); break;
		case 0x1 :	result = "B=B&C" + desass_fs(a); break;
		case 0x2 :	result = "C=C&A" + desass_fs(a); break;
		case 0x3 :	result = "D=D&C" + desass_fs(a); break;
		case 0x4 :	result = "B=B&A" + desass_fs(a); break;
		case 0x5 :	result = "C=C&B" + desass_fs(a); break;
		case 0x6 :	result = "A=A&C" + desass_fs(a); break;
		case 0x7 :	result = "C=C&D" + desass_fs(a); break;
		case 0x8 :	result = "A=A!B" + desass_fs(a); break;
		case 0x9 :	result = "B=B!C" + desass_fs(a); break;
		case 0xa :	result = "C=C!A" + desass_fs(a); break;
		case 0xb :	result = "D=D!C" + desass_fs(a); break;
		case 0xc :	result = "B=B!A" + desass_fs(a); break;
		case 0xd :	result = "C=C!B" + desass_fs(a); break;
		case 0xe :	result = "A=A!C" + desass_fs(a); break;
		case 0xf :	result = "C=C!D" + desass_fs(a); break;

		default :	result = "???";
		}

		return result;
	}


	private static String desass_0x10X()
	{
		String    result;
		byte a;

		// Low three bits choose R0 to R4 and bit 3 chooses A (clear) or C (set); register numbers
		// 5 to 7 in either half print "???".
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "R0=A"; break;
		case 0x1 :	result = "R1=A"; break;
		case 0x2 :	result = "R2=A"; break;
		case 0x3 :	result = "R3=A"; break;
		case 0x4 :	result = "R4=A"; break;
		case 0x5 :	result = "???"; break;
		case 0x6 :	result = "???"; break;
		case 0x7 :	result = "???"; break;
		case 0x8 :	result = "R0=C"; break;
		case 0x9 :	result = "R1=C"; break;
		case 0xa :	result = "R2=C"; break;
		case 0xb :	result = "R3=C"; break;
		case 0xc :	result = "R4=C"; break;
		case 0xd :	result = "???"; break;
		case 0xe :	result = "???"; break;
		case 0xf :	result = "???"; break;

		default :	result = "???";
		}

		return result;
	}


	private static String desass_0x11X()
	{
		String    result;
		byte a;

		// Same layout as desass_0x10X with the copy reversed: bit 3 picks A or C as destination
		// and the low bits pick R0 to R4.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "A=R0"; break;
		case 0x1 :	result = "A=R1"; break;
		case 0x2 :	result = "A=R2"; break;
		case 0x3 :	result = "A=R3"; break;
		case 0x4 :	result = "A=R4"; break;
		case 0x5 :	result = "???"; break;
		case 0x6 :	result = "???"; break;
		case 0x7 :	result = "???"; break;
		case 0x8 :	result = "C=R0"; break;
		case 0x9 :	result = "C=R1"; break;
		case 0xa :	result = "C=R2"; break;
		case 0xb :	result = "C=R3"; break;
		case 0xc :	result = "C=R4"; break;
		case 0xd :	result = "???"; break;
		case 0xe :	result = "???"; break;
		case 0xf :	result = "???"; break;

		default :	result = "???";
		}

		return result;
	}


	private static String desass_0x12X()
	{
		String    result;
		byte a;

		// Same layout again for exchanges: bit 3 picks A or C, the low bits pick R0 to R4, and 5
		// to 7 in either half have no name.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "AR0EX"; break;
		case 0x1 :	result = "AR1EX"; break;
		case 0x2 :	result = "AR2EX"; break;
		case 0x3 :	result = "AR3EX"; break;
		case 0x4 :	result = "AR4EX"; break;
		case 0x5 :	result = "???"; break;
		case 0x6 :	result = "???"; break;
		case 0x7 :	result = "???"; break;
		case 0x8 :	result = "CR0EX"; break;
		case 0x9 :	result = "CR1EX"; break;
		case 0xa :	result = "CR2EX"; break;
		case 0xb :	result = "CR3EX"; break;
		case 0xc :	result = "CR4EX"; break;
		case 0xd :	result = "???"; break;
		case 0xe :	result = "???"; break;
		case 0xf :	result = "???"; break;

		default :	result = "???";
		}

		return result;
	}

	private static String desass_0x13X()
	{
		String    result;
		byte a;

		// Bit 0 selects D1 over D0, bit 1 an exchange over a copy, bit 2 register C over A, and
		// bit 3 the short S forms; 0xE therefore decodes as CD0XS.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "D0=A"; break;
		case 0x1 :	result = "D1=A"; break;
		case 0x2 :	result = "AD0EX"; break;
		case 0x3 :	result = "AD1EX"; break;
		case 0x4 :	result = "D0=C"; break;
		case 0x5 :	result = "D1=C"; break;
		case 0x6 :	result = "CD0EX"; break;
		case 0x7 :	result = "CD1EX"; break;
		case 0x8 :	result = "D0=AS"; break;
		case 0x9 :	result = "D1=AS"; break;
		case 0xa :	result = "AD0XS"; break;
		case 0xb :	result = "AD1XS"; break;
		case 0xc :	result = "D0=CS"; break;
		case 0xd :	result = "D1=CS"; break;
		case 0xe :	result = "CD0XS"; break;
		case 0xf :	result = "CD1XS"; break;

		default :	result = "???";
		}

		return result;
	}

	private static String desass_0x14X()
	{
		String    result;
		byte a;

		// Every form here moves a fixed field: 0 to 7 use field A and 8 to F field B; bit 0 picks
		// DAT1 over DAT0, bit 1 a load over a store and bit 2 register C over A.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "DAT0=A A"; break;
		case 0x1 :	result = "DAT1=A A"; break;
		case 0x2 :	result = "A=DAT0 A"; break;
		case 0x3 :	result = "A=DAT1 A"; break;
		case 0x4 :	result = "DAT0=C A"; break;
		case 0x5 :	result = "DAT1=C A"; break;
		case 0x6 :	result = "C=DAT0 A"; break;
		case 0x7 :	result = "C=DAT1 A"; break;
		case 0x8 :	result = "DAT0=A B"; break;
		case 0x9 :	result = "DAT1=A B"; break;
		case 0xa :	result = "A=DAT0 B"; break;
		case 0xb :	result = "A=DAT1 B"; break;
		case 0xc :	result = "DAT0=C B"; break;
		case 0xd :	result = "DAT1=C B"; break;
		case 0xe :	result = "C=DAT0 B"; break;
		case 0xf :	result = "C=DAT1 B"; break;

		default :	result = "???";
		}

		return result;
	}

	private static String desass_0x15X()
	{
		String    result;
		byte a, b;

		// The operation nibble a comes before the size nibble b. For a below 8 the size is a field
		// select and for a of 8 or more it is a count, so nibbles 1 5 0 5 give "DAT0=A M" and 1 5
		// 8 3 give "DAT0=A 4".
		a = fetch_des();
		b = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "DAT0=A" + desass_fsa(b); break;
		case 0x1 :	result = "DAT1=A" + desass_fsa(b); break;
		case 0x2 :	result = "A=DAT0" + desass_fsa(b); break;
		case 0x3 :	result = "A=DAT1" + desass_fsa(b); break;
		case 0x4 :	result = "DAT0=C" + desass_fsa(b); break;
		case 0x5 :	result = "DAT1=C" + desass_fsa(b); break;
		case 0x6 :	result = "C=DAT0" + desass_fsa(b); break;
		case 0x7 :	result = "C=DAT1" + desass_fsa(b); break;
		case 0x8 :	result = "DAT0=A" + desass_d(b); break;
		case 0x9 :	result = "DAT1=A" + desass_d(b); break;
		case 0xa :	result = "A=DAT0" + desass_d(b); break;
		case 0xb :	result = "A=DAT1" + desass_d(b); break;
		case 0xc :	result = "DAT0=C" + desass_d(b); break;
		case 0xd :	result = "DAT1=C" + desass_d(b); break;
		case 0xe :	result = "C=DAT0" + desass_d(b); break;
		case 0xf :	result = "C=DAT1" + desass_d(b); break;

		default :	result = "???";
		}

		return result;
	}

	private static String desass_0x1X()
	{
		String  result;
		byte a;
		int  b;

		// Second nibble of a 1-prefixed opcode; 0 to 5 hand off to further tables, the rest decode
		// pointer steps and pointer loads inline.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = desass_0x10X();	break;
		case 0x1 :	result = desass_0x11X();	break;
		case 0x2 :	result = desass_0x12X();	break;
		case 0x3 :	result = desass_0x13X();	break;
		case 0x4 :	result = desass_0x14X();	break;
		case 0x5 :	result = desass_0x15X();	break;
		case 0x6 :
			// The step is the nibble plus one, so 0 means add 1 and 0xF means add 16.
			b = fetch_des();
			result = "D0=D0+ " + String.valueOf(b+1);
			break;
		case 0x7 :
			b = fetch_des();
			result = "D1=D1+ " + String.valueOf(b+1);
			break;
		case 0x8 :
			b = fetch_des();
			result = "D0=D0- " + String.valueOf(b+1);
			break;
		case 0x9 :
			b = fetch_des();
			// Immediate nibbles arrive least significant first, so each later one shifts four bits
			// higher: nibbles 4 then 3 give #34.
			b |= fetch_des() << 4;
			result = String.format("D0=(2) #%02X", b);
			break;
		case 0xa :
			b = fetch_des();
			b |= fetch_des() << 4;
			b |= fetch_des() << 8;
			b |= fetch_des() << 12;
			result = String.format("D0=(4) #%04X", b);
			break;
		case 0xb :
			b = fetch_des();
			b |= fetch_des() << 4;
			b |= fetch_des() << 8;
			b |= fetch_des() << 12;
			// Five nibbles reach bit 19 and cover a full 20-bit address, which an int holds
			// without sign effects.
			b |= fetch_des() << 16;
			result = String.format("D0=(5) #%05X", b);
			break;
		case 0xc :
			b = fetch_des();
			result = "D1=D1- " + String.valueOf(b+1);
			break;
		case 0xd :
			b = fetch_des();
			b |= fetch_des() << 4;
			result = String.format("D1=(2) #%02X", b);
			break;
		case 0xe :
			b = fetch_des();
			b |= fetch_des() << 4;
			b |= fetch_des() << 8;
			b |= fetch_des() << 12;
			result = String.format("D1=(4) #%04X", b);
			break;
		case 0xf :
			b = fetch_des();
			b |= fetch_des() << 4;
			b |= fetch_des() << 8;
			b |= fetch_des() << 12;
			b |= fetch_des() << 16;
			result = String.format("D1=(5) #%05X", b);

		break;

		default :	result = "???";
		}

		return result;
	}

	private static String desass_0x80X()
	{
		String  result;
		byte a;
		short  b;

		// Second nibble after 80 picks the instruction; 0x8 opens the longer table in
		// desass_0x808X and C, D and F take one operand nibble.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "OUT=CS"; break;
		case 0x1 :	result = "OUT=C"; break;
		case 0x2 :	result = "A=IN"; break;
		case 0x3 :	result = "C=IN"; break;
		case 0x4 :	result = "UNCNFG"; break;
		case 0x5 :	result = "CONFIG"; break;
		case 0x6 :	result = "C=ID"; break;
		case 0x7 :	result = "SHUTDN"; break;
		case 0x8 :	result = desass_0x808X();	break;
		case 0x9 :	result = "C+P+1"; break;
		case 0xa :	result = "RESET"; break;
		case 0xb :	result = "BUSCC"; break;
		case 0xc :
			// The operand is appended as a number, so it prints in decimal: nibble 0xA shows as
			// 10.
			b = fetch_des();
			result = "C=P " + b;
			break;
		case 0xd :
			b = fetch_des();
			result = "P=C " + b;
			break;
		case 0xe :
			result = "SREQ";
			break;
		case 0xf :
			b = fetch_des();
			result = "CPEX " + b;
			break;
		default :
			result = "???";
			break;
		}
		return result;
	}

	private static String desass_0x808X()
	{
		String  result;
		byte a;
		short  b;
		int  c, d;
		String g;

		// Third nibble after 808 picks the instruction; the bit operations read one more nibble as
		// the bit number, printed in decimal.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "INTON"; break;
		case 0x1 :
			b = fetch_des();
			// RSI is only recognised when the next nibble is 0; any other value still uses up that
			// nibble and prints "???".
			result = (b == 0x0) ? "RSI" : "???";
			break;

		case 0x2 :
			g = "";
			// Count nibble plus one gives 1 to 16 digits; d keeps that count for the label because
			// the loop runs c down to zero.
			c = fetch_des()+1;
			d = c;
			// Each new nibble is prepended, so the first one read, the least significant, ends up
			// rightmost: nibbles 1 2 3 print as #321.
			for (; c > 0; --c)
				g = __hex[fetch_des()] + g;
			result = String.format("LA(%d) #%s", d, g);
			break;

		case 0x3 :	result = "BUSCB"; break;
		case 0x4 :
			b = fetch_des();
			result = "ABIT=0 " + b;
			break;
		case 0x5 :
			b = fetch_des();
			result = "ABIT=1 " + b;
			break;
		case 0x6 :
			b = fetch_des();
			result = "?ABIT=0 " + b;
			break;
		case 0x7 :
			b = fetch_des();
			result = "?ABIT=1 " + b;
			break;
		case 0x8 :
			b = fetch_des();
			result = "CBIT=0 " + b;
			break;
		case 0x9 :
			b = fetch_des();
			result = "CBIT=1 " + b;
			break;
		case 0xa :
			b = fetch_des();
			result = "?CBIT=0 " + b;
			break;
		case 0xb :
			b = fetch_des();
			result = "?CBIT=1 " + b;
			break;
		case 0xc :	result = "PC=(A)"; break;
		case 0xd :	result = "BUSCD"; break;
		case 0xe :	result = "PC=(C)"; break;
		case 0xf :	result = "INTOFF"; break;

		default :	result = "???";
		}

		return result;
	}




	private static String desass_0x81X()
	{
		String  result;
		byte a;

		// Nibbles 0 to 7 and C to F are single-nibble rotates and shifts, while 8 to B open the
		// longer field-qualified forms below.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "ASLC"; break;
		case 0x1 :	result = "BSLC"; break;
		case 0x2 :	result = "CSLC"; break;
		case 0x3 :	result = "DSLC"; break;
		case 0x4 :	result = "ASRC"; break;
		case 0x5 :	result = "BSRC"; break;
		case 0x6 :	result = "CSRC"; break;
		case 0x7 :	result = "DSRC"; break;
		case 0x8 :	result = desass_0x818X();	break;
		case 0x9 :	result = desass_0x819X();	break;
		case 0xa :	result = desass_0x81AX();	break;
		case 0xb :	result = desass_0x81BX();	break;
		case 0xc :	result = "ASRB"; break;
		case 0xd :	result = "BSRB"; break;
		case 0xe :	result = "CSRB"; break;
		case 0xf :	result = "DSRB"; break;

		default :	result = "???";
		}

		return result;
	}


	private static String desass_0x818X()
	{
		String result;
		byte a, b, c;

		// Nibble order is field select, then operation, then constant; the constant is printed as
		// read, in decimal, without adding one, and only operations 0 to 3 (add) and 8 to B
		// (subtract) have names.
		a = fetch_des();
		b = fetch_des();
		c = fetch_des();

		switch (b)
		{
		case 0x0 :	result = "A=A+CON" + desass_fs(a) + " " + c; break;
		case 0x1 :	result = "B=B+CON" + desass_fs(a) + " " + c; break;
		case 0x2 :	result = "C=C+CON" + desass_fs(a) + " " + c; break;
		case 0x3 :	result = "D=D+CON" + desass_fs(a) + " " + c; break;
		case 0x8 :	result = "A=A-CON" + desass_fs(a) + " " + c; break;
		case 0x9 :	result = "B=B-CON" + desass_fs(a) + " " + c; break;
		case 0xa :	result = "C=C-CON" + desass_fs(a) + " " + c; break;
		case 0xb :	result = "D=D-CON" + desass_fs(a) + " " + c; break;
		default :	result = "???";
		}

		return result;
	}


	private static String desass_0x819X()
	{
		String result;
		byte a, b;

		// Field select comes first and the operation second; only operations 0 to 3 are named.
		a = fetch_des();
		b = fetch_des();

		switch (b)
		{
		case 0x0 :	result = "ASRB.F" + desass_fs(a); break;
		case 0x1 :	result = "BSRB.F" + desass_fs(a); break;
		case 0x2 :	result = "CSRB.F" + desass_fs(a); break;
		case 0x3 :	result = "DSRB.F" + desass_fs(a); break;
		default :	result = "???";
		}

		return result;
	}


	private static String desass_0x81AX()
	{
		String result;
		byte a, b, c;

		a = fetch_des();
		b = fetch_des();
		c = fetch_des();

		switch (b)
		{
		case 0x0 :
			// A register nibble below 8 names Rn with A; 8 and above subtract 8 and use C, so 0xA
			// with operation 0 gives "R2=C.F" plus the field.
			if (c < 8)
				result = "R" + c + "=A.F" + desass_fs(a);
			else
				result = "R" + (c - 8) + "=C.F" + desass_fs(a);
			break;

		case 0x1 :
			if (c < 8)
				result = "A=R" + c + ".F" + desass_fs(a);
			else
				result = "C=R" + (c - 8) + ".F" + desass_fs(a);
			break;

		case 0x2 :
			if (c < 8)
				result = "AR" + c + "EX.F" + desass_fs(a);
			else
				result = "CR" + (c - 8) + "EX.F" + desass_fs(a);
			break;

		default :
			result = "???";
		}

		return result;
	}

	private static String desass_0x81BX()
	{
		String result;
		byte a;

		// Only nibbles 2 to 7 name a PC transfer; 0, 1 and 8 to F fall to "???".
		a = fetch_des();

		switch (a)
		{
		case 0x2 :	result = "PC=A"; break;
		case 0x3 :	result = "PC=C"; break;
		case 0x4 :	result = "A=PC"; break;
		case 0x5 :	result = "C=PC"; break;
		case 0x6 :	result = "APCEX"; break;
		case 0x7 :	result = "CPCEX"; break;
		default :	result = "???";
		}

		return result;
	}

	private static String desass_0x82X()
	{
		String    result;
		byte a;

		a = fetch_des();

		switch (a)
		{
			// Nibbles that are single bits with their own name (1, 2, 4, 8) print that name; other
			// masks print their number in hex, and 0xF, all four bits, becomes CLRHST.
			case 0x0 :	result = "HST=0 0"; break;
			case 0x1 :	result = "XM=0"; break;
			case 0x2 :	result = "SB=0"; break;
			case 0x3 :	result = "HST=0 3"; break;
			case 0x4 :	result = "SR=0"; break;
			case 0x5 :	result = "HST=0 5"; break;
			case 0x6 :	result = "HST=0 6"; break;
			case 0x7 :	result = "HST=0 7"; break;
			case 0x8 :	result = "MP=0"; break;
			case 0x9 :	result = "HST=0 9"; break;
			case 0xa :	result = "HST=0 A"; break;
			case 0xb :	result = "HST=0 B"; break;
			case 0xc :	result = "HST=0 C"; break;
			case 0xd :	result = "HST=0 D"; break;
			case 0xe :	result = "HST=0 E"; break;
			case 0xf :	result = "CLRHST"; break;
			default :	result = "???";
		}

		return result;
	}


	private static String desass_0x83X()
	{
		String    result;
		byte a;

		a = fetch_des();

		switch (a)
		{
		// Test forms of the same masks; unlike desass_0x82X, masks 10 to 14 print in decimal here,
		// and 0xF prints as "?HST=0".
		case 0x0 :	result = "?HST=0 0"; break;
		case 0x1 :	result = "?XM=0"; break;
		case 0x2 :	result = "?SB=0"; break;
		case 0x3 :	result = "?HST=0 3"; break;
		case 0x4 :	result = "?SR=0"; break;
		case 0x5 :	result = "?HST=0 5"; break;
		case 0x6 :	result = "?HST=0 6"; break;
		case 0x7 :	result = "?HST=0 7"; break;
		case 0x8 :	result = "?MP=0"; break;
		case 0x9 :	result = "?HST=0 9"; break;
		case 0xa :	result = "?HST=0 10"; break;
		case 0xb :	result = "?HST=0 11"; break;
		case 0xc :	result = "?HST=0 12"; break;
		case 0xd :	result = "?HST=0 13"; break;
		case 0xe :	result = "?HST=0 14"; break;
		case 0xf :	result = "?HST=0"; break;
		default :	result = "???";
		}

		return result;
	}


	private static String desass_0x8AX()
	{
		String    result;
		byte a;

		a = fetch_des();

		switch (a)
		{
		// Every test here uses the fixed field A; 0 to 7 compare register pairs for equality or
		// inequality and 8 to F compare one register with zero.
		case 0x0 :	result = "?A=B A"; break;
		case 0x1 :	result = "?B=C A"; break;
		case 0x2 :	result = "?A=C A"; break;
		case 0x3 :	result = "?C=D A"; break;
		case 0x4 :	result = "?A#B A"; break;
		case 0x5 :	result = "?B#C A"; break;
		case 0x6 :	result = "?A#C A"; break;
		case 0x7 :	result = "?C#D A"; break;
		case 0x8 :	result = "?A=0 A"; break;
		case 0x9 :	result = "?B=0 A"; break;
		case 0xa :	result = "?C=0 A"; break;
		case 0xb :	result = "?D=0 A"; break;
		case 0xc :	result = "?A#0 A"; break;
		case 0xd :	result = "?B#0 A"; break;
		case 0xe :	result = "?C#0 A"; break;
		case 0xf :	result = "?D#0 A"; break;

		default :	result = "???";
		}

		return result;
	}


	private static String desass_0x8BX()
	{
		String    result;
		byte a;

		a = fetch_des();

		switch (a)
		{
		// Ordering tests on field A: bits 2 and 3 choose among >, <, >= and <=, and the low two
		// bits choose the register pair.
		case 0x0 :	result = "?A>B A"; break;
		case 0x1 :	result = "?B>C A"; break;
		case 0x2 :	result = "?C>A A"; break;
		case 0x3 :	result = "?D>C A"; break;
		case 0x4 :	result = "?A<B A"; break;
		case 0x5 :	result = "?B<C A"; break;
		case 0x6 :	result = "?C<A A"; break;
		case 0x7 :	result = "?D<C A"; break;
		case 0x8 :	result = "?A>=B A"; break;
		case 0x9 :	result = "?B>=C A"; break;
		case 0xa :	result = "?C>=A A"; break;
		case 0xb :	result = "?D>=C A"; break;
		case 0xc :	result = "?A<=B A"; break;
		case 0xd :	result = "?B<=C A"; break;
		case 0xe :	result = "?C<=A A"; break;
		case 0xf :	result = "?D<=C A"; break;

		default :	result = "???";
		}

		return result;
	}


	private static String desass_0x8X()
	{
		String result;
		byte b;
		short  c;
		int  l;

		// Second nibble of an 8-prefixed opcode; 0 to 3, A and B go to subtables, 4 to 9 take one
		// operand nibble and C to F are long jumps and calls.
		b = fetch_des();

		switch (b)
		{
			case 0x0 :	result = desass_0x80X();	break;
			case 0x1 :	result = desass_0x81X();	break;
			case 0x2 :	result = desass_0x82X();	break;
			case 0x3 :	result = desass_0x83X();	break;
			case 0x4 :
				c = fetch_des();
				// The status bit number is appended in decimal, 0 to 15.
				result = "ST=0 " + c;
				break;
			case 0x5 :
				c = fetch_des();
				result = "ST=1 " + c;
				break;
			case 0x6 :
				c = fetch_des();
				result = "?ST=0 " + c;
				break;
			case 0x7 :
				c = fetch_des();
				result = "?ST=1 " + c;
				break;
			case 0x8 :
				c = fetch_des();
				// The P value is appended in decimal, 0 to 15.
				result = "?P# " + c;
				break;
			case 0x9 :
				c = fetch_des();
				result = "?P= " + c;
				break;
			case 0xa :	result = desass_0x8AX();	break;
			case 0xb :	result = desass_0x8BX();	break;
			case 0xc :
				// c is a short, so each compound assignment narrows the result and the fourth
				// nibble lands in the sign bit, making offsets 0x8000 and above negative.
				c = fetch_des();
				c |= fetch_des() << 4;
				c |= fetch_des() << 8;
				c |= fetch_des() << 12;
				// After the four offset nibbles __d_pc is four past the offset's first nibble, so
				// subtracting 4 bases the jump there: opcode at 0x01000, offset nibbles from
				// 0x01002, cursor 0x01006, offset 0x0010 gives target 0x01012.
				l = __d_pc - 4 + c;
				// The mask keeps the target inside the 20-bit address space, so a negative offset
				// near address 0 wraps to the top.
				l &= 0xFFFFF;
				// Offset 4 points exactly at the cursor, the nibble right after this six-nibble
				// instruction, so it is shown as NOP5.
				result = (c == 0x4) ? "NOP5" : String.format("GOLONG %05X [%05X]", c, l);
				break;

			case 0xd :
				l = fetch_des();
				l |= fetch_des() << 4;
				l |= fetch_des() << 8;
				l |= fetch_des() << 12;
				l |= fetch_des() << 16;
				result = String.format("GOVLNG %05X", l);
				break;

			case 0xe :
				c = fetch_des();
				c |= fetch_des() << 4;
				c |= fetch_des() << 8;
				c |= fetch_des() << 12;
				// Here the target is relative to the end of the instruction, not the offset's
				// start: cursor 0x01006 with offset 0x0010 gives 0x01016.
				l = __d_pc + c;
				l &= 0xFFFFF;
				result = String.format("GOSUBL %05X [%05X]", c, l);
				break;
			case 0xf :
				// Absolute 20-bit address, five nibbles least significant first, so no base or
				// mask is needed.
				l = fetch_des();
				l |= fetch_des() << 4;
				l |= fetch_des() << 8;
				l |= fetch_des() << 12;
				l |= fetch_des() << 16;
				result = String.format("GOSBVL %05X", l);
				break;

			default :	result = "???";
		}

		return result;
	}

	private static String desass_0x90_7X(byte iden)
	{
		String	result;
		byte a;

		// iden is the field-select nibble already read by desass_0x9X; this nibble, read after it,
		// picks the test.
		a = fetch_des();

		switch (a)
		{
			case 0x0 :	result = "?A=B" + desass_fsa(iden); break;
			case 0x1 :	result = "?B=C" + desass_fsa(iden); break;
			case 0x2 :	result = "?A=C" + desass_fsa(iden); break;
			case 0x3 :	result = "?C=D" + desass_fsa(iden); break;
			case 0x4 :	result = "?A#B" + desass_fsa(iden); break;
			case 0x5 :	result = "?B#C" + desass_fsa(iden); break;
			case 0x6 :	result = "?A#C" + desass_fsa(iden); break;
			case 0x7 :	result = "?C#D" + desass_fsa(iden); break;
			case 0x8 :	result = "?A=0" + desass_fsa(iden); break;
			case 0x9 :	result = "?B=0" + desass_fsa(iden); break;
			case 0xa :	result = "?C=0" + desass_fsa(iden); break;
			case 0xb :	result = "?D=0" + desass_fsa(iden); break;
			case 0xc :	result = "?A#0" + desass_fsa(iden); break;
			case 0xd :	result = "?B#0" + desass_fsa(iden); break;
			case 0xe :	result = "?C#0" + desass_fsa(iden); break;
			case 0xf :	result = "?D#0" + desass_fsa(iden); break;

			default :	result = "???";
		}

		return result;
	}

	private static String desass_0x98_FX(byte iden)
	{
		String    result;
		byte a;

		// iden here is 8 to F, and desass_fsb maps it back onto the same field names as 0 to 7.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "?A>B" + desass_fsb(iden); break;
		case 0x1 :	result = "?B>C" + desass_fsb(iden); break;
		case 0x2 :	result = "?C>A" + desass_fsb(iden); break;
		case 0x3 :	result = "?D>C" + desass_fsb(iden); break;
		case 0x4 :	result = "?A<B" + desass_fsb(iden); break;
		case 0x5 :	result = "?B<C" + desass_fsb(iden); break;
		case 0x6 :	result = "?C<A" + desass_fsb(iden); break;
		case 0x7 :	result = "?D<C" + desass_fsb(iden); break;
		case 0x8 :	result = "?A>=B" + desass_fsb(iden); break;
		case 0x9 :	result = "?B>=C" + desass_fsb(iden); break;
		case 0xa :	result = "?C>=A" + desass_fsb(iden); break;
		case 0xb :	result = "?D>=C" + desass_fsb(iden); break;
		case 0xc :	result = "?A<=B" + desass_fsb(iden); break;
		case 0xd :	result = "?B<=C" + desass_fsb(iden); break;
		case 0xe :	result = "?C<=A" + desass_fsb(iden); break;
		case 0xf :	result = "?D<=C" + desass_fsb(iden); break;

		default :	result = "???";
		}

		return result;
	}

	private static String desass_0x9X()
	{
		String result;
		byte b;

		b = fetch_des();

		// The first nibble after 9 is the field select; values 0 to 7 give the equality tests and
		// 8 to F the ordering tests, so nibbles 9 8 4 decode as "?A<B P".
		result = (b < 8) ?
			desass_0x90_7X(b) :
			desass_0x98_FX(b);

	return result;
}

	private static String desass_0xA0_7X(byte b)
	{
		String result;
		byte a;

		a = fetch_des();

		switch (a)
		{
			case 0x0 :	result = "A=A+B" + desass_fsa(b); break;
			case 0x1 :	result = "B=B+C" + desass_fsa(b); break;
			case 0x2 :	result = "C=C+A" + desass_fsa(b); break;
			case 0x3 :	result = "D=D+C" + desass_fsa(b); break;
			case 0x4 :	result = "A=A+A" + desass_fsa(b); break;
			case 0x5 :	result = "B=B+B" + desass_fsa(b); break;
			case 0x6 :	result = "C=C+C" + desass_fsa(b); break;
			case 0x7 :	result = "D=D+D" + desass_fsa(b); break;
			case 0x8 :	result = "B=B+A" + desass_fsa(b); break;
			case 0x9 :	result = "C=C+B" + desass_fsa(b); break;
			case 0xa :	result = "A=A+C" + desass_fsa(b); break;
			case 0xb :	result = "C=C+D" + desass_fsa(b); break;
			case 0xc :	result = "A=A-1" + desass_fsa(b); break;
			case 0xd :	result = "B=B-1" + desass_fsa(b); break;
			case 0xe :	result = "C=C-1" + desass_fsa(b); break;
			case 0xf :	result = "D=D-1" + desass_fsa(b); break;

			default :	result = "???";
		}

		return result;
	}

	private static String desass_0xA8_FX(byte b)
	{
		String    result;
		byte a;

		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "A=0" + desass_fsb(b); break;
		case 0x1 :	result = "B=0" + desass_fsb(b); break;
		case 0x2 :	result = "C=0" + desass_fsb(b); break;
		case 0x3 :	result = "D=0" + desass_fsb(b); break;
		case 0x4 :	result = "A=B" + desass_fsb(b); break;
		case 0x5 :	result = "B=C" + desass_fsb(b); break;
		case 0x6 :	result = "C=A" + desass_fsb(b); break;
		case 0x7 :	result = "D=C" + desass_fsb(b); break;
		case 0x8 :	result = "B=A" + desass_fsb(b); break;
		case 0x9 :	result = "C=B" + desass_fsb(b); break;
		case 0xa :	result = "A=C" + desass_fsb(b); break;
		case 0xb :	result = "C=D" + desass_fsb(b); break;
		case 0xc :	result = "ABEX" + desass_fsb(b); break;
		case 0xd :	result = "BCEX" + desass_fsb(b); break;
		case 0xe :	result = "ACEX" + desass_fsb(b); break;
		case 0xf :	result = "CDEX" + desass_fsb(b); break;

		default :	result = "???";
		}

		return result;
	}

	private static String desass_0xAX()
	{
		String result;
		byte b;

		b = fetch_des();

		// The field nibble splits the group: 0 to 7 give additions and decrements, 8 to F clears,
		// copies and exchanges, each with the field taken from the same nibble.
		result = (b < 8) ?
			desass_0xA0_7X(b) :
			desass_0xA8_FX(b);

		return result;
	}

	private static String desass_0xB0_7X(byte b)
	{
		String result;
		byte a;

		a = fetch_des();

		switch (a)
		{
			case 0x0 :	result = "A=A-B" + desass_fsa(b); break;
			case 0x1 :	result = "B=B-C" + desass_fsa(b); break;
			case 0x2 :	result = "C=C-A" + desass_fsa(b); break;
			case 0x3 :	result = "D=D-C" + desass_fsa(b); break;
			case 0x4 :	result = "A=A+1" + desass_fsa(b); break;
			case 0x5 :	result = "B=B+1" + desass_fsa(b); break;
			case 0x6 :	result = "C=C+1" + desass_fsa(b); break;
			case 0x7 :	result = "D=D+1" + desass_fsa(b); break;
			case 0x8 :	result = "B=B-A" + desass_fsa(b); break;
			case 0x9 :	result = "C=C-B" + desass_fsa(b); break;
			case 0xa :	result = "A=A-C" + desass_fsa(b); break;
			case 0xb :	result = "C=C-D" + desass_fsa(b); break;
			case 0xc :	result = "A=B-A" + desass_fsa(b); break;
			case 0xd :	result = "B=C-B" + desass_fsa(b); break;
			case 0xe :	result = "C=A-C" + desass_fsa(b); break;
			case 0xf :	result = "D=C-D" + desass_fsa(b); break;

		default :	result = "???";
		}

		return result;
	}

	private static String desass_0xB8_FX(byte b)
	{
		String    result;
		byte a;

		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "ASL" + desass_fsb(b); break;
		case 0x1 :	result = "BSL" + desass_fsb(b); break;
		case 0x2 :	result = "CSL" + desass_fsb(b); break;
		case 0x3 :	result = "DSL" + desass_fsb(b); break;
		case 0x4 :	result = "ASR" + desass_fsb(b); break;
		case 0x5 :	result = "BSR" + desass_fsb(b); break;
		case 0x6 :	result = "CSR" + desass_fsb(b); break;
		case 0x7 :	result = "DSR" + desass_fsb(b); break;
		case 0x8 :	result = "A=-A" + desass_fsb(b); break;
		case 0x9 :	result = "B=-B" + desass_fsb(b); break;
		case 0xa :	result = "C=-C" + desass_fsb(b); break;
		case 0xb :	result = "D=-D" + desass_fsb(b); break;
		case 0xc :	result = "A=-A-1" + desass_fsb(b); break;
		case 0xd :	result = "B=-B-1" + desass_fsb(b); break;
		case 0xe :	result = "C=-C-1" + desass_fsb(b); break;
		case 0xf :	result = "D=-D-1" + desass_fsb(b); break;

		default :	result = "???";
		}

		return result;
	}

	private static String desass_0xBX()
	{
		String result;
		byte b;

		b = fetch_des();

		// As with group A: 0 to 7 give subtractions and increments, 8 to F shifts and negations,
		// with the field from the same nibble.
		result = (b < 8) ?
			desass_0xB0_7X(b) :
			desass_0xB8_FX(b);

		return result;
	}


	private static String desass_0xCX()
	{
		String    result;
		byte a;

		// Same operations as desass_0xA0_7X, but the field is fixed to A, so one nibble less is
		// read.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "A=A+B A"; break;
		case 0x1 :	result = "B=B+C A"; break;
		case 0x2 :	result = "C=C+A A"; break;
		case 0x3 :	result = "D=D+C A"; break;
		case 0x4 :	result = "A=A+A A"; break;
		case 0x5 :	result = "B=B+B A"; break;
		case 0x6 :	result = "C=C+C A"; break;
		case 0x7 :	result = "D=D+D A"; break;
		case 0x8 :	result = "B=B+A A"; break;
		case 0x9 :	result = "C=C+B A"; break;
		case 0xa :	result = "A=A+C A"; break;
		case 0xb :	result = "C=C+D A"; break;
		case 0xc :	result = "A=A-1 A"; break;
		case 0xd :	result = "B=B-1 A"; break;
		case 0xe :	result = "C=C-1 A"; break;
		case 0xf :	result = "D=D-1 A"; break;

		default :	result = "???";
		}

		return result;
	}


	private static String desass_0xDX()
	{
		String    result;
		byte a;

		// Same operations as desass_0xA8_FX with the field fixed to A.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "A=0 A"; break;
		case 0x1 :	result = "B=0 A"; break;
		case 0x2 :	result = "C=0 A"; break;
		case 0x3 :	result = "D=0 A"; break;
		case 0x4 :	result = "A=B A"; break;
		case 0x5 :	result = "B=C A"; break;
		case 0x6 :	result = "C=A A"; break;
		case 0x7 :	result = "D=C A"; break;
		case 0x8 :	result = "B=A A"; break;
		case 0x9 :	result = "C=B A"; break;
		case 0xa :	result = "A=C A"; break;
		case 0xb :	result = "C=D A"; break;
		case 0xc :	result = "ABEX A"; break;
		case 0xd :	result = "BCEX A"; break;
		case 0xe :	result = "ACEX A"; break;
		case 0xf :	result = "CDEX A"; break;

		default :	result = "???";
		}

		return result;
	}


	private static String desass_0xEX()
	{
		String result;
		int a;

		// Same operations as desass_0xB0_7X with the field fixed to A.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "A=A-B A"; break;
		case 0x1 :	result = "B=B-C A"; break;
		case 0x2 :	result = "C=C-A A"; break;
		case 0x3 :	result = "D=D-C A"; break;
		case 0x4 :	result = "A=A+1 A"; break;
		case 0x5 :	result = "B=B+1 A"; break;
		case 0x6 :	result = "C=C+1 A"; break;
		case 0x7 :	result = "D=D+1 A"; break;
		case 0x8 :	result = "B=B-A A"; break;
		case 0x9 :	result = "C=C-B A"; break;
		case 0xa :	result = "A=A-C A"; break;
		case 0xb :	result = "C=C-D A"; break;
		case 0xc :	result = "A=B-A A"; break;
		case 0xd :	result = "B=C-B A"; break;
		case 0xe :	result = "C=A-C A"; break;
		case 0xf :	result = "D=C-D A"; break;

		default :	result = "???";
		}

		return result;
	}


	private static String desass_0xFX()
	{
		String result;
		int a;

		// Same operations as desass_0xB8_FX with the field fixed to A.
		a = fetch_des();

		switch (a)
		{
		case 0x0 :	result = "ASL A"; break;
		case 0x1 :	result = "BSL A"; break;
		case 0x2 :	result = "CSL A"; break;
		case 0x3 :	result = "DSL A"; break;
		case 0x4 :	result = "ASR A"; break;
		case 0x5 :	result = "BSR A"; break;
		case 0x6 :	result = "CSR A"; break;
		case 0x7 :	result = "DSR A"; break;
		case 0x8 :	result = "A=-A A"; break;
		case 0x9 :	result = "B=-B A"; break;
		case 0xa :	result = "C=-C A"; break;
		case 0xb :	result = "D=-D A"; break;
		case 0xc :	result = "A=-A-1 A"; break;
		case 0xd :	result = "B=-B-1 A"; break;
		case 0xe :	result = "C=-C-1 A"; break;
		case 0xf :	result = "D=-D-1 A"; break;

		default :	result = "???";
		}

		return result;
	}


	/**
	 * Returns only the mnemonic; on return __d_pc holds the address just past the instruction,
	 * which debug_desass relies on.
	 */
	public static String desass(int pc)
	{
		String result;
		byte a;
		byte b;

		int c, d;
		__d_pc = pc;
		a = fetch_des();

		switch (a)
		{
			case 0x0 :	result = desass_0x0X();	break;
			case 0x1 :	result = desass_0x1X();	break;
			case 0x2 :
				b = fetch_des();
				// The P value is printed in decimal, 0 to 15.
				result = String.format("P= %d", b);
				break;
			case 0x3 :
				result = "";
				// Count nibble plus one gives 1 to 16 digits, which fits a byte; a is reused to
				// keep the count for the label because the loop counts b down to zero. Opcode 3,
				// count 2, then nibbles 1 2 3 give "LC(3) #321".
				b = (byte) (fetch_des()+1);
				a = b;
				for (; b > 0; --b)
					result = __hex[fetch_des()] + result;
				result = String.format("LC(%d) #%s", a, result);
				break;

		case 0x4 :
			b = fetch_des();
			// The two offset nibbles, low first, are combined and cast to byte so bit 7 becomes
			// the sign: nibbles 0 then F give 0xF0, that is -16.
			b = (byte)((fetch_des() << 4) | b);
			// The target is relative to the offset's first nibble, two behind the cursor: opcode 4
			// at 0x01000 puts the offset at 0x01001, so offset 0x10 jumps to 0x01011.
			c = __d_pc - 2 + b;
			c &= 0xfffff;
			// Offset 0 means return, and offset 2 lands just past this three-nibble instruction,
			// so it is shown as NOP3.
			result = (b == 0x0) ? "RTNC" :
				(b == 0x2) ? "NOP3" :
				String.format("GOC %05X [%05X]", b, c);
			break;
		case 0x5 :
			b = fetch_des();
			b = (byte)((fetch_des() << 4) | b);
			c = __d_pc - 2 + b;
			c &= 0xfffff;
			// GONC has no NOP form; only offset 0 is special.
			result = (b == 0x0) ? "RTNNC" :
				String.format("GONC %05X [%05X]", b, c);
			break;

		case 0x6 :
			c = fetch_des();
			c |= fetch_des() << 4;
			c |= fetch_des() << 8;
			// Twelve-bit offset sign-extended by hand: 0xFFE becomes -2 and 0x7FF stays 2047.
			if (c >= 0x800)
				c-= 0x1000;
			// Based on the first offset nibble, three behind the cursor: opcode 6 at 0x02000 with
			// offset 0x010 targets 0x02011.
			d = __d_pc - 3 + c;
			d &= 0xfffff;
			result = String.format("GOTO %05X [%05X]", c, d);
			break;
		case 0x7 :
			c = fetch_des();
			c |= fetch_des() << 4;
			c |= fetch_des() << 8;
			if (c >= 0x800)
				c-= 0x1000;
			// GOSUB counts from the end of the instruction instead, so the same example targets
			// 0x02014.
			d = __d_pc + c;
			d &= 0xfffff;
			result = String.format("GOSUB %05X [%05X]", c, d);
			break;
		case 0x8 :	result = desass_0x8X();	break;
		case 0x9 :	result = desass_0x9X();	break;
		case 0xa :	result = desass_0xAX();	break;
		case 0xb :	result = desass_0xBX();	break;
		case 0xc :	result = desass_0xCX();	break;
		case 0xd :	result = desass_0xDX();	break;
		case 0xe :	result = desass_0xEX();	break;
		case 0xf :	result = desass_0xFX();	break;

		default :	result = "???";
	}

	return result;
}
	/**
	 * Builds a 16-digit string from a nibble array, reading index 15 first so the highest nibble
	 * is leftmost; the array needs at least 16 entries, each 0 to 15.
	 */
	private static String __reg(byte[] r)
	{
		String s = new String();
		for (int i = 15; i >= 0; --i)
			s += __hex[r[i]];
		return s;
	}
	public static String debug_desass(int pc)
	{
		// Decoding first leaves __d_pc just past the instruction, so its distance from pc is the
		// instruction length in nibbles.
		String a = desass(pc);
		int l = __d_pc - pc;
		String c = "";
		int ad = pc;
		// Rereads the same nibbles straight from memory to show their raw hex digits in address
		// order.
		while (l > 0)
		{
			c += __hex[Saturn.read(ad++)];
			--l;
		}
		// Example: at 0x00100 with nibbles 2 and 5 the line reads "00100 25 P= 5".
		return String.format("%05X %s %s", pc, c, a);
	}


	public Debug(Context context)
	{
		super (context);

		// Keeps the view out of the focus chain so it does not take keyboard or directional focus.
		setFocusable(false);
	}


}
