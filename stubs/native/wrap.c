/*
 * Stand-in for libwrap, the native layer of the management wrapper (com.brivefen.wrap). It is a
 * plain JNI library that lets the Java side run on a desktop JVM under Robolectric: it keeps the
 * keys, attributes and policy that Java hands it, and makes its "PKCS#7" and buffer calls consistent
 * from call to call. It is not the product's crypto: a "PKCS#7" message here is the Base64 text of
 * its content, and buffers are XOR-masked with the current key. Files live in the app's data
 * directory (the parent of Auth.getBaseDirectory()).
 */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <ftw.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define F(cls, name) JNICALL Java_com_brivefen_wrap_##cls##_##name

/* ---------- key store ---------- */

typedef struct { unsigned char *b; int n; } Key;

static Key online_kek, offline_kek, group_kek, bundle_ek, group_ek, cred_ek, k0, salt;
static int iterations;

static void key_set(Key *k, const unsigned char *b, int n) {
    free(k->b);
    k->b = NULL;
    k->n = 0;
    if (b != NULL && n > 0) {
        k->b = malloc(n);
        memcpy(k->b, b, n);
        k->n = n;
    }
}

static void key_from_java(JNIEnv *env, Key *k, jbyteArray a) {
    if (a == NULL) {
        key_set(k, NULL, 0);
        return;
    }
    int n = (*env)->GetArrayLength(env, a);
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
    key_set(k, (unsigned char *) b, n);
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

/* XOR mask with a key; the same call undoes it. */
static void mask(unsigned char *d, int n, const Key *k) {
    for (int i = 0; i < n; i++) {
        d[i] ^= k->b[i % k->n] ^ (unsigned char) (i * 31 + 7);
    }
}

static jbyteArray masked(JNIEnv *env, jbyteArray in, const Key *k) {
    if (in == NULL || k->n == 0) {
        return NULL;
    }
    int n = (*env)->GetArrayLength(env, in);
    unsigned char *d = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *) d);
    mask(d, n, k);
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) d);
    free(d);
    return out;
}

/* FNV-1a based derivation of a 32-byte key from salt and password. */
static void derive(const Key *s, const unsigned char *pw, int pwn, int iters, unsigned char out[32]) {
    unsigned long long h = 14695981039346656037ULL;
    if (iters < 1) iters = 1;
    for (int r = 0; r < iters; r++) {
        for (int i = 0; i < s->n; i++) { h ^= s->b[i]; h *= 1099511628211ULL; }
        for (int i = 0; i < pwn; i++) { h ^= pw[i]; h *= 1099511628211ULL; }
    }
    for (int i = 0; i < 32; i++) {
        h ^= (unsigned long long) i;
        h *= 1099511628211ULL;
        out[i] = (unsigned char) (h >> 24);
    }
}

/* ---------- helpers: files, strings ---------- */

static char *java_str(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Auth.getBaseDirectory(): <data dir>/files */
static char *base_dir(JNIEnv *env) {
    jclass auth = (*env)->FindClass(env, "com/brivefen/wrap/Auth");
    jmethodID m = (*env)->GetStaticMethodID(env, auth, "getBaseDirectory", "()Ljava/lang/String;");
    jstring s = (jstring) (*env)->CallStaticObjectMethod(env, auth, m);
    if ((*env)->ExceptionCheck(env) || s == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return java_str(env, s);
}

static char *file_in_base(JNIEnv *env, const char *name) {
    char *dir = base_dir(env);
    if (dir == NULL) return NULL;
    char *p = malloc(strlen(dir) + strlen(name) + 2);
    sprintf(p, "%s/%s", dir, name);
    free(dir);
    return p;
}

static void write_file(const char *path, const unsigned char *b, int n) {
    FILE *f = fopen(path, "wb");
    if (f != NULL) {
        fwrite(b, 1, n, f);
        fclose(f);
    }
}

static int read_file(const char *path, Key *k) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return 0;
    unsigned char buf[4096];
    int n = (int) fread(buf, 1, sizeof buf, f);
    fclose(f);
    key_set(k, buf, n);
    return 1;
}

/* ---------- "PKCS#7" envelope: Base64 of the content, through java.util.Base64 ---------- */

static jstring b64_encode(JNIEnv *env, jstring text) {
    if (text == NULL) return NULL;
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, text,
            (*env)->GetMethodID(env, str, "getBytes", "(Ljava/lang/String;)[B"), (*env)->NewStringUTF(env, "UTF-8"));
    jclass b64 = (*env)->FindClass(env, "java/util/Base64");
    jobject enc = (*env)->CallStaticObjectMethod(env, b64,
            (*env)->GetStaticMethodID(env, b64, "getEncoder", "()Ljava/util/Base64$Encoder;"));
    jclass encc = (*env)->GetObjectClass(env, enc);
    return (jstring) (*env)->CallObjectMethod(env, enc,
            (*env)->GetMethodID(env, encc, "encodeToString", "([B)Ljava/lang/String;"), bytes);
}

/* Returns NULL when the text is not a message of this form. */
static jstring b64_decode(JNIEnv *env, jstring msg) {
    if (msg == NULL) return NULL;
    jclass b64 = (*env)->FindClass(env, "java/util/Base64");
    jobject dec = (*env)->CallStaticObjectMethod(env, b64,
            (*env)->GetStaticMethodID(env, b64, "getMimeDecoder", "()Ljava/util/Base64$Decoder;"));
    jclass decc = (*env)->GetObjectClass(env, dec);
    jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, dec,
            (*env)->GetMethodID(env, decc, "decode", "(Ljava/lang/String;)[B"), msg);
    if ((*env)->ExceptionCheck(env) || bytes == NULL || (*env)->GetArrayLength(env, bytes) == 0) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass str = (*env)->FindClass(env, "java/lang/String");
    return (jstring) (*env)->NewObject(env, str,
            (*env)->GetMethodID(env, str, "<init>", "([BLjava/lang/String;)V"), bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* ---------- attributes ---------- */

#define MAX_ATTR 256
static char *attr_name[MAX_ATTR];
static char *attr_value[MAX_ATTR];
static int attr_count;

static int attr_find(const char *name) {
    for (int i = 0; i < attr_count; i++) {
        if (strcmp(attr_name[i], name) == 0) return i;
    }
    return -1;
}

/* Takes ownership of value; returns the old value (caller frees) or NULL. */
static char *attr_put(const char *name, char *value) {
    int i = attr_find(name);
    if (i < 0) {
        if (attr_count == MAX_ATTR) { free(value); return NULL; }
        i = attr_count++;
        attr_name[i] = strdup(name);
        attr_value[i] = NULL;
    }
    char *old = attr_value[i];
    attr_value[i] = value;
    return old;
}

/* ---------- loading ---------- */

/* Once the library is in, the wrapper's Java logging goes through jniLog (CCAPI.init_logging_Java). */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass ccapi = (*env)->FindClass(env, "com/brivefen/wrap/CCAPI");
    jmethodID init = ccapi ? (*env)->GetStaticMethodID(env, ccapi, "init_logging_Java", "()V") : NULL;
    if (init == NULL) return JNI_ERR;
    (*env)->CallStaticVoidMethod(env, ccapi, init);
    return JNI_VERSION_1_6;
}

/* ---------- NativeUtility ---------- */

JNIEXPORT void F(NativeUtility, clearDataIfNecessary)(JNIEnv *env, jclass c) {}

static char *pending_log;   /* lines since the last send */
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;   /* the app logs from several threads */

static void log_append(const char *line) {
    pthread_mutex_lock(&log_lock);
    size_t old = pending_log ? strlen(pending_log) : 0;
    if (old > 256 * 1024) { free(pending_log); pending_log = NULL; old = 0; }
    pending_log = realloc(pending_log, old + strlen(line) + 2);
    strcpy(pending_log + old, line);
    strcat(pending_log, "\n");
    pthread_mutex_unlock(&log_lock);
}

JNIEXPORT jboolean F(NativeUtility, jniSendCurrentLogToo)(JNIEnv *env, jclass c, jboolean b) { return b; }
JNIEXPORT void F(NativeUtility, jniMarkLogsForCrash)(JNIEnv *env, jclass c) { log_append("-- crash --"); }
JNIEXPORT jint F(NativeUtility, jniUpdateLogSettings)(JNIEnv *env, jclass c, jobject m) { return 0; }

JNIEXPORT void F(NativeUtility, jniLog)(JNIEnv *env, jclass c, jstring tag, jstring msg) {
    char *t = java_str(env, tag), *m = java_str(env, msg);
    char *line = malloc(strlen(t ? t : "") + strlen(m ? m : "") + 4);
    sprintf(line, "%s: %s", t ? t : "", m ? m : "");
    log_append(line);
    free(line); free(t); free(m);
}

JNIEXPORT void F(NativeUtility, jniLogEvent)(JNIEnv *env, jclass c, jstring ev, jstring file, jstring line) {
    F(NativeUtility, jniLog)(env, c, ev, line);
}

JNIEXPORT void F(NativeUtility, jniAbort)(JNIEnv *env, jclass c, jstring msg) {
    char *m = java_str(env, msg);
    fprintf(stderr, "wrap abort: %s\n", m ? m : "");
    free(m);
    abort();
}

/*
 * Posts summary, description and the collected log lines as a form to the one-time URL that the
 * server sent (through java.net.HttpURLConnection). Returns the HTTP status, or -1.
 */
JNIEXPORT jint F(NativeUtility, jniMaybeSendLogs)(JNIEnv *env, jclass c, jstring url, jstring summary, jstring comment) {
    jclass enc = (*env)->FindClass(env, "java/net/URLEncoder");
    jmethodID encode = (*env)->GetStaticMethodID(env, enc, "encode", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    pthread_mutex_lock(&log_lock);
    jstring parts[3] = { summary, comment, (*env)->NewStringUTF(env, pending_log ? pending_log : "") };
    pthread_mutex_unlock(&log_lock);
    const char *names[3] = { "summary=", "&description=", "&log=" };
    size_t len = 1;
    char *body = calloc(1, 1);
    for (int i = 0; i < 3; i++) {
        char *v = NULL;
        if (parts[i] != NULL) {
            v = java_str(env, (jstring) (*env)->CallStaticObjectMethod(env, enc, encode, parts[i], utf8));
        }
        len += strlen(names[i]) + (v ? strlen(v) : 0);
        body = realloc(body, len);
        strcat(body, names[i]);
        if (v) strcat(body, v);
        free(v);
    }
    jclass urlc = (*env)->FindClass(env, "java/net/URL");
    jobject u = (*env)->NewObject(env, urlc, (*env)->GetMethodID(env, urlc, "<init>", "(Ljava/lang/String;)V"), url);
    jint status = -1;
    if (!(*env)->ExceptionCheck(env)) {
        jclass hc = (*env)->FindClass(env, "java/net/HttpURLConnection");
        jobject conn = (*env)->CallObjectMethod(env, u, (*env)->GetMethodID(env, urlc, "openConnection", "()Ljava/net/URLConnection;"));
        if (!(*env)->ExceptionCheck(env)) {
            (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, hc, "setRequestMethod", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, "POST"));
            (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, hc, "setRequestProperty", "(Ljava/lang/String;Ljava/lang/String;)V"),
                    (*env)->NewStringUTF(env, "Content-Type"), (*env)->NewStringUTF(env, "application/x-www-form-urlencoded"));
            (*env)->CallVoidMethod(env, conn, (*env)->GetMethodID(env, hc, "setDoOutput", "(Z)V"), JNI_TRUE);
            jobject out = (*env)->CallObjectMethod(env, conn, (*env)->GetMethodID(env, hc, "getOutputStream", "()Ljava/io/OutputStream;"));
            if (!(*env)->ExceptionCheck(env)) {
                jclass os = (*env)->FindClass(env, "java/io/OutputStream");
                int n = (int) strlen(body);
                jbyteArray a = (*env)->NewByteArray(env, n);
                (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *) body);
                (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, os, "write", "([B)V"), a);
                (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, os, "close", "()V"));
                status = (*env)->CallIntMethod(env, conn, (*env)->GetMethodID(env, hc, "getResponseCode", "()I"));
            }
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        status = -1;
    } else if (status == 200) {
        pthread_mutex_lock(&log_lock);
        free(pending_log);
        pending_log = NULL;
        pthread_mutex_unlock(&log_lock);
    }
    free(body);
    return status;
}

JNIEXPORT void F(NativeUtility, jniRegisterAttr)(JNIEnv *env, jclass c, jstring n, jstring v) {}
JNIEXPORT void F(NativeUtility, jniUnregisterAttr)(JNIEnv *env, jclass c, jstring n) {}

JNIEXPORT jstring F(NativeUtility, pkcs7Sign)(JNIEnv *env, jclass c, jstring data, jstring key, jstring cert) {
    return b64_encode(env, data);
}
JNIEXPORT jstring F(NativeUtility, pkcs7MsgDecrypt)(JNIEnv *env, jclass c, jstring msg, jstring key) {
    return b64_decode(env, msg);
}
JNIEXPORT jstring F(NativeUtility, pkcs7MsgEncrypt)(JNIEnv *env, jclass c, jstring cert, jobjectArray msgs) {
    if (msgs == NULL || (*env)->GetArrayLength(env, msgs) == 0) return NULL;
    return b64_encode(env, (jstring) (*env)->GetObjectArrayElement(env, msgs, 0));
}
JNIEXPORT jstring F(NativeUtility, pkcs7Encrypt)(JNIEnv *env, jclass c, jstring msg, jstring cert) {
    return b64_encode(env, msg);
}
JNIEXPORT jstring F(NativeUtility, pkcs7Verify)(JNIEnv *env, jclass c, jstring msg, jstring cert) {
    return b64_decode(env, msg);
}
JNIEXPORT jstring F(NativeUtility, pkcs7VerifyNoCert)(JNIEnv *env, jclass c, jstring msg) {
    return b64_decode(env, msg);
}

/* The join key pair exists only after pkcs7Init; until then there is none. */
static char *init_cert, *init_key;

JNIEXPORT jint F(NativeUtility, pkcs7Init)(JNIEnv *env, jclass c) {
    char buf[64];
    free(init_cert); free(init_key);
    snprintf(buf, sizeof buf, "stand-in-cert-%ld", (long) time(NULL));
    init_cert = strdup(buf);
    snprintf(buf, sizeof buf, "stand-in-key-%ld", (long) time(NULL));
    init_key = strdup(buf);
    return 0;
}
JNIEXPORT jstring F(NativeUtility, pkcs7GetInitKey)(JNIEnv *env, jclass c, jint which) {
    const char *v = which == 0 ? init_cert : init_key;
    return v ? (*env)->NewStringUTF(env, v) : NULL;
}
JNIEXPORT jstring F(NativeUtility, pkcs7clearMemKey)(JNIEnv *env, jclass c) {
    free(init_cert); free(init_key);
    init_cert = init_key = NULL;
    return NULL;
}
JNIEXPORT void F(NativeUtility, setEKMsgs)(JNIEnv *env, jclass c, jobjectArray msgs, jstring sn) {}
JNIEXPORT jstring F(NativeUtility, pkcs7RenewCert)(JNIEnv *env, jclass c, jstring cp, jstring pp, jint days) { return NULL; }
JNIEXPORT jstring F(NativeUtility, pkcs12Create)(JNIEnv *env, jclass c, jstring k, jint bits, jstring ext, jint curve) { return NULL; }
JNIEXPORT jstring F(NativeUtility, pkcs12Parse)(JNIEnv *env, jclass c, jstring p, jstring pw, jstring name) { return NULL; }
JNIEXPORT void F(NativeUtility, setApkPath)(JNIEnv *env, jclass c, jstring p) {}
JNIEXPORT void F(NativeUtility, setApkInitialized)(JNIEnv *env, jclass c) {}
JNIEXPORT void F(NativeUtility, setApkEncryptedFileOffset)(JNIEnv *env, jclass c, jstring p, jlong o, jlong s) {}

JNIEXPORT void F(NativeUtility, setCredEK)(JNIEnv *env, jclass c, jbyteArray ek) { key_from_java(env, &cred_ek, ek); }

static const Key *ek_of(int type) {
    return type == 1 ? &online_kek : type == 2 ? &cred_ek : &group_ek;
}
JNIEXPORT jbyteArray F(NativeUtility, ekEncrypt)(JNIEnv *env, jclass c, jint type, jbyteArray d) { return masked(env, d, ek_of(type)); }
JNIEXPORT jbyteArray F(NativeUtility, ekDecrypt)(JNIEnv *env, jclass c, jint type, jbyteArray d) { return masked(env, d, ek_of(type)); }

JNIEXPORT jstring F(NativeUtility, setStringAttr)(JNIEnv *env, jclass c, jstring n, jstring v) {
    char *name = java_str(env, n);
    if (name == NULL) return NULL;
    char *old = attr_put(name, java_str(env, v));
    free(name);
    jstring r = old ? (*env)->NewStringUTF(env, old) : NULL;
    free(old);
    return r;
}
JNIEXPORT jstring F(NativeUtility, getStringAttr)(JNIEnv *env, jclass c, jstring n) {
    char *name = java_str(env, n);
    if (name == NULL) return NULL;
    int i = attr_find(name);
    free(name);
    return i >= 0 && attr_value[i] ? (*env)->NewStringUTF(env, attr_value[i]) : NULL;
}
JNIEXPORT jint F(NativeUtility, setIntAttr)(JNIEnv *env, jclass c, jstring n, jint v) {
    char *name = java_str(env, n), buf[16];
    if (name == NULL) return 0;
    snprintf(buf, sizeof buf, "%d", (int) v);
    char *old = attr_put(name, strdup(buf));
    free(name);
    int r = old ? atoi(old) : 0;
    free(old);
    return r;
}
JNIEXPORT jint F(NativeUtility, getIntAttr)(JNIEnv *env, jclass c, jstring n) {
    char *name = java_str(env, n);
    if (name == NULL) return 0;
    int i = attr_find(name);
    free(name);
    return i >= 0 && attr_value[i] ? atoi(attr_value[i]) : 0;
}

JNIEXPORT jint F(NativeUtility, addGatewayAssertion)(JNIEnv *env, jclass c, jstring gw, jint t, jstring v) { return 0; }
JNIEXPORT void F(NativeUtility, changeFilePermission)(JNIEnv *env, jclass c, jstring p) {}

/* Shared files are not re-encrypted here, so the file itself is handed on. */
JNIEXPORT jstring F(NativeUtility, dataShareSend)(JNIEnv *env, jclass c, jstring p) { return p; }
JNIEXPORT jstring F(NativeUtility, dataShareReceive)(JNIEnv *env, jclass c, jstring p) { return p; }

static int remove_entry(const char *path, const struct stat *sb, int flag, struct FTW *ftw) {
    if (ftw->level > 0) remove(path);
    return 0;
}

/* Removes everything the app stored in its data directory. */
JNIEXPORT void F(NativeUtility, wipeFiles)(JNIEnv *env, jclass c) {
    char *dir = base_dir(env);
    if (dir == NULL) return;
    char *slash = strrchr(dir, '/');
    if (slash != NULL && slash != dir) *slash = 0;
    nftw(dir, remove_entry, 16, FTW_DEPTH | FTW_PHYS);
    free(dir);
    key_set(&k0, NULL, 0);
}

JNIEXPORT jint F(NativeUtility, loadGateways)(JNIEnv *env, jclass c, jobjectArray gws, jstring dir) {
    return gws ? (*env)->GetArrayLength(env, gws) : 0;
}
JNIEXPORT jint F(NativeUtility, loadTrustedCertList)(JNIEnv *env, jclass c, jobjectArray certs) {
    return certs ? (*env)->GetArrayLength(env, certs) : 0;
}
/* No network access control here: every network is allowed. */
JNIEXPORT jstring F(NativeUtility, loadWhiteList)(JNIEnv *env, jclass c, jobjectArray wl, jstring dir) { return NULL; }

JNIEXPORT void F(NativeUtility, delDirectoryAndKeys)(JNIEnv *env, jclass c) {
    free(init_cert); free(init_key);
    init_cert = init_key = NULL;
}
JNIEXPORT jstring F(NativeUtility, getHomeDir)(JNIEnv *env, jclass c) {
    char *dir = base_dir(env);
    jstring r = dir ? (*env)->NewStringUTF(env, dir) : NULL;
    free(dir);
    return r;
}

/* No gateway rules: connections go out unchanged. */
JNIEXPORT jobject F(NativeUtility, getGnawRule)(JNIEnv *env, jclass c, jstring host, jint port) { return NULL; }

/* Buffers are masked with the data key k0 when the user is signed in, else with the bundle key. */
static const Key *buff_key(void) { return k0.n ? &k0 : &bundle_ek; }
static const Key local_key = { (unsigned char *) "stand-in-device-key", 19 };
JNIEXPORT jbyteArray F(NativeUtility, BuffEncrypt)(JNIEnv *env, jclass c, jbyteArray d) { return masked(env, d, &local_key); }
JNIEXPORT jbyteArray F(NativeUtility, BuffDecrypt)(JNIEnv *env, jclass c, jbyteArray d) { return masked(env, d, &local_key); }
JNIEXPORT jbyteArray F(NativeUtility, ekBuffEncrypt)(JNIEnv *env, jclass c, jbyteArray d) { return masked(env, d, buff_key()); }
JNIEXPORT jbyteArray F(NativeUtility, ekBuffDecrypt)(JNIEnv *env, jclass c, jbyteArray d) { return masked(env, d, buff_key()); }

JNIEXPORT jstring F(NativeUtility, filteredPath)(JNIEnv *env, jclass c, jstring p) { return p; }

/* AES-256-CBC through javax.crypto. */
JNIEXPORT jbyteArray F(NativeUtility, decryptAES256CBC)(JNIEnv *env, jclass c, jbyteArray data, jbyteArray key, jbyteArray iv) {
    jclass cipherc = (*env)->FindClass(env, "javax/crypto/Cipher");
    jobject cipher = (*env)->CallStaticObjectMethod(env, cipherc,
            (*env)->GetStaticMethodID(env, cipherc, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Cipher;"),
            (*env)->NewStringUTF(env, "AES/CBC/PKCS5Padding"));
    jclass skc = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jobject sk = (*env)->NewObject(env, skc, (*env)->GetMethodID(env, skc, "<init>", "([BLjava/lang/String;)V"),
            key, (*env)->NewStringUTF(env, "AES"));
    jclass ivc = (*env)->FindClass(env, "javax/crypto/spec/IvParameterSpec");
    jobject ivs = (*env)->NewObject(env, ivc, (*env)->GetMethodID(env, ivc, "<init>", "([B)V"), iv);
    jbyteArray out = NULL;
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, cipher, (*env)->GetMethodID(env, cipherc, "init",
                "(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V"), 2, sk, ivs);
        if (!(*env)->ExceptionCheck(env)) {
            out = (jbyteArray) (*env)->CallObjectMethod(env, cipher,
                    (*env)->GetMethodID(env, cipherc, "doFinal", "([B)[B"), data);
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        out = NULL;
    }
    return out;
}

/* ---------- Auth: keys ---------- */

JNIEXPORT void F(Auth, setOnlineKek)(JNIEnv *env, jclass c, jbyteArray k) { key_from_java(env, &online_kek, k); }
JNIEXPORT void F(Auth, setOfflineKek)(JNIEnv *env, jclass c, jbyteArray k) { key_from_java(env, &offline_kek, k); }
JNIEXPORT void F(Auth, setGroupKek)(JNIEnv *env, jclass c, jbyteArray k) { key_from_java(env, &group_kek, k); }
JNIEXPORT void F(Auth, setBundleEk)(JNIEnv *env, jclass c, jbyteArray k) { key_from_java(env, &bundle_ek, k); }
JNIEXPORT void F(Auth, setGroupEk)(JNIEnv *env, jclass c, jbyteArray k) { key_from_java(env, &group_ek, k); }
JNIEXPORT void F(Auth, setPkcs5Params)(JNIEnv *env, jclass c, jint iters, jbyteArray s) {
    iterations = iters;
    key_from_java(env, &salt, s);
}

static const char MAGIC[4] = { 'K', '0', 'O', 'K' };

/* Writes k0 masked with key into the named file, behind a check word. */
static void save_k0(JNIEnv *env, const char *name, const Key *key) {
    char *p = file_in_base(env, name);
    if (p == NULL) return;
    unsigned char *d = malloc(4 + k0.n);
    memcpy(d, MAGIC, 4);
    memcpy(d + 4, k0.b, k0.n);
    mask(d, 4 + k0.n, key);
    write_file(p, d, 4 + k0.n);
    free(d);
    free(p);
}

/* Reads k0 from the named file with key; 0 when the file is missing or the key is wrong. */
static int load_k0(JNIEnv *env, const char *name, const Key *key) {
    char *p = file_in_base(env, name);
    Key f = { NULL, 0 };
    int ok = p != NULL && read_file(p, &f) && f.n > 4;
    free(p);
    if (ok) {
        mask(f.b, f.n, key);
        ok = memcmp(f.b, MAGIC, 4) == 0;
        if (ok) key_set(&k0, f.b + 4, f.n - 4);
    }
    key_set(&f, NULL, 0);
    return ok;
}

/* After an online sign-in: the data key is read back with the online KEK, or made on first use. */
JNIEXPORT void F(Auth, createOnlineKeyCallback)(JNIEnv *env, jclass c) {
    if (online_kek.n == 0) return;
    if (!load_k0(env, "Brivefen.dat", &online_kek)) {
        unsigned char fresh[32];
        srand((unsigned) time(NULL) ^ (unsigned) getpid());
        for (int i = 0; i < 32; i++) fresh[i] = (unsigned char) rand();
        key_set(&k0, fresh, 32);
        save_k0(env, "Brivefen.dat", &online_kek);
    }
    /* offline copy: k0 under the offline KEK, plus the salt a PIN is derived with */
    if (offline_kek.n > 0 && salt.n > 0) {
        save_k0(env, "BrivefenOffline.dat", &offline_kek);
        char *p = file_in_base(env, "BrivefenOfflineSalt.dat");
        if (p != NULL) {
            unsigned char hdr[4] = { iterations >> 24, iterations >> 16, iterations >> 8, iterations };
            unsigned char *d = malloc(4 + salt.n);
            memcpy(d, hdr, 4);
            memcpy(d + 4, salt.b, salt.n);
            write_file(p, d, 4 + salt.n);
            free(d);
            free(p);
        }
    }
}

/* Offline sign-in: the PIN derives the offline KEK (same derivation as the server's). */
JNIEXPORT jint F(Auth, createOfflineKeyCallback)(JNIEnv *env, jclass c, jbyteArray password) {
    char *p = file_in_base(env, "BrivefenOfflineSalt.dat");
    Key s = { NULL, 0 };
    int ok = p != NULL && read_file(p, &s) && s.n > 4;
    free(p);
    if (ok && password != NULL) {
        int iters = (s.b[0] << 24) | (s.b[1] << 16) | (s.b[2] << 8) | s.b[3];
        Key sl = { s.b + 4, s.n - 4 };
        int n = (*env)->GetArrayLength(env, password);
        jbyte *pw = (*env)->GetByteArrayElements(env, password, NULL);
        unsigned char kek[32];
        derive(&sl, (unsigned char *) pw, n, iters, kek);
        (*env)->ReleaseByteArrayElements(env, password, pw, JNI_ABORT);
        Key k = { kek, 32 };
        ok = load_k0(env, "BrivefenOffline.dat", &k);
    } else {
        ok = 0;
    }
    key_set(&s, NULL, 0);
    return ok;
}

/* No sign-in needed: a data key for this run only. */
JNIEXPORT void F(Auth, createEphemeralKeyCallback)(JNIEnv *env, jclass c) {
    unsigned char fresh[32];
    for (int i = 0; i < 32; i++) fresh[i] = (unsigned char) rand();
    key_set(&k0, fresh, 32);
}

/* ---------- Policy, ExternalStorageManager, Sandbox ---------- */

/* The policy lives in Policy's Java fields; nothing is mirrored here. */
JNIEXPORT void F(Policy, setPolicy)(JNIEnv *env, jclass c, jclass cls) {}

JNIEXPORT void F(ExternalStorageManager, removableStorageMounted)(JNIEnv *env, jclass c, jstring p) {}
JNIEXPORT void F(ExternalStorageManager, removableStorageUnmounted)(JNIEnv *env, jclass c, jstring p) {}
JNIEXPORT void F(ExternalStorageManager, setExternalStorage)(JNIEnv *env, jclass c, jstring p, jobjectArray m) {}
JNIEXPORT void F(ExternalStorageManager, setExternalStorageAvailable)(JNIEnv *env, jclass c, jboolean s) {}

/* Method swapping does nothing here, so there is no original to mark. */
JNIEXPORT void JNICALL Java_com_brivefen_wrap_sandbox_Sandbox_markMethodForOriginalExecution(JNIEnv *env, jclass c, jobject m) {}
