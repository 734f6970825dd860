/*
 * Lifecycle stages a DownloadJob can report.
 */
package com.nornetro.android.app.model;

public enum DownloadState {
	PENDING,
	DOWNLOADING,
	EXTRACTING,
	FINISHED,
	CANCELLED,
	ERROR
}
