/*
 * Public fields mirroring one history row's keyword, id, sum and time.
 */
package cn.velvevik.lib;

public class HistoryRecord{
		public String  keyword;
		public int id;
		public int sum;
		public long time;
}
