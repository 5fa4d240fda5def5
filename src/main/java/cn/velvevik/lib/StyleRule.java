package cn.velvevik.lib;

/**
 * One rule of a dictionary's StyleSheet header: the `n` marker found in records and the texts
 * put before and after the styled run, all in the dictionary's encoding.
 */
public class StyleRule {
	public byte[] marker;
	public byte[] open;
	public byte[] close;

	public StyleRule() {
	}
}
