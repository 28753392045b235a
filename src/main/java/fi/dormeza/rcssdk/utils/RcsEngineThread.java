package fi.dormeza.rcssdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fi.dormeza.rcssdk.RcsEngine;

import java.util.concurrent.Semaphore;

/*
    Private class implements engine thread which is responsible for protocol and event threads
*/
public class RcsEngineThread extends Thread {
	// Debug logging tag
	private static final String DLOG_TAG = "RcsEngineThread";

	// Semaphore for internal thread notification
	private final Semaphore mSemaphore = new Semaphore(0);
	// Inner thread worker
    private Handler mHandler;

    // Constructor
	public RcsEngineThread(final String thread_name) {
    	// The constructor blocks until run() has created the Handler, so runTask can be called
    	// right after construction.
    	try {
            this.setName(thread_name);
          
            // start the thread
            this.start();
            // wait until semaphore released by thread
            this.mSemaphore.acquire();
    	}
    	catch(InterruptedException e) {
            // On interrupt the constructor returns anyway, and mHandler may still be null when
            // runTask is first called.
            Log.e(DLOG_TAG, "constructor",e);
    	}
    }

	/*
		Thread worker function: called once from <Thread.start()>
	*/
	public void run() {
		// The engine thread is registered before the looper is prepared, so tasks posted later run
		// on a registered thread.
		synchronized(this) {
			// Register the handler
			RcsEngine.registerThread();
            
            Looper.prepare();
            this.mHandler = new Handler(Looper.myLooper());        
            // This release wakes the constructor; it must come after mHandler is assigned.
            this.mSemaphore.release();
        }

		// start thread worker
		Looper.loop();	
	}

	/*
		Run asynchronous task in engine thread
	*/
	public void runTask(Runnable r) {
		// Posts to this thread's looper, so r runs asynchronously and in posting order.
		this.mHandler.post(r);	
	}

	/*
		On exiting the engine thread it will be stopped
	*/
	@Override
    protected void finalize() throws Throwable {
       super.finalize();
       // This quits the looper of whichever thread runs finalization, not necessarily this engine
       // thread.
       Looper looper = Looper.myLooper();
       if(looper != null) {
    	   looper.quit(); 
       }
    }
}
