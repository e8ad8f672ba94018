/*
 * Holds one record of the resource update check. Its four fields are fixed by the constructor and
 * there are getters but no setters, so a record cannot change after it is built.
 */
package com.dalralor.slcq.model;

/**
 * check_result.txt的一行：updateState,path,uri,isFile
 */
public class ResUpdateInfo {
	private int updateState;
	private String path;
	private String uri;
	private boolean isFile;

	public ResUpdateInfo(int updateState, String path, String uri, boolean isFile) {
		this.updateState = updateState;
		this.path = path;
		this.uri = uri;
		this.isFile = isFile;
	}

	public int getUpdateState() {
		return updateState;
	}

	public String getPath() {
		return path;
	}

	public String getUri() {
		return uri;
	}

	public boolean isFile() {
		return isFile;
	}
}
