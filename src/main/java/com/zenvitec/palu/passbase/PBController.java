/*
 * Holds an application id and client key, and supplies the error-page check that PBObject.saved()
 * applies to server answers.
 */
package com.zenvitec.palu.passbase;

import android.util.Log;

import java.util.Locale;

public class PBController {

	String _applicationId, _clientKey;

	void setApplicationId(String aid, String key) {
		_applicationId = aid;
		_clientKey = key;
	}

	String getApplicationId() {
		return _applicationId;
	}

	String getClientKey() {
		return _clientKey;
	}

	/**
	 * Only a non-empty body starting with '<' fails and is logged; null and empty bodies pass.
	 */
	protected static boolean checkResponseError(String res_body) {
		if ((res_body != null) && (! res_body.equals(""))) {
			if (res_body.startsWith("<")) { //$NON-NLS-1$
				Log.i("Palu", String.format(Locale.US, "response error:\n%s", res_body)); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
		}
		return true;
	}
}
