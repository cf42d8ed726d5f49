/*
 * Lets a task expose an integer progress state that callers set and read.
 */
package com.zenvitec.palu.util;

public interface TaskWithProgress {
	public void setProgressState( int state );
	public int getProgressState();
}
