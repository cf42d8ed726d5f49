// Stand-in for the Google Mobile Ads SDK (not served here): the error an ad load reports.
package com.google.android.gms.ads;

public class LoadAdError {
	public static final int ERROR_CODE_NO_FILL = 3;
	private final int m_code;
	private final String m_message;

	public LoadAdError(int code, String message) {
		m_code = code;
		m_message = message;
	}

	public int getCode() { return m_code; }
	public String getMessage() { return m_message; }
}
