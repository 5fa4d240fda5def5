package cn.velvevik.lib;

/**
 * Plain holder of two long bounds, lower and upper.
 */
public class LongRange
{
	public long lower;
	public long upper;
}
