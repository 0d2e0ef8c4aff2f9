/*
 * Stand-in for the device's system library libmievent, which
 * com.miui.misight.mievent.MiSight loads with System.loadLibrary("mievent").
 * It takes the event bytes and drops them: there is no MiSight daemon to send them to.
 * Build for this machine: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *   -o libmievent.so mievent.c, and put its folder on java.library.path.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_miui_misight_mievent_MiSight_nativeSendEvent(JNIEnv *env, jclass clazz, jbyteArray event)
{
    (void) env;
    (void) clazz;
    (void) event;
    return 0;
}
