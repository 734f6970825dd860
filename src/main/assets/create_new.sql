CREATE TABLE IF NOT EXISTS libraryitems (
	_id INTEGER PRIMARY KEY AUTOINCREMENT,
	publicationID TEXT,
	publicationIssueID TEXT,
	publicationName TEXT,
	publicationIssueTitle TEXT,
	publicationIssueDate TEXT,
	publicationIssueNumber TEXT,
	publisherID TEXT,
	publisherName TEXT,
	thumbURL TEXT,
	type INTEGER,
	status INTEGER,
	userID TEXT,
	fileURL TEXT,
	filesize TEXT,
	libraryInsertedDate TEXT,
	filetype INTEGER
);
