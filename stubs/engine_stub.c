/*
 * Stand-in for the protection engine library (libhtprotect.so).
 *
 * The real engine is not part of this source and is not rebuilt here. This small library only
 * gives the Java code's native methods a plain working body so that the SDK can run:
 *   mcStub.getDecryptor   - this stand-in's binder interface descriptor
 *   mcStub.check          - one real check: is a tracer attached (TracerPid in /proc/self/status)
 *   mcStub.checkResult    - that check's result (1 traced, 0 not), -1 before any check
 *   mc.setCheckResult     - keeps the value it is given
 *   NativeChecks.ess      - records its two arguments
 *   NativeChecks.esp      - whether ess ran
 *   NativeChecks.efb      - a short text of what the stand-in holds
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static volatile int check_result = -1;
static volatile int reported_result = -1;
static volatile int ess_ran = 0;
static volatile int ess_src_flag = 0;
static volatile int ess_start_kind = 0;

JNIEXPORT jstring JNICALL
Java_com_netease_htprotect_poly_mcStub_getDecryptor(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "htprotect.stub.ICheckService");
}

JNIEXPORT void JNICALL
Java_com_netease_htprotect_poly_mcStub_check(JNIEnv *env, jobject thiz) {
    char line[256];
    int tracer = 0;
    FILE *status = fopen("/proc/self/status", "r");
    if (status == NULL) {
        return;
    }
    while (fgets(line, sizeof(line), status) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            sscanf(line + 10, "%d", &tracer);
            break;
        }
    }
    fclose(status);
    check_result = tracer != 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL
Java_com_netease_htprotect_poly_mcStub_checkResult(JNIEnv *env, jobject thiz) {
    return check_result;
}

JNIEXPORT void JNICALL
Java_com_netease_htprotect_poly_mc_setCheckResult(JNIEnv *env, jobject thiz, jint result) {
    reported_result = result;
}

JNIEXPORT void JNICALL
Java_com_netease_mobsec_xt_NativeChecks_ess(JNIEnv *env, jclass clazz, jboolean src_flag, jint start_kind) {
    ess_src_flag = src_flag ? 1 : 0;
    ess_start_kind = start_kind;
    ess_ran = 1;
}

JNIEXPORT jboolean JNICALL
Java_com_netease_mobsec_xt_NativeChecks_esp(JNIEnv *env, jclass clazz) {
    return ess_ran ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_netease_mobsec_xt_NativeChecks_efb(JNIEnv *env, jclass clazz) {
    char text[96];
    if (ess_ran) {
        snprintf(text, sizeof(text), "ess=%d,%d;result=%d", ess_src_flag, ess_start_kind, reported_result);
    } else {
        snprintf(text, sizeof(text), "ess=none;result=%d", reported_result);
    }
    return (*env)->NewStringUTF(env, text);
}
