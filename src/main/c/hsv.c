/*
 * libhsv: ColorKiller's native part. processHsv erases, in the result bitmap, the pixels of the
 * source whose hue, saturation and value lie within the thresholds of the tapped pixel's, and
 * copies the others. Hue in degrees (0-360), saturation 0-1, value 0-255. The thresholds are a
 * range of differences from the tapped pixel for each channel: symmetric ones from
 * updateThresholdValues, or the min and max that updateHSVThresholds gives. The whole picture is
 * searched whatever the mode, and the colour mask is not written: ColorKiller passes none.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static float ranges[3][2] = {{-70, 70}, {-0.15f, 0.15f}, {-70, 70}};

static void to_hsv(jint argb, float *hsv) {
    float r = (float) ((argb >> 16) & 0xff);
    float g = (float) ((argb >> 8) & 0xff);
    float b = (float) (argb & 0xff);
    float max = fmaxf(r, fmaxf(g, b));
    float min = fminf(r, fminf(g, b));
    float d = max - min;
    float h = 0;
    if (d > 0) {
        if (max == r) h = fmodf((g - b) / d + 6, 6);
        else if (max == g) h = (b - r) / d + 2;
        else h = (r - g) / d + 4;
    }
    hsv[0] = h * 60;
    hsv[1] = max == 0 ? 0 : d / max;
    hsv[2] = max;
}

static int within(const float *hsv, const float *target) {
    float dh = fmodf(hsv[0] - target[0] + 540, 360) - 180;
    float ds = hsv[1] - target[1];
    float dv = hsv[2] - target[2];
    return dh >= ranges[0][0] && dh <= ranges[0][1]
        && ds >= ranges[1][0] && ds <= ranges[1][1]
        && dv >= ranges[2][0] && dv <= ranges[2][1];
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_colorkill_ColorKiller_processHsv(JNIEnv *env, jobject thiz,
        jobject from, jobject to, jobject mask, jint targetY, jint targetX, jint mode) {
    jclass type = (*env)->GetObjectClass(env, from);
    jint width = (*env)->CallIntMethod(env, from, (*env)->GetMethodID(env, type, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, from, (*env)->GetMethodID(env, type, "getHeight", "()I"));
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, from, (*env)->GetMethodID(env, type, "getPixels", "([IIIIIII)V"), array, 0, width, 0, 0, width, height);
    jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
    float target[3];
    float hsv[3];
    to_hsv(pixels[targetY * width + targetX], target);
    for (jint i = 0; i < width * height; i++) {
        to_hsv(pixels[i], hsv);
        if (within(hsv, target)) pixels[i] = 0;
    }
    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
    (*env)->CallVoidMethod(env, to, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, to), "setPixels", "([IIIIIII)V"), array, 0, width, 0, 0, width, height);
    (*env)->DeleteLocalRef(env, array);
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_colorkill_ColorKiller_updateHSVThresholds(JNIEnv *env, jobject thiz,
        jfloat hMax, jfloat hMin, jfloat sMax, jfloat sMin, jfloat vMax, jfloat vMin) {
    ranges[0][0] = hMin; ranges[0][1] = hMax;
    ranges[1][0] = sMin; ranges[1][1] = sMax;
    ranges[2][0] = vMin; ranges[2][1] = vMax;
}

JNIEXPORT void JNICALL Java_yo_lib_skyeraser_colorkill_ColorKiller_updateThresholdValues(JNIEnv *env, jobject thiz,
        jfloat hue, jfloat saturation, jfloat value) {
    ranges[0][0] = -hue; ranges[0][1] = hue;
    ranges[1][0] = -saturation; ranges[1][1] = saturation;
    ranges[2][0] = -value; ranges[2][1] = value;
}
