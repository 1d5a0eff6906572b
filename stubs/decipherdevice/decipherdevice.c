/*
 * STAND-IN for the vendor's device library "decipherdevice" (USB/lockdown access to a
 * connected iPhone, behind DeviceBattery.java), which this machine lacks. It serves devices
 * from the folder named by the Java system property decipher.device.dir: each subfolder is
 * one device, named by its UDID, holding Info.plist (the lockdown values: DeviceName,
 * ProductType, ProductVersion, ...), optionally <domain>.plist for other lockdown domains,
 * and its sysdiagnose files; transferSysDiagnose hands over the powerlogs (*.PLSQL*).
 */
#define _GNU_SOURCE /* strcasestr */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* the device folder: decipher.device.dir, or NULL when not set */
static char *deviceDir(JNIEnv *env) {
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "decipher.device.dir"));
	if (v == NULL)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, v, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, v, c);
	return r;
}

static int isDir(const char *p) {
	struct stat st;
	return stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

JNIEXPORT jobjectArray JNICALL Java_DeviceBattery_getDeviceUDIDs(JNIEnv *env, jclass cls) {
	char *dir = deviceDir(env), path[4096];
	jobjectArray r = (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/String"), NULL);
	DIR *d = dir ? opendir(dir) : NULL;
	struct dirent *e;
	while (d && (e = readdir(d))) {
		snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
		if (e->d_name[0] == '.' || !isDir(path))
			continue;
		jsize n = (*env)->GetArrayLength(env, r);
		jobjectArray r2 = (*env)->NewObjectArray(env, n + 1, (*env)->FindClass(env, "java/lang/String"), NULL);
		for (jsize i = 0; i < n; i++)
			(*env)->SetObjectArrayElement(env, r2, i, (*env)->GetObjectArrayElement(env, r, i));
		(*env)->SetObjectArrayElement(env, r2, n, (*env)->NewStringUTF(env, e->d_name));
		r = r2;
	}
	if (d)
		closedir(d);
	free(dir);
	return r;
}

/* the bytes of <dir>/<udid>/<domain>.plist (Info.plist without a domain); NULL when missing */
JNIEXPORT jbyteArray JNICALL Java_DeviceBattery_getDeviceInfoForDomain(JNIEnv *env, jclass cls, jstring udid, jstring domain) {
	char *dir = deviceDir(env), path[4096];
	const char *u = (*env)->GetStringUTFChars(env, udid, NULL);
	const char *dom = domain ? (*env)->GetStringUTFChars(env, domain, NULL) : "Info";
	snprintf(path, sizeof path, "%s/%s/%s.plist", dir ? dir : ".", u, dom);
	(*env)->ReleaseStringUTFChars(env, udid, u);
	if (domain)
		(*env)->ReleaseStringUTFChars(env, domain, dom);
	free(dir);
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	rewind(f);
	char *buf = malloc(n);
	n = fread(buf, 1, n, f);
	fclose(f);
	jbyteArray r = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *) buf);
	free(buf);
	return r;
}

/* copies each powerlog under path to where callback.sysDiagnoseFile(udid, name) says; returns how many */
static int transferFolder(JNIEnv *env, const char *path, jstring udid, jobject cb, jmethodID where) {
	char p[4096], buf[65536];
	int count = 0;
	DIR *d = opendir(path);
	struct dirent *e;
	while (d && (e = readdir(d))) {
		snprintf(p, sizeof p, "%s/%s", path, e->d_name);
		if (e->d_name[0] == '.')
			continue;
		if (isDir(p)) {
			count += transferFolder(env, p, udid, cb, where);
			continue;
		}
		if (!strcasestr(e->d_name, ".PLSQL"))
			continue;
		jstring to = (*env)->CallObjectMethod(env, cb, where, udid, (*env)->NewStringUTF(env, e->d_name));
		const char *t = (*env)->GetStringUTFChars(env, to, NULL);
		FILE *in = fopen(p, "rb"), *out = fopen(t, "wb");
		size_t n;
		while (in && out && (n = fread(buf, 1, sizeof buf, in)) > 0)
			fwrite(buf, 1, n, out);
		count += in && out;
		if (in)
			fclose(in);
		if (out)
			fclose(out);
		(*env)->ReleaseStringUTFChars(env, to, t);
	}
	if (d)
		closedir(d);
	return count;
}

/* the request plist is not needed here; returns the number of files handed over, -1 for an unknown device */
JNIEXPORT jint JNICALL Java_DeviceBattery_transferSysDiagnose(JNIEnv *env, jclass cls, jstring udid, jbyteArray plist, jobject callback) {
	char *dir = deviceDir(env), path[4096];
	const char *u = (*env)->GetStringUTFChars(env, udid, NULL);
	snprintf(path, sizeof path, "%s/%s", dir ? dir : ".", u);
	(*env)->ReleaseStringUTFChars(env, udid, u);
	free(dir);
	if (!isDir(path))
		return -1;
	jmethodID where = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "sysDiagnoseFile", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	return transferFolder(env, path, udid, callback, where);
}
