/*
 * Describes one library issue, built either empty or from an Issue XML element. The element
 * constructor reads attributes into fields and normalises the date and format, and it marks the
 * item PENDING. The path helpers place the item's thumbnail, file and folder under the app's
 * documents path, keyed by itemId.
 */
package com.nornetro.android.app.model;

import android.util.Log;

import com.nornetro.android.app.AppHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

public class LibraryItem {
	private ItemStatus status;
	private boolean selected = false;
	private String pbnId;
	private String itemId;
	private String pbnName;
	private String title;
	private String summary;
	private String date;
	private String issueNo;
	private String libraryId;
	private String libraryName;
	private String thumbnail;
	private String url;
	private String insertedDate;
	private String fileSize;
	private String format;
	private IssueType issueType;
	private int orderIndex;
	private String userId;

	public LibraryItem() {

	}

	/**
	 * DOM getAttribute returns "" for a missing attribute, so absent attributes become empty
	 * strings rather than null.
	 */
	public LibraryItem(Element mElement) {
		pbnId = mElement.getAttribute("pbnid");
		itemId = mElement.getAttribute("id");
		pbnName = mElement.getAttribute("pbnname");
		title = mElement.getAttribute("title");
		issueNo = mElement.getAttribute("issueno");
		libraryId = mElement.getAttribute("pbl_id");
		libraryName = mElement.getAttribute("pbl_name");
		thumbnail = mElement.getAttribute("thumbnail");
		// The url comes from the first descendant element of any name; with no child element it is
		// "".
		if(mElement.getElementsByTagName("*").item(0) != null)
			url = ((Element) mElement.getElementsByTagName("*").item(0)).getAttribute("url");
		else
			url = "";
		fileSize = mElement.getAttribute("filesize");
		status = ItemStatus.PENDING;
		// An unrecognised or missing issuetype leaves issueType null.
		String mStringIssueType = mElement.getAttribute("issuetype").toUpperCase(Locale.getDefault());
		if ("book".equalsIgnoreCase(mStringIssueType)) {
			issueType = IssueType.BOOK;
		} else if ("newspaper".equalsIgnoreCase(mStringIssueType)) {
			issueType = IssueType.NEWSPAPER;
		} else if ("periodic".equalsIgnoreCase(mStringIssueType)) {
			issueType = IssueType.PERIODIC;
		}
		// Only the text "false" (any case) selects epub; a missing pdf attribute reads as "" and
		// so gives pdf.
		if (mElement.getAttribute("pdf").equalsIgnoreCase("false")) {
			format = "epub";
		} else {
			format = "pdf";
		}
		// userId is set to "" after this, so it is never null for parsed items.
		parseDate(mElement.getAttribute("date"));
		userId="";
	}

	/**
	 * An empty or null input stores a fixed fallback date. A value with no "/" in its first three
	 * characters is stored unchanged. Otherwise it is read as day/month/year and rewritten as
	 * year-month-day, and text that fails that pattern is kept as given.
	 */
	public void parseDate(String mDate) {
		if (mDate == null || mDate.length() == 0) {
			Log.e("TESTING", mDate + " /" + pbnName + "/" + itemId + "/"
					+ issueNo);
			date = "2017-01-01";
		} else if (!mDate.substring(0, 3).contains("/")) {
			date = mDate;
		} else {
			// DD/MM/YYYY
			try {
				Date mDateParsed = new SimpleDateFormat("dd/MM/yyyy")
						.parse(mDate);
				date = new SimpleDateFormat("yyyy-MM-dd").format(mDateParsed);
			} catch (ParseException e) {
				Log.e("LibraryItem", "Date parsing Exception: " + e.toString());
				date = mDate;
			}
		}

	}

	public String getPbnId() {
		return pbnId;
	}

	public void setPbnId(String pbnId) {
		this.pbnId = pbnId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}

	public String getPbnName() {
		return pbnName;
	}

	public void setPbnName(String pbnName) {
		this.pbnName = pbnName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public String getIssueNo() {
		return issueNo;
	}

	public void setIssueNo(String issueNo) {
		this.issueNo = issueNo;
	}

	public String getLibraryId() {
		return libraryId;
	}

	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public IssueType getIssueType() {
		return issueType;
	}

	public void setIssueType(IssueType issueType) {
		this.issueType = issueType;
	}

	public ItemStatus getStatus() {
		return status;
	}

	public void setStatus(ItemStatus status) {
		this.status = status;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public void setInsertedDate(String insertedDate) {
		this.insertedDate = insertedDate;
	}

	public String getInsertedDate() {
		return insertedDate;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public void setSelected(boolean isSelected) {
		selected = isSelected;
	}

	// 0 for PDF, 1 for any other format (EPUB)
	public int getFormatCode() {
		return "pdf".equalsIgnoreCase(format) ? 0 : 1;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getThumbnailPath() {
		// The thumbnail path is the documents path, then "libthumb_", then the item id.
		return AppHelper.getInstance().getDocumentsPath() + "libthumb_"
				+ itemId;
	}

	public String getFilePath(String format) {
		return AppHelper.getInstance().getDocumentsPath() + itemId + "."
				+ format;
	}

	/**
	 * Creates the item's folder on first use, so callers always get a path that exists.
	 */
	public String getDirectory() {
		String mPath = AppHelper.getInstance().getDocumentsPath() + itemId
				+ "/";
		File f = new File(mPath);
		if (f.exists() == false) {
			f.mkdirs();
		}
		return mPath;
	}

	/**
	 * Files ending in .xml are listed without their extension, so "page1.xml" gives "page1"; .epub
	 * names are listed whole, and other files are skipped.
	 */
	public List<String> listLocalFiles() {
		List<String> r = new ArrayList<String>();
		File[] files = new File(getDirectory()).listFiles();
		for (File f : files) {
			String mName = f.getName();
			if (mName.endsWith(".xml")) {
				r.add(mName.substring(0, mName.length() - 4));
				continue;
			}
			if (mName.endsWith(".epub")) {
				r.add(mName);
				continue;
			}
		}
		return r;
	}

}
