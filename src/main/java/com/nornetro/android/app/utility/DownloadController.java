/*
 * Holds at most one FileDownloadTask for a LibraryItem and passes it the listener. The listener
 * can be swapped while the task runs.
 */
package com.nornetro.android.app.utility;

import android.os.AsyncTask;

import com.nornetro.android.app.callback.IssueDownloadListener;
import com.nornetro.android.app.download.FileDownloadTask;
import com.nornetro.android.app.model.LibraryItem;

/**
 * Manages a single {@link FileDownloadTask} that downloads the given {@link LibraryItem}.
 */
public class DownloadController {

	private LibraryItem source;
	private IssueDownloadListener listener;
	private AsyncTask<Void, Float, String> task;
	
	public DownloadController(LibraryItem source, IssueDownloadListener listener){
		this.source = source;
		this.listener = listener;
		task = null;
	}
	
	public void start(){
		// A second start() does nothing while a task is held, even one that has finished or been
		// cancelled. setTask(null) is needed before a new download can begin.
		if(task == null){
			task = new FileDownloadTask(this, listener, source);
			task.execute();
		}
	}
	
	public void cancel(){
		if(task != null){
			// The task is cancelled with interruption but stays held, so start() will not create a
			// new one.
			task.cancel(true);
		}
	}
	
	public LibraryItem getSource(){
		return source;
	}
	
	public void setSource(LibraryItem source){
	}
	
	public void setListener(IssueDownloadListener listener){
		this.listener = listener;
		// The cast needs any held task to be a FileDownloadTask; a different AsyncTask given
		// through setTask would throw here.
		if(task != null){
			((FileDownloadTask)task).setListener(this.listener);
		}
	}
	
	public void setTask(AsyncTask<Void, Float, String> task){
		this.task = task;
	}

}
