/*
 * Owns the splash MainThread: the thread is built with the view, started when the surface is
 * created, and, when the surface is destroyed, told to stop and joined, retrying after
 * interruptions, so drawing ends before the surface is gone.
 */
package com.braronia.dnasdw;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {
	private MainThread mThread;
	
	public MainView(Context context){
		super(context);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		mThread = new MainThread(holder, context);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mThread.setRunning(true);
		mThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
        mThread.setRunning(false);
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
            	
            }
        }
	}
}
