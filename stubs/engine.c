/*
 * Stand-in for the native engine, built as libSelvinexAndroidCocoonJSView.so. It is not the
 * engine: it renders nothing and runs no script. Each native method of CocoonJSView and
 * AndroidCordovaBridge prints one line with its name and arguments to standard output (through
 * System.out, so the line lands with the Java output), and the view is called back as the engine
 * calls it: pageLoaded or pageFailed after a load, pageReload after a reload, pageExit after a stop.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

/* Set while a page is loaded and not stopped. */
static int loaded = 0;

/* Set when the last settings had launch_in_webview = 1. */
static int inWebView = 0;

static void say(JNIEnv *env, const char *format, ...)
{
	char line[8192];
	va_list args;
	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Copies a Java string into buf. */
static const char *text(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL) {
		snprintf(buf, size, "null");
	} else {
		const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(buf, size, "%s", chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
	}
	return buf;
}

static void callBack(JNIEnv *env, jobject view, const char *name, const char *signature, jstring a, jstring b)
{
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, view), name, signature);
	(*env)->CallVoidMethod(env, view, method, a, b);
}

#define VIEW(name) Java_com_selvinex_cocoonjs_CocoonJSView_##name

JNIEXPORT void JNICALL VIEW(nativeInit)(JNIEnv *env, jobject view, jbyteArray data)
{
	say(env, "nativeInit(%d bytes)", data == NULL ? 0 : (*env)->GetArrayLength(env, data));
}

JNIEXPORT void JNICALL VIEW(nativeRegenerateSurface)(JNIEnv *env, jobject view)
{
	say(env, "nativeRegenerateSurface()");
}

JNIEXPORT void JNICALL VIEW(nativeEvaluateJavaScript)(JNIEnv *env, jobject view, jstring js)
{
	char buf[4096];
	say(env, "nativeEvaluateJavaScript(%s)", text(env, js, buf, sizeof buf));
}

JNIEXPORT void JNICALL VIEW(nativeLoadURL)(JNIEnv *env, jobject view, jstring storage, jstring path)
{
	char s[256], p[4096];
	jstring runtimeName = (*env)->NewStringUTF(env, inWebView ? "webview" : "canvas");
	say(env, "nativeLoadURL(%s, %s)", text(env, storage, s, sizeof s), text(env, path, p, sizeof p));
	loaded = p[0] != '\0';
	if (loaded) {
		callBack(env, view, "pageLoaded", "(Ljava/lang/String;)V", runtimeName, NULL);
	} else {
		callBack(env, view, "pageFailed", "(Ljava/lang/String;Ljava/lang/String;)V", (*env)->NewStringUTF(env, "Empty path"), runtimeName);
	}
}

JNIEXPORT void JNICALL VIEW(nativeStopJavaScriptService)(JNIEnv *env, jobject view)
{
	loaded = 0;
	say(env, "nativeStopJavaScriptService()");
	callBack(env, view, "pageExit", "()V", NULL, NULL);
}

JNIEXPORT jboolean JNICALL VIEW(nativeBackPressed)(JNIEnv *env, jobject view)
{
	say(env, "nativeBackPressed() = %s", loaded ? "true" : "false");
	return loaded ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL VIEW(nativeSetWebGLEnabled)(JNIEnv *env, jobject view, jboolean state)
{
	say(env, "nativeSetWebGLEnabled(%s)", state ? "true" : "false");
}

JNIEXPORT void JNICALL VIEW(nativeSetLogLevel)(JNIEnv *env, jobject view, jint level)
{
	say(env, "nativeSetLogLevel(%d)", level);
}

JNIEXPORT void JNICALL VIEW(nativeSetSettings)(JNIEnv *env, jobject view, jobject settings)
{
	char buf[4096];
	jclass map = (*env)->GetObjectClass(env, settings);
	jmethodID toString = (*env)->GetMethodID(env, map, "toString", "()Ljava/lang/String;");
	jmethodID get = (*env)->GetMethodID(env, map, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	jobject value = (*env)->CallObjectMethod(env, settings, get, (*env)->NewStringUTF(env, "launch_in_webview"));
	inWebView = value != NULL && (*env)->CallIntMethod(env, value, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, value), "intValue", "()I")) == 1;
	say(env, "nativeSetSettings(%s)", text(env, (*env)->CallObjectMethod(env, settings, toString), buf, sizeof buf));
}

JNIEXPORT void JNICALL VIEW(nativeReload)(JNIEnv *env, jobject view)
{
	say(env, "nativeReload()");
	callBack(env, view, "pageReload", "()V", NULL, NULL);
}

JNIEXPORT void JNICALL VIEW(nativeSetDecipher)(JNIEnv *env, jobject view, jstring key)
{
	char buf[1024];
	say(env, "nativeSetDecipher(%s)", text(env, key, buf, sizeof buf));
}

JNIEXPORT void JNICALL VIEW(nativeUpdateInstance)(JNIEnv *env, jobject view)
{
	say(env, "nativeUpdateInstance()");
}

JNIEXPORT void JNICALL Java_com_selvinex_cordova_AndroidCordovaBridge_nativePluginResult(JNIEnv *env, jclass bridge, jlong nativePtr, jlong callbackIdentifier, jint status, jobjectArray args, jboolean keepCallback)
{
	char line[8192], buf[4096];
	jsize i, count = (*env)->GetArrayLength(env, args);
	snprintf(line, sizeof line, "nativePluginResult(%lld, %d, [", (long long)callbackIdentifier, status);
	for (i = 0; i < count; i++) {
		text(env, (*env)->GetObjectArrayElement(env, args, i), buf, sizeof buf);
		snprintf(line + strlen(line), sizeof line - strlen(line), "%s%s", i == 0 ? "" : ", ", buf);
	}
	say(env, "%s], %s)", line, keepCallback ? "true" : "false");
}
