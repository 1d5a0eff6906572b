/*
 * Helpers shared by libdecipher's database natives (defined in pdb_sms.c).
 * The sqlite3* of PDB and PDBVM lives in PDB's `long db` field.
 */
#ifndef DECIPHER_H
#define DECIPHER_H
#include <jni.h>
#include <sqlite3.h>

/* Opens (creating if missing) the database at path, runs schema, stores the handle; 0 and a PDBException on failure. */
int pdb_open(JNIEnv *env, jobject self, jstring path, const char *schema);
/* The handle in self's db field; NULL and a PDBException when not open. */
sqlite3 *pdb_handle(JNIEnv *env, jobject self);
/* Throws PDBException with db's last error message. */
void pdb_fail(JNIEnv *env, sqlite3 *db);
/* The helpers below do nothing when db or st is NULL (an exception is then pending). */
sqlite3_stmt *pdb_prepare(JNIEnv *env, sqlite3 *db, const char *sql);
/* Binds a Java string as UTF-16 text (NULL for null). */
void pdb_bind(JNIEnv *env, sqlite3_stmt *st, int i, jstring s);
/* A column as a Java string read as UTF-16 (null for NULL). */
jstring pdb_string(JNIEnv *env, sqlite3_stmt *st, int i);
/* Steps st once and finalizes it: the rows changed, or -1 and a PDBException. */
int pdb_run(JNIEnv *env, sqlite3_stmt *st);
/* Finalizes st after a row loop that ended with rc; throws if rc is an error. */
void pdb_done(JNIEnv *env, sqlite3_stmt *st, int rc);
/* Runs sql (no parameters): 1, or 0 and a PDBException. */
int pdb_exec(JNIEnv *env, sqlite3 *db, const char *sql);
/* The device's did, added or updated from a backup of the given date (number may be null); -1 and a PDBException on failure. */
long long pdb_device(JNIEnv *env, sqlite3 *db, jstring udid, jstring name, jstring type, jstring version, jstring number, jlong date);
/* Hides (mid -1) the rows of table the view lists under address (MessagesDict.getNumberQA), or all of device did for "All Contacts". */
void pdb_hide(JNIEnv *env, jobject self, const char *table, jlong did, jstring address);
/* An address as stored: kept if it has '@', a letter or no digit, else only its digits. out: strlen(in)+1 bytes. */
void pdb_norm(const char *in, char *out);

#endif
