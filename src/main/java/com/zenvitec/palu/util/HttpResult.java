/*
 * Holds the outcome of one HTTP exchange: status code, version, error code and message, an
 * optional result object and the raw body. A new instance starts in the success state with the
 * continue flag set. setError clears that flag and records the failure, getResultMap packs the
 * fields into a map, and checkResponseError judges the body by whether it starts with '<'.
 */
package com.zenvitec.palu.util;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP(WEB)アクセスをしたときの結果格納用クラス
 * 
 * 
 */
public class HttpResult {
	/**
	 * HTTP status numbers, kept apart from the string error codes below. For example,
	 * RES_FORBIDDEN is the int 403 while CODE_FORBIDDEN is the string "403".
	 */
	public final static int RES_OK = 200;
	public final static int RES_BAD_REQUEST = 400;
	public final static int RES_NOT_FOUND = 404;
	public final static int RES_INTERNAL_SERVER = 500;
	public final static int RES_FORBIDDEN = 403;
	public static final String MESS_SUCCESS = "success";

	public final static String VER_1_0 = "1.0";
	
	public final static String CODE_SUCCESS = "0";
    
	public final static String CODE_PARAM_PARSE			=	"001";
    
	public final static String CODE_PARAM_OTHER			=	"002";
    
	public final static String CODE_SESSION_OTHER			=	"003";
    
	public final static String CODE_SERVER_IS_BUSY			=	"128";
    
	public final static String CODE_SERVER_ERROR			=	"005";
	public final static String CODE_INVAL_PARAM				=	"009";
	public final static String CODE_NOT_APPLICABLE			=	"010";
	public final static String CODE_FORBIDDEN				=	"403";


	public final static String MESS_FAIL_RESULT		=	"Cannot create result";
	public final static String MESS_UNKNOWN_ERROR	=	"Unknown Error";
	public final static String MESS_INVAL_PARAM		=	"Invalid command";
	public final static String MESS_FORBIDDEN		=	"Forbidden";
	public final static String MESS_NOT_APPLICABLE	=	"Not applicable";

	/**
	 * Set to true at construction and cleared only by setError; isContinue reports it.
	 */
	private boolean m_continue;

	// ステータスコード
	public int m_responseCode = RES_OK;
	// バージョン
	private String m_version = VER_1_0;
	// エラーコード
	private String m_errorCode = CODE_SUCCESS;
	// エラーメッセージ
	public String m_errorMessage = MESS_SUCCESS;
	// 結果
	private Object m_resultObject = null;
	// HTTPresultのbody
	public String m_body = null;
	
	/**
	 * Assigns the same defaults as the field initializers.
	 */
	public HttpResult(){
		m_continue = true;
		m_responseCode = RES_OK;
		m_version = VER_1_0;
		m_errorCode = CODE_SUCCESS;
		m_errorMessage = MESS_SUCCESS;
		m_resultObject = null;
		m_body = null;
	}
	
	/**
	 * エラーと判定したとき
	 */
	public void setError(int responseCode, String code, String message ) {
		// Leaves m_resultObject and m_body as they were. m_version is not changed by any shown
		// method.
		m_continue = false;
		m_responseCode = responseCode;
		m_errorCode = code;
		m_errorMessage = message;
	}
	
	/**
	 * 結果オブジェクトを登録します
	 * @param obj 結果オブジェクト
	 */
	public void setResultObject(Object obj) {
		m_resultObject = obj;
	}

	/**
	 * 結果Mapを生成します
	 * 
	 * @return 結果のMAP
	 */
	public Map<String, Object> getResultMap() {
		// Builds a new HashMap on every call, with responseCode boxed as an Integer. The "result"
		// key is present only when a result object is set, so callers must allow for it being
		// absent.
		Map<String, Object> retMap = new HashMap<String, Object>();
		
		retMap.put("responseCode", m_responseCode);
		retMap.put("version", m_version);
		retMap.put("errorCode", m_errorCode);
		retMap.put("errorMessage", m_errorMessage);
		if(m_resultObject != null) {
			retMap.put("result", m_resultObject);
		}
		
		return retMap;
	}

	public boolean isContinue() {
		return m_continue;
	}

	public int getResponseCode() {
		return m_responseCode;
	}

	public String getVersion() {
		return m_version;
	}

	public String getErrorCode() {
		return m_errorCode;
	}

	public String getErrorMessage() {
		return m_errorMessage;
	}

	public Object getResultObject() {
		return m_resultObject;
	}
	
	public String getBody() {
		return m_body;
	}
	
	//BODYが＜から始まらなかったらエラーとする
	public boolean checkResponseError() {

        //bodyが無い時はエラー
        if ((m_body == null) || (m_body.equals(""))) {
        	// Returns true for null or "". Example: "<html>" returns false, while " <html>" with a
        	// leading space returns true because startsWith matches exactly at index 0.
        	return true;
        }
        
        //<から始まればエラーではない
        if (m_body.startsWith("<")) {
        	return false;
        }
        
        return true;
		
	}
	
}
