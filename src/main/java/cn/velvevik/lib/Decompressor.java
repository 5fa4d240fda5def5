package cn.velvevik.lib;

import org.anarres.lzo.LzoDecompressor1x_safe;
import org.anarres.lzo.lzo_uintp;

/**
 * LZO1X decompression of MDX blocks of compression type 1.
 */
public class Decompressor {

	/**
	 * outLen holds the room in out on entry and the number of bytes written on return. Returns 0
	 * on success, otherwise a negative LZO error code.
	 */
	public static int decompress(byte[] in, int inOff, int inLen, byte[] out, int outOff,
			MutableInt outLen) {
		lzo_uintp len = new lzo_uintp(outLen.intValue());
		int ret = new LzoDecompressor1x_safe().decompress(in, inOff, inLen, out, outOff, len);
		outLen.setValue(len.value);
		return ret;
	}
}
