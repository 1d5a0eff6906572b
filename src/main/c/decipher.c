/*
 * libdecipher: the native half of PDB, PDBVM and WhatsAppRecoverySummary.
 * Built by the Maven build (see pom.xml) against JNI and SQLite's C API.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <pwd.h>

/* The user's home: $HOME, else the password database's entry. */
static const char *home_dir(void)
{
	const char *home = getenv("HOME");
	if (home == NULL || home[0] == '\0') {
		struct passwd *pw = getpwuid(getuid());
		home = pw ? pw->pw_dir : "/tmp";
	}
	return home;
}

/* Per-user application data: $XDG_DATA_HOME, else ~/.local/share. */
JNIEXPORT jstring JNICALL Java_PDB_getAppDir(JNIEnv *env, jclass cls)
{
	char path[4096];
	const char *xdg = getenv("XDG_DATA_HOME");
	if (xdg != NULL && xdg[0] == '/')
		snprintf(path, sizeof path, "%s", xdg);
	else
		snprintf(path, sizeof path, "%s/.local/share", home_dir());
	return (*env)->NewStringUTF(env, path);
}

JNIEXPORT jstring JNICALL Java_PDB_getUserProfileDir(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, home_dir());
}

/* A hard link; false when it can't be made (the Java caller then copies). */
JNIEXPORT jboolean JNICALL Java_PDB_hardLinkFileC(JNIEnv *env, jclass cls, jstring source, jstring target)
{
	const char *s = (*env)->GetStringUTFChars(env, source, NULL);
	const char *t = s ? (*env)->GetStringUTFChars(env, target, NULL) : NULL;
	int ok = s && t && link(s, t) == 0;
	if (t)
		(*env)->ReleaseStringUTFChars(env, target, t);
	if (s)
		(*env)->ReleaseStringUTFChars(env, source, s);
	return ok ? JNI_TRUE : JNI_FALSE;
}
