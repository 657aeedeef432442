/*
 * A folder-browsing list driven by a FilePresenter. The fragment passes the header back button,
 * list taps and the system back key to the presenter. The presenter calls back to set the path
 * text, show or hide a loading dialog, and reach the music service. The presenter is created once
 * in onActivityCreated, and only when read permission is granted; until then back presses are not
 * consumed. Because the class extends ListFragment, it carries its own copy of the cube transition
 * logic.
 */
package com.pelnotra.mp3player64.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.handlers.FilePresenter;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.CubeAnimation;

import dmax.dialog.SpotsDialog;

/*
  Fragmen Dasar. Fragmen Ini Berfungsi Sebagai Pengganti Pohon Fragmen. Ini Berisi File Fragmen,
  Langsung Ke File Presenter. File Fragmen Ini Akan Mengganti Fragmen Lainnya
*/
public class FragmentFiles extends ListFragment {

    /**
     * Stays null until onActivityCreated succeeds with read permission, so both back handlers
     * check for null first.
     */
    private FilePresenter presenter;
    private SpotsDialog pdLoading;
    private TextView txtDir;
    /**
     * Same meaning as in AnimationFragment: values 1 to 4 choose a cube direction, and anything
     * else means no custom animation.
     */
    private int sAnimDirection = 0;

    public FragmentFiles() {
        super();
    }

    private void setPresenter(FilePresenter p) {
        presenter = p;
    }

    public void changeAnimDirection(int direction) {
        sAnimDirection = direction;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        // Each case from 1 to 4 passes its own number as the direction with a 500 ms duration;
        // other values return null.
        switch (sAnimDirection) {
            case 1:
                animation = CubeAnimation.create(1, enter, 500);
                break;
            case 2:
                animation = CubeAnimation.create(2, enter, 500);
                break;
            case 3:
                animation = CubeAnimation.create(3, enter, 500);
                break;
            case 4:
                animation = CubeAnimation.create(4, enter, 500);
                break;
            default:
                break;
        }
        if (animation != null) {
            try {
                // Melakukan Sejumlah Perhitungan Secara Independen
                // Terhadap Animasi Yang Sedang Berlangsung
                if (getView() != null && getView().isHardwareAccelerated()) {
                    getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Dropping the hardware layer after the transition stops the view from
                        // keeping it.
                        getView().setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } catch (Exception | Error ex) {
                // Setup errors are printed, and the animation is still returned.
                ex.printStackTrace();
            }
        }
        return animation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_files, container, false);

        ImageButton btnBack = (ImageButton) view.findViewById(R.id.fragment_files_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a presenter exists do nothing.
                if (presenter != null) {
                    presenter.homePressed();
                }
            }
        });

        // Menetapkan Font Ke Teks File Jalan Fragmen File
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_splash));
        // The font name comes from a string resource. The view keeps this typeface for every later
        // path shown through setDirPathInTextView.
        txtDir = (TextView) view.findViewById(R.id.fragment_files_dirs);
        txtDir.setTypeface(tf);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The null check keeps a presenter that already exists instead of replacing it if this
        // method runs again.
        if (((MainActivity) getActivity()).hasReadPermission() &&
                presenter == null) {
            try {
                setPresenter(new FilePresenter(this, getActivity()));
            } catch (Exception | Error ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The fragment only forwards the tap arguments; all row handling lives in the presenter.
        presenter.listItemClicked(listView, view, position, id);

    }

    public MusicService getMusicService() {
        return ((MainActivity) getActivity()).getMusicService();
    }

    public void setDirPathInTextView(String path) {
        // txtDir is assigned in onCreateView, so this works only while the view exists.
        txtDir.setText(path);
    }

    /**
     * true builds a new dialog each time and shows it; false dismisses the current dialog only if
     * it is showing.
     */
    public void showProgressDialog(boolean bool) {
        if (bool) {
            pdLoading = new SpotsDialog(getActivity(), R.style.ProgressDialogGeneral);
            // The dialog cannot be cancelled by the user, so it stays up until
            // showProgressDialog(false) is called.
            pdLoading.setCancelable(false);
            pdLoading.show();
        } else if (pdLoading != null && pdLoading.isShowing()) {
            pdLoading.dismiss();
        }
    }

    /**
     * Returns false when there is no presenter, and otherwise what homePressed reports, so the
     * caller can fall back to its default back handling.
     */
    public boolean onBackPressed() {
        return presenter != null
                && presenter.homePressed();
    }
}
