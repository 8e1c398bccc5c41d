/*
 * A working calculator that doubles as the unlock screen. onCreate builds a five-row, four-column
 * grid of buttons from data. Each press goes through process, which edits the expression in
 * current, evaluates it with exp4j on "=", and then passes the new text to checkLogin. When the
 * text equals the stored PIN or escape PIN, checkLogin finishes in preview, activate or
 * remote-hide runs, or else opens Vault with isCaught marking an escape-PIN match.
 */
package com.ixravel.disguise;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.gridlayout.widget.GridLayout;

import com.ixravel.R;
import com.ixravel.objects.SingleTon;
import com.ixravel.utils.Utils;
import com.ixravel.vault.Vault;

import java.text.NumberFormat;
import java.util.Locale;

import net.objecthunter.exp4j.ExpressionBuilder;

@SuppressWarnings("ALL")
public class CalculatorDisguise extends BaseDisguise {

	TextView text;
	TextView current;

	/**
	 * Labels by grid row. The last row holds two entries because "=" spans rows 3 and 4 of column
	 * 3, and "0" spans columns 1 and 2 of row 4.
	 */
	String[][] data = { {"AC", "DEL", "÷", "x"}, {"7", "8", "9", "-"}, {"4", "5", "6", "+"}, {"1", "2", "3", "="}, {".", "0"} };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calculator_disguise);
		text = findViewById(R.id.textView1);

		Toolbar toolbar = findViewById(R.id.toolbar1);
		toolbar.setTitle(R.string.disguise_title_calculator);
		current = findViewById(R.id.current);
		GridLayout gridlayout = findViewById(R.id.gridLayout);
		gridlayout.setRowCount(5);
		gridlayout.setColumnCount(4);
		Utils.dipToPixels(this, 1);

		for (int row = 0; row < data.length; row++) {
			for (int column = 0; column < data[row].length; column++) {
				Button button = new Button(this);
				button.setBackgroundResource(R.drawable.calculator_disguise_greenoverlay_btn);
				button.setText(data[row][column]);

				// Each cell spans one row and one column unless changed below, and weight 1.0f
				// shares the free space evenly. For example, "0" at row 4, column 1 with c = 2
				// fills columns 1 and 2, and "=" fills the remaining slot at column 3.
				int c = 1, r = 1;
				if (data[row][column].equals("=")) {
					r = 2;
					button.setBackgroundResource(R.drawable.blueoverlay_btn);
					button.setText("=");
				}
				if (data[row][column].equals("0")) {
					c = 2;
				}
				GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(GridLayout.spec(row, r, 1.0f), GridLayout.spec(column, c, 1.0f));
				button.setLayoutParams(layoutParams);
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The label read back is the key given to process, so the strings in data
						// must match the switch cases.
						String press = ((TextView) arg0).getText().toString();
						process(press);
					}
				});
				button.setGravity(Gravity.CENTER);

				gridlayout.addView(button);
			}
		}

		if (isPreview) {
			showTooltip(gridlayout, getString(R.string.disguise_calculator_preview_tooltip));
		}
		if (isActivate) {
			showTooltip(gridlayout, getString(R.string.disguise_calculator_activate_tooltip));
		}
	}

	public void process(String press) {
		hideTooltip();
		switch (press) {
			case "AC":
				current.setText("");
				break;
			// Display symbols are turned into the operators exp4j parses: "x" becomes "*" and "÷"
			// becomes "/".
			case "x":
				current.setText(String.format(Locale.getDefault(), "%s%s", current.getText().toString(), "*"));
				break;
			case "÷":
				current.setText(String.format(Locale.getDefault(), "%s%s", current.getText().toString(), "/"));
				break;
			case "=":
				try {
					// A malformed expression such as "5+" throws here. The trace is printed and
					// current keeps its text.
					double result = new ExpressionBuilder(current.getText().toString()).build().evaluate();
					// The result is formatted for the default locale, so 1234.5 shows as "1,234.5"
					// in an English locale.
					current.setText(NumberFormat.getInstance().format(result));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case "DEL":
				if (current.getText().length() > 0) {
					current.setText(current.getText()
						.subSequence(0, current.getText()
							.length() - 1));
				}
				break;
			case "0":
			case "1":
			case "2":
			case "3":
			case "4":
			case "5":
			case "6":
			case "7":
			case "8":
			case "9":
			case ".":
			case "-":
			case "+":
			case "%":
				current.setText(String.format(Locale.getDefault(), "%s%s", current.getText().toString(), press));
				break;
		}

		// Runs after every key, so a PIN matches as soon as its last digit is entered, with no
		// confirming key.
		checkLogin(current.getText().toString());
	}

	private void checkLogin(String password) {
		boolean isCaught = false;
		// Only the escape PIN sets isCaught. The normal PIN opens the same paths with isCaught
		// false.
		if (password.equals(prefs.getEscapePin())) {
			isCaught = true;
		}

		if (password.equals(prefs.getPin()) || password.equals(prefs.getEscapePin())) {
			if (isActivate) {
				setResult(RESULT_OK, getIntent());
			}

			if (isPreview || isActivate) {
				finish();
			} else if (getIntent().getBooleanExtra("fromRemoteHide", false)) {
				// In remote-hide runs the result is RESULT_OK with no data intent, unlike the
				// activate path.
				setResult(RESULT_OK);
				finish();
			} else {

				// isCaught goes into the shared SingleTon field and the intent extra. putExtras
				// runs after putExtra, so a launching extra with the same name replaces it.
				SingleTon.isCaught = isCaught;
				Intent intent = new Intent(this, Vault.class);
				intent.putExtra("isCaught", isCaught);
				intent.putExtras(getIntent());
				startActivity(intent);
				// Clearing the display leaves the calculator empty when the user returns from the
				// vault.
				current.setText("");
			}
		}
	}

}
