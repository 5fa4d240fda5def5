package cn.velvevik.lib;

import com.github.houbb.opencc4j.util.ZhConverterUtil;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

/**
 * Converts Chinese text to Traditional script (SimplifiedConverter is the other direction). The
 * third argument gives Taiwan-standard Traditional, the variant of BIG5 dictionaries.
 */
public class TraditionalConverter {

	public static String convert(String s, boolean b1, boolean variant) {
		if (s == null || s.length() == 0)
			return s;
		return variant ? ZhTwConverterUtil.toTraditional(s) : ZhConverterUtil.toTraditional(s);
	}
}
