/*
 * Describes one file for the storage server, either a local file given by name and path or a
 * server-side file known only by its data id. save() binds an existing local path to data,
 * getData() downloads the content by id, and getFileType() maps the name to a MIME type; PBObject
 * reads name, type and data when it uploads a file part.
 */
package com.zenvitec.palu.passbase;

import android.util.Log;

import com.zenvitec.palu.util.HttpResult;
import com.zenvitec.palu.util.HttpUtil;

import java.io.File;

public class PBFile {
	public static PBFile fileWithName(String filename, String path) {
		PBFile f = new PBFile();
		f.loaded = false;
		f.modified = false;
		f.name = filename;
		f.path = path;
		return f;
	}

	public static PBFile initWithId(String dataId) {
		PBFile f = new PBFile();
		f.loaded = false;
		f.modified = false;
		f.dataId = dataId;
		return f;
	}


	/**
	 * Matching is exact and case-sensitive: "photo.jpg" gives image/jpeg, while "photo.JPG" or
	 * "notes" is logged and gives null. A file made by initWithId has no name, so this throws
	 * NullPointerException.
	 */
	protected String  getFileType() {
    
    	String filename = this.name;
        String extension = PBFile.getPathExtension(filename);
        if (extension.equals("png")) { //$NON-NLS-1$
            return "image/png"; //$NON-NLS-1$
		}
        if (extension.equals("jpg")) { //$NON-NLS-1$
            return "image/jpeg"; //$NON-NLS-1$
		}
		if (extension.equals("txt")) { //$NON-NLS-1$
            return "application/octet-stream"; //$NON-NLS-1$
		}
		Log.i("Palu", "unknown file type : " + filename); //$NON-NLS-1$ //$NON-NLS-2$
		return null;
	}


	/**
	 * Returns everything after the last dot, so "a.tar.gz" gives "gz", and "" for a name with no
	 * dot.
	 */
	private static String getPathExtension(String filename) {

		int dot = filename.lastIndexOf('.');
		return dot < 0 ? "" : filename.substring(dot + 1);	// everything after the last dot
	}

	/**
	 * A missing file leaves data as it was; the result is true either way.
	 */
	public boolean save() {

		File file = new File(path);
		if (file.exists()) {
			this.data = file;
		}
		return true;
	}

	public boolean exists() {
		File file = new File(path);
		return file.exists();
	}

	/**
	 * An exception is printed and a non-OK status is ignored; either way whatever data held
	 * before, possibly null, is returned.
	 */
	public File getData()
	{
		File tempFile;
	    try {
	    	HttpResult res_file = HttpUtil.getRequestForFile(PBObject.PBServerPath, "/files/content", 
	                             "ObjectId", this.dataId);
	        
	        if (res_file.getResponseCode() == HttpResult.RES_OK) {
	            tempFile = (File) res_file.getResultObject();
	            this.data = tempFile;
	        }
	    } catch(Exception e){
	    	e.printStackTrace();
	    } 
		return this.data;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getDataId() {
		return dataId;
	}

	public int getErrorCode() {
		return errorCode;
	}

    public boolean loaded, modified;

    protected File data;
	protected String name, path, dataId;
	protected int errorCode;

}
