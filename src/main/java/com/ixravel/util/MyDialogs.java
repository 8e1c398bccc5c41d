/*
 * Builds and shows AlertDialogs for file and folder actions: delete confirmation, renaming,
 * unhiding, creating a folder and picking an entry from a directory. Results go back through
 * OnSelectionListener or OnDeleteConfirmedListener callbacks rather than return values, so callers
 * act inside those callbacks. The folder pickers share the static itemNo as their current
 * selection, and the unhide dialog keeps itself in a static field so its custom close button can
 * dismiss it. Because this state is class-wide, only one picker or unhide dialog should be open at
 * a time.
 */
package com.ixravel.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.ixravel.R;
import com.ixravel.utils.Utils;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.util.Arrays;

public class MyDialogs {
	/**
	 * Index of the checked row in whichever folder picker was opened last; reset on each open and
	 * read by its positive button.
	 */
	static private int itemNo;
	/**
	 * Most recently created unhide dialog, kept so the layout's close ImageButton, which is not a
	 * dialog button, can dismiss it.
	 */
	static private AlertDialog unhideDialog;
	
	/**
	 * onSelected gets the entered or chosen name, onCancelled the negative or close action,
	 * onDismissed a back press or outside touch where the dialog sets a cancel listener.
	 */
	public interface OnSelectionListener {
		void onSelected(String name);
		void onCancelled();
		void onDismissed();
	}
	
	public interface OnDeleteConfirmedListener{
		void onConfirmed();
	}
	
	/**
	 * Calls onConfirmed only on the positive button; the negative button just dismisses and
	 * notifies nobody.
	 */
	public static void deleteConfirmDialog(Activity act, String msg, final OnDeleteConfirmedListener listener){
		AlertDialog.Builder b = new AlertDialog.Builder(act);
		b.setMessage(msg);
		b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onConfirmed();
			}
		});
		b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		b.create().show();
	}
	
	 /**
	  * A back press or outside touch here reaches no listener, because no OnCancelListener is set;
	  * only the two buttons report back.
	  */
	 public static void showRenameDialog(Activity act, String currentName,
			   final OnSelectionListener selectionListener) {

			  FrameLayout container = new FrameLayout(act);
			  int padInPixels = (int) Utils.dipToPixels(act, 16);
			  container.setPadding(padInPixels, padInPixels, padInPixels, padInPixels);

			  final EditText editText = new EditText(act);
			  container.addView(editText);

			  editText.setSelectAllOnFocus(true);
			  editText.setText(currentName);
			  // The URI text variation gives a plain single-line keyboard without
			  // autocorrect-style input for file names.
			  editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			  editText.setLines(1);
			  editText.requestFocus();


			  AlertDialog.Builder b = new AlertDialog.Builder(act)
			   .setTitle(R.string.Rename)
			   .setView(container)
			   .setPositiveButton(R.string.Rename, new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			     // Surrounding spaces are dropped before the callback, so "  Trip " arrives as
			     // "Trip"; an all-space entry arrives as an empty string.
			     String name = editText.getText().toString().trim();
			     selectionListener.onSelected(name);
			    }
			   })
			   .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			     selectionListener.onCancelled();
			    }
			   });

			  b.create().show();
			 }
	 
	 /**
	  * Shows the name read-only with the cursor at its end; the user can only confirm or cancel
	  * it.
	  */
	 public static void unhideDialog(final Activity act, String currentName,
				final OnSelectionListener selectionListener) {
		 
			AlertDialog.Builder b = new AlertDialog.Builder(act);

			LayoutInflater inflater = act.getLayoutInflater();
			View v = inflater.inflate(R.layout.unhidedialog, null);
			final EditText unHideText = v.findViewById(R.id.editText1);
			// Disabled so the shown name cannot be edited; the positive button returns it as set.
			unHideText.setEnabled(false);
			unHideText.setText(currentName);
			// The selection is posted so it runs after the view is laid out and its text is in
			// place; a null name skips it.
			if(currentName != null){
				unHideText.post(new Runnable() {
		            @Override
		            public void run() {
		            		unHideText.setSelection(unHideText.getText().length());
		            }
		        });
			}
			unHideText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			
			ImageButton closeButton = v.findViewById(R.id.imageButton1);
			closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Order matters: the caller hears the cancel first, then the dialog stored in
					// the static field is closed.
					selectionListener.onCancelled();
					unhideDialog.dismiss();
				}
			});
			
			b.setMessage(R.string.unhide_dialog_message);
			b.setView(v);
			b.setPositiveButton(R.string.Unhide, new DialogInterface.OnClickListener() {

				   @Override
				   public void onClick(DialogInterface dialog, int which) {
				     String name = unHideText.getText().toString().trim();
				     selectionListener.onSelected(name);
				     dialog.dismiss();
				   }
				  });
			// An empty handler still dismisses, since AlertDialog buttons close the dialog
			// themselves, but no listener is told.
			b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			     @Override
			     public void onClick(DialogInterface dialog, int which) {
			     }
			    });

			
			// Stored before show so the close button's handler, which runs later, finds this
			// dialog.
			unhideDialog = b.create();
			unhideDialog.show();
		}
	 
	 /**
	  * Lists the entries of path with OK and Cancel buttons; the chosen name is passed to
	  * onSelected.
	  */
	 public static void moveFoldersDialog(final Activity act, String path, final OnSelectionListener listener){
		 showFoldersDialog(act, path, listener, act.getString(android.R.string.ok), act.getString(android.R.string.cancel), "Move to?");
	 }
	 
	 public static void createFolderDialog (final Activity act, final OnSelectionListener selectionListener, final String source){
		  getCreateFolderDialog(act, selectionListener, source).show();
	 }

	 /**
	  * Returns the dialog unshown so callers can adjust it before calling show.
	  */
	 static AlertDialog getCreateFolderDialog(final Activity act,
	   final OnSelectionListener selectionListener, final String source) {

	  AlertDialog.Builder b = new AlertDialog.Builder(act);

	  b.setTitle(R.string.create_folder);

	  FrameLayout container = new FrameLayout(act);
	  int padInPixels = (int) Utils.dipToPixels(act, 16);
	  container.setPadding(padInPixels, padInPixels, padInPixels, padInPixels);


	  final EditText editText = new EditText(act);
	  container.addView(editText);


	  editText.setSelectAllOnFocus(true);
	  String newFile = act.getString(R.string.new_folder);

	  // With a source directory, asks FileUtils for a name for the default folder inside it; any
	  // exception keeps the plain default text.
	  if(source != null){
	   try{
	    newFile = FileUtils.IO.newFileName(new File(source, newFile)).getName();
	   }catch(Exception e){}
	  }

	  editText.setText(newFile);
	  editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
	  editText.setLines(1);
	  editText.requestFocus();


	  b.setView(container);
	  b.setPositiveButton(R.string.create_folder, new DialogInterface.OnClickListener() {

	   @Override
	   public void onClick(DialogInterface dialog, int which) {
	    String name = editText.getText().toString().trim();
	    selectionListener.onSelected(name);
	   }
	  });
	  b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

	   @Override
	   public void onClick(DialogInterface dialog, int which) {
	    selectionListener.onCancelled();
	   }
	  });
	  b.setOnCancelListener(new OnCancelListener() {

	   @Override
	   public void onCancel(DialogInterface dialog) {
	    selectionListener.onDismissed();
	   }
	  });

	  
	  AlertDialog dialog = b.create();
	  // Forces the keyboard open as soon as the dialog appears, since the text field already has
	  // focus.
	  dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	  
	  return dialog;
	 }
	 
	 /**
	  * Row 0 is checked at start; a dialog with no rows never calls onSelected from its positive
	  * button.
	  */
	 public static void showFoldersDialog
	 (Activity act, String source_dir, final OnSelectionListener selectionListener,final String positiveMsg, final String negativeMsg, final String dialogTitle) {

			itemNo = 0;
			final File current_dir = new File(source_dir);
			// Creates the directory and its parents if missing, so a new path opens as an empty
			// list.
			current_dir.mkdirs();
			// list returns null when the path is not a readable directory; then no dialog is shown
			// and no callback runs.
			final String[] list = current_dir.list(FileUtils.Filters.nonHiddenFileNameFilter());
			if (list == null)
				return;
			try{
			// Sorts by String natural order, which is case-sensitive: ["b","A","a"] becomes
			// ["A","a","b"].
			Arrays.sort(list);
			}catch(Exception e){}
			AlertDialog.Builder b = new AlertDialog.Builder(act);
			b.setSingleChoiceItems(list, itemNo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int position) {

					// Only records the tap; nothing is reported until the positive button.
					itemNo = position;
				}
			});
			b.setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// Guards the empty list: with no entries itemNo is 0 and 0 > 0 fails, so
			    	// onSelected is skipped.
			    	if(list.length>itemNo){
			    	selectionListener.onSelected(list[itemNo]);
			    }}
			});

			b.setNegativeButton(negativeMsg, new DialogInterface.OnClickListener() {

				   @Override
				   public void onClick(DialogInterface dialog, int which) {
				    selectionListener.onCancelled();
				   }
				  });
			
			b.setTitle(dialogTitle);

			b.setOnCancelListener(new OnCancelListener() {

			   @Override
			   public void onCancel(DialogInterface dialog) {
			    selectionListener.onDismissed();
			   }
			  });
			b.create().show();
		}
	 
	 /**
	  * Returns the first index whose entry equals string, or 0 when there is no match or an
	  * element is null, so an unknown name checks the first row.
	  */
	 private static int findStringIndexInArray(String string,String array[])
	 {
		 int i;

		 try
		 {
			 for(i=0;i<array.length;i++)
			 if(array[i].equals(string))
				 return i;
		 }
		 catch(Exception e)
		 {
			 
		 }
		 return 0;
	 }
	 public static void showFoldersDialog
	 (Activity act, String source_dir, String folderName, final OnSelectionListener selectionListener,final String positiveMsg, final String negativeMsg, final String dialogTitle) {

			itemNo = 0;
			final File current_dir = new File(source_dir);
			current_dir.mkdirs();
			final String[] list = current_dir.list(FileUtils.Filters.nonHiddenFileNameFilter());
			if (list == null)
				return;
			try{
			Arrays.sort(list);
			}catch(Exception e){}
			// Preselects folderName's row in the sorted list; a null or unmatched name leaves row
			// 0 checked.
			if(folderName!=null)
				itemNo=findStringIndexInArray(folderName,list);

			AlertDialog.Builder b = new AlertDialog.Builder(act);
			
			b.setSingleChoiceItems(list, itemNo, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int position) {

					itemNo = position;
				}
			});
			b.setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	if(list.length>itemNo){
			    	selectionListener.onSelected(list[itemNo]);
			    }}
			});

			b.setNegativeButton(negativeMsg, new DialogInterface.OnClickListener() {

				   @Override
				   public void onClick(DialogInterface dialog, int which) {
				    selectionListener.onCancelled();
				   }
				  });
			b.setTitle(dialogTitle);

			b.setOnCancelListener(new OnCancelListener() {

			   @Override
			   public void onCancel(DialogInterface dialog) {
			    selectionListener.onDismissed();
			   }
			  });
			b.create().show();
		}
}
