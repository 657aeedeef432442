/*
 * Builds the third introduction page from the layout and ids numbered 4, setting the general font
 * on its header before fading the intro3 drawable into the image view with Glide.
 */
package com.pelnotra.mp3player64.fragments.intro;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnotra.mp3player64.R;

/**
 * Contains third image and header of the introduction.
 */
public class IntroFragment3 extends Fragment {

    /**
     * Kept public and empty so Android can re-create the fragment after a configuration change.
     */
    public IntroFragment3() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_intro_4, container, false);

        // The font path is read from a string resource, so all intro pages switch font together
        // when that resource changes.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_general));

        TextView txtHeader = (TextView) view.findViewById(R.id.fm_intro4_header);
        txtHeader.setTypeface(tf);

        ImageView imgIntro = (ImageView) view.findViewById(R.id.fm_intro4_animation);

        try {
            Glide.with(getActivity()).load(R.drawable.intro3)
                    .animate(R.anim.anim_fade_in_intro)
                    .into(imgIntro);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
}
