/*
 * Stand-in for the wrapper's native libraries libwrap and libjstylet, which are not to be had here.
 * It lets the Java side run under Robolectric: the same file builds both libraries. Encryption and
 * PKCS#7 calls hand back the data they are given, so what one call writes the matching call reads
 * back unchanged; method swapping, logging, attribute and gateway calls do nothing and return
 * nothing. Function names follow the JNI headers of NativeUtility, Auth, Policy,
 * ExternalStorageManager, sandbox.Sandbox and JStylet (javac -h).
 */
#include <jni.h>
#include <stddef.h>

JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_createEphemeralKeyCallback(JNIEnv * a0, jclass a1) {  }
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_Auth_createOfflineKeyCallback(JNIEnv * a0, jclass a1, jbyteArray a2) { return 0; }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_createOnlineKeyCallback(JNIEnv * a0, jclass a1) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setOnlineKek(JNIEnv * a0, jclass a1, jbyteArray a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setOfflineKek(JNIEnv * a0, jclass a1, jbyteArray a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setGroupKek(JNIEnv * a0, jclass a1, jbyteArray a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setBundleEk(JNIEnv * a0, jclass a1, jbyteArray a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setGroupEk(JNIEnv * a0, jclass a1, jbyteArray a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_Auth_setPkcs5Params(JNIEnv * a0, jclass a1, jint a2, jbyteArray a3) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_ExternalStorageManager_removableStorageMounted(JNIEnv * a0, jclass a1, jstring a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_ExternalStorageManager_removableStorageUnmounted(JNIEnv * a0, jclass a1, jstring a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_ExternalStorageManager_setExternalStorage(JNIEnv * a0, jclass a1, jstring a2, jobjectArray a3) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_ExternalStorageManager_setExternalStorageAvailable(JNIEnv * a0, jclass a1, jboolean a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_clearDataIfNecessary(JNIEnv * a0, jclass a1) {  }
JNIEXPORT jboolean JNICALL Java_com_brivefen_wrap_NativeUtility_jniSendCurrentLogToo(JNIEnv * a0, jclass a1, jboolean a2) { return 0; }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_jniMarkLogsForCrash(JNIEnv * a0, jclass a1) {  }
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_jniUpdateLogSettings(JNIEnv * a0, jclass a1, jobject a2) { return 0; }
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_jniMaybeSendLogs(JNIEnv * a0, jclass a1, jstring a2, jstring a3, jstring a4) { return 0; }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_jniLog(JNIEnv * a0, jclass a1, jstring a2, jstring a3) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_jniLogEvent(JNIEnv * a0, jclass a1, jstring a2, jstring a3, jstring a4) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_jniAbort(JNIEnv * a0, jclass a1, jstring a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_jniRegisterAttr(JNIEnv * a0, jclass a1, jstring a2, jstring a3) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_jniUnregisterAttr(JNIEnv * a0, jclass a1, jstring a2) {  }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7Sign(JNIEnv * a0, jclass a1, jstring a2, jstring a3, jstring a4) { return a4; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7MsgDecrypt(JNIEnv * a0, jclass a1, jstring a2, jstring a3) { return a3; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7MsgEncrypt(JNIEnv * a0, jclass a1, jstring a2, jobjectArray a3) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7Encrypt(JNIEnv * a0, jclass a1, jstring a2, jstring a3) { return a2; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7GetInitKey(JNIEnv * a0, jclass a1, jint a2) { return NULL; }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_setEKMsgs(JNIEnv * a0, jclass a1, jobjectArray a2, jstring a3) {  }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7RenewCert(JNIEnv * a0, jclass a1, jstring a2, jstring a3, jint a4) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs12Create(JNIEnv * a0, jclass a1, jstring a2, jint a3, jstring a4, jint a5) { return NULL; }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_setApkPath(JNIEnv * a0, jclass a1, jstring a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_setApkInitialized(JNIEnv * a0, jclass a1) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_setApkEncryptedFileOffset(JNIEnv * a0, jclass a1, jstring a2, jlong a3, jlong a4) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_setCredEK(JNIEnv * a0, jclass a1, jbyteArray a2) {  }
JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_ekEncrypt(JNIEnv * a0, jclass a1, jint a2, jbyteArray a3) { return a3; }
JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_ekDecrypt(JNIEnv * a0, jclass a1, jint a2, jbyteArray a3) { return a3; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7clearMemKey(JNIEnv * a0, jclass a1) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_setStringAttr(JNIEnv * a0, jclass a1, jstring a2, jstring a3) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_getStringAttr(JNIEnv * a0, jclass a1, jstring a2) { return NULL; }
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_setIntAttr(JNIEnv * a0, jclass a1, jstring a2, jint a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_getIntAttr(JNIEnv * a0, jclass a1, jstring a2) { return 0; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs12Parse(JNIEnv * a0, jclass a1, jstring a2, jstring a3, jstring a4) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7Verify(JNIEnv * a0, jclass a1, jstring a2, jstring a3) { return a3; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7VerifyNoCert(JNIEnv * a0, jclass a1, jstring a2) { return a2; }
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_pkcs7Init(JNIEnv * a0, jclass a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_addGatewayAssertion(JNIEnv * a0, jclass a1, jstring a2, jint a3, jstring a4) { return 0; }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_changeFilePermission(JNIEnv * a0, jclass a1, jstring a2) {  }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_dataShareSend(JNIEnv * a0, jclass a1, jstring a2) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_dataShareReceive(JNIEnv * a0, jclass a1, jstring a2) { return NULL; }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_wipeFiles(JNIEnv * a0, jclass a1) {  }
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_loadGateways(JNIEnv * a0, jclass a1, jobjectArray a2, jstring a3) { return 0; }
JNIEXPORT jint JNICALL Java_com_brivefen_wrap_NativeUtility_loadTrustedCertList(JNIEnv * a0, jclass a1, jobjectArray a2) { return 0; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_loadWhiteList(JNIEnv * a0, jclass a1, jobjectArray a2, jstring a3) { return NULL; }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_NativeUtility_delDirectoryAndKeys(JNIEnv * a0, jclass a1) {  }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_getHomeDir(JNIEnv * a0, jclass a1) { return NULL; }
JNIEXPORT jobject JNICALL Java_com_brivefen_wrap_NativeUtility_getGnawRule(JNIEnv * a0, jclass a1, jstring a2, jint a3) { return NULL; }
JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_BuffEncrypt(JNIEnv * a0, jclass a1, jbyteArray a2) { return a2; }
JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_BuffDecrypt(JNIEnv * a0, jclass a1, jbyteArray a2) { return a2; }
JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_ekBuffEncrypt(JNIEnv * a0, jclass a1, jbyteArray a2) { return a2; }
JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_ekBuffDecrypt(JNIEnv * a0, jclass a1, jbyteArray a2) { return a2; }
JNIEXPORT jstring JNICALL Java_com_brivefen_wrap_NativeUtility_filteredPath(JNIEnv * a0, jclass a1, jstring a2) { return a2; }
JNIEXPORT jbyteArray JNICALL Java_com_brivefen_wrap_NativeUtility_decryptAES256CBC(JNIEnv * a0, jclass a1, jbyteArray a2, jbyteArray a3, jbyteArray a4) { return NULL; }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_Policy_setPolicy(JNIEnv * a0, jclass a1, jclass a2) {  }
JNIEXPORT void JNICALL Java_com_brivefen_wrap_sandbox_Sandbox_markMethodForOriginalExecution(JNIEnv * a0, jclass a1, jobject a2) {  }
JNIEXPORT void JNICALL Java_com_lanretro_eme_jstylet_JStylet_hotswapMethod(JNIEnv * a0, jclass a1, jobject a2, jobject a3, jobject a4, jint a5, jint a6) {  }
JNIEXPORT void JNICALL Java_com_lanretro_eme_jstylet_JStylet_makeEffective(JNIEnv * a0, jclass a1) {  }
