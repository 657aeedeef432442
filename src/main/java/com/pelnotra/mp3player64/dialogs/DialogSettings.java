/*
 * Shows a full-screen settings dialog whose controls read and write app preferences through
 * PreferenceHandler. onCreateView inflates the layout and applies one shared typeface. Then, for
 * each section, it fills the controls from stored values and only afterwards attaches listeners,
 * so the initial fill is not written back. Most listeners save right away on change; the language
 * spinner also switches the activity's locale, and the sleep timer passes picked times to the
 * MusicService obtained from the host MainActivity. Library filter changes set a flag that
 * onDismiss turns into a single broadcast with action requerySongListCursor.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.service.MusicService;

import java.util.Calendar;
import java.util.Locale;

/**
 * Must be hosted by MainActivity: loadSleepTimerSettings casts getActivity() to it while the view
 * is being built.
 */
public class DialogSettings extends DialogFragment {

    /**
     * Tried first when the buy row is tapped; if no activity can handle this market URI, the web
     * constant below is opened instead.
     */
    private static final String PRO_APP_MARKET_LINK = "market://details?id=com.example.musicplayer.pro";
    private static final String PRO_APP_WEB_LINK = "https://play.google.com/store/apps/details?id=com.example.musicplayer.pro";

    private View mDialogView;
    private LinearLayout layoutClose, layoutPro, layoutBuyPro;
    private PreferenceHandler preferenceHandler;
    private CoordinatorLayout coordinatorLayout;

    private TextView txtSectionStartpage, txtSectionLang, txtSectionPlayer, txtSectionSleepTimer,
            txtSectionLib, txtSectionArtist, txtProVersion, txtSectionPro, txtSleepTimer, txtHideSmallTracks;

    private EditText edtHideSmallTracks;
    private CheckBox chBxShowID3Cover, chBxAutoStartHeadphonesPlugged, chBxAutoStartBluetoothPlugged,
            chBxHideSmallClips, chBxHideUnknown, chBxAutoDownloadArtistArt, chbxAutoDownloadAlbumArt;

    private Spinner spinnerLang;
    private RadioGroup radioStartPage;
    private RadioButton rdBtn1, rdBtn2, rdBtn3, rdBtn4, rdBtn5, rdBtn6;

    /**
     * Sleep time shared by the label, the time picker and its listeners; 0 for both means no timer
     * is set, and the listeners update these fields so that reopening the picker starts at the
     * last chosen time.
     */
    private int hour;
    private int minute;

    /**
     * Display names in spinner order; each index must match the language code at the same position
     * in both switches in loadLanguageSettings and loadLanguageListener, e.g. index 1 pairs with
     * de and index 4 with ru.
     */
    private final String languages[] = {"English", "Deutsch", "Español", "Français",
            "P\u0443\u0441\u0441\u043a\u0438\u0439", "Português", "Italiano"};

    /**
     * Set by the unknown-artist and short-track listeners, and read only by onDismiss to decide
     * whether to broadcast a library requery.
     */
    private boolean librarySettingsChanged = false;

    @Override
    public void onStart() {
        super.onStart();
        int width, height;
        Dialog dialog = getDialog();
        if (dialog != null) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Set Dialog to Fullscreen
            dialog.getWindow().setLayout(width, height);
            // The transparent window background leaves the inflated layout to draw everything
            // visible, so the dialog shows no frame around the full-screen content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Define Custom Theme for Dialog
        return new Dialog(getActivity(), getTheme()) {
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment adds the returned view itself;
        // every findViewById below searches this view.
        mDialogView = inflater.inflate(R.layout.dialog_settings, container, false);
        // Created before any loader runs; every load method and listener below reads or writes
        // through this one handler.
        preferenceHandler = new PreferenceHandler(getActivity());

        // Loaded once from assets and shared by every header, radio button, checkbox and text
        // field that calls setTypeface below.
        Typeface tf = Typeface.createFromAsset(mDialogView.getContext().getAssets(),
                mDialogView.getContext().getResources().getString(R.string.font_general));

        coordinatorLayout = (CoordinatorLayout) mDialogView.findViewById(R.id.dg_settings_layout);
        layoutClose = (LinearLayout) mDialogView.findViewById(R.id.dg_settings_close);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing leads to onDismiss, which may send the library requery broadcast.
                dismiss();
            }
        });

        // BUILD UI
        txtSectionStartpage = (TextView) mDialogView.findViewById(R.id.dg_settings_section_start);
        txtSectionStartpage.setTypeface(tf);

        txtSectionLang = (TextView) mDialogView.findViewById(R.id.dg_settings_section_language);
        txtSectionLang.setTypeface(tf);

        txtSectionPlayer = (TextView) mDialogView.findViewById(R.id.dg_settings_section_player);
        txtSectionPlayer.setTypeface(tf);
        txtSectionSleepTimer = (TextView) mDialogView.findViewById(R.id.dg_settings_section_sleep);
        txtSectionSleepTimer.setTypeface(tf);
        txtSectionLib = (TextView) mDialogView.findViewById(R.id.dg_settings_section_lib);
        txtSectionLib.setTypeface(tf);
        txtSectionArtist = (TextView) mDialogView.findViewById(R.id.dg_settings_section_artists);
        txtSectionArtist.setTypeface(tf);
        txtSectionPro = (TextView) mDialogView.findViewById(R.id.dg_settings_section_pro);
        txtSectionPro.setTypeface(tf);

        radioStartPage = (RadioGroup) mDialogView.findViewById(R.id.dg_settings_rd_group_startpage);
        rdBtn1 = (RadioButton) mDialogView.findViewById(R.id.dg_settings_rdb_songs);
        rdBtn1.setTypeface(tf);
        rdBtn2 = (RadioButton) mDialogView.findViewById(R.id.dg_settings_rdb_albums);
        rdBtn2.setTypeface(tf);
        rdBtn3 = (RadioButton) mDialogView.findViewById(R.id.dg_settings_rdb_playlists);
        rdBtn3.setTypeface(tf);
        rdBtn4 = (RadioButton) mDialogView.findViewById(R.id.dg_settings_rdb_artists);
        rdBtn4.setTypeface(tf);
        rdBtn5 = (RadioButton) mDialogView.findViewById(R.id.dg_settings_rdb_genre);
        rdBtn5.setTypeface(tf);
        rdBtn6 = (RadioButton) mDialogView.findViewById(R.id.dg_settings_rdb_files);
        rdBtn6.setTypeface(tf);

        spinnerLang = (Spinner) mDialogView.findViewById(R.id.dg_settings_spinner_lang);

        chBxShowID3Cover = (CheckBox) mDialogView.findViewById(R.id.dg_settings_chBx_id3_cover);
        chBxShowID3Cover.setTypeface(tf);
        chBxAutoStartHeadphonesPlugged = (CheckBox) mDialogView.findViewById(R.id.dg_settings_chBx_headset_plugged);
        chBxAutoStartHeadphonesPlugged.setTypeface(tf);
        chBxAutoStartBluetoothPlugged = (CheckBox) mDialogView.findViewById(R.id.dg_settings_chBx_bluetooth_plugged);
        chBxAutoStartBluetoothPlugged.setTypeface(tf);

        txtSleepTimer = (TextView) mDialogView.findViewById(R.id.dg_settings_edt_sleeptimer);
        txtSleepTimer.setTypeface(tf);

        chBxHideSmallClips = (CheckBox) mDialogView.findViewById(R.id.dg_settings_chbx_hide_clips);
        chBxHideSmallClips.setTypeface(tf);
        chBxHideUnknown = (CheckBox) mDialogView.findViewById(R.id.dg_settings_chbx_hide_unknown);
        chBxHideUnknown.setTypeface(tf);
        edtHideSmallTracks = (EditText) mDialogView.findViewById(R.id.dg_settings_hide_tracks_edit);
        edtHideSmallTracks.setTypeface(tf);
        txtHideSmallTracks = (TextView) mDialogView.findViewById(R.id.dg_settings_hide_tracks_sec);
        txtHideSmallTracks.setTypeface(tf);

        chBxAutoDownloadArtistArt = (CheckBox) mDialogView.findViewById(R.id.dg_settings_chbx_download_artist_art);
        chBxAutoDownloadArtistArt.setTypeface(tf);
        chbxAutoDownloadAlbumArt = (CheckBox) mDialogView.findViewById(R.id.dg_settings_chbx_download_album_art);
        chbxAutoDownloadAlbumArt.setTypeface(tf);

        layoutPro = (LinearLayout) mDialogView.findViewById(R.id.dg_settings_pro_layout);
        layoutBuyPro = (LinearLayout) mDialogView.findViewById(R.id.dg_settings_buy_pro);

        txtProVersion = (TextView) mDialogView.findViewById(R.id.dg_settings_pro_version);
        txtProVersion.setTypeface(tf);

        // LOAD SETTINGS
        loadStartPageView();
        // Each view loader runs before its listener is attached, so values set from preferences
        // neither fire listeners that re-save them nor mark the library as changed.
        loadStartPageListener();
        loadLanguageSettings();
        loadLanguageListener();
        loadPlayerSettingsView();
        loadPlayerSettingsListener();
        loadSleepTimerSettings();
        loadHideUnknownArtistView();
        loadHideUnknownArtistListener();
        loadHideSmallTracksSettings();
        loadHideSmallTracksListener();
        loadAutoDownloadSettings();
        setAutoDownloadListener();
        loadBuyProLayout();

        return mDialogView;
    }


    private void loadStartPageView() {
        // The stored start page is the view id of one of the radio buttons, and check() selects it
        // directly, so saved values depend on those layout ids staying stable.
        radioStartPage.check(preferenceHandler.getStartPage());
    }

    private void loadStartPageListener() {
        radioStartPage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Saves the raw view id of the newly checked button, which loadStartPageView later
                // passes back to check().
                preferenceHandler.saveStartPage(checkedId);
            }
        });
    }

    private void loadLanguageSettings() {
        // The adapter subclass restyles the closed spinner view at text size 16, centred, in the
        // base colour, and shows dropdown rows centred on a white background; both casts assume
        // the item views are TextViews.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_eq, languages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextSize(16);
                ((TextView) v).setGravity(Gravity.CENTER);
                ((TextView) v).setTextColor(ContextCompat.getColor(getActivity(), R.color.col_base_normal));

                return v;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.col_white));
                ((TextView) v).setTextColor(ContextCompat.getColor(getActivity(), R.color.col_base_normal));
                ((TextView) v).setGravity(Gravity.CENTER);
                return v;

            }
        };
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLang.setAdapter(spinnerAdapter);

        String tempLang = preferenceHandler.getSettingsLanguage();

        // With no saved language, falls back to the language of the current configuration locale,
        // e.g. a device set to French yields fr and selects index 3.
        if (tempLang == null) {
            Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
            tempLang = config.locale.getLanguage();
        }

        switch (tempLang) {
            case "en":
                spinnerLang.setSelection(0);
                break;
            case "de":
                spinnerLang.setSelection(1);
                break;
            case "es":
                spinnerLang.setSelection(2);
                break;
            case "fr":
                spinnerLang.setSelection(3);
                break;
            case "ru":
                spinnerLang.setSelection(4);
                break;
            case "pt":
                spinnerLang.setSelection(5);
                break;
            case "it":
                spinnerLang.setSelection(6);
                break;
            // Any other language code leaves the spinner on the position it already shows, which
            // for a newly set adapter is the first entry.
            default:
                break;
        }
    }

    private void loadLanguageListener() {
        spinnerLang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each position saves the matching code and then applies it; because
                // setLangRecreate does nothing when the configuration already uses that code,
                // reselecting the active language only saves it again.
                switch (position) {
                    case 0:
                        preferenceHandler.saveSettingsLanguage("en");
                        setLangRecreate("en");
                        break;
                    case 1:
                        preferenceHandler.saveSettingsLanguage("de");
                        setLangRecreate("de");
                        break;
                    case 2:
                        preferenceHandler.saveSettingsLanguage("es");
                        setLangRecreate("es");
                        break;
                    case 3:
                        preferenceHandler.saveSettingsLanguage("fr");
                        setLangRecreate("fr");
                        break;
                    case 4:
                        preferenceHandler.saveSettingsLanguage("ru");
                        setLangRecreate("ru");
                        break;
                    case 5:
                        preferenceHandler.saveSettingsLanguage("pt");
                        setLangRecreate("pt");
                        break;
                    case 6:
                        preferenceHandler.saveSettingsLanguage("it");
                        setLangRecreate("it");
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setLangRecreate(String lang) {
        try {
            // Takes the live Configuration object from the base context's resources, changes its
            // locale field in place and hands it straight to the activity's
            // onConfigurationChanged, rather than waiting for a system configuration change.
            Configuration config = getActivity().getBaseContext().getResources().getConfiguration();

            // Skips the update when the language already matches, e.g. choosing de while the
            // locale is already German.
            if (!config.locale.getLanguage().equals(lang)) {
                Locale locale = new Locale(lang);
                config.locale = locale;
                getActivity().onConfigurationChanged(config);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    private void loadPlayerSettingsView() {
        // Each checkbox mirrors one stored boolean, and the listener attached later saves only
        // that flag, so the three settings stay independent.
        chBxShowID3Cover.setChecked(preferenceHandler.getSettingsShowID3Cover());
        chBxAutoStartHeadphonesPlugged.setChecked(preferenceHandler.getHeadsetPluggedStartPlaying());
        chBxAutoStartBluetoothPlugged.setChecked(preferenceHandler.getBluetoothPluggedStartPlaying());
    }

    private void loadPlayerSettingsListener() {
        chBxShowID3Cover.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHandler.saveSettingsShowID3Cover(isChecked);
            }
        });
        chBxAutoStartHeadphonesPlugged.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHandler.saveHeadsetPluggedStartPlaying(isChecked);
            }
        });
        chBxAutoStartBluetoothPlugged.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHandler.saveBluetoothPluggedStartPlaying(isChecked);
            }
        });
    }

    private void loadSleepTimerSettings() {

        // Captured once, when the dialog view is built; it can be null, and every use below checks
        // for that before calling the service.
        final MusicService musicService = ((MainActivity) getActivity()).getMusicService();


        hour = preferenceHandler.getSleepTimeHour();
        minute = preferenceHandler.getSleepTimeMinutes();

        // 0:0 is the not-set marker, so a timer picked for exactly 00 : 00 is saved as 0 and 0 and
        // shows as not set the next time the dialog is built.
        if (hour == 0 && minute == 0) {
            txtSleepTimer.setText(getActivity().getResources().getString(R.string.dg_settings_sleeptimer_not_set));
        } else {
            // Zero-pads both parts, e.g. hour 7 and minute 5 give 07 : 05, while 23 and 45 give 23
            // : 45; onTimeSet below builds the same format.
            String timeString = "";
            if (hour < 10)
                timeString = timeString + ("0" + hour);
            else
                timeString += hour;

            if (minute < 10)
                timeString = timeString + (" : 0" + minute);
            else
                timeString = timeString + (" : " + minute);

            txtSleepTimer.setText(timeString);
        }

        txtSleepTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar mcurrentTime = Calendar.getInstance();

                // With no timer set, the picker opens at the current clock time; this assignment
                // changes the fields even if the user then backs out of the picker, so a later tap
                // opens at that earlier time.
                if (hour == 0 && minute == 0) {
                    hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    minute = mcurrentTime.get(Calendar.MINUTE);
                }

                TimePickerDialog.OnTimeSetListener mTimeSetListener =
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                                String timeString = "";
                                if (selectedHour < 10)
                                    timeString = timeString + ("0" + selectedHour);
                                else
                                    timeString += selectedHour;

                                if (selectedMinute < 10)
                                    timeString = timeString + (" : 0" + selectedMinute);
                                else
                                    timeString = timeString + (" : " + selectedMinute);

                                // Updates the label, the stored preference, the in-memory fields
                                // and the service together so that all four agree.
                                txtSleepTimer.setText(timeString);
                                preferenceHandler.saveSleepTimeHour(selectedHour);
                                preferenceHandler.saveSleepTimeMinute(selectedMinute);
                                hour = selectedHour;
                                minute = selectedMinute;

                                if (musicService != null) {
                                    musicService.setSleepTimer(selectedHour, selectedMinute);
                                }
                            }
                        };

                // The final true selects 24-hour mode, matching the 0 to 23 hour shown in the
                // label.
                TimePickerDialog myTPDialog = new TimePickerDialog(getActivity(), mTimeSetListener,
                        hour,
                        minute,
                        true);
                // Replaces the picker's negative button so that pressing it clears the timer
                // instead of only closing the picker: the service timer is cancelled, the label is
                // reset, and hour and minute are stored and held as 0, the not-set marker.
                myTPDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is attached only to the negative button, so this check
                        // holds on every call.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            if (musicService != null) {
                                musicService.cancelSleepTimer();
                            }
                            txtSleepTimer.setText(getActivity().getResources().getString(R.string.dg_settings_sleeptimer_not_set));
                            preferenceHandler.saveSleepTimeHour(0);
                            preferenceHandler.saveSleepTimeMinute(0);
                            hour = 0;
                            minute = 0;
                        }
                    }
                });
                myTPDialog.setTitle(getActivity().getResources().getString(R.string.dg_settings_sleeptimer_select_time));
                myTPDialog.show();
            }
        });
    }

    private void loadHideUnknownArtistView() {
        // Only checks the box when the filter is on; otherwise the checkbox keeps the state given
        // by the layout.
        if (preferenceHandler.getSqlFilterHideUnknown()) {
            chBxHideUnknown.setChecked(true);
        }
    }

    private void loadHideUnknownArtistListener() {
        chBxHideUnknown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferenceHandler.saveSqlFilterHideUnknown(true);
                } else {
                    preferenceHandler.saveSqlFilterHideUnknown(false);
                }
                // Every toggle marks the library as changed, even one that returns to the original
                // value, so onDismiss still sends the broadcast.
                librarySettingsChanged = true;
            }
        });
    }

    private void loadHideSmallTracksSettings() {
        int lowerAsInSeconds;
        // The threshold is stored in milliseconds and shown in whole seconds; integer division
        // drops the remainder, e.g. 30000 shows as 30 and 45500 as 45.
        lowerAsInSeconds = preferenceHandler.getSqlFilterHideSmallTracksLowerAs() / 1000;
        edtHideSmallTracks.setText(String.valueOf(lowerAsInSeconds));


        // The seconds field can be edited only while the short-track filter is on; the checkbox
        // listener below keeps the same rule.
        if (preferenceHandler.getSqlFilterHideSmallTracks()) {
            chBxHideSmallClips.setChecked(true);
            edtHideSmallTracks.setEnabled(true);
        } else {
            chBxHideSmallClips.setChecked(false);
            edtHideSmallTracks.setEnabled(false);
        }
    }

    private void loadHideSmallTracksListener() {

        // Hide clips checkbox listener
        chBxHideSmallClips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                edtHideSmallTracks.setEnabled(isChecked);
                preferenceHandler.saveSqlFilterHideSmallTracks(isChecked);
                librarySettingsChanged = true;
            }
        });

        edtHideSmallTracks.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field is not saved: a Snackbar asks for a value and the stored
                // threshold is kept.
                if (TextUtils.isEmpty(edtHideSmallTracks.getText())) {
                    Snackbar snackbar = Snackbar
                            .make(coordinatorLayout, getString(R.string.dg_settings_hide_small_tracks_empty_text), Snackbar.LENGTH_LONG);

                    snackbar.show();
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // After 1.5 seconds the field is refilled with the stored seconds, but
                            // only if the dialog is still showing and the user has typed nothing
                            // meanwhile; that setText runs this watcher again with non-empty text,
                            // which saves the same value again and sets librarySettingsChanged.
                            if (edtHideSmallTracks != null && getDialog() != null && getDialog().isShowing()
                                    && TextUtils.isEmpty(edtHideSmallTracks.getText().toString())) {
                                edtHideSmallTracks.setText(String.valueOf(preferenceHandler.getSqlFilterHideSmallTracksLowerAs() / 1000));
                            }
                        }
                    };
                    handler.postDelayed(runnable, 1500);
                } else {
                    // Converts the typed seconds to milliseconds, e.g. 20 becomes 20000, and marks
                    // the library as changed on every non-empty edit.
                    int lowerAsInMs = Integer.parseInt(edtHideSmallTracks.getText().toString());
                    lowerAsInMs = lowerAsInMs * 1000; // to Milliseconds
                    preferenceHandler.saveSqlFilterHideSmallTracksLowerAs(lowerAsInMs);
                    librarySettingsChanged = true;
                }
            }
        });
    }

    private void loadAutoDownloadSettings() {
        // Unlike the library filters, these two flags do not set librarySettingsChanged, so
        // changing them never triggers the requery broadcast.
        chBxAutoDownloadArtistArt.setChecked(preferenceHandler.getSettingsAutoDownloadArtistArt());
        chbxAutoDownloadAlbumArt.setChecked(preferenceHandler.getSettingsAutoDownloadAlbumArt());
    }

    private void setAutoDownloadListener() {
        chBxAutoDownloadArtistArt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHandler.saveSettingsAutoDownloadArtistArt(isChecked);
            }
        });
        chbxAutoDownloadAlbumArt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferenceHandler.saveSettingsAutoDownloadAlbumArt(isChecked);
            }
        });
    }

    private void loadBuyProLayout() {
        if ("free".equals("pro")) {
            layoutPro.setVisibility(View.GONE);
        } else {
            // launch google play store
            layoutBuyPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A tap opens the market URI first; if no activity handles it,
                        // ActivityNotFoundException switches to the web URI.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRO_APP_MARKET_LINK)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRO_APP_WEB_LINK)));
                    }
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super.onDismiss runs first; the broadcast then goes out at most once per dialog, and
        // only when a library filter listener has run.
        super.onDismiss(dialog);
        // Notify music library that settings has changed
        if (librarySettingsChanged) {
            try {
                // Delivery depends only on this action string, so any receiver must register for
                // exactly requerySongListCursor.
                Intent intent = new Intent("requerySongListCursor");
                getActivity().sendBroadcast(intent);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
    }
}
