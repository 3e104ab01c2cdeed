/*
 * Applies one face makeup effect (foundation, blush or lip colour, chosen by the "bodyType"
 * argument) to the image at the "srcPath" argument and hands back a saved copy. Loading builds a
 * MakeUpView over the scaled bitmap. FaceLandmarksTask then finds the dlib landmarks and a face
 * box, and FaceDetectionTask widens that box, passes the needed landmark groups to MakeUpView,
 * sets the effect up once and runs its first pass. Each palette tap or seek-bar release queues
 * another BaseTask, BlushAsyncTask or LipColorAsyncTask, which redraws the effect onto
 * MakeUpView's session canvas from savedSessionBitmap using colorindex and colorProgress. Done
 * runs SaveTask, which writes filterBitmap and reports its path through EffectsClickListner;
 * clear, back, a failed load or a failed save report a cancel instead, and each of these paths
 * removes the fragment.
 */
package com.syverio.menphotoeditor.fragments;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.FragmentActivity;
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
 * Acts as its own touch listener for the compare button and its own click listener for the done
 * and clear buttons. Its background tasks are static nested classes that hold it through a
 * WeakReference and check that reference before they touch fragment state.
 */
public class BeautyFragment extends FileFragment implements View.OnTouchListener, View.OnClickListener {

    public static final int LAYOUT_ID = R.layout.fragment_beauty;
    /**
     * Position of the last tapped palette entry, 0 by default. The effect tasks use it to index
     * the BeautyHelper palette of the current bodyType, and for Foundation index 0 picks blend
     * mode 2 instead of 1.
     */
    int colorindex = 0;
    /**
     * Detection flags. FaceDetectionTask clears isFaceDetecting and sets isMouthOpen, which
     * LipColorAsyncTask reads to decide whether to draw the inner-lip path as well.
     */
    boolean isFaceDetecting;
    boolean isFaceDetected;
    boolean isMouthOpen;
    int measuredWidth;
    int measuredHeight;
    public MakeUpView makeUpView;
    private List<Landmark> faceLandmarks = new ArrayList<>();
    /**
     * Box of the detected face as left, top, right, bottom. FaceLandmarksTask fills it and
     * FaceDetectionTask reads it in steps of four.
     */
    private int[] faceRects = null;
    private Rect rect = null;
    private String bodyType;
    private String datFilePath;
    private Bitmap srcBitmap;
    private ColorAdapter colorAdapter;
    /**
     * Effect strength from the seek bar, 0 to MAX_PROGRESS. Tasks turn it into paint alpha:
     * Foundation uses progress times 10 (the default 15 gives 150, the maximum 25 gives 250), and
     * blush and lips use times 6 (90 and 150), so every value stays inside the 0 to 255 alpha
     * range.
     */
    int colorProgress = 15;
    int MAX_PROGRESS = 25;
    /**
     * Face box chosen by FaceDetectionTask, clamped to srcBitmap's bounds and handed to Face.
     */
    int[] faceRect;
    boolean savedCanvasChanged;
    @BindView(R.id.compare_beauty) ImageView comparebeauty;
    @BindView(R.id.beautyContainer) LinearLayout beautyLayout;
    @BindView(R.id.beauty_adjustLayout) RelativeLayout adjustLayout;
    @BindView(R.id.beauty_recycler_view) RecyclerView beautyListView;
    @BindView(R.id.img_beauty_done) ImageView mbeautyDone;
    @BindView(R.id.img_beauty_clear) ImageView mbeautyClear;
    @BindView(R.id.beauty_root_layout) RelativeLayout rootLayout;
    @BindView(R.id.beauty_title_text) TextView titleText;
    @BindView(R.id.beauty_intensity_seekbar) AppCompatSeekBar beautyAdjustSeekbar;
    @BindView(R.id.beauty_img_clear) ImageView clearFragment;
    private KProgressHUD progressHUD;
    /**
     * Receives the saved path or a cancel; while it is null, the fragment only removes itself.
     */
    private EffectsClickListner listner=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Detection flags start true here, and FaceDetectionTask changes them once a face box has
        // been built.
        measuredWidth=0;
        measuredHeight=0;
        isFaceDetecting = true;
        isFaceDetected = true;
        isMouthOpen = true;
        savedCanvasChanged=false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LAYOUT_ID, container,false);
        ButterKnife.bind(this, view);
        FragmentActivity context = getActivity();
        // Spinner HUD shown only while SaveTask writes the image; showLoading sets its labels each
        // time it is shown.
        progressHUD = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // A missing srcPath cancels through removeFragment and returns the bare view, so no
        // listeners or tasks are set up.
        String imagePath = getArguments().getString("srcPath");
        if (null == imagePath) {
            removeFragment();
            return view;
        }
        // bodyType drives every later switch and must be exactly "Foundation", "Blush" or "Lips"
        // for an effect to run. Any other value leaves colorAdapter null, makes palette taps and
        // seek-bar releases do nothing, and makes SaveTask end in a cancel.
        bodyType=getArguments().getString("bodyType");
        titleText.setText(bodyType);

        // Any load failure leaves srcBitmap null, and the check below turns that into a cancel.
        try {
                srcBitmap = getScaledBitamp(imagePath, width);

        } catch (Exception e) {
            e.printStackTrace();
            srcBitmap = null;
        }

        // Fresh containers for FaceLandmarksTask to fill; faceRects has room for exactly one box.
        faceLandmarks = new ArrayList<>();
        faceRects = new int[4];
        rect = new Rect();

        if (null == srcBitmap || srcBitmap.isRecycled()) {
            removeFragment();
            return view;
        } else {

            // MakeUpView is built over srcBitmap and owns the canvases, bitmaps and paints that
            // the effect tasks draw with.
            makeUpView = new MakeUpView(context,srcBitmap);
            beautyLayout.addView(makeUpView);
        }

        // Chooses the palette shown in the strip. The effect tasks index the matching BeautyHelper
        // array with colorindex, so the adapter and the task must use the same palette. Lips sets
        // no title resource and keeps the raw bodyType as its title.
        switch (bodyType) {
            case "Foundation":
                colorAdapter= new ColorAdapter(context, BeautyHelper.colorPaletteBase,false);
                titleText.setText(R.string.foundation);
                break;
            case "Blush":
                colorAdapter= new ColorAdapter(context,BeautyHelper.colorPaletteBlush,false);
                titleText.setText(R.string.blush);
                break;
            case "Lips":
                colorAdapter= new ColorAdapter(context,BeautyHelper.colorPaletteLip,false);
                break;
            default:
                break;
        }
        beautyListView.setAdapter(colorAdapter);
        if (null == srcBitmap || srcBitmap.isRecycled()) {
            removeFragment();
        } else {

            // Starts detection, which chains to FaceDetectionTask and the first effect pass. It
            // shows a dialog that neither back nor an outside touch can close until detection
            // ends.
            new FaceLandmarksTask(this).execute();
        }
        // Holding the compare button shows the unedited photo; see onTouch.
        comparebeauty.setOnTouchListener(this);
        mbeautyDone.setOnClickListener(this);
        mbeautyClear.setOnClickListener(this);

        LinearLayoutManager horizontalLayout = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        beautyListView.setLayoutManager(horizontalLayout);
        // A tap stores the palette position and queues a new pass of the current effect. Each pass
        // first redraws savedSessionBitmap onto the session canvas, so a new colour replaces the
        // previous one instead of piling on top of it.
        beautyListView.addOnItemTouchListener(new RecyclerItemClickListener(context, (view1, position) -> {

            colorindex = position;
            switch (bodyType) {
                case "Foundation":
                    // Effect tasks run on the serial execute(), queued behind the detection tasks
                    // and each other, so only one draws on the shared canvases and buffers at a
                    // time.
                    new BaseTask(this).execute();
                    break;
                case "Blush":
                    new BlushAsyncTask(this).execute();
                    break;
                case "Lips":
                    new LipColorAsyncTask(this).execute();
                    break;
                default:
                    break;
            }
        }));

        // The range is 0 to 25 and starts at 15; see colorProgress for the alpha each value gives.
        beautyAdjustSeekbar.setMax(MAX_PROGRESS);
        beautyAdjustSeekbar.setProgress(colorProgress);
        beautyAdjustSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only records the value. Dragging queues no work, and the effect reruns once on
                // release.
                colorProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the thumb reruns the current effect once with the final colorProgress,
                // using the same dispatch as a palette tap.
                switch (bodyType) {
                    case "Foundation":
                        new BaseTask(BeautyFragment.this).execute();
                        break;
                    case "Blush":
                        new BlushAsyncTask(BeautyFragment.this).execute();
                        break;
                    case "Lips":
                        new LipColorAsyncTask(BeautyFragment.this).execute();
                        break;
                    default:
                        break;
                }
            }
        });

        return view;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the compare button is pressed or dragged, the untouched srcBitmap is painted over
        // filterCanvas, so the view shows the photo as it was before any effect. Returning true
        // keeps the button receiving the move and up events after the down.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                makeUpView.filterCanvas.drawBitmap(srcBitmap, 0, 0, null);
                makeUpView.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                makeUpView.filterCanvas.drawBitmap(srcBitmap, 0, 0, null);
                makeUpView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // On release, sessionBitmap, which holds the latest effect pass, is painted back
                // over the original.
                makeUpView.filterCanvas.drawBitmap(makeUpView.sessionBitmap, 0, 0, null);
                makeUpView.invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_beauty_done:
                // Disabled so a second tap cannot start another SaveTask; SaveTask.onPostExecute
                // enables it again whatever the outcome.
                mbeautyDone.setEnabled(false);
                setResult();
                break;
            case R.id.img_beauty_clear:
                // Clear cancels: the listener gets onEffectCancel and the fragment is removed
                // without saving.
                removeFragment();
                break;
        }
    }


    /**
     * Runs dlib face detection on srcBitmap in the background and stores the face box in faceRects
     * and rect and the landmarks in faceLandmarks. Back on the UI thread it either reports that no
     * face was found or starts FaceDetectionTask.
     */
    private static class FaceLandmarksTask extends AsyncTask<Void, Void, List<Landmark>> {
        private WeakReference<BeautyFragment> reference;
        AlertDialog dialog;

        /**
         * The dialog is built here because it needs the fragment's context; if the fragment is
         * already gone, no dialog is created or shown.
         */
        FaceLandmarksTask(BeautyFragment context) {

            reference = new WeakReference<>(context);
            if (reference.get() != null) {
                dialog = new SpotsDialog(reference.get().getContext(), "Detecting Face...");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Made non-cancellable so neither back nor an outside touch closes it while detection
            // runs; onPostExecute dismisses it.
            if (null != dialog) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        }


        @Override
        protected List<Landmark> doInBackground(Void... voids) {
            try {
                if (reference.get() == null) {
                    return null;
                }
                // The model file lives in the app's internal files directory and is copied from
                // the raw resource only when absent, so the copy happens once per install.
                reference.get().datFilePath = new File(reference.get().getActivity().getFilesDir().getAbsolutePath() + "/" + "shape_detector.dat").toString();
                if (!new File(reference.get().datFilePath).exists()) {
                    reference.get().copyDatToSdcard();
                }

                FaceDet faceDet = new FaceDet(reference.get().datFilePath);
                // Detection runs on the same bitmap MakeUpView was built on, so the returned boxes
                // and points are in the pixel space the effect tasks draw in.
                List<VisionDetRet> faceList = faceDet.detect(reference.get().srcBitmap);

                // faceRects and rect have room for one left/top/right/bottom box, so each detected
                // face overwrites them and the last face's box is kept. The landmark list is cleared
                // for each face too, so it holds the landmarks of that same last face.
                if (faceList != null) {
                    for (VisionDetRet visionDetRet : faceList) {
                        reference.get().faceLandmarks.clear();
                        reference.get().faceRects[0] = visionDetRet.getLeft();
                        reference.get().faceRects[1] = visionDetRet.getTop();
                        reference.get().faceRects[2] = visionDetRet.getRight();
                        reference.get().faceRects[3] = visionDetRet.getBottom();
                        reference.get().rect.left = reference.get().faceRects[0];
                        reference.get().rect.top = reference.get().faceRects[1];
                        reference.get().rect.right = reference.get().faceRects[2];
                        reference.get().rect.bottom = reference.get().faceRects[3];

                        // Each Point becomes a PointF tagged with its 0-based position i in the
                        // detector's list.
                        ArrayList<Point> landmarks = visionDetRet.getFaceLandmarks();
                        for (int i = 0; i != landmarks.size(); ++i) {
                            PointF point = new PointF();
                            point.set(landmarks.get(i).x, landmarks.get(i).y);
                            reference.get().faceLandmarks.add(new Landmark(point, i));
                        }
                    }
                }

                // When no face is found, this returns an empty list, not null. onPostExecute shows
                // the "Could not detect face" message for null or an empty result.
                return reference.get().faceLandmarks;

            } catch (Exception e) {
                // Any failure, including a missing model resource, returns null, which
                // onPostExecute reports as no face.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Landmark> landmarks) {
            super.onPostExecute(landmarks);
            // Dismissed first, so a failure does not leave a blocking dialog on screen.
            if (null != dialog)
                dialog.dismiss();

            if (reference.get() != null) {
                // An empty list counts as no face just like null; the message is shown, but the
                // fragment stays open.
                if (null == landmarks || landmarks.isEmpty()) {
                    Snackbar.make(reference.get().rootLayout, "Could not detect face...", Snackbar.LENGTH_SHORT).show();
                } else {
                    new FaceDetectionTask(reference.get()).execute();
                }
            }
        }
    }

    /**
     * Foundation pass. It fills an oval the size of the face box with the chosen palette colour,
     * paints blurred white eye, mouth and border paths over it, blends that mask with the photo
     * pixels under the box, and draws the result onto the session canvas at the box's corner.
     */
    private static class BaseTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<BeautyFragment> reference;

        BaseTask(BeautyFragment context) {
            reference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Returns without drawing while the fragment is gone or MakeUpView's baseDrawPaint or
            // border is still null.
            if (reference.get() == null || null == reference.get().makeUpView.baseDrawPaint || null == reference.get().makeUpView.border) {
                return null;
            }

            // Restarts the session canvas from savedSessionBitmap, so this pass's colour lands on
            // the saved image rather than on the previous pass.
            reference.get().makeUpView.sessionCanvas.drawBitmap(reference.get().makeUpView.savedSessionBitmap, 0, 0, null);
            reference.get().makeUpView.progress = reference.get().colorProgress;
            reference.get().makeUpView.baseDrawPaint.setAlpha(reference.get().makeUpView.progress * 10);

            // Holds the photo pixels under faceRect; for example, a 225 by 320 box needs 72000
            // ints. basePix must be at least this large too, since both are read with the box
            // width as stride.
            int[] maskedPix = new int[reference.get().makeUpView.faceRect.width() * reference.get().makeUpView.faceRect.height()];
            reference.get().makeUpView.basePaint.setColor(BeautyHelper.colorPaletteBase[reference.get().colorindex]);
            // The oval spans the whole face box in baseBitmap's own coordinates, starting at 0,0
            // and not at faceRect.left and top.
            reference.get().makeUpView.baseCanvas.drawOval(new RectF(0, 0, reference.get().makeUpView.faceRect.width(), reference.get().makeUpView.faceRect.height()), reference.get().makeUpView.basePaint);
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            // Eyes and mouth are painted white with a fixed 10 pixel blur, so their edges fade
            // into the oval.
            p.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));
            reference.get().makeUpView.baseCanvas.drawPath(reference.get().makeUpView.baseEyePathLeft, p);
            reference.get().makeUpView.baseCanvas.drawPath(reference.get().makeUpView.baseEyePathRight, p);
            reference.get().makeUpView.baseCanvas.drawPath(reference.get().makeUpView.baseMouthPath, p);
            // The border blur scales with the face: width / 12 is integer division, so a 240 pixel
            // wide box gives a radius of 20.
            p.setMaskFilter(new BlurMaskFilter(reference.get().makeUpView.faceRect.width() / 12, BlurMaskFilter.Blur.NORMAL));
            reference.get().makeUpView.baseCanvas.drawPath(reference.get().makeUpView.border, p);
            reference.get().makeUpView.baseCanvas.drawPath(reference.get().makeUpView.border1, p);
            reference.get().makeUpView.baseCanvas.drawPath(reference.get().makeUpView.border2, p);
            reference.get().makeUpView.baseCanvas.drawPath(reference.get().makeUpView.border3, p);
            // The photo region is read from savedSessionBitmap at faceRect.left and top, while the
            // mask is read from 0,0 of baseBitmap, so the two arrays line up pixel for pixel.
            reference.get().makeUpView.savedSessionBitmap.getPixels(maskedPix, 0, reference.get().makeUpView.faceRect.width(), reference.get().makeUpView.faceRect.left, reference.get().makeUpView.faceRect.top, reference.get().makeUpView.faceRect.width(), reference.get().makeUpView.faceRect.height());
            reference.get().makeUpView.baseBitmap.getPixels(reference.get().makeUpView.basePix, 0, reference.get().makeUpView.faceRect.width(), 0, 0, reference.get().makeUpView.faceRect.width(), reference.get().makeUpView.faceRect.height());
            // Blends the mask in basePix with the photo pixels; the last argument is 2 for the
            // first palette entry and 1 for the others. basePix is then written back into
            // baseBitmap.
            BeautyHelper.colorBlendBase(maskedPix, reference.get().makeUpView.basePix, reference.get().makeUpView.faceRect.width(), reference.get().makeUpView.faceRect.height(), ((reference.get().colorindex == 0) ? 2 : 1));
            reference.get().makeUpView.baseBitmap.setPixels(reference.get().makeUpView.basePix, 0, reference.get().makeUpView.faceRect.width(), 0, 0, reference.get().makeUpView.faceRect.width(), reference.get().makeUpView.faceRect.height());
            if (null != reference.get().makeUpView.baseBitmap && !reference.get().makeUpView.baseBitmap.isRecycled()) {
                // Drawn at the face box's corner with baseDrawPaint, whose alpha, set above from
                // the progress, controls how strongly the foundation shows.
                reference.get().makeUpView.sessionCanvas.drawBitmap(reference.get().makeUpView.baseBitmap, reference.get().makeUpView.faceRect.left, reference.get().makeUpView.faceRect.top, reference.get().makeUpView.baseDrawPaint);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (reference.get() != null) {
                // applyFilter and invalidate run on the UI thread only after the background
                // drawing has finished, so the view redraws a completed pass.
                reference.get().makeUpView.applyFilter();
                reference.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Lip pass. It paints the outer lip path, and the inner one when isMouthOpen, in the chosen
     * colour, blends the lip mask with lipPixels, draws the mask over the restored session image
     * at lipRect, and then empties the mask.
     */
    private static class LipColorAsyncTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<BeautyFragment> reference;

        LipColorAsyncTask(BeautyFragment context) {
            reference = new WeakReference<>(context);
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Returns without drawing while the fragment is gone or the lip paint or path is still
            // null.
            if (reference.get() == null || null == reference.get().makeUpView.lipOuterPaint || null == reference.get().makeUpView.lipOutPath) {
                return null;
            }
            reference.get().makeUpView.lipOuterPaint.setColor(BeautyHelper.colorPaletteLip[reference.get().colorindex]);

            reference.get().makeUpView.progress = reference.get().colorProgress;
            // draw
            reference.get().makeUpView.lipCanvas.drawPath(reference.get().makeUpView.lipOutPath, reference.get().makeUpView.lipOuterPaint);
            // When isMouthOpen is set, the inner-lip path is drawn with lipInnerPaint on top of
            // the outer one.
            if (reference.get().isMouthOpen) {
                reference.get().makeUpView.lipCanvas.drawPath(reference.get().makeUpView.lipInPath, reference.get().makeUpView.lipInnerPaint);
            }
            // One int per lip-box pixel; for example, a 120 by 50 lipRect needs 6000.
            int size = reference.get().makeUpView.lipRect.width() * reference.get().makeUpView.lipRect.height();
            int[] pixels = new int[size];
            reference.get().makeUpView.lipMaskBitmap.getPixels(pixels, 0, reference.get().makeUpView.lipRect.width(), 0, 0, reference.get().makeUpView.lipRect.width(), reference.get().makeUpView.lipRect.height());
            // Combines lipPixels with the mask pixels; the array written back next is pixels, so
            // the blended colours end up in lipMaskBitmap.
            BeautyHelper.colorBlendMultiply(reference.get().makeUpView.lipPixels, pixels);
            reference.get().makeUpView.lipMaskBitmap.setPixels(pixels, 0, reference.get().makeUpView.lipRect.width(), 0, 0, reference.get().makeUpView.lipRect.width(), reference.get().makeUpView.lipRect.height());

            //apply lips mask
            reference.get().makeUpView.sessionCanvas.drawBitmap(reference.get().makeUpView.savedSessionBitmap, 0, 0, reference.get().makeUpView.paintBtm);
            // Lip alpha is the progress times 6, so the default 15 gives 90.
            reference.get().makeUpView.lipDrawPaint.setAlpha(reference.get().makeUpView.progress * 6);
            if (null == reference.get().makeUpView.lipMaskBitmap || reference.get().makeUpView.lipMaskBitmap.isRecycled()) {
                return null;
            }
            // The mask holds only the lip box's pixels, so it is placed at lipRect's corner.
            reference.get().makeUpView.sessionCanvas.drawBitmap(reference.get().makeUpView.lipMaskBitmap, reference.get().makeUpView.lipRect.left, reference.get().makeUpView.lipRect.top, reference.get().makeUpView.lipDrawPaint);

            // clear the mask
            for (int x = 0; x < size; x++) {
                // The mask bitmap is emptied so the next pass starts from a transparent mask and
                // no earlier colour carries over into it.
                pixels[x] = Color.TRANSPARENT;
            }
            reference.get().makeUpView.lipMaskBitmap.setPixels(pixels, 0, reference.get().makeUpView.lipRect.width(), 0, 0, reference.get().makeUpView.lipRect.width(), reference.get().makeUpView.lipRect.height());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (reference.get() != null) {
                reference.get().makeUpView.applyFilter();
                reference.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Blush pass. For the left and then the right cheek box, it fills the cheek path with the
     * chosen colour, soft-light blends it with the photo pixels under the box, and draws it onto
     * the restored session canvas, emptying each mask afterwards.
     */
    private static class BlushAsyncTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<BeautyFragment> reference;

        BlushAsyncTask(BeautyFragment context) {

            reference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Returns without drawing while the fragment is gone or blushDrawPaint is still null.
            if (reference.get() == null || null == reference.get().makeUpView.blushDrawPaint) {
                return null;
            }

            // Restarting from savedSessionBitmap keeps a new blush colour or strength from
            // stacking on the previous pass.
            reference.get().makeUpView.sessionCanvas.drawBitmap(reference.get().makeUpView.savedSessionBitmap, 0, 0, null);
            reference.get().makeUpView.progress = reference.get().colorProgress;
            reference.get().makeUpView.blushDrawPaint.setAlpha(reference.get().makeUpView.progress * 6);

            //  LEFT BLUSH DRAWING STUFF
            int size = reference.get().makeUpView.blushLeftRect.width() * reference.get().makeUpView.blushLeftRect.height();
            // pixels first holds the photo under blushLeftRect and is later reused as a
            // transparent buffer to empty the left mask.
            int[] pixels = new int[size];
            // The colour is set once here, and blushPaint is reused for the right cheek.
            reference.get().makeUpView.blushPaint.setColor(BeautyHelper.colorPaletteBlush[reference.get().colorindex]);
            reference.get().makeUpView.blushLeftCanvas.drawPath(reference.get().makeUpView.blushLeftPath, reference.get().makeUpView.blushPaint);
            reference.get().makeUpView.savedSessionBitmap.getPixels(pixels, 0, reference.get().makeUpView.blushLeftRect.width(), reference.get().makeUpView.blushLeftRect.left, reference.get().makeUpView.blushLeftRect.top, reference.get().makeUpView.blushLeftRect.width(), reference.get().makeUpView.blushLeftRect.height());
            reference.get().makeUpView.blushLeftBitmap.getPixels(reference.get().makeUpView.blushLeftPix, 0, reference.get().makeUpView.blushLeftRect.width(), 0, 0, reference.get().makeUpView.blushLeftRect.width(), reference.get().makeUpView.blushLeftRect.height());
            // The soft-light result lands in blushLeftPix, which is the array written back into
            // blushLeftBitmap next.
            BeautyHelper.colorBlendSoftLight(pixels, reference.get().makeUpView.blushLeftPix);
            reference.get().makeUpView.blushLeftBitmap.setPixels(reference.get().makeUpView.blushLeftPix, 0, reference.get().makeUpView.blushLeftRect.width(), 0, 0, reference.get().makeUpView.blushLeftRect.width(), reference.get().makeUpView.blushLeftRect.height());

            //apply
            if (null == reference.get().makeUpView.blushLeftBitmap || reference.get().makeUpView.blushLeftBitmap.isRecycled()) {
                // An unusable left bitmap ends the pass early, so the right cheek is not drawn
                // either.
                return null;
            }

            reference.get().makeUpView.sessionCanvas.drawBitmap(reference.get().makeUpView.blushLeftBitmap, reference.get().makeUpView.blushLeftRect.left, reference.get().makeUpView.blushLeftRect.top, reference.get().makeUpView.blushDrawPaint);

            // clear the mask
            for (int x = 0; x < size; x++) {
                pixels[x] = Color.TRANSPARENT;
            }
            reference.get().makeUpView.blushLeftBitmap.setPixels(pixels, 0, reference.get().makeUpView.blushLeftRect.width(), 0, 0, reference.get().makeUpView.blushLeftRect.width(), reference.get().makeUpView.blushLeftRect.height());

            //  RIGHT BLUSH DRAWING STUFF
            int size2 = reference.get().makeUpView.blushRightRect.width() * reference.get().makeUpView.blushRightRect.height();
            int[] pixels2 = new int[size2];
            // The right cheek repeats the left-cheek steps with its own box, path, bitmap and
            // pixel buffers.
            reference.get().makeUpView.blushRightCanvas.drawPath(reference.get().makeUpView.blushRightPath, reference.get().makeUpView.blushPaint);
            reference.get().makeUpView.savedSessionBitmap.getPixels(pixels2, 0, reference.get().makeUpView.blushRightRect.width(), reference.get().makeUpView.blushRightRect.left, reference.get().makeUpView.blushRightRect.top, reference.get().makeUpView.blushRightRect.width(), reference.get().makeUpView.blushRightRect.height());
            reference.get().makeUpView.blushRightBitmap.getPixels(reference.get().makeUpView.blushRightPix, 0, reference.get().makeUpView.blushRightRect.width(), 0, 0, reference.get().makeUpView.blushRightRect.width(), reference.get().makeUpView.blushRightRect.height());
            BeautyHelper.colorBlendSoftLight(pixels2, reference.get().makeUpView.blushRightPix);
            reference.get().makeUpView.blushRightBitmap.setPixels(reference.get().makeUpView.blushRightPix, 0, reference.get().makeUpView.blushRightRect.width(), 0, 0, reference.get().makeUpView.blushRightRect.width(), reference.get().makeUpView.blushRightRect.height());

            if (null == reference.get().makeUpView.blushRightBitmap || reference.get().makeUpView.blushRightBitmap.isRecycled()) {
                return null;
            }

            //apply
            reference.get().makeUpView.sessionCanvas.drawBitmap(reference.get().makeUpView.blushRightBitmap, reference.get().makeUpView.blushRightRect.left, reference.get().makeUpView.blushRightRect.top, reference.get().makeUpView.blushDrawPaint);
            // clear the mask
            for (int x = 0; x < size2; x++) {
                pixels2[x] = Color.TRANSPARENT;
            }
            reference.get().makeUpView.blushRightBitmap.setPixels(pixels2, 0, reference.get().makeUpView.blushRightRect.width(), 0, 0, reference.get().makeUpView.blushRightRect.width(), reference.get().makeUpView.blushRightRect.height());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (reference.get() != null) {
                reference.get().makeUpView.applyFilter();
                reference.get().makeUpView.invalidate();
            }
        }
    }

    /**
     * Turns the stored detection into MakeUpView state. It picks the face box, builds a Face from
     * the landmarks, copies the landmark groups this effect needs and widens the face box, then on
     * the UI thread runs the effect's one-time setup and first pass.
     */
    private static class FaceDetectionTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<BeautyFragment> reference;

        FaceDetectionTask(BeautyFragment context) {
            reference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            if (reference.get() != null) {
                // Set on the UI thread before the background work starts.
                reference.get().isFaceDetecting = true;
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                if (reference.get() == null) {
                    return false;
                }
                reference.get().faceRect = new int[4];

                // pick the largest detected face rect
                int length = 0;
                // faceRects holds a single box, so this loop runs once. A box with a positive area
                // is taken and clamped into the bitmap; for example, 100,80,300,320 gives 200 ×
                // 240 = 48000.
                for (int i = 0; i < reference.get().faceRects.length / 4; i++) {
                    int tmpLen = (reference.get().faceRects[(4 * i) + 2] - reference.get().faceRects[4 * i]) * (reference.get().faceRects[(4 * i) + 3] - reference.get().faceRects[(4 * i) + 1]);
                    if (tmpLen > length) {
                        length = tmpLen;
                        reference.get().faceRect[0] = Math.max(0, reference.get().faceRects[4 * i]);
                        reference.get().faceRect[1] = Math.max(0, reference.get().faceRects[(4 * i) + 1]);
                        reference.get().faceRect[2] = Math.min(reference.get().faceRects[(4 * i) + 2], reference.get().srcBitmap.getWidth());
                        reference.get().faceRect[3] = Math.min(reference.get().faceRects[(4 * i) + 3], reference.get().srcBitmap.getHeight());
                    }
                }

                // Face is built from the landmarks of the last detected face together with its
                // clamped box.
                reference.get().makeUpView.face = new Face(reference.get().faceLandmarks, reference.get().faceRect);
                // Landmark groups are appended to MakeUpView's lists: lips take the mouth, blush
                // takes the two slim groups, and foundation takes the mouth and both eyes.
                switch (reference.get().bodyType) {
                    case "Lips":
                        reference.get().makeUpView.mouthOutLandmarks.addAll(reference.get().makeUpView.face.getOuterMouthLandmarks());
                        reference.get().makeUpView.mouthInLandmarks.addAll(reference.get().makeUpView.face.getInnerMouthLandmarks());
                        break;
                    case "Blush":
                        reference.get().makeUpView.slimLeftLandmarks.addAll(reference.get().makeUpView.face.getLeftSlimLandmarks());
                        reference.get().makeUpView.slimRightLandmarks.addAll(reference.get().makeUpView.face.getRightSlimLandmarks());
                        break;
                    case "Foundation":
                        reference.get().makeUpView.mouthOutLandmarks.addAll(reference.get().makeUpView.face.getOuterMouthLandmarks());
                        reference.get().makeUpView.mouthInLandmarks.addAll(reference.get().makeUpView.face.getInnerMouthLandmarks());
                        reference.get().makeUpView.eyeRightLandmarks.addAll(reference.get().makeUpView.face.getRightEyeLandmarks());
                        reference.get().makeUpView.eyeLeftLandmarks.addAll(reference.get().makeUpView.face.getLeftEyeLandmarks());
                        break;
                    default:
                        break;
                }

                reference.get().makeUpView.faceRect = reference.get().makeUpView.face.getFaceRect();
                // The Face's rect becomes faceRect and is widened in place, each side using the
                // width or height as already changed by the lines before it. For 100,80,300,320 in
                // a 1000 by 1000 bitmap: left 100−25 = 75; top 80−240/2 = −40, clamped to 0; right
                // 300+225/8 = 328; bottom 320+320/8 = 360.
                reference.get().makeUpView.faceRect.left = Math.max(0, reference.get().makeUpView.faceRect.left - (reference.get().makeUpView.faceRect.width() / 8));
                reference.get().makeUpView.faceRect.top = Math.max(0, reference.get().makeUpView.faceRect.top - (reference.get().makeUpView.faceRect.height() / 2));
                reference.get().makeUpView.faceRect.right = Math.max(0, Math.min(reference.get().srcBitmap.getWidth(), reference.get().makeUpView.faceRect.right + (reference.get().makeUpView.faceRect.width() / 8)));
                reference.get().makeUpView.faceRect.bottom = Math.max(0, Math.min(reference.get().srcBitmap.getHeight(), reference.get().makeUpView.faceRect.bottom + (reference.get().makeUpView.faceRect.height() / 8)));
            } catch (Exception e) {
                // Any exception returns false, which onPostExecute reports as no face.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A false result, from an exception or a detached fragment, shows the "Could not
            // detect face" message while the fragment is still there. Each effect's MakeUpView
            // state is set up only once, guarded by its isInit flag, before the first effect pass
            // runs.
            if (result) {
                if (reference.get() != null) {
                    reference.get().isFaceDetected = true;
                    reference.get().isFaceDetecting = false;
                    reference.get().isFaceDetected = false;
                    reference.get().isMouthOpen = true;

                    switch (reference.get().bodyType) {
                        case "Lips":

                            if (!reference.get().makeUpView.isInitLip)
                                reference.get().makeUpView.LipInit();
                            // The first pass uses the current colorindex and colorProgress, which
                            // are 0 and 15 unless the user has already changed them.
                            new LipColorAsyncTask(reference.get()).execute();
                            break;
                        case "Blush":

                            if (!reference.get().makeUpView.isInitBlush)
                                reference.get().makeUpView.BlushInit(1);
                            new BlushAsyncTask(reference.get()).execute();
                            break;
                        case "Foundation":

                            if (!reference.get().makeUpView.isInitBase)
                                reference.get().makeUpView.baseInit();
                            new BaseTask(reference.get()).execute();
                            break;
                        default:
                            break;
                    }
                }
            } else {
                try {
                    Snackbar.make(reference.get().rootLayout, "Could not detect face...", Snackbar.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * A null listener skips both callbacks without any error, so it must be set before a result or
     * cancel is reported.
     */
    public void setOnEfectClickListner(EffectsClickListner listener) {
        this.listner=listener;
    }

    /**
     * Starts the save; if starting it throws, the fragment cancels instead.
     */
    private void setResult()
    {
        try {
            new SaveTask(this).execute();
        }catch (Exception e){
            e.printStackTrace();
            removeFragment();
        }
    }

    /**
     * Passes the source bitmap and MakeUpView's session, saved-session and filter bitmaps to
     * clearBitmap after the save, just before the fragment is removed. Exceptions are only logged,
     * so the removal still goes ahead.
     */
    private void clearBitmaps()
    {
        try {
            clearBitmap(srcBitmap);
            clearBitmap(makeUpView.sessionBitmap);
            clearBitmap(makeUpView.savedSessionBitmap);
            clearBitmap(makeUpView.filterBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void showLoading(){
        // Non-cancellable, so the user cannot dismiss the HUD while the save runs; the labels are
        // reset on each show.
        progressHUD.setCancellable(false);
        progressHUD.setLabel("Please wait...");
        progressHUD.setDetailsLabel("");
        progressHUD.show();
    }

    private void hideLoading(){
        progressHUD.dismiss();
    }
    /**
     * Reports the saved path before removing the fragment. commit() throws IllegalStateException
     * once the activity has saved its state, so the fallback to commitAllowingStateLoss still
     * removes the fragment in that case.
     */
    private void setResult(String path)
    {
        if(listner!=null)
            listner.onEffectApplied(path);
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
    /**
     * Same removal as setResult(String), but it reports a cancel first; it also runs for a missing
     * or unreadable image and for a failed save.
     */
    private void removeFragment() {
          if(listner!=null)
              listner.onEffectCancel();
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The root view is made focusable and given focus so that its key listener receives the
        // back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener((v, keyCode, event) -> {
                // Back is handled on key-up only and cancels like the clear button. Returning true
                // consumes it; every other key event returns false and is passed on.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if(listner!=null)
                            listner.onEffectCancel();
                        try {
                            getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyFragment.this).commit();
                        } catch (Exception e) {
                            e.printStackTrace();
                            getActivity().getSupportFragmentManager().beginTransaction().remove(BeautyFragment.this).commitAllowingStateLoss();
                        }
                        return true;
                    }
                }
                return false;
            });
        }
    }

    /**
     * Streams the raw landmark model resource to datFilePath in 4096-byte chunks. datFilePath must
     * be set before this is called. Both streams are closed in finally even if the copy throws, and
     * a failed copy deletes the partial file so the next run copies it again.
     */
    private void copyDatToSdcard() {
        // The resource is opened before the try, so a missing resource throws straight to the
        // caller; in FaceLandmarksTask that exception lands in its catch and becomes a no-face
        // result.
        InputStream in = getActivity().getResources().openRawResource(R.raw.shape_predictor_68_face_landmarks);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(datFilePath);
            byte[] buff = new byte[4096];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new File(datFilePath).delete();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Writes MakeUpView.filterBitmap in the background, passing the AppUtils constant for the
     * effect and 100. On the UI thread it then hides the HUD, clears the bitmaps, re-enables done,
     * and reports the path or a cancel.
     */
    private static class SaveTask extends AsyncTask<Void, Void, String> {
        private WeakReference<BeautyFragment> reference;

        public SaveTask(BeautyFragment context) {
            reference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (reference.get() != null) {
                reference.get().showLoading();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null for an unknown bodyType or a failed save, and onPostExecute turns that
            // into a cancel.
            String path = null;
            try {
                if (reference.get() != null) {
                    switch (reference.get().bodyType) {
                        case "Lips":
                            path = reference.get().saveImageToSdcard(reference.get().getActivity(), AppUtils.LIPS, 100, reference.get().makeUpView.filterBitmap);
                            break;
                        case "Blush":
                            path = reference.get().saveImageToSdcard(reference.get().getActivity(), AppUtils.BLUSH, 100, reference.get().makeUpView.filterBitmap);
                            break;
                        case "Foundation":
                            path = reference.get().saveImageToSdcard(reference.get().getActivity(), AppUtils.FOUNDATION, 100, reference.get().makeUpView.filterBitmap);
                            break;
                        default:
                            break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (reference.get() != null) {
                reference.get().hideLoading();

                try {
                    // Bitmaps are cleared before reporting, whether or not the save succeeded.
                    reference.get().clearBitmaps();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                reference.get().mbeautyDone.setEnabled(true);
                if (path != null) {
                    reference.get().setResult(path);
                } else {
                    reference.get().removeFragment();
                }
            }
        }
    }

    /**
     * Callback for the host. onEffectApplied gets the saved file path; onEffectCancel comes from
     * clear, back, a missing or unreadable image, or a failed save.
     */
    public interface EffectsClickListner {
        void onEffectApplied(String path);

        void onEffectCancel();
    }

}
