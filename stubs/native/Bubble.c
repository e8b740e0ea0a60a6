/*
 * Stand-in for the app's native bubble renderer (libBubble), which a phone runs with OpenGL ES
 * and this machine cannot. It defines the native methods of MyRenderer and BubbleSystem, draws
 * nothing, and prints one line to standard error for each call, naming the call and its
 * arguments; processAll, which comes every frame, is printed only when the screen was tapped.
 */
#include <jni.h>
#include <stdio.h>

#define RENDERER(name) Java_jp_syreren_ssc_pashan_glsurface_MyRenderer_##name
#define SYSTEM(name) Java_jp_syreren_ssc_pashan_glsurface_BubbleSystem_##name

JNIEXPORT void JNICALL RENDERER(initializeJNI)(JNIEnv *env, jobject self, jint rendererId) {
    fprintf(stderr, "Bubble: initializeJNI(rendererId=%d)\n", rendererId);
}

JNIEXPORT void JNICALL RENDERER(deallocJNI)(JNIEnv *env, jobject self, jint rendererId) {
    fprintf(stderr, "Bubble: deallocJNI(rendererId=%d)\n", rendererId);
}

JNIEXPORT void JNICALL RENDERER(startNativeThread)(JNIEnv *env, jobject self) {
    fprintf(stderr, "Bubble: startNativeThread()\n");
}

JNIEXPORT void JNICALL RENDERER(stopJNI)(JNIEnv *env, jobject self) {
    fprintf(stderr, "Bubble: stopJNI()\n");
}

JNIEXPORT void JNICALL RENDERER(processAll)(JNIEnv *env, jobject self, jfloatArray rotMatrix,
        jfloat azimuth, jfloat pitch, jfloat roll, jboolean isScreenTapped) {
    if (!isScreenTapped) {
        return;
    }
    fprintf(stderr, "Bubble: processAll(rotMatrix=[");
    if (rotMatrix != NULL) {
        const jsize length = (*env)->GetArrayLength(env, rotMatrix);
        jfloat *values = (*env)->GetFloatArrayElements(env, rotMatrix, NULL);
        for (jsize i = 0; i < length; i++) {
            fprintf(stderr, i == 0 ? "%g" : ", %g", values[i]);
        }
        (*env)->ReleaseFloatArrayElements(env, rotMatrix, values, JNI_ABORT);
    }
    fprintf(stderr, "], azimuth=%g, pitch=%g, roll=%g, isScreenTapped=true)\n", azimuth, pitch, roll);
}

JNIEXPORT void JNICALL RENDERER(setGlClearColorWhite)(JNIEnv *env, jobject self, jboolean isWhite) {
    fprintf(stderr, "Bubble: setGlClearColorWhite(isWhite=%s)\n", isWhite ? "true" : "false");
}

JNIEXPORT void JNICALL SYSTEM(init)(JNIEnv *env, jobject self, jint systemType, jint bubbleNum,
        jint optionType) {
    fprintf(stderr, "Bubble: init(systemType=%d, bubbleNum=%d, optionType=%d)\n", systemType,
            bubbleNum, optionType);
}

JNIEXPORT void JNICALL SYSTEM(addBubble)(JNIEnv *env, jobject self, jint systemType,
        jint bubbleNum, jfloat scale, jint type) {
    fprintf(stderr, "Bubble: addBubble(systemType=%d, bubbleNum=%d, scale=%g, type=%d)\n",
            systemType, bubbleNum, scale, type);
}

JNIEXPORT void JNICALL SYSTEM(setTexture)(JNIEnv *env, jobject self, jint systemType,
        jint textureId) {
    fprintf(stderr, "Bubble: setTexture(systemType=%d, textureId=%d)\n", systemType, textureId);
}
