/*
 * Owns the notes SQLite database as one shared helper and performs the reads and writes on the
 * notes table. getInstance builds it once, under a lock, in a location taken from preferences.
 * closeDatabase drops it, so the next getInstance opens it again from the location current at that
 * time. Rows become NoteObj through the cursor constructor and go back through
 * NoteObj.toContentValues.
 */
package com.ixravel.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixravel.util.DatabaseContextHoneyComb;
import com.ixravel.util.PrefManager;

import java.util.ArrayList;

public class NotesDb extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade on existing databases; onUpgrade turns a version 1 table into
	 * the version 2 shape that onCreate builds.
	 */
	private static final int VERSION = 2;
	private static NotesDb db;

	private static final Object object = new Object();

	public static NotesDb getInstance(Context context) {
		synchronized (object) {
			if (db == null) {
				String location = PrefManager.getInstance(context).getVaultLoc();
				db = new NotesDb(context, location);
			}
			return db;
		}
	}

	private NotesDb(Context context, String location) {
		super(getContext(context, location), DB_NAME, null, VERSION);
	}

	public static final String _id = "id", _title = "title", _text = "text", _metadata = "meta", _type = "type", _created = "created", _updated = "updated";
	private static final String DB_NAME = "notes.db", notes = "notes";

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The index on updated serves getNotes, which orders by that column, newest first.
		db.execSQL("CREATE TABLE " + notes + " (" + _id + " INTEGER PRIMARY KEY ," + _title + " TEXT, " + _text + " TEXT, " + _metadata + " TEXT, " + _type + " NUMERIC, " + _created + " NUMERIC, " + _updated + " NUMERIC)");
		db.execSQL("CREATE INDEX " + _updated + "_index" + " ON " + notes + " (" + _updated + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A database older than VERSION lacks the type and meta columns, so both are added,
		// together with the updated index that onCreate would have made.
		if (oldVersion < VERSION) {
			db.execSQL("ALTER TABLE " + notes + " ADD " + _type + " NUMERIC");
			db.execSQL("ALTER TABLE " + notes + " ADD " + _metadata + " TEXT");
			db.execSQL("CREATE INDEX " + _updated + "_index" + " ON " + notes + " (" + _updated + ")");
		}
	}

	private static Context getContext(Context context, String loc) {
		return new DatabaseContextHoneyComb(context, loc);
	}

	ArrayList<NoteObj> getNotes() {
		ArrayList<NoteObj> notesArray = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase readableDatabase = getReadableDatabase();
			// Newest first, so list position 0 is the most recently updated note, the same
			// position NotesList inserts new notes at.
			cursor = readableDatabase.query(notes, new String[] { _id, _title, _text, _created, _updated, _type }, null, null, null, null, _updated + " DESC");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// The list is only created once a first row exists, so an empty table returns
					// null rather than an empty list.
					notesArray = new ArrayList<NoteObj>(cursor.getCount());
					NotesIndices notesIndices = new NotesIndices(cursor);

					do {
						NoteObj note = new NoteObj(cursor, notesIndices);
						notesArray.add(note);
					} while (cursor.moveToNext());
				}
				cursor.close();
				cursor = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return notesArray;
	}

	/**
	 * Column positions are looked up once per cursor and reused for every row; a missing column
	 * throws instead of reading the wrong one.
	 */
	class NotesIndices {
		final int id, title, text, created, updated, type;

		NotesIndices(Cursor c) {
			id = c.getColumnIndexOrThrow(NotesDb._id);
			title = c.getColumnIndexOrThrow(NotesDb._title);
			text = c.getColumnIndexOrThrow(NotesDb._text);
			created = c.getColumnIndexOrThrow(NotesDb._created);
			updated = c.getColumnIndexOrThrow(NotesDb._updated);
			type = c.getColumnIndexOrThrow(NotesDb._type);
		}
	}

	/**
	 * The row id from the insert is written back into the note. If the insert fails, the result is
	 * null.
	 */
	public NoteObj addNote(String content) {
		NoteObj note = new NoteObj(content);
		try {
			SQLiteDatabase writableDatabase = getWritableDatabase();
			long id = writableDatabase.insert(notes, null, note.toContentValues());
			if (id == -1)
				return null;
			note.id = id;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return note;

	}

	public int deleteNote(NoteObj note) {
		try {
			SQLiteDatabase writableDatabase = getWritableDatabase();
			// The count of rows removed: 1 for a saved note, 0 when nothing matched or the call
			// threw.
			return writableDatabase.delete(notes, _id + " = " + note.id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Longest title, in characters, that NoteObj derives from note text.
	 */
	static final int CHAR_LIMIT = 100;

	/**
	 * Returns the note, or null when the update fails.
	 */
	public NoteObj updateNote(NoteObj obj) {
		try {
			SQLiteDatabase writableDatabase = getWritableDatabase();
			ContentValues contentValues = obj.toContentValues();
			writableDatabase.update(notes, contentValues, _id + " = " + obj.id, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return obj;
	}

	public void closeDatabase() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * The deletes share one transaction: endTransaction commits them only if
	 * setTransactionSuccessful was reached, so an exception part way through rolls all of them
	 * back.
	 */
	public void deleteNotes(ArrayList<NoteObj> list) {
		SQLiteDatabase writableDatabase = getWritableDatabase();
		try {
			writableDatabase.beginTransaction();

			for (NoteObj obj : list) {
				writableDatabase.delete(notes, _id + " = " + obj.id, null);
			}
			writableDatabase.setTransactionSuccessful();

		} catch (Exception e) {

		} finally {
			writableDatabase.endTransaction();
		}
	}
}
