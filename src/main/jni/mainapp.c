/*
 * The engine table for cn.velvevik.main.MainApp.speexinit (SearchController.data): each index holds
 * the value that the Java expression reading it needs on its normal path. Dictf's 130 (read padding),
 * 133 (seek whence), 144 (xor key) and 150 (handle offset) stay 0.
 */
#include <jni.h>

#define TABLE_LENGTH 593

static const signed char table[TABLE_LENGTH] = {
	[2] = 2, [3] = 77, [7] = -74, [15] = 78, [20] = 13, [30] = 1, [41] = 3, [46] = 2,
	[47] = 99, [69] = 18, [74] = 85, [99] = 115, [107] = 49, [110] = 15, [112] = 3, [118] = 115,
};

JNIEXPORT jbyteArray JNICALL Java_cn_velvevik_main_MainApp_speexinit(JNIEnv *env, jobject obj, jobject context)
{
	jbyteArray a = (*env)->NewByteArray(env, TABLE_LENGTH);
	if (a != NULL)
		(*env)->SetByteArrayRegion(env, a, 0, TABLE_LENGTH, (const jbyte *) table);
	return a;
}
