/*
 * Holds one note in memory and converts it between a database row, the ContentValues written back,
 * and the Bundle that carries it between activities. A standard note keeps its text as typed and
 * takes its title from it. A task note keeps its items in tasks and stores them in noteText as
 * JSON, which the Cursor and Bundle constructors parse back when type is TASKS. toBundle and the
 * Bundle constructor carry notes through Intents, and equality by id lets a rebuilt copy match the
 * original in a list.
 */
package com.ixravel.notes;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteObj {

	static class NoteTypes {
		static final int STANDARD = 0;
		static final int TASKS = 1;
		static final int REMINDERS = 2;
	}

	/**
	 * Null until the note has a row; NotesDb.addNote sets it from the insert result.
	 */
	public Long id;
	public String noteTitle, noteText;
	public long lastUpdated;
	public final long created;
	public final int type;
	public final ArrayList<TaskItem> tasks;

	/**
	 * @param text Note Content
	 */
	public NoteObj(String text) {
		// The body keeps the untrimmed text, while the title comes from the trimmed copy: the
		// first line if it ends within CHAR_LIMIT characters, otherwise the first CHAR_LIMIT
		// characters. For example, "  Milk\neggs" gives the title "Milk" (newline at index 4), a
		// 250-character line with no newline gives its first 100 characters, and empty text gives
		// an empty title.
		noteText = text;
		text = text.trim();
		int indexOfNewLine = text.indexOf("\n");
		if (indexOfNewLine > -1 && indexOfNewLine < NotesDb.CHAR_LIMIT)
			noteTitle = text.substring(0, indexOfNewLine);
		else
			noteTitle = text.substring(0, text.length() > NotesDb.CHAR_LIMIT ? NotesDb.CHAR_LIMIT : text.length());
		created = lastUpdated = System.currentTimeMillis();
		id = null;
		type = NoteTypes.STANDARD;
		tasks = null;
	}

	/**
	 * The items are serialized into noteText as JSON, so a task note's row stores them in the text
	 * column.
	 */
	public NoteObj(String title, ArrayList<TaskItem> tasks) {
		noteTitle = title;
		type = NoteTypes.TASKS;
		created = System.currentTimeMillis();
		id = null;
		this.tasks = tasks;
		noteText = createNotesText(tasks);
	}

	public NoteObj(Cursor c, NotesDb.NotesIndices notesIndices) {
		id = c.getLong(notesIndices.id);
		noteTitle = c.getString(notesIndices.title);
		created = c.getLong(notesIndices.created);
		lastUpdated = c.getLong(notesIndices.updated);
		type = c.getInt(notesIndices.type);

		noteText = c.getString(notesIndices.text);
		if (type == NoteTypes.TASKS) {
			tasks = createTaskItemList(noteText);
		} else {
			tasks = null;
		}
	}

	ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		if (id != null)
			cv.put(NotesDb._id, id);
		// A note without an id is about to be inserted, so its created time is the moment of this
		// call; an existing note keeps its own.
		if (id == null)
			cv.put(NotesDb._created, System.currentTimeMillis());
		else
			cv.put(NotesDb._created, created);

		// The stored update time is the time of this call, not the lastUpdated field.
		cv.put(NotesDb._updated, System.currentTimeMillis());
		cv.put(NotesDb._title, noteTitle);
		cv.put(NotesDb._text, noteText);
		cv.put(NotesDb._type, type);
		return cv;
	}

	public NoteObj(Bundle extras) {
		noteTitle = extras.getString(NotesDb._title);
		noteText = extras.getString(NotesDb._text);
		lastUpdated = extras.getLong("lastUpdated");
		created = extras.getLong(NotesDb._created);
		id = extras.getLong(NotesDb._id);
		type = extras.getInt(NotesDb._type);
		if (type == NoteTypes.TASKS) {
			tasks = createTaskItemList(noteText);
		} else {
			tasks = null;
		}
	}

	/**
	 * Expects the shape createNotesText writes, {"data":[{"c":...,"t":...,"d":...}]}; a string
	 * that fails to parse gives null instead of a list.
	 */
	private ArrayList<TaskItem> createTaskItemList(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// the key createNotesText writes the items under
			JSONArray jsonArray = jsonObject.optJSONArray("data");
			ArrayList<TaskItem> tList = new ArrayList<TaskItem>(jsonArray.length());

			for (int i = 0; i < jsonArray.length(); i++)
				tList.add(new TaskItem(jsonArray.getJSONObject(i)));
			return tList;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	private String createNotesText(ArrayList<TaskItem> tasks) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			for (TaskItem t : tasks) {
				jsonArray.put(t.toJSONObject());
			}
			jsonObject.put("data", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject.toString();
	}

	private class TaskItem {
		boolean isCompleted;
		String taskTitle;
		long completedWhen;

		/**
		 * Missing keys fall back to the opt defaults: false, an empty string and 0.
		 */
		TaskItem(JSONObject jsonObject) {
			isCompleted = jsonObject.optBoolean("c");
			taskTitle = jsonObject.optString("t");
			completedWhen = jsonObject.optLong("d");
		}

		JSONObject toJSONObject() {
			JSONObject json = new JSONObject();
			try {
				json.put("c", isCompleted);
				json.put("t", taskTitle);
				json.put("d", completedWhen);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
	}

	Intent toIntent() {
		Intent intent = new Intent();
		intent.putExtras(toBundle());
		return intent;
	}

	/**
	 * Equality compares ids only, a null id of a note not saved yet included. NotesList relies on
	 * this in List.indexOf to find a note again after it has been rebuilt from a Bundle.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NoteObj)
			return Objects.equals(((NoteObj) o).id, id);
		return false;
	}

	Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString(NotesDb._title, noteTitle);
		b.putString(NotesDb._text, noteText);
		b.putLong("lastUpdated", lastUpdated);
		b.putLong(NotesDb._created, created);
		if (id != null)
			b.putLong(NotesDb._id, id);
		b.putInt(NotesDb._type, type);
		return b;
	}

}
