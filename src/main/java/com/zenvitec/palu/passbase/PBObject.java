/*
 * Keeps one server row of class "attributes" or "element" as a key-value map with loaded and
 * modified flags, and moves it to and from the storage server at PBServerPath. setObject and
 * removeObjectForKey mark the map modified; save() then posts it, attributes as plain name-value
 * parameters through HttpUtil and elements as a multipart form with field parts plus file parts
 * for image, background and data, and saved() clears the flag and keeps a new objectId. refresh()
 * loads an element by objectId, delete() posts its objectId, and the two comma-separated text
 * parsers also turn PBQuery's list lines into objects.
 */
package com.zenvitec.palu.passbase;

import android.util.Log;

import com.zenvitec.palu.util.HttpResult;
import com.zenvitec.palu.util.HttpUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PBObject {

    // The server's base URL; a run points it elsewhere with the system property palu.server.
    public static String PBServerPath = System.getProperty("palu.server", "https://storage-server.example/storage");
    
	/**
	 * Column values by key; only the factory methods create the map, so an object from the public
	 * constructor throws NullPointerException on any get or set.
	 */
	Map<Object, Object> record;
	String _className;

	/**
	 * loaded is set by the parsers; modified gates save, which skips the request while it is
	 * false.
	 */
	boolean loaded, modified;

	public PBObject() {
		super();
		loaded = modified = false;
	}

	/**
	 * Null until a save creates the row or a load or parse fills it.
	 */
	public String objectId() {
		return (String)this.objectForKey("objectId"); //$NON-NLS-1$
	}

	public Date createdAt() {
		return (Date)this.objectForKey("createdAt"); //$NON-NLS-1$
	}

	public Date updateAt() {
		return (Date)this.objectForKey("updatedAt"); //$NON-NLS-1$
	}

	/**
	 * The class name picks the paths and field layout in save, refresh and delete; only
	 * "attributes" and "element" are handled, anything else logs and fails.
	 */
	public static PBObject objectWithClassName(String cname) {
		PBObject obj = new PBObject();
		obj._className = cname;
		obj.loaded = obj.modified = false;
		obj.record = new HashMap<Object, Object>();
		return obj;
	}

	/**
	 * Starts unmodified, so save sends nothing until a value is set; once it does, the present
	 * objectId makes it a modify rather than a create.
	 */
	public static PBObject objectWithoutDataWithClassName(String cname, String oid) {
		PBObject obj = new PBObject();
		obj._className = cname;
		obj.loaded = obj.modified = false;
		obj.record = new HashMap<Object, Object>();
		obj.record.put("objectId", oid); //$NON-NLS-1$
		return obj;
	}

	public Object objectForKey(String key) {
		return record.get(key);
	}

	/**
	 * A null value is stored as an empty string; putting an existing key replaces its value, and
	 * either way the object becomes modified, even if the value is unchanged.
	 */
	public void setObject(Object anObject, String key)
	{
		if( anObject == null ) {
			anObject = "";
		}

		record.put(key, anObject); // add or setter
		this.modified = true;
	}

	/**
	 * Marks the object modified even when the key was absent.
	 */
	public void removeObjectForKey(String key) {
		record.remove(key);
		this.modified = true;
	}

	/**
	 * Returns true without any request while unmodified. A null objectId means create, otherwise
	 * modify. Only an OK answer that passes the error-page check counts as saved; URL, protocol
	 * and IO failures, and a non-OK or failing attributes request, print the error and return
	 * false with modified still true.
	 */
	public boolean save() {

		if (! this.modified) {
			return true;
		}

		String oid = (String) record.get("objectId"); //$NON-NLS-1$

		try {
			List<MultiPartFile> attachments = new ArrayList<MultiPartFile>();
			Map<String,String> headers = new HashMap<String,String>();
            HttpURLConnection ac = null;

			if (this._className.equals("attributes")) { //$NON-NLS-1$

	            // For example a new attributes row goes to /attributes/create with
	            // resultType=text, while one with objectId 42 goes to /attributes/modify with
	            // ObjectId=42.
	            String r_path = oid != null ? "/attributes/modify" : "/attributes/create"; //$NON-NLS-1$ //$NON-NLS-2$

	            List<String> paramList = new ArrayList<String>();
	            if ( oid != null ) {
	                paramList.add("ObjectId"); //$NON-NLS-1$
	                paramList.add(oid);
	            }
	            else {
	                paramList.add("resultType"); //$NON-NLS-1$
	                paramList.add("text"); //$NON-NLS-1$
	            }
	            // params alternates names and values, so each pair must be added together; a key
	            // missing from the map adds a null value.
	            paramList.add("userID"); //$NON-NLS-1$
	            paramList.add((String)this.objectForKey("userID")); //$NON-NLS-1$
	            paramList.add("permissionKey"); //$NON-NLS-1$
	            paramList.add((String)this.objectForKey("permissionKey")); //$NON-NLS-1$
	            paramList.add("root"); //$NON-NLS-1$
	            paramList.add((String)this.objectForKey("root")); //$NON-NLS-1$
	            paramList.add("title"); //$NON-NLS-1$
	            paramList.add((String)this.objectForKey("title")); //$NON-NLS-1$
	            String[] params = paramList.toArray(new String[paramList.size()]);
	            
	            try {
                    HttpResult res_file = HttpUtil.postRequestPlain(PBObject.PBServerPath, r_path, params);
                    if (res_file.getResponseCode() == HttpResult.RES_OK) {
                        return this.saved(oid, res_file.getBody());
                    }
                }
	            catch (Exception e) {
                    e.printStackTrace();
                }
	            return false;
	        }

			if (this._className.equals("element")) { //$NON-NLS-1$

	            String path;
                if (oid != null) {
                    // Elements build the full URL themselves because they open an
                    // HttpURLConnection directly instead of going through HttpUtil.
                    path = String.format(Locale.US, "%s/objects/modifyef", PBServerPath); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    path = String.format(Locale.US, "%s/objects/createef", PBServerPath); //$NON-NLS-1$ //$NON-NLS-2$
                }

	        	ac = (HttpURLConnection)new URL(path).openConnection();
	        	if ( oid != null ) {
		            headers.put("ObjectId", oid); //$NON-NLS-1$
	        	}
	            // These entries become plain form fields, not HTTP headers; sendMultipart writes
	            // each as its own part.
	            headers.put("resultType", "text"); //$NON-NLS-1$ //$NON-NLS-2$
	            headers.put("userID", (String)this.objectForKey("userID")); //$NON-NLS-1$ //$NON-NLS-2$
	            headers.put("root", (String)this.objectForKey("root")); //$NON-NLS-1$ //$NON-NLS-2$
            	// The value kept under "date" is sent as the field dateValue.
            	headers.put("dateValue", (String)this.objectForKey("date")); //$NON-NLS-1$ //$NON-NLS-2$

	            String valueId = (String)this.objectForKey("valueId"); //$NON-NLS-1$
		        // A missing valueId is sent as an empty field instead of the text "null".
		        if (valueId == null) {
		        	valueId = "";
		        }
		        headers.put("valueId", valueId); //$NON-NLS-1$

		        PBFile p_image = (PBFile)this.objectForKey("image"); //$NON-NLS-1$
		        // With a file, its title, MIME type and content part go out; without one the id
		        // field -1 is sent, the same marker _setObjectData reads back as no file.
		        if (p_image != null) {
		            headers.put("Image_title", p_image.getName()); //$NON-NLS-1$
		            headers.put("Image_mimetype", p_image.getFileType()); //$NON-NLS-1$
                    MultiPartFile attach = new MultiPartFile();
                    attach.contentType = p_image.getFileType();
                    // The part reads the PBFile's data field, which only save() or getData() on
                    // that PBFile sets; if it is still null, opening the file fails and this save
                    // returns false.
                    attach.data = p_image.data;
                    attach.key = "Image_file";
                    attach.name = "image";
                    attachments.add(attach);
		        }
		        else {
                    headers.put("imageId","-1"); //$NON-NLS-1$ //$NON-NLS-2$
		        }

    	        PBFile p_background = (PBFile)this.objectForKey("background"); //$NON-NLS-1$
    	        if (p_background != null) {
    	            headers.put("Background_title", p_background.getName()); //$NON-NLS-1$
    	            headers.put("Background_mimetype", p_background.getFileType()); //$NON-NLS-1$
                    MultiPartFile attach = new MultiPartFile();
                    attach.contentType = p_background.getFileType();
                    attach.data = p_background.data;
                    attach.key = "Background_file";
                    attach.name = "background";
                    attachments.add(attach);
    	        }
	            else {
	            	headers.put("backgroundId", "-1"); //$NON-NLS-1$ //$NON-NLS-2$
	            }


    	        PBFile p_data = (PBFile)this.objectForKey("data"); //$NON-NLS-1$
    	        if (p_data != null) {
                    headers.put("Data_title", p_data.getName()); //$NON-NLS-1$
                    headers.put("Data_mimetype", p_data.getFileType()); //$NON-NLS-1$
                    MultiPartFile attach = new MultiPartFile();
                    attach.contentType = p_data.getFileType();
                    attach.data = p_data.data;
                    attach.key = "Data_file";
                    // The data part is always named data.txt, whatever the file's own name; that
                    // name goes separately in Data_title.
                    attach.name = "data.txt";
                    attachments.add(attach);
	            }
	            else {
	            	headers.put("dataId", "-1"); //$NON-NLS-1$ //$NON-NLS-2$
	            }
			}
			else {
				Log.i("Palu", "unknown class : " + this._className); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}

			{
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String >data : headers.entrySet()) {
					sb.append(data.getKey()+": "+data.getValue()+"\n"); //$NON-NLS-1$ //$NON-NLS-2$
				}			    
			}

			// The connection has not been used before this call, so sendMultipart can still set
			// method, timeouts and content type; reading the input stream afterwards waits for the
			// server's answer.
			sendMultipart(ac, attachments.toArray(new MultiPartFile[attachments.size()]), headers);

	        // Each line gets a newline back, so the body handed to saved() ends in one; saved()
	        // trims before using it.
	        BufferedReader in = new BufferedReader(new InputStreamReader(ac.getInputStream(), "UTF-8")); //$NON-NLS-1$
	        String line ;
	        StringBuilder res_body = new StringBuilder();
	        while ((line = in.readLine()) != null) {
	        	res_body.append(line + "\n");
	        }

	        in.close();
	        ac.disconnect();
	        return this.saved(oid, res_body.toString());

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}


	/**
	 * After a successful save the object is no longer modified, and a created row keeps the
	 * objectId that the server's text answer starts with, so the next save modifies that row.
	 */
	private boolean saved(String oid, String res_body) {
		if (!PBController.checkResponseError(res_body)) {
			return false;
		}
		if (oid == null && res_body != null && res_body.trim().length() > 0) {
			// For example the body "42,alpha\n" stores objectId "42".
			record.put("objectId", res_body.split(",")[0].trim()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		this.modified = false;
		return true;
	}

	/**
	 * Returns the character count, not the bytes written: "é" writes two UTF-8 bytes and returns
	 * 1. No caller here uses the count.
	 */
	private static int write(BufferedOutputStream http_stream, String string) throws IOException {
		http_stream.write(string.getBytes("UTF-8")); //$NON-NLS-1$
		return string.length();
	}

    private static int write(BufferedOutputStream http_stream, byte[] data) throws IOException {
        http_stream.write(data);
        return data.length;
    }

	 /**
	  * One file part: key is the form field name, name the filename sent, contentType its type,
	  * and data the local file read while sending.
	  */
	 private static class MultiPartFile {
	     public String contentType;
	     public String key;
	     public String name;
	     public File data;
	 }
	 
	/**
	 * Configures ac as a POST with ten-second timeouts and a fresh boundary, then writes every map
	 * entry as a text field part, each attachment as a binary file part, and the closing boundary.
	 * It must get an unconnected connection, and it closes the output stream but leaves reading
	 * the answer and disconnecting to the caller.
	 */
	public static void sendMultipart(HttpURLConnection ac, MultiPartFile [] attachments, Map<String, String> data) throws IOException {

        // A random boundary per request makes it unlikely to appear inside field values or file
        // bytes.
        final String MULTIPART_BOUNDARY = "*****" + UUID.randomUUID().toString() + "*****"; //$NON-NLS-1$ //$NON-NLS-2$

		ac.setDoInput(true);
		ac.setDoOutput(true);
		ac.setUseCaches(false);
		ac.setRequestMethod("POST"); //$NON-NLS-1$
		ac.setReadTimeout(10000);
		ac.setConnectTimeout(10000);
		ac.setRequestProperty("Connection", "Keep-Alive"); //$NON-NLS-1$ //$NON-NLS-2$
		ac.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY); //$NON-NLS-1$ //$NON-NLS-2$

		BufferedOutputStream os = new BufferedOutputStream(ac.getOutputStream());

		// form
		StringBuilder form = new StringBuilder();
		// Fields go out in HashMap order, which is unspecified; values are written raw, so a null
		// value becomes the text "null".
		for (Map.Entry<String, String >d : data.entrySet()) {

			form.append("--" + MULTIPART_BOUNDARY + "\r\n");
			form.append("Content-Disposition: form-data; name=\"" + d.getKey() + "\"\r\n");
			form.append("\r\n");
			form.append(d.getValue());
			form.append("\r\n");
		}
		PBObject.write(os, form.toString());
        os.flush();

        if (attachments != null && attachments.length > 0) {
            for (int i = 0; i < attachments.length; i++) {
                // A failure in one attachment fails the whole request, so no part goes out with
                // partial or no content.
                try
                {
                    String key = attachments[i].key;
                    String contentType = attachments[i].contentType;
                    String name = attachments[i].name;
                    
                    File file = attachments[i].data;

                    // part headers
                    PBObject.write(os, "--" + MULTIPART_BOUNDARY + "\r\n");
                    PBObject.write(os, "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + name + "\"\r\n");
                    PBObject.write(os, "Content-Type: " + contentType + "\r\n");
                    PBObject.write(os, "Content-Transfer-Encoding: binary\r\n");
                    PBObject.write(os, "\r\n");
                    
                    {
                        InputStream in = new FileInputStream(file);
                        // The buffer is sized by available(), for a local file usually its whole
                        // length, so most files go in one read; an empty file gives a zero-length
                        // buffer, read returns 0 and no bytes are written.
                        byte[] buf = new byte[in.available()];
                        while(in.read(buf) > 0)
                        {
                            PBObject.write(os, buf);
                        }
                        in.close();
                        // part footer
                        PBObject.write(os, "\r\n");
                    }
                    
                }
                catch(Exception e) {
                    e.printStackTrace();
                    throw new IOException(e);
                }
            }
        }
        else {
            // With no attachments, one empty nameless file part is still written, so the form
            // always holds at least one file part.
            PBObject.write(os, "--" + MULTIPART_BOUNDARY + "\r\n");
            PBObject.write(os, String.format("Content-Disposition: form-data; name=\"\"; filename=\"\"%s", "\r\n"));
            PBObject.write(os, String.format("Content-Type: application/octet-stream%s", "\r\n"));
            PBObject.write(os, "\r\n");
        }
        
        

		// closing boundary
		PBObject.write(os, "--" + MULTIPART_BOUNDARY + "--\r\n"); //$NON-NLS-1$

		os.flush();

		// Closing the stream finishes the request body.
		os.close();
	}

	/**
	 * Reloads from the server; only elements can be loaded.
	 */
	public boolean refresh() {
		boolean r;
		r = _loadObject();
		return r;
	}

	//
	// Load attributes/elements object from Passbase Server.
	//
	boolean _loadObject() {

		if (this._className.equals("attributes")) { //$NON-NLS-1$
			Log.i("Palu", "*** N/A ***"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		else if (this._className.equals("element")) { //$NON-NLS-1$
		    String.format(Locale.US, "/elements/detail?ObjectID=%s&resultType=text", this.objectForKey("objectId")); //$NON-NLS-1$ //$NON-NLS-2$

		    // The objectId goes into the query string unencoded; only an OK answer is parsed, into
		    // the existing map, so keys the answer does not set stay as they were.
		    HttpResult result = HttpUtil.getRequest(PBObject.PBServerPath, String.format(Locale.US, "/elements/detail?ObjectID=%s&resultType=text", this.objectForKey("objectId"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		    if (result.getResponseCode() == HttpResult.RES_OK) {
    			String res_body = result.getBody();
    			this._setObjectData(this.record, res_body);
    			return true;
		    }
		    return false;
		}
		else {
			Log.i("Palu", "unknown class"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return false;
	}

	// fields: objectId, rootId, userId, date, valueId, imageId, backgroundId, dataId, createdAt, updatedAt
	protected void _setObjectData(Map<Object, Object> record, String res_body)
	{
		// Expects at least ten comma-separated fields in the order listed above, else it throws
		// ArrayIndexOutOfBoundsException; all values stay strings, and a value that itself holds a
		// comma shifts every later field.
		String els[] = res_body.split(","); //$NON-NLS-1$
		record.put("objectId", els[0]);		//$NON-NLS-1$
		record.put("userID", els[2]);		//$NON-NLS-1$
		record.put("root", els[1]);			//$NON-NLS-1$
		record.put("date", els[3]);			//$NON-NLS-1$
		record.put("valueId", els[4]);		//$NON-NLS-1$
		record.put("updatedAt", els[9]);	//$NON-NLS-1$
		record.put("createdAt", els[8]);	//$NON-NLS-1$

		// imgId, bgId, dataId
		String imgId = els[5];
		// Id -1 means no file, so the key is removed; any other id becomes a PBFile holding only
		// that id, whose content getData() fetches later.
		if (imgId.equals("-1")) { //$NON-NLS-1$
			record.remove("image"); //$NON-NLS-1$
		}
		else {
			record.put("image", PBFile.initWithId(imgId)); //$NON-NLS-1$
		}

		String bgId = els[6];
		if (bgId.equals("-1")) { //$NON-NLS-1$
			record.remove("background"); //$NON-NLS-1$
		}
		else {
			record.put("background", PBFile.initWithId(bgId)); //$NON-NLS-1$
		}

		String dataId = els[7];
		if (dataId.equals("-1")) { //$NON-NLS-1$
			record.remove("data"); //$NON-NLS-1$
		}
		else {
			record.put("data", PBFile.initWithId(dataId)); //$NON-NLS-1$
		}

		this.loaded = true;
	}


	// set object data from the response
	protected void _setAttributesObjectData(Map<Object, Object> record, String res_body)
	{
		// Attributes lines hold seven fields: objectId, root, userID, title, permissionKey,
		// createdAt, updatedAt; fewer throws ArrayIndexOutOfBoundsException.
		String els[] = res_body.split(","); //$NON-NLS-1$

		record.put("objectId", els[0]);			//$NON-NLS-1$
		record.put("userID", els[2]);			//$NON-NLS-1$
		record.put("root", els[1]);				//$NON-NLS-1$
		record.put("title", els[3]);			//$NON-NLS-1$
		record.put("permissionKey", els[4]);	//$NON-NLS-1$
		record.put("createdAt", els[5]);		//$NON-NLS-1$
		record.put("updatedAt", els[6]);		//$NON-NLS-1$

		this.loaded = true;
	}

	/**
	 * Without an objectId nothing is sent and false is returned. A successful delete leaves the
	 * local map and objectId unchanged.
	 */
	public boolean delete() {
		final String oid = (String) this.objectForKey("objectId"); //$NON-NLS-1$

		if (oid == null) {
			return false;
		}

		HttpResult result;
		String path;

		if (this._className.equals("attributes")) { //$NON-NLS-1$
			path = "/attributes/delete"; //$NON-NLS-1$
		}
		else if (this._className.equals("element")) { //$NON-NLS-1$
			path = "/objects/deleteef"; //$NON-NLS-1$
		}
		else {
			Log.i("Palu", "unknown class"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}

		try {
		    result = HttpUtil.postRequest(PBObject.PBServerPath, path, "ObjectId", oid); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			Log.i("Palu", "POSTRequest [" + e.toString() + "] : " + HttpUtil.concatString(PBObject.PBServerPath, path, "/")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			e.printStackTrace();
			return false;
		}

		// Only an OK status counts; the body is not checked for an error page.
		return (result.getResponseCode() == HttpResult.RES_OK); 
	}
}
