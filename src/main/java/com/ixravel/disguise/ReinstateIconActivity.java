/*
 * Restores the default audio launcher alias when its state is neither default nor enabled, then
 * opens the Disguise activity and closes itself. In that case it first disables each alias in the
 * list, the other audio icons and the calculator, currency and jokes aliases, and then enables the
 * default. That keeps only the default entry among these aliases on. If the default alias is
 * already usable, no component state changes and the activity just forwards to Disguise.
 */
package com.ixravel.disguise;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ReinstateIconActivity extends AppCompatActivity {

	/**
	 * The default audio alias is left out of this list because it is the one enabled afterwards.
	 */
	private String listOfAliasesToDisable[] = {"AudioDisguiseEntryOne", "AudioDisguiseEntryTwo","AudioDisguiseEntryThree","AudioDisguiseEntryFour",
			"AudioDisguiseEntryFive","AudioDisguiseEntrySix","CalculatorDisguiseEntryDefault","CurrencyDisguiseEntryDefault","JokesDisguiseEntryDefault"};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ComponentName component = new ComponentName(this, getPackageName()+".AudioDisguiseEntryDefault");
		int currentSetting = getPackageManager().getComponentEnabledSetting(component);
		if(!(currentSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || currentSetting==PackageManager.COMPONENT_ENABLED_STATE_ENABLED)){
			//disable all aliases before enabling the default one.
			for(String str : listOfAliasesToDisable){
				getPackageManager().setComponentEnabledSetting(new ComponentName(this, getPackageName()+"."+str), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
			getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		}
		startActivity(new Intent(this, Disguise.class));
		// finish() removes this activity from the back stack, so Back from the disguise does not
		// return here.
		finish();
	}

}
