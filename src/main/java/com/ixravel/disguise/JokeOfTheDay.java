/*
 * Shows a joke fetched from a web endpoint as JSON and lets the user tap for another, as one of
 * the disguise screens. One GetJoke task is held in a field: getJoke() starts a new one only when
 * none is running, and onDestroy cancels it. The task hides the views while it loads, then shows
 * either the category title and HTML-rendered joke or a no-connection message. The title and text
 * are saved in onSaveInstanceState and restored in onCreate, so a rotation keeps the joke instead
 * of fetching a new one.
 */
package com.ixravel.disguise;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixravel.R;
import com.ixravel.utils.HttpUtils;

import org.json.JSONObject;

public class JokeOfTheDay extends BaseDisguise{
	
	TextView title, text;
	ProgressBar pBar;
	/**
	 * Holds the latest task, so getJoke() can tell whether a fetch is in progress and onDestroy
	 * can cancel it.
	 */
	GetJoke getJoke;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disguise_joke_of_the_day);
		
		Toolbar tb = findViewById(R.id.toolbar1);
		tb.setTitle(String.format("  %s", getString(R.string.disguise_title_jokes)));
		tb.setLogo(R.mipmap.ic_disguise_jokes_main);
		// Tapping the layout or the joke text both request a new joke, and both go through the
		// same running-task guard.
		findViewById(R.id.linearLayout1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getJoke();
			}
		});
		
		tb.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed.
				goPastDisguise();
				return false;
			}
		});
		
		pBar = findViewById(R.id.progressBar1);
		title = findViewById(R.id.textView1);
		text = findViewById(R.id.textView2);
		text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getJoke();
			}
		});
		
		if(isPreview|isActivate){
			showTooltip(tb, R.string.disguise_longPressLogo);
		((ViewStub)findViewById(R.id.mobclix_stub)).inflate();
		}
		
		// These locals shadow the view fields, which is why the fields are reached through this
		// below.
		CharSequence title = null, text = null;
		if(savedInstanceState!=null){
			title = savedInstanceState.getCharSequence("titleText", null);
			text = savedInstanceState.getCharSequence("text", null);
		}
		
		if(title != null)this.title.setText(title);
		// an empty text was saved while a joke was still loading: fetch one again
		if(text!=null&&text.length()>0)this.text.setText(text);
		else getJoke();
	}
	
	private void getJoke(){
		// An AsyncTask can run only once, so a new one is built each time. Two quick taps give one
		// fetch: the second sees RUNNING and does nothing.
		if(getJoke == null || getJoke.getStatus() != AsyncTask.Status.RUNNING){
			getJoke = new GetJoke();
			getJoke.execute();
		}
	}

	class GetJoke extends AsyncTask<Void, Void, JokeItem>{

		@Override
		protected JokeItem doInBackground(Void... params) {
			try {
				// The jokes server's address is a setting, with the code's own address as its default.
				String retVal = HttpUtils.getStaticPage(System.getProperty("ixravel.jokes.url",
						"https://app-vendor.example/jokes/disguise.php"));
				if(retVal!=null){
					JSONObject jObj = new JSONObject(retVal);
					return new JokeItem(jObj.getString("catTitle"), jObj.getString("joke"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPreExecute(){
			pBar.setVisibility(View.VISIBLE);
			title.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
		}
		
		@Override
		public void onPostExecute(JokeItem jItem){
			if(jItem!=null){
				title.setText(jItem.title);
				title.setVisibility(View.VISIBLE);
				text.setText(jItem.text);
				text.setVisibility(View.VISIBLE);
			}else{
				// On failure the title is hidden and the message goes into the joke text view.
				title.setVisibility(View.GONE);
				text.setText(R.string.jokeoftheday_no_internet_connection);
				text.setVisibility(View.VISIBLE);
			}
			pBar.setVisibility(View.GONE);
		}
	}
	
	class JokeItem{
		public String title;
		public Spanned text;
		JokeItem(String title, String text){
			this.title = title;
			// The joke is parsed as HTML, so markup in the server's text is shown as styled text
			// rather than raw tags.
			this.text = Html.fromHtml(text);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt the download thread, and a cancelled AsyncTask skips
		// onPostExecute, so the destroyed views are not touched.
		if (getJoke != null) getJoke.cancel(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys must match the ones read back in onCreate.
		outState.putCharSequence("titleText", title.getText());
		outState.putCharSequence("text", text.getText());
	}
	
	
}
