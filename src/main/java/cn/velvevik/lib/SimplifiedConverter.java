package cn.velvevik.lib;

import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

/**
 * Converts Chinese text to Simplified script (TraditionalConverter is the other direction). The
 * third argument takes the text as Taiwan-standard Traditional, the variant of BIG5
 * dictionaries.
 */
public class SimplifiedConverter {

	public static String convert(String s, boolean b1, boolean variant) {
		if (s == null || s.length() == 0)
			return s;
		return variant ? ZhTwConverterUtil.toSimple(s) : ZhConverterUtil.toSimple(s);
	}
}
