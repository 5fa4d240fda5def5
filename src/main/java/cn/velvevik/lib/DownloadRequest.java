/*
 * Describes one download task passed to DownloadService.addTask. The constructor leaves every
 * field unset except files, which starts as an empty list ready for add.
 */
package cn.velvevik.lib;

import java.util.ArrayList;
import java.util.List;

public class DownloadRequest {
	public String title;
	public String encoding;
	public long size;
	public int type;
	public String entries;
	public String language;
	public String description;
	public List<String> files;

	public DownloadRequest() {
		title = null;
		encoding = null;
		size = 0L;
		type = 0;
		entries = null;
		language = null;
		description = null;
		files = new ArrayList<String>();
	}
}
