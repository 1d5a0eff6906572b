/*
 * PDB's natives on the app's own message database, sms.sqlite. syncAB, devices
 * and cleanup also run on PDBVM's vm.sqlite (same devices and phonebook tables).
 * Text goes through SQLite's UTF-16 API so that emoji survive JNI.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include "decipher.h"

/*
 * Dates are Apple-epoch seconds; search (docid = txt.uid) indexes the visible rows (mid >= 0).
 * No WAL: sqlite-jdbc's own SQLite shares this process, and fcntl locks don't separate the two,
 * so each JDBC close would checkpoint and delete the -wal this connection still writes to.
 */
static const char SCHEMA[] =
	"PRAGMA journal_mode=DELETE;"
	"CREATE TABLE IF NOT EXISTS devices(did INTEGER PRIMARY KEY AUTOINCREMENT, udid TEXT NOT NULL UNIQUE,"
	" name TEXT, version TEXT, type TEXT, number TEXT, modified INTEGER);"
	"CREATE TABLE IF NOT EXISTS txt(uid INTEGER PRIMARY KEY AUTOINCREMENT, did INTEGER NOT NULL,"
	" mid INTEGER NOT NULL DEFAULT 0, guid TEXT, other TEXT, incoming INTEGER, date INTEGER,"
	" alt_date INTEGER DEFAULT 0, msg TEXT, preview TEXT, picture TEXT, orig_mid INTEGER DEFAULT -1,"
	" chat_sender TEXT, account TEXT, service TEXT, expressive_send_style_id TEXT,"
	" balloon_bundle_id TEXT, was_downgraded INTEGER DEFAULT 0, error INTEGER DEFAULT 0, UNIQUE(did, guid));"
	"CREATE UNIQUE INDEX IF NOT EXISTS txt_content ON txt(did, other, incoming, date, msg) WHERE guid IS NULL;"
	"CREATE INDEX IF NOT EXISTS txt_did_mid ON txt(did, mid);"
	"CREATE INDEX IF NOT EXISTS txt_did_other_date ON txt(did, other, date);"
	"CREATE INDEX IF NOT EXISTS txt_did_date ON txt(did, date);"
	"CREATE TABLE IF NOT EXISTS phonebook(number TEXT NOT NULL, did INTEGER NOT NULL, rid INTEGER, name TEXT,"
	" organization TEXT, x INTEGER DEFAULT 0, y INTEGER DEFAULT 0, w INTEGER DEFAULT 0, h INTEGER DEFAULT 0,"
	" img BLOB, PRIMARY KEY(number, did));"
	"CREATE VIRTUAL TABLE IF NOT EXISTS search USING fts4(did, incoming, other, msg);"
	"CREATE TRIGGER IF NOT EXISTS txt_ai AFTER INSERT ON txt WHEN new.mid >= 0 BEGIN"
	" INSERT INTO search(docid, did, incoming, other, msg) VALUES(new.uid, new.did, new.incoming, new.other, new.msg); END;"
	"CREATE TRIGGER IF NOT EXISTS txt_ad AFTER DELETE ON txt BEGIN DELETE FROM search WHERE docid=old.uid; END;"
	"CREATE TRIGGER IF NOT EXISTS txt_au AFTER UPDATE OF did, incoming, other, msg, mid ON txt"
	" WHEN (old.mid >= 0) <> (new.mid >= 0) OR old.did IS NOT new.did OR old.incoming IS NOT new.incoming"
	" OR old.other IS NOT new.other OR old.msg IS NOT new.msg BEGIN DELETE FROM search WHERE docid=old.uid;"
	" INSERT INTO search(docid, did, incoming, other, msg) SELECT new.uid, new.did, new.incoming, new.other, new.msg"
	" WHERE new.mid >= 0; END;";

/*
 * iOS 6+ sms.db messages not yet imported (%1$lld = did, %2$s = the message columns).
 * other: the chat's members, sorted and joined by '|', else the sender; mid = orig_mid = ROWID.
 */
static const char IMPORT[] =
	"INSERT OR IGNORE INTO txt(did, mid, guid, other, incoming, date, alt_date, msg, orig_mid, chat_sender,"
	" account, service, expressive_send_style_id, balloon_bundle_id, was_downgraded, error)"
	" SELECT %1$lld, id, guid, other, NOT is_from_me, secs(date),"
	" secs(CASE WHEN is_from_me THEN date_delivered ELSE date_read END),"
	" coalesce(text, abtext(attributedBody), ' '), id, norm(sender),"
	" CASE WHEN length(destination_caller_id) > 3 THEN CASE WHEN instr(destination_caller_id, ':')"
	" THEN destination_caller_id ELSE 'e:' || destination_caller_id END ELSE account END,"
	" service, expressive_send_style_id, balloon_bundle_id, coalesce(was_downgraded, 0), coalesce(error, 0)"
	" FROM (SELECT m.*, s.id AS sender, coalesce((SELECT group_concat(a, '|') FROM (SELECT DISTINCT norm(h.id) AS a"
	" FROM ios.chat_message_join c JOIN ios.chat_handle_join ch ON ch.chat_id=c.chat_id"
	" JOIN ios.handle h ON h.ROWID=ch.handle_id WHERE c.message_id=m.id ORDER BY a)), norm(s.id)) AS other"
	" FROM (SELECT %2$s FROM ios.message) m LEFT JOIN ios.handle s ON s.ROWID=m.handle_id"
	" WHERE NOT EXISTS (SELECT 1 FROM txt WHERE did=%1$lld AND guid=m.guid))"
	" WHERE other IS NOT NULL ORDER BY id";

static jfieldID db_field(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "db", "J");
}

static void fail_with(JNIEnv *env, const char *msg)
{
	jclass c = (*env)->FindClass(env, "PDBException");
	if (c != NULL)
		(*env)->ThrowNew(env, c, msg);
}

void pdb_fail(JNIEnv *env, sqlite3 *db)
{
	fail_with(env, sqlite3_errmsg(db));
}

sqlite3 *pdb_handle(JNIEnv *env, jobject self)
{
	sqlite3 *db = (sqlite3 *)(intptr_t)(*env)->GetLongField(env, self, db_field(env, self));
	if (db == NULL)
		fail_with(env, "database is not open");
	return db;
}

sqlite3_stmt *pdb_prepare(JNIEnv *env, sqlite3 *db, const char *sql)
{
	sqlite3_stmt *st = NULL;
	if (db != NULL && sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK)
		pdb_fail(env, db);
	return st;
}

void pdb_bind(JNIEnv *env, sqlite3_stmt *st, int i, jstring s)
{
	if (st == NULL || s == NULL)
		return;
	const jchar *c = (*env)->GetStringChars(env, s, NULL);
	sqlite3_bind_text16(st, i, c, (*env)->GetStringLength(env, s) * 2, SQLITE_TRANSIENT);
	(*env)->ReleaseStringChars(env, s, c);
}

jstring pdb_string(JNIEnv *env, sqlite3_stmt *st, int i)
{
	const jchar *c = sqlite3_column_text16(st, i);
	return c ? (*env)->NewString(env, c, sqlite3_column_bytes16(st, i) / 2) : NULL;
}

int pdb_run(JNIEnv *env, sqlite3_stmt *st)
{
	if (st == NULL)
		return -1;
	sqlite3 *db = sqlite3_db_handle(st);
	int rc = sqlite3_step(st), n = sqlite3_changes(db);
	if (rc != SQLITE_DONE && rc != SQLITE_ROW) {
		pdb_fail(env, db);
		n = -1;
	}
	sqlite3_finalize(st);
	return n;
}

void pdb_done(JNIEnv *env, sqlite3_stmt *st, int rc)
{
	if (st != NULL && rc != SQLITE_DONE && rc != SQLITE_ROW)
		pdb_fail(env, sqlite3_db_handle(st));
	sqlite3_finalize(st);
}

int pdb_exec(JNIEnv *env, sqlite3 *db, const char *sql)
{
	if (sqlite3_exec(db, sql, NULL, NULL, NULL) == SQLITE_OK)
		return 1;
	pdb_fail(env, db);
	return 0;
}

void pdb_norm(const char *in, char *out)
{
	char *o = out;
	for (const char *p = in; *p; p++) {
		if (*p == '@' || isalpha((unsigned char)*p)) {
			strcpy(out, in);
			return;
		}
		if (isdigit((unsigned char)*p))
			*o++ = *p;
	}
	if (o == out)
		strcpy(out, in);
	else
		*o = '\0';
}

/* SQL norm(address): pdb_norm. */
static void norm_fn(sqlite3_context *ctx, int n, sqlite3_value **v)
{
	const char *in = (const char *)sqlite3_value_text(v[0]);
	if (in == NULL)
		return;
	char *out = sqlite3_malloc(strlen(in) + 1);
	pdb_norm(in, out);
	sqlite3_result_text(ctx, out, -1, sqlite3_free);
}

/* SQL secs(date): iOS 11+ dates are in nanoseconds; 0 for NULL. */
static void secs_fn(sqlite3_context *ctx, int n, sqlite3_value **v)
{
	sqlite3_int64 d = sqlite3_value_int64(v[0]);
	sqlite3_result_int64(ctx, d > 2518568965LL ? d / 1000000000 : d);
}

/* SQL abtext(attributedBody): the NSString of iOS 16+'s typedstream ("NSString" ... '+' length UTF-8). */
static void abtext_fn(sqlite3_context *ctx, int n, sqlite3_value **v)
{
	const unsigned char *b = sqlite3_value_blob(v[0]), *e = b + sqlite3_value_bytes(v[0]), *p;
	long len;
	if (b == NULL || (p = memmem(b, e - b, "NSString", 8)) == NULL || (p = memchr(p, '+', e - p)) == NULL
	    || e - ++p < 5)
		return;
	len = *p++;
	if (len == 0x81) {
		len = p[0] | p[1] << 8;
		p += 2;
	} else if (len == 0x82) {
		len = p[0] | p[1] << 8 | p[2] << 16 | (long)p[3] << 24;
		p += 4;
	}
	if (len <= e - p)
		sqlite3_result_text(ctx, (const char *)p, len, SQLITE_TRANSIENT);
}

int pdb_open(JNIEnv *env, jobject self, jstring path, const char *schema)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	char side[4096];
	sqlite3 *db = NULL;
	int ok;

	if (access(p, F_OK) != 0) {	/* a new database: drop an old one's journals */
		snprintf(side, sizeof side, "%s-journal", p);
		unlink(side);
		snprintf(side, sizeof side, "%s-wal", p);
		unlink(side);
		snprintf(side, sizeof side, "%s-shm", p);
		unlink(side);
	}
	/* URIs: attach() opens backup files read-only */
	ok = sqlite3_open_v2(p, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX
			| SQLITE_OPEN_URI, NULL) == SQLITE_OK
		&& sqlite3_busy_timeout(db, 30000) == SQLITE_OK
		&& sqlite3_exec(db, schema, NULL, NULL, NULL) == SQLITE_OK;	/* also fails on a non-database */
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!ok) {
		pdb_fail(env, db);
		sqlite3_close(db);
		return 0;
	}
	sqlite3_create_function(db, "norm", 1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL, norm_fn, NULL, NULL);
	sqlite3_create_function(db, "secs", 1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL, secs_fn, NULL, NULL);
	sqlite3_create_function(db, "abtext", 1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL, abtext_fn, NULL, NULL);
	(*env)->SetLongField(env, self, db_field(env, self), (jlong)(intptr_t)db);
	return 1;
}

/* Attaches the file at path read-only as schema name (honouring its -wal); 0 on failure, nothing thrown. */
static int attach(JNIEnv *env, sqlite3 *db, jstring path, const char *name)
{
	char sql[200];
	sqlite3_stmt *st;
	int rc;

	snprintf(sql, sizeof sql, "ATTACH 'file:' || replace(replace(replace(?1, '%%', '%%25'), '?', '%%3F'),"
		" '#', '%%23') || '?mode=ro' AS %s", name);
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK)
		return 0;
	pdb_bind(env, st, 1, path);
	rc = sqlite3_step(st);
	sqlite3_finalize(st);
	return rc == SQLITE_DONE;
}

static jmethodID callback(JNIEnv *env, jobject self, const char *name, const char *sig)
{
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, sig);
}

JNIEXPORT void JNICALL Java_PDB_open(JNIEnv *env, jobject self, jstring path)
{
	pdb_open(env, self, path, SCHEMA);
}

JNIEXPORT void JNICALL Java_PDB_close(JNIEnv *env, jobject self)
{
	jfieldID f = db_field(env, self);
	sqlite3_close_v2((sqlite3 *)(intptr_t)(*env)->GetLongField(env, self, f));
	(*env)->SetLongField(env, self, f, 0);
}

/*
 * Imports a backup's (decrypted) sms.db: the device row (its fields only from a newer backup),
 * then the new messages with mid = ROWID, imageInfo per attachment of those; returns did.
 */
/*
 * Adds the device if missing and takes a newer backup's name, type, version and number (a rename
 * survives older backups); no upsert, which would use up an AUTOINCREMENT did on every sync.
 */
long long pdb_device(JNIEnv *env, sqlite3 *db, jstring udid, jstring name, jstring type, jstring version, jstring number, jlong date)
{
	static const char *const dev[] = {
		"INSERT INTO devices(udid) SELECT ?1 WHERE NOT EXISTS (SELECT 1 FROM devices WHERE udid=?1)",
		"UPDATE devices SET name=?2, type=?3, version=?4, number=nullif(?5, ''), modified=?6"
		" WHERE udid=?1 AND ?6 > coalesce(modified, -1)",
		"SELECT did FROM devices WHERE udid=?1"};
	long long did = -1;
	for (int i = 0; i < 3; i++) {
		sqlite3_stmt *st = pdb_prepare(env, db, dev[i]);
		pdb_bind(env, st, 1, udid);
		if (i == 2) {
			if (st && sqlite3_step(st) == SQLITE_ROW)
				did = sqlite3_column_int64(st, 0);
			sqlite3_finalize(st);
			break;
		}
		pdb_bind(env, st, 2, name);
		pdb_bind(env, st, 3, type);
		pdb_bind(env, st, 4, version);
		pdb_bind(env, st, 5, number);
		if (st)
			sqlite3_bind_int64(st, 6, date);
		if (pdb_run(env, st) < 0)
			return -1;
	}
	return did;
}

JNIEXPORT jlong JNICALL Java_PDB_syncDB(JNIEnv *env, jobject self, jstring sms_db, jstring udid, jstring name,
	jstring type, jstring version, jstring number, jlong backup_date)
{
	static const char *const cols[] = {"ROWID AS id", "guid", "text", "attributedBody", "handle_id", "service",
		"account", "date", "date_read", "date_delivered", "is_from_me", "destination_caller_id",
		"expressive_send_style_id", "balloon_bundle_id", "was_downgraded", "error"};
	sqlite3 *db = pdb_handle(env, self);
	jmethodID cb = db ? callback(env, self, "imageInfo", "(JLjava/lang/String;Ljava/lang/String;)V") : NULL;
	sqlite3_stmt *st;
	char sel[1024] = "", sql[4096];
	long long did = -1;
	size_t i;
	int rc;

	if (cb == NULL)
		return -1;
	if (!attach(env, db, sms_db, "ios")) {
		pdb_fail(env, db);
		return -1;
	}
	/* the message columns this iOS has, NULL for the others; the first one probes the file */
	for (i = 0; i < sizeof cols / sizeof *cols; i++) {
		snprintf(sql, sizeof sql, "SELECT %s FROM ios.message", cols[i]);
		if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK && i == 0) {
			pdb_fail(env, db);
			goto detach;
		}
		strcat(sel, i == 0 ? "" : st ? ", " : ", NULL AS ");
		strcat(sel, cols[i]);
		sqlite3_finalize(st);
	}
	if (!pdb_exec(env, db, "BEGIN IMMEDIATE"))
		goto detach;
	if ((did = pdb_device(env, db, udid, name, type, version, number, backup_date)) < 0)
		goto rollback;
	/* mid > 0 marks this sync's new rows until finishSyncImage */
	snprintf(sql, sizeof sql, "UPDATE txt SET mid=0 WHERE did=%lld AND mid>0", did);
	if (!pdb_exec(env, db, sql))
		goto rollback;
	snprintf(sql, sizeof sql, IMPORT, did, sel);
	if (!pdb_exec(env, db, sql))
		goto rollback;
	snprintf(sql, sizeof sql, "SELECT t.mid, a.filename FROM txt t JOIN ios.message_attachment_join j"
		" ON j.message_id=t.mid JOIN ios.attachment a ON a.ROWID=j.attachment_id"
		" WHERE t.did=%lld AND t.mid>0 AND a.filename IS NOT NULL ORDER BY t.mid, a.ROWID", did);
	if ((st = pdb_prepare(env, db, sql)) == NULL)
		goto rollback;
	while ((rc = sqlite3_step(st)) == SQLITE_ROW) {
		jstring picture = pdb_string(env, st, 1);
		(*env)->CallVoidMethod(env, self, cb, (jlong)sqlite3_column_int64(st, 0), picture, NULL);
		(*env)->DeleteLocalRef(env, picture);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	pdb_done(env, st, rc);
	if (!(*env)->ExceptionCheck(env) && pdb_exec(env, db, "COMMIT"))
		goto detach;
rollback:
	sqlite3_exec(db, "ROLLBACK", NULL, NULL, NULL);
	did = -1;
detach:
	sqlite3_exec(db, "DETACH ios", NULL, NULL, NULL);
	return did;
}

/* Puts a copied attachment on new message (did, mid); a further one gets a copy of the row without text. */
JNIEXPORT jint JNICALL Java_PDB_syncImage(JNIEnv *env, jobject self, jlong did, jlong mid, jstring preview,
	jstring fullpath)
{
	static const char *const sql[] = {
		"UPDATE txt SET picture=?3, preview=?4 WHERE did=?1 AND mid=?2 AND picture IS NULL",
		"INSERT INTO txt(did, mid, other, incoming, date, alt_date, picture, preview, orig_mid, chat_sender,"
		" account, service, expressive_send_style_id, balloon_bundle_id, was_downgraded, error)"
		" SELECT did, mid, other, incoming, date, alt_date, ?3, ?4, orig_mid, chat_sender, account, service,"
		" expressive_send_style_id, balloon_bundle_id, was_downgraded, error FROM txt"
		" WHERE did=?1 AND mid=?2 LIMIT 1"};
	sqlite3 *db = pdb_handle(env, self);
	int i, n = 0;

	for (i = 0; i < 2 && n == 0; i++) {
		sqlite3_stmt *st = pdb_prepare(env, db, sql[i]);
		sqlite3_bind_int64(st, 1, did);
		sqlite3_bind_int64(st, 2, mid);
		pdb_bind(env, st, 3, fullpath);
		pdb_bind(env, st, 4, preview);
		n = pdb_run(env, st);
	}
	return n;
}

JNIEXPORT void JNICALL Java_PDB_finishSyncImage(JNIEnv *env, jobject self, jlong did)
{
	sqlite3_stmt *st = pdb_prepare(env, pdb_handle(env, self), "UPDATE txt SET mid=0 WHERE did=?1 AND mid>0");
	sqlite3_bind_int64(st, 1, did);
	pdb_run(env, st);
}

/* The contacts of a backup's (decrypted) AddressBook: phones and e-mails, with the thumbnail if there is one. */
JNIEXPORT void JNICALL Java_PDB_syncAB(JNIEnv *env, jobject self, jlong did, jstring accountfile,
	jstring imagesfile)
{
	static const char AB[] = "INSERT OR REPLACE INTO phonebook(number, did, rid, name, organization, img)"
		" SELECT norm(v.value), %lld, p.ROWID, trim(coalesce(p.First, '') || ' ' || coalesce(p.Last, '')),"
		" p.Organization, %s FROM ab.ABPerson p JOIN ab.ABMultiValue v ON v.record_id=p.ROWID"
		" WHERE v.property IN (3, 4) AND v.value IS NOT NULL";
	sqlite3 *db = pdb_handle(env, self);
	sqlite3_stmt *st;
	char sql[1024];

	if (db == NULL)
		return;
	if (!attach(env, db, accountfile, "ab")) {
		pdb_fail(env, db);
		return;
	}
	/* a missing or odd images file just leaves img NULL */
	attach(env, db, imagesfile, "abi");
	snprintf(sql, sizeof sql, AB, (long long)did,
		"(SELECT data FROM abi.ABThumbnailImage WHERE record_id=p.ROWID AND format=0)");
	if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK) {
		snprintf(sql, sizeof sql, AB, (long long)did, "NULL");
		st = pdb_prepare(env, db, sql);
	}
	pdb_run(env, st);
	sqlite3_exec(db, "DETACH abi", NULL, NULL, NULL);
	sqlite3_exec(db, "DETACH ab", NULL, NULL, NULL);
}

/* dinfo per device; date = the newest backup's date in Unix ms. */
JNIEXPORT void JNICALL Java_PDB_devices(JNIEnv *env, jobject self)
{
	jmethodID cb = callback(env, self, "dinfo",
		"(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;)V");
	sqlite3_stmt *st = cb ? pdb_prepare(env, pdb_handle(env, self),
		"SELECT did, udid, name, version, modified, type, number FROM devices") : NULL;
	int rc = SQLITE_DONE;

	while (st && (rc = sqlite3_step(st)) == SQLITE_ROW && (*env)->PushLocalFrame(env, 8) == 0) {
		(*env)->CallVoidMethod(env, self, cb, (jlong)sqlite3_column_int64(st, 0), pdb_string(env, st, 1),
			pdb_string(env, st, 2), pdb_string(env, st, 3), (jlong)sqlite3_column_int64(st, 4),
			pdb_string(env, st, 5), pdb_string(env, st, 6));
		(*env)->PopLocalFrame(env, NULL);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	pdb_done(env, st, rc);
}

/* abinfo per phonebook row. */
JNIEXPORT void JNICALL Java_PDB_phonebook(JNIEnv *env, jobject self)
{
	jmethodID cb = callback(env, self, "abinfo",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIII[BI)V");
	sqlite3_stmt *st = cb ? pdb_prepare(env, pdb_handle(env, self),
		"SELECT number, name, organization, x, y, w, h, img, did FROM phonebook") : NULL;
	int rc = SQLITE_DONE;

	while (st && (rc = sqlite3_step(st)) == SQLITE_ROW && (*env)->PushLocalFrame(env, 8) == 0) {
		jbyteArray img = NULL;
		if (sqlite3_column_type(st, 7) != SQLITE_NULL) {
			const void *b = sqlite3_column_blob(st, 7);
			int len = sqlite3_column_bytes(st, 7);
			img = (*env)->NewByteArray(env, len);
			(*env)->SetByteArrayRegion(env, img, 0, len, b);
		}
		(*env)->CallVoidMethod(env, self, cb, pdb_string(env, st, 0), pdb_string(env, st, 1),
			pdb_string(env, st, 2), sqlite3_column_int(st, 3), sqlite3_column_int(st, 4),
			sqlite3_column_int(st, 5), sqlite3_column_int(st, 6), img, sqlite3_column_int(st, 8));
		(*env)->PopLocalFrame(env, NULL);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	pdb_done(env, st, rc);
}

/* Clears sync marks an interrupted sync left; vm.sqlite (no txt) needs nothing. */
JNIEXPORT void JNICALL Java_PDB_cleanup(JNIEnv *env, jobject self)
{
	sqlite3 *db = pdb_handle(env, self);
	sqlite3_stmt *st;

	if (db != NULL && sqlite3_prepare_v2(db, "UPDATE txt SET mid=0 WHERE mid>0", -1, &st, NULL) == SQLITE_OK)
		pdb_run(env, st);
}

void pdb_hide(JNIEnv *env, jobject self, const char *table, jlong did, jstring address)
{
	char sql[512];
	snprintf(sql, sizeof sql, "UPDATE %s SET mid=-1 WHERE did=?1 AND mid>=0"
		" AND (?2='All Contacts' OR CASE WHEN length(?2) > 7 AND instr(?2, '@')=0 AND instr(?2, '|') < 2"
		" THEN other LIKE '%%' || substr(?2, -7) AND other NOT LIKE '%%|%%' ELSE other=?2 END)", table);
	sqlite3_stmt *st = pdb_prepare(env, pdb_handle(env, self), sql);
	sqlite3_bind_int64(st, 1, did);
	pdb_bind(env, st, 2, address);
	pdb_run(env, st);
}

JNIEXPORT void JNICALL Java_PDB_deleteThread(JNIEnv *env, jobject self, jlong threadId, jstring address)
{
	pdb_hide(env, self, "txt", threadId, address);
}

JNIEXPORT void JNICALL Java_PDB_undeleteDeleted(JNIEnv *env, jobject self)
{
	sqlite3 *db = pdb_handle(env, self);
	if (db != NULL)
		pdb_exec(env, db, "UPDATE txt SET mid=0 WHERE mid=-1");
}

/* How many stored messages of device match a recovered one (Apple-epoch date, text; incoming -1 = either). */
JNIEXPORT jint JNICALL Java_PDB_count(JNIEnv *env, jobject self, jstring device, jstring name, jstring message,
	jlong realDate, jint incoming)
{
	sqlite3_stmt *st = pdb_prepare(env, pdb_handle(env, self), "SELECT count(*) FROM txt WHERE did=?1"
		" AND date=?2 AND trim(msg, ' ' || char(9, 10, 13))=?3 AND (?4 < 0 OR incoming=?4)");
	int rc = SQLITE_DONE, n = -1;

	pdb_bind(env, st, 1, device);
	sqlite3_bind_int64(st, 2, realDate);
	pdb_bind(env, st, 3, message);
	sqlite3_bind_int(st, 4, incoming);
	if (st && (rc = sqlite3_step(st)) == SQLITE_ROW)
		n = sqlite3_column_int(st, 0);
	pdb_done(env, st, rc);
	return n;
}

/* Stores a recovered message as a visible one not from a log (orig_mid -1). */
JNIEXPORT void JNICALL Java_PDB_insertMessage(JNIEnv *env, jobject self, jstring device, jstring address,
	jstring message, jstring realDate, jint incoming)
{
	sqlite3_stmt *st = pdb_prepare(env, pdb_handle(env, self), "INSERT OR IGNORE INTO txt(did, mid, other,"
		" incoming, date, msg, orig_mid) VALUES(?1, 0, ?2, ?3, ?4, ?5, -1)");
	pdb_bind(env, st, 1, device);
	pdb_bind(env, st, 2, address);
	sqlite3_bind_int(st, 3, incoming);
	pdb_bind(env, st, 4, realDate);
	pdb_bind(env, st, 5, message);
	pdb_run(env, st);
}

/* One-time repair of a database from older versions: drops duplicate rows. */
JNIEXPORT void JNICALL Java_PDB_nastyDBCleanup40(JNIEnv *env, jobject self)
{
	sqlite3 *db = pdb_handle(env, self);
	if (db != NULL)
		pdb_exec(env, db, "DELETE FROM txt WHERE uid NOT IN (SELECT min(uid) FROM txt"
			" GROUP BY did, other, incoming, date, msg, picture)");
}
