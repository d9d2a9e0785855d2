/*
 * Stores the queue in SQLite and serves it through content URIs: a UriMatcher turns each URI into
 * a code that picks a table, and for the _INFO codes query joins the queue table with token
 * through a projection map. Writes go through tableOf, so only plain table and row URIs are
 * writable, and each write that changes rows notifies the table URI and, for a queue table, its
 * _INFO URI. Cursors from query listen on the table URI, so they learn of those changes. The
 * helper creates the schema on first open and recreates it on a version change.
 */
package com.tellevel.dropbox.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * The transfer queue: download and upload rows, each naming the token row (tokenId) whose keys
 * the services sign in with. Rows start at status 0 and end with the transfer's result code.
 */
public class TransferProvider extends ContentProvider {

	private static final String DATABASE_NAME = "transfer.db";
	/**
	 * Raising this runs onUpgrade on existing databases, which drops and recreates all three
	 * tables, losing queued rows and tokens.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_DOWNLOAD = "download";
	private static final String TABLE_UPLOAD = "upload";
	private static final String TABLE_TOKEN = "token";

	/**
	 * Match codes; "#" in the row patterns matches only a numeric last segment, e.g. download/7
	 * but not download/abc.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_ID = 2;
	private static final int DOWNLOAD_INFO = 3;
	private static final int UPLOAD = 4;
	private static final int UPLOAD_ID = 5;
	private static final int UPLOAD_INFO = 6;
	private static final int TOKEN = 7;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(ProviderConstants.AUTHORITY, "download", DOWNLOAD);
		sUriMatcher.addURI(ProviderConstants.AUTHORITY, "download/#", DOWNLOAD_ID);
		sUriMatcher.addURI(ProviderConstants.AUTHORITY, "download_info", DOWNLOAD_INFO);
		sUriMatcher.addURI(ProviderConstants.AUTHORITY, "upload", UPLOAD);
		sUriMatcher.addURI(ProviderConstants.AUTHORITY, "upload/#", UPLOAD_ID);
		sUriMatcher.addURI(ProviderConstants.AUTHORITY, "upload_info", UPLOAD_INFO);
		sUriMatcher.addURI(ProviderConstants.AUTHORITY, "token", TOKEN);
	}

	/**
	 * Columns exposed by the _INFO projection maps; they must stay in step with the CREATE TABLE
	 * statements in onCreate.
	 */
	private static final String[] DOWNLOAD_COLUMNS = new String[] {
		"_id", "tokenId", "cloudId", "type", "thumburl", "fullurl", "size", "title", "fullpath", "mode", "status"
	};
	private static final String[] UPLOAD_COLUMNS = new String[] {
		"_id", "tokenId", "fullpath", "cloudId", "title", "mode", "status"
	};
	/**
	 * The token table's _id is not listed, so in an _INFO result "_id" always means the queue
	 * row's id.
	 */
	private static final String[] TOKEN_COLUMNS = new String[] {
		"accessToken", "expire", "refreshToken"
	};

	private static final HashMap<String, String> sDownloadInfoMap = infoMap(TABLE_DOWNLOAD, DOWNLOAD_COLUMNS);
	private static final HashMap<String, String> sUploadInfoMap = infoMap(TABLE_UPLOAD, UPLOAD_COLUMNS);

	/** Maps each column of the queue table and the token keys to its table, so none is ambiguous in the join. */
	private static HashMap<String, String> infoMap(String table, String[] columns) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String column : columns) {
			// E.g. "status" maps to "download.status AS status", so callers still ask for and read
			// bare names.
			map.put(column, table + "." + column + " AS " + column);
		}
		for (String column : TOKEN_COLUMNS) {
			map.put(column, TABLE_TOKEN + "." + column + " AS " + column);
		}
		return map;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// tokenId holds a token row's _id, which the _INFO join in query matches on.
			db.execSQL("CREATE TABLE " + TABLE_DOWNLOAD + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "tokenId INTEGER, "
					+ "cloudId TEXT, "
					+ "type INTEGER, "
					+ "thumburl TEXT, "
					+ "fullurl TEXT, "
					+ "size INTEGER, "
					+ "title TEXT, "
					+ "fullpath TEXT, "
					+ "mode INTEGER DEFAULT 0, "
					+ "status INTEGER DEFAULT 0);");
			db.execSQL("CREATE TABLE " + TABLE_UPLOAD + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "tokenId INTEGER, "
					+ "fullpath TEXT, "
					+ "cloudId TEXT, "
					+ "title TEXT, "
					+ "mode INTEGER DEFAULT 0, "
					+ "status INTEGER DEFAULT 0);");
			db.execSQL("CREATE TABLE " + TABLE_TOKEN + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "accessToken TEXT, "
					+ "expire TEXT, "
					+ "refreshToken TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPLOAD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TOKEN);
			onCreate(db);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is created or opened on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** The table behind a table or row URI; throws for the read-only _INFO URIs and unknown ones. */
	private static String tableOf(int match, Uri uri) {
		switch (match) {
		case DOWNLOAD:
		case DOWNLOAD_ID:
			return TABLE_DOWNLOAD;
		case UPLOAD:
		case UPLOAD_ID:
			return TABLE_UPLOAD;
		case TOKEN:
			return TABLE_TOKEN;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static boolean isRowUri(int match) {
		return match == DOWNLOAD_ID || match == UPLOAD_ID;
	}

	/** The URI whose observers hear of a change to this table (the table URI; rows notify as its descendants). */
	private static Uri tableUri(String table) {
		if (TABLE_DOWNLOAD.equals(table)) {
			return ProviderConstants.CONTENT_URI_DOWNLOAD;
		} else if (TABLE_UPLOAD.equals(table)) {
			return ProviderConstants.CONTENT_URI_UPLOAD;
		}
		return ProviderConstants.CONTENT_URI_TOKEN;
	}

	/**
	 * An _INFO cursor's rows come from a queue table, so a queue change also notifies its _INFO
	 * URI; a token change notifies only the token URI.
	 */
	private void notifyChange(String table) {
		Uri uri = tableUri(table);
		getContext().getContentResolver().notifyChange(uri, null);
		if (TABLE_DOWNLOAD.equals(table)) {
			getContext().getContentResolver().notifyChange(ProviderConstants.CONTENT_URI_DOWNLOAD_INFO, null);
		} else if (TABLE_UPLOAD.equals(table)) {
			getContext().getContentResolver().notifyChange(ProviderConstants.CONTENT_URI_UPLOAD_INFO, null);
		}
	}

	/** Narrows a selection to the row of a ".../<id>" URI; the id goes in as the first argument. */
	private static String rowSelection(String idColumn, String selection) {
		// E.g. selection "status = ?" becomes "_id = ? AND (status = ?)"; the parentheses keep an
		// OR in the caller's text from bypassing the id test.
		if (TextUtils.isEmpty(selection)) {
			return idColumn + " = ?";
		}
		return idColumn + " = ? AND (" + selection + ")";
	}

	/**
	 * The id goes first to fill the first '?' from rowSelection: ".../download/7" with args {"0"}
	 * gives {"7", "0"}.
	 */
	private static String[] rowArgs(Uri uri, String[] selectionArgs) {
		String id = uri.getLastPathSegment();
		if (selectionArgs == null || selectionArgs.length == 0) {
			return new String[] { id };
		}
		String[] args = new String[selectionArgs.length + 1];
		args[0] = id;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match = sUriMatcher.match(uri);
		String table;
		String defaultOrder;
		switch (match) {
		case DOWNLOAD_INFO:
		case UPLOAD_INFO:
			table = (match == DOWNLOAD_INFO) ? TABLE_DOWNLOAD : TABLE_UPLOAD;
			// The LEFT OUTER JOIN keeps queue rows whose token row is missing; their accessToken,
			// expire and refreshToken come back null.
			qb.setTables(table + " LEFT OUTER JOIN " + TABLE_TOKEN + " ON (" + table + ".tokenId = " + TABLE_TOKEN + "._id)");
			// Both tables have _id, so each requested bare name is rewritten to its qualified
			// column through the map built by infoMap.
			qb.setProjectionMap((match == DOWNLOAD_INFO) ? sDownloadInfoMap : sUploadInfoMap);
			// Qualified for the same reason, since a bare _id would be ambiguous in the join.
			defaultOrder = table + "._id ASC";
			break;
		default:
			// Any other code goes through tableOf, which throws for an unknown URI.
			table = tableOf(match, uri);
			qb.setTables(table);
			defaultOrder = "_id ASC";
			break;
		}

		// Without an order the queue is read in the order it was filled.
		String orderBy = TextUtils.isEmpty(sortOrder) ? defaultOrder : sortOrder;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		if (c != null) {
			// For _INFO queries table is the queue table, so the joined cursor refreshes on queue
			// changes through that URI.
			c.setNotificationUri(getContext().getContentResolver(), tableUri(table));
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sUriMatcher.match(uri);
		// Ids are assigned by AUTOINCREMENT, so inserting through a row URI is refused.
		if (isRowUri(match)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String table = tableOf(match, uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// db.insert returns -1 on failure; then null is returned and no observer is told.
		long rowId = db.insert(table, null, values != null ? values : new ContentValues());
		if (rowId > 0) {
			notifyChange(table);
			// A URI naming the new row, e.g. download/12 for row id 12.
			return ContentUris.withAppendedId(tableUri(table), rowId);
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		// tableOf throws for _INFO URIs, so the joined views cannot be written.
		String table = tableOf(match, uri);
		if (isRowUri(match)) {
			selection = rowSelection("_id", selection);
			selectionArgs = rowArgs(uri, selectionArgs);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(table, values, selection, selectionArgs);
		// Observers are told only when some row actually changed.
		if (count > 0) {
			notifyChange(table);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sUriMatcher.match(uri);
		// As in update, _INFO and unknown URIs throw here.
		String table = tableOf(match, uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// A null selection deletes every row; "1" makes delete report how many went.
		int count = db.delete(table, (selection != null) ? selection : "1", selectionArgs);
		if (count > 0) {
			notifyChange(table);
		}
		return count;
	}
}
