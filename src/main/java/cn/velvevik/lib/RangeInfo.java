package cn.velvevik.lib;

public class RangeInfo {
	public long rangeStart;
	public long rangeEnd;
	
	public RangeInfo() {
	}
}
