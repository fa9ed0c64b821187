/*
 * Builds the app's settings screen from R.xml.preference and wires click handlers for clearing the
 * map tile cache, deleting offline areas, help, rating, licences and the upgrade entries. onCreate
 * inflates the preferences, looks up each entry by key and attaches listeners; the purchase
 * section is then shaped by updateProSection from flags in the INAPP_SUBSCRIPTION preference file.
 * The only state kept across recreation is nextBuyDate, the subscription renewal date, saved in
 * the instance bundle so it is not fetched again. Offline map deletion goes through the
 * ActiveAndroid Area table and removes the matching .mbtiles files under the app's external
 * "mbtiles" folder.
 */
package no.zalnodor.free.turkompisenactivity.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.List;

import no.zalnodor.free.turkompisenactivity.MainActivity;
import no.zalnodor.free.turkompisenactivity.R;
import no.zalnodor.free.turkompisenactivity.db.Area;
import no.zalnodor.free.turkompisenactivity.util.Constants;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

public class SettingsFragment extends PreferenceFragment implements
		OpenStreetMapTileProviderConstants {

	/**
	 * Factory method for this fragment class.
	 */
	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

    /**
     * Name of the shared preference file that updateProSection reads for the "pro", "proOnce" and
     * "proWithCode" flags.
     */
    public static final String INAPP_SUBSCRIPTION = "InAppSubscription";
    /**
     * Bundle key under which nextBuyDate is saved and restored.
     */
    static final String NEXT_BUY_DATE = "next_buy_date";
	Preference deleteMapCachePreference;
	Preference deleteAllOfflineMapsPreference;
	Preference helpPreference;
    Preference downloadTokensPreference;
    Preference upgradePreference;
    Preference upgradeCodePreference;
    Preference proPreference;
    Preference ratePreference;
    Preference versionPreference;
    /**
     * Null means the renewal date has not been fetched yet; once set, updateProSection reuses it
     * instead of asking MainActivity again.
     */
    private String nextBuyDate = null;

    PreferenceCategory purchaseCategory;

    Preference licencesPreference;

	/**
	 * Sets a white background on the view the base class builds; the list itself is still created
	 * by super.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.setBackgroundColor(getResources().getColor(android.R.color.white));
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // A fresh start clears the cached date so updateProSection fetches it from MainActivity.
        if (savedInstanceState != null) {
            nextBuyDate = savedInstanceState.getString(NEXT_BUY_DATE);
        } else {
            nextBuyDate = null;
        }

		((MainActivity) getActivity()).removeSearchMenuItem();

		// The preferences must be inflated before any findPreference call below, or each lookup
		// returns null and the listener setup fails.
		addPreferencesFromResource(R.xml.preference);

		deleteMapCachePreference = getPreferenceScreen()
				.findPreference("delete_map_cache_preference");
		deleteMapCachePreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
                        FlurryAgent.logEvent("SETTINGS_DELETE_CACHE");
                        // Each tile source has its own folder under TILE_PATH_BASE; for a source
                        // named "X" the folder TILE_PATH_BASE/X is removed with all its contents.
                        for (String tilesource : Constants.tilesourceNames) {
                            DeleteRecursive(new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE
                                    .toString() + "/" + tilesource));
                        }

						// Show a toast to tell the user that the cache is
						// deleted
						Toast.makeText(getActivity(), R.string.cached_maps_deleted, Toast.LENGTH_LONG)
								.show();
						return true;
					}

				});

		deleteAllOfflineMapsPreference = getPreferenceScreen()
				.findPreference("delete_offline_preference");
		deleteAllOfflineMapsPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
                        FlurryAgent.logEvent("SETTINGS_DELETE_ALL_OFFLINE_MAPS");

						// Deletion only runs from the positive button, so closing or cancelling
						// the dialog leaves all areas untouched.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity(), R.style.WhiteBackgroundAlert);
						builder.setMessage(R.string.pref_deleteAllMaps_text);
						builder.setTitle(R.string.pref_deleteAllMaps_title);
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										// Cancel
									}
								});
						builder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										// Loads every Area row and deletes only those with at
										// least one map type marked as downloaded; rows stay in
										// the table with their flags cleared by deleteArea.
										List<Area> areas = new Select().from(Area.class).execute();
										for (int i = 0; i < areas.size(); i++) {
											if (areas.get(i).downloadedTurkart || areas.get(i).downloadedSkikart) {
												deleteArea(areas.get(i));
											}
										}
										// Shown after the loop whether or not any area had maps to
										// delete.
										Toast.makeText(getActivity(), R.string.offline_maps_deleted, Toast.LENGTH_LONG)
												.show();
									}
								});
						builder.create().show();
						return true;
					}
				});

        // These lookups must run before updateDownloadTokensSummary and updateProSection, which
        // use the fields unchecked.
        downloadTokensPreference = (Preference) getPreferenceScreen()
                .findPreference("download_tokens_preference");

        upgradePreference = (Preference) getPreferenceScreen()
                .findPreference("upgrade_preference");
        proPreference = (Preference) getPreferenceScreen()
                .findPreference("pro_preference");


        updateDownloadTokensSummary();

        // The "pref_key_upgrades" category is where updateProSection adds and removes the purchase
        // entries.
        purchaseCategory = (PreferenceCategory) findPreference("pref_key_upgrades");

        updateProSection();


		helpPreference = getPreferenceScreen().findPreference(
				"help_preference");
		helpPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
                        FlurryAgent.logEvent("SETTINGS_OPEN_HELP");

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.WhiteBackgroundAlert);

						// Inflated with a null parent because the view is handed to the dialog
						// builder, which attaches it itself.
						View rootView = getActivity().getLayoutInflater().inflate(
                                R.layout.help, null);

                        TextView helpText = (TextView) rootView.findViewById(R.id.help_text);
                        // Makes links in the help text respond to taps; without it they render but
                        // do nothing.
                        helpText.setMovementMethod(LinkMovementMethod.getInstance());

						builder.setView(rootView);

						builder.setNegativeButton(R.string.close,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
									}
								});

						builder.create().show();

						return true;
					}

				});

        ratePreference = getPreferenceScreen()
                .findPreference("rate_preference");
        ratePreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FlurryAgent.logEvent("SETTINGS_OPEN_RATING");

                        final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                        // The market: scheme opens the store app; when no activity can handle it,
                        // ActivityNotFoundException is caught and the web store listing is opened
                        // instead.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        return true;
                    }

                });

        licencesPreference = getPreferenceScreen().findPreference(
				"open_source_licenses");
		licencesPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
                        FlurryAgent.logEvent("SETTINGS_OPEN_LICENSE");
						LicensesFragment.displayLicensesFragment(getActivity()
								.getFragmentManager());
						return true;
					}

				});

        // The version summary is built as versionName followed by versionCode in parentheses, for
        // example name "1.2" and code 12 give "1.2(12)".
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName + "(" + pInfo.versionCode + ")";

        versionPreference = getPreferenceScreen().findPreference(
                "app_version");

        versionPreference.setSummary(version);

	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the fetched renewal date so a recreated fragment shows it without calling
        // getSubRenewDate again.
        savedInstanceState.putString(NEXT_BUY_DATE, nextBuyDate);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Reads the remaining download count from the default shared preferences, treating a missing
     * value as 3, and writes it into the tokens entry's summary.
     */
    public void updateDownloadTokensSummary() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int downloadTokens = settings.getInt("downloadTokens", 3);
        downloadTokensPreference.setSummary("Du har igjen " + downloadTokens + " nedlastinger");
    }

    /**
     * Sets the upgrade click handler, then picks the pro summary from the subscription flags and
     * finally shows either the upgrade entry or the pro entry in the purchase category. Both pro
     * flags true gives the thank-you summary; "pro" alone shows the renewal date when one is
     * known.
     */
    public void updateProSection(){
        upgradePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FlurryAgent.logEvent("SETTINGS_OPEN_UPGRADE_TO_PRO");
                ((MainActivity) getActivity()).showSubBuyingProcess();
                return true;
            }
        });

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = (getActivity()).getSharedPreferences(INAPP_SUBSCRIPTION, 0);
        final boolean isPro = settings.getBoolean("pro", false);
        boolean isProOnce = settings.getBoolean("proOnce", false);
        if (isPro && isProOnce) {
            proPreference.setSummary("Du har betalt for full tilgang. Takk for st\u00f8tten!");
        } else if (isPro) {
            // Only when no date is cached is it fetched and the store-opening click handler
            // attached; with a cached date just the summary is set.
            if (nextBuyDate == null) {
                nextBuyDate = ((MainActivity) getActivity()).getSubRenewDate();
                if (nextBuyDate != null) {
                    proPreference.setSummary(getResources().getString(R.string.pref_pro) + " " + nextBuyDate);
                }
                boolean isProWithCode = settings.getBoolean("proWithCode", false);

                // Users whose "proWithCode" flag is true get no click handler on the pro entry, so
                // tapping it does nothing.
                if (!isProWithCode) {
                    proPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            return true;
                        }
                    });
                }
            } else {
                proPreference.setSummary(getResources().getString(R.string.pref_pro) + " " + nextBuyDate);
            }
        }

        // The download tokens entry is removed in every case, so its summary set earlier is not
        // shown in this category.
        purchaseCategory.removePreference(downloadTokensPreference);
        // Pro users lose the upgrade entry and get the pro entry; others keep the upgrade entry
        // and lose the pro entry. Removing an entry that is not present has no effect.
        if (isPro) {
            purchaseCategory.removePreference(upgradePreference);
            purchaseCategory.addPreference(proPreference);
        } else {
            purchaseCategory.removePreference(proPreference);
        }
    }

    /**
     * Deletes "<filename>_ski.mbtiles" and "<filename>_tur.mbtiles" under the app's
     * external "mbtiles" files folder for the map types flagged as downloaded. For filename "x" these are
     * "x_ski.mbtiles" and "x_tur.mbtiles". One analytics event is logged per area.
     */
    public void deleteArea(Area area) {
        FlurryAgent.logEvent("DELETE_ALL_AREAS");
        // A file is deleted only if its map type is flagged and the file is present, so an area
        // with only the ski flag leaves any "_tur" file alone.
        if (area.downloadedSkikart &&
                isFileExists(getActivity().getExternalFilesDir("mbtiles")
                        + "/" + area.filename + "_ski.mbtiles")) {

            deleteFile(getActivity().getExternalFilesDir("mbtiles")
                    + "/" + area.filename + "_ski.mbtiles");
        }

        if (area.downloadedTurkart &&
                isFileExists(getActivity().getExternalFilesDir("mbtiles")
                        + "/" + area.filename + "_tur.mbtiles")) {
            deleteFile(getActivity().getExternalFilesDir("mbtiles")
                    + "/" + area.filename + "_tur.mbtiles");
        }

        // The flags are cleared and saved even when no file was found, so the area always ends up
        // marked as not downloaded and not viewed.
        area.isViewed = false;
        area.downloadedTurkart = false;
        area.downloadedSkikart = false;
        area.save();
    }

    private boolean isFileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    private boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
     * Deletes depth first: a directory's children go before the directory itself, because
     * File.delete cannot remove a directory that still has entries.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }
}
