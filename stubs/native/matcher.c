/*
 * Stand-in for the native face matcher library FPhi.Matcher (libFPhi.Matcher.so), which cannot
 * be had. It checks the licence handed to MatcherLicenseManager and, holding no key to verify a
 * licence signature with, never accepts one: setting licence data throws
 * LicenseActivationException (InvalidLicenseFile for a malformed licence, InvalidHostId for
 * another package, TooLateDate for an expired one, InvalidKey otherwise). The licence request it
 * makes names the app's package and the device's Settings.Secure.ANDROID_ID.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* LicenseExceptionType codes */
#define INVALID_LICENSE_FILE 1
#define INVALID_KEY 3
#define INVALID_HOST_ID 5
#define TOO_LATE_DATE 7

typedef struct {
    int status;
} LicenseManager;

JNIEXPORT jlong JNICALL
Java_com_zaldedor_sdk_matcher_MatcherLicenseManager_nCreate(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(LicenseManager));
}

JNIEXPORT void JNICALL
Java_com_zaldedor_sdk_matcher_MatcherLicenseManager_nDestroy(JNIEnv *env, jobject self, jlong ptr) {
    free((LicenseManager *) (intptr_t) ptr);
}

/* Copies the text of <tag>...</tag> into out; returns 0 when the element is missing. */
static int element(const char *xml, const char *tag, char *out, size_t size) {
    char open[64], close[64];
    snprintf(open, sizeof open, "<%s>", tag);
    snprintf(close, sizeof close, "</%s>", tag);
    const char *start = strstr(xml, open);
    if (start == NULL)
        return 0;
    start += strlen(open);
    const char *end = strstr(start, close);
    if (end == NULL || (size_t) (end - start) >= size)
        return 0;
    memcpy(out, start, end - start);
    out[end - start] = 0;
    return 1;
}

/* Calls a no-argument method of obj that returns an object, e.g. getPackageName; NULL on an exception. */
static jobject call(JNIEnv *env, jobject obj, const char *name, const char *signature) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, signature);
    jobject result = (*env)->CallObjectMethod(env, obj, method);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return result;
}

static int check(JNIEnv *env, const char *xml, jobject context) {
    char packageName[256], dateEnd[32], signature[1024];
    if (strstr(xml, "<license>") == NULL
            || !element(xml, "packageName", packageName, sizeof packageName)
            || !element(xml, "dateEnd", dateEnd, sizeof dateEnd)
            || !element(xml, "signature", signature, sizeof signature))
        return INVALID_LICENSE_FILE;

    jstring own = (jstring) call(env, context, "getPackageName", "()Ljava/lang/String;");
    int samePackage = 0;
    if (own != NULL) {
        const char *ownName = (*env)->GetStringUTFChars(env, own, NULL);
        samePackage = strcmp(ownName, packageName) == 0;
        (*env)->ReleaseStringUTFChars(env, own, ownName);
    }
    if (!samePackage)
        return INVALID_HOST_ID;

    int year, month, day;
    if (sscanf(dateEnd, "%d-%d-%d", &year, &month, &day) != 3)
        return INVALID_LICENSE_FILE;
    time_t now = time(NULL);
    struct tm today;
    gmtime_r(&now, &today);
    if ((today.tm_year + 1900) * 10000 + (today.tm_mon + 1) * 100 + today.tm_mday > year * 10000 + month * 100 + day)
        return TOO_LATE_DATE;

    /* The signature would be verified with the vendor's key, which this stand-in does not have. */
    return INVALID_KEY;
}

JNIEXPORT jint JNICALL
Java_com_zaldedor_sdk_matcher_MatcherLicenseManager_nSetLicenseData(JNIEnv *env, jobject self, jlong ptr, jstring data, jobject context) {
    const char *xml = (*env)->GetStringUTFChars(env, data, NULL);
    int status = check(env, xml, context);
    (*env)->ReleaseStringUTFChars(env, data, xml);
    ((LicenseManager *) (intptr_t) ptr)->status = status;

    jclass exception = (*env)->FindClass(env, "com/zaldedor/sdk/licensing/LicenseActivationException");
    jmethodID init = (*env)->GetMethodID(env, exception, "<init>", "(I)V");
    (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, exception, init, (jint) status));
    return status;
}

JNIEXPORT jstring JNICALL
Java_com_zaldedor_sdk_matcher_MatcherLicenseManager_nGenerateLicenseRequest(JNIEnv *env, jobject self, jlong ptr, jobject context) {
    jstring packageName = (jstring) call(env, context, "getPackageName", "()Ljava/lang/String;");
    jobject resolver = call(env, context, "getContentResolver", "()Landroid/content/ContentResolver;");
    jclass secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    jmethodID getString = (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
    jstring androidId = (jstring) (*env)->CallStaticObjectMethod(env, secure, getString, resolver,
            (*env)->NewStringUTF(env, "android_id"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        androidId = NULL;
    }

    const char *package = packageName != NULL ? (*env)->GetStringUTFChars(env, packageName, NULL) : "";
    const char *hostId = androidId != NULL ? (*env)->GetStringUTFChars(env, androidId, NULL) : "";
    char request[1024];
    snprintf(request, sizeof request, "<licenseRequest><packageName>%s</packageName><hostId>%s</hostId></licenseRequest>",
            package, hostId);
    if (packageName != NULL)
        (*env)->ReleaseStringUTFChars(env, packageName, package);
    if (androidId != NULL)
        (*env)->ReleaseStringUTFChars(env, androidId, hostId);
    return (*env)->NewStringUTF(env, request);
}
