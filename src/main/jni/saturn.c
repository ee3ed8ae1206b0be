/*
 * libsaturn-jni: the Saturn CPU and the machine around it (the chip table on the memory bus, the
 * I/O window with its timers, the key matrix, the display ranges and the CPU state), for the Java
 * classes Saturn and HP48GActivity. What each native does is read from its Java callers.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_o2s_emul_hp48g_Saturn_##name
#define MASK 0xFFFFF
typedef unsigned char u8;
typedef unsigned int u32;

/* Java side: the callbacks and fields that nativeInit looks up */
static JavaVM *jvm;
static jclass cSaturn, cKey, cUtil;
static jmethodID mIoRead, mIoWrite, mScreenWrite, mMenuWrite, mFeedback, mReleaseOn;
static jfieldID fDataDir, fKeyDown, fPortrait;

static JNIEnv *env_now(void) {
	JNIEnv *e;
	(*jvm)->GetEnv(jvm, (void **)&e, JNI_VERSION_1_6);
	return e;
}

/* A Java exception in a callback is reported and cleared, so the CPU goes on. */
static void settle(JNIEnv *e) {
	if ((*e)->ExceptionCheck(e)) (*e)->ExceptionDescribe(e);
}

static void call_void(jclass c, jmethodID m) {
	JNIEnv *e = env_now();
	(*e)->CallStaticVoidMethod(e, c, m);
	settle(e);
}

/* CPU */
typedef struct {
	u8 r[4][16];          /* A B C D, nibble 0 lowest */
	u8 rr[5][16];         /* R0..R4 */
	u32 d[2];             /* D0 D1 */
	u32 pc, rstk[8];
	int p, rsp, carry, dec, hst, st;
	int in, out, inte, intp, inint, intk;
} Cpu;
static Cpu cpu;
enum { A, B, C, D };
static volatile int shutdn, kill_req, wake_req;
static long long dcycles, slices;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Keyboard: rows 0..8 are OUT bits, their bits the IN bits; the ON key is 0x8000 */
static volatile int rows[9], on_touched, on_auto;

/* Timers, in 8192 Hz ticks of the calculator's time */
static int t1, t1ctl, t2ctl;
static u32 t2;
static long long t8k;

/* Memory: the chip table */
typedef struct {
	int kind, adr, start, end, config, cfg, sized;
	char route[64];
	u8 *data;
} Chip;
static Chip chip[8];
static const int chain[5] = { 5, 4, 3, 2, 1 };
static signed char page[0x1000];   /* winning chip of each 0x100-nibble page, -2 unknown */
static int da19, crc;
static u32 vid[4];                  /* screen start, size, menu start, size */

static void flush(void) { memset(page, -2, sizeof page); }

static Chip *find(u32 a, u32 *off) {
	int n = page[a >> 8];
	if (n == -2) {
		for (n = 7; n >= 0; n--) {
			Chip *c = &chip[n];
			if (c->kind >= 0 && c->end > 0 && (c->cfg || !c->config) && a - c->adr < (u32)c->start) break;
		}
		page[a >> 8] = n;
	}
	if (n < 0) return NULL;
	if (chip[n].kind == 0 && !da19) a &= 0x7FFFF;
	*off = (a - chip[n].adr) % chip[n].end;
	return &chip[n];
}

static int io_read(u32 off) {
	if (off >= 0x40) return 0;
	if (off == 0x2E) return t1ctl;
	if (off == 0x2F) return t2ctl;
	if (off == 0x37) return t1;
	if (off >= 0x38) return (t2 >> (4 * (off - 0x38))) & 15;
	JNIEnv *e = env_now();
	int v = (*e)->CallStaticByteMethod(e, cSaturn, mIoRead, (jint)off, (jint)cpu.pc, (jint)dcycles);
	settle(e);
	return v & 15;
}

static void io_write(u32 off, int n) {
	if (off >= 0x40) return;
	if (off == 0x2E) t1ctl = n;
	else if (off == 0x2F) t2ctl = n;
	else if (off == 0x37) t1 = n;
	else if (off >= 0x38) t2 = (t2 & ~(15u << (4 * (off - 0x38)))) | (u32)n << (4 * (off - 0x38));
	else {
		JNIEnv *e = env_now();
		(*e)->CallStaticVoidMethod(e, cSaturn, mIoWrite, (jint)off, (jbyte)n, (jint)cpu.pc, (jint)dcycles);
		settle(e);
	}
}

static int bus_read(u32 a) {
	u32 off;
	Chip *c = find(a & MASK, &off);
	if (!c) return 0;
	return c->kind == 2 ? io_read(off) : c->data[off];
}

static void video(jmethodID m, u32 a, int n) {
	JNIEnv *e = env_now();
	(*e)->CallStaticVoidMethod(e, cSaturn, m, (jint)a, (jbyte)n);
	settle(e);
}

static void bus_write(u32 a, int n) {
	u32 off;
	Chip *c = find(a &= MASK, &off);
	if (!c || c->kind == 0) return;
	if (c->kind == 2) { io_write(off, n & 15); return; }
	if (c->data[off] == (n & 15)) return;   /* the display already shows it */
	c->data[off] = n & 15;
	if (a - vid[0] < vid[1]) video(mScreenWrite, a, n & 15);
	if (a - vid[2] < vid[3]) video(mMenuWrite, a, n & 15);
}

/* A data read by the CPU: it goes through the CRC. */
static int mem_read(u32 a) {
	int n = bus_read(a);
	crc = ((crc >> 4) & 0xfff) ^ (((crc ^ n) & 0xf) * 0x1081);
	return n;
}

static u32 nibs(u32 a, int n) {
	u32 v = 0;
	for (int i = 0; i < n; i++) v |= (u32)bus_read(a + i) << (4 * i);
	return v;
}

/* CONFIG, UNCNFG, C=ID and RESET along the daisy chain */
static Chip *unconfigured(void) {
	for (int i = 0; i < 5; i++) {
		Chip *c = &chip[chain[i]];
		if (c->kind >= 0 && c->config && !c->cfg) return c;
	}
	return NULL;
}

static void config(u32 v) {
	Chip *c = unconfigured();
	if (!c) return;
	if (c->kind != 2 && !c->sized) {
		c->start = 0x100000 - (v & 0xFFF00);
		c->sized = 1;
	} else {
		c->adr = v & 0xFFF00 & (0x100000 - c->start);
		c->cfg = 1;
	}
	flush();
}

static void unconfig(u32 v) {
	for (int i = 0; i < 5; i++) {
		Chip *c = &chip[chain[i]];
		if (c->kind >= 0 && c->cfg && v - c->adr < (u32)c->start) {
			c->cfg = c->sized = 0;
			break;
		}
	}
	flush();
}

static u32 chip_id(void) {
	Chip *c = unconfigured();
	return c ? (((0x100000 - c->start) & 0xFFF00) | c->config) & MASK : 0;
}

/* Keyboard */
static int kbd_in(void) {
	int v = on_touched ? 0x8000 : 0;
	for (int r = 0; r < 9; r++)
		if (cpu.out >> r & 1) v |= rows[r];
	return v & 0xFFFF;
}

/* Registers and fields */
static void field(int f, int *s, int *e) {
	static const u8 fs[8][2] = { {0, 0}, {0, 0}, {2, 2}, {0, 2}, {15, 15}, {3, 14}, {0, 1}, {0, 15} };
	if (f > 7) { *s = 0; *e = 4; return; }
	*s = fs[f][0];
	*e = fs[f][1];
	if (f == 0) *s = *e = cpu.p;
	if (f == 1) *e = cpu.p;
}

static u32 get(const u8 *r, int n) {
	u32 v = 0;
	for (int i = 0; i < n; i++) v |= (u32)r[i] << (4 * i);
	return v;
}

static void set(u8 *r, int n, u32 v) {
	for (int i = 0; i < n; i++, v >>= 4) r[i] = v & 15;
}

static void add(u8 *d, const u8 *a, const u8 *b, int s, int e, int base) {
	int c = 0;
	for (int i = s; i <= e; i++) {
		int t = a[i] + b[i] + c;
		c = t >= base;
		d[i] = (c ? t - base : t) & 15;
	}
	cpu.carry = c;
}

static void sub(u8 *d, const u8 *a, const u8 *b, int s, int e, int base) {
	int c = 0;
	for (int i = s; i <= e; i++) {
		int t = a[i] - b[i] - c;
		c = t < 0;
		d[i] = (c ? t + base : t) & 15;
	}
	cpu.carry = c;
}

/* d = d + k or d - k, k a constant at the field's first nibble */
static void addk(u8 *d, int k, int s, int e, int base, int minus) {
	u8 K[16] = { 0 };
	K[s] = k;
	if (minus) sub(d, d, K, s, e, base);
	else add(d, d, K, s, e, base);
}

static int cmp(const u8 *a, const u8 *b, int s, int e) {
	for (int i = e; i >= s; i--)
		if (a[i] != b[i]) return a[i] > b[i] ? 1 : -1;
	return 0;
}

static void sl(u8 *d, int s, int e) {
	memmove(d + s + 1, d + s, e - s);
	d[s] = 0;
}

static void sr(u8 *d, int s, int e) {
	if (d[s]) cpu.hst |= 2;
	memmove(d + s, d + s + 1, e - s);
	d[e] = 0;
}

static void srb(u8 *d, int s, int e) {
	if (d[s] & 1) cpu.hst |= 2;
	for (int i = s; i <= e; i++) d[i] = (d[i] >> 1) | (i < e ? (d[i + 1] & 1) << 3 : 0);
}

/* The register pairs of the opcode tables: 0-3 and 8-B */
static const u8 P1[4][2] = { {A, B}, {B, C}, {C, A}, {D, C} };
static const u8 P2[4][2] = { {B, A}, {C, B}, {A, C}, {C, D} };

static void op_add(int x, int s, int e) {   /* A=A+B ... D=D-1 */
	int base = cpu.dec ? 10 : 16;
	u8 (*R)[16] = cpu.r;
	if (x < 4) add(R[P1[x][0]], R[P1[x][0]], R[P1[x][1]], s, e, base);
	else if (x < 8) add(R[x - 4], R[x - 4], R[x - 4], s, e, base);
	else if (x < 12) add(R[P2[x - 8][0]], R[P2[x - 8][0]], R[P2[x - 8][1]], s, e, base);
	else addk(R[x - 12], 1, s, e, base, 1);
}

static void op_sub(int x, int s, int e) {   /* A=A-B ... D=C-D */
	int base = cpu.dec ? 10 : 16;
	u8 (*R)[16] = cpu.r;
	if (x < 4) sub(R[P1[x][0]], R[P1[x][0]], R[P1[x][1]], s, e, base);
	else if (x < 8) addk(R[x - 4], 1, s, e, base, 0);
	else if (x < 12) sub(R[P2[x - 8][0]], R[P2[x - 8][0]], R[P2[x - 8][1]], s, e, base);
	else sub(R[P1[x - 12][0]], R[P1[x - 12][1]], R[P1[x - 12][0]], s, e, base);
}

static void op_copy(int x, int s, int e) {  /* A=0 ... CDEX */
	u8 (*R)[16] = cpu.r, t[16];
	int n = e - s + 1;
	if (x < 4) memset(R[x] + s, 0, n);
	else if (x < 8) memcpy(R[P1[x - 4][0]] + s, R[P1[x - 4][1]] + s, n);
	else if (x < 12) memcpy(R[P2[x - 8][0]] + s, R[P2[x - 8][1]] + s, n);
	else {
		u8 *a = R[P1[x - 12][0]] + s, *b = R[P1[x - 12][1]] + s;
		memcpy(t, a, n);
		memcpy(a, b, n);
		memcpy(b, t, n);
	}
}

static void op_shift(int x, int s, int e) { /* ASL ... D=-D-1 */
	u8 *r = cpu.r[x & 3], z[16] = { 0 };
	int base = cpu.dec ? 10 : 16;
	if (x < 4) sl(r, s, e);
	else if (x < 8) sr(r, s, e);
	else if (x < 12) sub(r, z, r, s, e, base);
	else {
		for (int i = s; i <= e; i++) r[i] = (base - 1 - r[i]) & 15;
		cpu.carry = 0;
	}
}

static int op_eq(int x, int s, int e) {     /* ?A=B ... ?D#0 */
	u8 (*R)[16] = cpu.r, z[16] = { 0 };
	if (x < 8) return (cmp(R[P1[x & 3][0]], R[P1[x & 3][1]], s, e) == 0) == (x < 4);
	return (cmp(R[x & 3], z, s, e) == 0) == (x < 12);
}

static int op_cmp(int x, int s, int e) {    /* ?A>B ?A<B ?A>=B ?A<=B */
	int c = cmp(cpu.r[P1[x & 3][0]], cpu.r[P1[x & 3][1]], s, e);
	switch (x >> 2) {
	case 0: return c > 0;
	case 1: return c < 0;
	case 2: return c >= 0;
	default: return c <= 0;
	}
}

static void push(u32 a) {
	if (cpu.rsp == 8) {
		memmove(cpu.rstk, cpu.rstk + 1, 7 * sizeof(u32));
		cpu.rsp = 7;
	}
	cpu.rstk[cpu.rsp++] = a & MASK;
}

static u32 pop(void) { return cpu.rsp ? cpu.rstk[--cpu.rsp] : 0; }

/* A test: carry = t; the 2-nibble offset at 'at' jumps, or returns when it is 0. */
static void test(int t, u32 at) {
	cpu.carry = t;
	if (!t) { cpu.pc = at + 2; return; }
	int off = (signed char)nibs(at, 2);
	cpu.pc = off ? (at + off) & MASK : pop();
}

static void dat(int x, int s, int e) {      /* DAT0=A ... C=DAT1: bit 0 D1, bit 1 read, bit 2 C */
	u8 *r = cpu.r[x & 4 ? C : A];
	u32 a = cpu.d[x & 1];
	for (int i = s; i <= e; i++, a++)
		if (x & 2) r[i] = mem_read(a);
		else bus_write(a, r[i]);
}

static void dadd(int i, int n) {            /* D0=D0+ n, D0=D0- n with carry */
	int v = (int)cpu.d[i] + n;
	cpu.carry = v < 0 || v > MASK;
	cpu.d[i] = v & MASK;
}

static void dload(int i, u32 at, int n) {   /* D0=(n) */
	u32 m = (1u << (4 * n)) - 1;
	cpu.d[i] = ((cpu.d[i] & ~m) | nibs(at, n)) & MASK;
}

static int rnum(int r) { r &= 7; return r > 4 ? r - 4 : r; }

static void read_in(u8 *r) {
	int v = kbd_in();
	cpu.in = v;
	set(r, 4, v);
	if (v) call_void(cKey, mFeedback);
	if ((v & 0x8000) && on_auto) {
		on_auto = 0;
		call_void(cKey, mReleaseOn);
	}
}

static int wake_now(void) { return kbd_in() != 0 || cpu.intp; }

/* Executes one instruction and answers its cycles. */
static int exec(void) {
	u32 pc = cpu.pc, v;
	int a = bus_read(pc), b = bus_read(pc + 1), c = bus_read(pc + 2), s, e, t;
	u8 (*R)[16] = cpu.r, tmp[16];
	int cyc = 6;
#define N(i) bus_read(pc + (i))
	switch (a) {
	case 0:
		cpu.pc = pc + 2;
		switch (b) {
		case 0: cpu.hst |= 1; cpu.pc = pop(); break;
		case 1: cpu.pc = pop(); break;
		case 2: cpu.carry = 1; cpu.pc = pop(); break;
		case 3: cpu.carry = 0; cpu.pc = pop(); break;
		case 4: cpu.dec = 0; break;
		case 5: cpu.dec = 1; break;
		case 6: push(get(R[C], 5)); break;
		case 7: set(R[C], 5, pop()); break;
		case 8: cpu.st &= 0xF000; break;
		case 9: set(R[C], 3, cpu.st & 0xFFF); break;
		case 10: cpu.st = (cpu.st & 0xF000) | get(R[C], 3); break;
		case 11: v = get(R[C], 3); set(R[C], 3, cpu.st & 0xFFF); cpu.st = (cpu.st & 0xF000) | v; break;
		case 12: cpu.carry = cpu.p == 15; cpu.p = (cpu.p + 1) & 15; break;
		case 13: cpu.carry = cpu.p == 0; cpu.p = (cpu.p - 1) & 15; break;
		case 14:                                        /* A=A&B fs ... C=C!D fs */
			field(c, &s, &e);
			t = N(3);
			{
				const u8 *pr = (t & 4) ? P2[t & 3] : P1[t & 3];
				for (int i = s; i <= e; i++)
					R[pr[0]][i] = (t & 8) ? R[pr[0]][i] | R[pr[1]][i] : R[pr[0]][i] & R[pr[1]][i];
			}
			cpu.pc = pc + 4;
			break;
		case 15: cpu.inint = 0; cpu.intk = 0; cpu.pc = pop(); break;
		}
		break;
	case 1:
		cpu.pc = pc + 3;
		switch (b) {
		case 0: memcpy(cpu.rr[rnum(c)], R[c & 8 ? C : A], 16); break;
		case 1: memcpy(R[c & 8 ? C : A], cpu.rr[rnum(c)], 16); break;
		case 2:
			memcpy(tmp, cpu.rr[rnum(c)], 16);
			memcpy(cpu.rr[rnum(c)], R[c & 8 ? C : A], 16);
			memcpy(R[c & 8 ? C : A], tmp, 16);
			break;
		case 3: {                                       /* D0=A ... CD1XS */
			int n = c & 8 ? 4 : 5, i = c & 1;
			u8 *r = R[c & 4 ? C : A];
			u32 m = (1u << (4 * n)) - 1, old = cpu.d[i];
			cpu.d[i] = (old & ~m) | get(r, n);
			if (c & 2) set(r, n, old & m);
			break;
		}
		case 4: dat(c, 0, c & 8 ? 1 : 4); cyc += 10; break;
		case 5:
			if (c < 8) field(N(3), &s, &e);
			else { s = 0; e = N(3); }
			dat(c, s, e);
			cyc += 2 * (e - s + 1) + 4;
			cpu.pc = pc + 4;
			break;
		case 6: dadd(0, c + 1); break;
		case 7: dadd(1, c + 1); break;
		case 8: dadd(0, -(c + 1)); break;
		case 12: dadd(1, -(c + 1)); break;
		case 9: dload(0, pc + 2, 2); cpu.pc = pc + 4; break;
		case 10: dload(0, pc + 2, 4); cpu.pc = pc + 6; break;
		case 11: dload(0, pc + 2, 5); cpu.pc = pc + 7; break;
		case 13: dload(1, pc + 2, 2); cpu.pc = pc + 4; break;
		case 14: dload(1, pc + 2, 4); cpu.pc = pc + 6; break;
		case 15: dload(1, pc + 2, 5); cpu.pc = pc + 7; break;
		}
		break;
	case 2: cpu.p = b; cpu.pc = pc + 2; break;
	case 3:                                             /* LC(n) */
		for (int i = 0; i <= b; i++) R[C][(cpu.p + i) & 15] = N(2 + i);
		cpu.pc = pc + 3 + b;
		break;
	case 4: case 5:                                     /* GOC, GONC, RTNC, RTNNC */
		t = (signed char)nibs(pc + 1, 2);
		if (cpu.carry == (a == 4)) cpu.pc = t ? (pc + 1 + t) & MASK : pop();
		else cpu.pc = pc + 3;
		break;
	case 6: case 7:                                     /* GOTO, GOSUB */
		t = nibs(pc + 1, 3);
		if (t >= 0x800) t -= 0x1000;
		if (a == 7) push(pc + 4);
		cpu.pc = (pc + (a == 7 ? 4 : 1) + t) & MASK;
		break;
	case 8:
		switch (b) {
		case 0:
			cpu.pc = pc + 3;
			switch (c) {
			case 0: cpu.out = (cpu.out & 0xFF0) | R[C][0]; break;
			case 1: cpu.out = get(R[C], 3); break;
			case 2: read_in(R[A]); break;
			case 3: read_in(R[C]); break;
			case 4: unconfig(get(R[C], 5)); break;
			case 5: config(get(R[C], 5)); break;
			case 6: set(R[C], 5, chip_id()); break;
			case 7: if (!wake_now()) shutdn = 1; break;
			case 8:
				t = N(3);
				cpu.pc = pc + 4;
				switch (t) {
				case 0: cpu.inte = 1; break;
				case 1: cpu.pc = pc + 5; if (kbd_in() && cpu.inte) cpu.intp = cpu.intk = 1; break;
				case 2:                                 /* LA(n) */
					for (int i = 0; i <= N(4); i++) R[A][(cpu.p + i) & 15] = N(5 + i);
					cpu.pc = pc + 6 + N(4);
					break;
				case 4: case 5: case 8: case 9:         /* ABIT=0 n ... CBIT=1 n */
					if (t & 1) R[t & 8 ? C : A][N(4) >> 2] |= 1 << (N(4) & 3);
					else R[t & 8 ? C : A][N(4) >> 2] &= ~(1 << (N(4) & 3));
					cpu.pc = pc + 5;
					break;
				case 6: case 7: case 10: case 11:       /* ?ABIT=0 n ... ?CBIT=1 n */
					test(((R[t & 8 ? C : A][N(4) >> 2] >> (N(4) & 3)) & 1) == (t & 1), pc + 5);
					break;
				case 12: case 14:                       /* PC=(A), PC=(C) */
					cpu.pc = nibs(get(R[t == 12 ? A : C], 5), 5);
					break;
				case 15: cpu.inte = 0; break;
				}
				break;
			case 9:                                     /* C+P+1 */
				addk(R[C], cpu.p + 1, 0, 4, 16, 0);
				break;
			case 10:                                    /* RESET */
				for (int i = 0; i < 5; i++) chip[chain[i]].cfg = chip[chain[i]].sized = 0;
				flush();
				break;
			case 12: R[C][N(3)] = cpu.p; cpu.pc = pc + 4; break;
			case 13: cpu.p = R[C][N(3)]; cpu.pc = pc + 4; break;
			case 15: t = R[C][N(3)]; R[C][N(3)] = cpu.p; cpu.p = t; cpu.pc = pc + 4; break;
			}
			break;
		case 1:
			cpu.pc = pc + 3;
			if (c < 4) {                                /* ASLC: W rotates a nibble left */
				t = R[c][15];
				sl(R[c], 0, 15);
				R[c][0] = t;
			} else if (c < 8) {                         /* ASRC */
				t = R[c & 3][0];
				sr(R[c & 3], 0, 15);
				R[c & 3][15] = t;
			} else if (c == 8) {                        /* A=A+CON fs n, A=A-CON fs n */
				field(N(3), &s, &e);
				addk(R[N(4) & 3], N(5) + 1, s, e, 16, N(4) & 8);
				cpu.pc = pc + 6;
			} else if (c == 9) {                        /* ASRB.F fs */
				field(N(3), &s, &e);
				srb(R[N(4) & 3], s, e);
				cpu.pc = pc + 5;
			} else if (c == 10) {                       /* R0=A.F fs ... CR4EX.F fs */
				int x = N(4), r = rnum(N(5));
				u8 *reg = R[N(5) & 8 ? C : A], *rr = cpu.rr[r];
				field(N(3), &s, &e);
				for (int i = s; i <= e; i++) {
					u8 m = reg[i];
					if (x == 0) rr[i] = m;
					else if (x == 1) reg[i] = rr[i];
					else if (x == 2) { reg[i] = rr[i]; rr[i] = m; }
				}
				cpu.pc = pc + 6;
			} else if (c == 11) {                       /* PC=A ... CPCEX */
				t = N(3);
				u8 *r = R[t & 1 ? C : A];
				v = get(r, 5);
				cpu.pc = pc + 4;
				if (t >= 4) set(r, 5, cpu.pc);
				if (t < 4 || t >= 6) cpu.pc = v;
			} else srb(R[c & 3], 0, 15);                /* ASRB */
			break;
		case 2: cpu.hst &= ~c; cpu.pc = pc + 3; break;
		case 3: test((cpu.hst & c) == 0, pc + 3); break;
		case 4: cpu.st &= ~(1 << c); cpu.pc = pc + 3; break;
		case 5: cpu.st |= 1 << c; cpu.pc = pc + 3; break;
		case 6: case 7: test(((cpu.st >> c) & 1) == (b & 1), pc + 3); break;
		case 8: case 9: test((cpu.p == c) == (b & 1), pc + 3); break;
		case 10: test(op_eq(c, 0, 4), pc + 3); break;
		case 11: test(op_cmp(c, 0, 4), pc + 3); break;
		case 12: case 14:                               /* GOLONG, GOSUBL */
			t = (short)nibs(pc + 2, 4);
			if (b == 14) push(pc + 6);
			cpu.pc = (pc + (b == 14 ? 6 : 2) + t) & MASK;
			break;
		case 13: cpu.pc = nibs(pc + 2, 5); break;
		case 15: push(pc + 7); cpu.pc = nibs(pc + 2, 5); break;
		}
		break;
	case 9:
		field(b & 7, &s, &e);
		test(b < 8 ? op_eq(c, s, e) : op_cmp(c, s, e), pc + 3);
		break;
	case 10: case 11:
		field(b & 7, &s, &e);
		if (a == 10) (b < 8 ? op_add : op_copy)(c, s, e);
		else (b < 8 ? op_sub : op_shift)(c, s, e);
		cyc += e - s;
		cpu.pc = pc + 3;
		break;
	default:                                            /* C D E F: the same on field A */
		if (a == 12) op_add(b, 0, 4);
		else if (a == 13) op_copy(b, 0, 4);
		else if (a == 14) op_sub(b, 0, 4);
		else op_shift(b, 0, 4);
		cpu.pc = pc + 2;
		break;
	}
#undef N
	cpu.pc &= MASK;
	return cyc;
}

/* Timers: the top bit turning on sets the request bit and raises what the control bits ask. */
static void fire(int *ctl) {
	*ctl |= 8;
	if (*ctl & 4) shutdn = 0;
	if (*ctl & 2) cpu.intp = 1;
}

static void tick(void) {
	t8k++;
	if (t2ctl & 1) {
		u32 o = t2--;
		if (!(o & 0x80000000u) && (t2 & 0x80000000u)) fire(&t2ctl);
	}
	if ((t8k & 511) == 0) {
		int o = t1;
		t1 = (t1 - 1) & 15;
		if (!(o & 8) && (t1 & 8)) fire(&t1ctl);
	}
}

/* One 100 ms slice of the calculator's time: 819 or 820 ticks of Timer2 spread over its cycles. */
JNIEXPORT jboolean JNICALL FN(runInnerJni)(JNIEnv *env, jclass cl, jint cycles, jboolean sleep) {
	pthread_mutex_lock(&lock);
	int ticks = (int)((slices + 1) * 8192 / 10 - slices * 8192 / 10), done = 0, tdone = 0;
	slices++;
	shutdn = sleep && !wake_req;
	wake_req = 0;
	while (done < cycles && !kill_req) {
		int step;
		if (shutdn) {
			if (wake_req || wake_now()) {
				shutdn = wake_req = 0;
				continue;
			}
			step = (int)(((long long)(tdone + 1) * cycles + ticks - 1) / ticks) - done;
			if (step < 1) step = 1;
		} else {
			if (cpu.intp && !cpu.inint) {
				cpu.intp = 0;
				cpu.inint = 1;
				push(cpu.pc);
				cpu.pc = 0xF;
			}
			step = exec();
		}
		done += step;
		dcycles += step;
		while (tdone < ticks && (long long)tdone * cycles < (long long)done * ticks) {
			tick();
			tdone++;
		}
	}
	kill_req = 0;
	pthread_mutex_unlock(&lock);
	return shutdn != 0;
}

JNIEXPORT void JNICALL FN(setkill)(JNIEnv *env, jclass cl, jboolean k) { kill_req = k; }

JNIEXPORT void JNICALL FN(cpuInitJni)(JNIEnv *env, jclass cl) {
	pthread_mutex_lock(&lock);
	memset(&cpu, 0, sizeof cpu);
	shutdn = kill_req = 0;
	wake_req = 1;   /* the next slice starts awake, whatever its sleep flag */
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL FN(getdcycles)(JNIEnv *env, jclass cl) { return dcycles; }

/* Bus from Java */
/* Reads the chip's file in Util.__dataDir into data, or with data NULL writes the chip to it. */
static void load_file(Chip *c, u8 *data) {
	JNIEnv *e = env_now();
	jstring jd = (*e)->GetStaticObjectField(e, cUtil, fDataDir);
	const char *dir = jd ? (*e)->GetStringUTFChars(e, jd, NULL) : "";
	char path[1024];
	snprintf(path, sizeof path, "%s/%s", dir, c->route);
	if (jd) (*e)->ReleaseStringUTFChars(e, jd, dir);
	FILE *f = fopen(path, data ? "rb" : "wb");
	if (!f) return;
	for (int i = 0; i < c->end; i += 2) {
		if (data) {
			int ch = fgetc(f);
			if (ch == EOF) break;
			data[i] = ch & 15;
			if (i + 1 < c->end) data[i + 1] = ch >> 4;
		} else fputc(c->data[i] | (i + 1 < c->end ? c->data[i + 1] << 4 : 0), f);
	}
	fclose(f);
}

static void new_chip(int num, int kind, int adr, int start, int end, int config, const char *route) {
	Chip *c = &chip[num & 7];
	free(c->data);
	memset(c, 0, sizeof *c);
	c->kind = kind;
	c->adr = adr;
	c->start = start;
	c->end = end;
	c->config = config;
	c->cfg = 1;
	snprintf(c->route, sizeof c->route, "%s", route);
	c->data = calloc(end > 0 ? end : 1, 1);
	if ((kind == 0 || kind == 3) && *route) load_file(c, c->data);
	flush();
}

JNIEXPORT void JNICALL FN(newChip)(JNIEnv *env, jclass cl, jbyte num, jbyte kind, jint adr, jint start,
		jint end, jbyte config, jstring route) {
	const char *r = (*env)->GetStringUTFChars(env, route, NULL);
	new_chip(num, kind, adr, start, end, config & 0xFF, r);
	(*env)->ReleaseStringUTFChars(env, route, r);
}

JNIEXPORT void JNICALL FN(flushCacheChip)(JNIEnv *env, jclass cl) { flush(); }
JNIEXPORT void JNICALL FN(setDa19)(JNIEnv *env, jclass cl, jboolean b) { da19 = b; }
JNIEXPORT jbyte JNICALL FN(read)(JNIEnv *env, jclass cl, jint adr) { return bus_read(adr & MASK); }
JNIEXPORT void JNICALL FN(write)(JNIEnv *env, jclass cl, jint adr, jbyte n) { bus_write(adr, n); }

JNIEXPORT jbyte JNICALL FN(readNib)(JNIEnv *env, jclass cl, jbyte n, jint off) {
	Chip *c = &chip[n & 7];
	return c->end > 0 ? c->data[off % c->end] : 0;
}

JNIEXPORT void JNICALL FN(writeNib)(JNIEnv *env, jclass cl, jbyte n, jint off, jbyte v) {
	Chip *c = &chip[n & 7];
	if (c->end > 0) c->data[off % c->end] = v & 15;
}

JNIEXPORT jshort JNICALL FN(getCrc)(JNIEnv *env, jclass cl, jboolean b) { return crc; }
JNIEXPORT void JNICALL FN(setCrc)(JNIEnv *env, jclass cl, jshort v) { crc = v & 0xFFFF; }

JNIEXPORT void JNICALL FN(setVideo)(JNIEnv *env, jclass cl, jint screen, jint ssize, jint menu, jint msize) {
	vid[0] = screen;
	vid[1] = ssize;
	vid[2] = menu;
	vid[3] = msize;
}

/* Keyboard from Java */
JNIEXPORT void JNICALL FN(setKbdOr)(JNIEnv *env, jclass cl, jshort row, jshort bits) { rows[row % 9] |= bits & 0xFFFF; }
JNIEXPORT void JNICALL FN(setKbdNand)(JNIEnv *env, jclass cl, jshort row, jshort bits) { rows[row % 9] &= ~bits; }

/* An ON press that no touch made (Key.__down is false) is let go once the CPU has read it. */
JNIEXPORT void JNICALL FN(setOnTouched)(JNIEnv *env, jclass cl, jboolean b) {
	on_auto = b && !(*env)->GetStaticBooleanField(env, cKey, fKeyDown);
	on_touched = b;
}

JNIEXPORT void JNICALL FN(scanKbd)(JNIEnv *env, jclass cl) {
	int v = kbd_in(), fresh = v & ~cpu.in;
	cpu.in = v;
	if (fresh) {
		wake_req = 1;
		if (cpu.inte || (fresh & 0x8000)) cpu.intp = cpu.intk = 1;
	}
}

JNIEXPORT jshort JNICALL FN(getin)(JNIEnv *env, jclass cl) { return cpu.in; }
JNIEXPORT jboolean JNICALL FN(getintk)(JNIEnv *env, jclass cl) { return cpu.intk != 0; }

/* Timers from Java */
JNIEXPORT void JNICALL FN(setTimer1ctl)(JNIEnv *env, jclass cl, jbyte v) { t1ctl = v & 15; }
JNIEXPORT void JNICALL FN(setTimer1hp)(JNIEnv *env, jclass cl, jbyte v) { t1 = v & 15; }
JNIEXPORT void JNICALL FN(setTimer2ctl)(JNIEnv *env, jclass cl, jbyte v) { t2ctl = v & 15; }
JNIEXPORT void JNICALL FN(setTimer2hp)(JNIEnv *env, jclass cl, jlong v) { t2 = (u32)v; }
JNIEXPORT void JNICALL FN(setTimer2cycles)(JNIEnv *env, jclass cl, jlong v) { t8k = v; }
JNIEXPORT jbyte JNICALL FN(getTimer1ctl)(JNIEnv *env, jclass cl) { return t1ctl; }
JNIEXPORT jbyte JNICALL FN(getTimer1hp)(JNIEnv *env, jclass cl) { return t1; }
JNIEXPORT jbyte JNICALL FN(getTimer2ctl)(JNIEnv *env, jclass cl) { return t2ctl; }
JNIEXPORT jlong JNICALL FN(getTimer2hp)(JNIEnv *env, jclass cl) { return t2; }
JNIEXPORT jlong JNICALL FN(getTimer2cycles)(JNIEnv *env, jclass cl) { return t8k; }

/* State: the CPU part of auto.48g as text lines, the RAM in its file */
static const char hex[] = "0123456789ABCDEF";

static void hexline(char **o, const u8 *r) {
	for (int i = 0; i < 16; i++) *(*o)++ = hex[r[i]];
	*(*o)++ = '\n';
}

JNIEXPORT jstring JNICALL FN(saveStateBuffCpu)(JNIEnv *env, jclass cl, jboolean portrait) {
	char buf[4096], *o = buf;
	for (int i = 0; i < 4; i++) hexline(&o, cpu.r[i]);
	for (int i = 0; i < 5; i++) hexline(&o, cpu.rr[i]);
	o += sprintf(o, "%u %u %u %d %d %d %d %d %d %d %d %d %d %d %d %d\n", cpu.d[0], cpu.d[1], cpu.pc, cpu.p,
			cpu.carry, cpu.dec, cpu.hst, cpu.st, cpu.in, cpu.out, cpu.inte, cpu.intp, cpu.inint, cpu.intk,
			(int)shutdn, crc);
	o += sprintf(o, "%d", cpu.rsp);
	for (int i = 0; i < 8; i++) o += sprintf(o, " %u", cpu.rstk[i]);
	*o++ = '\n';
	for (int i = 0; i < 8; i++) {
		Chip *c = &chip[i];
		o += sprintf(o, "%d %d %d %d %d %d %d %s\n", c->kind, c->adr, c->start, c->end, c->config, c->cfg,
				c->sized, *c->route ? c->route : "-");
		if (c->kind == 3 && *c->route) load_file(c, NULL);
	}
	o += sprintf(o, "%s\n", portrait ? "true" : "false");
	*o = 0;
	return (*env)->NewStringUTF(env, buf);
}

static jmethodID mReadLine;

static int line(JNIEnv *env, jobject br, char *s, int n) {
	jstring l = (*env)->CallObjectMethod(env, br, mReadLine);
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
	if (!l) return 0;
	const char *c = (*env)->GetStringUTFChars(env, l, NULL);
	snprintf(s, n, "%s", c);
	(*env)->ReleaseStringUTFChars(env, l, c);
	return 1;
}

static int hexparse(const char *s, u8 *r) {
	for (int i = 0; i < 16; i++) {
		const char *h = strchr(hex, s[i]);
		if (!s[i] || !h) return 0;
		r[i] = h - hex;
	}
	return s[16] == 0;
}

JNIEXPORT jboolean JNICALL FN(loadStateBuffCpu)(JNIEnv *env, jclass cl, jobject br) {
	char s[256];
	Cpu n;
	Chip t[8];
	int sd, rcrc;
	memset(&n, 0, sizeof n);
	if (!mReadLine) mReadLine = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, br), "readLine", "()Ljava/lang/String;");
	for (int i = 0; i < 9; i++)
		if (!line(env, br, s, sizeof s) || !hexparse(s, i < 4 ? n.r[i] : n.rr[i - 4])) return JNI_FALSE;
	if (!line(env, br, s, sizeof s) || sscanf(s, "%u %u %u %d %d %d %d %d %d %d %d %d %d %d %d %d", &n.d[0], &n.d[1],
			&n.pc, &n.p, &n.carry, &n.dec, &n.hst, &n.st, &n.in, &n.out, &n.inte, &n.intp, &n.inint, &n.intk,
			&sd, &rcrc) != 16)
		return JNI_FALSE;
	if (!line(env, br, s, sizeof s) || sscanf(s, "%d %u %u %u %u %u %u %u %u", &n.rsp, &n.rstk[0], &n.rstk[1],
			&n.rstk[2], &n.rstk[3], &n.rstk[4], &n.rstk[5], &n.rstk[6], &n.rstk[7]) != 9 || n.rsp < 0 || n.rsp > 8)
		return JNI_FALSE;
	for (int i = 0; i < 8; i++) {
		Chip *c = &t[i];
		if (!line(env, br, s, sizeof s) || sscanf(s, "%d %d %d %d %d %d %d %63s", &c->kind, &c->adr, &c->start,
				&c->end, &c->config, &c->cfg, &c->sized, c->route) != 8)
			return JNI_FALSE;
		if (!strcmp(c->route, "-")) *c->route = 0;
	}
	if (!line(env, br, s, sizeof s) || (strcmp(s, "true") && strcmp(s, "false"))) return JNI_FALSE;
	(*env)->SetStaticBooleanField(env, cSaturn, fPortrait, !strcmp(s, "true"));
	for (int i = 0; i < 8; i++) {
		new_chip(i, t[i].kind, t[i].adr, t[i].start, t[i].end, t[i].config, t[i].route);
		chip[i].cfg = t[i].cfg;
		chip[i].sized = t[i].sized;
	}
	pthread_mutex_lock(&lock);
	cpu = n;
	shutdn = sd;
	crc = rcrc;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

/* Loading: the classes, callbacks and fields used above */
JNIEXPORT void JNICALL Java_o2s_emul_hp48g_HP48GActivity_nativeInit(JNIEnv *env, jclass cl) {
	(*env)->GetJavaVM(env, &jvm);
	cSaturn = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "o2s/emul/hp48g/Saturn"));
	cKey = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "o2s/emul/hp48g/Key"));
	cUtil = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "o2s/emul/hp48g/Util"));
	mIoRead = (*env)->GetStaticMethodID(env, cSaturn, "ioRead", "(III)B");
	mIoWrite = (*env)->GetStaticMethodID(env, cSaturn, "ioWrite", "(IBII)V");
	mScreenWrite = (*env)->GetStaticMethodID(env, cSaturn, "screenWrite", "(IB)V");
	mMenuWrite = (*env)->GetStaticMethodID(env, cSaturn, "menuWrite", "(IB)V");
	mFeedback = (*env)->GetStaticMethodID(env, cKey, "feedback", "()V");
	mReleaseOn = (*env)->GetStaticMethodID(env, cKey, "relesaseOn", "()V");
	fDataDir = (*env)->GetStaticFieldID(env, cUtil, "__dataDir", "Ljava/lang/String;");
	fKeyDown = (*env)->GetStaticFieldID(env, cKey, "__down", "Z");
	fPortrait = (*env)->GetStaticFieldID(env, cSaturn, "__portrait", "Z");
	for (int i = 0; i < 8; i++) chip[i].kind = -1;
	flush();
}
