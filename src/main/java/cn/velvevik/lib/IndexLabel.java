/*
 * Plain public pair of a label string and an int position.
 */
package cn.velvevik.lib;

public class IndexLabel
{
	public String label;
	public int position;	
}
