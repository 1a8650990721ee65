/*
 * Stand-in for the app's native library, braralin, which is not in this project. It implements
 * only MainActivity's five native methods, and each logs its call with every argument through
 * android.util.Log under the tag "braralin", so that what native code received can be read.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/** Logs one formatted line through android.util.Log.i. */
static void logLine(JNIEnv *env, const char *format, ...) {
	char line[8192];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	const jclass log = (*env)->FindClass(env, "android/util/Log");
	const jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "braralin"), (*env)->NewStringUTF(env, line));
}

/** Copies a Java string into buffer, or "null". */
static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size) {
	if (value == NULL) return "null";
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return buffer;
}

JNIEXPORT void JNICALL Java_com_braralin_community_MainActivity_nativeSystemLocale(
	JNIEnv *env, jclass type, jstring tag) {
	char a[4000];
	logLine(env, "nativeSystemLocale %s", text(env, tag, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_braralin_community_MainActivity_nativeSystemInsets(
	JNIEnv *env, jclass type, jint left, jint top, jint right, jint bottom) {
	logLine(env, "nativeSystemInsets %d %d %d %d", left, top, right, bottom);
}

JNIEXPORT void JNICALL Java_com_braralin_community_MainActivity_nativeTextEvent(
	JNIEnv *env, jclass type, jint kind, jstring value, jint before, jint after) {
	char a[4000];
	logLine(env, "nativeTextEvent %d %s %d %d", kind, text(env, value, a, sizeof a), before, after);
}

JNIEXPORT void JNICALL Java_com_braralin_community_MainActivity_nativeOpenResult(
	JNIEnv *env, jclass type, jstring path, jstring error) {
	char a[4000], b[4000];
	logLine(env, "nativeOpenResult %s %s", text(env, path, a, sizeof a), text(env, error, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_braralin_community_MainActivity_nativeSaveResult(
	JNIEnv *env, jclass type, jboolean success, jstring error) {
	char a[4000];
	logLine(env, "nativeSaveResult %s %s", success ? "true" : "false", text(env, error, a, sizeof a));
}
