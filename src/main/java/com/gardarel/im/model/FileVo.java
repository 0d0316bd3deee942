/*
 * Describes one file on disk for listing and sorting. Its type and size are computed from the path
 * on every call, not kept in fields.
 */
package com.gardarel.im.model;

import com.gardarel.im.util.FileSizeUtil;
import com.gardarel.im.util.FileType;

import java.io.Serializable;
import java.util.Comparator;

public class FileVo implements Serializable, Comparator<FileVo>   {
	private static final long serialVersionUID = 1L;
	private Integer imgFileId;

    private String name;// 名称
    private String path;// 路径
    private String parent;// 上级路径
    private Integer imgRightId;

    /**
     * Tests audio first, then video, then image, and falls back to "file"; a path that matches
     * more than one test gets the earliest match.
     */
    public String getType() {
        return (FileType.isAudioFileType(path) ? "audio" : (FileType.isVideoFileType(path) ? "video" : (FileType.isImageFileType(path)? "image" : "file")));
    }


    /**
     * Reads the size from the file each time it is called, so the value follows changes on disk.
     */
    public long getSize() {
        // 字节数
        return FileSizeUtil.getFileSizeLong(path);
    }

	public Integer getImgFileId() {
		return imgFileId;
	}

	public void setImgFileId(Integer imgFileId) {
		this.imgFileId = imgFileId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public Integer getImgRightId() {
		return imgRightId;
	}

	public void setImgRightId(Integer imgRightId) {
		this.imgRightId = imgRightId;
	}


	/**
	 * Sorts by name alone, using String's natural order; a null name on lhs throws
	 * NullPointerException.
	 */
	@Override
	public int compare(FileVo lhs, FileVo rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}
}
