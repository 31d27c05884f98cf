/*
 * Stand-in for the native engine libATG_L, which can't be had. It scans
 * nothing: it binds every native that Presto declares and answers from the
 * engine file, the context and android.os.Build, keeping its state in statics.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG "com/pelvotec/Presto/SDK/"

static volatile int running = 0;

static const char salt[8] = { 'A', 'T', 'G', '_', 'L', 's', 't', 'b' };

static jobject call_static(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
	va_list args;
	va_start(args, sig);
	jobject r = (*env)->CallStaticObjectMethodV(env, c, m, args);
	va_end(args);
	return r;
}

static void print(JNIEnv *env, const char *text)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys,
		(*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

/* Copies the value of "name=value" in the file at path into value; 1 when found. */
static int lookup(JNIEnv *env, jstring path, jstring name, char *value, size_t size)
{
	if (path == NULL || name == NULL)
		return 0;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = fopen(p, "r");
	size_t len = strlen(n);
	char line[1024];
	int found = 0;
	while (f != NULL && !found && fgets(line, sizeof line, f) != NULL) {
		if (strncmp(line, n, len) == 0 && line[len] == '=') {
			line[strcspn(line, "\r\n")] = '\0';
			snprintf(value, size, "%s", line + len + 1);
			found = 1;
		}
	}
	if (f != NULL)
		fclose(f);
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return found;
}

static jstring engine_path(JNIEnv *env, jclass presto)
{
	return (*env)->GetStaticObjectField(env, presto,
		(*env)->GetStaticFieldID(env, presto, "EGdataPath", "Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL Java_com_pelvotec_Presto_SDK_Presto_WorkThread(JNIEnv *env, jclass presto, jobject ctx, jint option)
{
	jstring path = call_static(env, PKG "Utils", "getCPUABI", "(Landroid/content/Context;)Ljava/lang/String;", ctx);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "r");
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (f == NULL)
		return (*env)->NewStringUTF(env, "*");
	fclose(f);
	running = 1;
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_com_pelvotec_Presto_SDK_Presto_StopWorkThread(JNIEnv *env, jclass presto)
{
	running = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_pelvotec_Presto_SDK_Presto_Engine_1state(JNIEnv *env, jclass presto, jobject ctx)
{
	return running;
}

JNIEXPORT jstring JNICALL Java_com_pelvotec_Presto_SDK_Presto_getSRes(JNIEnv *env, jclass presto, jstring name)
{
	char value[1024];
	return (*env)->NewStringUTF(env, lookup(env, engine_path(env, presto), name, value, sizeof value) ? value : "");
}

JNIEXPORT jint JNICALL Java_com_pelvotec_Presto_SDK_Presto_getNSRes(JNIEnv *env, jclass presto, jstring name)
{
	char value[1024];
	return lookup(env, engine_path(env, presto), name, value, sizeof value) ? (jint) strtol(value, NULL, 10) : -1;
}

JNIEXPORT jstring JNICALL Java_com_pelvotec_Presto_SDK_Presto_ReLogin(JNIEnv *env, jclass presto, jobject ctx, jint option)
{
	jclass context = (*env)->GetObjectClass(env, ctx);
	jstring pkg = (*env)->CallObjectMethod(env, ctx,
		(*env)->GetMethodID(env, context, "getPackageName", "()Ljava/lang/String;"));
	jstring version = call_static(env, PKG "Utils", "getVersionName", "(Landroid/content/Context;)Ljava/lang/String;", ctx);
	const char *p = (*env)->GetStringUTFChars(env, pkg, NULL);
	const char *v = version != NULL ? (*env)->GetStringUTFChars(env, version, NULL) : "null";
	char data[1024];
	snprintf(data, sizeof data, "%s,%s", p, v);
	(*env)->ReleaseStringUTFChars(env, pkg, p);
	if (version != NULL)
		(*env)->ReleaseStringUTFChars(env, version, v);

	jbyteArray s = (*env)->NewByteArray(env, sizeof salt);
	(*env)->SetByteArrayRegion(env, s, 0, sizeof salt, (const jbyte *) salt);
	jstring result = call_static(env, PKG "Utils", "encrypt_Text", "(Ljava/lang/String;[BLjava/lang/String;I)Ljava/lang/String;",
		(*env)->NewStringUTF(env, data), s, (*env)->NewStringUTF(env, "ATG_L stand-in"), (jint) 20);
	jmethodID set = (*env)->GetStaticMethodID(env, presto, "setsData", "(Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, presto, set, result);
	return result;
}

JNIEXPORT jint JNICALL Java_com_pelvotec_Presto_SDK_Presto_isEmulator(JNIEnv *env, jclass presto, jobject ctx)
{
	jclass build = (*env)->FindClass(env, "android/os/Build");
	jstring hw = (*env)->GetStaticObjectField(env, build, (*env)->GetStaticFieldID(env, build, "HARDWARE", "Ljava/lang/String;"));
	jstring fp = (*env)->GetStaticObjectField(env, build, (*env)->GetStaticFieldID(env, build, "FINGERPRINT", "Ljava/lang/String;"));
	const char *h = (*env)->GetStringUTFChars(env, hw, NULL);
	const char *f = (*env)->GetStringUTFChars(env, fp, NULL);
	jint emulator = strcmp(h, "goldfish") == 0 || strcmp(h, "ranchu") == 0 || strncmp(f, "generic", 7) == 0;
	(*env)->ReleaseStringUTFChars(env, hw, h);
	(*env)->ReleaseStringUTFChars(env, fp, f);
	(*env)->CallStaticVoidMethod(env, presto, (*env)->GetStaticMethodID(env, presto, "setEmul", "(I)V"), emulator);
	return emulator;
}

JNIEXPORT jint JNICALL Java_com_pelvotec_Presto_SDK_Presto_AlertDetect(JNIEnv *env, jclass presto, jobject ctx, jint option)
{
	char text[64];
	snprintf(text, sizeof text, "ATG_L AlertDetect result = %d", option);
	print(env, text);
	return option;
}
