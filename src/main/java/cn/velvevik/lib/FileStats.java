package cn.velvevik.lib;

/**
 * One key block's entry of the key block info: its key count, where its first and last keys lie
 * in the info data, and its compressed and decompressed sizes.
 */
public class FileStats {
	int firstKeyLength;
	int lastKeyPos;
	int firstKeyPos;
	long keyCount;
	int lastKeyLength;
	long compressedSize;
	long decompressedSize;
	
	public FileStats() {
	}
}
