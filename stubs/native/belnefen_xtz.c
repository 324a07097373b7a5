/*
 * Stand-in for the device's native DSP library libbelnefen-xtz-shared.so, loaded by
 * com.belnefen.library.belnefenXTZ. It does the plain work its callers imply: stores the settings
 * and returns them, applies the pre-gain, decimates by the set factor while pre-SRC is on (the
 * mean of each D frames), fades in after a reset, and processes interleaved 16-bit little-endian
 * stereo PCM in place. After libraryRelease the audio passes through unchanged.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_belnefen_library_belnefenXTZ_##name

typedef struct {
    jboolean preSrc, peq;
    int decim, peqMode, peqPreset, phase;
    float gain, fsIn, acc[2];
    long fadeLen, fadePos;
} Engine;

static Engine *st;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

#define LOCKED(...) do { pthread_mutex_lock(&lock); if (st != NULL) { __VA_ARGS__; } pthread_mutex_unlock(&lock); } while (0)

static int factor(void) { return st->preSrc && st->decim > 1 ? st->decim : 1; }

static void clearState(void) { st->phase = 0; st->acc[0] = st->acc[1] = 0; st->fadeLen = st->fadePos = 0; }

FN(void, libraryInit)(JNIEnv *env, jobject self, jint libSize)
{
    pthread_mutex_lock(&lock);
    free(st);
    st = calloc(1, sizeof(Engine));
    st->decim = 1;
    st->gain = 1.0f;
    pthread_mutex_unlock(&lock);
}

FN(void, libraryRelease)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    free(st);
    st = NULL;
    pthread_mutex_unlock(&lock);
}

FN(void, setEnablePreSRC)(JNIEnv *env, jobject self, jboolean enable) { LOCKED(st->preSrc = enable); }

FN(void, setSrcDecimation)(JNIEnv *env, jobject self, jint d) { LOCKED(st->decim = d); }

FN(jboolean, getEnablePreSRC)(JNIEnv *env, jobject self) { jboolean r = JNI_FALSE; LOCKED(r = st->preSrc); return r; }

FN(void, sessionReset)(JNIEnv *env, jobject self) { LOCKED(clearState()); }

FN(jfloat, getFsD)(JNIEnv *env, jobject self) { jfloat r = 0; LOCKED(r = st->fsIn / factor()); return r; }

/* srcType and decimFactor are hints; the factor set by setSrcDecimation rules. */
FN(jfloat, sessionInitWithFormat)(JNIEnv *env, jobject self, jfloat fsIn, jint srcType, jint decimFactor)
{
    jfloat r = 0;
    LOCKED(st->fsIn = fsIn; clearState(); r = fsIn / factor());
    return r;
}

FN(void, enableFadeIn)(JNIEnv *env, jobject self, jfloat seconds)
{
    LOCKED(st->fadeLen = (long) (seconds * st->fsIn / factor()); st->fadePos = 0);
}

FN(void, setEnablePEQ)(JNIEnv *env, jobject self, jboolean enable) { LOCKED(st->peq = enable); }

FN(jboolean, getEnablePEQ)(JNIEnv *env, jobject self) { jboolean r = JNI_FALSE; LOCKED(r = st->peq); return r; }

FN(void, setPeqMode)(JNIEnv *env, jobject self, jint mode, jint preset) { LOCKED(st->peqMode = mode; st->peqPreset = preset); }

FN(jint, getPeqMode)(JNIEnv *env, jobject self) { jint r = 0; LOCKED(r = st->peqMode); return r; }

FN(jint, getPeqPreset)(JNIEnv *env, jobject self) { jint r = 0; LOCKED(r = st->peqPreset); return r; }

FN(void, setPreGain)(JNIEnv *env, jobject self, jfloat linear) { LOCKED(st->gain = linear); }

/* Returns how many bytes at the start of bIn now hold output: whole frames, len / D on average. */
FN(jint, frameProci16)(JNIEnv *env, jobject self, jbyteArray bIn, jint len)
{
    unsigned char *p = (unsigned char *) (*env)->GetByteArrayElements(env, bIn, NULL);
    int d, out = 0;

    pthread_mutex_lock(&lock);
    d = st != NULL ? factor() : 1;
    for (int i = 0; st != NULL && i < len / 4; i++) {
        for (int c = 0; c < 2; c++)
            st->acc[c] += (short) (p[4 * i + 2 * c] | p[4 * i + 2 * c + 1] << 8) * st->gain;
        if (++st->phase < d)
            continue;
        float g = st->fadePos < st->fadeLen ? (float) st->fadePos++ / st->fadeLen : 1.0f;
        for (int c = 0; c < 2; c++) {
            float v = st->acc[c] / d * g;
            int k = v > 32767 ? 32767 : v < -32768 ? -32768 : (int) v;
            p[4 * out + 2 * c] = k & 0xff;
            p[4 * out + 2 * c + 1] = (k >> 8) & 0xff;
            st->acc[c] = 0;
        }
        st->phase = 0;
        out++;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, bIn, (jbyte *) p, 0);
    return d > 1 ? out * 4 : len;
}
