package cn.velvevik.lib;

/**
 * Plain holder of a long offset and a long length.
 */
public class LongRange
{
	public long offset;
	public long length;
}
