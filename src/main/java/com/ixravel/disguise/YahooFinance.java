/*
 * Shows a currency converter screen whose toolbar, when long-pressed, calls goPastDisguise.
 * Choosing a currency, pressing convert, or opening the screen starts a GetDataTask. The task
 * fetches the rate for the selected pair off the UI thread through getData. It then writes the
 * amount times the rate into the lower field. The selected currencies and both amounts are saved
 * and restored across recreation through onSaveInstanceState and onCreate.
 */
package com.ixravel.disguise;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.ixravel.R;
import com.ixravel.utils.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YahooFinance extends BaseDisguise {

	// YQL exchange-rate query; the quoted currency pairs go between url_pre and url_post
	// The rate server's address is a setting, with the code's own address as its default.
	static final String url_pre = System.getProperty("ixravel.rates.url", "http://query.yahooapis.com/")
			+ "v1/public/yql?q=select%20*%20from%20yahoo.finance.xchange%20where%20pair%20in%20(";
	static final String url_post = ")&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys&callback=";

	Toolbar pastDisguise;

	Button fromBtn, toBtn;
	ProgressBar pBar;
	EditText fromEdit, toEdit;
	View convertBtn;

	GetDataTask task;

	/**
	 * Index order matters: showCurrencyDialog uses each index as the menu item id and maps the
	 * clicked id back through this array.
	 */
	final CharSequence[] items = { "USD", "INR", "EUR", "GBP", "AUD", "BTC", "JPY", "CNY", "SGD", "PKR", "CAD" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disguise_currency_converter);

		pastDisguise = findViewById(R.id.toolbar1);
		pastDisguise.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				goPastDisguise();
				// Returning false leaves the long press unconsumed, so other handling of it can
				// still run.
				return false;
			}
		});
		pastDisguise.setTitle(String.format("  %s", getString(R.string.disguise_title_currency_converter)));
		pastDisguise.setLogo(R.mipmap.ic_disguise_currency_converter_one);

		fromBtn = findViewById(R.id.button2);
		toBtn = findViewById(R.id.button3);
		fromBtn.setText(items[0]);
		fromBtn.setTag(items[0]);
		toBtn.setText(items[1]);
		toBtn.setTag(items[1]);
		pBar = findViewById(R.id.progressBar1);

		fromBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showCurrencyDialog((Button) v);
			}
		});

		toBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showCurrencyDialog((Button) v);
			}
		});

		fromEdit = findViewById(R.id.editText1);
		toEdit = findViewById(R.id.editText2);
		convertBtn = findViewById(R.id.imageButton1);
		convertBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				doConvert();
			}
		});

		if (isPreview || isActivate) {
			showTooltip(pastDisguise, "here is a link https://google.com");
			((ViewStub) findViewById(R.id.mobclix_stub)).inflate();
		}

		if (savedInstanceState != null) {
			fromEdit.setText(savedInstanceState.getString("fromVal", "1"));
			toEdit.setText(savedInstanceState.getString("toVal", "0"));

			String toCurr = savedInstanceState.getString("toCur", "INR");
			String fromCur = savedInstanceState.getString("fromCur", "USD");

			// The tag, not the text, is what GetDataTask and the popup compare against, so both
			// must be restored together.
			toBtn.setTag(toCurr);
			toBtn.setText(toCurr);

			fromBtn.setTag(fromCur);
			fromBtn.setText(fromCur);
		} else {
			fromEdit.setText("1");
		}

		// Runs on every creation, so a restored screen refreshes the result instead of keeping the
		// saved one.
		doConvert();
	}

	private void showCurrencyDialog(final Button btn) {
		PopupMenu menu = new PopupMenu(this, btn, Gravity.BOTTOM);
		Menu menu1 = menu.getMenu();
		for (int i = 0; i < items.length; i++) {
			menu1.add(0, i, i, items[i]);
		}

		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override public boolean onMenuItemClick(MenuItem item) {
				int whichButtonId = item.getItemId();

				// Picking the currency already shown does nothing, which avoids a pointless
				// network request.
				if (!btn.getTag().equals(items[whichButtonId])) {
					btn.setTag(items[whichButtonId]);
					btn.setText(items[whichButtonId]);
					doConvert();
				}

				return true;
			}
		});
		menu.show();
	}

	private void doConvert() {
		// Only a running task is cancelled; a finished or pending one is simply replaced by the
		// new one.
		if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) task.cancel(true);
		task = new GetDataTask();
		task.execute();
	}

	private class GetDataTask extends AsyncTask<Void, Void, DataObject[]> {

		/**
		 * Field initializers run when doConvert constructs the task on the UI thread, so the pair
		 * is fixed at that moment, for example "USD" and "INR" become "USDINR".
		 */
		String pairKey = String.format("%s%s", fromBtn.getTag(), toBtn.getTag());

		@Override protected DataObject[] doInBackground(Void... params) {
			try {
				return getData(pairKey);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			convertBtn.setVisibility(View.INVISIBLE);
			pBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(DataObject[] obj) {
			// A null result means getData failed, so the lower field keeps its old value while the
			// button and spinner still reset below.
			if (!isCancelled() && obj != null) {
				try {
					// If the amount is not a number, the exception is caught and the lower field
					// is left unchanged. Example: an amount of 2 and a rate of 83.5 give 167.0.
					float fromValue = Float.parseFloat(fromEdit.getText().toString());
					float result = fromValue * obj[0].rate;
					toEdit.setText(String.valueOf(result));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			convertBtn.setVisibility(View.VISIBLE);
			pBar.setVisibility(View.INVISIBLE);
		}

	}

	public DataObject[] getData(String... entries) {
		try {
			DataObject[] objs = new DataObject[entries.length];
			StringBuilder finalUrlStr = new StringBuilder();
			finalUrlStr.append(url_pre);

			// Each pair is quoted; the quotes are percent-encoded, as a URL needs.
			for (String entry : entries) {
				finalUrlStr.append("%22");
				finalUrlStr.append(entry);
				finalUrlStr.append("%22");
				finalUrlStr.append(",");
			}

			// Drops the comma after the last pair, so one entry gives "(%22USDINR%22)" before
			// url_post.
			finalUrlStr.deleteCharAt(finalUrlStr.length() - 1);
			finalUrlStr.append(url_post);
			String json = HttpUtils.getStaticPage(finalUrlStr.toString());
			JSONObject jobj = new JSONObject(json);
			jobj = jobj.getJSONObject("query").getJSONObject("results");
			// The response holds an array of rates for several pairs but a single object for one
			// pair, so the two shapes are read differently.
			if (entries.length > 1) {
				JSONArray jarr = jobj.getJSONArray("rate");
				for (int i = 0, r = jarr.length(); i < r; i++) {
					objs[i] = new DataObject(jarr.getJSONObject(i));
				}
			} else {
				objs[0] = new DataObject(jobj.getJSONObject("rate"));
			}
			return objs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	class DataObject {

		String pairId, date;
		float rate, ask, bid;
		public String time;

		/**
		 * Every field is required. A missing key throws JSONException and a non-numeric rate, ask
		 * or bid throws NumberFormatException, and getData catches both.
		 */
		DataObject(JSONObject jobj) throws JSONException {
			pairId = jobj.getString("id");
			rate = Float.parseFloat(jobj.getString("Rate"));
			time = jobj.getString("Time");
			date = jobj.getString("Date");
			ask = Float.parseFloat(jobj.getString("Ask"));
			bid = Float.parseFloat(jobj.getString("Bid"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Button text always matches its tag, so saving the text is enough for onCreate to restore
		// both.
		outState.putString("fromCur", fromBtn.getText().toString());
		outState.putString("toCur", toBtn.getText().toString());
		outState.putString("fromVal", fromEdit.getText().toString());
		outState.putString("toVal", toEdit.getText().toString());
	}
}
