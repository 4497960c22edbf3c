/*
 * Stand-in for the vendor's native file-transfer core, libasf_fileshareserver, which no registry
 * serves. Each native of AllShareFrameworkCoreNativeAPI is handed to the static method of the same
 * name and signature in stubs/java/stubs/fileshare/FileShareCore.java, which does the work.
 */
#include <jni.h>
#include <stdarg.h>

#define CORE_CLASS "stubs/fileshare/FileShareCore"
#define STR "Ljava/lang/String;"
#define DATA "Lcom/samsung/android/allshare/stack/fileshare/data/"
#define API(name) JNIEXPORT jint JNICALL \
    Java_com_samsung_android_allshare_stack_fileshare_AllShareFrameworkCoreNativeAPI_##name

/* FindClass from a native method looks in the class loader of the class that declares it. */
static jint forward(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass core = (*env)->FindClass(env, CORE_CLASS);
    if (core == NULL) {
        return 1;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, core, name, sig);
    if (method == NULL) {
        return 1;
    }
    va_list args;
    va_start(args, sig);
    jint result = (*env)->CallStaticIntMethodV(env, core, method, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, core);
    return result;
}

API(initializeAllShareFrameworkCore)(JNIEnv *env, jclass api)
{ return forward(env, "initializeAllShareFrameworkCore", "()I"); }

API(terminateAllShareFrameworkCore)(JNIEnv *env, jclass api)
{ return forward(env, "terminateAllShareFrameworkCore", "()I"); }

API(setFTDSecProductCap)(JNIEnv *env, jclass api, jstring productCap)
{ return forward(env, "setFTDSecProductCap", "(" STR ")I", productCap); }

API(initializeFTD)(JNIEnv *env, jclass api, jstring descriptionDir, jstring serviceDir)
{ return forward(env, "initializeFTD", "(" STR STR ")I", descriptionDir, serviceDir); }

API(getFTDHTTPPort)(JNIEnv *env, jclass api, jobject port)
{ return forward(env, "getFTDHTTPPort", "(" DATA "FileShareHTTPPortInfo;)I", port); }

API(terminateFTD)(JNIEnv *env, jclass api)
{ return forward(env, "terminateFTD", "()I"); }

API(cancelFTDSession)(JNIEnv *env, jclass api, jstring sessionId)
{ return forward(env, "cancelFTDSession", "(" STR ")I", sessionId); }

API(startFTD)(JNIEnv *env, jclass api, jstring downloadPath)
{ return forward(env, "startFTD", "(" STR ")I", downloadPath); }

API(stopFTD)(JNIEnv *env, jclass api)
{ return forward(env, "stopFTD", "()I"); }

API(getFTDUDN)(JNIEnv *env, jclass api, jobject udn)
{ return forward(env, "getFTDUDN", "(Ljava/lang/StringBuffer;)I", udn); }

API(notifyNICAdded)(JNIEnv *env, jclass api, jstring nic, jstring ip, jstring netmask)
{ return forward(env, "notifyNICAdded", "(" STR STR STR ")I", nic, ip, netmask); }

API(notifyNICRemoved)(JNIEnv *env, jclass api, jstring nic)
{ return forward(env, "notifyNICRemoved", "(" STR ")I", nic); }

API(getFTDFriendlyName)(JNIEnv *env, jclass api, jobject name)
{ return forward(env, "getFTDFriendlyName", "(Ljava/lang/StringBuffer;)I", name); }

API(getFTDSession)(JNIEnv *env, jclass api, jstring sessionId, jobject session, jobject transports)
{
    return forward(env, "getFTDSession",
            "(" STR DATA "FileShareDeviceSessionInfo;Ljava/util/ArrayList;)I",
            sessionId, session, transports);
}

API(setFTDFreindlyName)(JNIEnv *env, jclass api, jstring name)
{ return forward(env, "setFTDFreindlyName", "(" STR ")I", name); }
