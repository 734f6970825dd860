/*
 * Kinds of publication an item can be, set by LibraryItem from its issuetype attribute.
 */
package com.nornetro.android.app.model;

public enum IssueType {
	BOOK,
	NEWSPAPER,
	PERIODIC
}
