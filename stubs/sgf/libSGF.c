/*
 * Stand-in for libSGF, the game's native engine, which is not here.
 * It implements every native method the Java code declares. Each prints its call with its
 * arguments on standard output (and appends it to the file named by the SGF_LOG environment
 * variable, if set) and returns a neutral value: 0, false, null or nothing. getResult() gives
 * no key, so the purchase signature check fails as it would without the engine.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(const char *fmt, ...) {
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    printf("[SGF] %s\n", line);
    fflush(stdout);
    const char *path = getenv("SGF_LOG");
    if (path && *path) {
        FILE *f = fopen(path, "a");
        if (f) { fprintf(f, "%s\n", line); fclose(f); }
    }
}

/* A Java string as UTF-8 in buf; "null" for null. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t n) {
    if (!s) return "null";
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "\"%s\"", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

static const char *bytes(JNIEnv *env, jbyteArray a, char *buf, size_t n) {
    if (!a) return "null";
    jsize len = (*env)->GetArrayLength(env, a);
    if ((size_t)len > n - 3) len = (jsize)(n - 3);
    buf[0] = '"';
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *)buf + 1);
    buf[len + 1] = '"';
    buf[len + 2] = 0;
    return buf;
}

#define S(x) char b_##x[1024]; const char *s_##x = str(env, x, b_##x, sizeof b_##x)

/* com.example.sgf.NDKApplication */
#define APP(name) Java_com_example_sgf_NDKApplication_##name
JNIEXPORT void JNICALL APP(initialize)(JNIEnv *env, jobject self) { say("initialize()"); }
JNIEXPORT void JNICALL APP(destroy)(JNIEnv *env, jobject self) { say("destroy()"); }
JNIEXPORT void JNICALL APP(async)(JNIEnv *env, jobject self) { say("async()"); }
JNIEXPORT void JNICALL APP(rendering)(JNIEnv *env, jobject self) { say("rendering()"); }
JNIEXPORT void JNICALL APP(resize)(JNIEnv *env, jobject self, jint w, jint h, jboolean showStatusModel) {
    say("resize(%d, %d, %s)", w, h, showStatusModel ? "true" : "false");
}
JNIEXPORT void JNICALL APP(doEvent)(JNIEnv *env, jobject self, jint event) { say("doEvent(%d)", event); }
JNIEXPORT void JNICALL APP(onTouchEvent)(JNIEnv *env, jobject self, jint action, jlong time, jintArray points, jint count) {
    char buf[1024] = "";
    if (points) {
        jsize len = (*env)->GetArrayLength(env, points);
        jint *p = (*env)->GetIntArrayElements(env, points, NULL);
        size_t used = 0;
        for (jsize i = 0; i < len && i < count && used < sizeof buf - 16; i++)
            used += snprintf(buf + used, sizeof buf - used, i ? ",%d" : "%d", p[i]);
        (*env)->ReleaseIntArrayElements(env, points, p, JNI_ABORT);
    }
    say("onTouchEvent(%d, %lld, [%s], %d)", action, (long long)time, buf, count);
}
JNIEXPORT void JNICALL APP(cancelAllTouches)(JNIEnv *env, jobject self, jlong time) {
    say("cancelAllTouches(%lld)", (long long)time);
}
JNIEXPORT void JNICALL APP(invokeFunctionQueueOnMainThread)(JNIEnv *env, jobject self) { say("invokeFunctionQueueOnMainThread()"); }
JNIEXPORT void JNICALL APP(invokeFunctionQueueOnGLThread)(JNIEnv *env, jobject self) { say("invokeFunctionQueueOnGLThread()"); }
JNIEXPORT void JNICALL APP(sendAppLog)(JNIEnv *env, jclass cls, jstring log) { S(log); say("sendAppLog(%s)", s_log); }

/* com.example.sgf.MainActivity */
#define MA(name) Java_com_example_sgf_MainActivity_##name
JNIEXPORT jint JNICALL MA(nativeRunTests)(JNIEnv *env, jclass cls) { say("nativeRunTests()"); return 0; }
JNIEXPORT void JNICALL MA(onSaveImageToCameraRollFinished)(JNIEnv *env, jclass cls, jboolean saved) {
    say("onSaveImageToCameraRollFinished(%s)", saved ? "true" : "false");
}
JNIEXPORT void JNICALL MA(onNotificationsRequestFinished)(JNIEnv *env, jclass cls) { say("onNotificationsRequestFinished()"); }
JNIEXPORT void JNICALL MA(onBluetoothRequestFinished)(JNIEnv *env, jclass cls) { say("onBluetoothRequestFinished()"); }
JNIEXPORT void JNICALL MA(nativeOnCompletion)(JNIEnv *env, jclass cls, jint code) { say("nativeOnCompletion(%d)", code); }

/* com.example.sgf.SoundManager */
JNIEXPORT void JNICALL Java_com_example_sgf_SoundManager_soundBGMEnd(JNIEnv *env, jclass cls, jstring path) {
    S(path); say("soundBGMEnd(%s)", s_path);
}

/* com.example.util */
JNIEXPORT void JNICALL Java_com_example_util_YWPSoundHelper_setHWVolumeMode(JNIEnv *env, jclass cls, jint mode) {
    say("setHWVolumeMode(%d)", mode);
}
JNIEXPORT void JNICALL Java_com_example_util_YWPEditBoxHandler_nativeSetEditTextDialogResult(JNIEnv *env, jclass cls, jbyteArray text) {
    char buf[1024]; say("nativeSetEditTextDialogResult(%s)", bytes(env, text, buf, sizeof buf));
}
JNIEXPORT void JNICALL Java_com_example_util_YWPEditBoxHandler_nativeSetEditTextChanged(JNIEnv *env, jclass cls, jbyteArray text) {
    char buf[1024]; say("nativeSetEditTextChanged(%s)", bytes(env, text, buf, sizeof buf));
}
JNIEXPORT void JNICALL Java_com_example_util_YWPEditBoxHandler_nativeSetKeyboardHeight(JNIEnv *env, jclass cls, jint height) {
    say("nativeSetKeyboardHeight(%d)", height);
}
JNIEXPORT void JNICALL Java_com_example_util_YWPDynamicLinkHelper_onUrlCompletion(JNIEnv *env, jclass cls, jstring url, jboolean success) {
    S(url); say("onUrlCompletion(%s, %s)", s_url, success ? "true" : "false");
}
JNIEXPORT void JNICALL Java_com_example_util_YWPQRCodeHelper_returnQRCode(JNIEnv *env, jclass cls, jint error, jstring code) {
    S(code); say("returnQRCode(%d, %s)", error, s_code);
}
JNIEXPORT jint JNICALL Java_com_example_util_YWPQRCodeHelper_analyzeQRCode(JNIEnv *env, jclass cls, jstring code) {
    S(code); say("analyzeQRCode(%s)", s_code); return 0;
}

/* com.example.util.YWPWebViewHelper2: a web view's page events. rejectPage false keeps the page;
 * handleUrl false lets the web view load the URL itself. */
#define WEB(name) Java_com_example_util_YWPWebViewHelper2_##name
JNIEXPORT void JNICALL WEB(didFinishLoading)(JNIEnv *env, jclass cls, jint id, jstring url) {
    S(url); say("didFinishLoading(%d, %s)", id, s_url);
}
JNIEXPORT jboolean JNICALL WEB(rejectPage)(JNIEnv *env, jclass cls, jint id, jstring url) {
    S(url); say("rejectPage(%d, %s)", id, s_url); return JNI_FALSE;
}
JNIEXPORT void JNICALL WEB(didFailLoading)(JNIEnv *env, jclass cls, jint id, jstring description) {
    S(description); say("didFailLoading(%d, %s)", id, s_description);
}
JNIEXPORT void JNICALL WEB(soundPlay)(JNIEnv *env, jclass cls, jint id, jstring name) {
    S(name); say("soundPlay(%d, %s)", id, s_name);
}
JNIEXPORT void JNICALL WEB(closeWebView)(JNIEnv *env, jclass cls, jint id) { say("closeWebView(%d)", id); }
JNIEXPORT void JNICALL WEB(errorWebView)(JNIEnv *env, jclass cls, jint id) { say("errorWebView(%d)", id); }
JNIEXPORT void JNICALL WEB(getUrlHash)(JNIEnv *env, jclass cls, jint id) { say("getUrlHash(%d)", id); }
JNIEXPORT jboolean JNICALL WEB(handleUrl)(JNIEnv *env, jclass cls, jint id, jstring url) {
    S(url); say("handleUrl(%d, %s)", id, s_url); return JNI_FALSE;
}

/* com.example.util.YWPKPaymentHelper$Native */
#define PAY(name) Java_com_example_util_YWPKPaymentHelper_00024Native_##name
JNIEXPORT void JNICALL PAY(onPurchase)(JNIEnv *env, jclass cls, jint result, jstring paymentSeq, jstring transactionId,
        jstring currency, jstring price, jstring forwardTrx, jstring payload) {
    S(paymentSeq); S(transactionId); S(currency); S(price); S(forwardTrx); S(payload);
    say("onPurchase(%d, %s, %s, %s, %s, %s, %s)", result, s_paymentSeq, s_transactionId, s_currency, s_price,
        s_forwardTrx, s_payload);
}
JNIEXPORT void JNICALL PAY(onPurchaseRestoredFromResume)(JNIEnv *env, jclass cls, jint result, jstring productId,
        jstring forwardTrx, jstring payload) {
    S(productId); S(forwardTrx); S(payload);
    say("onPurchaseRestoredFromResume(%d, %s, %s, %s)", result, s_productId, s_forwardTrx, s_payload);
}
JNIEXPORT jlong JNICALL PAY(getTrxSeq)(JNIEnv *env, jclass cls, jstring productId) {
    S(productId); say("getTrxSeq(%s)", s_productId); return 0;
}
JNIEXPORT jstring JNICALL PAY(getResult)(JNIEnv *env, jclass cls) { say("getResult()"); return NULL; }
