package cn.velvevik.lib;

import java.util.ArrayList;
import java.util.List;

public class DownloadRequest {
	public String title;
	public String description;
	public long fileId;
	public int type;
	public String tag;
	public String label;
	public String note;
	public List<String> files;

	public DownloadRequest() {
		title = null;
		description = null;
		fileId = 0L;
		type = 0;
		tag = null;
		label = null;
		note = null;
		files = new ArrayList<String>();
	}
}
