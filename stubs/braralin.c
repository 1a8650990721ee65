/*
 * Stand-in for the app's native library, braralin, which is not in this project. It implements
 * only MainActivity's five native methods, and each logs its call with every argument through
 * android.util.Log under the tag "braralin", so that what native code received can be read.
 */
#include <jni.h>
#include <stdio.h>

/** Logs one line through android.util.Log.i. */
static void logLine(JNIEnv *env, const char *line) {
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
	char line[4096], a[4000];
	snprintf(line, sizeof line, "nativeSystemLocale %s", text(env, tag, a, sizeof a));
	logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_braralin_community_MainActivity_nativeSystemInsets(
	JNIEnv *env, jclass type, jint left, jint top, jint right, jint bottom) {
	char line[128];
	snprintf(line, sizeof line, "nativeSystemInsets %d %d %d %d", left, top, right, bottom);
	logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_braralin_community_MainActivity_nativeTextEvent(
	JNIEnv *env, jclass type, jint kind, jstring value, jint before, jint after) {
	char line[4096], a[4000];
	snprintf(line, sizeof line, "nativeTextEvent %d %s %d %d", kind, text(env, value, a, sizeof a), before, after);
	logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_braralin_community_MainActivity_nativeOpenResult(
	JNIEnv *env, jclass type, jstring path, jstring error) {
	char line[8192], a[4000], b[4000];
	snprintf(line, sizeof line, "nativeOpenResult %s %s", text(env, path, a, sizeof a), text(env, error, b, sizeof b));
	logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_braralin_community_MainActivity_nativeSaveResult(
	JNIEnv *env, jclass type, jboolean success, jstring error) {
	char line[4096], a[4000];
	snprintf(line, sizeof line, "nativeSaveResult %s %s", success ? "true" : "false", text(env, error, a, sizeof a));
	logLine(env, line);
}
