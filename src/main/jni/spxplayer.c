/* Speex (in Ogg) to 16-bit PCM for cn.velvevik.lib.SpxPlayer. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <ogg/ogg.h>
#include <speex/speex.h>
#include <speex/speex_header.h>
#include <speex/speex_stereo.h>
#include <speex/speex_callbacks.h>

static int spx_rate = 0;
static int spx_channels = 1;

/* Decodes spx[start..start+length); the result holds every decoded frame, native byte order. */
JNIEXPORT jbyteArray JNICALL Java_cn_velvevik_lib_SpxPlayer_func6(JNIEnv *env, jobject obj, jbyteArray spx, jint start, jint length, jint loop)
{
	ogg_sync_state oy;
	ogg_stream_state os;
	ogg_page og;
	ogg_packet op;
	SpeexBits bits;
	SpeexStereoState *stereo = NULL;
	SpeexCallback callback;
	void *dec = NULL;
	spx_int16_t out[2 * 2048];
	short *pcm = NULL;
	size_t used = 0, cap = 0;
	int stream_init = 0, packets = 0, extra = 0, frame_size = 0, nframes = 1, channels = 1, done = 0, ok = 1;
	char *data;
	jbyteArray result = NULL;

	if (spx == NULL || start < 0 || length <= 0 || start > (*env)->GetArrayLength(env, spx) - length)
		return NULL;
	ogg_sync_init(&oy);
	data = ogg_sync_buffer(&oy, length);
	(*env)->GetByteArrayRegion(env, spx, start, length, (jbyte *) data);
	ogg_sync_wrote(&oy, length);
	speex_bits_init(&bits);

	while (!done && ok && ogg_sync_pageout(&oy, &og) == 1) {
		if (!stream_init) {
			ogg_stream_init(&os, ogg_page_serialno(&og));
			stream_init = 1;
		}
		if (ogg_stream_pagein(&os, &og) != 0)
			continue;
		while (!done && ok && ogg_stream_packetout(&os, &op) == 1) {
			if (packets == 0) {
				SpeexHeader *header = speex_packet_to_header((char *) op.packet, op.bytes);
				int enh = 1;
				if (header == NULL || header->mode < 0 || header->mode >= SPEEX_NB_MODES) {
					if (header)
						speex_header_free(header);
					ok = 0;
					break;
				}
				dec = speex_decoder_init(speex_lib_get_mode(header->mode));
				speex_decoder_ctl(dec, SPEEX_GET_FRAME_SIZE, &frame_size);
				speex_decoder_ctl(dec, SPEEX_SET_ENH, &enh);
				speex_decoder_ctl(dec, SPEEX_SET_SAMPLING_RATE, &header->rate);
				spx_rate = header->rate;
				channels = header->nb_channels == 1 ? 1 : 2;
				if (channels == 2) {
					stereo = speex_stereo_state_init();
					callback.callback_id = SPEEX_INBAND_STEREO;
					callback.func = speex_std_stereo_request_handler;
					callback.data = stereo;
					speex_decoder_ctl(dec, SPEEX_SET_HANDLER, &callback);
				}
				spx_channels = channels;
				nframes = header->frames_per_packet > 0 ? header->frames_per_packet : 1;
				extra = header->extra_headers;
				speex_header_free(header);
				if (frame_size <= 0 || frame_size > 2048) {
					ok = 0;
					break;
				}
			} else if (packets >= 2 + extra) {
				int j;
				speex_bits_read_from(&bits, (char *) op.packet, op.bytes);
				for (j = 0; j < nframes; j++) {
					int ret = speex_decode_int(dec, &bits, out);
					size_t n = (size_t) frame_size * channels;
					if (ret == -1 || ret == -2 || speex_bits_remaining(&bits) < 0) {
						done = ret == -1;
						break;
					}
					if (channels == 2)
						speex_decode_stereo_int(out, frame_size, stereo);
					if (used + n > cap) {
						short *p;
						cap = cap ? cap * 2 : 16384;
						while (cap < used + n)
							cap *= 2;
						p = realloc(pcm, cap * sizeof(short));
						if (p == NULL) {
							ok = 0;
							break;
						}
						pcm = p;
					}
					memcpy(pcm + used, out, n * sizeof(short));
					used += n;
				}
			}
			packets++;
		}
	}

	if (ok && used > 0) {
		result = (*env)->NewByteArray(env, used * sizeof(short));
		if (result != NULL)
			(*env)->SetByteArrayRegion(env, result, 0, used * sizeof(short), (jbyte *) pcm);
	}
	free(pcm);
	if (dec)
		speex_decoder_destroy(dec);
	if (stereo)
		speex_stereo_state_destroy(stereo);
	speex_bits_destroy(&bits);
	if (stream_init)
		ogg_stream_clear(&os);
	ogg_sync_clear(&oy);
	return result;
}

JNIEXPORT jint JNICALL Java_cn_velvevik_lib_SpxPlayer_func7(JNIEnv *env, jobject obj)
{
	return spx_rate;
}

JNIEXPORT jint JNICALL Java_cn_velvevik_lib_SpxPlayer_func8(JNIEnv *env, jobject obj)
{
	return spx_channels;
}
