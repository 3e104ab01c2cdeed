/*
 * Lets the user stretch a chosen horizontal band of a photo vertically, then saves the stretched
 * result. The photo from the "srcPath" argument becomes topImage. Once the overlay has been laid
 * out, two draggable bars mark the band's edges, and dragging them sets upperAreaHeight (rows
 * above the band) and stretchAreaHeight (band rows). Each seek bar change redraws stretchImage
 * from topImage with the band taller by the progress value. Releasing the seek bar copies that
 * render into topImage, so later stretches build on it. Done saves stretchImage on a background
 * task and hands the path to the listener; clear, back or a failed load report cancel and remove
 * the fragment.
 */
package com.syverio.menphotoeditor.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.syverio.menphotoeditor.R;
import com.syverio.menphotoeditor.util.AppUtils;
import com.kaopiz.kprogresshud.KProgressHUD;

/**
 * Acts as the click listener for its own clear and done buttons and as the seek bar's listener.
 */
public class HeightFragment extends FileFragment implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final int LAYOUT_ID = R.layout.height_fragment;
    private ImageView imageView, compareImg;
    /**
     * originalBmp is the same object as the first topImage and is shown in compareImg.
     * stretchImage is the latest render, and PreviousStrech holds the prior render only until it
     * is recycled.
     */
    private Bitmap originalBmp, topImage, stretchImage, PreviousStrech;
    private View upperLine, lowerLine;
    /**
     * Number of extra pixel rows added to the band; it is set to the seek bar progress.
     */
    private int stretchvalue = 1;
    private RelativeLayout mOverLayWindow;
    private AppCompatSeekBar mSeekbar;
    private int mImgHeight, mImgWidth;
    private FrameLayout mStrechView;
    /**
     * Both are pixel counts in topImage. Rows [0, upperAreaHeight) stay as they are, and the next
     * stretchAreaHeight rows are the band that gets scaled.
     */
    private int upperAreaHeight, stretchAreaHeight;
    private int mWindowWidth, mWindowHeight;
    private KProgressHUD progressHUD;
    private boolean isUpperLineMove = false;
    private boolean isLowerLineMove = false;
    /**
     * Position of the lower bar (view Y and an estimated raw screen Y), taken as the fixed edge
     * while the upper bar is dragged; the next field pair serves the same role for the lower bar's
     * drags.
     */
    private float lastLowRawY, lastLowY;
    private float lastUpRawY, lastUpY;
    /**
     * Set by getPositionOfLines. bottombarHeight is the Y of whichever bar is lower, and that bar
     * is pushed down by stretchvalue as the image grows.
     */
    private boolean isUpperLineInBottom = false;
    private int bottombarHeight;
    private int SLIDER_MARGIN_FACTOR = 25;
    /**
     * Height of topImage after the last committed stretch. It is copied into mImgHeight only when
     * a bar is touched.
     */
    private int updatedImgeHeight;
    private HairFragment.EffectsClickListner listner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(display);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setAnimationSpeed(2)
                .setDimAmount(0.5f);
        View view = inflater.inflate(LAYOUT_ID, container, false);
        imageView = view
                .findViewById(R.id.height_increment_stretch_img);
        mSeekbar = view.findViewById(R.id.height_adjust_seekbar);
        mStrechView = view
                .findViewById(R.id.height_increment_stretch_area);
        compareImg = view
                .findViewById(R.id.height_increment_compare_img);
        view.findViewById(R.id.img_height_increment_clear)
                .setOnClickListener(this);
        view.findViewById(R.id.img_height_increment_done)
                .setOnClickListener(this);
        TextView header = view.findViewById(
                R.id.img_height_increment_text);
        // With no path the fragment removes itself, but it still returns the inflated view to the
        // framework.
        String path = getArguments().getString("srcPath");
        if (path == null) {
            removeFragment();
            return view;
        }
        String bodyType = getArguments().getString("bodyType");
        header.setText(bodyType);
        try {
            // Any load failure is turned into null, which the next check handles the same way as a
            // null bitmap.
            topImage = getScaledBitamp(path, width);
        } catch (Exception e) {
            e.printStackTrace();
            topImage = null;
        }
        if (topImage != null) {
            originalBmp = topImage;
            imageView.setImageBitmap(topImage);
            compareImg.setImageBitmap(originalBmp);
        } else {
            removeFragment();
            return view;
        }
        mImgWidth = topImage.getWidth();
        mImgHeight = topImage.getHeight();
        // Placeholder only; showOverlayWindow replaces it once layout has run.
        stretchAreaHeight = mImgHeight / 3;
        mOverLayWindow = view
                .findViewById(R.id.height_increment_window_overlay);
        // The overlay gets the bitmap's pixel size, and bar Y positions inside it are later used
        // directly as bitmap rows.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mOverLayWindow
                .getLayoutParams();
        layoutParams.height = mImgHeight;
        layoutParams.width = mImgWidth;
        updatedImgeHeight = mImgHeight;
        mOverLayWindow.setLayoutParams(layoutParams);
        // showOverlayWindow reads the overlay's measured size, which is zero before layout, so the
        // bars are built here. The listener removes itself first so it runs only once, even though
        // later setLayoutParams calls cause new layout passes.
        mOverLayWindow.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        mOverLayWindow.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        showOverlayWindow();
                    }
                });
        mSeekbar.setOnSeekBarChangeListener(this);
        // While the compare button is held, only the original image shows; on release the
        // stretched view, highlight and bars return. The touch is always consumed.
        view.findViewById(R.id.compare_height).setOnTouchListener(
                (view1, motionEvent) -> {
                    switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        compareImg.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.INVISIBLE);
                        mStrechView.setVisibility(View.INVISIBLE);
                        upperLine.setVisibility(View.INVISIBLE);
                        lowerLine.setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                        compareImg.setVisibility(View.INVISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        mStrechView.setVisibility(View.VISIBLE);
                        upperLine.setVisibility(View.VISIBLE);
                        lowerLine.setVisibility(View.VISIBLE);
                        break;
                    }
                    return true;
                });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        View view = getView();
        if (view != null) {
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            // Back acts only on ACTION_UP and consumes that event; other key events return false.
            // Removal follows the same commit-then-commitAllowingStateLoss fallback as setResult.
            view.setOnKeyListener(
                    (view1, i, event) -> {
                        if (event.getAction() == KeyEvent.ACTION_UP
                                && i == KeyEvent.KEYCODE_BACK) {
                            if (listner != null)
                                listner.onEffectCancel();
                            try {
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction().remove(HeightFragment.this)
                                        .commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .remove(HeightFragment.this)
                                        .commitAllowingStateLoss();
                            }
                            return true;
                        }
                        return false;
                    });
        }
    }

    /**
     * Bars can cross while being dragged, so the "upper" bar may end up lower. Example: upper at
     * 300 and lower at 450 gives isUpperLineInBottom false and bottombarHeight 450.
     */
    private void getPositionOfLines() {
        if (upperLine.getY() > lowerLine.getY()) {
            isUpperLineInBottom = true;
            bottombarHeight = (int) upperLine.getY();

        } else {
            isUpperLineInBottom = false;
            bottombarHeight = (int) lowerLine.getY();
        }

    }

    /**
     * Builds the two bars as full-width views 50 px high, placed at one third and one half of the
     * overlay height, with the highlight between them. Example with mImgHeight 900:
     * upperAreaHeight is 300, stretchAreaHeight is 450 - 300 = 150, and the highlight gets
     * topMargin 325 and height 150.
     */
    private void showOverlayWindow() {
        mWindowHeight = mOverLayWindow.getHeight();
        mWindowWidth = mOverLayWindow.getWidth();
        upperLine = new View(getActivity());
        upperLine.setBackgroundResource(R.drawable.scale_new);
        RelativeLayout.LayoutParams upperParams = new RelativeLayout.LayoutParams(
                mWindowWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The explicit 50 px replaces the MATCH_PARENT height passed to the constructor.
        upperParams.height = 50;
        upperLine.setLayoutParams(upperParams);
        mOverLayWindow.addView(upperLine);
        upperLine.setY(mWindowHeight / 3);
        upperLine.setOnTouchListener(new UpperViewTouch());
        lowerLine = new View(getActivity());
        lowerLine.setBackgroundResource(R.drawable.scale_new);
        RelativeLayout.LayoutParams lowerParams = new RelativeLayout.LayoutParams(
                mWindowWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        lowerParams.height = 50;
        lowerLine.setLayoutParams(lowerParams);
        mOverLayWindow.addView(lowerLine);
        lowerLine.setY(mWindowHeight / 2);
        lowerLine.setOnTouchListener(new LowerViewTouch());
        RelativeLayout.LayoutParams strecViewParams = (RelativeLayout.LayoutParams) mStrechView
                .getLayoutParams();
        strecViewParams.height = mImgHeight / 2 - mImgHeight / 3;
        strecViewParams.topMargin = mImgHeight / 3 + SLIDER_MARGIN_FACTOR;
        strecViewParams.bottomMargin = mImgHeight / 2 - SLIDER_MARGIN_FACTOR;
        mStrechView.setLayoutParams(strecViewParams);
        upperAreaHeight = mImgHeight / 3;
        stretchAreaHeight = (mImgHeight / 2) - (mImgHeight / 3);
        getPositionOfLines();

    }

    @Override
    public void onClick(View v) {
        // Done recycles topImage, originalBmp and PreviousStrech but not stretchImage, which
        // SaveTask writes out. If the seek bar never changed, stretchImage is null, the save
        // yields no path, and the fragment cancels.
        switch (v.getId()) {
        case R.id.img_height_increment_clear:
            removeFragment();
            break;
        case R.id.img_height_increment_done:
            clearBitmaps();
            new SaveTask(stretchImage).execute();
            break;

        default:
            break;
        }
    }

    /**
     * Saves the bitmap off the main thread with AppUtils.HEIGHT and quality 100, with the
     * non-cancellable HUD shown meanwhile. A null bitmap or any exception leaves the path null.
     */
    private class SaveTask extends AsyncTask<Void, Void, String> {
        private Bitmap resultBitmap;

        SaveTask(Bitmap originalImage) {
            this.resultBitmap = originalImage;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected String doInBackground(Void... param) {
            String path = null;
            try {
                if (resultBitmap != null) {
                    path = saveImageToSdcard(getActivity(), AppUtils.HEIGHT,
                            100, resultBitmap);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return path;
        }

        @Override
        protected void onPostExecute(String imagePath) {
            super.onPostExecute(imagePath);
            hideLoading();
            // stretchImage is recycled in both outcomes, since the saved file now holds the
            // result.
            recycleBitmap(stretchImage);
            if (imagePath != null) {
                setResult(imagePath);
            } else {
                removeFragment();
            }
        }
    }

    public interface EffectsClickListner {
        void onEffectApplied(Uri uri);

        void onEffectCancel();
    }

    private void clearBitmaps() {
        recycleBitmap(topImage);
        recycleBitmap(originalBmp);
        recycleBitmap(PreviousStrech);
    }

    /**
     * Always rebuilds from topImage in three draws. The top rows are copied 1:1, the band is
     * scaled into stretchvalue more rows, and the rest shifts down. Example: height 900, upper
     * 300, stretch 150, progress 40 gives a 940-row bitmap; rows 300–450 fill 300–490 and rows
     * 450–900 fill 490–940.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        stretchvalue = progress;
        // The previous render is recycled before the next one is allocated, so only one render is
        // held.
        PreviousStrech = stretchImage;
        if (PreviousStrech != null && !PreviousStrech.isRecycled()) {
            PreviousStrech.recycle();
            PreviousStrech = null;
        }
        stretchImage = Bitmap.createBitmap(mImgWidth, mImgHeight
                + stretchvalue, Bitmap.Config.ARGB_8888);
        if (stretchImage != null && !stretchImage.isRecycled()) {
            if (topImage != null && !topImage.isRecycled()) {
                Canvas canvas = new Canvas(stretchImage);

                canvas.drawBitmap(topImage, new Rect(0, 0, mImgWidth,
                        upperAreaHeight), new Rect(0, 0, mImgWidth,
                        upperAreaHeight), null);
                canvas.drawBitmap(topImage, new Rect(0, upperAreaHeight,
                        mImgWidth, stretchAreaHeight + upperAreaHeight),
                        new Rect(0, upperAreaHeight, mImgWidth,
                                stretchAreaHeight + upperAreaHeight
                                        + stretchvalue), null);
                canvas.drawBitmap(topImage, new Rect(0, stretchAreaHeight
                        + upperAreaHeight, mImgWidth, mImgHeight), new Rect(0,
                        stretchAreaHeight + upperAreaHeight + stretchvalue,
                        mImgWidth, mImgHeight + stretchvalue), null);
                imageView.setImageBitmap(stretchImage);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mOverLayWindow
                        .getLayoutParams();
                // The overlay grows with the image. The lower bar is placed at bottombarHeight
                // plus stretchvalue, measured from its position at its last release, so repeated
                // progress changes do not add up.
                layoutParams.height = mImgHeight + stretchvalue;
                layoutParams.width = mImgWidth;
                mOverLayWindow.setLayoutParams(layoutParams);
                if (isUpperLineInBottom)
                    upperLine.setY(bottombarHeight + stretchvalue);
                else
                    lowerLine.setY(bottombarHeight + stretchvalue);
                // The highlight is hidden because the band no longer sits at its old on-screen
                // place.
                mStrechView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // This fixes the current stretch as the new source image. Later stretches then build on it
        // and do not restart from the original. A release before onProgressChanged has produced
        // stretchImage has nothing to fix.
        if (stretchImage == null)
            return;
        topImage = stretchImage.copy(Bitmap.Config.ARGB_8888, true);
        // Records the new committed height. Clearing both flags makes the next bar touch re-read
        // the other bar's position.
        updatedImgeHeight = mImgHeight + stretchvalue;
        isUpperLineMove = false;
        isLowerLineMove = false;
    }

    /**
     * Reports the saved path to the listener before removing the fragment; if commit throws,
     * removal falls back to commitAllowingStateLoss.
     */
    private void setResult(String path) {
        if (listner != null)
            listner.onEffectApplied(path);
        try {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(HeightFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(HeightFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * Cancel path: frees every bitmap, including stretchImage, then reports cancel and removes the
     * fragment with the same commit fallback.
     */
    private void removeFragment() {
        clearBitmaps();
        recycleBitmap(stretchImage);
        if (listner != null)
            listner.onEffectCancel();
        try {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(HeightFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .remove(HeightFragment.this).commitAllowingStateLoss();
        }
    }

    private void hideLoading() {
        progressHUD.dismiss();
    }

    /**
     * Not cancellable, so the user cannot dismiss the HUD while the save runs.
     */
    private void showLoading() {
        progressHUD.setCancellable(false);
        progressHUD.setLabel("Please wait...");
        progressHUD.setDetailsLabel("");
        progressHUD.show();
    }

    /**
     * Drags the bar created first. Each move recomputes the band from this bar's Y and the lower
     * bar's recorded position.
     */
    private class UpperViewTouch implements View.OnTouchListener {
        float dx, dy, newX, newY;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Offset between the bar and the finger, so the bar keeps the point where it was
                // grabbed.
                dx = view.getX() - motionEvent.getRawX();
                dy = view.getY() - motionEvent.getRawY();
                // mImgHeight takes the committed height first. setProgress(1) runs
                // onProgressChanged when progress actually changes, rebuilding stretchImage, and
                // the copy that follows makes the current render the new base.
                mImgHeight = updatedImgeHeight;
                mSeekbar.setProgress(1);
                if (stretchImage != null)
                    topImage = stretchImage.copy(
                            stretchImage.getConfig(), true);
                mStrechView.setVisibility(View.VISIBLE);
                // The lower bar's raw Y is estimated as the finger's raw Y plus the gap between
                // the bars. It is taken only once, until onStopTrackingTouch clears the flag.
                if (!isLowerLineMove) {
                    lastLowY = lowerLine.getY();
                    lastLowRawY = motionEvent.getRawY()
                            + (lowerLine.getY() - upperLine.getY());
                    isLowerLineMove = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Stores where this bar ended, for use as the fixed edge when the lower bar is
                // dragged.
                lastUpY = newY;
                lastUpRawY = motionEvent.getRawY();
                mStrechView.setVisibility(View.INVISIBLE);
                getPositionOfLines();

                break;
            case MotionEvent.ACTION_MOVE:
                newX = motionEvent.getRawX() + dx;
                newY = motionEvent.getRawY() + dy;
                // Moves outside the range (0, mWindowHeight - bar height) are ignored, so the bar
                // stays inside the overlay.
                if (mWindowWidth == view.getWidth()) {
                    if (newY <= 0 || newY >= mWindowHeight - view.getHeight()) {
                        mOverLayWindow.invalidate();
                        return true;
                    }
                    view.setY(newY);
                    RelativeLayout.LayoutParams strechViewParams = (RelativeLayout.LayoutParams) mStrechView
                            .getLayoutParams();
                    // Chooses which edge is the top depending on which side of the lower bar this
                    // bar is on. Example: lastLowY 450 and newY 280 give a band and highlight
                    // height of 170, with upperAreaHeight equal to the finger's raw Y minus the
                    // overlay's top.
                    if (lastLowY > newY) {
                        strechViewParams.height = (int) (lastLowY - newY);
                        strechViewParams.topMargin = (int) motionEvent.getRawY()
                                - mOverLayWindow.getTop();
                        strechViewParams.bottomMargin = mOverLayWindow
                                .getBottom() - (int) lastLowRawY;
                        mStrechView.setLayoutParams(strechViewParams);
                        stretchAreaHeight = (int) (lastLowY - newY);
                        upperAreaHeight = (int) motionEvent.getRawY()
                                - mOverLayWindow.getTop();
                    } else {
                        strechViewParams.height = (int) (newY - lastLowY);
                        strechViewParams.topMargin = (int) lastLowRawY
                                - mOverLayWindow.getTop();
                        strechViewParams.bottomMargin = mOverLayWindow
                                .getBottom() - (int) motionEvent.getRawY();
                        mStrechView.setLayoutParams(strechViewParams);
                        stretchAreaHeight = (int) (newY - lastLowY);
                        upperAreaHeight = (int) lastLowRawY
                                - mOverLayWindow.getTop();
                    }
                }
                // With a full-width bar, mWindowWidth - view.getWidth() is 0, so every newX falls
                // into the first empty branch and this block changes nothing.
                if (newX <= 0 || newX >= mWindowWidth - view.getWidth()) {

                } else if (newY <= 0 || newY >= mWindowHeight - view.getHeight()) {

                } else {
                    view.setX(newX);
                    view.setY(newY);
                }
                break;
            default:
                break;
            }
            // Redraws the overlay after every event; returning true keeps the rest of the gesture
            // coming to this bar.
            mOverLayWindow.invalidate();
            return true;
        }
    }

    /**
     * Mirror of UpperViewTouch for the bar created second, using the upper bar's recorded position
     * as the fixed edge.
     */
    private class LowerViewTouch implements View.OnTouchListener {

        float dx, dy, newX, newY;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dx = view.getX() - motionEvent.getRawX();
                dy = view.getY() - motionEvent.getRawY();
                mStrechView.setVisibility(View.VISIBLE);

                mImgHeight = updatedImgeHeight;
                mSeekbar.setProgress(1);
                if (stretchImage != null)
                    topImage = stretchImage.copy(
                            stretchImage.getConfig(), true);
                // The upper bar's raw Y is estimated as the finger's raw Y minus the gap between
                // the bars, taken once per seek bar commit.
                if (!isUpperLineMove) {
                    lastUpY = upperLine.getY();
                    lastUpRawY = motionEvent.getRawY()
                            - (lowerLine.getY() - upperLine.getY());
                    isUpperLineMove = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Stores this bar's final raw and view Y for the upper bar's next drag.
                lastLowRawY = motionEvent.getRawY();
                lastLowY = newY;
                mStrechView.setVisibility(View.INVISIBLE);
                getPositionOfLines();
                break;
            case MotionEvent.ACTION_MOVE:

                newX = motionEvent.getRawX() + dx;
                newY = motionEvent.getRawY() + dy;
                if (mWindowWidth == view.getWidth()) {
                    if (newY <= 0 || newY >= mWindowHeight - view.getHeight()) {
                        mOverLayWindow.invalidate();
                        return true;
                    }
                    view.setY(newY);
                    RelativeLayout.LayoutParams strechViewParams = (RelativeLayout.LayoutParams) mStrechView
                            .getLayoutParams();
                    // Example: lastUpY 300 and newY 470 give a band height of 170 with
                    // upperAreaHeight from lastUpRawY. If the bar has crossed above, the finger's
                    // position becomes the top edge.
                    if (newY > lastUpY) {
                        strechViewParams.height = (int) (newY - lastUpY);
                        strechViewParams.topMargin = (int) lastUpRawY
                                - mOverLayWindow.getTop();
                        strechViewParams.bottomMargin = mOverLayWindow
                                .getBottom() - (int) motionEvent.getRawY();
                        mStrechView.setLayoutParams(strechViewParams);
                        stretchAreaHeight = (int) (newY - lastUpY);
                        upperAreaHeight = (int) lastUpRawY
                                - mOverLayWindow.getTop();
                    } else {
                        strechViewParams.height = (int) (lastUpY - newY);
                        strechViewParams.topMargin = (int) motionEvent.getRawY()
                                - mOverLayWindow.getTop();
                        strechViewParams.bottomMargin = mOverLayWindow
                                .getBottom() - (int) lastUpRawY;
                        mStrechView.setLayoutParams(strechViewParams);
                        stretchAreaHeight = (int) (lastUpY - newY);
                        upperAreaHeight = (int) motionEvent.getRawY()
                                - mOverLayWindow.getTop();
                    }
                }
                // Same as the upper bar: with a full-width bar this block never moves the view.
                if (newX <= 0 || newX >= mWindowWidth - view.getWidth()) {

                } else if (newY <= 0 || newY >= mWindowHeight - view.getHeight()) {

                } else {
                    view.setX(newX);
                    view.setY(newY);
                }
                break;
            default:
                break;
            }
            mOverLayWindow.invalidate();
            return true;
        }

    }

    /**
     * The listener is told about a saved result, a cancel and a back press; it may stay null, and
     * every call site checks for that.
     */
    public void setOnEfectClickListner(HairFragment.EffectsClickListner listner) {
        this.listner = listner;

    }
}
