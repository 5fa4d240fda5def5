package cn.velvevik.lib;

import java.util.ArrayList;

/**
 * One search hit: a headword in one dictionary with the records found for it. entries holds
 * offset, length and record number (position) of each record, in the order addRange puts them.
 */
public class ResultGroup {
	public String word;
	public int dictIndex;
	// Which form of the query matched: 0 as typed, 1/2/4/5 a converted form
	public int variant;
	// Separators are ignored when compared (the dictionary's StripKey)
	public boolean stripKeys;
	public ArrayList<SizeInfo> entries = new ArrayList<SizeInfo>();

	public ResultGroup() {
	}

	/**
	 * sameIdx is the place for the record among the ones already added, or -1 to append it.
	 */
	public void addRange(long offset, long length, long recordNumber, int sameIdx) {
		SizeInfo info = new SizeInfo();
		info.offset = offset;
		info.length = length;
		info.position = recordNumber;
		if (sameIdx >= 0 && sameIdx <= entries.size())
			entries.add(sameIdx, info);
		else
			entries.add(info);
	}

	/**
	 * Orders by word ignoring case; with b.stripKeys set, separator characters are skipped as
	 * the dictionary's key comparison skips them.
	 */
	public int compare(ResultGroup a, ResultGroup b) {
		String s1 = a.word;
		String s2 = b.word;
		if (b.stripKeys) {
			s1 = strip(s1);
			s2 = strip(s2);
		}
		return s1.compareToIgnoreCase(s2);
	}

	private static String strip(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!MdxDictionary.isKeyChar(c))
				sb.append(c);
		}
		return sb.toString();
	}
}
