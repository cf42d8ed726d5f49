/*
 * Builds list queries for "attributes" or "element" rows on the storage server and one calendar
 * delete. whereKey, whereKey2, logKey and setLimit only store filter values; getFirstObject and
 * findObjects turn them into request parameters, split the text answer into lines and parse each
 * non-empty line into a PBObject with that class's parser. Every request records its HTTP status,
 * which getResponseCode returns.
 */
package com.zenvitec.palu.passbase;

import android.util.Log;

import com.zenvitec.palu.util.HttpResult;
import com.zenvitec.palu.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PBQuery {
	
	public int limit() { 
		return _limit; 
	}
	
	public void setLimit(int val) { 
		_limit = val; 
	}
	
	/**
	 * Starts the limit at 0 while the constructor uses -1; findObjects treats both as no limit,
	 * since only a positive limit adds offset and amount.
	 */
	public static PBQuery queryWithClassName(String cname) {
		
		PBQuery q = new PBQuery();
		q._limit = 0;
		q._className = cname;
		return q;
	}
	
	
	/**
	 * Only referrerId is kept, and only getFirstObject sends it; other keys are logged and
	 * ignored.
	 */
	public void logKey(String key, String val) {
		if (key.equals("referrerId")) { //$NON-NLS-1$
			this._qs_referrer = val;
		}
		else {
			Log.i("Palu", String.format(Locale.US, "unknown log key:%s", key)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	// only for "root" or "date"
	public void whereKey(String key, Object val) {
		// val must be a String or this throws ClassCastException; other keys are logged and
		// ignored.
		if (key.equals("root")) { //$NON-NLS-1$
			this._qs_root = (String) val;
		}
		else if (key.equals("date")) { //$NON-NLS-1$
			this._qs_date = (String) val;
		}
		else {
			Log.i("Palu", String.format(Locale.US, "unknown query key:%s", key)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	/**
	 * Writes the same date filter as whereKey("date").
	 */
	public void whereKey2(String key, String val) {
		if (key.equals("date")) { //$NON-NLS-1$
			this._qs_date = val;
		}
		else {
			Log.i("Palu", String.format(Locale.US, "unknown query2 key:%s", key)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	
	// return object
	public PBObject getFirstObject() {
		
		PBObject pbObject = null;
		
		String param = null;
		// Each piece ends in "&" so resultType can follow directly: root r1 and date d give
		// /elements/list?root=r1&dateValue=d&resultType=text. Values are not URL-encoded.
		if (this._qs_root != null) {
			param = String.format(Locale.US, "root=%s&", this._qs_root); //$NON-NLS-1$
		}
		else {
			param = ""; //$NON-NLS-1$
		}
		
		if (this._qs_date != null) {
			param += String.format(Locale.US, "dateValue=%s&", this._qs_date); //$NON-NLS-1$
		}
		// the referrer is only sent for "attributes"
		String referrerParam = "";
		if (this._qs_referrer != null) {
			referrerParam = String.format(Locale.US, "referrerId=%s&", this._qs_referrer); //$NON-NLS-1$
		}
		
		String res_body = null;
		HttpResult result;
		
		if (this._className.equals("attributes")) { //$NON-NLS-1$
			result = HttpUtil.getRequest(PBObject.PBServerPath, String.format(Locale.US, "/attributes/list?%s%s%sresultType=text", param, referrerParam , "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this._resCode = result.getResponseCode();
			
			// Every non-empty line is parsed but only the first object is returned; no lines or a
			// non-OK status give null.
			if (result.getResponseCode() == HttpResult.RES_OK) {
    			res_body = result.getBody();
    			String [] els = res_body.split("\n"); //$NON-NLS-1$
    			ArrayList<PBObject> _dbobjects = new ArrayList<PBObject>();
    			for (String el :els) {
    				if ((el != null) && (! el.equals(""))) { //$NON-NLS-1$
    					PBObject rec = PBObject.objectWithClassName(this._className);
    					rec._setAttributesObjectData(rec.record, el);
		    			_dbobjects.add(rec);
    				}
    			}
    			if (_dbobjects.size() == 0) {
    				return null;
    			}
   				PBObject targetObject = _dbobjects.get(0);
    			return targetObject;
			}
    		return pbObject;
		}
		else if (this._className.equals("element")) { //$NON-NLS-1$
			// The element list takes no referrer, and neither branch of this method sends the
			// limit.
			result = HttpUtil.getRequest(PBObject.PBServerPath, String.format(Locale.US, "/elements/list?%s%sresultType=text", param, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this._resCode = result.getResponseCode();
			
			if (result.getResponseCode() == HttpResult.RES_OK) {
    			res_body = result.getBody();
    			String [] els = res_body.split("\n"); //$NON-NLS-1$
    			ArrayList<PBObject> _dbobjects = new ArrayList<PBObject>();
    			for (String el :els) {
    				if ((el != null) && (! el.equals(""))) { //$NON-NLS-1$
    					PBObject rec = PBObject.objectWithClassName(this._className);
    					rec._setObjectData(rec.record, el);
		    			_dbobjects.add(rec);
    				}
    			}
    			if (_dbobjects.size() == 0) {
    				return null;
    			}
    			PBObject targetObject = _dbobjects.get(0);
    			return targetObject;
			}

			return pbObject;
		}
		else {
			Log.i("Palu", "unknown class"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
			
	}
	
	
	// return objects
	public ArrayList<PBObject> findObjects() {

		// Names and values alternate; with root r1 and limit 5 this gives root=r1, offset=0,
		// amount=5, resultType=text.
		List<String> paramsList = new ArrayList<String>();

		if (this._qs_root != null) {
		    paramsList.add("root"); //$NON-NLS-1$
		    paramsList.add(this._qs_root);
		}
		if (this._qs_date != null) {
		    paramsList.add("dateValue"); //$NON-NLS-1$
		    paramsList.add(this._qs_date);
		}
		if (this._limit > 0) {
		    paramsList.add("offset"); //$NON-NLS-1$
		    paramsList.add("0"); //$NON-NLS-1$
		    paramsList.add("amount"); //$NON-NLS-1$
		    paramsList.add(String.valueOf(_limit));
		}
	    paramsList.add("resultType"); //$NON-NLS-1$
	    paramsList.add("text"); //$NON-NLS-1$
		
		String res_body;
		ArrayList<PBObject> _dbobjects = null;
		HttpResult result;

	    String[] params = paramsList.toArray(new String[paramsList.size()]);

		if (this._className.equals("attributes")) { //$NON-NLS-1$
			result = HttpUtil.getRequest(PBObject.PBServerPath, "/attributes/list", params); //$NON-NLS-1$
			this._resCode = result.getResponseCode();
			
			if (result.getResponseCode() == HttpResult.RES_OK) {
    			// Both the OK status and the body check must pass to get a list; otherwise the
    			// result is null, while an OK answer with no lines gives an empty list.
    			if (result.checkResponseError() == true) {
        			res_body = result.getBody();
        			_dbobjects = new ArrayList<PBObject>();
        			String [] els = res_body.split("\n"); //$NON-NLS-1$
        			for (String el :els) {
        				if ((el != null) && (! el.equals(""))) { //$NON-NLS-1$
        					PBObject rec = PBObject.objectWithClassName(this._className);
        					rec._setAttributesObjectData(rec.record, el);
        					_dbobjects.add(rec);
        				}
        			}
    			}
			}

		}
		else if (this._className.equals("element")) { //$NON-NLS-1$
			result = HttpUtil.getRequest(PBObject.PBServerPath, "/elements/list", params); //$NON-NLS-1$
			this._resCode = result.getResponseCode();
	 		
			if (result.getResponseCode() == HttpResult.RES_OK) {
	            if (result.checkResponseError() == true) {
        			_dbobjects = new ArrayList<PBObject>();
        			res_body = result.getBody();
        			String [] els = res_body.split("\n"); //$NON-NLS-1$
        			for (String el :els) {
        				if ((el != null) && (! el.equals(""))) { //$NON-NLS-1$
        					PBObject rec = PBObject.objectWithClassName(this._className);
        					rec._setObjectData(rec.record, el);
        					_dbobjects.add(rec);
        				}
        			}
	            }
	 	   	}
		}
		else {
			// An unknown class sends nothing and returns null, leaving the status from any earlier
			// request.
			Log.i("Palu", "unknown class"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return _dbobjects;
	}
	
	
	// classname calendar only
	public boolean deleteCalendar() {
		final String path;
		
		String root_param = null;
		// A missing root is only logged; the request below still posts the root field with a null
		// value.
		if (this._qs_root != null) {
			root_param = String.format(Locale.US, "root=%s", this._qs_root); //$NON-NLS-1$
		}
		else {
			Log.i("Palu", "[PBQuery] no root Id"); //$NON-NLS-1$ //$NON-NLS-2$
			root_param = "";
		}
		
		// Any class other than "calendar" is refused before a request is made.
		if (! this._className.equals("calendar")) { //$NON-NLS-1$
			Log.i("Palu", "[PBQuery] unknown class"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
		
		HttpResult result;
		
		path = String.format(Locale.US, "/objects/deletecalendar?%s", root_param); //$NON-NLS-1$
		try {
	        // Only an OK status counts; an exception prints and returns false without updating the
	        // status.
	        result = HttpUtil.postRequest(PBObject.PBServerPath, "/objects/deletecalendar", "root", this._qs_root);
            this._resCode = result.getResponseCode();
            return result.getResponseCode() == HttpResult.RES_OK; 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
		
	
	/**
	 * Filter values stay null until set, and a null filter is left out of the request.
	 */
	public String _qs_date;
	String _qs_referrer, _qs_root;
	String _className;
	String _result;
	int _limit;
	/**
	 * Holds the status of the last request, -1 before any.
	 */
	int _resCode;
	
	public PBQuery() {
		super();
		_qs_date = _qs_referrer = _qs_root = null;
		_limit = -1;
		_resCode = -1;
	}
	 
	public int getResponseCode() {
        return _resCode;
    }
}
