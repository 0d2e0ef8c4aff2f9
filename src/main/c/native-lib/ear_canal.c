/*
 * Ear canal scan part of native-lib, behind the JNI methods of
 * com.miui.torrera.soundid.EarCanalCompleteActivity (System.loadLibrary("native-lib")).
 *  - GetTarFreq gives the target response of an open ear canal in dB, one value per frequency
 *    bin of a 48 kHz spectrum (TAR_BINS bins from 0 to 24 kHz); the screen draws bins 18..234 of
 *    it over each ear's measured response.
 *  - GetCanalFilterforEarCanal turns one ear's measured response into a linear gain per bin that
 *    moves it towards that target; the screen hands both ears' tables to the DSP.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define TAR_BINS 512
#define MAX_COMP_DB 12.0

/* Target response of the ear canal in dB at frequency f: flat, with the open-ear resonance of
 * about +10 dB near 2.8 kHz and a roll-off above 10 kHz. */
static float target_db(float f) {
    if (f < 20.0f) {
        f = 20.0f;
    }
    double octaves = log2(f / 2800.0);
    double db = 10.0 * exp(-0.5 * (octaves / 0.6) * (octaves / 0.6));
    if (f > 10000.0f) {
        db -= 6.0 * log2(f / 10000.0);
    }
    return (float) db;
}

/* TAR_BINS values, bin k at k * 24000 / TAR_BINS Hz (a 48 kHz spectrum). */
JNIEXPORT jfloatArray JNICALL
Java_com_miui_torrera_soundid_EarCanalCompleteActivity_GetTarFreq(JNIEnv *env, jobject thiz) {
    float tar[TAR_BINS];
    for (int k = 0; k < TAR_BINS; k++) {
        tar[k] = target_db(k * 24000.0f / TAR_BINS);
    }
    jfloatArray result = (*env)->NewFloatArray(env, TAR_BINS);
    if (result != NULL) {
        (*env)->SetFloatArrayRegion(env, result, 0, TAR_BINS, tar);
    }
    return result;
}

/*
 * in: one ear's measured magnitude per bin, size bins spanning 0 .. rate / 2. With is_n75 the
 * values are raw magnitudes against 2^15 full scale, else linear values where 0.1 is 0 dB (the
 * same scales the screen draws them with). out: a linear gain per bin; inside bins 18..234 (of
 * 512) it is the target minus the measured response, both taken relative to their mean there,
 * smoothed over five bins and held within +-12 dB; outside it is 1. An all-zero input gives an
 * all-zero output, which the caller takes as "no data".
 */
JNIEXPORT void JNICALL
Java_com_miui_torrera_soundid_EarCanalCompleteActivity_GetCanalFilterforEarCanal(JNIEnv *env, jobject thiz,
                                                                                 jint rate, jint is_n75,
                                                                                 jfloatArray in,
                                                                                 jfloatArray out,
                                                                                 jint size) {
    if (in == NULL || out == NULL || size <= 0) {
        return;
    }
    jsize n = size;
    if ((*env)->GetArrayLength(env, in) < n) {
        n = (*env)->GetArrayLength(env, in);
    }
    if ((*env)->GetArrayLength(env, out) < n) {
        n = (*env)->GetArrayLength(env, out);
    }
    if (n <= 0) {
        return;
    }
    jfloat *src = (*env)->GetFloatArrayElements(env, in, NULL);
    jfloat *dst = (*env)->GetFloatArrayElements(env, out, NULL);
    int any = 0;
    for (jsize k = 0; k < n; k++) {
        if (src[k] != 0.0f) {
            any = 1;
            break;
        }
    }
    if (!any) {
        memset(dst, 0, sizeof(jfloat) * n);
    } else {
        double fs = rate > 0 ? rate : 48000;
        jsize lo = 18 * n / 512, hi = 234 * n / 512;
        if (hi >= n) {
            hi = n - 1;
        }
        double meas[n], tar[n], comp[n];
        double mean_meas = 0.0, mean_tar = 0.0;
        for (jsize k = 0; k < n; k++) {
            double v = fabs(src[k]);
            meas[k] = is_n75 ? 20.0 * log10((v > 0 ? v : 3.33e-3) / 32768.0)
                             : 20.0 * log10(v > 0 ? v : 3.33e-3) + 20.0;
            tar[k] = target_db((float) (k * fs / (2.0 * n)));
            if (k >= lo && k <= hi) {
                mean_meas += meas[k];
                mean_tar += tar[k];
            }
        }
        mean_meas /= (hi - lo + 1);
        mean_tar /= (hi - lo + 1);
        for (jsize k = 0; k < n; k++) {
            double c = (tar[k] - mean_tar) - (meas[k] - mean_meas);
            comp[k] = c > MAX_COMP_DB ? MAX_COMP_DB : (c < -MAX_COMP_DB ? -MAX_COMP_DB : c);
        }
        for (jsize k = 0; k < n; k++) {
            if (k < lo || k > hi) {
                dst[k] = 1.0f;
                continue;
            }
            double sum = 0.0;
            int count = 0;
            for (jsize j = k - 2; j <= k + 2; j++) {
                if (j >= lo && j <= hi) {
                    sum += comp[j];
                    count++;
                }
            }
            dst[k] = (float) pow(10.0, sum / count / 20.0);
        }
    }
    (*env)->ReleaseFloatArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, out, dst, 0);
}
