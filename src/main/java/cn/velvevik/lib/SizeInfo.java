/*
 * Plain holder of three long fields: offset, length and position.
 */
package cn.velvevik.lib;

public class SizeInfo {
	public long offset;
	public long length;
	public long position;
	
	public SizeInfo() {
	}
}
