/*
 * Integer result codes: zero for success and 100 for an unreachable network.
 */
package com.zenvitec.palu;

public class ErrorCodes
{
	// Error Codes
	public static final int RESULT_OK = 0;
	public static final int NETWORK_UNREACHABLE = 100;
}
