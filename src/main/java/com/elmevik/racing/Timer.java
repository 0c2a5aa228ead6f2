/*
 * Measures milliseconds from construction to each done() call and logs them with the message under
 * tag LWP.
 */
package com.elmevik.racing;

import android.os.SystemClock;
import android.util.Log;

class Timer {
	String mMsg;
	long mTime;
	Timer(String msg)
	{
		mMsg = msg;
		mTime = SystemClock.elapsedRealtime();
	}
	void done()
	{
		long time = SystemClock.elapsedRealtime() - mTime;
		Log.d("LWP", mMsg + ": " + time);		
	}
}
