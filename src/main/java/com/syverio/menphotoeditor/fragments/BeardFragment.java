/*
 * Lets the user place one downloadable beard sticker over a photo given by path, set its opacity,
 * and save the combined image. Category lists come from a master request, which falls back to the
 * local database when it fails. Each category's stickers come from the database or the network.
 * Categories from a set index upward must be unlocked by watching a rewarded or interstitial ad.
 * arrayCategory, stickerItems and currentCatPosition are shared between these callbacks and the
 * touch handlers. The blocking download dialog opens on start and on each category load, and is
 * dismissed by whichever path finishes the load.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.syverio.menphotoeditor.adapters.BeardStickerAdapter;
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

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Acts as its own listener for clicks, the compare button's touches, the opacity seekbar, category
 * icon taps and rewarded video events. The result, or a cancel, reaches the host only through the
 * listener set with setOnEfectClickListner.
 */
public class BeardFragment extends FileFragment implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, BallCatagoryIconsAdapter.CatagoryIconsClickListner,
        RewardedVideoAdListener {

    public static final int LAYOUT_ID = R.layout.fragment_beard;

    /**
     * Required argument; without it the fragment removes itself at once. It is also the result
     * path when the sticker view is gone at save time.
     */
    private String srcPath;
    /**
     * The photo as drawn, decoded once. Its width and height fix the size of the saved output, and
     * it is recycled after the save finishes.
     */
    private Bitmap srcBitmap;

    private Context mContext;

    @BindView(R.id.img_beard_clear)
    ImageView mBeardClear;
    @BindView(R.id.img_beard_done)
    ImageView mBeardDone;

    @BindView(R.id.beard_frameImageview)
    ImageViewTouch mImageView;

    @BindView(R.id.beard_sticker_view)
    StickerView stickerView;
    @BindView(R.id.beardContainer)
    RelativeLayout stickerContainer;
    @BindView(R.id.beard_intensity_seekbar)
    AppCompatSeekBar stickerOpacitySeekbar;
    @BindView(R.id.compare_beard)
    ImageView comparebeard;
    @BindView(R.id.beard_adjustLayout)
    RelativeLayout adjustLayout;

    @BindView(R.id.beard_title_text)
    TextView titleText;

    @BindView(R.id.beard_img_clear)
    ImageView clearFragment;

    @BindView(R.id.beard_recycler_view)
    RecyclerView beardListView;

    @BindView(R.id.close_sticker_view)
    RelativeLayout closeStcker;
    /**
     * Last opacity picked on the seekbar, starting fully opaque at 255. A sticker swapped in from
     * the list is given this value, so it keeps the chosen opacity.
     */
    private int alphaProgress = 255;

    /**
     * May stay null; every call through it is null-checked.
     */
    private EffectsClickListner listner;
    private InterstitialAd interstitialAd;

    @BindView(R.id.beard_category_recycler_view)
    RecyclerView beardCatTexts;

    private KProgressHUD progressHUD;
    /**
     * Items behind the sticker list now on screen. The list's click handler indexes it by adapter
     * position, so it must be replaced whenever the adapter is.
     */
    private StickerItem[] stickerItems;

    private DbDataSource dataSource;
    /**
     * Categories shown as icons, from the server or the database. Icon positions index straight
     * into it.
     */
    private MasterCategory arrayCategory[];
    private Call<StickerMain> callMainSticker;
    private ApiInterface apiInterface;
    /**
     * Category tapped last. The ad callbacks read it later to decide which category to unlock.
     */
    private int currentCatPosition;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Non-cancelable "Downloading..." dialog, created and shown in onCreateView.
     */
    private SpotsDialog dialog;
    private AdRequest adRequest;

    /**
     * Fills the sticker list from a per-category network response and hands the full response to a
     * service that stores it. A later visit can then read the category from the database.
     */
    private Callback<StickerMain> callbackStickers = new Callback<StickerMain>() {
        @Override
        public void onResponse(Call<StickerMain> call, Response<StickerMain> response) {
            if (response == null)
                return;
            try {
                StickerMain stickerMain = response.body();
                // An error status has no body and is handled as a failed request.
                if (stickerMain == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Replaced before the adapter is set so clicks resolve against the same array the
                // list shows.
                stickerItems = stickerMain.getItems();
                BeardStickerAdapter mAdapter = new BeardStickerAdapter(stickerMain.getItems(), getActivity());
                beardListView.setVisibility(View.VISIBLE);
                beardListView.setAdapter(mAdapter);
                // Store the items in DB
                Intent intent = new Intent(getActivity(), StoreStickersService.class);
                intent.putExtra("sticker_main", stickerMain);
                getActivity().startService(intent);

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<StickerMain> call, Throwable t) {
            // The list is hidden rather than cleared, so the old adapter stays attached but cannot
            // be tapped.
            beardListView.setVisibility(View.INVISIBLE);
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    };
    /**
     * Takes the server's category list, shows it, then compares the server version string with the
     * stored one to choose which local tables to refresh.
     */
    private Callback<MasterJson> callBackMaster = new Callback<MasterJson>() {
        @Override
        public void onResponse(Call<MasterJson> call, Response<MasterJson> response) {
            try {
                MasterJson catagoryJSON = response.body();
                // An error status (no body) or a body without categories is handled as a failed
                // request.
                if (catagoryJSON == null || catagoryJSON.getCategories() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                MasterCategory tempCategoryArr[] = catagoryJSON.getCategories();
                int catCount = tempCategoryArr.length;

                // The server array is copied into a fresh array.
                arrayCategory = new MasterCategory[catCount];
                for (int i = 0; i < catCount; i++) {
                    arrayCategory[i] = tempCategoryArr[i];
                }
                // An empty category list leaves nothing to show, so the fragment closes and the
                // dialog is dismissed.
                if (arrayCategory == null || arrayCategory.length == 0) {
                    removeFragment();
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    return;
                }
                // The UI is filled first and the database sync runs after, so the sticker list
                // does not wait on the table rewrites.
                showFirstCategoryItems();
                String versionTemp = dataSource.getVersionNameFromInfo();
                String currentVersion = catagoryJSON.getVersion();
                // A null stored version means nothing was saved yet, so the whole response is
                // stored without any version comparison.
                if (versionTemp != null) {
                    if (!versionTemp.contentEquals(currentVersion)) {
                        // Example: stored "v_5_7" and server "v_6_7" give ads unchanged (7 is not
                        // above 7) and categories changed (5 is below 6). Only the category tables
                        // are rebuilt.
                        if (isAdsChanged(versionTemp, currentVersion)) {
                            dataSource.updateAdsTable(catagoryJSON.getAds());
                        }
                        if (isCategoryChanged(versionTemp, currentVersion)) {
                            // The new category data is stored only if the old images and category
                            // tables were deleted.
                            if (dataSource.deleteImagesAndCategoryTable()) {
                                new StoreMasterJSONAsynTask(getActivity()).execute(response.body());
                                Intent intent = new Intent(getActivity(), StoreIconBannerService.class);
                                intent.putExtra("listCategory", catagoryJSON);
                                getActivity().startService(intent);
                            }
                        }
                        // Recording the server version makes the next run with the same string
                        // skip all of this.
                        dataSource.updateInfoTable(catagoryJSON.getCategory_count(), catagoryJSON.getType(), currentVersion);
                    }
                } else {
                    new StoreMasterJSONAsynTask(getActivity()).execute(response.body());
                    Intent intent = new Intent(getActivity(), StoreIconBannerService.class);
                    intent.putExtra("listCategory", catagoryJSON);
                    getActivity().startService(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<MasterJson> call, Throwable t) {
            try {
                MasterCategory dbArrayCategory[] = dataSource.getAllCategories();
                if (dbArrayCategory == null || dbArrayCategory.length == 0) {
                    Toast.makeText(getActivity(), "No internet Connection", Toast.LENGTH_SHORT).show();
                    removeFragment();
                } else {
                    arrayCategory = new MasterCategory[dbArrayCategory.length];
                    for (int i = 0; i < dbArrayCategory.length; i++) {
                        arrayCategory[i] = dbArrayCategory[i];
                    }
                    showFirstCategoryItems();
                }
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The dialog is non-cancelable and shown at once. It stays up until a category load or a
     * failure path dismisses it.
     */
    private void initProgressBar() {
        // Creating SpotsDialog
        dialog = new SpotsDialog(mContext, "Downloading...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reads the number between index 2 and the first "_" at or after index 2. For "v_5_7" that is
     * substring(2, 3), which gives 5. Only a strictly larger new number counts as a change. A
     * string with no such "_" makes substring throw and so counts as changed.
     */
    private boolean isCategoryChanged(String oldOne, String newOne) {
        try {
            int oldNumber = Integer.parseInt(oldOne.substring(2, oldOne.indexOf("_", 2)));
            int newNumber = Integer.parseInt(newOne.substring(2, newOne.indexOf("_", 2)));
            if (oldNumber >= newNumber)
                return false;
        } catch (Exception ex) {
            // unparsable versions count as changed
        }
        return true;
    }

    /**
     * Reads the number after the last "_"; for "v_5_7" that is 7. Only a strictly larger new
     * number counts as a change, and a suffix that fails to parse counts as changed.
     */
    private boolean isAdsChanged(String oldOne, String newOne) {
        try {
            int oldNumber = Integer.parseInt(oldOne.substring(oldOne.lastIndexOf("_") + 1));
            int newNumber = Integer.parseInt(newOne.substring(newOne.lastIndexOf("_") + 1));
            if (newNumber <= oldNumber)
                return false;
        } catch (Exception ex) {
            // unparsable versions count as changed
        }
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Setup order matters: views are bound first, the path is checked before any ads or
        // bitmaps are made, and the sticker view is configured before the image sizes it. Retrofit
        // delivers its callbacks on the main thread after this method returns, so dataSource is
        // set before they read it.
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);

        mContext = getActivity();
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        srcPath = getArguments().getString("srcPath");
        if (srcPath == null) {
            removeFragment();
            return view;
        }
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(AppUtils.INTERSTITIAL_VIDEO_AD_ID);
        interstitialAd.setAdListener(new AdListener() {
            // Closing the interstitial counts as having watched it. The ad is reloaded for the
            // next time, and the tapped category is unlocked and loaded.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                requestNewAd();
                dataSource.unLockCategory(arrayCategory[currentCatPosition].getCat_Id(), "");
                loadCategoryData(currentCatPosition);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                requestNewAd();
            }
        });
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        MobileAds.initialize(getActivity(), AppUtils.APP_ID);

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        String type = getArguments().getString("bodyType");
        titleText.setText(type);

        try {
            // getScaledBitamp and width come from FileFragment. A failed decode leaves srcBitmap
            // null, and the fragment closes just below.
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
            // Sizes the sticker view to the image's on-screen bounds by mapping its intrinsic
            // rectangle through the current image matrix. For example, a 1000x800 image shown at
            // scale 0.5 gives a 500x400 sticker view. The listener stays registered, so this
            // repeats on every layout pass.
            mImageView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                RectF viewDrawableRect = new RectF();
                viewDrawableRect.right = mImageView.getDrawable().getIntrinsicWidth();
                viewDrawableRect.bottom = mImageView.getDrawable().getIntrinsicHeight();
                mImageView.getImageMatrix().mapRect(viewDrawableRect);
                stickerView.getLayoutParams().height = (int) viewDrawableRect.height();
                stickerView.getLayoutParams().width = (int) viewDrawableRect.width();
            });
        } else {
            removeFragment();
            return view;
        }

        // Returning true consumes every touch on the photo, so the image view's own touch handling
        // never sees it. A tap there only hides the sticker controls.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                stickerView.enableAll(false);
                stickerView.invalidate();
                return true;
            }
        });
        comparebeard.setOnTouchListener(this);
        stickerContainer.setOnClickListener(this);
        initProgressBar();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        beardListView.setLayoutManager(layoutManager);
        // Looks up the tapped item's full image in the database by its URL. With no current
        // sticker, the view is cleared and a new sticker is added. Otherwise the current sticker's
        // drawable is swapped, which keeps its position and applies alphaProgress. If no bytes are
        // cached, nothing changes, but the adjust panel is still shown.
        beardListView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), (view1, position) -> {
            StickerItem mBeardItem = stickerItems[position];
            String actualUrl = mBeardItem.getActualitem_url();
            byte[] imageByte = dataSource.getImageByUrl(actualUrl);
            if (imageByte != null)
                if (stickerView.getCurrentSticker() == null || !(stickerView.getCurrentSticker() instanceof Sticker)) {
                    stickerView.removeAllStickers();
                    stickerView.addSticker(new BitmapStickerIcon(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length)), 17));
                } else {
                    adjustLayout.setVisibility(View.VISIBLE);
                    stickerView.getCurrentSticker().setDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length)));
                    stickerView.getCurrentSticker().setAlpha(alphaProgress);
                    stickerView.replace(stickerView.getCurrentSticker());
                    stickerView.invalidate();
                }
            adjustLayout.setVisibility(View.VISIBLE);
        }));

        LinearLayoutManager mCatLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        beardCatTexts.setLayoutManager(mCatLayoutManager);
        beardCatTexts.setItemAnimator(new DefaultItemAnimator());

        // The master request goes out here, and callBackMaster drives everything that follows.
        apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.getBeardMasterJson().enqueue(callBackMaster);

        // Opened here and closed in onDestroyView. The database calls in the callbacks and click
        // handlers rely on it being open.
        dataSource = new DbDataSource(getActivity());
        dataSource.openDatabase();

        stickerOpacitySeekbar.setOnSeekBarChangeListener(this);
        enableOnClickListner();
        return view;
    }

    /**
     * Loads the next interstitial, after one closes or fails to load.
     */
    private void requestNewAd() {
        if (interstitialAd != null)
            interstitialAd.loadAd(adRequest);
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(AppUtils.REWARD_VIDEO_AD_ID,
                new AdRequest.Builder().build());
    }

    private void enableOnClickListner() {
        mBeardClear.setOnClickListener(this);
        mBeardDone.setOnClickListener(this);
        clearFragment.setOnClickListener(this);
    }

    /**
     * Sticker controls are turned on only while a sticker is clicked and turned off when a drag or
     * zoom ends. This keeps the picture unobstructed between edits.
     */
    private void initStickerView() {

        stickerView.setBackgroundColor(Color.TRANSPARENT);
        stickerView.setLocked(false);
        stickerView.controlBorders(true, true);
        stickerView.setConstrained(true);

        stickerView.setOnStickerOperationListener(new StickerView.OnStickerOperationListener() {
            @Override
            public void onStickerAdded(@NonNull Sticker sticker) {
            }

            @Override
            public void onStickerClicked(@NonNull Sticker sticker) {
                stickerView.enableAll(true);
                stickerView.invalidate();
            }

            @Override
            public void onStickerDeleted(@NonNull Sticker sticker) {
            }

            @Override
            public void onStickerDragFinished(@NonNull Sticker sticker) {
                stickerView.enableAll(false);
                stickerView.invalidate();
            }

            @Override
            public void onStickerZoomFinished(@NonNull Sticker sticker) {
                stickerView.enableAll(false);
                stickerView.invalidate();
            }

            @Override
            public void onStickerFlipped(@NonNull Sticker sticker) {
            }

            @Override
            public void onStickerDoubleTapped(@NonNull Sticker sticker) {
            }
        });
    }

    /**
     * Tells the host the effect was cancelled, then removes this fragment. commit throws once the
     * activity state is saved, so the same removal is retried allowing state loss.
     */
    private void removeFragment() {
        if (listner != null)
            listner.onEffectCancel();
        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The root view takes focus so its key listener receives the back key. Only ACTION_UP is
        // acted on, so one press cancels once, the same way removeFragment does.
        View rootLayout = getView();
        if (rootLayout != null) {
            rootLayout.setFocusableInTouchMode(true);
            rootLayout.requestFocus();
            rootLayout.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (listner != null)
                        listner.onEffectCancel();
                    try {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(BeardFragment.this).commit();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        getActivity().getSupportFragmentManager().beginTransaction().remove(BeardFragment.this).commitAllowingStateLoss();
                    }
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dataSource != null)
            dataSource.closeDatabase();
    }

    @Override
    public void onClick(View view) {
        // Controls are turned off before any action, so the layer captured for saving is drawn
        // without them.
        stickerView.enableAll(false);
        stickerView.invalidate();
        switch (view.getId()) {
            case R.id.img_beard_done:
                // Disabled so a second tap cannot start another save. SaveTask's onPostExecute
                // re-enables it.
                mBeardDone.setEnabled(false);
                setResult();
                break;
            case R.id.img_beard_clear:
                removeFragment();
                break;
            case R.id.close_sticker_view:
                if (stickerView.getCurrentSticker() != null && stickerView.getCurrentSticker() instanceof Sticker) {
                    stickerView.remove(stickerView.getCurrentSticker());
                }
                break;
        }
    }

    /**
     * Runs the save on SaveTask. If the task cannot start, the fragment closes instead.
     */
    private void setResult() {
        try {
            new SaveTask(stickerView).execute();
        } catch (Exception e) {
            e.printStackTrace();
            removeFragment();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: progress 100 stores 100 for stickers swapped in from the list, the same the
        // current sticker gets directly.
        alphaProgress = progress;
        if (stickerView.getCurrentSticker() != null && stickerView.getCurrentSticker() instanceof Sticker) {
            stickerView.getCurrentSticker().setAlpha(progress);
            stickerView.replace(stickerView.getCurrentSticker());
            stickerView.invalidate();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void catagoryIconClicked(int position) {
        try {
            currentCatPosition = position;
            if (currentCatPosition >= AppUtils.ALLOWED_CATEGORIES) {
                if (!dataSource.isCategoryLockStatusUnlocked(arrayCategory[currentCatPosition].getCat_Id()))
                    showAccessDialog();
                else
                    loadCategoryData(currentCatPosition);
            } else {
                loadCategoryData(currentCatPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAccessDialog() {
        // Asks whether to watch an ad to unlock the category at currentCatPosition. Cancel only
        // dismisses, and the category stays locked.
        new MaterialDialog.Builder(getActivity())
                .backgroundColor(ContextCompat.getColor(getActivity(), R.color.textColorPrimary))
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
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            // Prefers the rewarded video; the interstitial is the fallback. Either
                            // path unlocks currentCatPosition, the rewarded one in onRewarded and
                            // the interstitial one when it is closed.
                            if (com.renmemex.stickerlib.app_util.AppUtils.isNetworkAvailable(getActivity())) {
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
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows the interstitial only if one has finished loading. Its close callback does the unlock.
     */
    private void displayFullscreenAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * -1 means no category, so nothing happens. Otherwise the download dialog is shown again, and
     * the sticker load that follows dismisses it.
     */
    private void loadCategoryData(int position) {
        if (position == -1)
            return;
        try {
            if (dialog != null)
                dialog.show();
            showStickerOnCategoryClicked(arrayCategory[position].getCat_Id(), position);
        } catch (Exception e) {
            e.printStackTrace();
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
     * Loads a new rewarded video once one is closed, so the next unlock has one ready.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    /**
     * currentCatPosition was set in catagoryIconClicked before the dialog opened, so the unlock
     * goes to the category that was tapped.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        dataSource.unLockCategory(arrayCategory[currentCatPosition].getCat_Id(), "");
        loadCategoryData(currentCatPosition);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    /**
     * A failed load is retried right away with a new request.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * Saves in three steps. onPreExecute captures the sticker layer on the UI thread,
     * doInBackground composites and writes it, and onPostExecute reports the path or closes the
     * fragment.
     */
    private class SaveTask extends AsyncTask<Void, Void, String> {

        /**
         * Weakly held, so the task does not keep the view alive. A cleared reference makes the
         * save return srcPath unchanged.
         */
        private final WeakReference<StickerView> reference;
        /**
         * Sticker layer already scaled to srcBitmap's size. overlay recycles it after use.
         */
        private Bitmap layer;

        public SaveTask(StickerView stickerView) {
            reference = new WeakReference<>(stickerView);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The sticker layer is drawn here, on the UI thread; the background only saves it.
            if (srcBitmap != null && reference.get() != null)
                layer = getBitmap(reference.get());
            showLoading();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when srcBitmap is null or saving throws, and onPostExecute then closes
            // the fragment with a cancel.
            String path = null;
            try {
                if (srcBitmap != null) {
                    StickerView stickerView = reference.get();
                    if (stickerView != null) {
                        path = saveImageToSdcard(getActivity(), AppUtils.BEARD, 100, overlay(srcBitmap, layer));
                    } else
                        path = srcPath;
                }
            } catch (Exception e) {
                e.printStackTrace();
                path = null;
            }
            return path;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            hideLoading();
            mBeardDone.setEnabled(true);
            if (path != null)
                setResult(path);
            else
                removeFragment();
            // Recycled only after the result is handed off. Nothing in this fragment draws
            // srcBitmap after that.
            recycleBitmap(srcBitmap);
        }
    }

    /**
     * Renders the view into its drawing cache and scales it to srcBitmap's size so its pixels line
     * up with the photo. For example, a 500x400 sticker view over a 1000x800 photo is scaled by 2.
     * The aspect ratio matches because the sticker view was sized to the photo's displayed bounds.
     */
    private Bitmap getBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        Bitmap b = Bitmap.createScaledBitmap(v.getDrawingCache(), srcBitmap.getWidth(), srcBitmap.getHeight(), false);
        v.destroyDrawingCache();
        return b;
    }

    /**
     * Draws bmp1 then bmp2 at the origin with no transform, so bmp2 must already be bmp1's size.
     * The result is copied to a mutable ARGB_8888 bitmap, and both bmp2 and the intermediate are
     * recycled. Callers must not use bmp2 afterwards.
     */
    private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        Bitmap result = bmOverlay.copy(Bitmap.Config.ARGB_8888, true);
        recycleBitmap(bmp2);
        recycleBitmap(bmOverlay);
        return result;
    }

    private void showLoading() {
        progressHUD.setCancellable(false);
        progressHUD.setLabel("Please wait...");
        progressHUD.setDetailsLabel("");
        progressHUD.show();
    }

    private void hideLoading() {
        progressHUD.dismiss();
    }

    /**
     * Hands the saved path to the host, then removes the fragment the same way removeFragment
     * does.
     */
    private void setResult(String path) {
        if (listner != null)
            listner.onEffectApplied(path);

        try {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stickerView.setVisibility(View.INVISIBLE);
                break;

            case MotionEvent.ACTION_UP:
                stickerView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Host callbacks. onEffectApplied receives a saved file path, and onEffectCancel fires on
     * back, clear, and every failure path that closes the fragment.
     */
    public interface EffectsClickListner {
        void onEffectApplied(String path);

        void onEffectCancel();
    }

    public void setOnEfectClickListner(EffectsClickListner listner) {
        this.listner = listner;
    }

    /**
     * Shows the category icons, then the first category's stickers. It reads them from the
     * database when any are cached and otherwise requests them from the server. currentCatPosition
     * is not changed here.
     */
    private void showFirstCategoryItems() {
        try {
            if (arrayCategory != null && arrayCategory.length > 0) {
                // show first category items
                MasterCategory firstCategory = arrayCategory[0];
                int categoryId = firstCategory.getCat_Id();

                if (arrayCategory != null && arrayCategory.length > 0) {
                    setUpCategoryIconsRecyclerView(arrayCategory);
                }
                StickerItem stickerItems[] = dataSource.getImagesByCatId(categoryId, DbDataSource.KIND_STICKER_ITEM);
                if (stickerItems != null && stickerItems.length > 0) {
                    this.stickerItems = stickerItems;
                    HairStickerAdapter mAdapter = new HairStickerAdapter(stickerItems, getActivity());
                    beardListView.setVisibility(View.VISIBLE);
                    beardListView.setAdapter(mAdapter);
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                } else {
                    callMainSticker = apiInterface.getStickerMain(categoryId);
                    callMainSticker.enqueue(callbackStickers);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers this fragment for icon taps, which arrive in catagoryIconClicked with the icon's
     * position.
     */
    private void setUpCategoryIconsRecyclerView(MasterCategory[] iconCategories) {
        if (iconCategories != null && iconCategories.length > 0) {
            BallCatagoryIconsAdapter mCategoryIconsAdapter = new BallCatagoryIconsAdapter(iconCategories, getActivity());
            mCategoryIconsAdapter.setOnClickListner(this);
            beardCatTexts.setAdapter(mCategoryIconsAdapter);
        }
    }

    /**
     * Picks where a category's stickers come from. Online with a cached count that differs from
     * the category's count, they are fetched again. Otherwise a non-empty cache is shown, and an
     * empty cache falls back to fetching. Example: count 20 with 15 cached fetches when online and
     * shows the 15 when offline. With nothing cached, a null result skips the first branch and
     * fetches in the last one.
     */
    private void showStickerOnCategoryClicked(int catId, int itemCatPosition) {
        try {
            StickerItem stickerItems[] = dataSource.getImagesByCatId(catId, DbDataSource.KIND_STICKER_ITEM);
            int count = arrayCategory[itemCatPosition].getCount();
            if (com.renmemex.stickerlib.app_util.AppUtils.isNetworkAvailable(getActivity())
                    && (stickerItems != null && stickerItems.length != count)) {
                callMainSticker = apiInterface.getStickerMain(catId);
                callMainSticker.enqueue(callbackStickers);
            } else if (stickerItems != null && stickerItems.length > 0) {
                this.stickerItems = stickerItems;
                HairStickerAdapter mAdapter = new HairStickerAdapter(stickerItems, getActivity());
                beardListView.setVisibility(View.VISIBLE);
                beardListView.setAdapter(mAdapter);
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            } else {
                callMainSticker = apiInterface.getStickerMain(catId);
                callMainSticker.enqueue(callbackStickers);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
