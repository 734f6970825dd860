/*
 * Runs a Looper-backed worker thread that renders PDF grid thumbnails one at a time and reports
 * each success on the caller's handler. start blocks until run has created workerHandler, so
 * enqueue works as soon as start returns. destroy stops the loop and waits for the thread to end.
 */
package com.nornetro.android.app.utility;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nornetro.android.app.ui.components.PDFGridItem;

public class PdfItemThread extends Thread {

	private Handler workerHandler = null;

	private Handler callbackHandler = null;

	/**
	 * waiting and signalled form a handshake guarded by this object's monitor, covering either
	 * order in which start and run reach it.
	 */
	private boolean waiting = false;
	private boolean signalled = false;
	
	public PdfItemThread(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	/**
	 * If run has already signalled, the flag is consumed and the caller returns at once; otherwise
	 * the caller waits until signal notifies it.
	 */
	private synchronized void waitForSignal() {
		try {
			if (signalled) {
				signalled = false;
			} else {
				waiting = true;
				wait();
				waiting = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private synchronized void signal() {
		if (waiting)
			notify();
		else
			signalled = true;
	}

	@Override
	public void start() {
		super.start();
		waitForSignal();
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	public void run() {
		Looper.prepare();
		
		workerHandler = new Handler(Looper.myLooper()) {
			public void handleMessage(Message message) {
				if(message != null) {
					// what 0 carries a PDFGridItem to render, and the item is posted back with
					// what 0 only when renderThumb returns true. Any other what, such as the 100
					// sent by destroy, quits the loop once the messages queued before it are
					// handled.
					if(message.what == 0) {
						PDFGridItem mGrid = (PDFGridItem) message.obj;
						if(mGrid.renderThumb()) {
							callbackHandler.sendMessage(callbackHandler.obtainMessage(0, mGrid));
						}
						super.handleMessage(message);
					}
					else {
						super.handleMessage(message);
						getLooper().quit();
					}
				}
				else {
					getLooper().quit();
				}
			}
		};
		
		signal();
		Looper.loop();

	}

	public synchronized void enqueue(PDFGridItem item) {
		workerHandler.sendMessage(workerHandler.obtainMessage(0, item));
	}
	
	public synchronized void destroy() {
		try {
			workerHandler.sendEmptyMessage(100);
			// join waits for the looper to finish earlier messages and exit. Both handlers are
			// then dropped, so enqueue after destroy throws NullPointerException.
			join();
			workerHandler = null;
			callbackHandler = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
