/*
 * Stand-in for the engine's native plug-in libeltetor-sdk-ingame-webview, which Unity ships and which
 * can't run here. It implements IGWebView's native methods: it keeps each slot's state flags as
 * changeState sets and clears them, counts invalidations, rendered frames and updated bitmaps (with
 * the bitmap's size), keeps the user agent and the last error, and prints each change and error on
 * System.out so a run can read it. com.eltetor.stubs.IngameNative reads the kept state back.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define SLOTS 16

static jint state[SLOTS];
static jint invalidations[SLOTS];
static jint frames[SLOTS];
static jint bitmaps[SLOTS];
static jint bitmapWidth[SLOTS];
static jint bitmapHeight[SLOTS];
static char userAgent[1024];
static char lastError[4096];
static int scopeDepth;

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, printStream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
}

static void copy(JNIEnv *env, jstring from, char *to, size_t size) {
    const char *chars = from ? (*env)->GetStringUTFChars(env, from, NULL) : NULL;
    snprintf(to, size, "%s", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, from, chars);
}

static int valid(jint slot) { return slot >= 0 && slot < SLOTS; }

JNIEXPORT void JNICALL Java_com_eltetor_ingame_webview_IGWebView_reportError(JNIEnv *env, jclass cls, jstring error) {
    char line[4200];
    copy(env, error, lastError, sizeof lastError);
    snprintf(line, sizeof line, "[native] error: %s", lastError);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_eltetor_ingame_webview_IGWebView_setUserAgent(JNIEnv *env, jclass cls, jstring agent) {
    char line[1100];
    copy(env, agent, userAgent, sizeof userAgent);
    snprintf(line, sizeof line, "[native] user agent: %s", userAgent);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_eltetor_ingame_webview_IGWebView_onRenderFrame(JNIEnv *env, jclass cls, jint slot) {
    char line[64];
    if (!valid(slot)) return;
    snprintf(line, sizeof line, "[native] slot %d: frame %d", slot, ++frames[slot]);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_eltetor_ingame_webview_IGWebView_onUpdateBitmap(JNIEnv *env, jclass cls, jint slot, jobject bitmap, jboolean unloadedForRender) {
    char line[128];
    jclass type;
    if (!valid(slot) || bitmap == NULL) return;
    type = (*env)->GetObjectClass(env, bitmap);
    bitmapWidth[slot] = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getWidth", "()I"));
    bitmapHeight[slot] = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, type);
    snprintf(line, sizeof line, "[native] slot %d: bitmap %d (%dx%d%s)", slot, ++bitmaps[slot],
             bitmapWidth[slot], bitmapHeight[slot], unloadedForRender ? ", unloaded for render" : "");
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_eltetor_ingame_webview_IGWebView_onInvalidate(JNIEnv *env, jclass cls, jint slot) {
    if (valid(slot)) invalidations[slot]++;
}

JNIEXPORT void JNICALL Java_com_eltetor_ingame_webview_IGWebView_changeState(JNIEnv *env, jclass cls, jint slot, jint clear, jint flags, jboolean alwaysSendEvent) {
    char line[96];
    jint before;
    if (!valid(slot)) return;
    before = state[slot];
    state[slot] = (before & ~clear) | flags;
    if (state[slot] != before || alwaysSendEvent) {
        snprintf(line, sizeof line, "[native] slot %d: state 0x%03x -> 0x%03x", slot, before, state[slot]);
        say(env, line);
    }
}

JNIEXPORT void JNICALL Java_com_eltetor_ingame_webview_IGWebView_mainThreadInit(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_eltetor_ingame_webview_IGWebView_scopeEnter(JNIEnv *env, jclass cls, jstring name) {
    scopeDepth++;
}

JNIEXPORT void JNICALL Java_com_eltetor_ingame_webview_IGWebView_scopeExit(JNIEnv *env, jclass cls) {
    scopeDepth--;
}

JNIEXPORT jint JNICALL Java_com_eltetor_stubs_IngameNative_state(JNIEnv *env, jclass cls, jint slot) { return valid(slot) ? state[slot] : 0; }
JNIEXPORT jint JNICALL Java_com_eltetor_stubs_IngameNative_invalidations(JNIEnv *env, jclass cls, jint slot) { return valid(slot) ? invalidations[slot] : 0; }
JNIEXPORT jint JNICALL Java_com_eltetor_stubs_IngameNative_frames(JNIEnv *env, jclass cls, jint slot) { return valid(slot) ? frames[slot] : 0; }
JNIEXPORT jint JNICALL Java_com_eltetor_stubs_IngameNative_bitmaps(JNIEnv *env, jclass cls, jint slot) { return valid(slot) ? bitmaps[slot] : 0; }
JNIEXPORT jint JNICALL Java_com_eltetor_stubs_IngameNative_bitmapWidth(JNIEnv *env, jclass cls, jint slot) { return valid(slot) ? bitmapWidth[slot] : 0; }
JNIEXPORT jint JNICALL Java_com_eltetor_stubs_IngameNative_bitmapHeight(JNIEnv *env, jclass cls, jint slot) { return valid(slot) ? bitmapHeight[slot] : 0; }
JNIEXPORT jint JNICALL Java_com_eltetor_stubs_IngameNative_scopeDepth(JNIEnv *env, jclass cls) { return scopeDepth; }
JNIEXPORT jstring JNICALL Java_com_eltetor_stubs_IngameNative_userAgent(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, userAgent); }
JNIEXPORT jstring JNICALL Java_com_eltetor_stubs_IngameNative_lastError(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, lastError); }

JNIEXPORT void JNICALL Java_com_eltetor_stubs_IngameNative_reset(JNIEnv *env, jclass cls) {
    memset(state, 0, sizeof state);
    memset(invalidations, 0, sizeof invalidations);
    memset(frames, 0, sizeof frames);
    memset(bitmaps, 0, sizeof bitmaps);
    memset(bitmapWidth, 0, sizeof bitmapWidth);
    memset(bitmapHeight, 0, sizeof bitmapHeight);
    userAgent[0] = lastError[0] = '\0';
}
