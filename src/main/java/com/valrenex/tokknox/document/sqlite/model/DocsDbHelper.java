/*
 * Creates and upgrades the SQLite database behind the docs provider, which holds a media table and
 * a document table with the same column layout. One shared helper is handed out by getInstance.
 * onCreate builds both tables. onUpgrade copies rows out of an older medias table when going from
 * version 3 to 5, and for any other version change it drops and rebuilds both tables.
 */
package com.valrenex.tokknox.document.sqlite.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.valrenex.tokknox.document.sqlite.provider.DocsContract;

import java.io.File;

public class DocsDbHelper extends SQLiteOpenHelper
{
	public final static String DATABASE_NAME = "gallery.db";
	/**
	 * Raising this number makes SQLite call onUpgrade on existing databases; only the 3 to 5 step
	 * keeps rows, and any other step drops both tables.
	 */
	public final static int DATABASE_VERSION = 5;
	private static DocsDbHelper _Instance;
	private static final Object _InstanceLock = new Object();



	private DocsDbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns the one process-wide helper; only the first call's context is used, and later calls
	 * get the same instance whatever context they pass.
	 */
	@NonNull
	public static DocsDbHelper getInstance(@NonNull Context context)
	{
		synchronized (_InstanceLock)
		{
			if (_Instance == null)
				_Instance = new DocsDbHelper(context);

		}

		return _Instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Moving from 3 to 5 keeps old rows by copying them from the medias table into the new
		// media table.
		if (3 == oldVersion && 5 == newVersion)
		{
			createTables(db);
			String [] projection = {"_name", DocsContract.Media.USER_ID, "local_path", DocsContract.Media.URI, "thumnail_url", DocsContract.Media.CREATED, DocsContract.Media.MEDIA_TYPE};

			// Copy all of the photos from the old table to the new table.
			Cursor cur = null;
			// If the old table cannot be read, the error is only printed and cur stays null, so
			// the upgrade ends with empty new tables.
			try
			{
				cur = db.query("medias", projection, null, null, null, null, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (null != cur && cur.moveToFirst())
			{
				int nameCol = cur.getColumnIndexOrThrow("_name");
				int userIdCol = cur.getColumnIndexOrThrow(DocsContract.Media.USER_ID);
				int localPathCol = cur.getColumnIndexOrThrow("local_path");
				int uriCol = cur.getColumnIndexOrThrow(DocsContract.Media.URI);
				int tbnUriCol = cur.getColumnIndexOrThrow("thumnail_url");
				int createdCol = cur.getColumnIndexOrThrow(DocsContract.Media.CREATED);
				int mediaTypeCol = cur.getColumnIndexOrThrow(DocsContract.Media.MEDIA_TYPE);

				ContentValues cv = new ContentValues();
				do
				{
					// The same ContentValues is reused for every row, so it is cleared first to
					// hold only the current row's values.
					cv.clear();
					cv.put(DocsContract.Media.NAME, cur.getString(nameCol));
					cv.put(DocsContract.Media.USER_ID, cur.getString(userIdCol));
					cv.put(DocsContract.Media.PREVIEW_URI, cur.getString(tbnUriCol));
					cv.put(DocsContract.Media.CREATED, Long.parseLong(cur.getString(createdCol)));
					cv.put(DocsContract.Media.MEDIA_TYPE, cur.getString(mediaTypeCol));
					// The folder column is NOT NULL in the new schema, so every migrated row is
					// placed at the root folder "/".
					cv.put(DocsContract.Media.FOLDER, "/");

					String localPath = cur.getString(localPathCol);
					// A local file path wins over the stored URI and is turned into a file URI. A
					// row with neither is skipped: continue in a do-while jumps to the moveToNext
					// test.
					if (null != localPath)
					{
						Uri uri = Uri.fromFile(new File(localPath));
						cv.put(DocsContract.Media.URI, uri.toString());
					}
					else
					{
						String uri = cur.getString(uriCol);
						if (null == uri)
							continue;

						cv.put(DocsContract.Media.URI, uri);
					}

					// A failed insert is printed and the loop moves on, so one bad row does not
					// stop the copy.
					try
					{
						db.insert("media", null, cv);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				} while (cur.moveToNext());
			}

			if (null != cur)
				cur.close();
		}
		else
		{
			deleteTables(db);
			createTables(db);
		}
	}

	private void createTables(SQLiteDatabase db)
	{
		// CREATED defaults to the current time in epoch milliseconds (strftime seconds times
		// 1000), the unit the drive passes to DateTime.
		String sql = "Create table " + DocsContract.Media.TABLE_NAME + " ( " +
			DocsContract.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			DocsContract.Media.USER_ID + " TEXT, " +
			DocsContract.Media.FOLDER + " TEXT NOT NULL, " +
			DocsContract.Media.NAME + " TEXT, " +
			DocsContract.Media.DESCRIPTION + " TEXT, " +
			DocsContract.Media.URI + " TEXT, " +
			DocsContract.Media.PREVIEW_URI + " TEXT, " +
			DocsContract.Media.CREATED + " INTEGER NOT NULL default (strftime('%s', 'now') * 1000), " +
			DocsContract.Media.MEDIA_TYPE + " TEXT NOT NULL, " +
			DocsContract.Media.TAGS + " TEXT " +
			" )";
		db.execSQL(sql);

		sql = "Create table " + DocsContract.Document.TABLE_NAME + " ( " +
			DocsContract.Document._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
			DocsContract.Document.USER_ID + " TEXT, " +
			DocsContract.Document.FOLDER + " TEXT NOT NULL, " +
			DocsContract.Document.NAME + " TEXT, " +
			DocsContract.Document.DESCRIPTION + " TEXT, " +
			DocsContract.Document.URI + " TEXT, " +
			DocsContract.Document.PREVIEW_URI + " TEXT, " +
			DocsContract.Document.CREATED + " INTEGER NOT NULL default (strftime('%s', 'now') * 1000), " +
			DocsContract.Document.MEDIA_TYPE + " TEXT NOT NULL, " +
			DocsContract.Document.TAGS + " TEXT " +
			" )";
		db.execSQL(sql);
	}

	private void deleteTables(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + DocsContract.Media.TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + DocsContract.Document.TABLE_NAME);
	}
}
