/*
 * Builds a settings screen from the user_settings preference XML and wires its entries to actions.
 * onCreate inflates the preferences, then keeps the summaries of two list preferences in step with
 * the selected entry. It also hooks three clickable preferences to dialogs. The intro and terms
 * dialogs show bundled HTML assets in a WebView inside an AlertDialog. The clear-data dialog
 * empties a fixed set of private app directories, shows a toast and then ends the process.
 */
package com.fendelia.insat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;

import java.io.File;

/* User Settings module*/
public class UserSettingActivity extends PreferenceActivity {


    /* Show Intro Dialog */
    public void showIntroDialog() {

        // The dialog builder takes the activity as its context, and the WebView is created with it
        // too, so both are tied to this activity's window.
        AlertDialog.Builder alert = new AlertDialog.Builder(UserSettingActivity.this);
        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("file:///android_asset/intro.html");
        // Overriding URL loading keeps link clicks inside this same WebView instead of passing
        // them to another app; returning true marks the URL as handled here.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        // The WebView becomes the whole dialog body; show() builds and displays the dialog in one
        // call, with no title or buttons set.
        alert.setView(webview);
        alert.show();

    }

    /* Show Terms Dialog */
    public void showTermsDialog() {

        // Same setup as the intro dialog, differing only in the asset page loaded.
        AlertDialog.Builder alert = new AlertDialog.Builder(UserSettingActivity.this);
        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("file:///android_asset/terms.html");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        alert.setView(webview);
        alert.show();

    }

    /* Show Clear data Dialog */

    public void showClearDataDialog() {

        // One listener serves both buttons, and the which argument tells them apart.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked then clear application data

                        //clear the cached data directories
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        // getDir returns a private directory under app storage and creates it if
                        // it does not exist yet, so each File handed to cleanDirectory refers to
                        // an existing directory.
                        File directory = cw.getDir("imdfog", Context.MODE_PRIVATE);
                        File directory9 = cw.getDir("imd", Context.MODE_PRIVATE);
                        File directory1 = cw.getDir("imdCurr", Context.MODE_PRIVATE);
                        File directory2 = cw.getDir("imdDaily", Context.MODE_PRIVATE);
                        File directory3 = cw.getDir("imdRainMapState", Context.MODE_PRIVATE);
                        File directory4 = cw.getDir("imdRainMapStateD", Context.MODE_PRIVATE);
                        File directory5 = cw.getDir("imdCurrTemp", Context.MODE_PRIVATE);
                        File directory6 = cw.getDir("imdCurrVsbl", Context.MODE_PRIVATE);
                        File directory7 = cw.getDir("imdsnow", Context.MODE_PRIVATE);
                        File directory11 = cw.getDir("rainestimate", Context.MODE_PRIVATE);
                        File directory8 = cw.getDir("smoke", Context.MODE_PRIVATE);
                        File directory10 = cw.getDir("imdColTemp", Context.MODE_PRIVATE);
                        File directory12 = cw.getDir("imdwv", Context.MODE_PRIVATE);
                        File directory13 = cw.getDir("imdversion", Context.MODE_PRIVATE);
                        // All cleanups share one try block, so if one throws, the directories
                        // after it in this order are left as they are. The toast and exit below
                        // still run because the exception is caught.
                        try {
                            FileUtils.cleanDirectory(directory7);
                            FileUtils.cleanDirectory(directory);
                            FileUtils.cleanDirectory(directory9);
                            FileUtils.cleanDirectory(directory1);
                            FileUtils.cleanDirectory(directory2);
                            FileUtils.cleanDirectory(directory3);
                            FileUtils.cleanDirectory(directory4);
                            FileUtils.cleanDirectory(directory5);
                            FileUtils.cleanDirectory(directory6);
                            FileUtils.cleanDirectory(directory11);
                            FileUtils.cleanDirectory(directory8);
                            FileUtils.cleanDirectory(directory10);
                            FileUtils.cleanDirectory(directory12);
                            FileUtils.cleanDirectory(directory13);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(getApplicationContext(), R.string.del, Toast.LENGTH_SHORT).show();
                        //Close the application
                        System.exit(0);
                        break;
                    // Nothing to do here, because an AlertDialog button click dismisses the dialog
                    // by itself.
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingActivity.this);
        // The message and both button labels come from string resources, and the same listener is
        // given to both buttons.
        builder.setMessage(R.string.msg1).setPositiveButton(R.string.msg2, dialogClickListener)
                .setNegativeButton(R.string.msg3, dialogClickListener).show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the findPreference lookups below, since they search the hierarchy
        // inflated here. A key missing from the XML yields null and a NullPointerException at the
        // listener setup.
        addPreferencesFromResource(R.xml.user_settings);
        Preference customPref = getPreferenceManager()
                .findPreference("exitlink");
        Preference version = getPreferenceManager()
                .findPreference("version");
        Preference terms = getPreferenceManager()
                .findPreference("terms");

        // The cast requires the selectLang entry in the XML to be a ListPreference.
        final ListPreference listPreference = (ListPreference) findPreference("selectLang");
        if (listPreference.getValue() == null) {
        }
        // getEntry maps the stored value to its display label, or gives null when no value is set,
        // which leaves the summary empty.
        listPreference.setSummary(listPreference.getEntry());
        listPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        // The value is set before getEntry is read so the summary shows the new
                        // choice; for example, picking the second value makes getEntry return the
                        // second label. Returning true also lets the framework store the value.
                        listPreference.setValue(newValue.toString());
                        preference.setSummary(listPreference.getEntry());
                        Toast.makeText(getBaseContext(), R.string.clo,
                                Toast.LENGTH_SHORT).show();

                        return true;
                    }
                });
        // Same summary-tracking pattern as the language list, without a toast.
        final ListPreference listPreference1 = (ListPreference) findPreference("prefDownloadImages");
        if (listPreference1.getValue() == null) {
        }
        listPreference1.setSummary(listPreference1.getEntry());
        listPreference1
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        listPreference1.setValue(newValue.toString());
                        preference.setSummary(listPreference1.getEntry());


                        return true;
                    }
                });

        // Each click listener returns true to mark the click as consumed, so the preference takes
        // no default action of its own.
        customPref
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showClearDataDialog();

                        return true;
                    }
                });
        version
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showIntroDialog();

                        return true;
                    }
                });
        terms
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        showTermsDialog();

                        return true;
                    }
                });

    }


}
