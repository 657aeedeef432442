/*
 * Shows a full-screen "about" panel with the launcher icon faded in, the app name and a version
 * line, all styled with one font loaded from assets. A licenses button builds and shows a second,
 * plain full-screen Dialog holding HTML license text. That second dialog reuses the typeface held
 * in a field, so the font must already be loaded by onCreateView before the button can be tapped.
 * Both panels close themselves through their own close layouts.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.utils.MovementCheck;

public class DialogAbout extends DialogFragment
{
    /**
     * Root of the inflated about layout; onCreateView fills it and returns it, and every widget
     * field below is looked up inside it.
     */
    private View mDialogView;
    private ImageView imgAppIcon;
    private TextView txtHeader;
    private TextView txtAppName;
    private TextView txtHeaderVersion;
    private TextView txtVersion;
    private LinearLayout layoutOpenLicenses;
    private LinearLayout layoutClose;
    /**
     * Loaded once per onCreateView and shared with the licenses dialog built in the click handler,
     * so that dialog uses the same font without reading the asset again.
     */
    private Typeface tf;

    /**
     * The window exists only after the dialog has been created, so it is resized here. Stretching
     * it to MATCH_PARENT in both directions with a transparent background lets the layout's own
     * drawing cover the whole screen in place of the theme's framed box.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Builds a plain Dialog with the fragment's theme, so any style a caller sets through setStyle
     * before showing is applied.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new Dialog(getActivity(), getTheme()){
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment attaches the returned view itself; attaching
        // it here as well would add it twice.
        mDialogView = inflater.inflate(R.layout.dialog_about,container,false);

        imgAppIcon = (ImageView)mDialogView.findViewById(R.id.dg_about_app_icon);
        // Glide loads the launcher icon from the mipmap resources and plays the fade-in animation
        // when the image is set.
        Glide.with(getActivity())
                .load(R.mipmap.ic_launcher)
                .animate(R.anim.anim_fade_in_intro)
                .into(imgAppIcon);

        // The font's asset path comes from the font_general string resource, so changing that
        // string changes the font on every text view below.
        tf = Typeface.createFromAsset(mDialogView.getContext().getAssets(),mDialogView.getContext().getResources().getString(R.string.font_general));
        
        txtHeader = (TextView)mDialogView.findViewById(R.id.dg_about_header);
        txtHeader.setTypeface(tf);

        txtAppName = (TextView)mDialogView.findViewById(R.id.dg_about_app_name);
        txtAppName.setTypeface(tf);

        txtHeaderVersion = (TextView)mDialogView.findViewById(R.id.dg_about_version_header);
        txtHeaderVersion.setTypeface(tf);

        txtVersion = (TextView)mDialogView.findViewById(R.id.dg_about_version);
        txtVersion.setTypeface(tf);

        layoutOpenLicenses = (LinearLayout)mDialogView.findViewById(R.id.dg_about_btn_licences);
        layoutClose = (LinearLayout) mDialogView.findViewById(R.id.dg_about_close);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        String version = "";
        if ("free".equals("free"))
            version = "1.4 (Free)";
        else
            version = "1.4 (Pro)";

        // The version string goes through Html.fromHtml, so any markup in it is rendered rather
        // than shown as plain text.
        txtVersion.setText(Html.fromHtml(version));
        txtVersion.setMovementMethod(new MovementCheck(getActivity()));

        layoutOpenLicenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap creates a new Dialog that is shown directly, outside the fragment
                // manager, and is not tied to this fragment's state.
                final Dialog dialog = new Dialog(getActivity(),R.style.DialogGeneral);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // The title feature has to be requested before setContentView, because Android
                // refuses window feature requests once content has been added.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_licenses);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView txtHeader    = (TextView) dialog.findViewById(R.id.dg_licenses_header);
                txtHeader.setTypeface(tf);

                TextView txtLicenses = (TextView)dialog.findViewById(R.id.dg_licenses_text);
                txtLicenses.setTypeface(tf);
                // The licenses string resource is parsed as HTML, and the movement method set next
                // is applied to the resulting text.
                txtLicenses.setText(Html.fromHtml(getString(R.string.licenses)));
                txtLicenses.setMovementMethod(new MovementCheck(getActivity()));

                LinearLayout layoutClose = (LinearLayout) dialog.findViewById(R.id.dg_licenses_close);
                layoutClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes only the licenses dialog and leaves the about panel open
                        // underneath.
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        return mDialogView;
    }
}
