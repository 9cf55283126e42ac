/*
 * Engineering settings screen: it hosts a preference fragment over the app's configuration
 * preferences file and adds menu actions to export and import that configuration.
 * ConfigPreferenceFragment's change listener catches each edit, checks it with a Validator from
 * ConfigRegistry and copies it into ScConfig. When the change asks for it, the fragment also flags
 * the activity through ActivationCallback, and onPause acts on the flag. Export and import actions
 * are PermissionAction tasks: runWithPermissions either runs them at once or parks them in
 * pendingPermissionTasks until onRequestPermissionsResult. File work then runs on new worker
 * threads and reports back through showToast, which always shows on the main thread.
 */
package com.ixvolia.ello.configuration.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.ConfigLoadTask;
import com.ixvolia.ello.configuration.ConfigMigrator;
import com.ixvolia.ello.configuration.ScConfig;
import com.ixvolia.ello.configuration.xml.XmlPrefsIo;
import com.ixvolia.ello.configuration.keys.ConfigRegistry;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.configuration.preference.DialogProvider;
import com.ixvolia.ello.configuration.preference.PersistentValue;
import com.ixvolia.ello.configuration.validation.Validator;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.log.AppLog;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import junit.framework.Assert;

import org.fenvavia.tinyWRAP.SipStack;

/**
 * Hosts one preference fragment at a time in the android.R.id.content container. Nested
 * PreferenceScreens open as new fragments on the back stack, and the fragment calls back through
 * ActivationCallback when a change needs follow-up.
 */
public class EngMenuActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, ActivationCallback {

    private static final String TAG = "EngMenuActivity";

    /**
     * Set by onActivationDone and consumed by the next onPause, so several qualifying edits
     * between two pauses lead to a single applyChanges call.
     */
    private boolean rememberConfigChanged = false;
    
    /**
     * Deferred tasks keyed by the request code passed to requestPermissions, which is the task's
     * hashCode. Each entry is removed when its result arrives, whether the permission was granted
     * or denied.
     */
    private Map<Integer, PermissionAction> pendingPermissionTasks = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on creation so a recreated activity starts with no pending change.
        rememberConfigChanged = false;
        setupActionBar();
        // Only on a fresh start: after recreation the FragmentManager restores the existing
        // fragment itself, and adding another would put a duplicate in the container.
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("GeneralPreferenceFragme");
            if (fragment == null) {
                // The root key is PREFERENCE_FILE_NAME, which is null, so the fragment inflates
                // the XML resource from its top screen rather than from a nested one.
                fragment = ConfigPreferenceFragment.newInstance(getPreferenceFileName(), getPreferencesXmlRes(), ConfigPreferenceFragment.PREFERENCE_FILE_NAME);
            }
            // Not added to the back stack, so back on this top screen falls through to
            // super.onBackPressed and closes the activity.
            showFragment(fragment, "GeneralPreferenceFragme", false);
        }
    }

    /**
     * Called by ConfigPreferenceFragment when a changed preference reports
     * shouldRestartSipStackOnChange while the fragment is attached.
     */
    @Override
    public void onActivationDone() {
        rememberConfigChanged = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if( rememberConfigChanged ) {
            // Cleared before applyChanges so a later pause with no new qualifying edit does
            // nothing.
            rememberConfigChanged = false;
            applyChanges();
        }
    }

    private void applyChanges() {
    }

    /**
     * Subclasses can override this and getPreferencesXmlRes to point the same screens at another
     * file or layout; both are read again for every new fragment, nested ones included.
     */
    protected String getPreferenceFileName() {
        return ScConfig.getPreferencesName();
    }

    protected int getPreferencesXmlRes() {
        return R.xml.config_preferences;
    }

    /**
     * Show a fragment
     * @param fragment The fragment to show
     * @param tag Tag to use for the fragment
     * @param addToStack If true add it to the stack, otherwise just replace
     */
    protected void showFragment(@NonNull Fragment fragment, @NonNull String tag, boolean addToStack) {
        // These asserts throw AssertionFailedError on null despite the non-null annotations, so a
        // bad call fails here instead of inside the transaction.
        Assert.assertNotNull(fragment);
        Assert.assertNotNull(tag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment sits in the content container, so only one preference
        // screen is attached at a time.
        transaction.replace(android.R.id.content, fragment, tag);
        if (addToStack) {
            // Every entry is named after the fragment class, so all share one name; popBackStack
            // below takes no name and pops the newest entry.
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        // commit is asynchronous: the fragment attaches on a later main-loop pass, and committing
        // after state has been saved throws IllegalStateException.
        transaction.commit();
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        CharSequence title = pref.getTitle();
        // Every nested screen needs a key, because the key both selects the subtree to inflate and
        // becomes the fragment tag. For a screen titled Network with no key, the failure message
        // reads "PreferenceScreen Network missing key".
        Assert.assertNotNull("PreferenceScreen " + title + " missing key", pref.getKey());
        // The new fragment uses the same file and XML but is rooted at this screen's key. It goes
        // on the back stack so back returns to the parent screen.
        showFragment(ConfigPreferenceFragment.newInstance(getPreferenceFileName(), getPreferencesXmlRes(), pref.getKey()), pref.getKey(), true);
        // Returning true tells the preference library the navigation was handled, so it does not
        // attempt its own.
        return true;
    }
    
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With an empty stack the top screen is showing, so back leaves the activity; otherwise
        // one nested screen is popped.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            fragmentManager.popBackStack();
        }
        // Update labels on screen title text
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) fragmentManager.findFragmentById(android.R.id.content);
        // The cast holds because every fragment this activity places in the content container is a
        // ConfigPreferenceFragment.
        if (fragment != null) {
            CharSequence title = fragment.getPreferenceScreen().getTitle();
            if (title != null) {
                getSupportActionBar().setTitle(title.toString());
            } else {
                // A screen without a title falls back to its key so the bar still gets a label.
                getSupportActionBar().setTitle(fragment.getPreferenceScreen().getKey());
            }
        }
    }
    
    /**
     * Show the Up button in the action bar, if there is one.
     */
    private void setupActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            // The Up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected as
            // a back press.
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.engmenu_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up behaves exactly like back, popping nested screens before leaving the activity.
            onBackPressed();
        } else if (id == R.id.action_dump_settings) {
            // Exports write into public storage, so these tasks go through runWithPermissions
            // before they can run.
            runWithPermissions(new SettingsDumpTask());
        } else if (id == R.id.action_load_settings) {
            // Show file picker
            startFilePicker("*/*");
        } else if (id == R.id.action_dump_shared_preferences) {
            runWithPermissions(new SharedPrefsDumpTask());
        } else if (id == R.id.action_load_shared_preferences) {
            // Show file picker limited to .xml files
            startFilePicker("text/xml");
        } else if (id == R.id.action_pull_database) {
            runWithPermissions(new DatabasePullTask());
        } else if (id == R.id.action_reset_has_set_default_values) {
            // Writes false under _has_set_default_values into the same file the preference screens
            // use. Only this flag changes; no other stored value is reset.
            final SharedPreferences sp = getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
            sp.edit().putBoolean("_has_set_default_values", false).apply();
            Toast.makeText(this, "_has_set_default_values set to false", Toast.LENGTH_SHORT).show();
        } 
        else {
            // Only unhandled items reach the superclass; every handled branch returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    private void startFilePicker(String mimeType) {
        try {
            // Request code 3 is the one onActivityResult handles. The chooser wraps the picker
            // intent so the user chooses which app answers it.
            startActivityForResult(
                    Intent.createChooser(createFilePickerIntent(mimeType), "Select file manager app"), 3);
        } catch (ActivityNotFoundException e) {
            // No app can handle the picker, so a snackbar shown for 8000 ms offers a store search
            // for a file chooser.
            AppLog.logTrace(TAG, "No file manager activity found");
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                    "Please install a file chooser app", 8000);
            snackbar.setAction("Play Store", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The store intent is built only when the user taps the action, on the main
                    // thread.
                    startActivity(createPlayStoreIntent("file chooser"));
                }
            });
            snackbar.show();
        }
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // This toast shows for every result, including request codes not handled below.
        Toast.makeText(this, "onActivityResult() requestCode = " + requestCode, Toast.LENGTH_SHORT).show();
        switch(requestCode) {
            // Only the file picker's code is handled; any other code ends after the toast.
            case 3:
                // A cancelled pick also arrives with a non-OK code and is reported as a chooser
                // error.
                if( resultCode != Activity.RESULT_OK ) {
                    // Error with file chooser app
                    AppLog.logVerbose(TAG, "onActivityResult() File chooser activity returned error resultCode=" + resultCode);
                    Toast.makeText(SmartChatApplication.getContext(), "File chooser activity error", Toast.LENGTH_LONG).show();
                } else if( data == null ) {
                    AppLog.logVerbose(TAG, "onActivityResult() File chooser activity returned null intent");
                    Toast.makeText(SmartChatApplication.getContext(), "No file selected", Toast.LENGTH_LONG).show();
                } else {
                    Uri contentUri = data.getData();
                    if (contentUri == null) {
                        AppLog.logVerbose(TAG, "onActivityResult() File chooser activity returned null contentUri in intent.getData()");
                        Toast.makeText(SmartChatApplication.getContext(), "No file selected", Toast.LENGTH_LONG).show();
                    } else {
                        String uriString = contentUri.toString();
                        // The loader is picked by how the URI string ends, not by MIME type. A URI
                        // ending in config.properties runs the properties loader and one ending in
                        // prefs.xml runs the XML loader. A URI ending in anything else, such as a
                        // bare document id, matches neither and only shows the error toast.
                        if (uriString.endsWith("properties")) {
                            // Reading the picked file needs READ_EXTERNAL_STORAGE, so the load may
                            // wait until the permission dialog is answered.
                            runWithPermissions(new PropertiesFileLoadTask(contentUri));
                        } else if( uriString.endsWith("xml") ) {
                            runWithPermissions(new XmlFileLoadTask(contentUri));
                        } else {
                            Toast.makeText(SmartChatApplication.getContext(), "Error: file type must be 'properties' or 'xml'", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        }
    }
    
    /**
     * Make sure a list of permissions have been granted and then execute a task.  If permissions are granted
     * immediately the task is run, otherwise it is deferred until the user responds to the request.
     * The request is asynchronous.
     *
     * @param task The task to execute once all permissions are approved
     */
    private void runWithPermissions(@NonNull PermissionAction task) {
        // Runtime permissions exist only from API 23; on older releases permissions are granted at
        // install and the task runs immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> pendingPermissions = new ArrayList<>();
            for (String requiredPermission : task.getRequiredPermissions()) {
                // Only permissions not yet granted are requested, so a task whose permissions were
                // approved earlier runs at once.
                if (checkSelfPermission(requiredPermission) == PackageManager.PERMISSION_DENIED) {
                    pendingPermissions.add(requiredPermission);
                }
            }
            if (pendingPermissions.size() > 0) {
                // Stash the requested permission task to execute later after permissions are approved
                int requestId = task.hashCode();
                pendingPermissionTasks.put(requestId, task);
                // Request permissions. This does not block. The task is executed later when user responds to request dialog
                requestPermissions(pendingPermissions.toArray(new String[0]), requestId);
                // Returning here leaves execution to onRequestPermissionsResult; the caller gets
                // no sign of whether or when the task runs.
                return;
            }
        }
        // Permissions already granted or not checked. Just go
        task.execute();
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Starts true, so a single denial flips it. An empty grantResults array, which the
        // platform delivers when a request is interrupted, leaves it true.
        boolean allGranted = true;
        // Did user approve all requested permissions?
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            }
        }
        
        // Get the permission request for this result
        PermissionAction permissionAction = pendingPermissionTasks.get(requestCode);
        // Removed before the task runs, so each stored task is used at most once, even if execute
        // throws.
        pendingPermissionTasks.remove(requestCode);
        
        // A null action means the code was never stored in this instance's map, for example after
        // recreation built a new empty map, so the result is ignored.
        if (permissionAction != null) {
            if (allGranted) {
                permissionAction.execute();
            } else {
                permissionAction.onPermissionDenied();
            }
        }
    }
    
    /**
     * Interface for a permission task.  These are executed on the Activity thread.
     */
    interface PermissionAction {
        /**
         * @return The permissions required to run the task
         */
        String[] getRequiredPermissions();
        
        /**
         * Called if permissions are not present.  Use this to display
         * an error message to the user.
         */
        void onPermissionDenied();
        
        /**
         * Run the task after required permissions are obtained
         */
        void execute();
    }
    
    /**
     * Task to dump ScConfig to a file
     */
    private class SettingsDumpTask extends StoragePermissionTask {
        @Override
        public void execute() {
            // Writes a sorted key = value text file of ScConfig into Downloads on a worker thread.
            dumpSettingsToFile();
        }
    }
    
    /**
     * Task to dump shared preferences to a file
     */
    private class SharedPrefsDumpTask extends StoragePermissionTask {
        @Override
        public void execute() {
            // Copies the preferences file itself to Downloads, or serializes ScConfig there when
            // the file is missing.
            EngMenuActivity.this.dumpSharedPreferences2();
        }
    }
    
    /**
     * Task to dump application private storage data database to a file
     */
    private class DatabasePullTask extends StoragePermissionTask {
        @Override
        public void execute() {
            // The destination path comes from logging configuration; pullDatabase asserts it is
            // non-empty.
            pullDatabase(PrefsConfig.Logging.getSmartChatDbPullPath());
        }
    }
    
    /**
     * Task to load ScConfig from a .properties file
     */
    private class PropertiesFileLoadTask extends FileUriTask {
        PropertiesFileLoadTask(@NonNull Uri fileUri) {
            super(fileUri);
        }
        
        @Override
        public void execute() {
            // fileUri is the picker result; the read permission was checked before execute was
            // called.
            loadPropertiesFile(fileUri);
        }
    }
    
    /**
     * Task to load ScConfig from an xml file
     */
    private class XmlFileLoadTask extends FileUriTask {
        XmlFileLoadTask(@NonNull Uri fileUri) {
            super(fileUri);
        }
        
        @Override
        public void execute() {
            loadXmlFile(fileUri);
        }
    }
    
    /**
     * Base for tasks that read a picked file. It holds the URI and asks for read access, and each
     * concrete subclass overrides execute.
     */
    private abstract class FileUriTask implements PermissionAction {
        Uri fileUri;
    
        FileUriTask(@NonNull Uri fileUri) {
            // Constructing without a URI fails at once with AssertionFailedError.
            Assert.assertNotNull(fileUri);
            this.fileUri = fileUri;
        }
    
        @Override
        public String[] getRequiredPermissions() {
            return new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        }
    
        /**
         * Default no-op; each concrete task replaces it.
         */
        @Override
        public void execute() { }
    
        @Override
        public void onPermissionDenied() {
            // Both task bases share one snackbar, whose action opens the app's system settings
            // page where storage access can be granted.
            showStoragePermissionSnackbar();
        }
    }
    
    /**
     * Base for export tasks, which write into public storage and so need WRITE_EXTERNAL_STORAGE.
     */
    private abstract class StoragePermissionTask implements PermissionAction {
        @Override
        public String[] getRequiredPermissions() {
            return new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        }
    
        @Override
        public void execute() { }
    
        @Override
        public void onPermissionDenied() {
            showStoragePermissionSnackbar();
        }
    }
    
    /**
     * This fragment shows the preferences for a header.
     */
    public static class ConfigPreferenceFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Passed as rootKey by the activity; being null, it makes the fragment inflate the root
         * PreferenceScreen of the XML.
         */
        public static final String PREFERENCE_FILE_NAME = null;
        /**
         * Host activity seen through ActivationCallback. It is set in onAttach and cleared in
         * onDetach, and change handling checks it for null.
         */
        private ActivationCallback restarter;

        /**
         * Bundle keys for the newInstance arguments. Arguments survive fragment recreation where
         * fields do not, so onCreatePreferences reads the file name and resource from them each
         * time.
         */
        private static final String ARG_PREFERENCE_FILE_NAME = "arg_preference_file_name";
        private static final String ARG_PREFERENCE_RESOURCE_ID = "arg_preference_res_id";
        
        /**
         * The file name, XML resource and root key travel in the arguments, which the fragment
         * manager restores together with the fragment.
         */
        @NonNull
        public static ConfigPreferenceFragment newInstance(
                @NonNull String sharedPreferenceFileName, @XmlRes int xmlRes, @Nullable String rootKey) {
            // Null or empty names fail here, because onCreatePreferences hands this name straight
            // to setSharedPreferencesName.
            Assert.assertFalse("sharedPreferenceFileName is null or empty", TextUtils.isEmpty(sharedPreferenceFileName));
            ConfigPreferenceFragment fragment = new ConfigPreferenceFragment();
            Bundle args = new Bundle();
            args.putString(ARG_PREFERENCE_FILE_NAME, sharedPreferenceFileName);
            args.putInt(ARG_PREFERENCE_RESOURCE_ID, xmlRes);
            // ARG_PREFERENCE_ROOT is the key PreferenceFragmentCompat reads in onCreate and passes
            // as rootKey to onCreatePreferences; a null value inflates the whole resource.
            args.putString(ARG_PREFERENCE_ROOT, rootKey);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // super.onCreate creates the PreferenceManager and runs onCreatePreferences, which
            // points it at the named file, so registration has to come after that call.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            // Once the menu is left, changes made elsewhere (activation) are not validated here.
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }
    
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceManager preferenceManager = getPreferenceManager();
            // Must be set before setPreferencesFromResource so the inflated preferences read and
            // persist values in the named file rather than the default one.
            preferenceManager.setSharedPreferencesName(getArguments().getString(ARG_PREFERENCE_FILE_NAME));
            preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
            // rootKey selects the PreferenceScreen with that key; a key that does not name a
            // PreferenceScreen makes the library throw IllegalArgumentException.
            setPreferencesFromResource(getArguments().getInt(ARG_PREFERENCE_RESOURCE_ID), rootKey);
            // Hide preferences that are disabled or inside an invisible group
            hideInvisiblePreferences(getPreferenceScreen());
        }
    
        /**
         * Checks the group's direct children: a child is hidden when its group is hidden, or when
         * it is disabled and set to look disabled. For example, a disabled preference whose
         * shouldDisableView is true disappears, while one whose flag is false stays greyed but
         * visible.
         */
        private void hideInvisiblePreferences(PreferenceGroup group) {
            boolean isVisible = group.isVisible();
            for(int i=0; i < group.getPreferenceCount(); i++) {
                Preference pref = group.getPreference(i);
                // Precedence is !isVisible || (!isEnabled && shouldDisableView), so inside an
                // invisible group every child is hidden whatever its enabled state.
                if (! isVisible || ! pref.isEnabled() && pref.getShouldDisableView() ) {
                    pref.setVisible(false);
                    // Only hidden categories recurse, and there isVisible is false, so all their
                    // children hide too. Visible categories and nested PreferenceScreens are not
                    // descended into.
                    if( pref instanceof PreferenceCategory ) {
                        // Hide children
                        hideInvisiblePreferences((PreferenceCategory) pref);
                    }
                }
            }
    
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Store reference to activity so we can call back to activity to restart SipStack
            try {
                // The host must implement ActivationCallback; any other host fails with
                // ClassCastException at attach time.
                restarter = (ActivationCallback) context;
            } catch(ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement SipStackRestarter");
            }
        }
    
        @Override
        public void onDetach() {
            super.onDetach();
            // Cleared so a change arriving after detach does not call into the old activity;
            // onSharedPreferenceChanged skips the callback when this is null.
            restarter = null;
        }
    
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Update header when showing the preference screen
            PreferenceScreen screen = getPreferenceScreen();
            if( screen != null ) {
                // Precondition: every screen shown has a title, since toString is called on it
                // without a check.
                String titleStr = screen.getTitle().toString();
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                // getActivity returns null once the fragment is detached, and in that case the
                // title is left alone.
                if( activity != null ) {
                    activity.getSupportActionBar().setTitle(titleStr);
                }
            }
        }
    
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Let the preference show its own dialog
            if( preference instanceof DialogProvider) {
                ((DialogProvider) preference).showDialogFragment(this, 0);
            } else {
                // Without a DialogProvider, super is not called, so no library default dialog
                // opens; the user only sees the log entry and the toast.
                AppLog.logVerbose(TAG, "Unknown preference type: " + preference.getClass().getSimpleName() + ", "
                        + " ignoring");
                Toast.makeText(getActivity(), "Unknown preference type: " + preference.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
            }
        }
    
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Every write to the file reaches here, including writes this fragment did not make.
            AppLog.logWarning(TAG, "onSharedPreferenceChanged() key=" + key);
            // A key not found on this screen gives null, which fails the instanceof check, so this
            // fragment ignores changes to preferences it does not show.
            Preference pref = getPreferenceScreen().findPreference(key);
            if( pref instanceof PersistentValue) {
                PersistentValue persistentValue = (PersistentValue) pref;
                // The activity is only flagged here; the follow-up waits for its next onPause.
                if( persistentValue.shouldRestartSipStackOnChange() && restarter != null ) {
                    restarter.onActivationDone();
                }

                // The value is read back from the preference rather than from sharedPreferences,
                // so it has the type the preference persists.
                Object value = persistentValue.getPersistedObject();
                // Find validator for the changed value
                Validator validator = ConfigRegistry.getInstance(SmartChatApplication.getContext()).getEntry(key);
                
                // A key with no registry entry stays stored in the preferences file but is not
                // copied into ScConfig.
                if (validator == null) {
                    AppLog.logVerbose(TAG, "ERROR: No validator found for key=" + key);
                    Toast.makeText(SmartChatApplication.getContext(), "ERROR: No validator found for key=" + key, Toast.LENGTH_SHORT).show();
                } else {
                    if( validator.validate(key, value, SmartChatApplication.getContext())) {
                        // Valid key=value.  Save it in ScConfig.
                        SharedPreferences.Editor scEditor = ScConfig.newEditor();
                        // putValue receives the editor, the key, the validated value and
                        // ScConfig's full current map; apply then writes in the background without
                        // blocking.
                        ConfigMigrator.putValue(scEditor, key, value, ScConfig.getAll());
                        scEditor.apply();
    
                        // These two keys also push the new setting into the running SipStack at
                        // once, read back through ScConfig or PrefsConfig.
                        if (key.equals("MEDIA_CODECS")) {
                            // Update codecs immediately
                            SipStack.setCodecs_2(ScConfig.getMediaCodecsBitmap2());
                        } else if( key.equals("MMFR_LOG_LEVEL_SETTINGS") ) {
                            // Update MMFR debuglevel
                            SipStack.setMMFRDebuglevel(PrefsConfig.Logging.getMmfrLogLevel());
                        }
                    } else {
                        // An invalid value stays in the preferences file but is not copied into
                        // ScConfig; the toast names the preference by its title.
                        Toast.makeText(getActivity(), "Invalid value: " + value.toString() + " for " + pref.getTitle(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private static Intent createFilePickerIntent(String mimetype) {
        // 'mimetype' is for mime type to limit pickable files, for example "text/xml"
        if (TextUtils.isEmpty(mimetype)) {
            // Null or empty falls back to any type.
            mimetype = "*/*";
        }

        final Intent pickerIntent;
        // The brand is compared case-insensitively after trimming. This branch uses a vendor
        // file-manager action and always asks for all content types, whatever mimetype was passed.
        if ("samsung".equalsIgnoreCase(Build.BRAND.trim())) {
            // Samsung apps
            pickerIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
            pickerIntent.putExtra("CONTENT_TYPE", "*/*");
            pickerIntent.addCategory(Intent.CATEGORY_DEFAULT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // New Storage API
            pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // From API 19, ACTION_OPEN_DOCUMENT lets the system picker filter by MIME type, e.g.
            // text/xml for the shared-preferences loader.
            pickerIntent.setType(mimetype);
            pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            // Older releases use ACTION_GET_CONTENT with the same filter; CATEGORY_OPENABLE limits
            // results to URIs that can be opened as streams.
            pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickerIntent.setType(mimetype);
            pickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        return pickerIntent;
    }
    
    private void showStoragePermissionSnackbar() {
        // Shown when storage access is denied; the 8000 ms duration leaves time to tap the action.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                "Storage permission required", 8000);
        snackbar.setAction("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(createAppSettingsIntent());
            }
        });
        snackbar.show();
    }
    
    // Create an intent to show app settings
    private static Intent createAppSettingsIntent() {
        Intent intent = new Intent();
        // Opens this app's details page in system settings, where its permissions can be changed;
        // the URI has the form package:<package name>.
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", SmartChatApplication.getContext().getPackageName(), null);
        intent.setData(uri);
        return intent;
    }
    
    /**
     * Get the file system reference to the given shared preferences file name
     * @param sharedPrefsName    The name of the shared preferences
     * @return The shared preferences file
     */
    private static File getSharedPreferencesFile(String sharedPrefsName) {
        File sharedPrefsFile;
        // Resolved by three attempts in order: getSharedPrefsFile by reflection, then
        // getSharedPreferencesPath, then a shared_prefs folder derived from the files directory.
        Context context = SmartChatApplication.getContext();
        try {
            // getSharedPrefsFile is a hidden method
            Method getSharedPrefsFile = context.getClass().getMethod("getSharedPrefsFile", String.class);
            // getMethod finds public methods, inherited ones included, on the application
            // context's class. Any failure, even an Error, falls through to the next attempt.
            sharedPrefsFile = (File) getSharedPrefsFile.invoke(context, sharedPrefsName);
        } catch (Throwable e) {
            Log.w(TAG, "Failed call getSharedPrefsFile", e);
            try {
                // Fall back to getSharedPreferencesPath
                Method getPath = context.getClass().getMethod("getSharedPreferencesPath", String.class);
                // getSharedPreferencesPath is public from API 24; calling it reflectively lets the
                // same code load on older releases.
                sharedPrefsFile = (File) getPath.invoke(context, sharedPrefsName);
            } catch (Exception e2) {
                Log.w(TAG, "Failed call getSharedPreferencesPath", e2);
                // Last resort: for a files directory ending in /files this resolves to the sibling
                // shared_prefs folder. The name is used exactly as given, with no extension added.
                File dataDir = new File(context.getFilesDir(), "../shared_prefs");
                dataDir.setReadable(true);
                sharedPrefsFile = new File(dataDir, sharedPrefsName);
            }
        }
        // The file is made readable however it was found; it may still not exist, which callers
        // check.
        sharedPrefsFile.setReadable(true);
        return sharedPrefsFile;
    }
    
    private void dumpSettingsToFile() {
        // Runs on a new thread so file I/O stays off the main thread. Keys are written sorted, one
        // per line, into Downloads/<name>.properties. For keys a=1 and b={x,y}, the file reads "a
        // = 1" then "b = x,y", which loadPropertiesFile can read back.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The mkdirs result is ignored; if the folder cannot be made, the
                    // FileOutputStream below throws and the catch reports it.
                    path.mkdirs();
                    String fileName = ScConfig.getPreferencesName();
                    // For a name config.xml the file becomes config.properties; a name without
                    // .xml is used unchanged.
                    fileName = fileName.replace(".xml", "");
                    File file = new File(path, fileName + ".properties");
                    fos = new FileOutputStream(file);
                    Map<String, ?> prefsMap = ScConfig.getAll();
                    List<String> keys = new ArrayList<>(prefsMap.keySet());
                    // Sorting gives a stable line order, since getAll returns a map with no
                    // defined order.
                    Collections.sort(keys);
                    for(String key : keys) {
                        fos.write(key.getBytes());
                        fos.write(" = ".getBytes());
                        // A set is written comma-joined, as its preference edits it and its validator reads it.
                        Object value = prefsMap.get(key);
                        // Non-set values use toString, and getBytes encodes with the platform
                        // default charset.
                        fos.write((value instanceof Set ? TextUtils.join(",", (Set<?>) value) : value.toString()).getBytes());
                        fos.write("\n".getBytes());
                    }
                    // Scanning lets the new file show up in apps that browse Downloads.
                    scanMediaFile(file);
                    showToast("Settings written to " + file.getPath(), Toast.LENGTH_LONG);
                } catch (Exception e) {
                    AppLog.logException(TAG, "dumpPreferencesToFile() Error", e);
                    showToast(e.getMessage(), Toast.LENGTH_LONG);
                } finally {
                    // Closed on success or failure; a failed write can leave a partial file
                    // behind.
                    closeQuietly(fos);
                }
            }
        });
        // The thread is not tracked and keeps running if the activity is closed.
        t.start();
    }
    
    /**
     * Load config values from a resolver object.
     * Note: The uri object associated with the resolver must reference a properties formatted file.
     * @param uri             The uri to a file on the device to read as a properties file.
     */
    protected void loadPropertiesFile(@NonNull final Uri uri) {
        Assert.assertNotNull(uri);
        
        // The load runs on a new thread because reading the stream and applying the values can
        // block.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = getContentResolver();
                // A null resolver stops the load with a toast before any stream is opened.
                if( resolver == null ) {
                    AppLog.logVerbose(TAG, "loadPreferencesPropertiesFile() Error getting ContentResolver");
                    showToast("Error getting ContentResolver", Toast.LENGTH_SHORT);
                    return;
                }
                
                InputStream is = null;
                try {
                    is = resolver.openInputStream(uri);
                    Properties propFile = new Properties();
                    // Properties.load accepts = or : with spaces around it, so the " = " lines
                    // written by dumpSettingsToFile parse back into the same keys and string
                    // values.
                    propFile.load(is);
                    // Properties is a Hashtable, so entries come out in hash order rather than
                    // file order; the LinkedHashMap keeps that order for applyValues.
                    Map<String, String> map = new LinkedHashMap<>(propFile.size());
                    
                    for(Map.Entry<Object, Object> entry : propFile.entrySet()) {
                        map.put((String) entry.getKey(), (String) entry.getValue());
                    }
                    // An empty file skips applyValues and reports ERROR_UNKNOWN in the error
                    // toast.
                    int result = ConfigLoadTask.ERROR_UNKNOWN;
                    if( map.size() > 0 ) {
                        result = ConfigLoadTask.applyValues(map);
                    }
                    
                    if( result == ConfigLoadTask.RESULT_OK ) {
                        AppLog.logDebug(TAG, "loadPreferencesPropertiesFile() Configuration saved");
                        showToast("Configuration saved", Toast.LENGTH_SHORT);
                    } else {
                        AppLog.logDebug(TAG, "loadPreferencesPropertiesFile() Error saving configuration: " + result);
                        showToast("Error saving configuration: " + result, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "loadPreferencesPropertiesFile() ERROR", e);
                    showToast(e.getMessage(), Toast.LENGTH_LONG);
                } finally {
                    if( is != null ) {
                        closeQuietly(is);
                    }
                }
            }
        });
        t.start();
    }
    
    /**
     * Load config values from a resolver object.
     * Note: The uri object associated with the resolver must reference an xml map formatted file.
     * @param uri             The uri to a file on the device to read as an xml map file.
     */
    protected void loadXmlFile(@NonNull final Uri uri) {
        Assert.assertNotNull(uri);
        
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = getContentResolver();
                if( resolver == null ) {
                    AppLog.logVerbose(TAG, "loadPreferencesXmlMapFile() Error getting ContentResolver");
                    showToast("Error getting ContentResolver", Toast.LENGTH_SHORT);
                    return;
                }
                
                BufferedInputStream is = null;
                try {
                    is = new BufferedInputStream(resolver.openInputStream(uri), 16384);
    
                    // XmlPrefsIo.read yields typed values from the XML map; a null or empty result
                    // skips validateValues and reports ERROR_UNKNOWN.
                    Map<String, Object> settings = XmlPrefsIo.read(is);
                    int result = ConfigLoadTask.ERROR_UNKNOWN;
                    if( settings != null && settings.size() > 0 ) {
                        // Only validateValues is called on this path, and its result alone decides
                        // which toast appears.
                        result = ConfigLoadTask.validateValues(settings);
                    }
                    
                    if( result == ConfigLoadTask.RESULT_OK ) {
                        AppLog.logDebug(TAG, "loadPreferencesXmlMapFile() Configuration saved");
                        showToast("Configuration saved", Toast.LENGTH_SHORT);
                    } else {
                        AppLog.logDebug(TAG, "loadPreferencesXmlMapFile() Error saving configuration: " + result);
                        showToast("Error saving configuration: " + result, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "loadPreferencesXmlMapFile() ERROR", e);
                    showToast(e.getMessage(), Toast.LENGTH_LONG);
                } finally {
                    if( is != null ) {
                        closeQuietly(is);
                    }
                }
            }
        });
        t.start();
    }
    
    /**
     * Dump shared preferences to a .xml file
     */
    private void dumpSharedPreferences2() {
        // Work runs on a new thread. The output is always Downloads/<preferences name>.xml: a byte
        // copy of the preferences file, or ScConfig.getAll serialized by XmlPrefsIo when that file
        // is absent.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Closeable inChannel = null, outChannel = null;
                
                // Check for storage directory existence
                File destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Checked first so nothing is created when Downloads cannot be written; canWrite
                // is also false when the folder is missing.
                if( ! destDir.canWrite() ) {
                    AppLog.logVerbose(TAG, "Error saving shared preferences. Downloads directory not writable.");
                    showToast("Error: Downloads directory not writable", Toast.LENGTH_LONG);
                    return;
                }

                // Check for source shared preferences file existence
                File sourcePrefsFile = getSharedPreferencesFile(ScConfig.getPreferencesName());
                // A missing file is handled by writing the current ScConfig values out instead.
                if(!sourcePrefsFile.exists()) {
                    // Write the values held by ScConfig instead
                    AppLog.logVerbose(TAG, "Error: shared preferences file " + sourcePrefsFile.getPath() + " does not exist");
                    
                    try {
                        File outFile = new File(destDir, ScConfig.getPreferencesName() + ".xml");
                        FileOutputStream outStream = new FileOutputStream(outFile);
                        // Kept in outChannel so the finally block closes the stream whether the
                        // write succeeds or throws.
                        outChannel = outStream;
                        XmlPrefsIo.write(ScConfig.getAll(), outStream);
                        scanMediaFile(outFile);
                        showToast("Shared preferences saved to: " + outFile.getPath(), Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        AppLog.logException(TAG, "dumpSharedPreferences() Error", e);
                        showToast(e.getMessage(), Toast.LENGTH_LONG);
                    } finally {
                        closeQuietly(outChannel);
                    }
                    // The fallback is the whole result; returning skips the copy branch.
                    return;
                }

                try {
                    // Prepare a Looper for this thread
                    Looper.prepare();

                    // Make sure preferences file is readable
                    sourcePrefsFile.setReadable(true);
                    // setReadable can fail without throwing, so canRead is checked afterwards and
                    // a failure is reported.
                    if( ! sourcePrefsFile.canRead() ) {
                        AppLog.logVerbose(TAG, "Error saving shared preferences. Can't read shared preferences file: " + sourcePrefsFile.getPath());
                        showToast("Can't read shared preferences file: " + sourcePrefsFile.getPath(), Toast.LENGTH_LONG);
                    } else {
                        // Copy shared preferences xml file
                        File destFile = new File(destDir, ScConfig.getPreferencesName() + ".xml");
                        FileChannel source = new FileInputStream(sourcePrefsFile).getChannel();
                        inChannel = source;
                        FileChannel destination = new FileOutputStream(destFile).getChannel();
                        outChannel = destination;
                        // Copies source.size() bytes into the destination starting at position 0.
                        destination.transferFrom(source, 0, source.size());

                        scanMediaFile(destFile);
                        showToast("Shared preferences saved to: " + destFile.getPath(), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    AppLog.logException(TAG, "dumpSharedPreferences() Error", e);
                    showToast(e.getMessage(), Toast.LENGTH_LONG);
                } finally {
                    // Each channel is closed on its own; closeQuietly accepts the null left when
                    // an open failed.
                    closeQuietly(inChannel);
                    closeQuietly(outChannel);
                }
            }
        });
        t.start();
    }
    
    /**
     * Copy the application's private storage folder database file to the given path.
     * @param outFilePath The absolute file system path to write the file to
     */
    private void pullDatabase(@NonNull final String outFilePath) {
        // The path must be non-null and non-empty; these asserts fail on the calling thread before
        // any thread starts.
        Assert.assertNotNull(outFilePath);
        Assert.assertTrue(outFilePath.length() > 0);
        
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                FileChannel src = null;
                FileChannel dst = null;
        
                try {
                    // Prepare a Looper for this thread
                    Looper.prepare();

                    File sd = Environment.getExternalStorageDirectory();
                    File data = Environment.getDataDirectory();
    
                    // The copy runs only when the external storage root is writable; otherwise the
                    // thread ends without a toast.
                    if (sd.canWrite()) {
                        // java.io.File collapses the doubled slashes, so this names
                        // data/<package>/databases/smartchat.db under the data directory.
                        String currentDBPath = "data//"+ getPackageName()+"//databases//smartchat"+".db";
                        File currentDB = new File(data, currentDBPath);
                        File backupDB = new File(outFilePath);
        
                        src = new FileInputStream(currentDB).getChannel();
                        // Opening the output truncates any existing file at outFilePath before the
                        // copy.
                        dst = new FileOutputStream(backupDB).getChannel();
                        dst.transferFrom(src, 0, src.size());
                        scanMediaFile(backupDB);
                        showToast("Database saved to: " + backupDB.getPath(), Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    AppLog.logException(TAG, "startSmartChatDBPull() Error", e);
                    showToast(e.getMessage(), Toast.LENGTH_LONG);
                } finally {
                    closeQuietly(src);
                    closeQuietly(dst);
                }
            }
        });
        t.start();
    }
    
    private static void scanMediaFile(@NonNull File file) {
        // The application context is used so the scan does not depend on this activity; the
        // callback only logs the path and the URI it was given.
        Assert.assertNotNull(file);
        // Let the media scanner index the new file
        MediaScannerConnection.scanFile(SmartChatApplication.getContext().getApplicationContext(),
                new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        AppLog.logDebug("ExternalStorage", "Scanned " + path + ":");
                        AppLog.logDebug("ExternalStorage", "-> uri=" + uri);
                    }
                });
    }
    
    private static void showToast(@NonNull final CharSequence text, final int duration) {
        Assert.assertNotNull(text);
        // Toast durations are LENGTH_SHORT (0) or LENGTH_LONG (1); any other value fails the
        // assert.
        Assert.assertTrue(duration >= 0 && duration <= Toast.LENGTH_LONG);
        // Worker threads post to the main looper because toasts need a looper thread; on the main
        // thread the toast shows at once.
        if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
            Toast.makeText(SmartChatApplication.getContext(), text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SmartChatApplication.getContext(), text, duration).show();
                }
            });
        }
    }
    
    /**
     * Perform a "close quietly" on a resource.
     *
     * @param resource The closeable resource to close. Can be null
     */
    public static void closeQuietly(Closeable resource) {
        if( resource != null ) {
            try {
                resource.close();
            } catch (RuntimeException rethrown) {
                // Runtime exceptions from close reach the caller; only checked exceptions such as
                // IOException are swallowed.
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Construct and return an intent to search in the Google Play app
     * If the Play store is not installed it falls back to the website
     * @param term The search term
     * @return An intent ready to execute
     */
    private static Intent createPlayStoreIntent(@NonNull String term) {
        // Try to find the Play package and use it
        Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + term));
        PackageManager packageManager = SmartChatApplication.getContext().getPackageManager();
        // Lists every activity that can open the market: search URI, then keeps only the store
        // app's own activity.
        List<ResolveInfo> activityList = packageManager.queryIntentActivities(search, 0);
        boolean found = false;
        for (ResolveInfo resolveInfo : activityList) {
            // Other apps that also handle market: links are skipped.
            if (!resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                continue;
            }
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            ComponentName componentName = new ComponentName(
                    activityInfo.applicationInfo.packageName, activityInfo.name);
            // Pinning the component avoids a chooser. The flags start the store in its own task,
            // reset it to its root and clear anything above the search screen.
            search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            search.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            search.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            search.setComponent(componentName);
            found = true;
            break;
        }
        if( ! found ) {
            // With no store app, the same term goes to the web search page, which a browser can
            // open.
            search.setData(Uri.parse("http://play.google.com/store/search?q=" + term));
        }
        return search;
    }
}
