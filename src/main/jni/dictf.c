/* File access for cn.velvevik.lib.Dictf: the handle is a file descriptor. */
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>

/* Reads until len bytes, end of file or an error; -1 only when an error comes before any byte. */
static int read_full(int fd, void *buf, int len)
{
	int got = 0;
	while (got < len) {
		ssize_t n = read(fd, (char *) buf + got, len - got);
		if (n < 0 && errno == EINTR)
			continue;
		if (n < 0)
			return got > 0 ? got : -1;
		if (n == 0)
			break;
		got += n;
	}
	return got;
}

JNIEXPORT jint JNICALL Java_cn_velvevik_lib_Dictf_func2(JNIEnv *env, jobject obj, jstring path)
{
	const char *p;
	int fd;
	if (path == NULL)
		return -1;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return -1;
	fd = open(p, O_RDONLY);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return fd;
}

JNIEXPORT void JNICALL Java_cn_velvevik_lib_Dictf_func5(JNIEnv *env, jobject obj, jint h)
{
	if (h >= 0)
		close(h);
}

/* Absolute seek; the third argument is lseek's whence (0 = SEEK_SET). */
JNIEXPORT jlong JNICALL Java_cn_velvevik_lib_Dictf_func3(JNIEnv *env, jobject obj, jint h, jlong pos, jint whence)
{
	return lseek(h, (off_t) pos, whence);
}

/* Reads up to len bytes into buf[off..]; returns the count (0 at end of file) or -1. */
JNIEXPORT jint JNICALL Java_cn_velvevik_lib_Dictf_func4(JNIEnv *env, jobject obj, jint h, jbyteArray buf, jint off, jint len)
{
	char tmp[32768];
	int total = 0;
	while (total < len) {
		int want = len - total < (int) sizeof(tmp) ? len - total : (int) sizeof(tmp);
		int n = read_full(h, tmp, want);
		if (n < 0)
			return total > 0 ? total : -1;
		if (n == 0)
			break;
		(*env)->SetByteArrayRegion(env, buf, off + total, n, (jbyte *) tmp);
		if ((*env)->ExceptionCheck(env))
			return -1;
		total += n;
		if (n < want)
			break;
	}
	return total;
}

/*
 * Fills n big-endian values of size bytes each, taken first from b[0..blen) and then from the
 * file. Returns the number of bytes read from the file.
 */
static int read_values(JNIEnv *env, int h, jbyteArray b, jint blen, int n, int size, unsigned char **out)
{
	int total = n * size, got = 0;
	unsigned char *tmp = calloc(total > 0 ? total : 1, 1);
	*out = tmp;
	if (tmp == NULL)
		return -1;
	if (blen > total)
		blen = total;
	if (blen > 0)
		(*env)->GetByteArrayRegion(env, b, 0, blen, (jbyte *) tmp);
	if (blen < total)
		got = read_full(h, tmp + blen, total - blen);
	return got;
}

JNIEXPORT jint JNICALL Java_cn_velvevik_lib_Dictf_func10(JNIEnv *env, jobject obj, jint h, jbyteArray b, jint blen, jintArray out, jint n)
{
	unsigned char *tmp;
	jint *v;
	int i, got;
	if (n <= 0)
		return 0;
	got = read_values(env, h, b, blen, n, 4, &tmp);
	if (tmp == NULL || (*env)->ExceptionCheck(env) || (v = malloc(n * sizeof(jint))) == NULL) {
		free(tmp);
		return -1;
	}
	for (i = 0; i < n; i++) {
		const unsigned char *p = tmp + 4 * i;
		v[i] = (jint) (((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | p[3]);
	}
	(*env)->SetIntArrayRegion(env, out, 0, n, v);
	free(v);
	free(tmp);
	return got;
}

JNIEXPORT jint JNICALL Java_cn_velvevik_lib_Dictf_func9(JNIEnv *env, jobject obj, jint h, jbyteArray b, jint blen, jlongArray out, jint n)
{
	unsigned char *tmp;
	jlong *v;
	int i, j, got;
	if (n <= 0)
		return 0;
	got = read_values(env, h, b, blen, n, 8, &tmp);
	if (tmp == NULL || (*env)->ExceptionCheck(env) || (v = malloc(n * sizeof(jlong))) == NULL) {
		free(tmp);
		return -1;
	}
	for (i = 0; i < n; i++) {
		uint64_t x = 0;
		for (j = 0; j < 8; j++)
			x = (x << 8) | tmp[8 * i + j];
		v[i] = (jlong) x;
	}
	(*env)->SetLongArrayRegion(env, out, 0, n, v);
	free(v);
	free(tmp);
	return got;
}
