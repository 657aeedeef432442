/*
 * Shows a full-screen equalizer dialog that reads and changes the Equalizer, bass boost and
 * virtualizer owned by the MusicService of the hosting MainActivity. onCreateView builds one
 * header and one seek bar row per band, a spinner holding the device presets plus a trailing
 * "Custom" entry, two arcs and an on/off toggle. The listeners keep the effect, the seek bars,
 * customPreset, lastPresetFreq and presetPos in step. onDismiss writes those three values to
 * PreferenceHandler, and the next onCreateView reads them back. Without an equalizer, only the
 * close button is wired.
 */
package com.pelnotra.mp3player64.dialogs;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.service.MusicService;
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.List;

/**
 * Seek bars carry the band index as their view id, so the listeners and helpers find a band's bar
 * with findViewById(index) instead of keeping a list. A bar's progress is the band level minus
 * lowerEqualizerBandLevel, so progress 0 is the lowest level.
 */
public class DialogEqualizer extends DialogFragment {

    /**
     * Taken from the service in onCreateView; null means the dialog shows a toast and only the
     * close button works.
     */
    private Equalizer mEqualizer;
    /**
     * Number of bands read from the equalizer, or 5 if reading it throws; it bounds every per-band
     * loop except enableEqualizerSeekbars.
     */
    private short numberFrequencyBands;
    /**
     * Lowest band level in millibels, subtracted from a level to get seek bar progress and added
     * back when the user moves a bar.
     */
    private short lowerEqualizerBandLevel;
    /**
     * Band levels for the "Custom" spinner entry, one per band index, updated from the equalizer
     * after each user drag and saved on dismiss.
     */
    private short[] customPreset;
    /**
     * Band levels of the last applied device preset, or of Custom when Custom was selected at
     * dismiss; used to position the bars while the equalizer is switched off.
     */
    private short[] lastPresetFreq;
    /**
     * Spinner index of the active choice, where getNumberOfPresets() stands for Custom; a stored
     * -1 is treated as index 0 on restore.
     */
    private int presetPos;

    private Spinner equalizerPresetSpinner;
    private View mDialogView;
    private TextView txtProgressBass;
    private TextView txtProgress3D;
    private CoordinatorLayout coordinatorLayout;

    private Context mContext;
    private MusicService mService;
    private PreferenceHandler preferenceHandler;

    /**
     * Makes the dialog window fill the screen with a transparent background, so only the inflated
     * layout is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            //noinspection ConstantConditions
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Builds a plain Dialog with the fragment's theme; its content comes from onCreateView.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return new Dialog(getActivity(), getTheme()){};

    }

    /**
     * Inflates the layout, loads stored presets, builds the band rows and wires every control;
     * returns the view in all cases, with the band rows, spinner and arcs set up only when the
     * service has an equalizer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        //Create and initialize layout
        mDialogView = inflater.inflate(R.layout.dialog_equalizer, container, false);
        // One typeface, loaded from the asset path named in resources, is reused for every label
        // built below.
        Typeface tf = Typeface.createFromAsset(mDialogView.getContext().getAssets(), mDialogView.getContext().getResources().getString(R.string.font_general));
        mContext = getActivity();
        preferenceHandler = new PreferenceHandler(getActivity());
        // The host must be MainActivity; a null service leaves mEqualizer null and takes the toast
        // branch.
        mService = ((MainActivity)getActivity()).getMusicService();
        if (mService != null) {
            mEqualizer = mService.getEqualizer();
        }


        if (mEqualizer != null) {
            coordinatorLayout = mDialogView.findViewById(R.id.dialog_eq);
            LinearLayout mLinearLayout = mDialogView.findViewById(R.id.dialog_eq_seekbars);
            equalizerPresetSpinner = mDialogView.findViewById(R.id.dialog_eq_spinner);
            txtProgressBass = mDialogView.findViewById(R.id.dg_eq_txt_bass_progress);
            txtProgressBass.setTypeface(tf);
            txtProgress3D = mDialogView.findViewById(R.id.dg_eq_txt_virtualizer_progress);
            txtProgress3D.setTypeface(tf);
            TextView txtHeader = mDialogView.findViewById(R.id.dg_eq_header);
            txtHeader.setTypeface(tf);
            TextView txtHeaderBass = mDialogView.findViewById(R.id.dg_eq_header_bass);
            txtHeaderBass.setTypeface(tf);
            TextView txtHeader3D = mDialogView.findViewById(R.id.dg_eq_header_3d);
            txtHeader3D.setTypeface(tf);

            // Empty arrays sized to the band count are the defaults when nothing was stored.
            customPreset = new short[mEqualizer.getNumberOfBands()];
            lastPresetFreq = new short[mEqualizer.getNumberOfBands()];

            // Stored arrays replace the defaults as returned, so their length is whatever was
            // saved earlier.
            if (preferenceHandler.getCustomPreset() != null) {
                customPreset = preferenceHandler.getCustomPreset();
            }
            if (preferenceHandler.getLastPreset() != null) {
                lastPresetFreq = preferenceHandler.getLastPreset();
            }
            presetPos = preferenceHandler.getPresetPos();

            short upperEqualizerBandLevel;
            // If the equalizer throws here, a 5-band layout with a range of -1500 to 1500
            // millibels (±15 dB) is used instead.
            try {
                numberFrequencyBands = mEqualizer.getNumberOfBands();
                lowerEqualizerBandLevel = mEqualizer.getBandLevelRange()[0];
                upperEqualizerBandLevel = mEqualizer.getBandLevelRange()[1];
            } catch (Exception e) {
                numberFrequencyBands = 5;
                lowerEqualizerBandLevel = -1500;
                upperEqualizerBandLevel = 1500;
                e.printStackTrace();
            }

            // Seek bar maximum is the width of the level range; with -1500 to 1500 it is 3000, and
            // level 0 sits at progress 1500.
            int equalizerMaxLevel = upperEqualizerBandLevel - lowerEqualizerBandLevel;

            // Each pass adds a frequency header and a row of lower label, seek bar and upper label
            // to the vertical container.
            for (short i = 0; i < numberFrequencyBands; i++) {
                final short equalizerBandIndex = i;

                // Set up heading "60 Hz" etc.
                TextView frequencyHeaderTextview = new TextView(mContext);
                frequencyHeaderTextview.setTypeface(tf);
                frequencyHeaderTextview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                frequencyHeaderTextview.setGravity(Gravity.CENTER_HORIZONTAL);
                //noinspection deprecation
                frequencyHeaderTextview.setTextColor(ContextCompat.getColor(mContext, R.color.col_base_light));
                // The center frequency is in milliHertz, so dividing by 1000 gives Hz; 60000 shows
                // as "60 Hz".
                String frequency = mEqualizer.getCenterFreq(i) / 1000 + " Hz";
                frequencyHeaderTextview.setText(frequency);
                mLinearLayout.addView(frequencyHeaderTextview);

                // Set up row with seekbar, start and end value labels
                LinearLayout seekBarRowLayout = new LinearLayout(mContext);
                seekBarRowLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParamsFreq = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParamsFreq.setMargins(0, 0, 0, 10);
                seekBarRowLayout.setLayoutParams(layoutParamsFreq);

                // Set up start label e.g. "-15 dB" etc.
                TextView lowerEqualizerBandLevelTextview = new TextView(mContext);
                lowerEqualizerBandLevelTextview.setTypeface(tf);
                lowerEqualizerBandLevelTextview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                //noinspection deprecation
                lowerEqualizerBandLevelTextview.setTextColor(ContextCompat.getColor(mContext, R.color.col_base_light));
                // Millibels divided by 100 give whole decibels; -1500 shows as "-15 dB", and
                // integer division drops any fraction.
                String tempLowerEqualizerBandLevel = lowerEqualizerBandLevel / 100 + " dB";
                lowerEqualizerBandLevelTextview.setText(tempLowerEqualizerBandLevel);

                // Set up end label e.g. "15 dB" etc.
                TextView upperEqualizerBandLevelTextview = new TextView(mContext);
                upperEqualizerBandLevelTextview.setTypeface(tf);
                upperEqualizerBandLevelTextview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                String tempUpperEqualizerBandLevel = upperEqualizerBandLevel / 100 + " dB";
                upperEqualizerBandLevelTextview.setText(tempUpperEqualizerBandLevel);
                //noinspection deprecation
                upperEqualizerBandLevelTextview.setTextColor(ContextCompat.getColor(mContext, R.color.col_base_light));

                // Set up seekbar params
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(10, 0, 10, 0);

                // Set up the seekbar itself
                SeekBar seekBar = new SeekBar(mDialogView.getContext());
                // The id equals the band index, which the listeners and enableEqualizerSeekbars
                // rely on to look up bars.
                seekBar.setId(i);
                seekBar.setLayoutParams(layoutParams);
                seekBar.setMax(equalizerMaxLevel);
                // Touch start first aligns the other bands with Custom, then each user move writes
                // one band to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Moves are ignored while the service reports the equalizer settings as
                        // off, and changes made by code (fromUser false) are never written back
                        // here.
                        if (mService.areEqualizerSettingsEnabled()) {
                            if (fromUser) {
                                try {
                                    // Selecting the last spinner item marks the settings as Custom
                                    // once the user drags a bar.
                                    equalizerPresetSpinner.setSelection(mEqualizer.getNumberOfPresets(), true);
                                    // Progress is turned back into a level; with lower level
                                    // -1500, progress 1200 gives -300 millibels.
                                    mService.setEqBandlevel(equalizerBandIndex, (short)(seekBar.getProgress() + lowerEqualizerBandLevel));
                                    // The level is read back from the equalizer, so customPreset
                                    // holds what the effect actually took.
                                    customPreset[equalizerBandIndex] = mEqualizer.getBandLevel(equalizerBandIndex);
                                } catch (Exception | Error e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Runs before the drag changes anything: when a device preset was showing, the
                    // other bands are set to customPreset in the bars and the service, so the
                    // whole curve becomes Custom.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                        try {
                            if (equalizerPresetSpinner.getSelectedItemPosition() != mEqualizer.getNumberOfPresets()) {
                                for (int i = 0; i < numberFrequencyBands; i++) {
                                    // The touched bar is skipped so the drag keeps control of its
                                    // own band.
                                    if (i != seekBar.getId()) {
                                        SeekBar otherSeekBar = mDialogView.findViewById(i);
                                        // An empty customPreset holds 0 millibels per band, which
                                        // puts each bar mid-range for a symmetric range.
                                        otherSeekBar.setProgress(customPreset[i]-lowerEqualizerBandLevel);
                                        mService.setEqBandlevel((short) i, customPreset[i]);
                                    }
                                }
                                // Recorded as Custom so onDismiss saves Custom as the active
                                // choice.
                                presetPos = mEqualizer.getNumberOfPresets();
                            }
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                seekBarRowLayout.addView(lowerEqualizerBandLevelTextview);
                seekBarRowLayout.addView(seekBar);
                seekBarRowLayout.addView(upperEqualizerBandLevelTextview);
                mLinearLayout.addView(seekBarRowLayout);
            }

            // Preset names are read in index order, so spinner position n matches preset n; if
            // reading fails, the list holds whatever names were read before the error.
            List<String> equalizerPresetNames = new ArrayList<>();
            try {
                for (int i = 0; i < mEqualizer.getNumberOfPresets(); i++) {
                    equalizerPresetNames.add(mEqualizer.getPresetName((short) i));
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }

            // "Custom" is always added last, so its spinner index equals getNumberOfPresets()
            // whenever all preset names were read.
            String customSpinnerItemString = "Custom";
            equalizerPresetNames.add(customSpinnerItemString);
            // Adapter that only restyles the selected view and the drop-down rows; the items are
            // the name list built above.
            ArrayAdapter<String> equalizerPresetSpinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_item_eq, equalizerPresetNames){
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ((TextView) v).setTextSize(16);
                    ((TextView) v).setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                    //noinspection deprecation
                    ((TextView) v).setTextColor(ContextCompat.getColor(mContext, R.color.col_base_normal));
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    //noinspection deprecation
                    v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.col_white));
                    //noinspection deprecation
                    ((TextView) v).setTextColor(ContextCompat.getColor(mContext, R.color.col_base_normal));
                    ((TextView) v).setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
                    return v;
                }
            };
            equalizerPresetSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            equalizerPresetSpinner.setAdapter(equalizerPresetSpinnerAdapter);
            // Applies the chosen entry to the equalizer and the bars while the settings are on;
            // while they are off only the text color changes.
            equalizerPresetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        //noinspection deprecation
                        ((TextView) parent.getChildAt(0)).setTextColor(ContextCompat.getColor(mContext, R.color.col_base_normal));
                        if (mService.areEqualizerSettingsEnabled()) {
                            // A device preset is applied by the equalizer itself, and the bars
                            // then show the levels it produced.
                            if (position < mEqualizer.getNumberOfPresets()) {
                                mEqualizer.usePreset((short) position);
                                presetPos = position;
                                for (int i = 0; i < numberFrequencyBands; i++) {
                                    SeekBar seekBar = mDialogView.findViewById(i);
                                    seekBar.setProgress(mEqualizer.getBandLevel((short) i) - lowerEqualizerBandLevel);
                                    // The preset's levels are kept so the bars can show them while
                                    // the equalizer is switched off, and are saved on dismiss.
                                    lastPresetFreq[i] = mEqualizer.getBandLevel((short) i);
                                }
                            } else {
                                // The Custom entry pushes every stored custom level to the service
                                // and moves the bars to match.
                                for (int i = 0; i < numberFrequencyBands; i++) {
                                    SeekBar seekBar = mDialogView.findViewById(i);
                                    seekBar.setProgress(customPreset[i] - lowerEqualizerBandLevel);
                                    mService.setEqBandlevel((short) i, customPreset[i]);
                                }
                                presetPos = mEqualizer.getNumberOfPresets();
                            }
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Set up bass boost seekbar
            final SeekArc seekArcBass = mDialogView.findViewById(R.id.dg_eq_seekArc_bass);
            // The initial arc value comes from the service's rounded bass boost strength; failures
            // leave the arc at its default.
            seekArcBass.setRoundedEdges(true);
            try {
                seekArcBass.setProgress(mService.getBassBoost().getRoundedStrength());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // While the settings are on, each arc change is sent to the service as a short and
            // shown as a number; while they are off, nothing is sent and the label keeps its
            // value.
            seekArcBass.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                    try {
                        if (mService.areEqualizerSettingsEnabled()) {
                            mService.setBassBoost((short) progress);
                            txtProgressBass.setText(String.valueOf(progress));
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {

                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {

                }
            });

            // The virtualizer arc mirrors the bass arc: initial value from the service, changes
            // forwarded only while the settings are on.
            final SeekArc seekArcVirtual = mDialogView.findViewById(R.id.dg_eq_seekArc_virtualizer);
            seekArcVirtual.setRoundedEdges(true);
            try {
                seekArcVirtual.setProgress(mService.getVirtualizer().getRoundedStrength());
            } catch (Exception | Error e) {
                e.printStackTrace();
            }

            seekArcVirtual.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                    try {
                        if (mService.areEqualizerSettingsEnabled()) {
                            mService.setVirtualizerStrength((short) progress);
                            txtProgress3D.setText(String.valueOf(progress));
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {

                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {

                }
            });

            // The flip animator from resources is shared by every click on the toggle and
            // retargeted to it each time.
            final ObjectAnimator anim = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.flipping);
            final ToggleButton toggleEqOnOff = mDialogView.findViewById(R.id.dg_eq_toggle_on);
            toggleEqOnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // isChecked already holds the new state when the click fires, so checked
                        // means the user just switched the equalizer on.
                        if (toggleEqOnOff.isChecked()) {
                            anim.setTarget(toggleEqOnOff);
                            anim.setDuration(1000);
                            // Clearing listeners first means each start runs only the listener
                            // added by this click, so effects are not applied twice.
                            anim.removeAllListeners();
                            anim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    // Enabling happens when the animation starts: the service
                                    // flag, the controls and the current arc values are applied
                                    // before any band levels.
                                    if (mService != null) {
                                        mService.setEqualizerSettingsEnabled(true);
                                        equalizerPresetSpinner.setEnabled(true);
                                        seekArcBass.setEnabled(true);
                                        seekArcVirtual.setEnabled(true);
                                        enableEqualizerSeekbars(true);
                                        mService.setBassBoost((short) seekArcBass.getProgress());
                                        mService.setVirtualizerStrength((short) seekArcVirtual.getProgress());
                                        // presetPos decides between preset and Custom; for a
                                        // preset, preset 0 is applied first and then the spinner's
                                        // selected preset.
                                        if (presetPos < mEqualizer.getNumberOfPresets()) {
                                            mEqualizer.usePreset((short) 0);
                                            mEqualizer.usePreset((short) equalizerPresetSpinner.getSelectedItemPosition());
                                        } else {
                                            // For Custom, the stored levels go straight to the
                                            // equalizer, not through the service.
                                            for (int i = 0; i < numberFrequencyBands; i++) {
                                                mEqualizer.setBandLevel((short) i, customPreset[i]);
                                            }
                                        }
                                        // The bars are then set from the levels the equalizer now
                                        // reports, so they match what is active.
                                        for (int i = 0; i < numberFrequencyBands; i++) {
                                            SeekBar seekBar = mDialogView.findViewById(i);
                                            seekBar.setProgress(mEqualizer.getBandLevel((short) i) - lowerEqualizerBandLevel);
                                        }
                                        enableEqualizerSeekbars(true);
                                        Snackbar snackbar = Snackbar.make(coordinatorLayout, "Equalizer: ON", Snackbar.LENGTH_SHORT);
                                        snackbar.show();
                                    }
                                }
                            });
                            anim.start();

                        } else {
                            // Switching off clears the service flag and disables every control;
                            // band levels, arcs and stored presets are left unchanged.
                            mService.setEqualizerSettingsEnabled(false);
                            equalizerPresetSpinner.setEnabled(false);
                            seekArcBass.setEnabled(false);
                            seekArcVirtual.setEnabled(false);
                            enableEqualizerSeekbars(false);
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, "Equalizer: OFF", Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
            });

            // Update the GUI with the current values
            try {
                // Restores the arcs and their labels from the service's current strengths.
                seekArcBass.setProgress(mService.getBassBoost().getRoundedStrength());
                txtProgressBass.setText(String.valueOf(mService.getBassBoost().getRoundedStrength()));

                seekArcVirtual.setProgress(mService.getVirtualizer().getRoundedStrength());
                txtProgress3D.setText(String.valueOf(mService.getVirtualizer().getRoundedStrength()));

                // Restores the saved spinner choice, with -1 mapped to the first preset.
                if (presetPos != -1) {
                    equalizerPresetSpinner.setSelection(presetPos, true);
                } else {
                    equalizerPresetSpinner.setSelection(0, true);
                }

                // When the settings are on, the bars show the equalizer's live levels; otherwise
                // they show lastPresetFreq with every control disabled, matching the toggle state.
                if (mService.areEqualizerSettingsEnabled()) {
                    toggleEqOnOff.setChecked(true);
                    equalizerPresetSpinner.setEnabled(true);
                    seekArcBass.setEnabled(true);
                    seekArcVirtual.setEnabled(true);
                    enableEqualizerSeekbars(true);
                    for (int i = 0; i < numberFrequencyBands; i++) {
                        SeekBar seekBar = mDialogView.findViewById(i);
                        seekBar.setProgress(mEqualizer.getBandLevel((short) i) - lowerEqualizerBandLevel);
                    }
                } else {
                    toggleEqOnOff.setChecked(false);
                    equalizerPresetSpinner.setEnabled(false);
                    seekArcBass.setEnabled(false);
                    seekArcVirtual.setEnabled(false);
                    enableEqualizerSeekbars(false);
                    for (int i = 0; i < numberFrequencyBands; i++) {
                        SeekBar seekBar = mDialogView.findViewById(i);
                        // With lower level -1500, a stored level of 300 gives progress 1800.
                        seekBar.setProgress(lastPresetFreq[i] - lowerEqualizerBandLevel);
                    }
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }

        } else {
            // Shown when the service or its equalizer is unavailable; the band rows, spinner and
            // arcs are then left unwired.
            Toast.makeText(getActivity(),
                    "I am sorry, can not initialize Equalizer!", Toast.LENGTH_LONG)
                    .show();
        }

        // The close button is wired in every case, including the no-equalizer branch.
        ImageButton btnClose = mDialogView.findViewById(R.id.dg_eq_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return mDialogView;
    }


    /**
     * Persists the dialog's equalizer state so the next onCreateView can restore it; nothing is
     * written when no equalizer was loaded.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // SAVE THE PRESETS (none were loaded without an equalizer)
        if (mEqualizer == null) {
            return;
        }
        // Any error while saving is printed and the dismissal goes on.
        try {
            preferenceHandler.saveCustomPreset(customPreset);
            preferenceHandler.savePresetPos(presetPos);
            // When Custom is selected, lastPresetFreq becomes the same array as customPreset, so
            // both saves store the custom levels.
            if (equalizerPresetSpinner.getSelectedItemPosition() == mEqualizer.getNumberOfPresets()) {
                lastPresetFreq = customPreset;
            }
            preferenceHandler.saveLastPresetFreq(lastPresetFreq);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

    }

    /**
     * Enables or disables every band bar at once; the loop bound comes from the equalizer, and
     * errors are only printed.
     */
    private void enableEqualizerSeekbars(boolean isTouchable) {
        try {
            for (int i = 0; i < mEqualizer.getNumberOfBands(); i++) {
                SeekBar seekBar = mDialogView.findViewById(i);
                seekBar.setEnabled(isTouchable);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }
}
