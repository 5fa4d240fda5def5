package cn.velvevik.lib;

import org.bouncycastle.crypto.digests.RIPEMD128Digest;

/**
 * RIPEMD-128 keys for the block and key-info encryption of MDX files.
 */
public class KeyDeriver {

	/**
	 * The 16-byte RIPEMD-128 digest of data.
	 */
	public static byte[] digest(byte[] data) {
		RIPEMD128Digest md = new RIPEMD128Digest();
		md.update(data, 0, data.length);
		byte[] out = new byte[md.getDigestSize()];
		md.doFinal(out, 0);
		return out;
	}

	/**
	 * The digest of data as four little-endian ints.
	 */
	public static int[] digestWords(byte[] data) {
		byte[] d = digest(data);
		int[] words = new int[4];
		for (int i = 0; i < 4; i++)
			words[i] = (d[i * 4] & 0xFF) | (d[i * 4 + 1] & 0xFF) << 8
					| (d[i * 4 + 2] & 0xFF) << 16 | (d[i * 4 + 3] & 0xFF) << 24;
		return words;
	}
}
