package cn.velvevik.lib;

public class FileStats {
	int level;
	int fileCount;
	int dirCount;
	long totalBytes;
	int flags;
	long bytesRead;
	long bytesWritten;
	
	public FileStats() {
	}
}
