/* ValveData.findKvNative / findPositionNative: linear interpolation over the valve's
   posData and kvData (ascending), clamped to the first and last point; NaN without points. */
#include <jni.h>
#include <math.h>

static jdouble interpolate(JNIEnv *env, jobject valve, const char *from, const char *to, jdouble x)
{
    jclass cls = (*env)->GetObjectClass(env, valve);
    jdoubleArray xa = (*env)->GetObjectField(env, valve, (*env)->GetFieldID(env, cls, from, "[D"));
    jdoubleArray ya = (*env)->GetObjectField(env, valve, (*env)->GetFieldID(env, cls, to, "[D"));
    jsize n = (*env)->GetArrayLength(env, xa), i;
    jdouble r;
    jdouble *xs, *ys;

    if ((*env)->GetArrayLength(env, ya) < n)
        n = (*env)->GetArrayLength(env, ya);
    if (n == 0)
        return NAN;
    xs = (*env)->GetDoubleArrayElements(env, xa, NULL);
    ys = (*env)->GetDoubleArrayElements(env, ya, NULL);
    if (x <= xs[0]) {
        r = ys[0];
    } else {
        r = ys[n - 1];
        for (i = 1; i < n; i++) {
            if (x <= xs[i]) {
                r = xs[i] == xs[i - 1] ? ys[i]
                    : ys[i - 1] + (ys[i] - ys[i - 1]) * (x - xs[i - 1]) / (xs[i] - xs[i - 1]);
                break;
            }
        }
    }
    (*env)->ReleaseDoubleArrayElements(env, xa, xs, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, ya, ys, JNI_ABORT);
    return r;
}

JNIEXPORT jdouble JNICALL Java_net_obmetra_balance_natives_ValveData_findKvNative(JNIEnv *env, jclass cls, jobject valve, jdouble pos)
{
    return interpolate(env, valve, "posData", "kvData", pos);
}

JNIEXPORT jdouble JNICALL Java_net_obmetra_balance_natives_ValveData_findPositionNative(JNIEnv *env, jclass cls, jobject valve, jdouble kv)
{
    return interpolate(env, valve, "kvData", "posData", kv);
}
