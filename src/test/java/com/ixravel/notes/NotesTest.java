/*
 * Robolectric tests for the notes screens, which sit over NotesDb: NotesList shows a grid, and
 * NotesView and NotesEdit are started from it for a result. Robolectric does not deliver results
 * between separately built activities, so open() builds each child from the captured intent and
 * returnResult() hands its result back to the parent. The list loads on its own thread, which
 * startList() joins before the main looper is idled. Each test gets a fresh database after a
 * singleton reset and closes it at the end.
 */
package com.ixravel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.R;
import com.ixravel.util.PrefManager;
import com.ixravel.util.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private NotesDb db;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        db = NotesDb.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Singletons.closeScreens();
        // The screens close before the database, so none of them still holds it when it is closed.
        db.closeDatabase();
    }

    /** NotesList as the vault starts it: no extras. */
    private NotesList startList() throws InterruptedException {
        NotesList list = Robolectric.buildActivity(NotesList.class).setup().get();
        // The list loads its notes on dbThread. Joining that thread and then idling the looper
        // lets the rows be bound before any test reads them.
        list.dbThread.join();
        idle(0);
        return list;
    }

    private static void idle(long millis) {
        // idleFor advances the paused main looper's clock by millis and runs every task due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static RecyclerView grid(NotesList list) {
        return list.findViewById(R.id.recyclerView1);
    }

    private static String rowText(NotesList list, int position, int id) {
        // Positions follow the adapter order, newest first, and a row exists only once it has been
        // laid out.
        View row = grid(list).getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> cls, IntentForResult started) {
        // The started component is checked first; the child is then built from the same intent, so
        // its extras reach it.
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started.intent).setup().get();
    }

    /** Hands the finished child's result back to the parent that started it. */
    private static void returnResult(Activity parent, IntentForResult started, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The 500 ms idle lets delayed work that the parent posts after the result run.
        idle(500);
    }

    private static void type(Activity editor, String text) {
        ((EditText) editor.findViewById(R.id.editText1)).setText(text);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** Long-presses a row and picks an item of its popup menu: 0 edit, 1 delete. */
    private static void rowPopup(NotesList list, int position, int item) {
        // The long press shows a popup window, whose content wraps the menu's ListView.
        grid(list).getLayoutManager().findViewByPosition(position).performLongClick();
        idle(0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        items.performItemClick(null, item, item);
        idle(0);
    }

    /**
     * Depth-first search that returns the first ListView found, or null. A view that is not a
     * ViewGroup ends the loop at once.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void listsNotesNewestFirstWithTheirTitles() throws Exception {
        db.addNote("Older\nfirst body");
        // The pause keeps the two notes from sharing a creation time, so newest-first order is
        // decidable.
        Thread.sleep(5);
        db.addNote("Newer\nsecond body");

        NotesList list = startList();

        assertEquals(2, grid(list).getAdapter().getItemCount());
        assertEquals("Newer", rowText(list, 0, R.id.textView1));
        // The second text view shows the whole note, title line included.
        assertEquals("Newer\nsecond body", rowText(list, 0, R.id.textView2));
        assertEquals("Older", rowText(list, 1, R.id.textView1));
    }

    @Test
    public void createsANoteInTheVaultDatabase() throws Exception {
        NotesList list = startList();
        shadowOf(list).clickMenuItem(R.id.menu_create_note);
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        NotesEdit edit = open(NotesEdit.class, started);
        type(edit, "Shopping\nmilk");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        returnResult(list, started, edit);

        assertEquals("Shopping", rowText(list, 0, R.id.textView1));
        assertEquals(1, db.getNotes().size());
        // The note database sits in the vault folder as notes.db.
        assertTrue(new File(PrefManager.getInstance(list).getVaultLoc(), "notes.db").exists());
    }

    @Test
    public void readsANote() throws Exception {
        db.addNote("Diary\nA quiet day.");
        NotesList list = startList();
        grid(list).getLayoutManager().findViewByPosition(0).performClick();

        NotesView view = open(NotesView.class, shadowOf(list).getNextStartedActivityForResult());

        assertEquals("Diary\nA quiet day.", ((TextView) view.findViewById(R.id.textView1)).getText().toString());
        // The viewer's action bar takes the note's title line.
        assertEquals("Diary", view.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void editsANoteFromTheViewer() throws Exception {
        db.addNote("Plan\nold");
        NotesList list = startList();
        grid(list).getLayoutManager().findViewByPosition(0).performClick();
        IntentForResult viewing = shadowOf(list).getNextStartedActivityForResult();
        NotesView view = open(NotesView.class, viewing);

        shadowOf(view).clickMenuItem(R.id.menu_edit);
        IntentForResult editing = shadowOf(view).getNextStartedActivityForResult();
        NotesEdit edit = open(NotesEdit.class, editing);
        type(edit, "Plan B\nnew");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        returnResult(view, editing, edit);
        // The viewer refreshes from the edit result before it is closed.
        assertEquals("Plan B\nnew", ((TextView) view.findViewById(R.id.textView1)).getText().toString());
        // Going back is what finishes the viewer with the result that makes the list reload.
        view.onBackPressed();
        returnResult(list, viewing, view);

        assertEquals("Plan B", rowText(list, 0, R.id.textView1));
        assertEquals("Plan B\nnew", db.getNotes().get(0).noteText);
    }

    @Test
    public void deletesANoteFromTheList() throws Exception {
        db.addNote("Gone soon");
        NotesList list = startList();

        rowPopup(list, 0, 1);
        // Delete asks for confirmation first. With no notes left, getNotes returns null rather
        // than an empty list.
        confirm();

        assertEquals(0, grid(list).getAdapter().getItemCount());
        assertNull(db.getNotes());
    }

    @Test
    public void deletesANoteFromTheViewer() throws Exception {
        db.addNote("Gone soon");
        NotesList list = startList();
        grid(list).getLayoutManager().findViewByPosition(0).performClick();
        IntentForResult viewing = shadowOf(list).getNextStartedActivityForResult();
        NotesView view = open(NotesView.class, viewing);

        shadowOf(view).clickMenuItem(R.id.menu_delete);
        confirm();
        returnResult(list, viewing, view);

        assertEquals(0, grid(list).getAdapter().getItemCount());
        assertNull(db.getNotes());
    }

    @Test
    public void anEmptiedNoteAsksToBeDeletedAndLeavesTheList() throws Exception {
        db.addNote("Keep me");
        // "Empty me" is newer, so it is row 0, the row edited below.
        db.addNote("Empty me");
        NotesList list = startList();
        rowPopup(list, 0, 0);
        IntentForResult editing = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(NotesList.UPDATE_NOTE, editing.requestCode);
        NotesEdit edit = open(NotesEdit.class, editing);

        // Text of blanks only does not save: the editor asks for confirmation and stays open until
        // it gets it.
        type(edit, "   ");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        idle(0);
        assertFalse(edit.isFinishing());
        confirm();
        returnResult(list, editing, edit);

        // Once confirmed, the editor finishes with DELETE_NOTE, and the list drops that note.
        assertEquals(NotesList.DELETE_NOTE, shadowOf(edit).getResultCode());
        assertEquals(1, grid(list).getAdapter().getItemCount());
        assertEquals("Keep me", rowText(list, 0, R.id.textView1));
        assertEquals(1, db.getNotes().size());
    }

    @Test
    public void aNewNoteLeftEmptyIsNotSaved() {
        NotesEdit edit = Robolectric.buildActivity(NotesEdit.class).setup().get();
        // A new note, started with no extras, that holds only whitespace finishes with
        // RESULT_CANCELED and writes nothing.
        type(edit, "  \n ");
        shadowOf(edit).clickMenuItem(R.id.menu_save);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertNull(db.getNotes());
    }

    @Test
    public void theTitleIsTheFirstLineOrTheFirstHundredCharacters() {
        // The title is the first non-blank line, trimmed: "\n\n  Shopping\nmilk\n" gives
        // "Shopping".
        assertEquals("Shopping", new NoteObj("\n\n  Shopping\nmilk\n").noteTitle);
        assertEquals("Shopping", new NoteObj("Shopping\nmilk").noteTitle);
        StringBuilder longLine = new StringBuilder();
        for (int i = 0; i < 25; i++) longLine.append("word ");
        // Twenty-five copies of "word " make 125 characters, so the title stops at the first 100.
        assertEquals(longLine.substring(0, 100), new NoteObj(longLine + "\nsecond line").noteTitle);
        assertEquals("short", new NoteObj("short").noteTitle);
    }

    @Test
    public void aLongPressOpensTheMenuWithoutOpeningTheNote() throws Exception {
        db.addNote("Diary\nA quiet day.");
        NotesList list = startList();
        View row = grid(list).getLayoutManager().findViewByPosition(0);
        // The press is held for twice the long-press timeout. The release after it must not count
        // as a tap that opens the note.
        com.ixravel.tools.Ui.longPress(row, 10, 10, android.view.ViewConfiguration.getLongPressTimeout() * 2);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertNull("the release opened the note too", shadowOf(list).getNextStartedActivityForResult());
    }

    @Test
    public void aNoteThatCannotBeWrittenIsNotReportedAsSaved() {
        // A directory at the database path makes writing fail. The editor then shows the error
        // snackbar and stays open instead of finishing.
        new File(PrefManager.getInstance(RuntimeEnvironment.getApplication()).getVaultLoc(), "notes.db").mkdirs();
        NotesEdit edit = Robolectric.buildActivity(NotesEdit.class).setup().get();
        type(edit, "Shopping");
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        idle(0);
        assertFalse(edit.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error), com.ixravel.tools.Ui.snackbarText(edit));

        NoteObj kept = new NoteObj("Plan");
        kept.id = 1L;
        // Updating an existing note (id 1, passed in through toIntent) fails the same way and
        // keeps the editor open.
        NotesEdit editing = Robolectric.buildActivity(NotesEdit.class, kept.toIntent()).setup().get();
        type(editing, "Plan B");
        shadowOf(editing).clickMenuItem(R.id.menu_save);
        assertFalse(editing.isFinishing());
    }

    @Test
    public void aTaskListNoteComesBackWithItsItems() {
        NoteObj tasks = new NoteObj("Groceries", new ArrayList());
        // A task-list note keeps its task list through toBundle and the NoteObj built from that
        // bundle.
        assertNotNull(new NoteObj(tasks.toBundle()).tasks);
        // a list holding a note not saved yet, whose id is null
        assertEquals(-1, new ArrayList<>(java.util.Arrays.asList(tasks)).indexOf(db.addNote("kept")));
    }
}
