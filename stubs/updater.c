/*
 * STAND-IN for the vendor's software-update service (compiled into libdecipher).
 * The real updater asks the vendor's server, which can't be had here: this one
 * starts nothing and never finds an update.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_PDB_initializeUpdater(JNIEnv *env, jclass cls, jstring appDir, jstring updateUrl)
{
}

JNIEXPORT void JNICALL Java_PDB_cleanupUpdater(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_PDB_forceUpdaterCheck(JNIEnv *env, jclass cls, jboolean force)
{
}
