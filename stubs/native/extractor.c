/*
 * Stand-in for the native face extractor library FPhi.Extractor (libFPhi.Extractor.so), which
 * cannot be had. It holds the extractor configuration that the capture set-up builds
 * (ExtractorConfigurationManager) and, having no extractor licence, refuses to create an
 * extractor: Extractor's constructor throws ExtractorException(InvalidLicense).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define EXTRACTOR_INVALID_LICENSE 30001 /* ExtractorExceptionType.InvalidLicense */

typedef struct {
    int imageQualityFilter;
    int livenessDetectionPrecision;
    int minimumDistanceBetweenEyes;
    int maximumDistanceBetweenEyes;
    jboolean multiFace;
} Configuration;

#define CONF(ptr) ((Configuration *) (intptr_t) (ptr))

JNIEXPORT jobject JNICALL
Java_com_zaldedor_sdk_extractor_ExtractorConfigurationManager_nGetSuggestedExtractorConfigurationManager(
        JNIEnv *env, jclass cls, jint minDistance, jint maxDistance) {
    Configuration *c = calloc(1, sizeof(Configuration));
    if (c == NULL)
        return NULL;
    c->minimumDistanceBetweenEyes = minDistance;
    c->maximumDistanceBetweenEyes = maxDistance;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    return (*env)->NewObject(env, cls, init, (jlong) (intptr_t) c);
}

JNIEXPORT void JNICALL
Java_com_zaldedor_sdk_extractor_ExtractorConfigurationManager_nDestroy(JNIEnv *env, jobject self, jlong ptr) {
    free(CONF(ptr));
}

JNIEXPORT void JNICALL
Java_com_zaldedor_sdk_extractor_ExtractorConfigurationManager_nSetImageQualityFilter(JNIEnv *env, jobject self, jlong ptr, jint value) {
    CONF(ptr)->imageQualityFilter = value;
}

JNIEXPORT void JNICALL
Java_com_zaldedor_sdk_extractor_ExtractorConfigurationManager_nSetLivenessDetectionPrecision(JNIEnv *env, jobject self, jlong ptr, jint value) {
    CONF(ptr)->livenessDetectionPrecision = value;
}

JNIEXPORT void JNICALL
Java_com_zaldedor_sdk_extractor_ExtractorConfigurationManager_nSetMultiFace(JNIEnv *env, jobject self, jlong ptr, jboolean value) {
    CONF(ptr)->multiFace = value;
}

JNIEXPORT void JNICALL
Java_com_zaldedor_sdk_extractor_ExtractorConfigurationManager_nSetMaximumDistanceBetweenEyesAllowed(JNIEnv *env, jobject self, jlong ptr, jint value) {
    CONF(ptr)->maximumDistanceBetweenEyes = value;
}

/* No extractor licence is installed, so no extractor is ever created. */
JNIEXPORT jlong JNICALL
Java_com_zaldedor_sdk_extractor_Extractor_nCreateWithConfiguration(JNIEnv *env, jobject self, jlong configuration) {
    jclass exception = (*env)->FindClass(env, "com/zaldedor/sdk/extractor/ExtractorException");
    jmethodID init = (*env)->GetMethodID(env, exception, "<init>", "(I)V");
    (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, exception, init, (jint) EXTRACTOR_INVALID_LICENSE));
    return 0;
}

JNIEXPORT void JNICALL
Java_com_zaldedor_sdk_extractor_Extractor_nDestroy(JNIEnv *env, jobject self, jlong ptr) {
    /* Nothing was created (see nCreateWithConfiguration). */
}
