package o2s.emul.hp48g;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native machine through Saturn as the app calls it. Each test gives the CPU a short program
 * of its own as 48grom, in hex nibbles, and reads the CPU back from its saved state: lines 0-3
 * A B C D (nibble 0 first), line 9 "D0 D1 PC P carry dec HST ST IN OUT ..." and line 10 the
 * return stack. Each program ends in 6FFF, a GOTO to itself.
 */
@RunWith(RobolectricTestRunner.class)
public class SaturnTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	String[] s;

	@Before
	public void machine() throws Exception {
		Class.forName(HP48GActivity.class.getName());   // loads saturn-jni
		Util.__dataDir = dir.getRoot().getPath();
	}

	@After
	public void keysUp() {
		for (short r = 0; r < 9; r++) Saturn.setKbdNand(r, (short)0xFFFF);
		Saturn.scanKbd();
	}

	void load(String program) throws Exception {
		StandIn.write(dir.getRoot(), program.replace(" ", ""));
		Saturn.initBus();
		Saturn.cpuInit(false);
	}

	boolean slice(int cycles, boolean sleep) {
		boolean r = Saturn.runInnerJni(cycles, sleep);
		s = Saturn.saveStateBuffCpu(true).split("\n");
		return r;
	}

	void run(String program) throws Exception {
		load(program);
		slice(20000, false);
	}

	long reg(int line, int nibbles) {
		return Long.parseUnsignedLong(new StringBuilder(s[line].substring(0, nibbles)).reverse().toString(), 16);
	}

	int cpu(int k) {
		return Integer.parseInt(s[9].split(" ")[k]);
	}

	static final int PC = 2, P = 3, CARRY = 4, DEC = 5, HST = 6, ST = 7, ININT = 12;

	@Test
	public void fieldArithmeticInHexAndDecWithCarry() throws Exception {
		run("3499999 DA CA D8"      // LC(5) #99999, A=C A, A=A+C A (HEX), B=A A
				+ " 05 DA CA"       // SETDEC, A=C A, A=A+C A
				+ " 22 AF2 B06 A1E" // P= 2, C=0 W, C=C+1 P, C=C-1 WP
				+ " D3 CF 6FFF");   // D=0 A, D=D-1 A
		assertEquals(0x33332, reg(1, 5));
		assertEquals(0x99998, reg(0, 5));
		assertEquals(0x99, reg(2, 16));
		assertEquals(0x99999, reg(3, 5));
		assertEquals(1, cpu(CARRY));
		assertEquals(1, cpu(DEC));
	}

	@Test
	public void shiftsAndTheStickyBit() throws Exception {
		run("3454321 DA F0"   // LC(5) #12345, A=C A, ASL A
				+ " D5 F5"    // B=C A, BSR A: a 5 goes out
				+ " 81E 810"  // CSRB, ASLC
				+ " 6FFF");
		assertEquals(0x234500, reg(0, 16));
		assertEquals(0x01234, reg(1, 16));
		assertEquals(0x091A2, reg(2, 16));
		assertEquals(2, cpu(HST) & 2);
	}

	@Test
	public void comparesAndTheJumpsTheyTake() throws Exception {
		run("3450000 DA 3430000" // LC(5) #00005, A=C A, LC(5) #00003
				+ " 8B250 855"   // ?C>A A: false, so ST=1 5 runs
				+ " 8B650 856"   // ?C<A A: true, jumps over ST=1 6
				+ " 510 450 857" // GONC not taken, GOC over ST=1 7
				+ " 8C7000 858"  // GOLONG over ST=1 8
				+ " 6FFF");
		assertEquals(1 << 5, cpu(ST));
		assertEquals(1, cpu(CARRY));
	}

	@Test
	public void gosubRtnAndTheReturnStack() throws Exception {
		StringBuilder p = new StringBuilder("7A50 859");   // GOSUB 0005E, then ST=1 9
		for (int i = 1; i <= 9; i++) p.append(" 34").append(i).append("0000 06"); // LC(5) #i, RSTK=C
		p.append(" 07 6FFF 85A 02");                       // C=RSTK; at 0005E: ST=1 10, RTNSC
		run(p.toString());
		assertEquals((1 << 9) | (1 << 10), cpu(ST));
		assertEquals(1, cpu(CARRY));
		assertEquals(9, reg(2, 5));
		assertEquals("7 2 3 4 5 6 7 8 9", s[10]);  // eight levels: the first push fell off
	}

	@Test
	public void dat0AndDat1MovesAndTheCrcOfWhatIsRead() throws Exception {
		Saturn.setCrc((short)0);
		run("1B00008 1F50008"             // D0=(5) #80000, D1=(5) #80005
				+ " 3F0123456789ABCDEF"   // LC(16) #FEDCBA9876543210
				+ " 1547 15F5 14A 16F"    // DAT0=C W, C=DAT1 6, A=DAT0 B, D0=D0+ 16
				+ " 6FFF");
		assertEquals(3, Saturn.read(0x80003));
		assertEquals(0xA98765, reg(2, 6));
		assertEquals(0x10, reg(0, 2));
		assertEquals(0x80010, Integer.parseInt(s[9].split(" ")[0]));
		int crc = 0;
		for (int n : new int[] { 5, 6, 7, 8, 9, 10, 0, 1 }) crc = ((crc >> 4) & 0xfff) ^ (((crc ^ n) & 0xf) * 0x1081);
		assertEquals(crc, Saturn.getCrc(false) & 0xFFFF);
	}

	@Test
	public void pAndSt() throws Exception {
		run("853 85B 09 DA 08"    // ST=1 3, ST=1 11, C=ST, A=C A, CLRST
				+ " 25 31AB 809"  // P= 5, LC(2) #BA, C+P+1
				+ " 80D6 0D"      // P=C 6, P=P-1
				+ " 6FFF");
		assertEquals(0x808, reg(0, 5));
		assertEquals(0xBA0080E, reg(2, 7));
		assertEquals(10, cpu(P));
		assertEquals(0, cpu(ST));
	}

	@Test
	public void inAndOutAgainstTheKeyMatrix() throws Exception {
		Saturn.setKbdOr((short)4, (short)0x10);
		run("32010 801 802"     // LC(3) #010, OUT=C, A=IN: row 4
				+ " 32800 801 803" // LC(3) #008, OUT=C, C=IN: row 3
				+ " 6FFF");
		assertEquals(0x10, reg(0, 4));
		assertEquals(0, reg(2, 4));
	}

	@Test
	public void ioCallbacksInRisingOrderAndOverlappingChips() throws Exception {
		run("1B02100 3403218 144"     // D0=(5) #00120, LC(5) #81230, DAT0=C A: the screen start
				+ " 1B000E7 306 15C0" // D0=(5) #7E000, LC(1) #6, DAT0=C 1
				+ " 6FFF");
		assertEquals(0x81230, Lcd.__startScreen);
		assertEquals(6, Saturn.readNib13((byte)2, 0) & 0xF);   // slot 2 wins over slot 1
		assertEquals(0, Saturn.readNib13((byte)1, 0) & 0xF);
	}

	@Test
	public void configAndCIdAlongTheDaisyChain() throws Exception {
		run("80A 806 D5"                      // RESET, C=ID, B=C A: the I/O chip
				+ " 3400200 805 806 D7"       // LC(5) #00200, CONFIG, C=ID, D=C A: then the RAM
				+ " 1B02200 3400508 144"      // D0=(5) #00220, LC(5) #80500, DAT0=C A
				+ " 6FFF");
		assertEquals(0xFFF19, reg(1, 5));
		assertEquals(0xF0003, reg(3, 5));
		assertEquals(0x80500, Lcd.__startScreen);  // the I/O registers now answer at 0x00200
	}

	@Test
	public void shutdnWokenByAKey() throws Exception {
		load("32FF1 801 807 85F 6FFF");   // LC(3) #1FF, OUT=C, SHUTDN, ST=1 15
		assertTrue(slice(20000, false));
		assertTrue(slice(20000, true));
		assertEquals(0, cpu(ST));
		Saturn.setKbdOr((short)2, (short)0x04);
		Saturn.scanKbd();
		assertFalse(slice(20000, true));
		assertEquals(1 << 15, cpu(ST));
	}

	@Test
	public void shutdnWokenByTimer2() throws Exception {
		load("1BF2100 305 15C0"           // D0=(5) #0012F, LC(1) #5, DAT0=C 1: TIMER2CTL WAKE RUN
				+ " 1B83100 370100000015C7" // D0=(5) #00138, LC(8) #00000010, DAT0=C 8: TIMER2
				+ " 807 85F 6FFF");         // SHUTDN, ST=1 15
		assertFalse(slice(100000, false));
		assertEquals(1 << 15, cpu(ST));
		assertEquals(8 | 5, Saturn.getTimer2ctl());
	}

	@Test
	public void aKeyInterruptAndRti() throws Exception {
		load("6310 8C4000 420 20"         // GOTO 00014, filler up to 0000F
				+ " 85E 0F"               // 0000F: ST=1 14, RTI
				+ " 8080 32FF1 801 6FFF"); // 00014: INTON, LC(3) #1FF, OUT=C
		slice(20000, false);
		assertEquals(0, cpu(ST));
		Saturn.setKbdOr((short)1, (short)0x02);
		Saturn.scanKbd();
		assertTrue(Saturn.getintk());
		slice(20000, false);
		assertEquals(1 << 14, cpu(ST));
		assertEquals(0x20, cpu(PC));
		assertEquals(0, cpu(ININT));
		assertTrue(s[10].startsWith("0 "));
	}

	@Test
	public void timersKeepTheCalculatorsTimeWhateverTheSpeed() throws Exception {
		load("6FFF");
		for (int cycles : new int[] { 419430, 2936013 }) {
			Saturn.setTimer2ctl((byte)1);
			Saturn.setTimer2hp(100000);
			Saturn.setTimer2cycles(0);
			Saturn.setTimer1hp((byte)10);
			for (int i = 0; i < 5; i++) Saturn.runInnerJni(cycles, false);
			assertEquals(100000 - 4096, Saturn.getTimer2hp());   // 8192 Hz for half a second
			assertEquals(10 - 8, Saturn.getTimer1hp());           // 16 Hz
		}
	}

	@Test
	public void stateRoundTripAndAMissingLineRefused() throws Exception {
		run("3499999 DA 05 CA 7A50 6FFF");
		String saved = Saturn.saveStateBuffCpu(true);
		Saturn.cpuInit(false);
		assertTrue(Saturn.loadStateBuffCpu(new BufferedReader(new StringReader(saved))));
		assertEquals(saved, Saturn.saveStateBuffCpu(true));
		Saturn.cpuInit(false);
		String fresh = Saturn.saveStateBuffCpu(true);
		String cut = saved.substring(0, saved.lastIndexOf('\n', saved.length() - 2) + 1);
		assertFalse(Saturn.loadStateBuffCpu(new BufferedReader(new StringReader(cut))));
		assertEquals(fresh, Saturn.saveStateBuffCpu(true));
	}
}
