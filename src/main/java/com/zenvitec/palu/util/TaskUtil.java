/*
 * Holds shared state (application context and current activity) and runs work on the UI thread or
 * a new background thread. The single instance is built on first use of the class. That thread is
 * recorded as the UI thread, and the Handler binds to its Looper, so first use must happen on a
 * thread with a Looper. Synchronous calls post a SyncTask and block on its latch until the UI
 * thread has run it, then return its result or rethrow its exception. The safe variants turn
 * exceptions into false or null.
 */
package com.zenvitec.palu.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class TaskUtil {
    /**
     * Set by initialize and returned by getApplicationContext; null until initialize runs.
     */
    static protected Context _applicationContext;
	public static void initialize(Context applicationContext)
	{
	    _applicationContext = applicationContext;
	}		

	static TaskUtil s_sharedInstance = new TaskUtil();
	public static TaskUtil getInstance()
	{
		return s_sharedInstance;
	}
    protected Activity    current;		// 現カレントアクティビティ
    
    public void setCurrentActivity(Activity activity) 
    {
        current = activity;
    }

    public Activity getCurrentActivity()
    {
        return current;
    }

    public static Context getApplicationContext()
    {
        return _applicationContext;
    }
    
    //-- ブロック関連 --------------------------------------------------------------------

    private Runnable _bgtask=null;
    private Thread _uiThread = Thread.currentThread();
    private Handler _handler = new Handler();
    
    private Thread _bgThread = new Thread( _bgtask );

    /**
     * Makes itself the callable after construction, because the superclass constructor call cannot
     * refer to this.
     */
    class SyncVoidTask extends SyncTask<Void> implements Callable<Void> {
    	Runnable _runnable;
    	SyncVoidTask( Runnable runnable ) {
    		super(null);
    		_target = this;
    		_runnable = runnable;
    	}
    	@Override
    	public Void call() throws Exception {
    		_runnable.run();
    		return null;
    	}
    }
    
    /**
     * Runs a Callable once and stores its result or exception; the latch is released in finally,
     * so await() returns even when the call throws.
     */
    public class SyncTask<V> implements Runnable {
        Callable<V>  _target;
        V _result;
        Exception _ex = null;
        CountDownLatch _latch = new CountDownLatch(1);

        SyncTask( Callable<V> target ) {
        	_target = target;
        }
        
		@Override
		public void run() {
			try {
				_result = _target.call();
			} catch( Exception e ) {
				_ex = e;
			} finally {
				_latch.countDown();
			}
		}
        
        /**
         * Blocks until run() has finished, then rethrows the stored exception on the caller's
         * thread or returns the result.
         */
        public V await() throws Exception {
        	_latch.await();
    		if( _ex != null ) {
    			throw _ex;
    		}
    		return _result;
        }
    }
    
    public void runOnUIThread( final Runnable runnable ) throws Exception {
    	// Runs inline on the UI thread, because posting and then waiting there would block the
    	// thread that must run the task.
    	if( Thread.currentThread() == _uiThread ) {
    		runnable.run();
    	}
    	else {
    		SyncVoidTask t = new SyncVoidTask( runnable );
            _handler.post(t);
            t.await();
    	}
    }

    public <V> V runOnUIThread( final Callable<V> callable ) throws Exception {
    	if( Thread.currentThread() == _uiThread ) {
    		return callable.call();
    	}
    	else {
            SyncTask<V> t = new SyncTask<V>( callable );
            _handler.post(t);
            return t.await();
    	}
    }
    
    public boolean safeRunOnUIThread( final Runnable runnable ) {
        try
        {
        	runOnUIThread( runnable );
        	return true;
        }
        catch( Exception ex )
        {
        	ex.printStackTrace();
        	return false;
        }
    }

    /**
     * Returns null both on failure and when the callable itself returns null.
     */
    public <V> V safeRunOnUIThread( final Callable<V> callable )
    {
        try
        {
        	return runOnUIThread( callable );        	
        }
        catch( Exception ex )
        {
        	ex.printStackTrace();
            return null;
        }
    }

    /**
     * On the UI thread the runnable finishes before this returns; from other threads it is only
     * queued.
     */
    public void runOnUIThreadAsync( final Runnable runnable ) {
    	if( Thread.currentThread()==_uiThread ) {
    		runnable.run();
    	}
    	else
    		_handler.post(runnable);
    }

    public boolean safeRunOnUIThreadAsync( final Runnable runnable )
    {
    	try {
    		runOnUIThreadAsync(runnable);
    		return true;
    	}
    	catch( Exception ex ) {
    		ex.printStackTrace();
    		return false;
    	}
    }

    /**
     * Always posts, even from the UI thread, and returns the postDelayed result.
     */
    public boolean safeRunOnUIThreadAsync( final Runnable runnable, long delayMillis )
    {
    	try {
    		return _handler.postDelayed(runnable, delayMillis);
    	}
    	catch(Exception ex ) {
    		ex.printStackTrace();
    	}
    	return false;
    }
    

    /**
     * Starts a new thread per call; the fields keep only the most recent runnable and thread.
     */
    public void runOnBackground( final Runnable runnable ) {
    	_bgtask = runnable;
    	_bgThread = new Thread( _bgtask );
        _bgThread.start();
    }
}
