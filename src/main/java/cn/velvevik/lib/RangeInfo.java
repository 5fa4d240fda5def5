package cn.velvevik.lib;

/**
 * Compressed and decompressed size of one key or record block.
 */
public class RangeInfo {
	public long compressedSize;
	public long decompressedSize;
	
	public RangeInfo() {
	}
}
