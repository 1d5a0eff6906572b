/*
 * libdecipher: the native half of PDB, PDBVM and WhatsAppRecoverySummary.
 * Built by the Maven build (see pom.xml) against JNI and SQLite's C API.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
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

/* Sends standard output and standard error to the log file (appended). */
JNIEXPORT void JNICALL Java_PDB_remapOut(JNIEnv *env, jclass cls, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return;
	fflush(stdout);
	fflush(stderr);
	int fd = open(p, O_WRONLY | O_CREAT | O_APPEND, 0644);
	if (fd >= 0) {
		dup2(fd, STDOUT_FILENO);
		dup2(fd, STDERR_FILENO);
		close(fd);
	}
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_PDB_flushOut(JNIEnv *env, jclass cls)
{
	fflush(stdout);
	fflush(stderr);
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
