/*
 * pelvedex.c - a stand-in for the touch controller's native library "pelvedex" (JNI).
 *
 * It is not the real device and not the real library: it answers every request of the app
 * from ONE simulated touch panel, so the app's code can run on a machine without the
 * controller (for example under Robolectric on a JVM).
 *
 * Build:
 *   gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o libpelvedex.so stubs/pelvedex/pelvedex.c -lpthread
 *
 * The simulated panel
 * -------------------
 * The panel is a small text file named by the environment variable PELVEDEX_PANEL. It is
 * read again whenever INIT (0), OPEN_CONTROLLER (2) or the PanelInfor job runs, so a test
 * can rewrite the file between runs. Without the variable or the file, or for a key the file
 * does not give, the built-in default below is used.
 *
 * Format: one `key=value` per line; `#` starts a comment (also inside values); blanks around
 * keys and values are ignored; unknown keys are reported on stderr and ignored. Numbers are
 * decimal or 0x-hex, negative allowed. A list is numbers separated by commas or blanks; a
 * list key may be given on several lines and the lines are joined in order (handy for one
 * row per line); when a list is shorter than what is read, its last value repeats, so
 * `frame=8100` makes a flat panel. Node lists are row-major: node (x, y) is index x_ch*y+x.
 *
 *   key          default          meaning
 *   present      1                0: OPEN_CONTROLLER and every daemon job fail with -1
 *   chip         0x0323           chip type (kernel version, opcode 0x61): [0]=high, [1]=low
 *                                 byte. 0x0323 ([1]=0x23: 16-bit data) lets SensorTestI2C
 *                                 pass; GetNoiseData accepts only 0x0321, 0x0322, 0x05xx;
 *                                 0x0700/0x0800 select the ICE-mode tests
 *   ic_name      chip in hex      IC name given to Information
 *   protocol     0x030400         protocol 0xMMmmpp: opcode 0x42 answers MM, mm, pp; PanelInfor
 *                                 gives it as is and protocol_flag = MM (3 = V3, 6 = V6);
 *                                 the I2C screens accept MM 2 or 3 only
 *   mode         0x5A             operating mode (0x5A AP, 0x55 bootloader); opcodes 0xC1/0xC2
 *                                 set it, and that outlasts the panel's re-reads
 *   ic_num       1                number of ICs (1..16)
 *   ap_crc       0x1234           AP CRC per IC (list)
 *   fw_ver       1,0,0,0,0,0,0,0  firmware version, 8 bytes
 *   core_ver     1,0,0,0          core version, 4 bytes
 *   module       SIMULATED        module name
 *   driver_ver   1,0,0,0          I2C driver version (0x2005), 4 bytes
 *   daemon_ver   1,0,0,0          daemon version (0x2006), 4 bytes
 *   x_ch, y_ch   8, 6             X (sense) and Y (drive) channels, 1..255
 *   x_res, y_res 2048, 2048       resolution (max X / Y)
 *   frame        8100             16-bit node values (open and all-node data, CDC tool)
 *   frame8       150              8-bit node values (row reads 0x10E2/0x10E3, X/Y-driving
 *                                 0x2015/0x2016, 8-bit packets)
 *   short_x      100              micro-short first reading per X channel (8-bit)
 *   short_y      100              micro-short first reading per Y channel (8-bit)
 *   short2_x     = short_x        micro-short second reading per X channel; a channel fails
 *   short2_y     = short_y        when its two readings differ by the window or more
 *   self_x       2500             self-cap value per X channel (CDC tool, 2120 self test)
 *   self_y       2500             self-cap value per Y channel (CDC tool)
 *   airgap       30               air-gap row values per node (8-bit; the test wants >= 25)
 *   freq         30               noise per frequency point (scan 0xE4 and Frequency job)
 *   noise_start  0                intrinsic noise: first index
 *   noise_span   10               intrinsic noise: last index - first index
 *   noise        5                intrinsic noise values for the 11 indexes (16-bit)
 *   noise_points 0                intrinsic noise: continuous points (16-bit)
 *   noise_done   1                intrinsic noise: 1 finished, 0 still running
 *   cdc_method   1                calculation method (0x10DE), 0..3
 *   report_rate  120              reports per second while reporting (0..255)
 *   sensor_test  0                result of the SensorTest job: 0 pass, -101..-105 the
 *                                 ERROR_ST_ codes, anything else a plain failure
 *   busy         0                1: the system status (opcode 0x80) never reads ready
 *
 * What is answered
 * ----------------
 * exeCommand: 0/2 INIT/OPEN_CONTROLLER (re-read the panel), 1/3 EXIT/CLOSE (stop a running
 * CDC job), 6 GET_UPGRADE_STATUS, 0x0B SET_UPGRADE_FILE_NAME (starts a background upgrade:
 * the file must be Intel HEX with good record checksums), 7, 0x0C, 0x0E, 0x0F, 0x10, 0x11,
 * 0x12 (accepted), 0x1000+op (one controller opcode, see ctl()), 0x10D0..0x10D4, 0x10E0..
 * 0x10E3, 0x10F3, 0x2000..0x2036 as listed in command(); the stable time of 0x2009 reads
 * back as register 0x080054 (0x2011). Unknown codes return -7.
 * Daemon jobs (exeDaemonMain; "" entries skipped): PanelInfor (re-reads the panel for
 * getPanelInfor), SensorTest (log <output-dir>/SensorTest_<PASS|FAIL>_<time>.txt, returns
 * sensor_test; -105 when the profile is unreadable), CDC --cmd=TYPE:FRAMES (one
 * CDCToolActivity.receiveData per frame, 50 ms apart, frame and self_x/self_y for every
 * TYPE; stops on CLOSE/EXIT), Frequency (one NoiseFrequencyActivity.receiveData: max = freq,
 * average = freq/2, count = --frame-cnt per point), Console --cmd=NW:NR:h0-h1-.. (one
 * opcode, NR reply bytes to ConsoleActivity.receiveData), Wifi --ip=a.b.c.d (connects to the
 * PC tool's server at that address, port 9990, within one second, and returns; -1 when none
 * answers).
 * Chunked reads continue a stream whose cursor the simulated device keeps; a trigger
 * (opcode 0xF3, 0xD4, 0xF1) or a switch to another stream starts it again at 0.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>
#include <poll.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/types.h>

#define PKG "com/pelvedex/touchutility/"

enum {
	ERR_OPEN = -1,
	ERR_PARAM = -6,
	ERR_JAVA_CMD = -7,
	ERR_MEMORY = -8,
	ERR_HEX_FORMAT = -10,
	ERR_HEX_CHECKSUM = -12,
	ERR_HEX_FILE = -13,
	ERR_BUSY = -14,
	ERR_ST_OPEN_FILE = -105
};

static const char builtin[] =
	"present=1\nchip=0x0323\nprotocol=0x030400\nmode=0x5A\nic_num=1\nap_crc=0x1234\n"
	"fw_ver=1,0,0,0,0,0,0,0\ncore_ver=1,0,0,0\nmodule=SIMULATED\n"
	"driver_ver=1,0,0,0\ndaemon_ver=1,0,0,0\n"
	"x_ch=8\ny_ch=6\nx_res=2048\ny_res=2048\n"
	"frame=8100\nframe8=150\nshort_x=100\nshort_y=100\nself_x=2500\nself_y=2500\n"
	"airgap=30\nfreq=30\nnoise_start=0\nnoise_span=10\nnoise=5\nnoise_points=0\nnoise_done=1\n"
	"cdc_method=1\nreport_rate=120\nsensor_test=0\nbusy=0\n";

struct list { int n, cap; int *v; };

static struct panel {
	int present, chip, protocol, mode, ic_num, x_ch, y_ch, x_res, y_res;
	int noise_start, noise_span, noise_points, noise_done, cdc_method, report_rate, sensor_test, busy;
	struct list ap_crc, fw_ver, core_ver, driver_ver, daemon_ver, frame, frame8;
	struct list short_x, short_y, short2_x, short2_y, self_x, self_y, airgap, freq, noise;
	char ic_name[64], module[64];
} P;

#define K(name, type) { #name, type, offsetof(struct panel, name) }
static const struct key { const char *name; char type; size_t off; } keys[] = {
	K(present, 'n'), K(chip, 'n'), K(protocol, 'n'), K(mode, 'n'), K(ic_num, 'n'),
	K(x_ch, 'n'), K(y_ch, 'n'), K(x_res, 'n'), K(y_res, 'n'), K(noise_start, 'n'),
	K(noise_span, 'n'), K(noise_points, 'n'), K(noise_done, 'n'), K(cdc_method, 'n'),
	K(report_rate, 'n'), K(sensor_test, 'n'), K(busy, 'n'), K(ap_crc, 'l'), K(fw_ver, 'l'),
	K(core_ver, 'l'),
	K(driver_ver, 'l'), K(daemon_ver, 'l'), K(frame, 'l'), K(frame8, 'l'), K(short_x, 'l'),
	K(short_y, 'l'), K(short2_x, 'l'), K(short2_y, 'l'), K(self_x, 'l'), K(self_y, 'l'),
	K(airgap, 'l'), K(freq, 'l'), K(noise, 'l'), K(ic_name, 's'), K(module, 's')
};
#define NKEYS (sizeof keys / sizeof keys[0])

/* Device state besides the panel; P and S are guarded by mu. */
static struct {
	int kind;		/* data kind of the last 0xF3 trigger or ICE fire (0x0A: second short reading) */
	int f1;			/* test of the last 0xF1 (2120) trigger */
	int sel, pos;		/* stream the chunked reads continue, and its cursor */
	unsigned base;		/* register address of the 'M' (memory) stream */
	int reporting, stops;	/* report rate started; count of CLOSE/EXIT */
	int stable;		/* stable time set by 0x2009, read back at register 0x080054 */
	int mode;		/* operating mode set by 0xC1/0xC2; 0: the panel's mode */
	int upg_busy, upg_status, upg_percent;
	char log_path[4096];
	char rec[2][4096];	/* the last two files saveCommand/save wrote */
} S;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

struct buf { unsigned char *p; int n; };

static int get(const struct buf *b, int i)
{
	return i >= 0 && i < b->n ? b->p[i] : 0;
}

static void put(struct buf *b, int i, int v)
{
	if (i >= 0 && i < b->n)
		b->p[i] = (unsigned char)v;
}

static void put16(struct buf *b, int i, int v)
{
	put(b, i, v);
	put(b, i + 1, v >> 8);
}

/* Value i of a list; past its end the last value repeats. */
static int at(const struct list *l, int i)
{
	return l->n ? l->v[i < l->n ? i : l->n - 1] : 0;
}

static void nap(int ms)
{
	struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };

	nanosleep(&t, NULL);
}

/* ---- panel file ---- */

static int number(const char *s, int *out)
{
	const char *d = s + (*s == '-' || *s == '+');
	char *end;
	long v = strtol(s, &end, d[0] == '0' && (d[1] == 'x' || d[1] == 'X') ? 16 : 10);

	if (end == s || *end)
		return 0;
	*out = (int)v;
	return 1;
}

static char *trim(char *s)
{
	char *e = s + strlen(s);

	while (*s == ' ' || *s == '\t')
		s++;
	while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n'))
		*--e = 0;
	return s;
}

static void append(struct list *l, int v)
{
	if (l->n == l->cap) {
		int cap = l->cap ? 2 * l->cap : 16;
		int *p = realloc(l->v, cap * sizeof *p);

		if (!p)
			return;
		l->v = p;
		l->cap = cap;
	}
	l->v[l->n++] = v;
}

static void parse(FILE *f, const char *src)
{
	char seen[NKEYS] = { 0 }, *line = NULL, *save, *tok;
	size_t cap = 0, i;
	int no = 0, v;

	while (getline(&line, &cap, f) >= 0) {
		char *k = line, *val = strchr(line, '='), *hash = strchr(line, '#');

		no++;
		if (hash)
			*hash = 0;
		if (!val || (hash && hash < val)) {
			if (*trim(line))
				fprintf(stderr, "pelvedex: %s:%d: no '=' in line\n", src, no);
			continue;
		}
		*val++ = 0;
		k = trim(k);
		val = trim(val);
		for (i = 0; i < NKEYS && strcmp(keys[i].name, k); i++)
			;
		if (i == NKEYS) {
			fprintf(stderr, "pelvedex: %s:%d: unknown key '%s'\n", src, no, k);
			continue;
		}
		void *dst = (char *)&P + keys[i].off;

		if (keys[i].type == 's') {
			snprintf(dst, sizeof P.module, "%s", val);
		} else if (keys[i].type == 'n') {
			if (!number(val, dst))
				fprintf(stderr, "pelvedex: %s:%d: bad number '%s'\n", src, no, val);
		} else {
			if (!seen[i])
				((struct list *)dst)->n = 0;
			for (tok = strtok_r(val, ", \t", &save); tok; tok = strtok_r(NULL, ", \t", &save)) {
				if (number(tok, &v))
					append(dst, v);
				else
					fprintf(stderr, "pelvedex: %s:%d: bad number '%s'\n", src, no, tok);
			}
		}
		seen[i] = 1;
	}
	free(line);
}

static int clamp(int v, int lo, int hi)
{
	return v < lo ? lo : v > hi ? hi : v;
}

static void copy_list(struct list *to, const struct list *from)
{
	int i;

	for (i = 0; i < from->n; i++)
		append(to, from->v[i]);
}

static void load_panel(void)
{
	const char *path = getenv("PELVEDEX_PANEL");
	FILE *f;
	size_t i;

	for (i = 0; i < NKEYS; i++)
		if (keys[i].type == 'l')
			free(((struct list *)((char *)&P + keys[i].off))->v);
	memset(&P, 0, sizeof P);
	f = fmemopen((void *)builtin, strlen(builtin), "r");
	if (f) {
		parse(f, "built-in panel");
		fclose(f);
	}
	if (path && *path) {
		f = fopen(path, "r");
		if (f) {
			parse(f, path);
			fclose(f);
		} else if (errno != ENOENT) {
			fprintf(stderr, "pelvedex: cannot read panel file %s, using the defaults\n", path);
		}
	}
	P.x_ch = clamp(P.x_ch, 1, 255);
	P.y_ch = clamp(P.y_ch, 1, 255);
	P.ic_num = clamp(P.ic_num, 1, 16);
	if (!P.short2_x.n)
		copy_list(&P.short2_x, &P.short_x);
	if (!P.short2_y.n)
		copy_list(&P.short2_y, &P.short_y);
	if (!*P.ic_name)
		snprintf(P.ic_name, sizeof P.ic_name, "%04X", P.chip & 0xFFFF);
}

/* ---- the simulated controller ---- */

/* Register space of the ICE-mode tests (0x2011/0x200C reads, 0x200B+0x2025 memory reads). */
static int mem_byte(unsigned a)
{
	unsigned nodes = P.x_ch * P.y_ch;

	if (a >= 0x028000 && a < 0x028000 + 4 * nodes)	/* node data, 32 bits per node */
		return (at(&P.frame, (a - 0x028000) / 4) >> (a % 4 * 8)) & 0xFF;
	if (a >= 0x080080 && a < 0x080080u + P.y_ch)	/* Y channel addresses, 1-based */
		return a - 0x080080 + 1;
	if (a >= 0x0800C0 && a < 0x0800C0u + P.x_ch)	/* X channel addresses, 1-based */
		return a - 0x0800C0 + 1;
	if (a >= 0x080280 && a < 0x080280u + P.x_ch)	/* short test data */
		return at(S.kind == 0x0A ? &P.short2_x : &P.short_x, a - 0x080280) & 0xFF;
	if (a == 0x080050)				/* command done */
		return 0x02;
	if (a == 0x080054)				/* stable time (0x2009) */
		return S.stable;
	if (a == 0x072024)				/* sensing done */
		return 0x01;
	return 0;
}

static int stream_byte(int i)
{
	int nx = P.x_ch, ny = P.y_ch, nodes = nx * ny;

	switch (S.sel) {
	case 0xE0:
		return at(S.kind == 0x0A ? &P.short2_x : &P.short_x, i % nx);
	case 0xE1:
		return at(S.kind == 0x0A ? &P.short2_y : &P.short_y, i % ny);
	case 0xE4:
		return at(&P.freq, i);
	case 0xD4:
		return at(&P.airgap, i % nodes);
	case 0xF1:
		if (S.f1 == 0x0B)	/* self values, 16-bit LE per X channel */
			return at(&P.self_x, i / 2 % nx) >> (i % 2 * 8);
		return at(i / nx % 2 ? &P.short2_x : &P.short_x, i % nx);
	case 'M':
		return mem_byte(S.base + i);
	default:		/* 0xE2, 0xE3: the 8-bit frame, row-major */
		return at(&P.frame8, i % nodes);
	}
}

/* The next n bytes of stream sel into b from index off. */
static void stream_read(int sel, struct buf *b, int off, int n)
{
	int i;

	if (sel != S.sel) {
		S.sel = sel;
		S.pos = 0;
	}
	for (i = 0; i < n; i++)
		put(b, off + i, stream_byte(S.pos++));
}

/* Frame in 32-byte packets: 2 header bytes (left as they are), then 30 data bytes. */
static void packets(struct buf *b, int wide)
{
	int nodes = P.x_ch * P.y_ch, total = wide ? 2 * nodes : nodes, j;

	for (j = 0; j < total; j++)
		put(b, j / 30 * 32 + 2 + j % 30,
		    wide ? at(&P.frame, j / 2) >> (j % 2 * 8) : at(&P.frame8, j));
}

/* All points under X (or Y) driving: rows of n+2 bytes, value j of row i at i*(n+2)+2+j. */
static void all_points(struct buf *b, int xdrive)
{
	int rows = xdrive ? P.x_ch : P.y_ch, n = xdrive ? P.y_ch : P.x_ch, i, j;

	for (i = 0; i < rows; i++)
		for (j = 0; j < n; j++)
			put(b, i * (n + 2) + 2 + j,
			    at(&P.frame8, xdrive ? P.x_ch * j + i : P.x_ch * i + j));
}

/* One controller opcode: w[0] the opcode, w[1..] its parameters; the reply goes into r. */
static void ctl(const unsigned char *w, int wn, struct buf *r)
{
#define W(i) ((i) < wn ? w[i] : 0)
	int k;

	switch (wn > 0 ? w[0] : -1) {
	case 0x20:		/* panel information */
		put16(r, 0, P.x_res);
		put16(r, 2, P.y_res);
		put(r, 4, P.x_ch);
		put(r, 5, P.y_ch);
		break;
	case 0x42:		/* protocol version */
		for (k = 0; k < 3; k++)
			put(r, k, P.protocol >> (16 - 8 * k));
		break;
	case 0x61:		/* kernel version = chip type */
		put(r, 0, P.chip >> 8);
		put(r, 1, P.chip);
		break;
	case 0xC0:		/* operating mode */
		put(r, 0, S.mode ? S.mode : P.mode);
		break;
	case 0xC1:		/* to AP mode */
		S.mode = 0x5A;
		break;
	case 0xC2:		/* to bootloader mode */
		S.mode = 0x55;
		break;
	case 0x80:		/* system status: ready, or busy (0) */
		put(r, 0, P.busy ? 0 : 0x50);
		break;
	case 0xDE:		/* calculation method */
		put(r, 0, P.cdc_method);
		break;
	case 0xF3:		/* test trigger: kind, 0, read command */
		S.kind = W(1);
		S.pos = 0;
		if (S.kind != 0x0F && W(3) >= 0xE0 && W(3) <= 0xE7)
			S.sel = W(3);
		break;
	case 0xD4:		/* noise capture of one data kind, read with 0x10E3 */
		S.pos = 0;
		break;
	case 0xF1:		/* 2120 test: 04 short, 06 open, 08 all node, 0B self */
		S.f1 = W(1);
		S.sel = 0xF1;
		S.pos = 0;
		break;
	case 0xE0: case 0xE1: case 0xE2: case 0xE3: case 0xE4:	/* data reads */
		stream_read(w[0], r, 0, r->n);
		break;
	}			/* anything else (F2 mode, F4, F6, D6, 60 reset, 1B ..) needs no reply */
#undef W
}

/* Bytes to the controller from b[off], wn of them; the reply into b[0..rn-1]. */
static void transfer(struct buf *b, int off, int wn, int rn)
{
	unsigned char w[256];
	struct buf r = { b->p, rn < b->n ? rn : b->n };
	int i;

	wn = clamp(wn, 0, 255);
	for (i = 0; i < wn; i++)
		w[i] = get(b, off + i);
	ctl(w, wn, &r);
}

static int hexval(int c)
{
	if (c >= '0' && c <= '9')
		return c - '0';
	if (c >= 'a' && c <= 'f')
		return c - 'a' + 10;
	if (c >= 'A' && c <= 'F')
		return c - 'A' + 10;
	return -1;
}

/* The upgrade: check the file as Intel HEX (record checksums too), then "write" it. */
static void *upgrade_run(void *arg)
{
	FILE *f = fopen(arg, "r");
	char *line = NULL;
	size_t cap = 0;
	ssize_t len;
	int r = f ? 0 : ERR_HEX_FILE, eof = 0, data = 0, i;

	while (!r && !eof && f && (len = getline(&line, &cap, f)) >= 0) {
		unsigned char rec[260];
		int n = 0, sum = 0;

		while (len && line[len - 1] && strchr(" \t\r\n", line[len - 1]))
			line[--len] = 0;
		if (!len)
			continue;
		if (line[0] != ':' || len % 2 == 0 || len > 1 + 2 * 260) {
			r = ERR_HEX_FORMAT;
			break;
		}
		for (i = 1; i < len && !r; i += 2) {
			int hi = hexval(line[i]), lo = hexval(line[i + 1]);

			if (hi < 0 || lo < 0)
				r = ERR_HEX_FORMAT;
			rec[n] = (unsigned char)(hi << 4 | lo);
			sum += rec[n++];
		}
		if (r || n < 5 || rec[0] + 5 != n || rec[3] > 5)
			r = ERR_HEX_FORMAT;
		else if (sum & 0xFF)
			r = ERR_HEX_CHECKSUM;
		else if (rec[3] == 1)
			eof = 1;
		else if (rec[3] == 0)
			data += rec[0];
	}
	if (f && ferror(f))
		r = ERR_HEX_FILE;
	else if (!r && !eof)
		r = ERR_HEX_FORMAT;
	else if (!r && !data)
		r = ERR_HEX_FILE;
	if (f)
		fclose(f);
	free(line);
	free(arg);
	for (i = 1; !r && i <= 20; i++) {	/* writing takes a second */
		nap(50);
		pthread_mutex_lock(&mu);
		S.upg_percent = 5 * i;
		pthread_mutex_unlock(&mu);
	}
	pthread_mutex_lock(&mu);
	S.upg_status = r;
	S.upg_busy = 0;
	pthread_mutex_unlock(&mu);
	return NULL;
}

static long upgrade_start(const struct buf *b)
{
	char *path;
	pthread_t t;

	if (S.upg_busy)
		return ERR_BUSY;
	path = calloc(b->n + 1, 1);
	if (!path)
		return ERR_MEMORY;
	if (b->n)
		memcpy(path, b->p, b->n);
	S.upg_busy = 1;
	S.upg_status = 0;
	S.upg_percent = 0;
	if (pthread_create(&t, NULL, upgrade_run, path)) {
		free(path);
		S.upg_busy = 0;
		return S.upg_status = ERR_MEMORY;
	}
	pthread_detach(t);
	return 0;
}

static unsigned addr(const struct buf *b)
{
	return get(b, 0) | get(b, 1) << 8 | get(b, 2) << 16;
}

static long command(jlong cmd, struct buf *b)
{
	unsigned char w[256];
	int i, n;

	switch (cmd) {
	case 0x0000:		/* INIT */
		load_panel();
		return 0;
	case 0x0002:		/* OPEN_CONTROLLER */
		load_panel();
		return P.present ? 0 : ERR_OPEN;
	case 0x0001:		/* EXIT */
	case 0x0003:		/* CLOSE_CONTROLLER */
		S.stops++;
		return 0;
	case 0x0006:		/* GET_UPGRADE_STATUS */
		put(b, 0, S.upg_percent);
		return S.upg_busy ? 1 : S.upg_status;
	case 0x000B:		/* SET_UPGRADE_FILE_NAME */
		return upgrade_start(b);
	case 0x0007: case 0x000C: case 0x000E: case 0x000F: case 0x0010: case 0x0011: case 0x0012:
	case 0x2000: case 0x2001: case 0x2007: case 0x2008: case 0x200D: case 0x200E:
		return 0;	/* interface, polling, IRQ, ICE mode: nothing to answer */
	case 0x2009:		/* stable time: [0], kept as register 0x080054 */
		S.stable = get(b, 0);
		return 0;
	case 0x10D0:		/* intrinsic noise start: first and last index */
		put(b, 0, P.noise_start);
		put(b, 1, P.noise_start + P.noise_span);
		return 0;
	case 0x10D1:		/* intrinsic noise result */
		for (i = 0; i < 4; i++)
			put(b, i, i ? 0 : P.noise_done);
		for (i = 0; i <= 10; i++)
			put16(b, 4 + 2 * i, at(&P.noise, i));
		put16(b, 26, P.noise_points);
		return 0;
	case 0x10D2:		/* air gap start */
	case 0x10D3:		/* air gap ready: rows start again at 0 */
		S.sel = 0xD4;
		S.pos = 0;
		if (cmd == 0x10D3)
			put(b, 0, 1);
		return 0;
	case 0x10D4:		/* air gap row */
	case 0x10E0: case 0x10E1: case 0x10E2: case 0x10E3:	/* chunked reads */
		stream_read(cmd & 0xFF, b, 2, get(b, 0) - 2);
		return 0;
	case 0x10F3:		/* test trigger: [0] byte count with the opcode, then parameters */
		n = clamp(get(b, 0), 1, 255);
		w[0] = 0xF3;
		for (i = 1; i < n; i++)
			w[i] = get(b, i);
		ctl(w, n, &(struct buf){ NULL, 0 });
		return 0;
	case 0x2005:		/* driver version */
	case 0x2006:		/* daemon version */
		for (i = 0; i < 4; i++)
			put(b, i, at(cmd == 0x2005 ? &P.driver_ver : &P.daemon_ver, i));
		return 0;
	case 0x200A:		/* TRANSFER: [0] write length, [1] read length, [2..] bytes */
		transfer(b, 2, get(b, 0), get(b, 1));
		return 0;
	case 0x200B:		/* register write; length 0 sets the address of raw reads */
		if (addr(b) == 0x080000)	/* ICE fire: 0x1000 set fires one channel (second reading) */
			S.kind = get(b, 4) & 0x10 ? 0x0A : 0;
		if (!get(b, 7)) {
			S.sel = 'M';
			S.base = addr(b);
			S.pos = 0;
		}
		return 0;
	case 0x200C:		/* 32-bit register read */
		n = addr(b);
		for (i = 0; i < 4; i++)
			put(b, i, mem_byte(n + i));
		return 0;
	case 0x2011:		/* 8-bit register read */
		put(b, 0, mem_byte(addr(b)));
		return 0;
	case 0x2015:		/* all points under X driving */
	case 0x2016:		/* all points under Y driving */
		all_points(b, cmd == 0x2015);
		return 0;
	case 0x2017:		/* frame packets: 16-bit when [0] is 0x23, else 8-bit */
	case 0x2027:		/* frame packets, 16-bit (2120) */
	case 0x2036:		/* frame packets, 16-bit (2510) */
		packets(b, cmd != 0x2017 || get(b, 0) == 0x23);
		return 0;
	case 0x2019:		/* report rate */
		put(b, 0, S.reporting ? P.report_rate : 0);
		return 0;
	case 0x201A:		/* report rate start */
	case 0x201B:		/* report rate end */
		S.reporting = cmd == 0x201A;
		return 0;
	case 0x2023:		/* 2120 information */
		put(b, 0, P.chip >> 8);
		put(b, 1, P.chip);
		put(b, 6, P.x_ch);
		put(b, 7, P.y_ch);
		return 0;
	case 0x2025:		/* raw read: [1] = n+2, the next n bytes from [2] */
		stream_read(S.sel, b, 2, get(b, 1) - 2);
		return 0;
	case 0x2030:		/* raw write/read: [0] length, [1..2] read length, [3..] bytes */
		transfer(b, 3, get(b, 0), get(b, 1) | get(b, 2) << 8);
		return 0;
	}
	if (cmd >= 0x1000 && cmd <= 0x10FF) {	/* one opcode, parameters from [0], reply into [0] */
		n = b->n < 255 ? b->n : 255;
		w[0] = cmd & 0xFF;
		for (i = 0; i < n; i++)
			w[i + 1] = b->p[i];
		ctl(w, n + 1, b);
		return 0;
	}
	return ERR_JAVA_CMD;
}

/* ---- JNI: CallShareLibrary ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	pthread_mutex_lock(&mu);
	load_panel();
	pthread_mutex_unlock(&mu);
	return JNI_VERSION_1_6;
}

JNIEXPORT jlong JNICALL Java_com_pelvedex_touchutility_CallShareLibrary_exeCommand(
	JNIEnv *env, jclass cls, jlong cmd, jbyteArray arr, jstring path)
{
	struct buf b = { NULL, 0 };
	long r;

	if (arr) {
		b.p = (unsigned char *)(*env)->GetByteArrayElements(env, arr, NULL);
		b.n = b.p ? (*env)->GetArrayLength(env, arr) : 0;
	}
	pthread_mutex_lock(&mu);
	r = command(cmd, &b);
	pthread_mutex_unlock(&mu);
	if (b.p)
		(*env)->ReleaseByteArrayElements(env, arr, (jbyte *)b.p, 0);
	return r;
}

static jbyteArray byte_array(JNIEnv *env, const struct list *l, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	int i;

	for (i = 0; a && i < n; i++) {
		jbyte v = (jbyte)at(l, i);

		(*env)->SetByteArrayRegion(env, a, i, 1, &v);
	}
	return a;
}

JNIEXPORT jobject JNICALL Java_com_pelvedex_touchutility_CallShareLibrary_getPanelInfor(
	JNIEnv *env, jclass cls)
{
	jclass c = (*env)->FindClass(env, PKG "CallShareLibrary$pelvedex_info");
	jmethodID init = c ? (*env)->GetMethodID(env, c, "<init>", "()V") : NULL;
	jobject o = init ? (*env)->NewObject(env, c, init) : NULL;
	jintArray crc;
	struct list mode = { 0 };
	int i;

	if (!o)
		return NULL;	/* a Java exception is pending */
#define F(name, sig) (*env)->GetFieldID(env, c, name, sig)
	pthread_mutex_lock(&mu);
	append(&mode, S.mode ? S.mode : P.mode);
	(*env)->SetIntField(env, o, F("protocol", "I"), P.protocol);
	(*env)->SetByteField(env, o, F("protocol_flag", "B"), (jbyte)(P.protocol >> 16));
	(*env)->SetByteField(env, o, F("ic_num", "B"), (jbyte)P.ic_num);
	(*env)->SetObjectField(env, o, F("ic_name", "Ljava/lang/String;"),
			       (*env)->NewStringUTF(env, P.ic_name));
	(*env)->SetObjectField(env, o, F("mode", "[B"), byte_array(env, &mode, P.ic_num));
	(*env)->SetObjectField(env, o, F("fw_ver", "[B"), byte_array(env, &P.fw_ver, 8));
	(*env)->SetObjectField(env, o, F("core_ver", "[B"), byte_array(env, &P.core_ver, 4));
	(*env)->SetObjectField(env, o, F("module_name", "Ljava/lang/String;"),
			       (*env)->NewStringUTF(env, P.module));
	(*env)->SetShortField(env, o, F("x_ch", "S"), (jshort)P.x_ch);
	(*env)->SetShortField(env, o, F("y_ch", "S"), (jshort)P.y_ch);
	(*env)->SetShortField(env, o, F("x_resolution", "S"), (jshort)P.x_res);
	(*env)->SetShortField(env, o, F("y_resolution", "S"), (jshort)P.y_res);
	crc = (*env)->NewIntArray(env, P.ic_num);
	for (i = 0; crc && i < P.ic_num; i++) {
		jint v = at(&P.ap_crc, i);

		(*env)->SetIntArrayRegion(env, crc, i, 1, &v);
	}
	(*env)->SetObjectField(env, o, F("ap_crc", "[I"), crc);
	pthread_mutex_unlock(&mu);
#undef F
	free(mode.v);
	return o;
}

JNIEXPORT jstring JNICALL Java_com_pelvedex_touchutility_CallShareLibrary_getLastSensorTestLogPath(
	JNIEnv *env, jclass cls)
{
	jstring s;

	pthread_mutex_lock(&mu);
	s = (*env)->NewStringUTF(env, S.log_path);
	pthread_mutex_unlock(&mu);
	return s;
}

/* ---- daemon jobs ---- */

/* The value of --key=value (or "" for a bare --key), NULL when absent. */
static const char *opt(int n, char **av, const char *key)
{
	size_t k = strlen(key);
	int i;

	for (i = 1; i < n; i++)
		if (!strncmp(av[i], "--", 2) && !strncmp(av[i] + 2, key, k)
		    && (av[i][2 + k] == '=' || !av[i][2 + k]))
			return av[i][2 + k] ? av[i] + 3 + k : "";
	return NULL;
}

static int job_sensor_test(int n, char **av)
{
	const char *ini = opt(n, av, "input-file"), *dir = opt(n, av, "output-dir");
	const char *barcode = opt(n, av, "barcode"), *panel = getenv("PELVEDEX_PANEL");
	char path[4096], stamp[32], *line = NULL;
	size_t cap = 0;
	int lines = 0, r, x, y;
	time_t now = time(NULL);
	struct tm tm;
	FILE *in, *log;

	if (!ini || !dir || !*dir)
		return ERR_PARAM;
	in = fopen(ini, "r");
	if (!in)
		return ERR_ST_OPEN_FILE;
	while (getline(&line, &cap, in) >= 0)
		lines++;
	fclose(in);
	free(line);
	mkdir(dir, 0777);
	localtime_r(&now, &tm);
	strftime(stamp, sizeof stamp, "%Y%m%d_%H%M%S", &tm);

	pthread_mutex_lock(&mu);
	r = P.sensor_test;
	snprintf(path, sizeof path, "%s%sSensorTest_%s_%s.txt", dir,
		 dir[strlen(dir) - 1] == '/' ? "" : "/", r ? "FAIL" : "PASS", stamp);
	log = fopen(path, "w");
	if (!log) {
		pthread_mutex_unlock(&mu);
		return ERR_ST_OPEN_FILE;
	}
	fprintf(log, "Sensor test on the simulated panel (pelvedex stand-in)\n");
	fprintf(log, "Panel file: %s\n", panel && *panel ? panel : "(built-in defaults)");
	fprintf(log, "Step 1: open controller: OK\n");
	fprintf(log, "Step 2: read profile %s: %d lines\n", ini, lines);
	if (barcode)
		fprintf(log, "Barcode: %s\n", barcode);
	fprintf(log, "Step 3: panel: IC %s (chip 0x%04X), protocol 0x%06X, X %d, Y %d\n",
		P.ic_name, P.chip & 0xFFFF, P.protocol, P.x_ch, P.y_ch);
	fprintf(log, "Step 4: node data\n");
	for (y = 0; y < P.y_ch; y++) {
		fprintf(log, "Y%02d:", y);
		for (x = 0; x < P.x_ch; x++)
			fprintf(log, " %d", at(&P.frame, P.x_ch * y + x));
		fprintf(log, "\n");
	}
	fprintf(log, "Step 5: short test X/Y:");
	for (x = 0; x < P.x_ch; x++)
		fprintf(log, " %d/%d", at(&P.short_x, x), at(&P.short2_x, x));
	for (y = 0; y < P.y_ch; y++)
		fprintf(log, " %d/%d", at(&P.short_y, y), at(&P.short2_y, y));
	fprintf(log, "\nResult: %s (%d)\n", r ? "FAIL" : "PASS", r);
	fclose(log);
	snprintf(S.log_path, sizeof S.log_path, "%s", path);
	pthread_mutex_unlock(&mu);
	return r;
}

static void fill(jint *v, const struct list *l, int n)
{
	int i;

	for (i = 0; i < n; i++)
		v[i] = at(l, i);
}

static int job_cdc(JNIEnv *env, int n, char **av)
{
	const char *cmd = opt(n, av, "cmd"), *colon = cmd ? strchr(cmd, ':') : NULL;
	jclass c = (*env)->FindClass(env, PKG "CDCToolActivity");
	jmethodID m = c ? (*env)->GetMethodID(env, c, "receiveData", "([I[I[IZ[I[IIZ[II[II)V") : NULL;
	jobject o = m ? (*env)->AllocObject(env, c) : NULL;
	jintArray mc, sx, sy, none;
	jint *v;
	int frames, nx, ny, stops, f, r = 0;

	if (!o)
		return ERR_OPEN;	/* a Java exception is pending */
	if (!colon || !number(colon + 1, &frames) || frames < 0)
		return ERR_PARAM;
	pthread_mutex_lock(&mu);
	nx = P.x_ch;
	ny = P.y_ch;
	stops = S.stops;
	pthread_mutex_unlock(&mu);
	mc = (*env)->NewIntArray(env, nx * ny);
	sx = (*env)->NewIntArray(env, nx);
	sy = (*env)->NewIntArray(env, ny);
	none = (*env)->NewIntArray(env, 0);
	v = malloc(nx * ny * sizeof *v);
	if (!mc || !sx || !sy || !none || !v) {
		free(v);
		return ERR_MEMORY;
	}
	for (f = 0; f < frames; f++) {	/* every type shows the panel's values */
		pthread_mutex_lock(&mu);
		if (S.stops != stops) {
			pthread_mutex_unlock(&mu);
			break;
		}
		fill(v, &P.frame, nx * ny);
		(*env)->SetIntArrayRegion(env, mc, 0, nx * ny, v);
		fill(v, &P.self_x, nx);
		(*env)->SetIntArrayRegion(env, sx, 0, nx, v);
		fill(v, &P.self_y, ny);
		(*env)->SetIntArrayRegion(env, sy, 0, ny, v);
		pthread_mutex_unlock(&mu);
		(*env)->CallVoidMethod(env, o, m, mc, sx, sy, JNI_FALSE, none, none, 0,
				       JNI_FALSE, none, 0, none, 0);
		if ((*env)->ExceptionCheck(env)) {
			r = ERR_OPEN;
			break;
		}
		nap(50);
	}
	free(v);
	return r;
}

/* One statistics block of the Frequency job (max, average, frame count), NULL when absent. */
static jintArray freq_block(JNIEnv *env, const char *spec, int frames, int *len)
{
	int s, e, st, i;
	jint *v;
	jintArray a;

	*len = 0;
	if (!spec || sscanf(spec, "%d,%d,%d", &s, &e, &st) != 3 || st <= 0 || e < s
	    || (e - s) / st >= 10000)
		return NULL;
	*len = (e - s) / st + 1;
	v = malloc(3 * *len * sizeof *v);
	a = v ? (*env)->NewIntArray(env, 3 * *len) : NULL;
	if (a) {
		pthread_mutex_lock(&mu);
		for (i = 0; i < *len; i++) {
			v[i] = at(&P.freq, i);
			v[*len + i] = v[i] / 2;
			v[2 * *len + i] = frames;
		}
		pthread_mutex_unlock(&mu);
		(*env)->SetIntArrayRegion(env, a, 0, 3 * *len, v);
	}
	free(v);
	return a;
}

static int job_frequency(JNIEnv *env, int n, char **av)
{
	const char *fc = opt(n, av, "frame-cnt");
	jclass c = (*env)->FindClass(env, PKG "NoiseFrequencyActivity");
	jmethodID m = c ? (*env)->GetMethodID(env, c, "receiveData", "([II[II[II)V") : NULL;
	jobject o = m ? (*env)->AllocObject(env, c) : NULL;
	jintArray sine, mc, sc;
	int frames = 1, ls, lm, lc;

	if (!o)
		return ERR_OPEN;	/* a Java exception is pending */
	if (fc && !number(fc, &frames))
		return ERR_PARAM;
	sine = freq_block(env, opt(n, av, "sine"), frames, &ls);
	if (!sine)
		return ERR_PARAM;
	mc = freq_block(env, opt(n, av, "mc-swcap"), frames, &lm);
	sc = freq_block(env, opt(n, av, "sc-swcap"), frames, &lc);
	(*env)->CallVoidMethod(env, o, m, sine, ls, mc, lm, sc, lc);
	return (*env)->ExceptionCheck(env) ? ERR_OPEN : 0;
}

static int job_console(JNIEnv *env, int n, char **av)
{
	const char *cmd = opt(n, av, "cmd"), *p;
	jclass c = (*env)->FindClass(env, PKG "ConsoleActivity");
	jmethodID m = c ? (*env)->GetMethodID(env, c, "receiveData", "([C)V") : NULL;
	jobject o = m ? (*env)->AllocObject(env, c) : NULL;
	unsigned char w[256];
	struct buf r;
	jcharArray a;
	jchar v;
	int nw, nr, off = -1, wn = 0, i;

	if (!o)
		return ERR_OPEN;	/* a Java exception is pending */
	if (!cmd || sscanf(cmd, "%d:%d:%n", &nw, &nr, &off) != 2 || off < 0 || nw < 0 || nr < 0
	    || nr > 65535)
		return ERR_PARAM;
	for (p = cmd + off; *p && wn < nw && wn < 256; wn++) {
		char *end;
		long b = strtol(p, &end, 16);

		if (end == p || b < 0 || b > 255 || (*end && *end != '-'))
			return ERR_PARAM;
		w[wn] = (unsigned char)b;
		p = *end ? end + 1 : end;
	}
	r.n = nr;
	r.p = calloc(nr + 1, 1);
	a = r.p ? (*env)->NewCharArray(env, nr) : NULL;
	if (!a) {
		free(r.p);
		return ERR_MEMORY;
	}
	pthread_mutex_lock(&mu);
	ctl(w, wn, &r);
	pthread_mutex_unlock(&mu);
	for (i = 0; i < nr; i++) {
		v = r.p[i];
		(*env)->SetCharArrayRegion(env, a, i, 1, &v);
	}
	free(r.p);
	(*env)->CallVoidMethod(env, o, m, a);
	return (*env)->ExceptionCheck(env) ? ERR_OPEN : 0;
}

static int job_wifi(int n, char **av)
{
	const char *ip = opt(n, av, "ip");
	unsigned a[4];
	char end;

	struct sockaddr_in to = { .sin_family = AF_INET, .sin_port = htons(9990) };
	struct pollfd pf = { .events = POLLOUT };
	int err = 1;
	socklen_t len = sizeof(err);

	if (!ip || sscanf(ip, "%u.%u.%u.%u%c", &a[0], &a[1], &a[2], &a[3], &end) != 4
	    || a[0] > 255 || a[1] > 255 || a[2] > 255 || a[3] > 255)
		return ERR_PARAM;
	to.sin_addr.s_addr = htonl(a[0] << 24 | a[1] << 16 | a[2] << 8 | a[3]);
	pf.fd = socket(AF_INET, SOCK_STREAM, 0);
	if (pf.fd < 0)
		return ERR_OPEN;
	fcntl(pf.fd, F_SETFL, O_NONBLOCK);
	if (connect(pf.fd, (struct sockaddr *)&to, sizeof(to)) == 0)
		err = 0;
	else if (poll(&pf, 1, 1000) == 1)
		getsockopt(pf.fd, SOL_SOCKET, SO_ERROR, &err, &len);
	close(pf.fd);
	return err ? ERR_OPEN : 0;
}

JNIEXPORT jint JNICALL Java_com_pelvedex_touchutility_CallShareLibrary_exeDaemonMain(
	JNIEnv *env, jclass cls, jobjectArray argv)
{
	int total = argv ? (*env)->GetArrayLength(env, argv) : 0, n = 0, i, r, present;
	char **av = calloc(total + 1, sizeof *av);

	if (!av)
		return ERR_MEMORY;
	for (i = 0; i < total; i++) {	/* "" and null entries are skipped */
		jstring s = (*env)->GetObjectArrayElement(env, argv, i);
		const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;

		if (c && *c)
			av[n++] = strdup(c);
		if (c)
			(*env)->ReleaseStringUTFChars(env, s, c);
		if (s)
			(*env)->DeleteLocalRef(env, s);
	}
	pthread_mutex_lock(&mu);
	if (n && !strcmp(av[0], "PanelInfor"))
		load_panel();
	if (n && !strcmp(av[0], "SensorTest"))
		S.log_path[0] = 0;
	present = P.present;
	pthread_mutex_unlock(&mu);

	if (!n)
		r = ERR_PARAM;
	else if (!present)
		r = ERR_OPEN;
	else if (!strcmp(av[0], "PanelInfor"))
		r = 0;
	else if (!strcmp(av[0], "SensorTest"))
		r = job_sensor_test(n, av);
	else if (!strcmp(av[0], "CDC"))
		r = job_cdc(env, n, av);
	else if (!strcmp(av[0], "Frequency"))
		r = job_frequency(env, n, av);
	else if (!strcmp(av[0], "Console"))
		r = job_console(env, n, av);
	else if (!strcmp(av[0], "Wifi"))
		r = job_wifi(n, av);
	else
		r = ERR_JAVA_CMD;
	for (i = 0; i < n; i++)
		free(av[i]);
	free(av);
	return r;
}

/* ---- JNI: ReportRateTestActivity ---- */

JNIEXPORT jlong JNICALL Java_com_pelvedex_touchutility_ReportRateTestActivity_getilitektouch(
	JNIEnv *env, jclass cls, jlong touch)
{
	return 0;
}

JNIEXPORT jlong JNICALL Java_com_pelvedex_touchutility_ReportRateTestActivity_ReportRate(
	JNIEnv *env, jclass cls, jlong index)
{
	long r;

	pthread_mutex_lock(&mu);
	r = P.report_rate;
	pthread_mutex_unlock(&mu);
	return r;
}

/* ---- JNI: saveCommand / save of the USB and frequency screens ----
 * Each call appends one CSV line "cmd,v0,v1,.." to the file given, or, without a file, to
 * the last two files given (a screen names its SD card and app copies, then sends data).
 */
static jlong save_line(JNIEnv *env, jlong cmd, jintArray data, jstring path)
{
	const char *c = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
	jint *v = data ? (*env)->GetIntArrayElements(env, data, NULL) : NULL;
	int n = v ? (*env)->GetArrayLength(env, data) : 0, i, t, r = 0;
	char p[4096] = "";
	FILE *f;

	if (c) {
		snprintf(p, sizeof p, "%s", c);
		(*env)->ReleaseStringUTFChars(env, path, c);
	}
	pthread_mutex_lock(&mu);
	if (*p && strcmp(p, S.rec[0]) && strcmp(p, S.rec[1])) {
		memcpy(S.rec[1], S.rec[0], sizeof S.rec[0]);
		memcpy(S.rec[0], p, sizeof p);
	}
	for (t = 0; t < 2; t++) {
		const char *to = *p ? (t ? "" : p) : S.rec[t];

		if (!*to)
			continue;
		f = fopen(to, "a");
		if (!f) {
			r = ERR_OPEN;
			continue;
		}
		fprintf(f, "%ld", (long)cmd);
		for (i = 0; i < n; i++)
			fprintf(f, ",%d", (int)v[i]);
		fprintf(f, "\n");
		fclose(f);
	}
	pthread_mutex_unlock(&mu);
	if (v)
		(*env)->ReleaseIntArrayElements(env, data, v, JNI_ABORT);
	return r;
}

JNIEXPORT jlong JNICALL Java_com_pelvedex_touchutility_SensorTestUSBActivity_saveCommand(
	JNIEnv *env, jobject self, jlong cmd, jintArray data, jstring path)
{
	return save_line(env, cmd, data, path);
}

JNIEXPORT jlong JNICALL Java_com_pelvedex_touchutility_CDCToolUSBActivity_saveCommand(
	JNIEnv *env, jobject self, jlong cmd, jintArray data, jstring path)
{
	return save_line(env, cmd, data, path);
}

JNIEXPORT jlong JNICALL Java_com_pelvedex_touchutility_CDCToolUSBFreActivity_save(
	JNIEnv *env, jobject self, jlong cmd, jintArray data, jstring path)
{
	return save_line(env, cmd, data, path);
}

JNIEXPORT jlong JNICALL Java_com_pelvedex_touchutility_CDCToolI2CFreActivity_save(
	JNIEnv *env, jobject self, jlong cmd, jintArray data, jstring path)
{
	return save_line(env, cmd, data, path);
}
