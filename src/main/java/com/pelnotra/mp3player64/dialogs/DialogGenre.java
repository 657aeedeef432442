/*
 * Shows a full-screen dialog for one genre, with a swipeable pager of three pages listing that
 * genre's songs, artists and albums. newInstance stores the genre id and name in the fragment
 * arguments. onCreateView reads them back, puts the name in the header and keeps the id in
 * mGenreId. The inner adapter reads mGenreId whenever the pager asks for a page, and because the
 * adapter is created after the field is set, every page fragment is built with the current id.
 */
package com.pelnotra.mp3player64.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.fragments.FragmentGenreAlbums;
import com.pelnotra.mp3player64.fragments.FragmentGenreArtist;
import com.pelnotra.mp3player64.fragments.FragmentGenreSongs;

public class DialogGenre extends DialogFragment {

    /**
     * Set in onCreateView from the arguments and read by FragmentGenreAdapter.getItem; it stays
     * null until onCreateView runs.
     */
    private String mGenreId;

    public DialogGenre() {
        // Empty constructor required for dialog
    }

    /**
     * The values go into the arguments bundle rather than into fields, so the framework can
     * restore them when it recreates the fragment through the empty constructor.
     */
    public static DialogGenre newInstance(String mGenreId, String mGenreName) {
        DialogGenre f = new DialogGenre();
        Bundle args = new Bundle();
        args.putString("genreId", mGenreId);
        args.putString("genreName", mGenreName);
        f.setArguments(args);
        return f;
    }

    /**
     * Resize dialog
     */
    @Override
    public void onStart() {
        super.onStart();
        // The window is stretched to fill the screen in both directions and given a transparent
        // background, so only the inflated layout's own background shows; getDialog is null when
        // the fragment is not shown as a dialog, hence the check.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * On create dialog
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getTheme returns the style passed to setStyle before show, so callers choose the
        // dialog's look.
        return new Dialog(getActivity(), getTheme()) {
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_genre, container, false);

        //Get Genre ID and Genre Name from Bundle
        mGenreId = getArguments().getString("genreId");
        String mGenreName = getArguments().getString("genreName");

        //Change font
        Typeface tf = Typeface.createFromAsset(v.getContext().getAssets(), v.getContext().getResources().getString(R.string.font_general));
        TextView txtHeader = (TextView) v.findViewById(R.id.dg_genre_header);
        txtHeader.setTypeface(tf);
        // A missing genre name shows as an empty header instead of passing null to setText.
        if (mGenreName == null) mGenreName = "";
        txtHeader.setText(mGenreName);

        //Close dialog
        LinearLayout layoutClose = (LinearLayout) v.findViewById(R.id.dg_genre_close);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //viewPager
        ViewPager pager = (ViewPager) v.findViewById(R.id.dg_genre_pager);
        // The child fragment manager keeps the page fragments nested inside this dialog fragment,
        // so their lifecycle follows it.
        FragmentGenreAdapter adapter = new FragmentGenreAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // The first argument tells the pager to draw pages from last to first while the cube
        // transition runs.
        pager.setPageTransformer(true, new CubeOutTransformer());
        return v;
    }

    /**
     * Adapter for view Pager in Dialog Genre
     */
    public class FragmentGenreAdapter extends FragmentPagerAdapter {

        public FragmentGenreAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0, 1 and 2 map to the songs, artists and albums pages, and getCount
            // returns 3, so the pager only asks for these; any other position would return null.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = FragmentGenreSongs.newInstance(mGenreId);
                    break;
                case 1:
                    fragment = FragmentGenreArtist.newInstance(mGenreId);
                    break;
                case 2:
                    fragment = FragmentGenreAlbums.newInstance(mGenreId);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same order as getItem and are loaded through getActivity, so the
            // fragment must be attached when the pager asks for them.
            String string = null;
            switch (position) {
                case 0:
                    string = getActivity().getResources().getString(R.string.songs);
                    break;
                case 1:
                    string = getActivity().getResources().getString(R.string.artists);
                    break;
                case 2:
                    string = getActivity().getResources().getString(R.string.albums);
                    break;
            }

            return string;
        }
    }
}
