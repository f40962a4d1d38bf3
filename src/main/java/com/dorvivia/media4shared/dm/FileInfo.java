package com.dorvivia.media4shared.dm;

import java.io.Serializable;

/**
 * A file to download, handed to DownloadService in the extra "fileInfo". size is the byte count.
 */
public class FileInfo implements Serializable {

	private String fileId, url, fileName, tumbnail, icon, filePath, mime;
	private long size;

	public FileInfo(String fileId, String url, String fileName, String tumbnail, long size,
			String icon, String filePath, String mime) {
		this.fileId = fileId;
		this.url = url;
		this.fileName = fileName;
		this.tumbnail = tumbnail;
		this.size = size;
		this.icon = icon;
		this.filePath = filePath;
		this.mime = mime;
	}

	public String getFileId() { return fileId; }
	public String getUrl() { return url; }
	public String getFileName() { return fileName; }
	public String getTumbnail() { return tumbnail; }
	public long getSize() { return size; }
	public String getIcon() { return icon; }
	public String getFilePath() { return filePath; }
	public String getMime() { return mime; }
}
