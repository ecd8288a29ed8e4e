/*
 * Stand-in for libjstylet, the native method-swapping library of com.lanretro.eme.jstylet.JStylet.
 * The JVM under Robolectric cannot swap method bodies, so here the Java side still checks every
 * requested swap and these calls do nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_lanretro_eme_jstylet_JStylet_hotswapMethod(JNIEnv *env, jclass cls,
        jobject target, jobject wrapper, jobject fake, jint vmVersion, jint apiVersion) {
}

JNIEXPORT void JNICALL Java_com_lanretro_eme_jstylet_JStylet_makeEffective(JNIEnv *env, jclass cls) {
}
