/*
 * Lets the user edit the eyes in one photo. It loads the image named by the srcPath argument,
 * finds facial landmarks with a dlib detector in background tasks, and then offers four effects
 * (color, enlarge, brighten, dark circles) drawn by MakeUpView and BeautyHelper. Detection runs as
 * a chain: FaceLandmarksTask starts FaceDetectionTask, which builds the Face, widens its rectangle
 * and initializes each effect once. Every effect task first redraws makeUpView.savedSessionBitmap
 * onto the session canvas, so a new slider value replaces the last preview instead of stacking on
 * it. Confirming an option makes the session the new saved base; the final done button writes
 * filterBitmap through SaveTask and reports the path, while every cancel path reports
 * onEffectCancel and removes the fragment.
 */
package com.syverio.menphotoeditor.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.syverio.menphotoeditor.R;
import com.syverio.menphotoeditor.beautylib.BeautyHelper;
import com.syverio.menphotoeditor.beautylib.ColorAdapter;
import com.syverio.menphotoeditor.beautylib.Face;
import com.syverio.menphotoeditor.beautylib.Landmark;
import com.syverio.menphotoeditor.beautylib.MakeUpView;
import com.syverio.menphotoeditor.util.AppUtils;
import com.renmemex.stickerlib.utils.RecyclerItemClickListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tzutalin.dlib.FaceDet;
import com.tzutalin.dlib.VisionDetRet;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the touch listener for the compare button and the click listener for every button;
 * onCreateView registers both after the views are bound.
 */
public class EyesFragment extends FileFragment implements View.OnTouchListener, View.OnClickListener {

    public static final int LAYOUT_ID = R.layout.fragment_eyes;

    /**
     * These get their values in onCreate, not here, so they are 0 until then: FOOTER_MODE_PANEL 1,
     * FOOTER_MODE_PANEL_ACNE 3, SAVE_NORMAL takes the ACNE value 3, and SAVE_FINISH is 4.
     */
    int FOOTER_MODE_PANEL;
    int FOOTER_MODE_PANEL_ACNE;
    int SAVE_FINISH;
    int SAVE_NORMAL;

    @BindView(R.id.adjustLayout)
    RelativeLayout adjustLayout;

    @BindView(R.id.beautyContainer)
    LinearLayout beautyLayout;

    @BindView(R.id.text_eye_brighten)
    TextView btnEyeBrighten;

    @BindView(R.id.text_eye_color)
    TextView btnEyeColor;

    @BindView(R.id.text_eye_dark_circle)
    TextView btnEyeDarkCircle;

    @BindView(R.id.text_eye_enlarge)
    TextView btnEyeEnlarge;

    @BindView(R.id.img_eye_option_clear)
    ImageView btnEyeOptionClose;

    @BindView(R.id.img_eye_option_done)
    ImageView btnEyeOptionDone;

    @BindView(R.id.compare_eyes)
    ImageView compareEyes;
    /**
     * Path of the landmark model in the app's files directory. FaceLandmarksTask sets it before
     * copyDatToSdcard writes to it, so the copy cannot run before that assignment.
     */
    private String datFilePath;

    @BindView(R.id.edit_bottom_beauty_layout)
    HorizontalScrollView eyeEditorLayout;

    @BindView(R.id.eye_intensity_seekbar)
    AppCompatSeekBar eyesAdjustSeekbar;

    @BindView(R.id.eye_color_recycler_view)
    RecyclerView eyesListView;
    /**
     * Left, top, right and bottom of the largest detected face, clamped to the bitmap by
     * FaceDetectionTask and then passed to Face.
     */
    int[] faceRect;

    @BindView(R.id.img_eyes_clear)
    ImageView mEyesClear;

    @BindView(R.id.img_eyes_done)
    ImageView mEyesDone;

    @BindView(R.id.eyes_root_layout)
    RelativeLayout rootLayout;

    /**
     * Loaded in onCreateView and used to animate whichever panel, the option list or the adjust
     * panel, becomes visible.
     */
    private Animation slide_up;

    @BindView(R.id.eye_option_text)
    TextView txtEyeOption;


    /**
     * Set in onCreate and set again from getActivity in onCreateView, where the progress HUD is
     * built.
     */
    private Context mContext;
    /**
     * Holds the bitmaps and canvases that every task draws on. savedSessionBitmap is the last
     * confirmed state, sessionCanvas is the working copy, and filterCanvas is drawn on before
     * invalidate to change what is displayed.
     */
    public MakeUpView makeUpView;
    /**
     * Starts as NONE in onCreate; opening the color option sets it to APPLY.
     */
    public MakeUpView.BEAUTY_MODE beautyMode;
    public MakeUpView.BEAUTY_MODE beautyModePrev;

    /**
     * The unedited, scaled image. Detection reads it, the compare touch shows it, rectangles are
     * clamped to its size, and clearBitmaps releases it after saving.
     */
    private Bitmap srcBitmap;


    int footerMode;
    /**
     * Defaults are set in onCreate; FaceDetectionTask updates the face detection flags.
     */
    boolean isAnimShowed;
    boolean isBeautyDetecting;
    boolean isFaceDetected;
    boolean isFaceDetecting;
    boolean isSmoothDetecting;
    String resultPath;
    boolean savedCanvasChanged;
    /**
     * INDEX_FX (2) works as both divisor and multiplier: it halves the face height when the
     * rectangle is widened, halves eyeRadius when the lens is placed, and doubles the brighten
     * strength. INDEX_COLOR (5) scales the eye color alpha.
     */
    int INDEX_AUTO_FILTER = 3, INDEX_COLOR = 5, INDEX_EDIT = 1, INDEX_FX = 2, INDEX_INVISIBLE_VIEW = 4;
    /**
     * Index into BeautyHelper.colorPaletteEyeColor that EyeColorAsyncTask reads. A tap in the list
     * sets it, and opening the color option resets it to 5.
     */
    int colorindex = 0;
    /**
     * The slider runs from 0 to MAX_PROGRESS (35). colorProgress mirrors it and every effect task
     * reads it. At 35 the eye color alpha is 35 * 5 = 175, which stays inside the 0 to 255 range
     * of Paint.setAlpha.
     */
    int MAX_PROGRESS = 35, colorProgress = 23;
    /**
     * Open option: 1 color, 2 enlarge, 3 brighten, 4 dark circle, 0 none yet. Releasing the slider
     * reruns the task that matches this value, and list taps apply a color only when it is 1.
     */
    int eyeClick = 0;
    boolean eyeLashClick = false;
    /**
     * Filled by FaceLandmarksTask with every detected point, then handed to Face by
     * FaceDetectionTask.
     */
    private List<Landmark> faceLandmarks = new ArrayList<>();
    /**
     * Raw detector rectangle, four ints per face (left, top, right, bottom). onCreateView
     * allocates it as int[4], so it holds one face.
     */
    private int[] faceRects = null;
    private Rect rect = null;
    /**
     * Starts true. Failed detection or a failed enlarge sets it to false, and checkDetection reads
     * it.
     */
    private boolean hasFaceFound = true;
    private ColorAdapter mAdapter;
    /**
     * Configured in onCreateView, shown while SaveTask writes the file.
     */
    private KProgressHUD progressHUD;
    /**
     * Receives the saved path or the cancel. It may be null, so every call site checks it first.
     */
    private EffectsClickListner listner;

    /**
     * Callback to the host. onEffectApplied gets the saved image path and onEffectCancel reports
     * leaving without a result; in both cases the fragment then removes itself.
     */
    public interface EffectsClickListner {

        void onEffectApplied(String st);

        void onEffectCancel();
    }


    /**
     * Sets the mode and flag defaults before any view exists. The footer and save constants get
     * their values here, so code that ran earlier would see 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
        this.beautyMode = MakeUpView.BEAUTY_MODE.NONE;
        this.beautyModePrev = MakeUpView.BEAUTY_MODE.NONE;
        this.isFaceDetecting = true;
        this.isSmoothDetecting = false;
        this.isBeautyDetecting = false;
        this.isAnimShowed = false;
        this.isFaceDetected = true;
        this.savedCanvasChanged = false;
        FOOTER_MODE_PANEL = 1;
        FOOTER_MODE_PANEL_ACNE = 3;
        this.footerMode = FOOTER_MODE_PANEL;
        this.SAVE_NORMAL = FOOTER_MODE_PANEL_ACNE;
        this.SAVE_FINISH = 4;
    }

    /**
     * Builds the editor: it binds the views, loads the scaled image, adds MakeUpView, wires the
     * color list and the slider, and queues face detection. The effect tasks read landmarks and
     * rectangles that detection fills in, so they act on a face only after FaceDetectionTask has
     * finished.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);
        // The HUD is only configured here; showLoading sets its labels and shows it during the
        // save.
        this.progressHUD = KProgressHUD.create(this.mContext = getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setAnimationSpeed(2).setDimAmount(0.5f);



        // A missing path or a failed load removes the fragment once and returns the bare view.
        String srcPath = getArguments().getString("srcPath");
        if (srcPath == null) {
            removeFragment();
            return view;
        }

        try {
            // getScaledBitamp and width are inherited. Any exception is treated like a failed load
            // by the null check below.
            srcBitmap = getScaledBitamp(srcPath, width);
        } catch (Exception e) {
            e.printStackTrace();
            srcBitmap = null;
        }


        // Fresh containers for FaceLandmarksTask to fill. faceRects has room for one rectangle:
        // left, top, right, bottom.
        faceLandmarks = new ArrayList<>();
        faceRects = new int[4];
        rect = new Rect();
        slide_up = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);


        if (srcBitmap == null || srcBitmap.isRecycled()) {
            removeFragment();
            return view;
        } else {
            // MakeUpView is built from srcBitmap and added to beautyContainer here, so it exists
            // before any task dereferences makeUpView.
            makeUpView = new MakeUpView(mContext, srcBitmap);
            beautyLayout.addView(makeUpView);
        }

        eyesListView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        mAdapter = new ColorAdapter(mContext, BeautyHelper.colorPaletteEyeColor, false);
        eyesListView.setAdapter(mAdapter);
        // A tap only records the color unless the color option is open (eyeClick 1); in that case
        // the new color is applied at once.
        eyesListView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {
            public void onItemClick(View view, int position) {
                EyesFragment.this.colorindex = position;
                if (EyesFragment.this.eyeClick == 1) {
                    new EyeColorAsyncTask(EyesFragment.this).execute(new Void[0]);
                }
            }
        }));
        // srcBitmap is checked again just before detection is queued, because FaceLandmarksTask
        // reads it on a worker thread.
        if (srcBitmap == null || srcBitmap.isRecycled()) {
            removeFragment();
        } else {
            // execute() uses the serial executor, as do the effect tasks, so they queue behind
            // detection and each other and never draw on the shared canvases at once.
            new FaceLandmarksTask(this).execute(new Void[0]);
        }


        compareEyes.setOnTouchListener(this);
        mEyesDone.setOnClickListener(this);
        mEyesClear.setOnClickListener(this);
        btnEyeBrighten.setOnClickListener(this);
        btnEyeColor.setOnClickListener(this);
        btnEyeDarkCircle.setOnClickListener(this);
        btnEyeEnlarge.setOnClickListener(this);
        btnEyeOptionDone.setOnClickListener(this);
        btnEyeOptionClose.setOnClickListener(this);

        // The option panel starts hidden. Max 35 and progress 23 are set before the listener is
        // attached, so this setProgress does not reach the listener, and colorProgress already
        // holds 23 to match.
        adjustLayout.setVisibility(View.GONE);
        eyesAdjustSeekbar.setMax(MAX_PROGRESS);
        eyesAdjustSeekbar.setProgress(colorProgress);
        eyesAdjustSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {



            // Only records the value; the costly effect runs again once the finger lifts, in
            // onStopTrackingTouch.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                colorProgress = progress;
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-run the effect of the currently selected eye option
                switch (eyeClick) {
                    case 1:
                        new EyeColorAsyncTask(EyesFragment.this).execute(new Void[0]);
                        return;
                    case 2:
                        new EnlargeEyeAsyncTask(EyesFragment.this).execute(new Void[0]);
                        return;
                    case 3:
                        new BrightenEyeAsyncTask(EyesFragment.this).execute(new Void[0]);
                        return;
                    case 4:
                        new DarkCircleTask(EyesFragment.this).execute(new Void[0]);
                        return;
                    default:
                        return;
                }
            }
        });
        return view;
    }

    /**
     * Press-and-hold compare. While the finger is down or moving (ACTION_DOWN 0, ACTION_MOVE 2),
     * srcBitmap is painted onto filterCanvas so the unedited image shows. On ACTION_UP (1),
     * sessionBitmap is painted back. Returning true keeps the rest of the gesture coming to this
     * listener.
     */
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case 0:
                this.makeUpView.filterCanvas.drawBitmap(this.srcBitmap, 0.0f, 0.0f, null);
                this.makeUpView.invalidate();
                break;
            case 1:
                this.makeUpView.filterCanvas.drawBitmap(this.makeUpView.sessionBitmap, 0.0f, 0.0f, null);
                this.makeUpView.invalidate();
                break;
            case 2:
                this.makeUpView.filterCanvas.drawBitmap(this.srcBitmap, 0.0f, 0.0f, null);
                this.makeUpView.invalidate();
                break;
        }
        return true;
    }

    /**
     * Routes each button. The four option buttons open the adjust panel and start a preview;
     * img_eye_option_done keeps the preview and img_eye_option_clear drops it. The outer done and
     * clear buttons finish the whole fragment.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_eye_option_clear:
                this.adjustLayout.setVisibility(View.GONE);
                this.eyeEditorLayout.setVisibility(View.VISIBLE);
                this.eyeEditorLayout.startAnimation(this.slide_up);
                this.eyesAdjustSeekbar.setMax(MAX_PROGRESS);
                // Cancel repaints the last confirmed base into the session and the shown image,
                // dropping the preview of the option being adjusted.
                this.makeUpView.sessionCanvas.drawBitmap(this.makeUpView.savedSessionBitmap, 0.0f, 0.0f, null);
                this.makeUpView.filterCanvas.drawBitmap(this.makeUpView.savedSessionBitmap, 0.0f, 0.0f, null);
                return;
            case R.id.img_eye_option_done:
                this.adjustLayout.setVisibility(View.GONE);
                this.eyeEditorLayout.setVisibility(View.VISIBLE);
                this.eyeEditorLayout.startAnimation(this.slide_up);
                this.eyesAdjustSeekbar.setMax(MAX_PROGRESS);
                // saveBitmap returns a file path, which is decoded into a new savedSessionBitmap.
                // Later options and re-runs then start from the image with this option applied.
                this.makeUpView.savedSessionBitmap = BitmapFactory.decodeFile(this.makeUpView.saveBitmap());
                return;
            case R.id.img_eyes_clear:
                // Leaving is ignored while an option is being adjusted; the user has to confirm or
                // cancel it first. The same guard applies to img_eyes_done below.
                if (this.adjustLayout.getVisibility() == View.VISIBLE) {
                    return;
                }
                deactiveAll();
                removeFragment();
                return;
            case R.id.img_eyes_done:
                if (this.adjustLayout.getVisibility() == View.VISIBLE) {
                    return;
                }
                deactiveAll();
                this.eyeLashClick = false;
                this.eyesAdjustSeekbar.setMax(MAX_PROGRESS);
                // Disabling done blocks a second save while SaveTask runs; its onPostExecute
                // enables the button again.
                this.mEyesDone.setEnabled(false);
                // resultPath keeps the path from saveBitmap. SaveTask separately writes
                // filterBitmap and reports its own path to the listener.
                this.resultPath = this.makeUpView.saveBitmap();
                setResult();
                return;
            default:
                switch (v.getId()) {
                    case R.id.text_eye_brighten:
                        // checkDetection only shows a message; the option still opens and its task
                        // still runs.
                        checkDetection(v);
                        activeEyeBrighten();
                        this.txtEyeOption.setText(getActivity().getResources().getString(R.string.brighten));
                        this.adjustLayout.setVisibility(View.VISIBLE);
                        this.adjustLayout.startAnimation(this.slide_up);
                        this.eyeEditorLayout.setVisibility(View.INVISIBLE);
                        // When the value changes, setProgress(15) goes through onProgressChanged,
                        // so colorProgress is 15 before the task reads it. Brighten then gets
                        // strength 2 * 15 = 30.
                        this.eyesAdjustSeekbar.setProgress(15);
                        if (this.eyesListView.getVisibility() == View.VISIBLE) {
                            this.eyesListView.setVisibility(View.GONE);
                        }
                        if (this.eyesAdjustSeekbar.getVisibility() == View.INVISIBLE) {
                            this.eyesAdjustSeekbar.setVisibility(View.VISIBLE);
                        }
                        this.eyeClick = 3;
                        new BrightenEyeAsyncTask(this).execute(new Void[0]);
                        return;
                    case R.id.text_eye_color:
                        checkDetection(v);
                        activeEyeColor();
                        this.txtEyeOption.setText(getActivity().getResources().getString(R.string.color));
                        this.adjustLayout.setVisibility(View.VISIBLE);
                        this.adjustLayout.startAnimation(this.slide_up);
                        this.eyeEditorLayout.setVisibility(View.INVISIBLE);
                        this.eyesAdjustSeekbar.setProgress(15);
                        if (this.eyesListView.getVisibility() == View.GONE || this.eyesListView.getVisibility() == View.INVISIBLE) {
                            this.eyesListView.setVisibility(View.VISIBLE);
                        }
                        // A new adapter is set each time the color option opens. colorindex 5
                        // selects the palette entry for the first preview until the user taps
                        // another color.
                        this.mAdapter = new ColorAdapter(this.mContext, BeautyHelper.colorPaletteEyeColor, false);
                        this.eyesListView.setAdapter(this.mAdapter);
                        this.eyesAdjustSeekbar.setVisibility(View.VISIBLE);
                        this.beautyMode = MakeUpView.BEAUTY_MODE.APPLY;
                        this.eyeClick = 1;
                        this.colorindex = 5;
                        new EyeColorAsyncTask(this).execute(new Void[0]);
                        return;
                    case R.id.text_eye_dark_circle:
                        checkDetection(v);
                        activeEyeDarkCircle();
                        this.txtEyeOption.setText(getActivity().getResources().getString(R.string.dark_circle));
                        this.adjustLayout.setVisibility(View.VISIBLE);
                        this.adjustLayout.startAnimation(this.slide_up);
                        this.eyeEditorLayout.setVisibility(View.INVISIBLE);
                        this.eyesAdjustSeekbar.setProgress(15);
                        this.eyeClick = 4;
                        if (this.eyesListView.getVisibility() == View.VISIBLE) {
                            this.eyesListView.setVisibility(View.GONE);
                        }
                        if (this.eyesAdjustSeekbar.getVisibility() == View.INVISIBLE) {
                            this.eyesAdjustSeekbar.setVisibility(View.VISIBLE);
                        }
                        new DarkCircleTask(this).execute(new Void[0]);
                        return;
                    case R.id.text_eye_enlarge:
                        checkDetection(v);
                        activeEyeEnlarge();
                        this.txtEyeOption.setText(getActivity().getResources().getString(R.string.enlarge));
                        this.adjustLayout.setVisibility(View.VISIBLE);
                        this.adjustLayout.startAnimation(this.slide_up);
                        this.eyeEditorLayout.setVisibility(View.INVISIBLE);
                        this.eyesAdjustSeekbar.setProgress(15);
                        if (this.eyesListView.getVisibility() == View.VISIBLE) {
                            this.eyesListView.setVisibility(View.GONE);
                        }
                        if (this.eyesAdjustSeekbar.getVisibility() == View.INVISIBLE) {
                            this.eyesAdjustSeekbar.setVisibility(View.VISIBLE);
                        }
                        this.eyeClick = 2;
                        new EnlargeEyeAsyncTask(this).execute(new Void[0]);
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Shows a short message when no face was found. It does not stop the caller, which goes on to
     * open the option.
     */
    private void checkDetection(View view) {
        if (!this.hasFaceFound) {
            Snackbar.make(view, "Could not find eyes...", -1).show();
        }
    }

    /**
     * Starts the asynchronous save. If execute itself throws, the fragment is removed and the
     * listener gets onEffectCancel instead.
     */
    private void setResult() {
        try {
            new SaveTask(this).execute(new Void[0]);
        } catch (Exception e) {
            e.printStackTrace();
            removeFragment();
        }
    }

    /**
     * Passes the source bitmap and the three MakeUpView bitmaps to the inherited clearBitmap once
     * the file has been written. After this, SaveTask only hands over the path and the fragment is
     * removed. Failures are only logged.
     */
    private void clearBitmaps() {
        try {
            clearBitmap(this.srcBitmap);
            clearBitmap(this.makeUpView.sessionBitmap);
            clearBitmap(this.makeUpView.savedSessionBitmap);
            clearBitmap(this.makeUpView.filterBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the displayed result off the UI thread. The weak reference lets the fragment be
     * collected while the task runs, so each step checks get() and skips its work when the
     * fragment is gone.
     */
    private static class SaveTask extends AsyncTask<Void, Void, String> {
        private WeakReference<EyesFragment> reference;

        SaveTask(EyesFragment eyesFragment) {
            this.reference = new WeakReference<>(eyesFragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.reference.get() != null) {
                this.reference.get().showLoading();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                if (this.reference.get() != null) {
                    // Saves makeUpView.filterBitmap with AppUtils.EYES and quality 100. A missing
                    // fragment or an exception yields null, which onPostExecute treats as cancel.
                    return this.reference.get().saveImageToSdcard(this.reference.get().getActivity(), AppUtils.EYES, 100, this.reference.get().makeUpView.filterBitmap);
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (this.reference.get() != null) {
                this.reference.get().hideLoading();
                try {
                    // Bitmaps are cleared only here, after doInBackground has finished writing the
                    // file.
                    this.reference.get().clearBitmaps();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Done is enabled again whether or not the save worked, before the result or
                // cancel is sent.
                this.reference.get().mEyesDone.setEnabled(true);
                if (path != null) {
                    this.reference.get().setResult(path);
                } else {
                    this.reference.get().removeFragment();
                }
            }
        }
    }

    /**
     * Made non-cancellable so the user cannot dismiss it while the file is being written.
     */
    private void showLoading() {
        this.progressHUD.setCancellable(false);
        this.progressHUD.setLabel("Please wait...");
        this.progressHUD.setDetailsLabel("");
        this.progressHUD.show();
    }

    private void hideLoading() {
        this.progressHUD.dismiss();
    }

    /**
     * The host must set this before a result or cancel is sent; without it the fragment still
     * removes itself, but nobody is told.
     */
    public void setOnEfectClickListner(EffectsClickListner listner) {
        this.listner = listner;
    }

    /**
     * First stage of detection. It makes sure the landmark model file exists, runs dlib FaceDet on
     * srcBitmap and turns the points into Landmark objects. A modal dialog stays up until
     * onPostExecute, which starts FaceDetectionTask on success.
     */
    private static class FaceLandmarksTask extends AsyncTask<Void, Void, List<Landmark>> {
        AlertDialog dialog;
        private WeakReference<EyesFragment> reference;

        FaceLandmarksTask(EyesFragment eyesFragment) {
            this.reference = new WeakReference<>(eyesFragment);
            if (this.reference.get() != null) {
                // The dialog is created in the constructor, which runs on the UI thread where
                // execute is called.
                this.dialog = new SpotsDialog(this.reference.get().getContext(), "Detecting Face...");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.dialog != null) {
                this.dialog.setCanceledOnTouchOutside(false);
                this.dialog.setCancelable(false);
                this.dialog.show();
            }
        }

        @Override
        protected List<Landmark> doInBackground(Void... voids) {
            List<Landmark> landmarks = null;
            try {
                if (this.reference.get() == null) {
                    return null;
                }
                // datFilePath is assigned before the existence check because copyDatToSdcard
                // writes to this field.
                this.reference.get().datFilePath = new File(this.reference.get().getActivity().getFilesDir().getAbsolutePath() + "/shape_detector.dat").toString();
                if (!new File(this.reference.get().datFilePath).exists()) {
                    this.reference.get().copyDatToSdcard();
                }

                // A FaceDet is built from the model file each time this task runs, then detects on
                // the full srcBitmap.
                List<VisionDetRet> mResults = new FaceDet(this.reference.get().datFilePath).detect(this.reference.get().srcBitmap);
                if (mResults != null) {

                    // Each result overwrites faceRects[0..3] and rect, and clears faceLandmarks
                    // before adding its own, so the last face's landmarks match its rectangle.
                    for (VisionDetRet ret : mResults) {
                        this.reference.get().faceLandmarks.clear();
                        this.reference.get().faceRects[0] = ret.getLeft();
                        this.reference.get().faceRects[1] = ret.getTop();
                        this.reference.get().faceRects[2] = ret.getRight();
                        this.reference.get().faceRects[3] = ret.getBottom();
                        this.reference.get().rect.left = reference.get().faceRects[0];
                        this.reference.get().rect.top = reference.get().faceRects[1];
                        this.reference.get().rect.right = reference.get().faceRects[2];
                        this.reference.get().rect.bottom = reference.get().faceRects[3];

                        ArrayList<Point> points = ret.getFaceLandmarks();
                        for (int idx = 0; idx != points.size(); idx++) {
                            PointF point = new PointF();
                            point.set(points.get(idx).x, points.get(idx).y);
                            // Each point keeps its position in the detector's list as its index.
                            this.reference.get().faceLandmarks.add(new Landmark(point, idx));
                        }
                    }
                }
                // landmarks is the fragment's own list, not a copy. It stays null if an exception
                // came before this line.
                landmarks = this.reference.get().faceLandmarks;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return landmarks;
        }

        @Override
        protected void onPostExecute(List<Landmark> landmarks) {
            super.onPostExecute(landmarks);
            if (this.dialog != null) {
                // The dialog is dismissed first, so it closes on failure as well as on success.
                this.dialog.dismiss();
            }
            if (this.reference.get() != null) {
                // An exception in doInBackground or a lost fragment yields null, and no face found
                // gives an empty list; both stop here with the message.
                if (landmarks == null || landmarks.isEmpty()) {
                    Snackbar.make(this.reference.get().rootLayout, "Could not detect eyes...", -1).show();
                    this.reference.get().hasFaceFound = false;
                    return;
                }
                // The second stage is started from onPostExecute, on the UI thread, so it runs
                // only after the landmarks and rectangle are stored.
                new FaceDetectionTask(this.reference.get()).execute(new Void[0]);
            }
        }
    }

    /**
     * Second stage of detection. It picks the largest face rectangle, builds makeUpView.face,
     * copies the eye landmarks and widens the face rectangle. On success it initializes each
     * effect that is not initialized yet.
     */
    private static class FaceDetectionTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<EyesFragment> reference;

        FaceDetectionTask(EyesFragment eyesFragment) {
            this.reference = new WeakReference<>(eyesFragment);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                if (this.reference.get() == null) {
                    return Boolean.valueOf(false);
                }
                this.reference.get().faceRect = new int[4];
                // Keep the face rectangle with the largest area
                int max = 0;
                for (int faceNumber = 0; faceNumber < this.reference.get().faceRects.length / 4; faceNumber++) {
                    int gap = (reference.get().faceRects[(faceNumber * 4) + 2] - reference.get().faceRects[faceNumber * 4]) * (reference.get().faceRects[(faceNumber * 4) + 3] - reference.get().faceRects[(faceNumber * 4) + 1]);
                    if (gap > max) {
                        max = gap;
                        this.reference.get().faceRect[0] = Math.max(0, reference.get().faceRects[faceNumber * 4]);
                        this.reference.get().faceRect[1] = Math.max(0, reference.get().faceRects[(faceNumber * 4) + 1]);
                        this.reference.get().faceRect[2] = Math.min(reference.get().faceRects[(faceNumber * 4) + 2], reference.get().srcBitmap.getWidth());
                        this.reference.get().faceRect[3] = Math.min(reference.get().faceRects[(faceNumber * 4) + 3], reference.get().srcBitmap.getHeight());
                    }
                }


                this.reference.get().makeUpView.face = new Face(reference.get().faceLandmarks, reference.get().faceRect);
                // The eye landmark lists are filled from face here. The enlarge and color tasks
                // read them later.
                this.reference.get().makeUpView.eyeLeftLandmarks.addAll(this.reference.get().makeUpView.face.getLeftEyeLandmarks());
                this.reference.get().makeUpView.eyeRightLandmarks.addAll(this.reference.get().makeUpView.face.getRightEyeLandmarks());
                this.reference.get().makeUpView.faceRect = this.reference.get().makeUpView.face.getFaceRect();
                // The rectangle is widened in place one side at a time, so each later side sees
                // the moved ones. Example 100, 200, 300, 400: left becomes 100 - 200/8 = 75, top
                // 200 - 200/2 = 100, right uses width 225 and becomes 300 + 28 = 328, bottom uses
                // height 300 and becomes 400 + 37 = 437, then right and bottom are clamped to the
                // bitmap size.
                this.reference.get().makeUpView.faceRect.left = Math.max(0, this.reference.get().makeUpView.faceRect.left - (this.reference.get().makeUpView.faceRect.width() / 8));
                this.reference.get().makeUpView.faceRect.top = Math.max(0, this.reference.get().makeUpView.faceRect.top - (this.reference.get().makeUpView.faceRect.height() / this.reference.get().INDEX_FX));
                this.reference.get().makeUpView.faceRect.right = Math.max(0, Math.min(this.reference.get().srcBitmap.getWidth(), this.reference.get().makeUpView.faceRect.right + (this.reference.get().makeUpView.faceRect.width() / 8)));
                this.reference.get().makeUpView.faceRect.bottom = Math.max(0, Math.min(this.reference.get().srcBitmap.getHeight(), this.reference.get().makeUpView.faceRect.bottom + (this.reference.get().makeUpView.faceRect.height() / 8)));
            } catch (Exception e) {
                // Any exception reports failure without being logged; onPostExecute then shows the
                // message.
                return Boolean.valueOf(false);
            }
            return Boolean.valueOf(true);
        }

        @Override
        protected void onPreExecute() {
            if (this.reference.get() != null) {
                this.reference.get().isFaceDetecting = true;
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Each Init runs only while its isInit flag is false, so a repeated detection leaves
            // effects that are already initialized alone.
            if (isSuccess) {
                if (this.reference.get() != null) {
                    this.reference.get().isFaceDetected = true;
                    this.reference.get().isFaceDetecting = false;
                    this.reference.get().isFaceDetected = false;
                    if (!this.reference.get().makeUpView.isInitEyeColor) {
                        this.reference.get().makeUpView.EyeColorInit();
                    }
                    if (!this.reference.get().makeUpView.isInitEnlarge) {
                        this.reference.get().makeUpView.EnlargeEyesInit();
                    }
                    if (!this.reference.get().makeUpView.isInitBrighten) {
                        this.reference.get().makeUpView.BrightenEyesInit();
                    }
                    if (!this.reference.get().makeUpView.isInitDarkCircle) {
                        this.reference.get().makeUpView.DarkCirclesInit();
                        return;
                    }
                    return;
                }
            } else {
                // The try also covers a fragment that is already gone, where reference.get()
                // returns null.
                try {
                    Snackbar.make(this.reference.get().rootLayout, "Could not detect eyes...", -1).show();
                    this.reference.get().hasFaceFound = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Redraws the saved base, then asks BeautyHelper.removeDarkCircles for a patch for each
     * under-eye area, using the slider value. The right eye is processed only when the left patch
     * came back usable.
     */
    private static class DarkCircleTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<EyesFragment> reference;

        DarkCircleTask(EyesFragment eyesFragment) {
            this.reference = new WeakReference<>(eyesFragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (this.reference.get() != null) {
                    // The saved base is drawn first, so each slider release replaces the last dark
                    // circle preview instead of adding to it.
                    this.reference.get().makeUpView.sessionCanvas.drawBitmap(this.reference.get().makeUpView.savedSessionBitmap, 0.0f, 0.0f, null);
                    Bitmap tmpBitmap = BeautyHelper.removeDarkCircles(this.reference.get().makeUpView.tmpCanvas, this.reference.get().makeUpView.leftEyeBag, this.reference.get().makeUpView.leftEyeBagPath, this.reference.get().makeUpView.BpaintPath, this.reference.get().makeUpView.BrectPaint, this.reference.get().colorProgress);
                    if (!(tmpBitmap == null || tmpBitmap.isRecycled())) {
                        // Each patch is drawn at the top-left corner of its area, leftRectBag or
                        // rightRectBag, so it lands in image coordinates.
                        this.reference.get().makeUpView.sessionCanvas.drawBitmap(tmpBitmap, this.reference.get().makeUpView.leftRectBag.left, this.reference.get().makeUpView.leftRectBag.top, null);
                        tmpBitmap = BeautyHelper.removeDarkCircles(this.reference.get().makeUpView.tmpCanvas, this.reference.get().makeUpView.rightEyeBag, this.reference.get().makeUpView.rightEyeBagPath, this.reference.get().makeUpView.BpaintPath, this.reference.get().makeUpView.BrectPaint, this.reference.get().colorProgress);
                        if (!(tmpBitmap == null || tmpBitmap.isRecycled())) {
                            this.reference.get().makeUpView.sessionCanvas.drawBitmap(tmpBitmap, this.reference.get().makeUpView.rightRectBag.left, this.reference.get().makeUpView.rightRectBag.top, null);
                            tmpBitmap.recycle();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (this.reference.get() != null) {
                this.reference.get().makeUpView.applyFilter();
                this.reference.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Redraws the saved base, then brightens each eye whose outline path exists with strength
     * INDEX_FX * progress: the default 15 gives 30 and the maximum 35 gives 70.
     */
    private static class BrightenEyeAsyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<EyesFragment> reference;

        BrightenEyeAsyncTask(EyesFragment eyesFragment) {
            this.reference = new WeakReference<>(eyesFragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (this.reference.get() != null) {
                    // The slider value is copied into makeUpView.progress, which the brighten
                    // calls below read.
                    this.reference.get().makeUpView.progress = this.reference.get().colorProgress;
                    this.reference.get().makeUpView.sessionCanvas.drawBitmap(this.reference.get().makeUpView.savedSessionBitmap, 0.0f, 0.0f, null);
                    if (this.reference.get().makeUpView.eyeLeftPath != null) {
                        BeautyHelper.brightenEyes(this.reference.get().makeUpView.sessionCanvas, this.reference.get().makeUpView.tmpCanvas, this.reference.get().makeUpView.savedSessionBitmap, this.reference.get().makeUpView.eyeLeftPath, this.reference.get().makeUpView.brightLeftRect, this.reference.get().makeUpView.BpaintPath, this.reference.get().makeUpView.BrectPaint, this.reference.get().makeUpView.paintBtm, this.reference.get().INDEX_FX *  reference.get().makeUpView.progress);
                    }
                    if (this.reference.get().makeUpView.eyeRightPath != null) {
                        BeautyHelper.brightenEyes(this.reference.get().makeUpView.sessionCanvas, this.reference.get().makeUpView.tmpCanvas, this.reference.get().makeUpView.savedSessionBitmap, this.reference.get().makeUpView.eyeRightPath, this.reference.get().makeUpView.brightRightRect, this.reference.get().makeUpView.BpaintPath, this.reference.get().makeUpView.BrectPaint, this.reference.get().makeUpView.paintBtm, this.reference.get().INDEX_FX * this.reference.get().makeUpView.progress);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (this.reference.get() != null) {
                this.reference.get().makeUpView.applyFilter();
                this.reference.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Redraws the saved base and warps each eye whose enlarge rectangle is not empty, with the
     * slider value as strength. The warp reads from and draws to sessionBitmap. An exception marks
     * the face as not found, and onPostExecute reports it.
     */
    private static class EnlargeEyeAsyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<EyesFragment> reference;

        EnlargeEyeAsyncTask(EyesFragment eyesFragment) {
            this.reference = new WeakReference<>(eyesFragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (this.reference.get() != null) {
                    this.reference.get().makeUpView.progress = this.reference.get().colorProgress;
                    // Drawing the saved base first means the enlargement always starts from the
                    // unenlarged eyes, so a larger value does not compound on the last preview.
                    this.reference.get().makeUpView.sessionCanvas.drawBitmap(this.reference.get().makeUpView.savedSessionBitmap, 0.0f, 0.0f, null);
                    if (!this.reference.get().makeUpView.enlargeLeftRect.isEmpty()) {
                        BeautyHelper.enlargeEyes(this.reference.get().makeUpView.sessionCanvas, this.reference.get().makeUpView.sessionBitmap, this.reference.get().makeUpView.eyeLeftLandmarks, this.reference.get().makeUpView.enlargeLeftRect, this.reference.get().makeUpView.progress, this.reference.get().makeUpView.paintBtm);
                    }
                    if (!this.reference.get().makeUpView.enlargeRightRect.isEmpty()) {
                        BeautyHelper.enlargeEyes(this.reference.get().makeUpView.sessionCanvas, this.reference.get().makeUpView.sessionBitmap, this.reference.get().makeUpView.eyeRightLandmarks, this.reference.get().makeUpView.enlargeRightRect, this.reference.get().makeUpView.progress, this.reference.get().makeUpView.paintBtm);
                    }
                }
            } catch (Exception e) {
                this.reference.get().hasFaceFound = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (this.reference.get() != null) {
                if (!this.reference.get().hasFaceFound) {
                    Snackbar.make(this.reference.get().rootLayout, "Could not detect eyes...", -1).show();
                }
                this.reference.get().makeUpView.applyFilter();
                this.reference.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Recolors the irises. It tints the lens mask with the chosen palette color; then, for each
     * eye, it crops the saved base around the eye, clears everything outside the eye outline,
     * draws the lens over what remains and blends the crop back with alpha colorProgress * 5 and a
     * soft edge. A missing bitmap, landmark list or pupil ends the work early with the session as
     * drawn so far, and onPostExecute still applies and redraws.
     */
    private static class EyeColorAsyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<EyesFragment> reference;

        EyeColorAsyncTask(EyesFragment eyesFragment) {
            this.reference = new WeakReference<>(eyesFragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (this.reference.get() == null) {
                    return null;
                }
                // The saved base is drawn first, so choosing another color or value replaces the
                // last tint.
                this.reference.get().makeUpView.sessionCanvas.drawBitmap(this.reference.get().makeUpView.savedSessionBitmap, 0.0f, 0.0f, null);
                if (this.reference.get().makeUpView.eyeLensMaskPix == null) {
                    return null;
                }
                // eyeColorBlendMultiply receives the mask pixel array and the chosen color. That
                // array is then written into eyeLensMask, with a stride equal to the mask width.
                BeautyHelper.eyeColorBlendMultiply(this.reference.get().makeUpView.eyeLensMaskPix, BeautyHelper.colorPaletteEyeColor[this.reference.get().colorindex]);
                this.reference.get().makeUpView.eyeLensMask.setPixels(this.reference.get().makeUpView.eyeLensMaskPix, 0, this.reference.get().makeUpView.eyeLensMask.getWidth(), 0, 0, this.reference.get().makeUpView.eyeLensMask.getWidth(), this.reference.get().makeUpView.eyeLensMask.getHeight());
                if (this.reference.get().makeUpView.eyeLens == null || this.reference.get().makeUpView.eyeLens.isRecycled()) {
                    return null;
                }
                this.reference.get().makeUpView.eyeLensCanvas = new Canvas(this.reference.get().makeUpView.eyeLens);
                // Cleared first, so the new color replaces the last one instead of adding to it.
                this.reference.get().makeUpView.eyeLensCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                new Paint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
                if (this.reference.get().makeUpView.eyeLensMask == null || this.reference.get().makeUpView.eyeLensMask.isRecycled()) {
                    return null;
                }
                this.reference.get().makeUpView.eyeLensCanvas.drawBitmap(this.reference.get().makeUpView.eyeLensMask, 0.0f, 0.0f, null);
                if (this.reference.get().makeUpView.eyeColorLeftBp == null || this.reference.get().makeUpView.eyeColorLeftBp.isRecycled()) {
                    return null;
                }
                Canvas eyeColorLeftCanvas = new Canvas(this.reference.get().makeUpView.eyeColorLeftBp);
                // Copies the leftMaskRect area of the saved base into eyeColorLeftBp at 0, 0, so
                // from here on the crop uses local coordinates.
                eyeColorLeftCanvas.drawBitmap(this.reference.get().makeUpView.savedSessionBitmap, this.reference.get().makeUpView.leftMaskRect, new Rect(0, 0, this.reference.get().makeUpView.leftMaskRect.width(), this.reference.get().makeUpView.leftMaskRect.height()), null);
                if (this.reference.get().makeUpView.eyeLeftLandmarks == null || this.reference.get().makeUpView.eyeLeftLandmarks.size() == 0) {
                    return null;
                }
                this.reference.get().makeUpView.eyeLeftPath = BeautyHelper.drawPath(this.reference.get().makeUpView.eyeLeftLandmarks);
                // The outline is built in image coordinates and shifted by the crop origin so it
                // lines up with the crop. INVERSE_EVEN_ODD makes the path cover everything outside
                // the outline.
                this.reference.get().makeUpView.eyeLeftPath.offset(-this.reference.get().makeUpView.leftMaskRect.left, -this.reference.get().makeUpView.leftMaskRect.top);
                this.reference.get().makeUpView.eyeLeftPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                // Clear everything outside the eye outline
                Paint paintPath = new Paint();
                paintPath.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                eyeColorLeftCanvas.drawPath(this.reference.get().makeUpView.eyeLeftPath, paintPath);
                Paint drawPaint = new Paint();
                // SRC_IN keeps lens pixels only where the crop still has pixels, which is inside
                // the eye outline.
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                if (this.reference.get().makeUpView.eyeLens == null || this.reference.get().makeUpView.eyeLens.isRecycled() || this.reference.get().makeUpView.pupilLeft == null) {
                    return null;
                }
                // Places the lens half of eyeRadius up and left of the pupil, then moves it into
                // crop coordinates. Example: pupil x 200, eyeRadius 20 and leftMaskRect.left 180
                // give 200 - 10 - 180 = 10.
                eyeColorLeftCanvas.drawBitmap(this.reference.get().makeUpView.eyeLens, (this.reference.get().makeUpView.pupilLeft.x - (this.reference.get().makeUpView.eyeRadius / this.reference.get().INDEX_FX)) - this.reference.get().makeUpView.leftMaskRect.left, (this.reference.get().makeUpView.pupilLeft.y - (this.reference.get().makeUpView.eyeRadius / this.reference.get().INDEX_FX)) - this.reference.get().makeUpView.leftMaskRect.top, drawPaint);
                // The base is drawn again so the composite below lands on a clean copy of the
                // saved image.
                this.reference.get().makeUpView.sessionCanvas.drawBitmap(this.reference.get().makeUpView.savedSessionBitmap, 0.0f, 0.0f, null);
                Paint p = new Paint();
                this.reference.get().makeUpView.progress = this.reference.get().colorProgress;
                // Alpha is colorProgress * INDEX_COLOR: 15 gives 75, 23 gives 115 and 35 gives 175
                // of 255. The 2-pixel normal blur softens the edge of the crop.
                p.setAlpha(this.reference.get().makeUpView.progress * this.reference.get().INDEX_COLOR);
                p.setMaskFilter(new BlurMaskFilter(2.0f, BlurMaskFilter.Blur.NORMAL));
                if (this.reference.get().makeUpView.eyeColorLeftBp == null || this.reference.get().makeUpView.eyeColorLeftBp.isRecycled()) {
                    return null;
                }
                this.reference.get().makeUpView.sessionCanvas.drawBitmap(this.reference.get().makeUpView.eyeColorLeftBp, this.reference.get().makeUpView.leftMaskRect.left, this.reference.get().makeUpView.leftMaskRect.top, p);
                if (this.reference.get().makeUpView.eyeColorRightBp == null || this.reference.get().makeUpView.eyeColorRightBp.isRecycled()) {
                    return null;
                }
                Canvas eyeColorRightCanvas = new Canvas(this.reference.get().makeUpView.eyeColorRightBp);
                eyeColorRightCanvas.drawBitmap(this.reference.get().makeUpView.savedSessionBitmap, this.reference.get().makeUpView.rightMaskRect, new Rect(0, 0, this.reference.get().makeUpView.rightMaskRect.width(), this.reference.get().makeUpView.rightMaskRect.height()), null);
                if (this.reference.get().makeUpView.eyeRightLandmarks == null || this.reference.get().makeUpView.eyeRightLandmarks.size() == 0) {
                    return null;
                }
                this.reference.get().makeUpView.eyeRightPath = BeautyHelper.drawPath(this.reference.get().makeUpView.eyeRightLandmarks);
                this.reference.get().makeUpView.eyeRightPath.offset(-this.reference.get().makeUpView.rightMaskRect.left, -this.reference.get().makeUpView.rightMaskRect.top);
                this.reference.get().makeUpView.eyeRightPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                // paintPath, still in CLEAR mode, is reused to cut away everything outside the
                // right eye.
                eyeColorRightCanvas.drawPath(this.reference.get().makeUpView.eyeRightPath, paintPath);
                if (this.reference.get().makeUpView.eyeLens == null || this.reference.get().makeUpView.eyeLens.isRecycled() || this.reference.get().makeUpView.pupilRight == null) {
                    return null;
                }
                eyeColorRightCanvas.drawBitmap(this.reference.get().makeUpView.eyeLens, (this.reference.get().makeUpView.pupilRight.x - (this.reference.get().makeUpView.eyeRadius / this.reference.get().INDEX_FX)) - this.reference.get().makeUpView.rightMaskRect.left, (this.reference.get().makeUpView.pupilRight.y - (this.reference.get().makeUpView.eyeRadius / this.reference.get().INDEX_FX)) - this.reference.get().makeUpView.rightMaskRect.top, drawPaint);
                if (this.reference.get().makeUpView.eyeColorRightBp == null || this.reference.get().makeUpView.eyeColorRightBp.isRecycled()) {
                    return null;
                }
                // p carries the same alpha and blur as the left eye, so both eyes get equal
                // strength.
                this.reference.get().makeUpView.sessionCanvas.drawBitmap(this.reference.get().makeUpView.eyeColorRightBp, this.reference.get().makeUpView.rightMaskRect.left, this.reference.get().makeUpView.rightMaskRect.top, p);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (this.reference.get() != null) {
                this.reference.get().makeUpView.applyFilter();
                this.reference.get().makeUpView.invalidate();
            }
        }
    }




    /**
     * Sets all four option buttons to the inactive text and icon colors. Each active method below
     * does the same but highlights exactly one button.
     */
    private void deactiveAll() {
        setCompoundDrawableColor(this.btnEyeColor, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeEnlarge, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeBrighten, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeDarkCircle, this.textDeactiveColor, this.drawableDeactiveColor);
    }

    private void activeEyeColor() {
        setCompoundDrawableColor(this.btnEyeColor, this.activeColor, this.activeColor);
        setCompoundDrawableColor(this.btnEyeEnlarge, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeBrighten, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeDarkCircle, this.textDeactiveColor, this.drawableDeactiveColor);
    }

    private void activeEyeBrighten() {
        setCompoundDrawableColor(this.btnEyeColor, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeEnlarge, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeBrighten, this.activeColor, this.activeColor);
        setCompoundDrawableColor(this.btnEyeDarkCircle, this.textDeactiveColor, this.drawableDeactiveColor);
    }

    private void activeEyeEnlarge() {
        setCompoundDrawableColor(this.btnEyeColor, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeEnlarge, this.activeColor, this.activeColor);
        setCompoundDrawableColor(this.btnEyeBrighten, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeDarkCircle, this.textDeactiveColor, this.drawableDeactiveColor);
    }

    private void activeEyeDarkCircle() {
        setCompoundDrawableColor(this.btnEyeColor, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeEnlarge, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeBrighten, this.textDeactiveColor, this.drawableDeactiveColor);
        setCompoundDrawableColor(this.btnEyeDarkCircle, this.activeColor, this.activeColor);
    }

    /**
     * Sets the text color and tints each non-null compound drawable (left, top, right, bottom)
     * with SRC_IN, so the icon takes drawableColor but keeps its shape.
     */
    private void setCompoundDrawableColor(TextView textView, int textColor, int drawableColor) {
        textView.setTextColor(textColor);
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(drawableColor, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    /**
     * Hands the saved path to the listener, then removes this fragment. commit throws once the
     * activity has saved its state; commitAllowingStateLoss then removes it anyway, even though
     * the removal may not survive a state restore.
     */
    private void setResult(String path) {
        if (this.listner != null) {
            this.listner.onEffectApplied(path);
        }
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Same removal as setResult(String), but reports onEffectCancel. The clear button, failed
     * loads and failed saves use it.
     */
    private void removeFragment() {
        if (this.listner != null) {
            this.listner.onEffectCancel();
        }
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Makes the root view focusable and focused so it receives key events. A released back key
     * (ACTION_UP 1, KEYCODE_BACK 4) then acts like cancel; other keys return false and pass on.
     */
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != 1 || keyCode != 4) {
                        return false;
                    }
                    if (EyesFragment.this.listner != null) {
                        EyesFragment.this.listner.onEffectCancel();
                    }
                    try {
                        EyesFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(EyesFragment.this).commit();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        EyesFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(EyesFragment.this).commitAllowingStateLoss();
                        return true;
                    }
                }
            });
        }
    }

    // Copies the bundled landmark model from raw resources to datFilePath
    private void copyDatToSdcard() {
        // Runs on FaceLandmarksTask's worker thread and writes to datFilePath, which must already
        // be set.
        InputStream is = getActivity().getResources().openRawResource(com.syverio.menphotoeditor.R.raw.shape_predictor_68_face_landmarks);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(this.datFilePath);
            // Copies in 4096-byte chunks until read returns -1 at the end of the resource, or 0.
            byte[] buffer = new byte[4096];
            while (true) {
                int read = is.read(buffer);
                if (read <= 0) {
                    break;
                }
                os.write(buffer, 0, read);
            }
            try {
                if (is != null) {
                    is.close();
                }
                os.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // A failed copy leaves no partial model behind, so the next run copies it again.
            new File(this.datFilePath).delete();

        } catch (Throwable th) {
            // Throwables that are not Exceptions close both streams and are then rethrown to the
            // caller.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            throw th;
        }
    }


}
