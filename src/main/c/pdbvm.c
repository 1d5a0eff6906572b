/*
 * PDBVM's natives: the voicemail database vm.sqlite (the app's own copy of each backup's
 * voicemail.db) and the AMR to MP3 conversion. devices, phonebook, syncAB and cleanup are
 * PDB's (pdb_sms.c), on the same handle.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <lame/lame.h>
#include <opencore-amrnb/interf_dec.h>
#include "decipher.h"

/*
 * vm.date is Unix seconds; mid >= 0 visible, -1 hidden; orig_mid = voicemail.db's ROWID
 * (NULL for rows insertMessage adds). No WAL: see pdb_sms.c.
 */
static const char SCHEMA[] =
	"PRAGMA journal_mode=DELETE;"
	"CREATE TABLE IF NOT EXISTS devices(did INTEGER PRIMARY KEY AUTOINCREMENT, udid TEXT NOT NULL UNIQUE,"
	" name TEXT, version TEXT, type TEXT, number TEXT, modified INTEGER);"
	"CREATE TABLE IF NOT EXISTS vm(uid INTEGER PRIMARY KEY AUTOINCREMENT, did INTEGER NOT NULL,"
	" mid INTEGER NOT NULL DEFAULT 0, orig_mid INTEGER, other TEXT, date INTEGER, duration INTEGER DEFAULT 0,"
	" audio TEXT, transcript TEXT, UNIQUE(did, orig_mid));"
	"CREATE INDEX IF NOT EXISTS vm_did_other ON vm(did, other);"
	"CREATE TABLE IF NOT EXISTS phonebook(number TEXT NOT NULL, did INTEGER NOT NULL, rid INTEGER, name TEXT,"
	" organization TEXT, x INTEGER DEFAULT 0, y INTEGER DEFAULT 0, w INTEGER DEFAULT 0, h INTEGER DEFAULT 0,"
	" img BLOB, PRIMARY KEY(number, did));";

JNIEXPORT void JNICALL Java_PDBVM_open(JNIEnv *env, jobject self, jstring path)
{
	pdb_open(env, self, path, SCHEMA);
}

JNIEXPORT void JNICALL Java_PDBVM_close(JNIEnv *env, jobject self)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "db", "J");
	sqlite3_close_v2((sqlite3 *)(intptr_t)(*env)->GetLongField(env, self, f));
	(*env)->SetLongField(env, self, f, 0);
}

/*
 * Imports a backup's (decrypted) voicemail.db: the device row (its fields only from a newer
 * backup), then the voicemails not yet stored, visible; returns did.
 */
JNIEXPORT jlong JNICALL Java_PDBVM_syncDB(JNIEnv *env, jobject self, jstring vm_db, jstring udid, jstring name,
	jstring type, jstring version, jlong backup_date)
{
	sqlite3 *db = pdb_handle(env, self);
	sqlite3_stmt *st = pdb_prepare(env, db, "ATTACH ?1 AS ios");
	long long did = -1;

	pdb_bind(env, st, 1, vm_db);
	if (pdb_run(env, st) < 0 || !pdb_exec(env, db, "BEGIN IMMEDIATE"))
		goto detach;
	if ((did = pdb_device(env, db, udid, name, type, version, NULL, backup_date)) < 0)
		goto rollback;
	st = pdb_prepare(env, db, "INSERT OR IGNORE INTO vm(did, mid, orig_mid, other, date, duration)"
		" SELECT ?1, 0, ROWID, coalesce(norm(nullif(sender, '')), 'Unknown'), date, duration FROM ios.voicemail");
	sqlite3_bind_int64(st, 1, did);
	if (pdb_run(env, st) >= 0 && pdb_exec(env, db, "COMMIT"))
		goto detach;
rollback:
	sqlite3_exec(db, "ROLLBACK", NULL, NULL, NULL);
	did = -1;
detach:
	if (db != NULL)
		sqlite3_exec(db, "DETACH ios", NULL, NULL, NULL);
	return did;
}

/* Gives voicemail (did, ROWID mid) its copied audio file and transcript: 1, or 0 if it has one already. */
JNIEXPORT jint JNICALL Java_PDBVM_syncAudio(JNIEnv *env, jobject self, jlong did, jlong mid, jstring audio,
	jstring transcript)
{
	sqlite3_stmt *st = pdb_prepare(env, pdb_handle(env, self), "UPDATE vm SET audio=?3, transcript=?4"
		" WHERE did=?1 AND orig_mid=?2 AND audio IS NULL");
	sqlite3_bind_int64(st, 1, did);
	sqlite3_bind_int64(st, 2, mid);
	pdb_bind(env, st, 3, audio);
	pdb_bind(env, st, 4, transcript);
	return pdb_run(env, st) > 0;
}

/* Adds a message not from voicemail.db (the greeting) once per device and name; date in ms. */
JNIEXPORT void JNICALL Java_PDBVM_insertMessage(JNIEnv *env, jobject self, jstring did, jstring name, jstring date,
	jstring audio)
{
	sqlite3_stmt *st = pdb_prepare(env, pdb_handle(env, self), "INSERT INTO vm(did, mid, other, date, audio)"
		" SELECT ?1, 0, ?2, CAST(?3 AS INTEGER) / 1000, ?4"
		" WHERE NOT EXISTS (SELECT 1 FROM vm WHERE did=?1 AND other=?2 AND orig_mid IS NULL)");
	pdb_bind(env, st, 1, did);
	pdb_bind(env, st, 2, name);
	pdb_bind(env, st, 3, date);
	pdb_bind(env, st, 4, audio);
	if (pdb_run(env, st) == 0 && audio != NULL) {	/* already there: the new copy isn't needed */
		const char *p = (*env)->GetStringUTFChars(env, audio, NULL);
		unlink(p);
		(*env)->ReleaseStringUTFChars(env, audio, p);
	}
}

/* Hides the voicemails the view lists under name, or all of the device. */
JNIEXPORT void JNICALL Java_PDBVM_deleteThread(JNIEnv *env, jobject self, jlong did, jstring name)
{
	pdb_hide(env, self, "vm", did, name);
}

JNIEXPORT void JNICALL Java_PDBVM_undeleteDeleted(JNIEnv *env, jobject self)
{
	sqlite3 *db = pdb_handle(env, self);
	if (db != NULL)
		pdb_exec(env, db, "UPDATE vm SET mid=0 WHERE mid=-1");
}

/* An ID3v2 text frame from a Java string, as UTF-16 with its byte order mark. */
static void tag_text(JNIEnv *env, lame_t gf, const char *id, jstring s)
{
	jsize n = s ? (*env)->GetStringLength(env, s) : 0;
	unsigned short *t = n ? malloc((n + 2) * sizeof *t) : NULL;

	if (t == NULL)
		return;
	t[0] = 0xFEFF;
	(*env)->GetStringRegion(env, s, 0, n, t + 1);
	t[n + 1] = 0;
	id3tag_set_textinfo_utf16(gf, id, t);
	free(t);
}

static void put_le(unsigned char *p, unsigned v, int n)
{
	for (; n-- > 0; v >>= 8)
		*p++ = v & 0xff;
}

/* A 16-bit mono 8 kHz WAV header for n samples. */
static void wav_header(unsigned char h[44], unsigned n)
{
	memcpy(h, "RIFF....WAVEfmt ", 16);
	put_le(h + 4, 36 + 2 * n, 4);
	put_le(h + 16, 16, 4);
	put_le(h + 20, 1, 2);		/* PCM */
	put_le(h + 22, 1, 2);		/* mono */
	put_le(h + 24, 8000, 4);
	put_le(h + 28, 16000, 4);	/* bytes per second */
	put_le(h + 32, 2, 2);
	put_le(h + 34, 16, 2);
	memcpy(h + 36, "data", 4);
	put_le(h + 40, 2 * n, 4);
}

/*
 * Decodes the AMR-NB file in into a WAV at wav and encodes it as the MP3 out, tagged with
 * title, artist, album, year and the picture at art (if readable). 0 on success; out is
 * removed on failure.
 */
JNIEXPORT jint JNICALL Java_PDBVM_amrToMp3(JNIEnv *env, jclass cls, jstring in, jstring out, jstring wav,
	jstring title, jstring artist, jstring album, jstring year, jstring art)
{
	static const int size[16] = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};
	const char *pin = (*env)->GetStringUTFChars(env, in, NULL), *pout = (*env)->GetStringUTFChars(env, out, NULL);
	const char *pwav = (*env)->GetStringUTFChars(env, wav, NULL);
	const char *pyear = year ? (*env)->GetStringUTFChars(env, year, NULL) : NULL;
	const char *part = art ? (*env)->GetStringUTFChars(env, art, NULL) : NULL;
	FILE *fin = fopen(pin, "rb"), *fwav = fopen(pwav, "wb"), *fout = fopen(pout, "w+b"), *fart;
	void *dec = Decoder_Interface_init();
	lame_t gf = lame_init();
	unsigned char frame[32], head[44], le[320], mp3[8192];
	short pcm[160];
	unsigned samples = 0;
	int n, rc = 1;

	if (!fin || !fwav || !fout || !dec || !gf || fread(head, 1, 6, fin) != 6 || memcmp(head, "#!AMR\n", 6) != 0)
		goto done;
	lame_set_in_samplerate(gf, 8000);
	lame_set_num_channels(gf, 1);
	lame_set_mode(gf, MONO);
	lame_set_out_samplerate(gf, 16000);	/* MPEG-2: players that lack MPEG-2.5 (8 kHz) take it */
	lame_set_brate(gf, 32);
	id3tag_init(gf);
	id3tag_v2_only(gf);
	tag_text(env, gf, "TIT2", title);
	tag_text(env, gf, "TPE1", artist);
	tag_text(env, gf, "TALB", album);
	if (pyear)
		id3tag_set_year(gf, pyear);
	if (part && (fart = fopen(part, "rb")) != NULL) {
		char *pic = NULL;
		long len = fseek(fart, 0, SEEK_END) == 0 ? ftell(fart) : -1;
		if (len > 0 && (pic = malloc(len)) != NULL && fseek(fart, 0, SEEK_SET) == 0
		    && fread(pic, 1, len, fart) == (size_t)len)
			id3tag_set_albumart(gf, pic, len);
		free(pic);
		fclose(fart);
	}
	if (lame_init_params(gf) < 0 || fwrite(head, 1, 44, fwav) != 44)	/* the header is rewritten at the end */
		goto done;
	while (fread(frame, 1, 1, fin) == 1) {
		int len = size[(frame[0] >> 3) & 0x0f];
		if (fread(frame + 1, 1, len, fin) != (size_t)len)
			break;
		Decoder_Interface_Decode(dec, frame, pcm, 0);
		samples += 160;
		for (n = 0; n < 160; n++)	/* WAV is little-endian */
			put_le(le + 2 * n, (unsigned short)pcm[n], 2);
		fwrite(le, 2, 160, fwav);
		if ((n = lame_encode_buffer(gf, pcm, NULL, 160, mp3, sizeof mp3)) < 0 || fwrite(mp3, 1, n, fout) != (size_t)n)
			goto done;
	}
	wav_header(head, samples);
	if (samples == 0 || fseek(fwav, 0, SEEK_SET) != 0 || fwrite(head, 1, 44, fwav) != 44
	    || (n = lame_encode_flush(gf, mp3, sizeof mp3)) < 0 || fwrite(mp3, 1, n, fout) != (size_t)n)
		goto done;
	lame_mp3_tags_fid(gf, fout);
	rc = 0;
done:
	if (gf)
		lame_close(gf);
	if (dec)
		Decoder_Interface_exit(dec);
	if (fin)
		fclose(fin);
	if (fwav)
		fclose(fwav);
	if (fout && fclose(fout) != 0)
		rc = 1;
	if (rc != 0)
		unlink(pout);
	if (part)
		(*env)->ReleaseStringUTFChars(env, art, part);
	if (pyear)
		(*env)->ReleaseStringUTFChars(env, year, pyear);
	(*env)->ReleaseStringUTFChars(env, wav, pwav);
	(*env)->ReleaseStringUTFChars(env, out, pout);
	(*env)->ReleaseStringUTFChars(env, in, pin);
	return rc;
}
