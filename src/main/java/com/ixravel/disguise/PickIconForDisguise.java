/*
 * Lists the disguise screens the app can wear and switches its launcher icon between them. Each
 * screen holds one or more launcher aliases (components in this package), and an alias counts as
 * the active icon through its PackageManager enabled state. Activate opens the screen's preview
 * component with an "activate" flag and the alias name. The result comes back in onActivityResult,
 * which disables every tracked alias, enables the named one, and then restarts home-screen apps.
 * The no-icon screen has no preview component and goes through an outside intent instead. Its
 * result either hides every alias or restores the default audio icon, and a broadcast then shares
 * the hide-icon state.
 */
package com.ixravel.disguise;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.R;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.PopupMenuCompat;
import com.ixravel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PickIconForDisguise extends ActivityLogout{

	/**
	 * Order matters: index 0 must be the audio screen, since bindItem shows the settings button
	 * only at position 0 and onActivityResult re-enables icon 0 of screen 0.
	 */
	ArrayList<DisguiseScreen> disguiseScreens = new ArrayList<DisguiseScreen>(3);
	RecyclerAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings_change_disguise_screen);
		setContentView(R.layout.pick_icon_for_disguise);
		// The pm field must be set before any DisguiseObj is built, because the constructors and
		// the enable and disable calls all read it.
		pm = getPackageManager();
		final String packageName = getPackageName();
		// Any failure here, such as a missing action bar, is ignored and only the up arrow is
		// lost.
		try{getSupportActionBar().setDisplayHomeAsUpEnabled(true);}catch(Exception e){}

		ArrayList<DisguiseObj> disguiseAudioManagerIcons = new ArrayList<PickIconForDisguise.DisguiseObj>(7);
		// Only the default audio entry passes true. So when every alias is still in its manifest
		// default state, it alone counts as active, and the others count only once explicitly
		// enabled.
		disguiseAudioManagerIcons.add(new DisguiseObj(R.mipmap.ic_launcher, "AudioDisguiseEntryDefault", pm, packageName, true));
		disguiseAudioManagerIcons.add(new DisguiseObj(R.mipmap.ic_disguise_audio_one, "AudioDisguiseEntryOne", pm, packageName, false));
		disguiseAudioManagerIcons.add(new DisguiseObj(R.mipmap.ic_disguise_audio_seven, "AudioDisguiseEntryTwo", pm, packageName, false));
		disguiseAudioManagerIcons.add(new DisguiseObj(R.mipmap.ic_disguise_audio_three, "AudioDisguiseEntryThree", pm, packageName, false));
		disguiseAudioManagerIcons.add(new DisguiseObj(R.mipmap.ic_disguise_audio_four, "AudioDisguiseEntryFour", pm, packageName, false));
		disguiseAudioManagerIcons.add(new DisguiseObj(R.mipmap.ic_disguise_audio_five, "AudioDisguiseEntryFive", pm, packageName, false));
		disguiseAudioManagerIcons.add(new DisguiseObj(R.mipmap.ic_disguise_audio_six, "AudioDisguiseEntrySix", pm, packageName, false));
		// This constructor sets currentIcon to the first active icon. For example, if only
		// AudioDisguiseEntryThree is enabled, currentIcon becomes 3; if none are active, it stays
		// 0.
		disguiseScreens.add(new DisguiseScreen(disguiseAudioManagerIcons, "AudioDisguisePreview", packageName, getString(R.string.disguise_title_audio_manager), getString(R.string.disguise_desc_audio_manager), 0f));
		disguiseScreens.add(new DisguiseScreen(R.mipmap.ic_disguise_calculator, "CalculatorDisguiseEntryDefault", pm, packageName, false, "CalculatorDisguiseEntryPreview", getString(R.string.disguise_title_calculator), getString(R.string.disguise_desc_calculator), 0f));
		disguiseScreens.add(new DisguiseScreen(R.mipmap.ic_disguise_currency_converter_one, "CurrencyDisguiseEntryDefault", pm, packageName, false, "CurrencyDisguisePreview", getString(R.string.disguise_title_currency_converter), getString(R.string.disguise_desc_currency_converter), 0f));
		// The no-icon option is offered only for PIN locks on devices with telephony (see
		// hasDialer).
		if(hasDialer()){
			// The intent carries the PIN, escape PIN and hide flag to the outside component. The
			// icon value -1 makes bindItem show the blank launcher image.
			Intent intent = new Intent("com.ixravel.app.hideiconactivity");
			intent.putExtra("pin", prefs.getPin());
			intent.putExtra("escapePin", prefs.getEscapePin());
			intent.putExtra("hideAppIcon", prefs.hideAppIcon());
			// This constructor leaves previewComponent null, which sends both Preview and Activate
			// down the outside-intent path.
			disguiseScreens.add(new DisguiseScreen(new DisguiseObj(intent, -1, prefs.hideAppIcon()), getString(R.string.disguise_title_no_icon), getString(R.string.disguise_desc_no_icon), 0f));
		}
		disguiseScreens.add(new DisguiseScreen(R.mipmap.ic_disguise_jokes_main, "JokesDisguiseEntryDefault", pm, packageName, false, "JokesDisguisePreview", getString(R.string.disguise_title_jokes), getString(R.string.disguise_desc_joke), 0f));
		
		adapter = new RecyclerAdapter(getLayoutInflater());

		RecyclerView recyclerView = findViewById(R.id.recyclerView1);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
	}
	
	private class RecyclerAdapter extends RecyclerView.Adapter<RecViewHolder>{

		LayoutInflater mInflater;
		RecyclerAdapter(LayoutInflater inflater){
			this.mInflater = inflater;
		}
		
		@Override
		public RecViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecViewHolder(mInflater.inflate(R.layout.pick_icon_for_disguise_list_item, parent, false));
		}

		@Override
		public void onBindViewHolder(RecViewHolder holder, int position) {
			// Called for every visible row, including recycled holders, so bindItem must reset
			// every view and listener it touches.
			holder.bindItem(position, disguiseScreens.get(position));
		}

		@Override
		public int getItemCount() {
			return disguiseScreens!=null?disguiseScreens.size():0;
		}
		
	}
	
	class RecViewHolder extends RecyclerView.ViewHolder{
		ImageView icon;
		TextView title, description;
		Button preview, activate;
		ImageButton settings;
		RecViewHolder(View itemView){
			super(itemView);
			icon = itemView.findViewById(R.id.imageView1);
			title = itemView.findViewById(R.id.textView1);
			description = itemView.findViewById(R.id.textView2);
			preview = itemView.findViewById(R.id.button1);
			activate = itemView.findViewById(R.id.button2);
			settings = itemView.findViewById(R.id.imageButton1);
		}
		
		void bindItem(int position, final DisguiseScreen screen){
			// The row shows the screen's current icon. Values of 0 or less, as on the no-icon
			// screen, fall back to the blank image.
			DisguiseObj obj = screen.disguiseIcons.get(screen.currentIcon);
			if(obj.icon > 0)icon.setImageResource(obj.icon);
			else icon.setImageResource(R.drawable.ic_launcher_blank);
			title.setText(screen.title);
			description.setText(screen.description);
			// Every screen here is built with price 0f, so the label is Activate. A price such as
			// 1.5f would give "Buy ($1.5)".
			activate.setText(screen.price == 0f ? getString(R.string.activate) : "Buy ($"+screen.price+")");
			activate.setTag(screen);
			preview.setTag(screen);
			// The screen already in use has no Activate button.
			if(obj.isActive)activate.setVisibility(View.GONE);
			else activate.setVisibility(View.VISIBLE);
			// The settings button and listeners are reassigned on every bind, because a recycled
			// holder may carry another screen's state.
			if(position == 0){
				settings.setVisibility(View.VISIBLE);
				settings.setTag(screen);
				settings.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showAudioManagerSettings(screen, v);
					}
				});
			}else{
				settings.setVisibility(View.GONE);
			}
			preview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if(screen.previewComponent !=null){
						intent.setComponent(screen.previewComponent);
						intent.putExtra("preview", true);
						startActivity(intent);
					}else{
						try{
							// Request code 11 is used for both flows, but onActivityResult looks
							// only at the result code and the extras.
							startActivityForResult(Utils.toOwnPlugin(PickIconForDisguise.this, screen.disguiseIcons.get(0).outsideIntent), 11);
						}catch(ActivityNotFoundException e){
							// If nothing can handle the plugin intent, a web page is opened in its
							// place.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/plugins.html#noicon")));
						}
					}
				}
			});
			activate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if(screen.previewComponent != null){
						intent.setComponent(screen.previewComponent);
						intent.putExtra("activate", true);
						// The alias is passed as its toShortString form, the same form
						// enableIcon(String) compares against when the result comes back.
						intent.putExtra("component", screen.disguiseIcons.get(screen.currentIcon).component.toShortString());
						startActivityForResult(intent, 11);
					}else{
						try{
							startActivityForResult(Utils.toOwnPlugin(PickIconForDisguise.this, screen.disguiseIcons.get(0).outsideIntent), 11);
						}catch(ActivityNotFoundException e){
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/plugins.html#noicon")));
						}
					}
				}
			});
		}
		
	}
	
	private class DisguiseScreen{
		ArrayList<DisguiseObj> disguiseIcons;
		int currentIcon;
		ComponentName previewComponent;
		String description;
		public String title;
		float price;
		DisguiseScreen(ArrayList<DisguiseObj> disguiseIcons, String previewComponentAlias, String packageName, String title, String description, float price){
			this.disguiseIcons = disguiseIcons;
			final int size = disguiseIcons.size();
			for(int i=0;i<size;i++){
				if(disguiseIcons.get(i).isActive){
					currentIcon = i;
					break;
				}
			}
			this.previewComponent = new ComponentName(PickIconForDisguise.this, packageName+"."+previewComponentAlias);
			this.description = description;
			this.title = title;
			this.price = price;
		}
		
		DisguiseScreen(int icon, String componentAlias, PackageManager pm, String packageName, boolean isActive, String previewComponentAlias, String title, String description, float price){
			this.disguiseIcons = new ArrayList<PickIconForDisguise.DisguiseObj>(1);
			disguiseIcons.add(new DisguiseObj(icon,componentAlias, pm, packageName, isActive));
			this.currentIcon = 0;
			this.previewComponent = new ComponentName(PickIconForDisguise.this, packageName+"."+previewComponentAlias);
			this.description = description;
			this.title = title;
			this.price = price;
		}
		
		/**
		 * Price is never assigned and stays 0f, and previewComponent stays null.
		 */
		DisguiseScreen(DisguiseObj disguiseObj, String title, String description, float price){
			this.disguiseIcons = new ArrayList<PickIconForDisguise.DisguiseObj>(1);
			this.disguiseIcons.add(disguiseObj);
			currentIcon = 0;
			this.title = title;
			this.description = description;
		}
		
		/**
		 * Only enables. Callers first run disableAllIcons on every screen so the chosen alias is
		 * the one left on.
		 */
		void enableIcon(int position){
			this.currentIcon = position;
			disguiseIcons.get(currentIcon).enableComponent(pm);
		}
		/**
		 * Entries without a component, like the outside-intent entry, have only their flag
		 * cleared, since there is no alias to disable.
		 */
		void disableAllIcons(){
			for(DisguiseObj obj : disguiseIcons){
				if(obj.isActive){
					if(obj.component!=null){
						obj.disableComponent(pm);
					}else obj.isActive=false;
				}
			}
		}
		
		/**
		 * Enables each alias whose short string equals the returned name. Entries without a
		 * component are skipped.
		 */
		void enableIcon(String shortString){
			for(DisguiseObj obj : disguiseIcons){
				if(obj.component!=null){
					if(obj.component.toShortString().equals(shortString)){
						obj.enableComponent(pm);
					}
				}
			}
		}
	}
	
	private class DisguiseObj{
		public int icon;
		public String title, desc;
		boolean isActive;
		ComponentName component;
		Intent outsideIntent;
		DisguiseObj(int icon, String componentAlias, PackageManager pm, String packageName, boolean defaultValue){
			this.icon = icon;
			this.component = new ComponentName(PickIconForDisguise.this, packageName+"."+componentAlias);
			// DEFAULT falls back to the manifest default passed in. Otherwise ENABLED counts as
			// active and DISABLED does not.
			final int status = pm.getComponentEnabledSetting(component);
			if(status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT){
				isActive = defaultValue;
			}else{
				isActive = status != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			}
		}
		DisguiseObj(Intent intent, int icon, boolean isActive){
			this.icon = icon;
			this.outsideIntent = intent;
			this.isActive = isActive;
		}
		void disableComponent(PackageManager pm){
			// DONT_KILL_APP keeps this app's process alive while its own component state changes.
			pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			isActive = false;
		}
		void enableComponent(PackageManager pm){
			pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			isActive = true;
		}
	}
	
	private void confirmIconChangeDialog(final DisguiseScreen screen, final int position){
		new AlertDialog.Builder(this).setMessage(R.string.disguise_change_icon_confirm).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Every tracked alias on every screen is switched off first, so the chosen one
				// ends up the only tracked alias enabled.
				for(DisguiseScreen obj : disguiseScreens){
					obj.disableAllIcons();
				}
				screen.enableIcon(position);
				restartLauncher();
				showToast(getString(R.string.disguise_change_icon_success));
				adapter.notifyDataSetChanged();
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		}).setIcon(screen.disguiseIcons.get(position).icon).create().show();
	}
	
	PackageManager pm;
	ActivityManager activityManager;
	/**
	 * Queries every activity answering MAIN with the HOME category and calls restartPackage on
	 * each one's package. Any exception is printed and ignored, so the icon change already made
	 * stays in place.
	 */
	private void restartLauncher(){
		if(activityManager==null)activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		Intent i = new Intent(Intent.ACTION_MAIN, null);
	 	i.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> appLaunchers = pm.queryIntentActivities(i, 0);
		try{
			for(int k=0;k<appLaunchers.size();k++) {
				String packageName = appLaunchers.get(k).activityInfo.packageName;
				activityManager.restartPackage(packageName);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void showAudioManagerSettings(final DisguiseScreen screen, final View v){
		PopupMenu popMenu = new PopupMenu(this, v);
		popMenu.getMenu().add(0,1,0,R.string.disguise_change_icon_menu);
		SubMenu subMenu = popMenu.getMenu().addSubMenu(R.string.disguise_audio_manager_settings_longpressduration);
		// -1 stands for the system default long press timeout
		subMenu.add(0, -1, 0, "Default");
		// Item ids are the durations in milliseconds, so onMenuItemClick and the preselection
		// below can use the id as the value.
		subMenu.add(0, 500, 0, "0.5 seconds");
		subMenu.add(0, 1000, 0, "1 second");
		subMenu.add(0, 1500, 0, "1.5 second");
		subMenu.add(0, 2000, 0, "2 second");
		subMenu.add(0, 2500, 0, "2.5 second");
		subMenu.add(0, 3000, 0, "3 second");
		subMenu.add(0, 3500, 0, "3.5 second");
		subMenu.add(0, 4000, 0, "4 second");
		subMenu.add(0, 4500, 0, "4.5 second");
		subMenu.add(0, 5000, 0, "5 second");
		subMenu.add(0, 10000, 0, "10 second");
		// Makes group 0 of the submenu checkable and exclusive, so only one duration shows as
		// checked.
		subMenu.setGroupCheckable(0, true, true);
		try{
			int longKeyPressDuration = prefs.getLongPressTime();
			// Maps the stored value to an item. For example, a stored 1500 checks "1.5 second",
			// and a value equal to the system timeout checks "Default". A value with no item gives
			// findItem null, and the exception is caught.
			if(longKeyPressDuration==ViewConfiguration.getLongPressTimeout()){
				subMenu.findItem(-1).setChecked(true);
			}else{
				subMenu.findItem(longKeyPressDuration).setChecked(true);
			}
		}catch(Exception e){e.printStackTrace();}
		
		// Main-menu ids 1 and 2 do not clash with the submenu's duration ids.
		popMenu.getMenu().add(0,2,0,R.string.disguise_change_icon_allow_volume_change).setCheckable(true).setChecked(prefs.functionalDisguise());
		popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()){
				// Any other id, such as the submenu's own entry, is reported as handled and
				// changes nothing.
				default : return true;
				case -1:
				case 500:
				case 1000:
				case 1500:
				case 2000:
				case 2500:
				case 3000:
				case 3500:
				case 4000:
				case 4500:
				case 5000:
				case 10000:
				// "Default" is stored as the current system timeout. If that timeout is 500, the
				// saved 500 matches it on reopening, so Default is checked rather than "0.5
				// seconds".
				final int duration = item.getItemId() == -1 ? ViewConfiguration.getLongPressTimeout() : item.getItemId();
				prefs.setLongPressTime(duration);
				item.setChecked(!item.isChecked());
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				item.setActionView(new View(v.getContext()));
				return false;
				case 1:
				showIconOptions(screen, v);
				return true;
				case 2:
				// The check mark is flipped first, and the new state is saved as the volume-change
				// setting.
				item.setChecked(!item.isChecked());
				prefs.functionalDisguise(item.isChecked());
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
				item.setActionView(new View(v.getContext()));
				return false;
				}
			}
		});
		popMenu.show();
	}
	
	private void showIconOptions(final DisguiseScreen screen, View v){
		if(screen.disguiseIcons.size() > 1){//don't show anything if the screen doesn't have multiple icons
			PopupMenuCompat popMenuCompat = new PopupMenuCompat(PickIconForDisguise.this);
			final int size = screen.disguiseIcons.size();
			for(int i = 0; i<size;i++){
				// The clicked view's id is passed on as the icon index, the same i given here.
				popMenuCompat.addView(i, screen.disguiseIcons.get(i).icon, new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						confirmIconChangeDialog(screen, arg0.getId());
					}
				}).setTag(screen);

			}
			popMenuCompat.showAtView(v, false, null);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// The request code is ignored, so any OK result with data is treated as a disguise change.
		if(resultCode == Activity.RESULT_OK && data != null){
			// A "component" extra comes from a preview's activation. Its absence means the result
			// came from the no-icon flow, which reports "hideAppIcon" instead.
			String componentName = data.getStringExtra("component");
			if(componentName!=null){
				for(DisguiseScreen obj : disguiseScreens){
					obj.disableAllIcons();
				}
				for(DisguiseScreen obj : disguiseScreens){
					obj.enableIcon(componentName);
				}
				adapter.notifyDataSetChanged();
				prefs.setHideAppIcon(false);
				sendBroadcastForHiddenIcon();
			}else{
				if(data.getBooleanExtra("hideAppIcon", false)){
					for(DisguiseScreen obj : disguiseScreens){
						obj.disableAllIcons();
					}
					prefs.setHideAppIcon(true);
				}else{
					// Showing the icon again restores the default audio alias, index 0 of screen
					// 0.
					disguiseScreens.get(0).enableIcon(0);
					prefs.setHideAppIcon(false);
				}
				sendBroadcastForHiddenIcon();
				adapter.notifyDataSetChanged();
			}
			restartLauncher();
			showToast(getString(R.string.disguise_change_screen_success));
			adapter.notifyDataSetChanged();
		}
	}
	
	private void sendBroadcastForHiddenIcon(){
		// The broadcast reaches only receivers holding Utils.PLUGIN_PERMISSION.
		sendBroadcast(setDataBundleForHideIcon(new Intent("com.ixravel.app.hideicon")), Utils.PLUGIN_PERMISSION);
	}
	
	private Intent setDataBundleForHideIcon(Intent intent){
		intent.putExtra("pin", prefs.getPin());
		intent.putExtra("escapePin", prefs.getEscapePin());
		intent.putExtra("hideAppIcon", prefs.hideAppIcon());
		return intent;
	}

	/**
	 * Returns true when the lock type is pin and the device supports telephony, false otherwise
	 */
	private boolean hasDialer(){
		return prefs.getLockType().equals("pin")&&getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
}
