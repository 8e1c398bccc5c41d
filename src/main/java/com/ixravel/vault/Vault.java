/*
 * Shows the vault home screen: a grid of feature tiles whose order and enabled state are loaded
 * from prefs in onResume and saved back in onPause and when edit mode ends. A tap on a tile goes
 * to onIconClickListener, which chooses a screen by the tile's drawable resource id. When the
 * "isCaught" extra is set, several tiles and menu items do nothing. Edit mode changes what a tap
 * does: it toggles a tile on or off, an ItemTouchHelper allows drag reordering, and the bottom
 * button becomes Done. Plugin features are started with implicit intents, and if the launch fails
 * a promo dialog is shown instead.
 */
package com.ixravel.vault;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ixravel.R;
import com.ixravel.apps.HiddenAppsParent;
import com.ixravel.audio.GenericFolderActivity;
import com.ixravel.backup.BackupSetup;
import com.ixravel.backup.GetBackupSubscription;
import com.ixravel.filemanager.EncFileManager;
import com.ixravel.filemanager.FileManager;
import com.ixravel.misc.HideAds;
import com.ixravel.misc.OfflineBackupActivity;
import com.ixravel.misc.Settings;
import com.ixravel.notes.NotesList;
import com.ixravel.objects.SingleTon;
import com.ixravel.objects.VaultItem;
import com.ixravel.picture.PicsBrowserNew;
import com.ixravel.util.ActivityLogout;
import com.ixravel.util.SdUtils;
import com.ixravel.utils.HelpActivity;
import com.ixravel.utils.MarketRating;
import com.ixravel.utils.Utils;
import com.ixravel.vault.dialogs.EncPopup;
import com.ixravel.vault.dialogs.PluginNotInstalled;
import com.ixravel.vault.dialogs.RootPopup;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.dalsanex.fileutils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Vault extends ActivityLogout {

    /**
     * Created the first time edit mode is entered. exitEditMode is only reached while isEditMode
     * is true, so the helper already exists whenever it is dereferenced there.
     */
    ItemTouchHelper helper;
    /**
     * Read by bindItem, the click listener and the touch listener, so changing it must be followed
     * by a full rebind through notifyDataSetChanged.
     */
    boolean isEditMode = false;
    /**
     * Holds the same value as the literal request code that startLockedAppsActivity passes to
     * startActivityForResult.
     */
    public static final int LOCKED_APP_REQUEST = 10;
    private RecyclerView rec;
    /**
     * Stays null until the first onResume, which is why getItemCount checks for null.
     */
    private ArrayList<VaultItem> items;
    private ImagesAdapter adapter;
    /**
     * Static and copied into SingleTon.isCaught. The help tile reads the SingleTon copy rather
     * than this field.
     */
    public static boolean isCaught;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vault);
        // Defaults to false when the launching intent has no such extra.
        isCaught = getIntent().getBooleanExtra("isCaught", false);
        SingleTon.isCaught = isCaught;

        // The flag is cleared before the SMS plugin is launched, so it is used once. In caught
        // mode it is still cleared, but nothing is launched.
        if (SingleTon.isSMS) {
            SingleTon.isSMS = false;
            if (!isCaught) startSMSActivity();
        }

        Bundle bundle = getIntent().getExtras();
        // A "fromSwap" extra reopens the chat plugin straight away. This is skipped in caught
        // mode.
        if (bundle != null && !isCaught) {
            boolean fromSwap = bundle.getBoolean("fromSwap", false);
            if (fromSwap) {
                startSwapActivity();
            }
        }

        // The adapter exists before items are loaded, so the grid shows zero tiles until onResume
        // fills the list.
        adapter = new ImagesAdapter(Vault.this);
        SdUtils.doVaultCheck(Vault.this, prefs);
        setTitle(R.string.vault);
        rec = findViewById(R.id.recyclerView1);
        // The column count comes from an integer resource, so it can differ between resource
        // configurations.
        int numColumns = getResources().getInteger(R.integer.vault_items_per_row);
        GridLayoutManager manager = new GridLayoutManager(Vault.this, numColumns, GridLayoutManager.VERTICAL, false);
        rec.setLayoutManager(manager);
        rec.setAdapter(adapter);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");

        // When the checked package is installed, a dialog built by Utils is shown offering to
        // uninstall it.
        if (Utils.doesPackageExists(Vault.this, "com.sampledev.hideitpro")) {
            Utils.getUninstallOldPackageDialog(Vault.this, "com.sampledev.hideitpro").show();
        }

        MarketRating.showDialog(Vault.this, 4);
        // Runs on a background thread so directory deletion does not block onCreate.
        cleanupFiles();
        testGDPRCompliance();
    }

    /**
     * Asks MoPub whether a consent dialog is needed, then loads it asynchronously and shows it
     * from the loaded callback. Any exception from the SDK is caught and logged, so onCreate still
     * finishes.
     */
    void testGDPRCompliance(){
        try {
            PersonalInfoManager mPersonalInfoManager = MoPub.getPersonalInformationManager();
            if (mPersonalInfoManager != null) {
                if (mPersonalInfoManager.shouldShowConsentDialog()) {
                    mPersonalInfoManager.loadConsentDialog(new ConsentDialogListener() {
                        @Override
                        public void onConsentDialogLoaded() {
                            Log.i("MoPub","consent dialog loaded");
                            if (mPersonalInfoManager != null) {
                                mPersonalInfoManager.showConsentDialog();
                            }
                        }
                        @Override
                        public void onConsentDialogLoadFailed(MoPubErrorCode code) {
                            Log.i("MoPub","consent dialog failed");
                            Log.i("MoPub",code.toString());
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true when at least one activity resolves for that explicit settings component, and
     * false for an empty or null result.
     */
    boolean hasMIUI(){
        ComponentName comp = new ComponentName("com.android.settings","com.miui.securitycenter.Main");
        Intent intent = new Intent();
        intent.setComponent(comp);
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(list!=null && list.size() > 0){
            Log.i("VaultDev", "has miui security center");
            return true;
        }

        return false;
    }

    /**
     * The switch is keyed on the drawable id stored in VaultItem.resource, so a tile's icon is
     * also its identity. Changing a tile's icon means updating its case here as well. Ids that
     * match no case are ignored.
     */
    private void onIconClickListener(View v, int resource) {
        switch (resource) {
            case R.drawable.vector_ic_vault_picture:

                startActivity(PicsBrowserNew.class, v);
                break;

            case R.drawable.vector_ic_vault_video:
                Intent intent = new Intent(getApplicationContext(), GenericFolderActivity.class);
                intent.putExtra("folderType", GenericFolderActivity.VIDEO_FOLDER);
                startActivity(intent, v);
                break;

            case R.drawable.vector_ic_vault_audio:
                Intent intent2 = new Intent(getApplicationContext(), GenericFolderActivity.class);
                intent2.putExtra("folderType", GenericFolderActivity.AUDIO_FOLDER);
                startActivity(intent2, v);
                break;

            // In caught mode this tile returns before anything is launched. The browser, shield,
            // message and hazard tiles behave the same way.
            case R.drawable.vector_ic_vault_chat:
                if (isCaught) return;
                startSwapActivity();
                break;

            case R.drawable.vector_ic_vault_browser:
                if (isCaught) return;
                startBrowserActivity();
                break;

            case R.drawable.vector_ic_vault_note:

                startActivity(NotesList.class, v);
                break;

            case R.drawable.vector_ic_vault_shield:
                if (isCaught) return;
                startLockedAppsActivity();
                break;

            case R.drawable.vector_ic_vault_encrypt:
                // While the "showEncPop" switch is on, an explanatory popup appears instead of the
                // encrypted file manager.
                if (prefs.switchers("showEncPop")) {
                    showEncPop();
                } else {
                    startActivity(EncFileManager.class, v);
                }
                break;

            case R.drawable.vault_message:
                if (isCaught) return;
                startSMSActivity();
                break;

            case R.drawable.vector_ic_vault_filemanager:
                startActivity(FileManager.class, v);
                break;

            // The help page depends on caught mode: the escape page in caught mode, the normal
            // page otherwise.
            case R.drawable.vector_ic_vault_help:
                startActivity(HelpActivity.launchIntent(Vault.this,
                        SingleTon.isCaught ? "file:///android_asset/help_escape.html"
                                : "file:///android_asset/help_new.html"), v);
                break;

            case R.drawable.vector_ic_vault_hazard:
                if (isCaught) return;
                if (prefs.switchers("showRootPop")) {
                    showRootPopup();
                } else {
                    startActivity(HiddenAppsParent.class, v);
                }
                break;
        }
    }

    /**
     * Starts the chat plugin by implicit action. If no activity handles the action, startActivity
     * throws, and the catch offers a dialog linking to the plugin page.
     */
    private void startSwapActivity() {
        try {
            Intent intent = new Intent("co.deadink.im.launch");
            // CLEAR_TASK takes effect only together with NEW_TASK, and together they clear the
            // target's task before it starts.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.overridePendingTransition();
        } catch (Exception e) {
            e.printStackTrace();
            new AlertDialog.Builder(this).setTitle("Cipher Chat")
                    .setIcon(R.drawable.vector_ic_vault_chat)
                    .setMessage(R.string.vault_cipher_chat_message)
                    .setPositiveButton(getResources().getString(R.string.get_plugin_free), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://vaultapp.example/plugins.html?fromapp#swap"));
                            startActivity(Intent.createChooser(goToMarket, getString(R.string.go)));
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * Passes the ad setting, a caller marker and the pictures location to the browser plugin. Any
     * launch failure shows the not-installed popup.
     */
    private void startBrowserActivity() {
        try {
            Intent intent = new Intent("android.intent.vbrowser");
            intent.putExtra("showAds", prefs.showAds());
            intent.putExtra("fromHideItPro", true);
            intent.putExtra("myPictures", prefs.getMyPictures());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            showBrowserNotInstalledPopup();
        }
    }

    /**
     * The passcode extra is the PIN when the lock type is "pin" and the password otherwise. Any
     * exception during setup or launch shows the not-installed popup.
     */
    private void startSMSActivity() {
        try {
            Intent intent = new Intent("android.intent.action.SMS_HIDER");
            if (prefs.getLockType().equals("pin")) {
                intent.putExtra("passcode", prefs.getPin());
            } else {
                intent.putExtra("passcode", prefs.getPassword());
            }
            intent.putExtra("showAds", prefs.showAds());
            intent.putExtra("vaultLoc", prefs.getVaultLoc());
            intent.putExtra("theme", prefs.getTheme());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Utils.toOwnPlugin(this, intent));
            this.overridePendingTransition();
        } catch (Exception e) {
            showSMSPluginNotInstalledPopup();
        }
    }

    /**
     * Uses the same passcode rule as startSMSActivity and starts the plugin for a result using
     * request code 10.
     */
    private void startLockedAppsActivity() {
        try {
            Intent myIntent = new Intent("android.intent.action.APP_LOCKER");
            if (prefs.getLockType().equals("pin")) {
                myIntent.putExtra("passcode", prefs.getPin());
            } else {
                myIntent.putExtra("passcode", prefs.getPassword());
            }

            myIntent.putExtra("showAds", prefs.showAds());
            startActivityForResult(Utils.toOwnPlugin(this, myIntent), 10);
        } catch (Exception e) {
            showLockedAppsNotInstalledPopup();
        }
    }

    /**
     * All three plugin popups share the fragment tag "lockedapps", each with its own title, icon,
     * promo text and link.
     */
    private void showBrowserNotInstalledPopup() {
        PluginNotInstalled p = PluginNotInstalled.newInstance(R.string.vbrowser,
                R.mipmap.plugin_browser, R.string.vbrowser_promo, "http://vaultapp.example/plugins.html#vbrowser");
        p.show(getSupportFragmentManager(), "lockedapps");
    }

    public void showSMSPluginNotInstalledPopup() {
        PluginNotInstalled p = PluginNotInstalled.newInstance(R.string.sms_and_call_blocker,
                R.drawable.vault_message, R.string.sms_and_call_blocker_promo, "http://vaultapp.example/plugins.html#smsblocker");
        p.show(getSupportFragmentManager(), "lockedapps");
    }

    private void showLockedAppsNotInstalledPopup() {
        PluginNotInstalled p = PluginNotInstalled.newInstance(R.string.app_locker_plugin,
                R.mipmap.plugin_applocker, R.string.app_locker_promo, "http://vaultapp.example/plugins.html#applocker");
        p.show(getSupportFragmentManager(), "lockedapps");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vault, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * In caught mode, Settings and Cloud return true, which consumes the selection without
     * starting anything. Edit toggles edit mode. Other cases fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                if (isCaught) return true;
                startActivity(new Intent(Vault.this, Settings.class));
                break;

            case R.id.menu_edit:
                if (isEditMode) {
                    exitEditMode();
                } else {
                    enterEditMode();
                }
                break;

            case R.id.cloud:
                if (isCaught) return true;
                startActivity(BackupSetup.class);
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the items list to grid cells. Each holder reads its item by adapter position when
     * bound.
     */
    private class ImagesAdapter extends RecyclerView.Adapter<VaultItemViewHolder> {
        LayoutInflater mInflater;

        public ImagesAdapter(Context c) {
            super();
            mInflater = LayoutInflater.from(c);

        }

        @Override
        public VaultItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VaultItemViewHolder(mInflater.inflate(R.layout.vault_gridview, parent, false));
        }

        @Override
        public void onBindViewHolder(VaultItemViewHolder holder, int position) {
            holder.bindItem();
        }

        @Override
        public int getItemCount() {
            // Returns 0 before onResume has loaded the list.
            return items != null ? items.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the tile's drawable resource id, since that id identifies each tile.
            return items.get(position).resource;
        }

    }


    /**
     * Installs a click listener and a touch listener once per holder. Both look up the current
     * item by adapter position when fired, not when bound.
     */
    private class VaultItemViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView iv;
        TextView tv;

        VaultItemViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.ImageView01);
            tv = itemView.findViewById(R.id.TextView01);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int position = getAdapterPosition();
                        // A position past the end of the list returns early. Any other failure,
                        // such as an invalid position, is caught and logged.
                        if (position > items.size() - 1) return;
                        if (!isEditMode) {
                            onIconClickListener(v, items.get(position).resource);
                        } else {
                            // In edit mode a tap flips the tile's enabled flag, and
                            // notifyItemChanged rebinds the cell so its alpha updates. The change
                            // is saved by exitEditMode or onPause.
                            VaultItem item = items.get(position);
                            if (item.isEnabled) {
                                item.setEnabled(false);
                            } else {
                                item.setEnabled(true);
                            }

                            adapter.notifyItemChanged(position);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Outside edit mode the touch is not consumed, so normal clicks and scrolling
                    // proceed.
                    if (!isEditMode) return false;

                    try {
                        switch (event.getAction()) {
                            // Starts a drag on the first move event. Other actions return false so
                            // the tap can still reach the click listener.
                            case MotionEvent.ACTION_MOVE:
                                helper.startDrag(VaultItemViewHolder.this);
                                return true;

                        }
                    } catch (Exception e) {
                    }

                    return false;
                }
            });
            this.itemView = itemView;
        }

        /**
         * In edit mode every tile is shown, and disabled ones are faded to alpha 60 of 255. In
         * normal mode disabled tiles are made INVISIBLE rather than GONE, so they keep their grid
         * cell and the enabled tiles do not shift position.
         */
        void bindItem() {
            final VaultItem vitem = items.get(getAdapterPosition());
            if (isEditMode) {
                Drawable d = getResources().getDrawable(vitem.resource);
                if (!vitem.isEnabled) {
                    d.setAlpha(60);
                } else {
                    d.setAlpha(255);
                }
                iv.setImageDrawable(d);
                tv.setText(vitem.title);
                itemView.setVisibility(View.VISIBLE);
            } else {
                if (vitem.isEnabled) {
                    Drawable d = getResources().getDrawable(vitem.resource);
                    iv.setImageDrawable(d);
                    tv.setText(vitem.title);
                    itemView.setVisibility(View.VISIBLE);
                } else {
                    itemView.setVisibility(View.INVISIBLE);
                }
            }

        }
    }

    private void showEncPop() {
        EncPopup popUp = new EncPopup();
        popUp.show(getSupportFragmentManager(), "enc");
    }

    private void showRootPopup() {
        RootPopup popUp = new RootPopup();
        popUp.show(getSupportFragmentManager(), "root");
    }


    /**
     * Builds a list of the hints that currently apply, picks one, and sets the bottom button's
     * action, label and pressed-state background to match. RATE_US is always added, so the list is
     * never empty.
     */
    private void setBottomButton(){
        final int DO_BACKUP = 0, BACKUP_LIMIT_EXCEEDED = 1, RATE_US = 2, SHOW_REMOVE_ADS = 3, BACKUP_HINT = 4;
        ArrayList<Integer> list = new ArrayList<>();
        if (!prefs.isBackupSetup()){
            list.add(DO_BACKUP);
        }

        if (prefs.isBackupLimitExceeded()){
            list.add(BACKUP_LIMIT_EXCEEDED);
        }
        if (prefs.showAds()){
            list.add(SHOW_REMOVE_ADS);
        }
        list.add(RATE_US);

        final int SHOW_WHAT;

        // Pick one of the applicable hints at random
        int index = (int) Math.round(Math.random() * list.size()) - 1;
        // For example, with three candidates Math.random() * 3 lies in [0, 3). Rounding gives 0 to
        // 3, and subtracting 1 gives -1 to 2. The -1 is clamped to 0, so index 0 is picked for
        // rounded values 0 and 1, and the index never exceeds size - 1.
        if (index < 0) index = 0;
        // SHOW_WHAT is final so the click listener below can capture the choice made at this
        // moment.
        SHOW_WHAT = list.get(index > list.size() ? list.size()-1 : index);

        Button quickHelp = findViewById(R.id.quick_help);
        if (quickHelp != null) {
            quickHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    switch (SHOW_WHAT){
                        case DO_BACKUP:
                            startActivity(BackupSetup.class);
                            break;

                        case BACKUP_LIMIT_EXCEEDED:
                            startActivity(GetBackupSubscription.class);
                            break;

                        case RATE_US:
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(Intent.createChooser(goToMarket, getString(R.string.go)));
                            break;

                        case SHOW_REMOVE_ADS:
                            startActivity(HideAds.class);
                            break;

                        case BACKUP_HINT:
                            Intent backupHint = new Intent(Vault.this, OfflineBackupActivity.class);
                            backupHint.putExtra("vaultPath", prefs.getVaultLoc());
                            startActivity(backupHint);
                            break;
                    }
                }
            });
            // The base colour comes from the theme's primaryBackground attribute, except the
            // backup-limit hint, which uses red.
            int bgAttr = Utils.getColorFromAttr(Vault.this, R.attr.primaryBackground);
            switch (SHOW_WHAT){
                case DO_BACKUP:
                    quickHelp.setText(R.string.vault_hint_cloud_backup);
                    break;

                case BACKUP_LIMIT_EXCEEDED:
                    bgAttr = Color.rgb(200, 0, 0);
                    quickHelp.setText(R.string.vault_hint_cloud_backup_limit);
                    break;

                case RATE_US:
                    quickHelp.setText(R.string.rate_us);
                    break;

                case SHOW_REMOVE_ADS:
                    quickHelp.setText(R.string.remove_ads);
                    break;

                case BACKUP_HINT:
                    quickHelp.setText(R.string.vault_hint_backup_hint);
                    break;
            }
            // The normal colour's HSV value is the base multiplied by 1.5. The pressed colour is
            // that array multiplied by 0.5, i.e. 0.75 of the base. For example, value 0.4 gives
            // 0.6 normal and 0.3 pressed.
            StateListDrawable states = new StateListDrawable();
            float[] hsvColor = new float[3];
            Color.colorToHSV(bgAttr, hsvColor);
            hsvColor[2] *= 1.5f;
            int normalColor = Color.HSVToColor(hsvColor);
            hsvColor[2] *= 0.5f;
            int pressedColor = Color.HSVToColor(hsvColor);
            // StateListDrawable uses the first state that matches, so the pressed entry must be
            // added before WILD_CARD, which matches every state.
            states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
            states.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));
            ViewCompat.setBackground(quickHelp, states);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the current tile order and enabled flags, including edits made in edit mode that
        // was never exited.
        prefs.setVaultDisplayedOpts(items);
    }
    /**
     * Deletes the ".temp" directory under the external cache on a minimum-priority thread, without
     * waiting for it to finish.
     */
    private void cleanupFiles(){
        Thread t = new Thread() {
            @Override
            public void run() {
                FileUtils.IO.deleteDirectory(new File(getExternalCacheDir(), ".temp"));
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    @Override
    public void onResume() {
        // The hint is picked again and the tile list reloaded from prefs on every resume, so
        // changes made elsewhere appear when the user returns.
        super.onResume();
        setBottomButton();
        items = prefs.getVaultDisplayedOpts(this);
        adapter.notifyDataSetChanged();
    }


    /**
     * Turns the bottom button into Done and shows a help dialog. The drag helper is built once and
     * attached to the grid on every entry. The full rebind makes disabled tiles visible and faded.
     */
    private void enterEditMode() {
        isEditMode = true;
        Button quickHelp = findViewById(R.id.quick_help);
        if (quickHelp != null) {
            quickHelp.setText(R.string.done);
            quickHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitEditMode();
                }
            });
        }

        AlertDialog dia = new AlertDialog.Builder(this).setMessage(R.string.vault_edit_help)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dia.show();

        if (helper == null){
            helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(RecyclerView recyclerView,
                                            RecyclerView.ViewHolder viewHolder) {
                    // Allows dragging in all four directions, and the 0 disables swiping.
                    return makeMovementFlags(
                            ItemTouchHelper.UP|ItemTouchHelper.DOWN|ItemTouchHelper.START|ItemTouchHelper.END, 0);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView,
                                      RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    // Moves the dragged item with successive adjacent swaps, which works like
                    // removing it and reinserting it. For example, dragging 1 to 4 swaps (1,2),
                    // (2,3), (3,4): the item ends at 4 and items 2 to 4 each shift down by one.
                    final int startIndex = viewHolder.getAdapterPosition();
                    final int endIndex = target.getAdapterPosition();

                    int fromIndex = startIndex, toIndex = endIndex;
                    if (startIndex < endIndex) {
                        while (fromIndex < toIndex) {
                            // Java evaluates the arguments left to right, so this swaps the old
                            // fromIndex with old fromIndex + 1, then advances. The other loop
                            // mirrors this with - 1.
                            Collections.swap(items, fromIndex, fromIndex++ + 1);
                        }
                    } else {
                        while (fromIndex > toIndex) {
                            Collections.swap(items, fromIndex, fromIndex-- - 1);
                        }
                    }
                    // These positions still hold the pre-move values because the adapter has not
                    // yet been notified, matching the change just made to the list.
                    adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}
            });
        }
        helper.attachToRecyclerView(rec);
        adapter.notifyDataSetChanged();
    }

    /**
     * setBottomButton restores a hint label and listener in place of Done. Detaching the helper
     * stops dragging, the rebind hides disabled tiles again, and the new order and flags are
     * saved.
     */
    private void exitEditMode() {
        setBottomButton();
        isEditMode = false;
        helper.attachToRecyclerView(null);
        adapter.notifyDataSetChanged();
        prefs.setVaultDisplayedOpts(items);
    }

    @Override
    public void onBackPressed() {
        if (isEditMode) {
            exitEditMode();
        } else {
            finish();
        }
    }

}
