/*
 * Sound ID processing behind the JNI methods of
 * com.miui.torrera.soundid.controller.AudioTrackController (System.loadLibrary("native-lib")).
 *
 * A three-band equaliser per ear (low shelf at 250 Hz, peak at 1 kHz, high shelf at 4 kHz) runs
 * over interleaved 16-bit PCM; channel c is ear c % 2 (0 left, 1 right).
 *  - soundID_earphone_one_frame_process applies the listening gains set by
 *    soundID_set_listen_Gain (three left gains, three right gains, in dB).
 *  - soundID_earphone_one_frame_process_ab plays the A/B listening test: six pages, page p
 *    tunes band p % 3 of both ears, by 6 dB on pages 0-2 and by 3 dB on pages 3-5. State 0 (A)
 *    plays the gains decided so far, state 1 (B) adds the step of the page being answered.
 *    soundID_set_Gain(page, choice) records the answer (choice 1 keeps the step) and moves to the
 *    next page; soundID_set_Gain_back(page) returns to that page and drops its answer and later
 *    ones; setGain_ab_Init starts the test over.
 *  - soundID_get_Gain reports option A's gains as "current" and option B's as "target" for both
 *    ears; once all six pages are answered both are the final gains.
 *  - soundID_get_Coeff gives the response of the final gains at eight octave frequencies.
 * soundID_set_state(1) turns processing on, 0 passes the audio through unchanged.
 * One set of state serves the process, as only one controller plays at a time.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <string.h>

#define BANDS 3
#define EARS 2
#define PAGES 6
#define MAX_CH 8
#define POINTS 8

typedef struct {
    double b0, b1, b2, a1, a2;
} Biquad;

typedef struct {
    double x1, x2, y1, y2;
} BiquadState;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const double band_freq[BANDS] = {250.0, 1000.0, 4000.0};
static const double point_freq[POINTS] = {125.0, 250.0, 500.0, 1000.0, 2000.0, 4000.0, 8000.0, 16000.0};

static int channels = 2;
static double sample_rate = 48000.0;
static int enabled = 0;
static int ab_state = 0;

static float listen_gain[EARS][BANDS];
static int answers[PAGES];
static int answered = 0;

/* Coefficients for the gains last designed, per ear, and the filter memory per channel. */
static Biquad coeff[EARS][BANDS];
static float designed_gain[EARS][BANDS];
static int designed = 0;
static BiquadState memory[MAX_CH][BANDS];

static double page_step(int page)
{
    return page < BANDS ? 6.0 : 3.0;
}

static double step_of(int page)
{
    return page < PAGES ? page_step(page) : 0.0;
}

/* Gains of the test: the kept steps of the answered pages, plus the current page's step for B. */
static void ab_gains(int with_candidate, float out[BANDS])
{
    int p;
    memset(out, 0, sizeof(float) * BANDS);
    for (p = 0; p < answered; p++) {
        if (answers[p] == 1) {
            out[p % BANDS] += (float) page_step(p);
        }
    }
    if (with_candidate && answered < PAGES) {
        out[answered % BANDS] += (float) step_of(answered);
    }
}

static Biquad design_band(int band, double gain_db)
{
    Biquad q;
    double a = pow(10.0, gain_db / 40.0);
    double w0 = 2.0 * M_PI * band_freq[band] / sample_rate;
    double cs = cos(w0);
    double sn = sin(w0);
    double a0;
    if (band == 1) {
        /* Peak, Q = 1. */
        double alpha = sn / 2.0;
        a0 = 1.0 + alpha / a;
        q.b0 = (1.0 + alpha * a) / a0;
        q.b1 = (-2.0 * cs) / a0;
        q.b2 = (1.0 - alpha * a) / a0;
        q.a1 = (-2.0 * cs) / a0;
        q.a2 = (1.0 - alpha / a) / a0;
    } else {
        /* Shelf with slope 1. */
        double alpha = sn / 2.0 * sqrt(2.0);
        double sa = 2.0 * sqrt(a) * alpha;
        if (band == 0) {
            a0 = (a + 1.0) + (a - 1.0) * cs + sa;
            q.b0 = a * ((a + 1.0) - (a - 1.0) * cs + sa) / a0;
            q.b1 = 2.0 * a * ((a - 1.0) - (a + 1.0) * cs) / a0;
            q.b2 = a * ((a + 1.0) - (a - 1.0) * cs - sa) / a0;
            q.a1 = -2.0 * ((a - 1.0) + (a + 1.0) * cs) / a0;
            q.a2 = ((a + 1.0) + (a - 1.0) * cs - sa) / a0;
        } else {
            a0 = (a + 1.0) - (a - 1.0) * cs + sa;
            q.b0 = a * ((a + 1.0) + (a - 1.0) * cs + sa) / a0;
            q.b1 = -2.0 * a * ((a - 1.0) + (a + 1.0) * cs) / a0;
            q.b2 = a * ((a + 1.0) + (a - 1.0) * cs - sa) / a0;
            q.a1 = 2.0 * ((a - 1.0) - (a + 1.0) * cs) / a0;
            q.a2 = ((a + 1.0) - (a - 1.0) * cs - sa) / a0;
        }
    }
    return q;
}

/* Redesigns an ear's filters only when its gains changed. */
static void use_gains(int ear, const float gains[BANDS])
{
    int b;
    if (designed && memcmp(designed_gain[ear], gains, sizeof(float) * BANDS) == 0) {
        return;
    }
    for (b = 0; b < BANDS; b++) {
        coeff[ear][b] = design_band(b, gains[b]);
        designed_gain[ear][b] = gains[b];
    }
}

static void redesign_all(void)
{
    designed = 0;
    use_gains(0, designed_gain[0]);
    use_gains(1, designed_gain[1]);
    designed = 1;
}

/* Magnitude in dB of the three bands at one frequency. */
static double response_db(const float gains[BANDS], double freq)
{
    double w = 2.0 * M_PI * freq / sample_rate;
    double total = 0.0;
    int b;
    if (freq >= sample_rate / 2.0) {
        w = M_PI * 0.999;
    }
    for (b = 0; b < BANDS; b++) {
        Biquad q = design_band(b, gains[b]);
        double c1 = cos(w), s1 = sin(w), c2 = cos(2.0 * w), s2 = sin(2.0 * w);
        double nr = q.b0 + q.b1 * c1 + q.b2 * c2;
        double ni = -(q.b1 * s1 + q.b2 * s2);
        double dr = 1.0 + q.a1 * c1 + q.a2 * c2;
        double di = -(q.a1 * s1 + q.a2 * s2);
        double mag = sqrt((nr * nr + ni * ni) / (dr * dr + di * di));
        total += 20.0 * log10(mag);
    }
    return total;
}

static void clear_memory(void)
{
    memset(memory, 0, sizeof(memory));
}

static jint process(JNIEnv *env, jshortArray audioin, jshortArray audioout, jint ch, jint frame,
        const float gains[EARS][BANDS])
{
    jsize in_len, out_len, n, i;
    jshort *in, *out;
    int c, b, ear, on;
    if (audioin == NULL || audioout == NULL || ch <= 0 || frame < 0) {
        return -1;
    }
    in_len = (*env)->GetArrayLength(env, audioin);
    out_len = (*env)->GetArrayLength(env, audioout);
    n = (jsize) ch * frame;
    if (n > in_len) n = in_len;
    if (n > out_len) n = out_len;
    in = (*env)->GetShortArrayElements(env, audioin, NULL);
    out = (*env)->GetShortArrayElements(env, audioout, NULL);
    if (in == NULL || out == NULL) {
        if (in != NULL) (*env)->ReleaseShortArrayElements(env, audioin, in, JNI_ABORT);
        if (out != NULL) (*env)->ReleaseShortArrayElements(env, audioout, out, JNI_ABORT);
        return -1;
    }
    pthread_mutex_lock(&lock);
    on = enabled;
    if (on) {
        use_gains(0, gains[0]);
        use_gains(1, gains[1]);
        designed = 1;
    }
    for (i = 0; i < n; i++) {
        double x = in[i];
        c = (int) (i % ch);
        if (on && c < MAX_CH) {
            ear = c % EARS;
            for (b = 0; b < BANDS; b++) {
                Biquad *q = &coeff[ear][b];
                BiquadState *s = &memory[c][b];
                double y = q->b0 * x + q->b1 * s->x1 + q->b2 * s->x2 - q->a1 * s->y1 - q->a2 * s->y2;
                s->x2 = s->x1;
                s->x1 = x;
                s->y2 = s->y1;
                s->y1 = y;
                x = y;
            }
        }
        if (x > 32767.0) x = 32767.0;
        if (x < -32768.0) x = -32768.0;
        out[i] = (jshort) lrint(x);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseShortArrayElements(env, audioin, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, audioout, out, 0);
    return (jint) frame;
}

static void fill(JNIEnv *env, jfloatArray array, const float *values, jsize count)
{
    jsize len;
    if (array == NULL) {
        return;
    }
    len = (*env)->GetArrayLength(env, array);
    (*env)->SetFloatArrayRegion(env, array, 0, len < count ? len : count, values);
}

#define METHOD(name) Java_com_miui_torrera_soundid_controller_AudioTrackController_##name

JNIEXPORT jint JNICALL METHOD(soundID_1init)(JNIEnv *env, jobject obj, jint ch, jfloat samplerate)
{
    (void) env; (void) obj;
    if (ch <= 0 || samplerate <= 0.0f) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    channels = ch;
    sample_rate = samplerate;
    clear_memory();
    redesign_all();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL METHOD(soundID_1reset)(JNIEnv *env, jobject obj)
{
    (void) env; (void) obj;
    pthread_mutex_lock(&lock);
    clear_memory();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL METHOD(soundID_1set_1Gain)(JNIEnv *env, jobject obj, jint gainband, jint left_Right)
{
    (void) env; (void) obj;
    if (gainband < 0 || gainband >= PAGES) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    /* Answering a page drops any later answers, as the test goes on from this page. */
    if (gainband <= answered) {
        answers[gainband] = left_Right == 1 ? 1 : 0;
        answered = gainband + 1;
    }
    pthread_mutex_unlock(&lock);
    return gainband < answered ? 0 : -1;
}

JNIEXPORT jint JNICALL METHOD(soundID_1set_1Gain_1back)(JNIEnv *env, jobject obj, jint left_Right)
{
    (void) env; (void) obj;
    if (left_Right < 0 || left_Right >= PAGES) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    if (left_Right < answered) {
        answered = left_Right;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL METHOD(soundID_1set_1listen_1Gain)(JNIEnv *env, jobject obj,
        jfloatArray gains_left, jfloatArray gains_right)
{
    float left[BANDS] = {0}, right[BANDS] = {0};
    jsize n;
    (void) obj;
    if (gains_left != NULL) {
        n = (*env)->GetArrayLength(env, gains_left);
        (*env)->GetFloatArrayRegion(env, gains_left, 0, n < BANDS ? n : BANDS, left);
    }
    if (gains_right != NULL) {
        n = (*env)->GetArrayLength(env, gains_right);
        (*env)->GetFloatArrayRegion(env, gains_right, 0, n < BANDS ? n : BANDS, right);
    }
    pthread_mutex_lock(&lock);
    memcpy(listen_gain[0], left, sizeof(left));
    memcpy(listen_gain[1], right, sizeof(right));
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL METHOD(soundID_1set_1state)(JNIEnv *env, jobject obj, jint state_type)
{
    (void) env; (void) obj;
    pthread_mutex_lock(&lock);
    enabled = state_type != 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL METHOD(soundID_1set_1state_1op)(JNIEnv *env, jobject obj, jint state_type)
{
    (void) env; (void) obj;
    pthread_mutex_lock(&lock);
    ab_state = state_type == 1 ? 1 : 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jfloat JNICALL METHOD(soundID_1get_1Gain)(JNIEnv *env, jobject obj,
        jfloatArray current_gains_left, jfloatArray current_gains_right,
        jfloatArray target_gains_left, jfloatArray target_gains_right)
{
    float a[BANDS], b[BANDS];
    float top = 0.0f;
    int i;
    (void) obj;
    pthread_mutex_lock(&lock);
    ab_gains(0, a);
    ab_gains(1, b);
    pthread_mutex_unlock(&lock);
    fill(env, current_gains_left, a, BANDS);
    fill(env, current_gains_right, a, BANDS);
    fill(env, target_gains_left, b, BANDS);
    fill(env, target_gains_right, b, BANDS);
    for (i = 0; i < BANDS; i++) {
        if (fabsf(a[i]) > fabsf(top)) top = a[i];
    }
    return top;
}

JNIEXPORT jfloat JNICALL METHOD(soundID_1get_1Coeff)(JNIEnv *env, jobject obj, jfloatArray data,
        jfloatArray h_coeff)
{
    float gains[BANDS], freq[POINTS], resp[POINTS];
    float top = 0.0f;
    int i;
    (void) obj;
    pthread_mutex_lock(&lock);
    ab_gains(0, gains);
    for (i = 0; i < POINTS; i++) {
        freq[i] = (float) point_freq[i];
        resp[i] = (float) response_db(gains, point_freq[i]);
        if (fabsf(resp[i]) > fabsf(top)) top = resp[i];
    }
    pthread_mutex_unlock(&lock);
    fill(env, data, freq, POINTS);
    fill(env, h_coeff, resp, POINTS);
    return top;
}

JNIEXPORT jint JNICALL METHOD(setGain_1ab_1Init)(JNIEnv *env, jobject obj)
{
    (void) env; (void) obj;
    pthread_mutex_lock(&lock);
    memset(answers, 0, sizeof(answers));
    answered = 0;
    ab_state = 0;
    clear_memory();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL METHOD(soundID_1earphone_1one_1frame_1process)(JNIEnv *env, jobject obj,
        jshortArray audioin, jshortArray audioout, jint ch, jint frame)
{
    float gains[EARS][BANDS];
    (void) obj;
    pthread_mutex_lock(&lock);
    memcpy(gains, listen_gain, sizeof(gains));
    pthread_mutex_unlock(&lock);
    return process(env, audioin, audioout, ch, frame, (const float (*)[BANDS]) gains);
}

JNIEXPORT jint JNICALL METHOD(soundID_1earphone_1one_1frame_1process_1ab)(JNIEnv *env, jobject obj,
        jshortArray audioin, jshortArray audioout, jint ch, jint frame, jint state)
{
    float gains[EARS][BANDS];
    (void) obj;
    pthread_mutex_lock(&lock);
    ab_gains(state == 1, gains[0]);
    memcpy(gains[1], gains[0], sizeof(gains[0]));
    pthread_mutex_unlock(&lock);
    return process(env, audioin, audioout, ch, frame, (const float (*)[BANDS]) gains);
}
