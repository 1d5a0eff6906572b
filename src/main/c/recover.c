/*
 * libdecipher: recovery of deleted rows. The saved sms.db, ChatStorage.sqlite and notes.sqlite
 * are read raw and read-only; their free space (b-tree freeblocks, freelist pages and, when asked,
 * the unallocated gap of each leaf page) is carved for old records of one table, whose layout
 * SQLite gives (PRAGMA table_info). Old copies of rows still in the table (cells moved or rewritten)
 * are left out of the WhatsApp and Notes results; the SMS ones are left to PDB.count.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/mman.h>
#include <sys/stat.h>

#define MAXCOL 256

/* One decoded record: the serial type and value of each column it holds. */
typedef struct {
	int n;
	long long st[MAXCOL];
	const unsigned char *v[MAXCOL], *body, *end;
} record;

typedef struct carver carver;
struct carver {
	const unsigned char *f;		/* the mapped file */
	size_t size;
	unsigned psz, usable, npages;
	unsigned char *freed;		/* per page: 1 freelist leaf, 2 freelist trunk */
	int ncol, ipk, need;		/* the table: columns, INTEGER PRIMARY KEY, least columns of interest */
	char aff[MAXCOL];		/* 'i' integer, 't' text, else anything */
	int col[5];			/* the columns the caller asked for, -1 if missing */
	int (*rec)(carver *, record *);	/* per record: < 0 rejects it */
	void (*loose)(carver *, const unsigned char *, size_t);	/* per span no record took, may be NULL */
	JNIEnv *env;
	jobject obj;
	jmethodID mid;
	int stop;			/* a callback threw */
	int partial;			/* the columns of interest may run past the record's end: rec clips them */
	const char *live_setup, *live_sql, *seen_sql;	/* SQL run first; a query on ?1, ?2 finding a live row; an insert of them, ignored when sent before */
	sqlite3_stmt *live, *seen;
};

static unsigned get2(const unsigned char *p) { return p[0] << 8 | p[1]; }
static unsigned get4(const unsigned char *p) { return (unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

/* Reads a varint before e; returns its length, 0 if cut off. */
static int varint(const unsigned char *p, const unsigned char *e, long long *v)
{
	unsigned long long x = 0;
	for (int i = 0; i < 9 && p + i < e; i++) {
		if (i == 8) {
			*v = x << 8 | p[i];
			return 9;
		}
		x = x << 7 | (p[i] & 0x7f);
		if (!(p[i] & 0x80)) {
			*v = x;
			return i + 1;
		}
	}
	return 0;
}

static long long stsize(long long t)
{
	static const int sz[] = { 0, 1, 2, 3, 4, 6, 8, 8, 0, 0 };
	return t < 10 ? sz[t] : (t - 12) / 2;
}

/* Whether serial type t may be column i's. */
static int fits(carver *c, int i, long long t)
{
	if (t < 0 || t == 10 || t == 11 || t > (1 << 27))
		return 0;
	if (i == c->ipk)
		return t == 0;
	if (c->aff[i] == 'i')
		return t < 10;
	return c->aff[i] != 't' || t == 0 || (t >= 13 && t & 1);
}

/* The UTF-8 length of the printable character at p, 0 if none. */
static int u8len(const unsigned char *p, const unsigned char *e)
{
	int n = *p < 0x80 ? 1 : *p >= 0xc2 && *p < 0xe0 ? 2 : *p >= 0xe0 && *p < 0xf0 ? 3 : *p >= 0xf0 && *p < 0xf5 ? 4 : 0;
	if (n == 1)
		return (*p >= 0x20 && *p < 0x7f) || *p == '\n' || *p == '\t' || *p == '\r';
	if (!n || p + n > e)
		return 0;
	for (int i = 1; i < n; i++)
		if ((p[i] & 0xc0) != 0x80)
			return 0;
	return n;
}

/* Whether n bytes are printable UTF-8 text. */
static int clean(const unsigned char *s, int n)
{
	int k;
	for (const unsigned char *e = s + n; s < e; s += k)
		if (!(k = u8len(s, e)))
			return 0;
	return 1;
}

/* How many of the n bytes at v lie before end, a UTF-8 character cut there left out. */
static long long within(const unsigned char *v, long long n, const unsigned char *end)
{
	if (v + n <= end)
		return n;
	n = v < end ? end - v : 0;
	for (int i = 1; i <= 3 && i <= n; i++)
		if ((v[n - i] & 0xc0) != 0x80) {	/* the last character's first byte */
			if ((v[n - i] >= 0xf0 ? 4 : v[n - i] >= 0xe0 ? 3 : v[n - i] >= 0xc0 ? 2 : 1) > i)
				n -= i;
			break;
		}
	return n;
}

/* Where a payload of n bytes starting at pay leaves its page, the overflow page number excluded. */
static const unsigned char *local_end(carver *c, const unsigned char *pay, long long n)
{
	long long U = c->usable, minl = (U - 12) * 32 / 255 - 23, l = n;
	if (n > U - 35 && (l = minl + (n - minl) % (U - 4)) > U - 35)
		l = minl;
	return pay + l;
}

/*
 * Reads the record header at p into r (serial types) and *hs, *body (header and values sizes);
 * mode 0 with its header size varint; mode 1 serial types alone (the size varint lost); mode 2
 * serial types from column 1 on, column 0 being the lost INTEGER PRIMARY KEY. Without the size
 * the header runs as far as the types fit, or stops where the record would end exactly at e.
 * Returns where the values start, NULL if no plausible header is there.
 */
static const unsigned char *header(carver *c, const unsigned char *p, const unsigned char *e, int mode, record *r, long long *hs, long long *body)
{
	const unsigned char *q = p, *he = e;
	long long t, U = c->usable;
	int k;

	r->n = 0;
	*hs = *body = 0;
	if (mode == 0) {
		if (!(k = varint(q, e, hs)) || *hs <= k || *hs > 9 * c->ncol + 9 || *hs > e - p)
			return NULL;
		he = p + *hs;
		q += k;
	} else if (mode == 2) {
		if (c->ipk != 0)
			return NULL;
		r->st[r->n++] = 0;
	}
	while (q < he && r->n < c->ncol) {
		if (!(k = varint(q, he, &t)) || !fits(c, r->n, t)) {
			if (mode)
				break;
			return NULL;
		}
		r->st[r->n++] = t;
		*body += stsize(t);
		q += k;
		if (mode && r->n >= c->need) {	/* the lost header size varint */
			*hs = q - p + (mode == 2);
			*hs += *hs < 127 ? 1 : 2;
			if (local_end(c, q - *hs, *hs + *body) + (*hs + *body > U - 35 ? 4 : 0) == e)
				break;
		}
	}
	return r->n < c->need || (mode == 0 && q != he) ? NULL : q;
}

/* Where the cell whose record (payload bytes) starts at y begins: after lo, before its size and rowid varints; y if not found. */
static const unsigned char *cell_start(const unsigned char *lo, const unsigned char *y, long long payload)
{
	for (const unsigned char *z = y - 2; z >= lo && z >= y - 18; z--) {
		long long v;
		int a = varint(z, y, &v), b;
		if (a && v == payload && (b = varint(z + a, y, &v)) && z + a + b == y)
			return z;
	}
	return y;
}

/*
 * Decodes the record whose header (see header()) starts at p, its cell ending by e, and hands it
 * to c->rec. A tail past e, or past the start of another cell (both overwritten), is cut off; the
 * columns of interest must lie before the cut unless c->partial, and their text must be clean.
 * Returns the bytes taken, 0 if nothing plausible (or the caller's check refused it).
 */
static size_t carve_at(carver *c, const unsigned char *p, const unsigned char *e, int mode)
{
	record r, other;
	long long hs, body, have, U = c->usable, h2, b2;
	const unsigned char *q = header(c, p, e, mode, &r, &hs, &body), *end, *x;
	unsigned char *buf = NULL;
	int k;

	if (!q || (end = local_end(c, q - hs, hs + body)) < q)
		return 0;
	r.body = q;
	have = body;
	if (hs + body > U - 35 && end + 4 <= e) {	/* the rest is on overflow pages, followed while they are free */
		unsigned pg = get4(end);
		if (body > (long long)c->npages * U || !(buf = calloc(1, body)))
			return 0;
		memcpy(buf, q, have = end - q);
		while (have < body && pg && pg <= c->npages && c->freed[pg] == 1) {
			const unsigned char *o = c->f + (size_t)(pg - 1) * c->psz;
			long long n = body - have < U - 4 ? body - have : U - 4;
			memcpy(buf + have, o + 4, n);
			have += n;
			pg = get4(o);
		}
		r.body = buf;
		have = c->partial ? have : body;	/* the pages not found: zeros, or cut off */
		end += 4;
	} else if (end > e || hs + body > U - 35) {
		end = end < e ? end : e;
		have = end - q;
	}
	for (int i = 0, off = 0; i < r.n; off += stsize(r.st[i++]))
		r.v[i] = r.body + off;
	x = q + (r.v[c->need - 1] - r.body) + stsize(r.st[c->need - 1]);	/* the end of the columns of interest */
	for (const unsigned char *y = q, *z = NULL; !z && y < x + 11 && y < e; y++)	/* + a cell's size and rowid */
		for (int m = 0; m < 3 && !z; m++)
			if (header(c, y, e, m, &other, &h2, &b2) && (z = m ? y : cell_start(q, y, h2 + b2)) < end) {
				end = z;
				have = have < z - q ? have : z - q;
			}
	r.end = r.body + have;
	k = c->partial || r.v[c->need - 1] + stsize(r.st[c->need - 1]) <= r.end ? 0 : -1;
	for (int i = 0; i < c->need && !k; i++)	/* misaligned values seldom make clean text */
		if (c->aff[i] == 't' && r.st[i] >= 13 && !clean(r.v[i], within(r.v[i], stsize(r.st[i]), r.end)))
			k = -1;
	k = k ? k : c->rec(c, &r);
	free(buf);
	return k < 0 ? 0 : end - p;
}

/* Carves the free bytes [a, e) of a page: records where they decode, loose spans between. */
static void scan(carver *c, const unsigned char *a, const unsigned char *e)
{
	const unsigned char *p = a, *lo = a;
	while (p < e && !c->stop) {
		size_t n = 0;
		for (int m = 0; c->ncol && m < 3 && !n && (e - p < 4 || get4(p)); m++)	/* four NULLs start none of ours */
			n = carve_at(c, p, e, m);
		if (!n) {
			p++;
			continue;
		}
		if (c->loose && p > lo)
			c->loose(c, lo, p - lo);
		lo = p += n;
	}
	if (c->loose && lo < e && !c->stop)
		c->loose(c, lo, e - lo);
}

/* Walks every page: freeblocks of leaf table pages, freed pages whole, gaps if asked. */
static void walk(carver *c, int gaps)
{
	for (unsigned pg = 1; pg <= c->npages && !c->stop; pg++) {
		const unsigned char *d = c->f + (size_t)(pg - 1) * c->psz, *h = d + (pg == 1 ? 100 : 0), *e = d + c->usable;
		if (c->freed[pg] == 2) {
			if (get4(d + 4) < (c->usable - 8) / 4)
				scan(c, d + 8 + 4 * get4(d + 4), e);
			continue;
		}
		const unsigned char *gap = h + 8 + 2 * get2(h + 3), *start = d + (get2(h + 5) ? get2(h + 5) : 65536);
		if (h[0] != 13 || gap > e)
			continue;
		if (c->freed[pg]) {
			scan(c, gap, e);
			continue;
		}
		for (unsigned fb = get2(h + 1), prev = 0; fb > prev && fb + 4 <= c->usable && !c->stop; prev = fb, fb = get2(d + fb)) {
			if (fb + get2(d + fb + 2) > c->usable)
				break;
			scan(c, d + fb + 4, d + fb + get2(d + fb + 2));
		}
		if (gaps && gap < start && start <= e)
			scan(c, gap, start);
	}
}

/* Opens a database read-only and untouched (no journal, no locks), NULL if unreadable. */
static sqlite3 *open_ro(const char *path)
{
	char uri[8192];
	int n = snprintf(uri, sizeof uri, "file:");
	sqlite3 *db = NULL;
	for (; *path && n < (int)sizeof uri - 16; path++)
		n += strchr("%?#", *path) ? sprintf(uri + n, "%%%02X", *path) : (uri[n] = *path, 1);
	strcpy(uri + n, "?immutable=1");
	if (sqlite3_open_v2(uri, &db, SQLITE_OPEN_READONLY | SQLITE_OPEN_URI, NULL) != SQLITE_OK
	    || sqlite3_exec(db, "SELECT count(*) FROM sqlite_master", NULL, NULL, NULL) != SQLITE_OK) {
		sqlite3_close(db);
		return NULL;
	}
	return db;
}

/* The layout of table: column count, affinities, the INTEGER PRIMARY KEY and the named columns. */
static void layout(carver *c, sqlite3 *db, const char *table, const char **names, int nn)
{
	char sql[128];
	sqlite3_stmt *st;
	c->ncol = 0;
	c->ipk = -1;
	c->need = 1;
	for (int i = 0; i < nn; i++)
		c->col[i] = -1;
	snprintf(sql, sizeof sql, "PRAGMA table_info(%s)", table);
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK)
		return;
	while (sqlite3_step(st) == SQLITE_ROW && c->ncol < MAXCOL) {
		const char *name = (const char *)sqlite3_column_text(st, 1), *type = (const char *)sqlite3_column_text(st, 2);
		int pk = sqlite3_column_int(st, 5), i = c->ncol++;
		type = type ? type : "";
		c->aff[i] = sqlite3_strlike("%INT%", type, 0) == 0 ? 'i'
			: sqlite3_strlike("%CHAR%", type, 0) == 0 || sqlite3_strlike("%CLOB%", type, 0) == 0
			|| sqlite3_strlike("%TEXT%", type, 0) == 0 ? 't' : 'a';
		if (pk == 1 && sqlite3_stricmp(type, "INTEGER") == 0)
			c->ipk = i;
		else if (pk > 1)
			c->ipk = -2;
		for (int j = 0; j < nn; j++)
			if (name && sqlite3_stricmp(name, names[j]) == 0) {
				c->col[j] = i;
				c->need = i + 1 > c->need ? i + 1 : c->need;
			}
	}
	sqlite3_finalize(st);
	if (c->ipk == -2)
		c->ipk = -1;
}

/*
 * Carves table's deleted rows out of the file at path (layout from db, else from the file),
 * calling c->rec and c->loose. Returns -1 if the file is not an SQLite database.
 */
static int carve_file(carver *c, const char *path, sqlite3 *db, const char *table, const char **names, int nn, int gaps)
{
	struct stat sb;
	int fd = open(path, O_RDONLY);
	void *m = MAP_FAILED;
	if (fd >= 0 && fstat(fd, &sb) == 0 && sb.st_size >= 512)
		m = mmap(NULL, sb.st_size, PROT_READ, MAP_PRIVATE, fd, 0);
	if (fd >= 0)
		close(fd);
	if (m == MAP_FAILED)
		return -1;
	c->f = m;
	c->size = sb.st_size;
	c->psz = get2(c->f + 16) == 1 ? 65536 : get2(c->f + 16);
	if (memcmp(c->f, "SQLite format 3", 16) || c->psz < 512 || (c->psz & (c->psz - 1))) {
		munmap(m, c->size);
		return -1;
	}
	c->usable = c->psz - c->f[20];
	c->npages = c->size / c->psz;
	c->freed = calloc(c->npages + 1, 1);
	for (unsigned t = get4(c->f + 32), n = 0; t && t <= c->npages && n++ < c->npages; t = get4(c->f + (size_t)(t - 1) * c->psz)) {
		const unsigned char *d = c->f + (size_t)(t - 1) * c->psz;
		c->freed[t] = 2;
		for (unsigned i = 0; i < get4(d + 4) && 12 + 4 * i <= c->usable; i++)
			if (get4(d + 8 + 4 * i) <= c->npages && c->freed[get4(d + 8 + 4 * i)] != 2)
				c->freed[get4(d + 8 + 4 * i)] = 1;
	}
	sqlite3 *own = db ? NULL : open_ro(path);
	c->ncol = 0;
	c->live = c->seen = NULL;
	if (db || own)
		layout(c, db ? db : own, table, names, nn);
	if (own && c->live_sql && sqlite3_exec(own, c->live_setup, NULL, NULL, NULL) == SQLITE_OK
	    && (sqlite3_prepare_v2(own, c->live_sql, -1, &c->live, NULL) != SQLITE_OK
	    || sqlite3_prepare_v2(own, c->seen_sql, -1, &c->seen, NULL) != SQLITE_OK)) {
		sqlite3_finalize(c->live);
		c->live = NULL;
	}
	c->stop = 0;
	walk(c, gaps);
	sqlite3_finalize(c->live);
	sqlite3_finalize(c->seen);
	sqlite3_close(own);
	free(c->freed);
	munmap(m, c->size);
	return 0;
}

/* The bytes of column i if it holds text or a blob, else NULL. */
static const unsigned char *bytes(record *r, int i, int *len)
{
	if (i < 0 || i >= r->n || r->st[i] < 12)
		return NULL;
	*len = stsize(r->st[i]);
	return r->v[i];
}

/* The number in column i (a double truncated), 0 if NULL or absent. */
static long long num(record *r, int i)
{
	long long t = i < 0 || i >= r->n ? 0 : r->st[i], x;
	double dv;
	if (t == 9)
		return 1;
	if (t < 1 || t > 7)
		return 0;
	x = (signed char)r->v[i][0];
	for (int k = 1; k < stsize(t); k++)
		x = x << 8 | r->v[i][k];
	if (t < 7)
		return x;
	memcpy(&dv, &x, 8);
	return (long long)dv;
}

/*
 * Whether a live row has these values (c->live's ?1, ?2; b may be NULL; ?3 is what ?1 may be
 * followed by: "" or, if a was cut, U+10FFFF), so the record is an old copy of that row, or
 * whether they were sent already (another old copy of a deleted row).
 */
static int is_old(carver *c, const unsigned char *a, int an, int cut, const unsigned char *b, int bn)
{
	int hit = 0;
	for (sqlite3_stmt *st = c->live; st && !hit; st = st == c->live ? c->seen : NULL) {
		sqlite3_bind_text(st, 1, (const char *)a, an, SQLITE_STATIC);
		sqlite3_bind_text(st, 3, cut ? "\xf4\x8f\xbf\xbf" : "", -1, SQLITE_STATIC);
		if (b)
			sqlite3_bind_text(st, 2, (const char *)b, bn, SQLITE_STATIC);
		else
			sqlite3_bind_null(st, 2);
		hit = st == c->live ? sqlite3_step(st) == SQLITE_ROW : sqlite3_step(st) == SQLITE_DONE && !sqlite3_changes(sqlite3_db_handle(st));
		sqlite3_reset(st);
	}
	return hit;
}

/* Drops zeros at both ends of a span. */
static size_t trim(const unsigned char **s, size_t n)
{
	while (n && !**s)
		(*s)++, n--;
	while (n && !(*s)[n - 1])
		n--;
	return n;
}

static jbyteArray jbytes(JNIEnv *env, const unsigned char *s, size_t n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a)
		(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)s);
	return a;
}

/* Calls a ([B)V callback; a pending exception stops the carving. */
static void send_bytes(carver *c, const unsigned char *s, size_t n)
{
	jbyteArray a = jbytes(c->env, s, n);
	if (a) {
		(*c->env)->CallVoidMethod(c->env, c->obj, c->mid, a);
		(*c->env)->DeleteLocalRef(c->env, a);
	}
	c->stop = (*c->env)->ExceptionCheck(c->env);
}

static void throw_pdb(JNIEnv *env, const char *msg)
{
	jclass cls = (*env)->FindClass(env, "PDBException");
	if (cls)
		(*env)->ThrowNew(env, cls, msg);
}

/* ---- sms.db ---- */

static jfieldID temp_field(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "recoverDBTemp", "J");
}

static sqlite3 *temp_db(JNIEnv *env, jobject self)
{
	return (sqlite3 *)(intptr_t)(*env)->GetLongField(env, self, temp_field(env, self));
}

static void lost(carver *c, long long handle, const unsigned char *s, int n, long long date, int incoming)
{
	jbyteArray a = jbytes(c->env, s, n);
	if (a) {
		(*c->env)->CallVoidMethod(c->env, c->obj, c->mid, (jlong)handle, a, (jlong)date, (jint)incoming);
		(*c->env)->DeleteLocalRef(c->env, a);
	}
	c->stop = (*c->env)->ExceptionCheck(c->env);
}

/* A carved message: text (or attributedBody's NSString), handle_id, date, is_from_me. */
static int sms_rec(carver *c, record *r)
{
	int n = 0, bn;
	const unsigned char *s = bytes(r, c->col[0], &n), *b = bytes(r, c->col[4], &bn);
	if (!s && b && (b = memmem(b, bn, "NSString", 8)) && (b = memchr(b, '+', r->end - b)) && ++b < r->end) {
		long long l = *b++;
		if (l == 0x81 && b + 2 <= r->end)
			l = b[0] | b[1] << 8, b += 2;
		else if (l >= 0x80)
			l = -1;
		if (l >= 0 && l <= r->end - b)
			s = b, n = l;
	}
	if (!s || !n || !clean(s, n))
		return -1;
	long long h = num(r, c->col[1]), date = num(r, c->col[2]);
	if (date > 2518568965LL)
		date /= 1000000000;
	lost(c, h > 0 ? h : -1, s, n, date, c->col[3] >= 0 && c->col[3] < r->n ? !num(r, c->col[3]) : -1);
	return 0;
}

/* Aggressive mode: runs of printable text with a space in them, direction and sender unknown. */
static void sms_loose(carver *c, const unsigned char *s, size_t n)
{
	const unsigned char *e = s + n, *a = s, *b;
	for (; a < e && !c->stop; a = b > a ? b : a + 1) {
		int k, sp = 0;
		for (b = a; b < e && (k = u8len(b, e)); b += k)
			sp |= *b == ' ';
		if (b - a >= 4 && sp)
			lost(c, -1, a, b - a, 0, -1);
	}
}

JNIEXPORT void JNICALL Java_PDB_recoverOpen(JNIEnv *env, jobject self, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (!p)
		return;
	sqlite3 *db = open_ro(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	sqlite3_close(temp_db(env, self));	/* left open when the last recovery threw */
	(*env)->SetLongField(env, self, temp_field(env, self), (jlong)(intptr_t)db);
	if (!db)
		throw_pdb(env, "recoverOpen: not a readable SQLite database");
}

JNIEXPORT void JNICALL Java_PDB_recoverClose(JNIEnv *env, jobject self)
{
	sqlite3_close(temp_db(env, self));
	(*env)->SetLongField(env, self, temp_field(env, self), 0);
}

JNIEXPORT jlong JNICALL Java_PDB_lookupMaxHandle(JNIEnv *env, jobject self)
{
	sqlite3_stmt *st;
	jlong max = -1;
	sqlite3 *db = temp_db(env, self);
	if (db && sqlite3_prepare_v2(db, "SELECT max(ROWID) FROM handle", -1, &st, NULL) == SQLITE_OK) {
		if (sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL)
			max = sqlite3_column_int64(st, 0);
		sqlite3_finalize(st);
	}
	return max;
}

/* handle.id of a ROWID, normalised as MessagesDict.unformat: ids with '@', letters or no digit as they are, phone numbers to digits. */
JNIEXPORT jstring JNICALL Java_PDB_lookupHandle(JNIEnv *env, jobject self, jlong id)
{
	sqlite3_stmt *st;
	jstring s = NULL;
	sqlite3 *db = temp_db(env, self);
	if (!db || sqlite3_prepare_v2(db, "SELECT id FROM handle WHERE ROWID=?", -1, &st, NULL) != SQLITE_OK)
		return NULL;
	sqlite3_bind_int64(st, 1, id);
	if (sqlite3_step(st) == SQLITE_ROW && sqlite3_column_type(st, 0) != SQLITE_NULL) {
		const jchar *t = sqlite3_column_text16(st, 0);
		int n = sqlite3_column_bytes16(st, 0) / 2, keep = 0, digits = 0, k = 0;
		jchar *u = malloc(n * 2 + 2);
		for (int i = 0; i < n; i++) {
			keep |= t[i] == '@' || t[i] >= 0x80 || ((t[i] | 0x20) >= 'a' && (t[i] | 0x20) <= 'z');
			digits |= t[i] >= '0' && t[i] <= '9';
		}
		for (int i = 0; u && i < n; i++)
			if (keep || !digits || (t[i] >= '0' && t[i] <= '9'))
				u[k++] = t[i];
		if (u)
			s = (*env)->NewString(env, u, k);
		free(u);
	}
	sqlite3_finalize(st);
	return s;
}

/* Carves deleted messages out of the saved sms.db at path; lostMessageCB(J[BJI)V per message. */
JNIEXPORT void JNICALL Java_PDB_recoverFromFile(JNIEnv *env, jobject self, jstring path, jlong maxHandle, jboolean aggressive)
{
	static const char *names[] = { "text", "handle_id", "date", "is_from_me", "attributedBody" };
	carver c = { .rec = sms_rec, .loose = aggressive ? sms_loose : NULL, .env = env, .obj = self };
	const char *p;
	if (!(c.mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "lostMessageCB", "(J[BJI)V")))
		return;
	if (!(p = (*env)->GetStringUTFChars(env, path, NULL)))
		return;
	int rc = carve_file(&c, p, temp_db(env, self), "message", names, 5, aggressive);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (rc < 0 && !(*env)->ExceptionCheck(env))
		throw_pdb(env, "recoverFromFile: not an SQLite database");
}

/* ---- WhatsApp ChatStorage.sqlite ---- */

/*
 * A carved ZWAMESSAGE with text, laid out for lostWAMessageCB, which takes the digits and '-' before
 * "@s.whatsapp.net"/"@g.us" as the JID (if another byte precedes them, not at index 0), then the text from a '-'
 * within 50 bytes after the JID to the end (received), else the text between a '-' before the JID
 * and the JID (sent). The stored body would not do: stanza ids of 16 or 20 hex digits and the
 * bytes of the numbers before ZFROMJID mislead it. So: "\0\0" ZFROMJID '-' ZTEXT if received,
 * '-' ZTEXT 0xff ZTOJID if sent (0xff, dropped as bad UTF-8, keeps final digits out of the JID).
 * A text cut short (the rest of the old cell reused) is sent as far as it goes; old copies of
 * messages still in the chat (moved or rewritten cells) and further copies of one are left out.
 */
static int wa_rec(carver *c, record *r)
{
	int n = 0, fn = 0, tn = 0, sn = 0;
	const unsigned char *s = bytes(r, c->col[0], &n), *from = bytes(r, c->col[1], &fn), *to = bytes(r, c->col[2], &tn), *st = bytes(r, c->col[3], &sn);
	unsigned char *buf;
	int whole = s && within(s, n, r->end) == n;
	if (!s || !(n = within(s, n, r->end)) || !clean(s, n))
		return -1;
	from = from && within(from, fn, r->end) == fn && memchr(from, '@', fn) ? from : NULL;
	to = to && within(to, tn, r->end) == tn && memchr(to, '@', tn) ? to : NULL;
	st = st && within(st, sn, r->end) == sn ? st : NULL;
	if ((!from && !to) || is_old(c, s, n, !whole, st, sn))
		return 0;	/* no JID to show it under, or still in the chat */
	if (!(buf = malloc(fn + tn + n + 3)))
		return 0;
	if (from) {
		buf[0] = buf[1] = 0;
		memcpy(buf + 2, from, fn);
		buf[fn + 2] = '-';
		memcpy(buf + fn + 3, s, n);
		send_bytes(c, buf, fn + n + 3);
	} else {
		buf[0] = '-';
		memcpy(buf + 1, s, n);
		buf[n + 1] = 0xff;
		memcpy(buf + n + 2, to, tn);
		send_bytes(c, buf, n + tn + 2);
	}
	free(buf);
	return 0;
}

/* Leftover free bytes that may hold a JID. */
static void wa_loose(carver *c, const unsigned char *s, size_t n)
{
	if ((n = trim(&s, n)) && memchr(s, '@', n))
		send_bytes(c, s, n);
}

JNIEXPORT void JNICALL Java_WhatsAppRecoverySummary_recoverWAFromFile(JNIEnv *env, jobject self, jstring path)
{
	static const char *names[] = { "ZTEXT", "ZFROMJID", "ZTOJID", "ZSTANZAID" };
	carver c = { .rec = wa_rec, .loose = wa_loose, .env = env, .obj = self,
		.live_setup = "CREATE TEMP TABLE live AS SELECT ZTEXT t, ZSTANZAID s FROM ZWAMESSAGE; CREATE INDEX temp.live_ts ON live(t, s);"
			" CREATE TEMP TABLE seen(t, s, UNIQUE(t, s))",
		.seen_sql = "INSERT OR IGNORE INTO seen VALUES(?1 || ?3, coalesce(?2, ''))",
		.live_sql = "SELECT 1 FROM live WHERE t BETWEEN ?1 AND ?1 || ?3 AND s IS ?2", .partial = 1 };
	const char *p;
	if (!(c.mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "lostWAMessageCB", "([B)V")))
		return;
	if (!(p = (*env)->GetStringUTFChars(env, path, NULL)))
		return;
	carve_file(&c, p, NULL, "ZWAMESSAGE", names, 4, 1);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

/* ---- Notes notes.sqlite ---- */

/* A carved ZNOTEBODY's ZCONTENT (the note's HTML), as far as it goes; not old copies of live notes, nor one twice. */
static int note_rec(carver *c, record *r)
{
	int n = 0;
	const unsigned char *s = bytes(r, c->col[0], &n);
	int whole = s && within(s, n, r->end) == n, tn;
	const unsigned char *t = s;
	if (!s || !(n = within(s, n, r->end)) || !(tn = trim(&t, n)) || !clean(t, tn))
		return -1;
	if (!is_old(c, s, n, !whole, NULL, 0))
		send_bytes(c, t, tn);
	return 0;
}

/* Leftover free bytes that may hold a note's HTML. */
static void note_loose(carver *c, const unsigned char *s, size_t n)
{
	if ((n = trim(&s, n)) && (memmem(s, n, "<html>", 6) || memmem(s, n, "<div>", 5)))
		send_bytes(c, s, n);
}

/* Calls target.methodName(byte[]) ("([B)V") with the HTML of each deleted note in sourcePath. */
JNIEXPORT void JNICALL Java_PDB_genericRecovery(JNIEnv *env, jclass cls, jobject target, jstring sourcePath, jstring methodName, jstring jniSig)
{
	static const char *names[] = { "ZCONTENT" };
	carver c = { .rec = note_rec, .loose = note_loose, .env = env, .obj = target, .partial = 1,
		.live_setup = "CREATE TEMP TABLE live AS SELECT ZCONTENT t FROM ZNOTEBODY; CREATE INDEX temp.live_t ON live(t);"
			" CREATE TEMP TABLE seen(t UNIQUE)",
		.live_sql = "SELECT 1 FROM live WHERE t BETWEEN ?1 AND ?1 || ?3",
		.seen_sql = "INSERT OR IGNORE INTO seen VALUES(?1 || ?3)" };
	const char *p = (*env)->GetStringUTFChars(env, methodName, NULL), *sig = (*env)->GetStringUTFChars(env, jniSig, NULL);
	if (p && sig && strcmp(sig, "([B)V") == 0)
		c.mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), p, sig);
	if (p)
		(*env)->ReleaseStringUTFChars(env, methodName, p);
	if (sig)
		(*env)->ReleaseStringUTFChars(env, jniSig, sig);
	if (!c.mid) {
		(*env)->ExceptionClear(env);
		return;
	}
	if (!(p = (*env)->GetStringUTFChars(env, sourcePath, NULL)))
		return;
	carve_file(&c, p, NULL, "ZNOTEBODY", names, 1, 1);
	(*env)->ReleaseStringUTFChars(env, sourcePath, p);
}
