/*
 * Lets the user lay a hair image from a downloadable catalogue over a photo, fade it with a slider
 * and save the merged picture. onCreateView decodes the photo named by the "srcPath" argument,
 * prepares the interstitial and rewarded ads, and asks the server for the category list. The list
 * comes from the server, or from the local database when the request fails. Tapping a category
 * fills the horizontal item list, and tapping an item puts that image on the sticker view. Done
 * runs SaveTask, which draws the sticker layer over the photo, saves it and reports the file path
 * through EffectsClickListner. Categories at or beyond AppUtils.ALLOWED_CATEGORIES must first be
 * unlocked by watching an ad.
 */
package com.syverio.menphotoeditor.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.syverio.menphotoeditor.R;
import com.syverio.menphotoeditor.adapters.HairStickerAdapter;
import com.syverio.menphotoeditor.util.AppUtils;
import com.renmemex.stickerlib.utils.RecyclerItemClickListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.renmemex.stickerlib.adapter.BallCatagoryIconsAdapter;
import com.renmemex.stickerlib.api.ApiClient;
import com.renmemex.stickerlib.api.ApiInterface;
import com.renmemex.stickerlib.db.DbDataSource;
import com.renmemex.stickerlib.model.MasterCategory;
import com.renmemex.stickerlib.model.MasterJson;
import com.renmemex.stickerlib.model.StickerItem;
import com.renmemex.stickerlib.model.StickerMain;
import com.renmemex.stickerlib.syncdb.StoreIconBannerService;
import com.renmemex.stickerlib.syncdb.StoreMasterJSONAsynTask;
import com.renmemex.stickerlib.syncdb.StoreStickersService;
import com.xiaopo.flying.sticker.BitmapStickerIcon;
import com.xiaopo.flying.sticker.Sticker;
import com.xiaopo.flying.sticker.StickerView;

import dmax.dialog.SpotsDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Acts as its own listener for clicks, the compare button's touches, the opacity bar, category
 * icon taps and rewarded-video events. The host registers an EffectsClickListner to learn whether
 * the edit was applied or cancelled.
 */
public class HairFragment extends FileFragment implements
        View.OnClickListener, View.OnTouchListener,SeekBar.OnSeekBarChangeListener,
        BallCatagoryIconsAdapter.CatagoryIconsClickListner, RewardedVideoAdListener {

    /**
     * Its clicks go to onClick, which matches no case for this id, so a tap here only runs the
     * enableAll(false) step at the top of onClick.
     */
    @BindView(R.id.hairContainer)
    RelativeLayout stickerContainer;

    @BindView(R.id.hair_img_clear)
    ImageView clearFragment;
    /**
     * Shows srcBitmap. Its image matrix sets the on-screen rectangle that the sticker view is
     * sized to in onCreateView.
     */
    @BindView(R.id.hair_frameImageview)
    ImageViewTouch mImageView;

    @BindView(R.id.hair_title_text)
    TextView titleText;

    /**
     * Holding this button hides the stickers to show the bare photo; see onTouch.
     */
    @BindView(R.id.compare_hair)
    ImageView comparehair;

    /**
     * Positions reported by this list index straight into stickerItems, so the adapter and that
     * array must always be set from the same items.
     */
    @BindView(R.id.hair_recycler_view)
    RecyclerView hairListView;
    /**
     * Shows one icon per entry of arrayCategory; taps arrive in catagoryIconClicked with the
     * icon's position.
     */
    @BindView(R.id.hair_category_recycler_view)
    RecyclerView hairCatTexts;
    @BindView(R.id.close_sticker_view)
    RelativeLayout closeStcker;


    @BindView(R.id.img_hair_clear)
    ImageView mHairClear;
    @BindView(R.id.img_hair_done)
    ImageView mHairDone;
    /**
     * Sits over the photo. On save its drawing cache becomes the layer that is drawn on top of
     * srcBitmap.
     */
    @BindView(R.id.hair_sticker_view)
    StickerView stickerView;

    /**
     * Made visible when any list item is tapped, whether or not that item's image could be found
     * in the database.
     */
    @BindView(R.id.hair_adjustLayout)
    RelativeLayout adjustLayout;

    /**
     * Its value is stored in alphaProgress and applied to the selected sticker by
     * onProgressChanged.
     */
    @BindView(R.id.hair_intensity_seekbar)
    AppCompatSeekBar stickerOpacitySeekbar;

    /**
     * Shown only while SaveTask runs: opened in onPreExecute and dismissed in onPostExecute.
     */
    private KProgressHUD progressHUD;

    /**
     * Decoded from srcPath in onCreateView. It is shown in mImageView, sets the output size in
     * getBitmap and is the base of the merged image. It is recycled once the save finishes.
     */
    private Bitmap srcBitmap;
    private String srcPath;

    /**
     * May be null; every call through it is guarded, so the fragment still removes itself when no
     * host listens.
     */
    private EffectsClickListner listner;
    public static final int LAYOUT_ID = R.layout.fragment_hair;
    private Context mContext;

    /**
     * Holds whichever items last filled hairListView: from the database in showFirstCategoryItems
     * and showStickerOnCategoryClicked, or from the server in callbackStickers.
     */
    private StickerItem stickerItems[];

    /**
     * Opened in onCreateView and closed in onDestroyView. It holds cached categories, item images,
     * lock states and the stored catalogue version.
     */
    private DbDataSource dataSource;
    private ApiInterface apiInterface;

    /**
     * Blocking dialog that is shown while category items load and dismissed once a list is shown
     * or a request fails.
     */
    private SpotsDialog dialog;

    /**
     * onEffectApplied receives the path of the saved merged image; onEffectCancel is called on
     * close, back, failed loading or a failed save.
     */
    public interface EffectsClickListner {
        void onEffectApplied(String path);
        void onEffectCancel();
    }

    /**
     * Category positions below this value open without any lock check in catagoryIconClicked.
     */
    private final int ALLOWED_CATEGORIES_COUNT = AppUtils.ALLOWED_CATEGORIES;
    /**
     * Set on each category tap and read later by the ad callbacks. An unlock always applies to the
     * most recently tapped category.
     */
    private int currentCatPosition;
    /**
     * Category list in display order, so icon positions index into it. Filled by callBackMaster
     * from the server or, on failure, from the database.
     */
    private MasterCategory[] arrayCategory;

    /**
     * Keeps the most recent item request for a single category; each new request overwrites it.
     */
    private Call<StickerMain> callMainSticker;
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * The dialog cannot be dismissed by the user. It stays up until code dismisses it after items
     * are shown or a request fails.
     */
    private void initProgressBar() {
        dialog = new SpotsDialog(mContext, "Downloading...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Setup order matters. With no path, or a photo that fails to decode, the fragment removes
     * itself and returns the view before any list, listener or network request is set up.
     * Otherwise the ads, sticker view, lists and master request are started in turn.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hair, container, false);
        ButterKnife.bind(this, view);

        mContext = getActivity();
        progressHUD = KProgressHUD.create(mContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle.
        srcPath = getArguments().getString("srcPath");
        if (srcPath == null) {
            removeFragment();
            return view;
        }

        // Unlock path used when no rewarded video is loaded. Closing this ad unlocks and opens the
        // tapped category.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(AppUtils.INTERSTITIAL_VIDEO_AD_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Loads a fresh ad right away so the next locked category finds one ready; a
                // failed load retries the same way.
                requestNewAd();
                // Closing the interstitial counts as unlocking the category at currentCatPosition,
                // the same as a completed rewarded video.
                dataSource.unLockCategory(arrayCategory[currentCatPosition].getCat_Id(), "");
                loadCategoryData(currentCatPosition);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                requestNewAd();
            }
        });
        // Kept in a field so requestNewAd can send the same request again.
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        MobileAds.initialize(getActivity(), AppUtils.APP_ID);


        // Rewarded video events come back to this fragment through the RewardedVideoAdListener
        // methods at the end of the class.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        loadRewardedVideoAd();


        String text = getArguments().getString("bodyType");
        titleText.setText(text);
        try {
            // Any decoding failure leaves srcBitmap null, which leads to the removeFragment branch
            // below.
            srcBitmap = getScaledBitamp(srcPath, width);
        } catch (Exception e) {
            e.printStackTrace();
            srcBitmap = null;
        }

        closeStcker.setOnClickListener(this);
        initStickerView();
        if (srcBitmap != null) {
            mImageView.setImageBitmap(srcBitmap);
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            // Runs after every layout pass. It maps the drawable's full bounds through the current
            // image matrix and gives the sticker view exactly the photo's on-screen size. For
            // example, if the matrix shows a 1000×800 drawable at half scale, r becomes 500×400,
            // and so does the sticker view.
            mImageView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                RectF r = new RectF();
                r.right = mImageView.getDrawable().getIntrinsicWidth();
                r.bottom = mImageView.getDrawable().getIntrinsicHeight();
                Matrix m = mImageView.getImageMatrix();
                m.mapRect(r);
                stickerView.getLayoutParams().height = (int) r.height();
                stickerView.getLayoutParams().width = (int) r.width();
            });
        } else {
            removeFragment();
            return view;
        }
        // Touching the photo turns the sticker controls off. Returning true consumes the event, so
        // the view's own touch handling does not run.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stickerView.enableAll(false);
                stickerView.invalidate();
                return true;
            }
        });

        comparehair.setOnTouchListener(this);
        stickerContainer.setOnClickListener(this);
        // The dialog shown here stays up until the first category's items are shown or the master
        // request path ends in failure.
        initProgressBar();
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        hairListView.setLayoutManager(layoutManager);
        // Item taps go through RecyclerItemClickListener and not through the adapter.
        hairListView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                StickerItem sticker = stickerItems[position];
                // The image is read from the database by its URL, so an item whose image has not
                // been stored yet returns null and puts nothing on the sticker view.
                byte[] imageByte = dataSource.getImageByUrl(sticker.getActualitem_url());
                if (imageByte != null) {
                    // When a sticker is selected, only its picture changes: the new drawable gets
                    // the current slider alpha and is swapped in place, keeping its position and
                    // size.
                    if (stickerView.getCurrentSticker() != null && stickerView.getCurrentSticker() instanceof Sticker) {
                        adjustLayout.setVisibility(View.VISIBLE);
                        stickerView.getCurrentSticker().setDrawable(new BitmapDrawable(getResources(),
                                BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length)));
                        stickerView.getCurrentSticker().setAlpha(alphaProgress);
                        stickerView.replace(stickerView.getCurrentSticker());
                        stickerView.invalidate();
                    } else {
                        // When nothing is selected, every sticker is removed before the new one is
                        // added, so taps on this list leave at most one sticker on the view.
                        stickerView.removeAllStickers();
                        stickerView.addSticker(new BitmapStickerIcon(new BitmapDrawable(getResources(),
                                BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length)), 17));
                    }
                }

                adjustLayout.setVisibility(View.VISIBLE);
            }
        }));

        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        hairCatTexts.setLayoutManager(categoryLayoutManager);
        hairCatTexts.setItemAnimator(new DefaultItemAnimator());
        // The master response goes to callBackMaster, which fills arrayCategory and then shows the
        // first category's items.
        apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.getHairMasterJson().enqueue(callBackMaster);
        // The database is opened here and closed in onDestroyView.
        dataSource = new DbDataSource(mContext);
        dataSource.openDatabase();
        stickerOpacitySeekbar.setOnSeekBarChangeListener(this);
        enableOnClickListner();
        return view;
    }

    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    /**
     * Does nothing until interstitialAd exists, and reuses the one request built in onCreateView.
     */
    private void requestNewAd() {
        if (interstitialAd != null)
            interstitialAd.loadAd(adRequest);
    }
    /**
     * Called at start, after a video closes and after a failed load, so a video is usually ready
     * by the time showAccessDialog needs one.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(AppUtils.REWARD_VIDEO_AD_ID,
                new AdRequest.Builder().build());
    }


    /**
     * The close, done and clear buttons all go to the shared onClick switch.
     */
    private void enableOnClickListner() {
        mHairClear.setOnClickListener(this);
        mHairDone.setOnClickListener(this);
        clearFragment.setOnClickListener(this);
    }

    /**
     * Sticker controls are switched on when a sticker is clicked and off when a drag or zoom ends.
     * This leaves the controls visible only while the user is working on a sticker.
     */
    private void initStickerView() {
        stickerView.setBackgroundColor(Color.TRANSPARENT);
        stickerView.setLocked(false);
        stickerView.controlBorders(true, true);
        stickerView.setConstrained(true);
        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(Sticker sticker) {

            }

            @Override
            public void onStickerClicked(Sticker sticker) {
                stickerView.enableAll(true);
                stickerView.invalidate();
            }

            @Override
            public void onStickerDeleted(Sticker sticker) {
            }

            @Override
            public void onStickerDragFinished(Sticker sticker) {
                stickerView.enableAll(false);
                stickerView.invalidate();
            }

            @Override
            public void onStickerZoomFinished(Sticker sticker) {
                stickerView.enableAll(false);
                stickerView.invalidate();
            }

            @Override
            public void onStickerFlipped(Sticker sticker) {

            }

            @Override
            public void onStickerDoubleTapped(Sticker sticker) {
            }
        });
    }

    /**
     * Tells the listener the edit was cancelled, then removes this fragment. commit() throws when
     * the activity has already saved its state, so the catch repeats the removal with
     * commitAllowingStateLoss.
     */
    private void removeFragment() {
        if (listner != null) listner.onEffectCancel();

        try {
            getActivity().getSupportFragmentManager()
                    .beginTransaction().remove(HairFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager()
                    .beginTransaction().remove(HairFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * The root view is made focusable and given focus so its key listener gets the back key. On
     * key release it cancels and removes the fragment the same way removeFragment does, and
     * consumes the event.
     */
    @Override
    public void onResume() {
        super.onResume();
        View v = getView();
        if (v != null) {
            v.setFocusableInTouchMode(true);
            v.requestFocus();
            v.setOnKeyListener((v1, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (listner != null) listner.onEffectCancel();
                    try {
                        getActivity().getSupportFragmentManager()
                                .beginTransaction().remove(HairFragment.this).commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().getSupportFragmentManager()
                                .beginTransaction().remove(HairFragment.this).commitAllowingStateLoss();
                    }
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Closes the database opened in onCreateView. The guard covers views that returned early
     * before dataSource was created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dataSource != null) dataSource.closeDatabase();
    }

    /**
     * Every handled click first turns the sticker controls off and redraws.
     */
    @Override
    public void onClick(View view) {
        stickerView.enableAll(false);
        stickerView.invalidate();
        switch (view.getId()) {
            case R.id.img_hair_clear:
                removeFragment();
                break;
            case R.id.img_hair_done:
                // Disabled so a second tap cannot start another SaveTask; onPostExecute enables it
                // again.
                mHairDone.setEnabled(false);
                setResult();
                break;
            case R.id.close_sticker_view:
                // Removes only the selected sticker; with nothing selected the tap has no effect.
                if (stickerView.getCurrentSticker() != null && stickerView.getCurrentSticker() instanceof Sticker) {
                    stickerView.remove(stickerView.getCurrentSticker());
                }
                break;
        }
    }

    /**
     * Starting the task is wrapped so that any failure to launch it closes the fragment as a
     * cancel.
     */
    private void setResult() {
        try {
            new SaveTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
            removeFragment();
        }
    }

    /**
     * Captures the sticker layer on the UI thread, then merges and saves it in the background. The
     * path of the saved file is passed to setResult(String).
     */
    private  class SaveTask extends AsyncTask<Void, Void, String> {
        private Bitmap layer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The sticker layer is drawn here, on the UI thread, and only saved in the background.
            if (srcBitmap != null) layer = getBitmap(stickerView);
            showLoading();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String filePath = null;
            try {
                if (srcBitmap != null) {
                    filePath = saveImageToSdcard(mContext, AppUtils.HAIR, 100, overlay(srcBitmap, layer));
                }
                return filePath;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread. It hides the progress display and enables Done again before
            // reporting success or cancel.
            super.onPostExecute(s);
            hideLoading();
            mHairDone.setEnabled(true);
            if (s != null) setResult(s);
            else removeFragment();

            // srcBitmap is recycled after the result is reported, so it must not be drawn again
            // once a save has finished.
            recycleBitmap(srcBitmap);
        }
    }

    /**
     * Reads the view's drawing cache and scales it to srcBitmap's pixel size so the layer lines up
     * with the photo. Following the earlier example, a 500×400 sticker view becomes a 1000×800
     * layer. Filtering is off.
     */
    private Bitmap getBitmap(View view){
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        Bitmap bitmap = Bitmap.createScaledBitmap(view.getDrawingCache(), srcBitmap.getWidth(), srcBitmap.getHeight(), false);
        view.destroyDrawingCache();
        return  bitmap;
    }

    /**
     * Draws bmp1 and then bmp2 at the origin with no transform onto a canvas the size of bmp1, so
     * bmp2 covers it where it is opaque. A mutable ARGB_8888 copy is returned. bmp2 and the
     * intermediate bitmap are recycled, so the caller must not reuse bmp2.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        Bitmap copyBmp = bmOverlay.copy(Bitmap.Config.ARGB_8888, true);
        recycleBitmap(bmp2);
        recycleBitmap(bmOverlay);
        return copyBmp;
    }


    private void hideLoading() {
        progressHUD.dismiss();
    }

    /**
     * The HUD cannot be cancelled by the user; only hideLoading closes it.
     */
    private void showLoading() {
        progressHUD.setCancellable(false);
        progressHUD.setLabel("Please wait...");
        progressHUD.setDetailsLabel("");
        progressHUD.show();
    }

    /**
     * Reports the saved path before removing the fragment. The removal uses the same commit
     * fallback as removeFragment.
     */
    private void setResult(String filePath) {
        if (listner != null) listner.onEffectApplied(filePath);

        try {
            getActivity().getSupportFragmentManager()
                    .beginTransaction().remove(HairFragment.this).commit();
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().getSupportFragmentManager()
                    .beginTransaction().remove(HairFragment.this).commitAllowingStateLoss();
        }
    }

    /**
     * Press-and-hold compare: ACTION_DOWN hides the sticker layer and ACTION_UP shows it again.
     * Other actions are consumed and ignored.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                stickerView.setVisibility(View.INVISIBLE);
                break;

            case MotionEvent.ACTION_UP:
                stickerView.setVisibility(View.VISIBLE);
                break;
        }
        return true;
    }


    /**
     * Must be called before the user finishes or cancels, or the result is only the fragment's
     * removal.
     */
    public void setOnEfectClickListner(EffectsClickListner listner) {
        this.listner = listner;
    }


    /**
     * Starts at 255, fully opaque, until the slider first reports a value.
     */
    private int alphaProgress = 255;
    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The stored bar value is applied when a list item replaces the current sticker's drawable,
        // the same value the selected sticker receives here.
        alphaProgress = i;
        if (stickerView.getCurrentSticker() != null && stickerView.getCurrentSticker() instanceof Sticker) {
            stickerView.getCurrentSticker().setAlpha(i);
            stickerView.replace(stickerView.getCurrentSticker());
            stickerView.invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Replaces the visible list with the server items for the requested category. The dialog is
     * dismissed on success and on failure, an error status counting as a failure.
     */
    private Callback<StickerMain> callbackStickers = new Callback<StickerMain>() {
        // A null response is ignored and leaves the dialog showing. A null body is sent to
        // onFailure.
        @Override
        public void onResponse(Call<StickerMain> call, Response<StickerMain> response) {
            if (response != null) {
                try {
                    StickerMain main = response.body();
                    if (main == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    // The stored array and the new adapter use the same items, so list positions
                    // in onItemClick line up with stickerItems.
                    stickerItems = main.getItems();
                    HairStickerAdapter stickerAdapter = new HairStickerAdapter(main.getItems(), getActivity());
                    hairListView.setVisibility(View.VISIBLE);
                    hairListView.setAdapter(stickerAdapter);
                    // The whole response is handed to StoreStickersService. Later taps can then
                    // find the images in the database through getImageByUrl.
                    Intent intent = new Intent(getActivity(), StoreStickersService.class);
                    intent.putExtra("sticker_main", main);
                    getActivity().startService(intent);

                    if (dialog != null && dialog.isShowing()) dialog.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(Call<StickerMain> call, Throwable t) {
            try {
                hairListView.setVisibility(View.INVISIBLE);
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            } catch (Exception ee) {
                ee.printStackTrace();
            }

        }
    };

    /**
     * Handles the category list. On success it shows the categories and syncs the database to the
     * server's catalogue version. On failure it falls back to categories cached in the database.
     */
    private Callback<MasterJson> callBackMaster = new Callback<MasterJson>() {
        @Override
        public void onResponse(Call<MasterJson> call, Response<MasterJson> response) {
            try {
                MasterJson masterJson = response.body();

                // A null body (an error status) or null categories is handled as a failed request.
                if (masterJson == null || masterJson.getCategories() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Copies the server array so arrayCategory holds its own array of the same
                // categories.
                int length = masterJson.getCategories().length;
                arrayCategory = new MasterCategory[length];
                for (int i = 0; i < length; i++) {
                    arrayCategory[i] = masterJson.getCategories()[i];
                }

                // set icons for category items
                if (arrayCategory != null && arrayCategory.length > 0) {
                    showFirstCategoryItems();

                    // A null local version means nothing was stored yet, so the full catalogue is
                    // stored. Otherwise the two version strings are compared to decide which
                    // tables to refresh.
                    String currentdbVersion = dataSource.getVersionNameFromInfo();
                    String serverDbVersion = masterJson.getVersion();
                    /// check db version from server with local db version
                    if (currentdbVersion != null) {
                        if (!currentdbVersion.contentEquals(serverDbVersion)) {
                            // Ads are refreshed only when the server's trailing count is higher;
                            // categories are refreshed only when the server's category number is
                            // higher and the old tables were deleted.
                            if (isAdsChanged(currentdbVersion, serverDbVersion))
                                dataSource.updateAdsTable(masterJson.getAds());

                            if (isCategoryChanged(currentdbVersion, serverDbVersion)
                                    && dataSource.deleteImagesAndCategoryTable()) {
                                new StoreMasterJSONAsynTask(getActivity()).execute(response.body());
                                Intent intent = new Intent(getActivity(), StoreIconBannerService.class);
                                intent.putExtra("listCategory", masterJson);
                                getActivity().startService(intent);
                            }
                            // The stored info is updated whenever the strings differ, even if
                            // neither refresh ran, so the same server version is not compared
                            // again.
                            dataSource.updateInfoTable(masterJson.getCategory_count(),
                                    masterJson.getType(), serverDbVersion);
                        }
                    } else {
                        new StoreMasterJSONAsynTask(getActivity()).execute(response.body());
                        Intent intent = new Intent(getActivity(), StoreIconBannerService.class);
                        intent.putExtra("listCategory", masterJson);
                        getActivity().startService(intent);
                    }
                } else {
                    // An empty category list closes the fragment as cancelled.
                    removeFragment();
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<MasterJson> call, Throwable t) {
            try {
                MasterCategory[] masters = dataSource.getAllCategories();
                if (masters != null && masters.length > 0) {
                    arrayCategory = new MasterCategory[masters.length];
                    for (int i = 0; i < masters.length; i++) arrayCategory[i] = masters[i];
                    showFirstCategoryItems();
                } else {
                    Toast.makeText(getActivity(), "No internet Connection", Toast.LENGTH_SHORT).show();
                    removeFragment();
                }

                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Compares the number between index 2 and the next underscore. For example, "ab12_7" against
     * "ab13_9" gives 12 and 13; 12 is lower, so the result is true. Any parse or substring failure
     * also returns true, so refreshing is the default.
     */
    private boolean isCategoryChanged(String currentdbVersion, String serverDbVersion) {
        boolean isChanged = true;
        try {
            int currentCatVersion = Integer.parseInt(currentdbVersion
                    .substring(2, currentdbVersion.indexOf("_", 2)));
            int serverCatVersion = Integer
                    .parseInt(serverDbVersion.substring(2, serverDbVersion.indexOf("_", 2)));
            if (currentCatVersion >= serverCatVersion) isChanged = false;
        } catch (Exception ignored) {
        }
        return isChanged;
    }


    /**
     * Compares the numbers after the last underscore. For "ab12_7" against "ab13_9" that is 7 and
     * 9; 9 is greater than 7, so the result is true. Equal or lower server counts give false, and
     * a parse failure gives true.
     */
    private boolean isAdsChanged(String currentdbVersion, String serverDbVersion) {
        boolean isChanged = true;
        try {
            int currentAdsCount = Integer.parseInt(currentdbVersion
                    .substring(currentdbVersion.lastIndexOf("_") + 1));
            int serverAdsCount = Integer
                    .parseInt(serverDbVersion.substring(serverDbVersion.lastIndexOf("_") + 1));
            if (serverAdsCount <= currentAdsCount) isChanged = false;
        } catch (Exception ignored) {
        }
        return isChanged;
    }


    /**
     * Shows the category icons, then the first category's items. Items come from the database when
     * any are stored; otherwise they are requested from the server through callbackStickers.
     */
    private void showFirstCategoryItems() {
        if (arrayCategory != null && arrayCategory.length > 0) {
            MasterCategory tempCat = arrayCategory[0];
            if (arrayCategory != null && arrayCategory.length > 0) {
                setUpCategoryIconsRecyclerView(arrayCategory);
            }
            StickerItem items[] = dataSource.getImagesByCatId(tempCat.getCat_Id(), DbDataSource.KIND_STICKER_ITEM);
            if (items != null && items.length > 0) {
                stickerItems = items;
                HairStickerAdapter stickerAdapter = new HairStickerAdapter(items, mContext);
                hairListView.setVisibility(View.VISIBLE);
                hairListView.setAdapter(stickerAdapter);
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            } else {
                callMainSticker = apiInterface.getStickerMain(tempCat.getCat_Id());
                callMainSticker.enqueue(callbackStickers);
            }
        }
    }

    /**
     * The adapter reports icon taps to catagoryIconClicked.
     */
    private void setUpCategoryIconsRecyclerView(MasterCategory[] categories) {
        BallCatagoryIconsAdapter mAdapter = new BallCatagoryIconsAdapter(categories, mContext);
        mAdapter.setOnClickListner(this);
        hairCatTexts.setAdapter(mAdapter);

    }

    /**
     * Example with a category whose count is 20. Online with 12 stored items, the server is asked
     * for the full set. Offline with 12, the stored 12 are shown. With a null result, the first
     * two branches are skipped and the server is asked even when offline. Online with 20 stored,
     * the stored items are shown.
     */
    private void showStickerOnCategoryClicked(int catId, int position) {
        StickerItem items[] = dataSource.getImagesByCatId(catId, DbDataSource.KIND_STICKER_ITEM);
        int itemCount = arrayCategory[position].getCount();
        if (com.renmemex.stickerlib.app_util.AppUtils.isNetworkAvailable(mContext)
                && items != null && items.length != itemCount) {
            callMainSticker = apiInterface.getStickerMain(catId);
            callMainSticker.enqueue(callbackStickers);
        } else if (items != null && items.length > 0) {
            stickerItems = items;
            HairStickerAdapter stickerAdapter = new HairStickerAdapter(items, mContext);
            hairListView.setVisibility(View.VISIBLE);
            hairListView.setAdapter(stickerAdapter);
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } else {
            callMainSticker = apiInterface.getStickerMain(catId);
            callMainSticker.enqueue(callbackStickers);
        }
    }

    @Override
    public void catagoryIconClicked(int catPostion) {
        try {
            // The reward and interstitial callbacks use it to unlock and load the category that
            // was tapped.
            currentCatPosition = catPostion;
            if (catPostion >= ALLOWED_CATEGORIES_COUNT) {
                boolean isUnlocked = dataSource
                        .isCategoryLockStatusUnlocked(arrayCategory[currentCatPosition].getCat_Id());
                if (!isUnlocked) showAccessDialog();
                else loadCategoryData(currentCatPosition);
            } else loadCategoryData(currentCatPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The positive button tries a rewarded video first, then an interstitial, else shows a toast.
     * The unlock itself happens in onRewarded or in the interstitial's onAdClosed.
     */
    private void showAccessDialog() {
        new MaterialDialog.Builder(getActivity())
                .backgroundColor(ContextCompat.getColor(getActivity(),R.color.textColorPrimary))
                .title(R.string.unlock_title)
                .titleColor(ContextCompat.getColor(getActivity(), R.color.textColor))
                .content(R.string.watch_this_video_to_unlock)
                .contentColor(ContextCompat.getColor(getActivity(), R.color.textColor))
                .positiveText(R.string.proceed)
                .positiveColor(ContextCompat.getColor(getActivity(), R.color.activeColor))
                .negativeText(R.string.cancel)
                .negativeColor(ContextCompat.getColor(getActivity(), R.color.activeColor))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            boolean isNetConnected = com.renmemex.stickerlib.app_util.AppUtils
                                    .isNetworkAvailable(getActivity());
                            if (isNetConnected) {
                                // When the video is shown, this dialog is not dismissed here.
                                if (mRewardedVideoAd.isLoaded()) {
                                    mRewardedVideoAd.show();
                                } else if (interstitialAd != null && interstitialAd.isLoaded()) {
                                    dialog.dismiss();
                                    displayFullscreenAd();
                                } else {
                                    Toast.makeText(getActivity(), "No video to watch, try after sometime.", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            } else {
                                Toast.makeText(getActivity(), "Check your internet connection", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();

                    }
                })
                .show();

    }

    /**
     * Shows the interstitial only if one has finished loading.
     */
    private void displayFullscreenAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) interstitialAd.show();
    }

    /**
     * A position of -1 is ignored. Otherwise the blocking dialog is shown again before the
     * category's items are loaded, and the list callbacks dismiss it.
     */
    private void loadCategoryData(int position) {
        if (position != -1) {
            try {
                if (dialog != null) dialog.show();
                showStickerOnCategoryClicked(arrayCategory[position].getCat_Id(), position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * A closed video cannot be shown again, so the next one is requested at once.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        dataSource.unLockCategory(arrayCategory[currentCatPosition].getCat_Id(), "");
        loadCategoryData(currentCatPosition);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
