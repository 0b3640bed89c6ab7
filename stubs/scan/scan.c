/*
 * Stand-in for the native scan engine and GL renderer libscan.so behind ScanLib (see README).
 * It is no scan engine: it keeps plain state. What is set is read back, and every array it hands
 * out is built from what was put in (frames, beans, sheets, models); nothing is fixed.
 * init/resize/render do nothing, since there is no GL renderer here.
 *
 * Its rules, so that tests can build frames for it:
 *  - a frame's gray image is the Y plane given to putYUVData;
 *  - a tag is a 16x16 cell of the gray image whose pixels are all below 32 (findTags counts them);
 *  - a laser bean is, in each row, the brightest pixel at or above the minimum brightness
 *    (at most beansPerLine per row, each at least maxBeanSize/4 columns from the one before).
 * With SCANLIB_TRACE set to a file, the view calls (clickDetermine, fitZoom, startManip, manip,
 * endManip) are appended to it, a line each, so that tests can see them in order.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_evnolin_mobilescanpro_ScanLib_##name
#define ARGS JNIEnv *env, jobject thiz

typedef struct { uint8_t *p; size_t n, cap; } bytes_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCK pthread_mutex_lock(&lock)
#define UNLOCK pthread_mutex_unlock(&lock)

static void put(bytes_t *b, const void *src, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 64;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, src, n);
    b->n += n;
}
static void put_int(bytes_t *b, int32_t v) { put(b, &v, 4); }
static void put_float(bytes_t *b, float v) { put(b, &v, 4); }
static void clear(bytes_t *b) { b->n = 0; }
static void reserve(bytes_t *b, size_t n) { if (n > b->cap) { b->cap = n; b->p = realloc(b->p, n); } }
static void set(bytes_t *b, const void *src, size_t n) { clear(b); put(b, src, n); }

/* gray image of the last frame */
static bytes_t gray; static int gray_w, gray_h;
static int image_w = 960, image_h = 540;

/* switches and values that are only kept */
static int show_model, camera_on = 1, scan_on, show_sheets, yuv_on = 1, use_brightness = 1,
           show_cylinder, detector_auto, detector_index = -1, board_side, beans_per_line = 1,
           max_bean_size = 15, laser_index, round_index, cut_plane = 0;
static int cyl_bottom = 0, cyl_top = 200, cyl_diameter = 120;
static float point_size = 1, corner_drift = 1, min_brightness = 0, min_intensity = 0,
             min_sharpness = 0, yuv_alpha = 1;
static float view_x, view_y, view_scale = 1, manip_x, manip_y, manip_d; static int manip_ptrs;

static bytes_t camera_paras, texture, y_reference;
static bytes_t calib_corners, side_images[2], laser_beans; static int num_calib, corners_a, corners_b;
static bytes_t beans;        /* last extracted beans, x y pairs (floats) */
static bytes_t points;       /* points of this round, x y z (floats) */
static bytes_t scan_beans;   /* every bean of the scan: laser, round, x, y */
static bytes_t normals;
static bytes_t sheets;       /* archive: per sheet float angle, int count, count * 3 floats */
static int num_sheets;
static bytes_t model;        /* raw model: int nv, nv * 6 floats, int np, np * 3 ints */

static jbyteArray out_bytes(JNIEnv *env, const bytes_t *b) {
    jbyteArray a = (*env)->NewByteArray(env, (jsize) b->n);
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) b->n, (const jbyte *) b->p);
    return a;
}
static jfloatArray out_floats(JNIEnv *env, const float *f, size_t n) {
    jfloatArray a = (*env)->NewFloatArray(env, (jsize) n);
    (*env)->SetFloatArrayRegion(env, a, 0, (jsize) n, f);
    return a;
}
static jintArray out_ints(JNIEnv *env, const int32_t *v, size_t n) {
    jintArray a = (*env)->NewIntArray(env, (jsize) n);
    (*env)->SetIntArrayRegion(env, a, 0, (jsize) n, v);
    return a;
}
static void in_bytes(JNIEnv *env, jbyteArray a, bytes_t *b) {
    jsize n = (*env)->GetArrayLength(env, a);
    reserve(b, (size_t) n);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) b->p);
    b->n = n;
}

/* gray image: a frame handed in by the caller, sized from its length and the last frame */
static bytes_t frame;
static int load_frame(JNIEnv *env, jbyteArray data, int *w, int *h) {
    in_bytes(env, data, &frame);
    *w = gray_w; *h = gray_h;
    if ((size_t) (*w) * (*h) != frame.n) { *w = image_w; *h = (int) (frame.n / (image_w ? image_w : 1)); }
    return *w > 0 && *h > 0;
}

static int count_tags(const uint8_t *img, int w, int h) {
    int tags = 0;
    for (int cy = 0; cy + 16 <= h; cy += 16)
        for (int cx = 0; cx + 16 <= w; cx += 16) {
            int dark = 1;
            for (int y = cy; y < cy + 16 && dark; y++)
                for (int x = cx; x < cx + 16; x++)
                    if (img[y * w + x] >= 32) { dark = 0; break; }
            tags += dark;
        }
    return tags;
}

/* beans of one frame into `beans`; returns their count */
static int find_beans(const uint8_t *img, int w, int h, float floor_value, float *sum_x, float *sum_v) {
    clear(&beans);
    int n = 0, gap = max_bean_size / 4 > 0 ? max_bean_size / 4 : 1;
    for (int y = 0; y < h; y++) {
        int last = -gap - 1;
        for (int k = 0; k < beans_per_line; k++) {
            int best = -1;
            for (int x = 0; x < w; x++)
                if (img[y * w + x] >= floor_value && x - last > gap && (best < 0 || img[y * w + x] > img[y * w + best]))
                    best = x;
            if (best < 0) break;
            put_float(&beans, (float) best); put_float(&beans, (float) y);
            *sum_x += best; *sum_v += img[y * w + best];
            last = best; n++;
        }
    }
    return n;
}

FN(void, init)(ARGS, jobject assets, jstring path, jint w, jint h) { image_w = w; image_h = h; }
FN(void, resize)(ARGS, jint w, jint h) { }
FN(void, render)(ARGS) { }

FN(void, putYUVData)(ARGS, jbyteArray data, jint uStride, jint w, jint h, jint yuvW, jint yuvH, jfloat offset) {
    LOCK;
    jsize n = (*env)->GetArrayLength(env, data);
    if ((jsize) w * h <= n) {
        reserve(&gray, (size_t) w * h);
        (*env)->GetByteArrayRegion(env, data, 0, w * h, (jbyte *) gray.p);
        gray.n = (size_t) w * h; gray_w = w; gray_h = h;
    }
    UNLOCK;
}
FN(jbyteArray, getImageU8)(ARGS) { LOCK; jbyteArray a = out_bytes(env, &gray); UNLOCK; return a; }
FN(jbyteArray, getImageU8C3)(ARGS) {
    LOCK;
    bytes_t rgb = {0};
    for (size_t i = 0; i < gray.n; i++) { uint8_t v[3] = {gray.p[i], gray.p[i], gray.p[i]}; put(&rgb, v, 3); }
    jbyteArray a = out_bytes(env, &rgb);
    free(rgb.p);
    UNLOCK;
    return a;
}
FN(void, changeImageSize)(ARGS, jint w, jint h) { image_w = w; image_h = h; }
FN(void, saveRGBData)(ARGS, jintArray data, jint w, jint h) {
    LOCK;
    jint *px = (*env)->GetIntArrayElements(env, data, NULL);
    clear(&texture);
    for (jint i = 0; i < w * h; i++) { uint8_t v[3] = {px[i] >> 16, px[i] >> 8, px[i]}; put(&texture, v, 3); }
    (*env)->ReleaseIntArrayElements(env, data, px, JNI_ABORT);
    UNLOCK;
}

/* calibration */
FN(void, enableDetectorAuto)(ARGS, jboolean on) { detector_auto = on; }
FN(void, setDetectorIndex)(ARGS, jint i) { detector_index = i; }
FN(jint, getDetectorIndex)(ARGS) { return detector_index; }
FN(void, setBoardSide)(ARGS, jint side) { board_side = side; }
FN(void, setCornerDrift)(ARGS, jfloat d) { corner_drift = d; }
FN(jint, findTags)(ARGS, jbyteArray data) {
    LOCK;
    int w, h, tags = 0;
    if (load_frame(env, data, &w, &h)) tags = count_tags(frame.p, w, h);
    /* the auto detector takes the board it sees: detector 1 when it has tags, else none */
    if (detector_auto) detector_index = tags > 0 ? 1 : -1;
    UNLOCK;
    return tags;
}
FN(jintArray, acceptCalibCorners)(ARGS, jbyteArray data, jlong time) {
    LOCK;
    int w, h;
    jintArray result = NULL;
    if (load_frame(env, data, &w, &h)) {
        int tags = count_tags(frame.p, w, h);
        put_int(&calib_corners, board_side); put_int(&calib_corners, detector_index);
        put_int(&calib_corners, tags); put(&calib_corners, &time, 8);
        /* the latest image of each board side: int width, int height, the gray bytes */
        bytes_t *image = &side_images[board_side == 1];
        clear(image); put_int(image, w); put_int(image, h); put(image, frame.p, (size_t) w * h);
        float sx = 0, sv = 0;
        int n = find_beans(frame.p, w, h, 255 - min_intensity, &sx, &sv);
        put_int(&laser_beans, n); put(&laser_beans, beans.p, beans.n);
        if (board_side == 1) corners_b += tags; else corners_a += tags;
        num_calib++;
        int32_t counts[2] = {corners_a, corners_b};
        result = out_ints(env, counts, 2);
    }
    UNLOCK;
    return result;
}
FN(jint, getNumOfCalib)(ARGS) { return num_calib; }
FN(jbyteArray, getCalibCorners)(ARGS) { LOCK; jbyteArray a = out_bytes(env, &calib_corners); UNLOCK; return a; }
FN(jbyteArray, getCalibImages)(ARGS) {
    LOCK;
    bytes_t both = {0};
    put(&both, side_images[0].p, side_images[0].n); put(&both, side_images[1].p, side_images[1].n);
    jbyteArray a = out_bytes(env, &both);
    free(both.p);
    UNLOCK;
    return a;
}
FN(jbyteArray, getLaserBeans)(ARGS) { LOCK; jbyteArray a = out_bytes(env, &laser_beans); UNLOCK; return a; }
FN(void, clearCalibCorners)(ARGS) { LOCK; clear(&calib_corners); clear(&side_images[0]); clear(&side_images[1]); num_calib = corners_a = corners_b = 0; UNLOCK; }
FN(void, clearLaserBeans)(ARGS) { LOCK; clear(&laser_beans); UNLOCK; }
FN(jboolean, setCameraParas)(ARGS, jbyteArray data) {
    LOCK; in_bytes(env, data, &camera_paras); jboolean ok = camera_paras.n > 0; UNLOCK; return ok;
}

/* scan */
FN(void, setBeansPerLine)(ARGS, jint n) { beans_per_line = n; }
FN(void, setMaxBeanSize)(ARGS, jint n) { max_bean_size = n; }
FN(void, setMinSharpness)(ARGS, jfloat v) { min_sharpness = v; }
FN(void, setMinIntensity)(ARGS, jfloat v) { min_intensity = v; }
FN(void, setMinBrightness)(ARGS, jfloat v) { min_brightness = v; }
FN(void, enableUseBrightness)(ARGS, jboolean on) { use_brightness = on; }
FN(void, setLaserIndex)(ARGS, jint laser, jint round) { laser_index = laser; round_index = round; }
FN(void, enableScan)(ARGS, jboolean on) { scan_on = on; }
FN(void, rewindScan)(ARGS) { LOCK; clear(&points); clear(&normals); UNLOCK; }
FN(void, clearScanBeans)(ARGS) { LOCK; clear(&scan_beans); clear(&beans); UNLOCK; }
FN(jbyteArray, getScanBeans)(ARGS) { LOCK; jbyteArray a = out_bytes(env, &scan_beans); UNLOCK; return a; }
FN(void, setScanTexture)(ARGS, jbyteArray data) { LOCK; in_bytes(env, data, &texture); UNLOCK; }
FN(jbyteArray, getScanTexture)(ARGS) { LOCK; jbyteArray a = out_bytes(env, &texture); UNLOCK; return a; }
FN(void, setYReference)(ARGS, jbyteArray data) { LOCK; in_bytes(env, data, &y_reference); UNLOCK; }
FN(void, clearYReference)(ARGS) { LOCK; clear(&y_reference); UNLOCK; }
FN(void, setYUVAlpha)(ARGS, jfloat a) { yuv_alpha = a; }
FN(void, enableYUV)(ARGS, jboolean on) { yuv_on = on; }

/* stats: beans, first row, last row, brightest value, mean column, mean brightness */
FN(jfloatArray, extractBeans)(ARGS, jbyteArray data, jlong time) {
    LOCK;
    int w, h;
    float stats[6] = {0, 0, 0, 0, 0, 0}, sx = 0, sv = 0;
    if (scan_on && load_frame(env, data, &w, &h)) {
        float floor_value = use_brightness ? min_brightness : min_intensity;
        int n = find_beans(frame.p, w, h, floor_value > 1 ? floor_value : 1, &sx, &sv);
        float *b = (float *) beans.p;
        stats[0] = (float) n;
        for (int i = 0; i < n; i++) {
            float v = frame.p[(int) b[2 * i + 1] * w + (int) b[2 * i]];
            if (i == 0) stats[1] = b[1];
            stats[2] = b[2 * i + 1];
            if (v > stats[3]) stats[3] = v;
        }
        if (n > 0) { stats[4] = sx / n; stats[5] = sv / n; }
    } else clear(&beans);
    jfloatArray a = out_floats(env, stats, 6);
    UNLOCK;
    return a;
}
FN(jfloatArray, getBeans)(ARGS) { LOCK; jfloatArray a = out_floats(env, (float *) beans.p, beans.n / 4); UNLOCK; return a; }

/* beans become points of this round: x, y, and the laser as z; stats: new, round total,
 * scan beans, sheets, laser, round */
FN(jintArray, buildPoints)(ARGS, jfloatArray data, jlong time) {
    LOCK;
    jsize n = (*env)->GetArrayLength(env, data) / 2;
    jfloat *b = (*env)->GetFloatArrayElements(env, data, NULL);
    for (jsize i = 0; i < n; i++) {
        put_float(&points, b[2 * i]); put_float(&points, b[2 * i + 1]); put_float(&points, (float) laser_index);
        put_int(&scan_beans, laser_index); put_int(&scan_beans, round_index);
        put_float(&scan_beans, b[2 * i]); put_float(&scan_beans, b[2 * i + 1]);
    }
    (*env)->ReleaseFloatArrayElements(env, data, b, JNI_ABORT);
    int32_t stats[6] = {n, (int32_t) (points.n / 12), (int32_t) (scan_beans.n / 16), num_sheets, laser_index, round_index};
    jintArray a = out_ints(env, stats, 6);
    UNLOCK;
    return a;
}
FN(jfloatArray, getAccumulators)(ARGS) { LOCK; jfloatArray a = out_floats(env, (float *) points.p, points.n / 4); UNLOCK; return a; }
FN(jfloatArray, getPointAccumulators)(ARGS) { LOCK; jfloatArray a = out_floats(env, (float *) points.p, points.n / 4); UNLOCK; return a; }
FN(jfloatArray, getMatrixAccumulators)(ARGS) {
    float m[16] = {view_scale, 0, 0, 0, 0, view_scale, 0, 0, 0, 0, view_scale, 0, view_x, view_y, 0, 1};
    return out_floats(env, m, 16);
}
/* a normal for each accumulated point: its direction from the origin */
FN(jboolean, buildNormals)(ARGS, jfloatArray acc, jlong time) {
    LOCK;
    jsize n = (*env)->GetArrayLength(env, acc) / 3;
    jfloat *p = (*env)->GetFloatArrayElements(env, acc, NULL);
    clear(&normals);
    for (jsize i = 0; i < n; i++) {
        float l = sqrtf(p[3 * i] * p[3 * i] + p[3 * i + 1] * p[3 * i + 1] + p[3 * i + 2] * p[3 * i + 2]);
        for (int k = 0; k < 3; k++) put_float(&normals, l > 0 ? p[3 * i + k] / l : 0);
    }
    (*env)->ReleaseFloatArrayElements(env, acc, p, JNI_ABORT);
    UNLOCK;
    return n > 0;
}

/* sheets: the points of a round, kept with their angle */
FN(jboolean, addScanSheet)(ARGS, jfloat angle) {
    LOCK;
    int32_t n = (int32_t) (points.n / 12);
    if (n > 0) { put_float(&sheets, angle); put_int(&sheets, n); put(&sheets, points.p, points.n); num_sheets++; }
    UNLOCK;
    return n > 0;
}
FN(jint, getNumOfSheets)(ARGS) { return num_sheets; }
FN(void, popScanSheet)(ARGS) {
    LOCK;
    size_t at = 0, last = 0;
    for (int i = 0; i < num_sheets; i++) { last = at; at += 8 + 12 * (size_t) *(int32_t *) (sheets.p + at + 4); }
    if (num_sheets > 0) { sheets.n = last; num_sheets--; }
    UNLOCK;
}
FN(void, removeAllSheets)(ARGS) { LOCK; clear(&sheets); num_sheets = 0; UNLOCK; }
FN(jbyteArray, archiveSheets)(ARGS) {
    LOCK;
    bytes_t a = {0};
    put_int(&a, num_sheets); put(&a, sheets.p, sheets.n);
    jbyteArray r = out_bytes(env, &a);
    free(a.p);
    UNLOCK;
    return r;
}
FN(jbyteArray, compressSheets)(ARGS) { return Java_com_evnolin_mobilescanpro_ScanLib_archiveSheets(env, thiz); }
static jboolean unarchive_sheets(JNIEnv *env, jbyteArray data) {
    bytes_t in = {0};
    in_bytes(env, data, &in);
    jboolean ok = in.n >= 4;
    size_t at = 4;
    int32_t count = ok ? *(int32_t *) in.p : 0;
    for (int i = 0; ok && i < count; i++) {
        ok = at + 8 <= in.n && at + 8 + 12 * (size_t) *(int32_t *) (in.p + at + 4) <= in.n;
        if (ok) at += 8 + 12 * (size_t) *(int32_t *) (in.p + at + 4);
    }
    if (ok) { set(&sheets, in.p + 4, at - 4); num_sheets = count; }
    free(in.p);
    return ok;
}
FN(jboolean, unarchiveSheets)(ARGS, jbyteArray data) { LOCK; jboolean ok = unarchive_sheets(env, data); UNLOCK; return ok; }
FN(void, loadScanDemo)(ARGS, jbyteArray data) { LOCK; unarchive_sheets(env, data); UNLOCK; }
FN(void, enableShowSheets)(ARGS, jboolean on) { show_sheets = on; }
FN(void, setSheetColor)(ARGS, jfloatArray c) { }
FN(void, setSheetBlend)(ARGS, jfloatArray b) { }

/* cut cylinder: bottom, top, diameter as three ints */
FN(void, setCylinderPose)(ARGS, jint bottom, jint top, jint diameter) { cyl_bottom = bottom; cyl_top = top; cyl_diameter = diameter; }
FN(jbyteArray, getCylinderPose)(ARGS) {
    bytes_t b = {0};
    put_int(&b, cyl_bottom); put_int(&b, cyl_top); put_int(&b, cyl_diameter);
    jbyteArray a = out_bytes(env, &b);
    free(b.p);
    return a;
}
FN(void, enableShowCylinder)(ARGS, jboolean on) { show_cylinder = on; }
FN(jfloat, getCutPlaneHeight)(ARGS) { return (float) cut_plane; }
FN(void, setCutPlaneHeight)(ARGS, jint h) { cut_plane = h; }

/* model: the raw form is int vertex count, six floats a vertex, int patch count, three ints a patch */
static jboolean valid_raw(const uint8_t *p, size_t n) {
    if (n < 4) return 0;
    size_t nv = (size_t) *(int32_t *) p, at = 4 + nv * 24;
    if (*(int32_t *) p < 0 || at + 4 > n) return 0;
    int32_t np = *(int32_t *) (p + at);
    if (np < 0 || at + 4 + (size_t) np * 12 != n) return 0;
    for (int32_t i = 0; i < np * 3; i++) {
        int32_t v = *(int32_t *) (p + at + 4 + 4 * (size_t) i);
        if (v < 0 || (size_t) v >= nv) return 0;
    }
    return 1;
}
static jboolean mesh_from_raw(JNIEnv *env, jbyteArray data) {
    bytes_t in = {0};
    in_bytes(env, data, &in);
    jboolean ok = valid_raw(in.p, in.n);
    if (ok) set(&model, in.p, in.n);
    free(in.p);
    return ok;
}
FN(jboolean, meshFromRaw)(ARGS, jbyteArray data, jint index) { LOCK; jboolean ok = mesh_from_raw(env, data); UNLOCK; return ok; }
FN(jboolean, unarchiveModel)(ARGS, jbyteArray data) { LOCK; jboolean ok = mesh_from_raw(env, data); UNLOCK; return ok; }
FN(jbyteArray, archiveModel)(ARGS) { LOCK; jbyteArray a = out_bytes(env, &model); UNLOCK; return a; }
FN(void, removeModel)(ARGS) { LOCK; clear(&model); UNLOCK; }
FN(void, enableShowModel)(ARGS, jboolean on) { show_model = on; }
FN(jboolean, meshFromObj)(ARGS, jbyteArray data, jint index) {
    LOCK;
    bytes_t in = {0}, v = {0}, f = {0};
    in_bytes(env, data, &in);
    put(&in, "", 1);
    int nv = 0, nf = 0;
    for (char *line = (char *) in.p; line && *line; line = strchr(line, '\n') ? strchr(line, '\n') + 1 : NULL) {
        float x, y, z; char a[32], b[32], c[32];
        if (sscanf(line, "v %f %f %f", &x, &y, &z) == 3) { float vv[6] = {x, y, z, 0, 0, 0}; put(&v, vv, 24); nv++; }
        else if (sscanf(line, "f %31s %31s %31s", a, b, c) == 3) { int32_t t[3] = {atoi(a) - 1, atoi(b) - 1, atoi(c) - 1}; put(&f, t, 12); nf++; }
    }
    clear(&in);
    put_int(&in, nv); put(&in, v.p, v.n); put_int(&in, nf); put(&in, f.p, f.n);
    jboolean ok = nv > 0 && valid_raw(in.p, in.n);
    if (ok) set(&model, in.p, in.n);
    free(in.p); free(v.p); free(f.p);
    UNLOCK;
    return ok;
}
FN(jbyteArray, meshToObj)(ARGS, jint index) {
    LOCK;
    bytes_t o = {0};
    char line[128];
    if (valid_raw(model.p, model.n)) {
        int32_t nv = *(int32_t *) model.p;
        float *vs = (float *) (model.p + 4);
        for (int i = 0; i < nv; i++) { int k = snprintf(line, sizeof line, "v %f %f %f\n", vs[6 * i], vs[6 * i + 1], vs[6 * i + 2]); put(&o, line, k); }
        int32_t np = *(int32_t *) (model.p + 4 + 24 * (size_t) nv);
        int32_t *ps = (int32_t *) (model.p + 8 + 24 * (size_t) nv);
        for (int i = 0; i < np; i++) { int k = snprintf(line, sizeof line, "f %d %d %d\n", ps[3 * i] + 1, ps[3 * i + 1] + 1, ps[3 * i + 2] + 1); put(&o, line, k); }
    }
    jbyteArray a = out_bytes(env, &o);
    free(o.p);
    UNLOCK;
    return a;
}

/* view */
static void trace(const char *format, ...) {
    const char *path = getenv("SCANLIB_TRACE");
    FILE *f = path ? fopen(path, "a") : NULL;
    if (!f) return;
    va_list args;
    va_start(args, format);
    vfprintf(f, format, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}
FN(void, enableCamera)(ARGS, jboolean on) { camera_on = on; }
FN(void, setPointSize)(ARGS, jfloat s) { point_size = s; }
FN(void, fitZoom)(ARGS) { trace("fitZoom"); view_x = view_y = 0; view_scale = 1; }
/* a hit is the shown model (0) or the last shown sheet; -1 is nothing */
FN(jint, clickDetermine)(ARGS, jfloat x, jfloat y) {
    trace("clickDetermine %.0f %.0f", x, y);
    if (show_model && model.n > 0) return 0;
    return show_sheets && num_sheets > 0 ? num_sheets - 1 : -1;
}
static float spread(const float *a, const float *b) { return hypotf(a[0] - b[0], a[1] - b[1]); }
FN(void, startManip)(ARGS, jfloatArray prim, jfloatArray sec, jint ptrs) {
    float p[2], s[2];
    (*env)->GetFloatArrayRegion(env, prim, 0, 2, p);
    (*env)->GetFloatArrayRegion(env, sec, 0, 2, s);
    trace("startManip %.0f %.0f %.0f %.0f %d", p[0], p[1], s[0], s[1], ptrs);
    manip_ptrs = ptrs; manip_x = p[0]; manip_y = p[1]; manip_d = spread(p, s);
}
/* one finger (or a long press) moves the view, two fingers scale it */
FN(void, manip)(ARGS, jfloatArray prim, jfloatArray sec) {
    float p[2], s[2];
    (*env)->GetFloatArrayRegion(env, prim, 0, 2, p);
    (*env)->GetFloatArrayRegion(env, sec, 0, 2, s);
    trace("manip %.0f %.0f %.0f %.0f", p[0], p[1], s[0], s[1]);
    if (manip_ptrs == 2 && manip_d > 0) { view_scale *= spread(p, s) / manip_d; manip_d = spread(p, s); }
    else { view_x += p[0] - manip_x; view_y += p[1] - manip_y; }
    manip_x = p[0]; manip_y = p[1];
}
FN(void, endManip)(ARGS) { trace("endManip"); manip_ptrs = 0; }
