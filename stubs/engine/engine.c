/*
 * Stand-in for the game's native engine (the C++ library behind every `native` method of the Java
 * side). It plays no game: each entry point logs its name and arguments through android.util.Log
 * (tag "Engine"), so a run shows what reached the engine. Built by build.sh as libsylarix.so.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#ifndef BUILD_TYPE
#define BUILD_TYPE "appstore"
#endif

#if defined(__aarch64__)
#define BUILD_ARCH "arm64-v8a"
#elif defined(__arm__)
#define BUILD_ARCH "armeabi-v7a"
#elif defined(__x86_64__)
#define BUILD_ARCH "x86_64"
#elif defined(__i386__)
#define BUILD_ARCH "x86"
#else
#define BUILD_ARCH "unknown"
#endif

typedef struct {
    char text[16384];
    size_t len;
    int count;
} Call;

static void put(Call *c, const char *s) {
    size_t n = strlen(s);
    if (c->len + n >= sizeof(c->text) - 2) n = sizeof(c->text) - 2 - c->len;
    memcpy(c->text + c->len, s, n);
    c->len += n;
    c->text[c->len] = 0;
}

static void begin(Call *c, const char *name) {
    c->len = 0;
    c->count = 0;
    c->text[0] = 0;
    put(c, name);
    put(c, "(");
}

static void sep(Call *c) {
    if (c->count++ > 0) put(c, ", ");
}

static void arg_int(JNIEnv *env, Call *c, jint v) {
    char b[32];
    sep(c);
    snprintf(b, sizeof(b), "%d", (int) v);
    put(c, b);
}

static void arg_long(JNIEnv *env, Call *c, jlong v) {
    char b[32];
    sep(c);
    snprintf(b, sizeof(b), "%lld", (long long) v);
    put(c, b);
}

static void arg_double(JNIEnv *env, Call *c, jdouble v) {
    char b[64];
    sep(c);
    snprintf(b, sizeof(b), "%g", (double) v);
    put(c, b);
}

static void arg_bool(JNIEnv *env, Call *c, jboolean v) {
    sep(c);
    put(c, v ? "true" : "false");
}

static void put_jstring(JNIEnv *env, Call *c, jstring s) {
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    put(c, u);
    (*env)->ReleaseStringUTFChars(env, s, u);
}

static void put_string_of(JNIEnv *env, Call *c, jobject o) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring s = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, o);
    put_jstring(env, c, s);
}

/* Arrays element by element; the game's own value classes (no toString) field by field. */
static void describe(JNIEnv *env, Call *c, jobject o) {
    if (o == NULL) {
        put(c, "null");
        return;
    }
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jobject type = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, objectClass, "getClass", "()Ljava/lang/Class;"));
    jstring typeName = (jstring) (*env)->CallObjectMethod(env, type, (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;"));
    const char *name = (*env)->GetStringUTFChars(env, typeName, NULL);
    int isObjectArray = name[0] == '[' && (name[1] == 'L' || name[1] == '[');
    int isOwn = strncmp(name, "com.sylarix.", 12) == 0;
    (*env)->ReleaseStringUTFChars(env, typeName, name);
    if (isObjectArray) {
        jsize n = (*env)->GetArrayLength(env, (jobjectArray) o);
        put(c, "[");
        for (jsize i = 0; i < n; i++) {
            if (i > 0) put(c, ", ");
            describe(env, c, (*env)->GetObjectArrayElement(env, (jobjectArray) o, i));
        }
        put(c, "]");
    } else if (isOwn) {
        jclass fieldClass = (*env)->FindClass(env, "java/lang/reflect/Field");
        jobjectArray fields = (jobjectArray) (*env)->CallObjectMethod(env, type,
                (*env)->GetMethodID(env, classClass, "getDeclaredFields", "()[Ljava/lang/reflect/Field;"));
        jmethodID setAccessible = (*env)->GetMethodID(env, fieldClass, "setAccessible", "(Z)V");
        jmethodID get = (*env)->GetMethodID(env, fieldClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
        jmethodID getName = (*env)->GetMethodID(env, fieldClass, "getName", "()Ljava/lang/String;");
        jsize n = (*env)->GetArrayLength(env, fields);
        put(c, "{");
        for (jsize i = 0; i < n; i++) {
            jobject field = (*env)->GetObjectArrayElement(env, fields, i);
            if (i > 0) put(c, ", ");
            put_jstring(env, c, (jstring) (*env)->CallObjectMethod(env, field, getName));
            put(c, "=");
            (*env)->CallVoidMethod(env, field, setAccessible, JNI_TRUE);
            put_string_of(env, c, (*env)->CallObjectMethod(env, field, get, o));
        }
        put(c, "}");
    } else {
        put_string_of(env, c, o);
    }
}

static void arg_obj(JNIEnv *env, Call *c, jobject o) {
    sep(c);
    describe(env, c, o);
}

static void end(JNIEnv *env, Call *c) {
    put(c, ")");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "Engine"), (*env)->NewStringUTF(env, c->text));
}

/* An entry point without arguments: it only logs its name. */
#define NO_ARGS(owner, name) \
    JNIEXPORT void JNICALL Java_com_sylarix_##owner##_##name(JNIEnv *env, jclass cls) { \
        Call c; begin(&c, #name); \
        end(env, &c); \
    }

JNIEXPORT void JNICALL Java_com_sylarix_lib_Sylarix_nativeKeyDown(JNIEnv *env, jclass cls, jint keyCode) {
    Call c; begin(&c, "nativeKeyDown");
    arg_int(env, &c, keyCode);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_Sylarix_nativeOnNotificationReceived(JNIEnv *env, jclass cls, jint type, jint appStatus, jstring payload, jobject json) {
    Call c; begin(&c, "nativeOnNotificationReceived");
    arg_int(env, &c, type);
    arg_int(env, &c, appStatus);
    arg_obj(env, &c, payload);
    arg_obj(env, &c, json);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_Sylarix_nativeScale(JNIEnv *env, jclass cls, jint x, jint y, jfloat scale) {
    Call c; begin(&c, "nativeScale");
    arg_int(env, &c, x);
    arg_int(env, &c, y);
    arg_double(env, &c, scale);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_Sylarix_nativeScaleBegin(JNIEnv *env, jclass cls, jint x, jint y, jfloat scale) {
    Call c; begin(&c, "nativeScaleBegin");
    arg_int(env, &c, x);
    arg_int(env, &c, y);
    arg_double(env, &c, scale);
    end(env, &c);
}

NO_ARGS(lib_Sylarix, nativeScaleEnd)

JNIEXPORT void JNICALL Java_com_sylarix_lib_Sylarix_nativeTouch(JNIEnv *env, jclass cls, jint id, jint action, jint x, jint y) {
    Call c; begin(&c, "nativeTouch");
    arg_int(env, &c, id);
    arg_int(env, &c, action);
    arg_int(env, &c, x);
    arg_int(env, &c, y);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_SylarixBilling_nativeOnConsumeResponse(JNIEnv *env, jclass cls, jobject details, jboolean successful, jboolean last) {
    Call c; begin(&c, "nativeOnConsumeResponse");
    arg_obj(env, &c, details);
    arg_bool(env, &c, successful);
    arg_bool(env, &c, last);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_SylarixBilling_nativeOnDataResponse(JNIEnv *env, jclass cls, jobject details) {
    Call c; begin(&c, "nativeOnDataResponse");
    arg_obj(env, &c, details);
    end(env, &c);
}

JNIEXPORT jboolean JNICALL Java_com_sylarix_lib_SylarixBilling_nativeOnPurchaseResponse(JNIEnv *env, jclass cls, jobject details) {
    Call c; begin(&c, "nativeOnPurchaseResponse");
    arg_obj(env, &c, details);
    end(env, &c);
    return JNI_TRUE;
}

NO_ARGS(lib_SylarixBilling, nativeOnStartMultipleConsuming)
NO_ARGS(lib_SylarixFacebook, nativeOnDialogCanceled)
NO_ARGS(lib_SylarixFacebook, nativeOnDialogPosted)
NO_ARGS(lib_SylarixFacebook, nativeOnFriendsInfoAvailable)
NO_ARGS(lib_SylarixFacebook, nativeOnFriendsInfoFailed)
NO_ARGS(lib_SylarixFacebook, nativeOnGetAppRequestsInfoAvailable)
NO_ARGS(lib_SylarixFacebook, nativeOnGetAppRequestsInfoFailed)
NO_ARGS(lib_SylarixFacebook, nativeOnInvitableFriendsInfoAvailable)
NO_ARGS(lib_SylarixFacebook, nativeOnInvitableFriendsInfoFailed)
NO_ARGS(lib_SylarixFacebook, nativeOnLikesInfoAvailable)
NO_ARGS(lib_SylarixFacebook, nativeOnLikesInfoFailed)
NO_ARGS(lib_SylarixFacebook, nativeOnLoginCompleted)
NO_ARGS(lib_SylarixFacebook, nativeOnLoginFailed)
NO_ARGS(lib_SylarixFacebook, nativeOnLoginForPublishCanceled)
NO_ARGS(lib_SylarixFacebook, nativeOnLoginForPublishCompleted)
NO_ARGS(lib_SylarixFacebook, nativeOnLoginForPublishFailed)
NO_ARGS(lib_SylarixFacebook, nativeOnLogout)
NO_ARGS(lib_SylarixFacebook, nativeOnRequestDialogClosed)
NO_ARGS(lib_SylarixFacebook, nativeOnRequestFailed)
NO_ARGS(lib_SylarixFacebook, nativeOnRequestSent)
NO_ARGS(lib_SylarixFacebook, nativeOnRequestSentError)
NO_ARGS(lib_SylarixFacebook, nativeOnUserInfoAvailable)
NO_ARGS(lib_SylarixFacebook, nativeOnUserInfoFailed)
NO_ARGS(lib_SylarixGameCenter, nativeAchievementsLoaded)

JNIEXPORT void JNICALL Java_com_sylarix_lib_SylarixGameCenter_nativeLoadFriendsCompleted(JNIEnv *env, jclass cls, jboolean success) {
    Call c; begin(&c, "nativeLoadFriendsCompleted");
    arg_bool(env, &c, success);
    end(env, &c);
}

NO_ARGS(lib_SylarixGameCenter, nativeSignInCompleted)

JNIEXPORT void JNICALL Java_com_sylarix_lib_SylarixGameCenter_nativeUserPicLoaded(JNIEnv *env, jclass cls, jstring id, jstring picFileName) {
    Call c; begin(&c, "nativeUserPicLoaded");
    arg_obj(env, &c, id);
    arg_obj(env, &c, picFileName);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_SylarixParse_nativeOnCallFunctionCompleted(JNIEnv *env, jclass cls, jint error, jobject result, jlong callback) {
    Call c; begin(&c, "nativeOnCallFunctionCompleted");
    arg_int(env, &c, error);
    arg_obj(env, &c, result);
    arg_long(env, &c, callback);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_SylarixParse_nativeOnCountCompleted(JNIEnv *env, jclass cls, jint error, jint count, jlong countCompletedCallback) {
    Call c; begin(&c, "nativeOnCountCompleted");
    arg_int(env, &c, error);
    arg_int(env, &c, count);
    arg_long(env, &c, countCompletedCallback);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_SylarixParse_nativeOnFindCompleted(JNIEnv *env, jclass cls, jint error, jobject objects, jlong findCompletedCallback) {
    Call c; begin(&c, "nativeOnFindCompleted");
    arg_int(env, &c, error);
    arg_obj(env, &c, objects);
    arg_long(env, &c, findCompletedCallback);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_SylarixParse_nativeOnObjectOperationCompleted(JNIEnv *env, jclass cls, jint error, jint type, jlong callback) {
    Call c; begin(&c, "nativeOnObjectOperationCompleted");
    arg_int(env, &c, error);
    arg_int(env, &c, type);
    arg_long(env, &c, callback);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_SylarixParse_nativeOnSendPushCompleted(JNIEnv *env, jclass cls, jint error, jlong callback) {
    Call c; begin(&c, "nativeOnSendPushCompleted");
    arg_int(env, &c, error);
    arg_long(env, &c, callback);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_lib_SylarixRenderer_nativeInit(JNIEnv *env, jclass cls, jint width, jint height) {
    Call c; begin(&c, "nativeInit");
    arg_int(env, &c, width);
    arg_int(env, &c, height);
    end(env, &c);
}

NO_ARGS(lib_SylarixRenderer, nativeRender)

JNIEXPORT jstring JNICALL Java_com_sylarix_skycharms_BuildInfo_nGetBuildArch(JNIEnv *env, jclass cls) {
    Call c; begin(&c, "nGetBuildArch");
    end(env, &c);
    return (*env)->NewStringUTF(env, BUILD_ARCH);
}

JNIEXPORT jstring JNICALL Java_com_sylarix_skycharms_BuildInfo_nGetBuildType(JNIEnv *env, jclass cls) {
    Call c; begin(&c, "nGetBuildType");
    end(env, &c);
    return (*env)->NewStringUTF(env, BUILD_TYPE);
}

NO_ARGS(skycharms_CommonUtils, updaterFunc)

JNIEXPORT void JNICALL Java_com_sylarix_skycharms_GameActivity_initBreakpadNative(JNIEnv *env, jobject self, jstring dumpPath) {
    Call c; begin(&c, "initBreakpadNative");
    arg_obj(env, &c, dumpPath);
    end(env, &c);
}

NO_ARGS(skycharms_GameActivity, nativeAudioOff)
NO_ARGS(skycharms_GameActivity, nativeAudioOn)

JNIEXPORT void JNICALL Java_com_sylarix_skycharms_GameActivity_nativeOnKeyDown(JNIEnv *env, jclass cls, jint keyCode) {
    Call c; begin(&c, "nativeOnKeyDown");
    arg_int(env, &c, keyCode);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_skycharms_HTTPRequests_nativeOnResponce(JNIEnv *env, jclass cls, jstring url, jint code, jint errorCode, jstring data, jint callbackId) {
    Call c; begin(&c, "nativeOnResponce");
    arg_obj(env, &c, url);
    arg_int(env, &c, code);
    arg_int(env, &c, errorCode);
    arg_obj(env, &c, data);
    arg_int(env, &c, callbackId);
    end(env, &c);
}

JNIEXPORT void JNICALL Java_com_sylarix_skycharms_Reachability_reportHostReached(JNIEnv *env, jclass cls, jboolean available) {
    Call c; begin(&c, "reportHostReached");
    arg_bool(env, &c, available);
    end(env, &c);
}

