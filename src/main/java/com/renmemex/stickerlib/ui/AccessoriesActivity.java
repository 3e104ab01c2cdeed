/*
 * Lets the user pick a sticker from a server-backed catalogue and returns it to the caller as the
 * path of a PNG file. onCreate reads the "category" extra and requests the matching category list
 * through Retrofit. callBackMaster then shows that list and refreshes the local database when the
 * stored version string differs, or falls back to the categories already stored if the request
 * fails. Picking a category icon loads its stickers from the database or the server. Tapping a
 * sticker opens an overlay whose eight-second countdown, driven by handler and the static
 * DELAY_TIME, reveals an apply button that writes the cached image to a file and finishes. The
 * billing listeners share currentCatId and unlock that category in the database once a purchase is
 * found.
 */
package com.renmemex.stickerlib.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.renmemex.stickerlib.AdmobAds;
import com.renmemex.stickerlib.R;
import com.renmemex.stickerlib.adapter.CatagoryIconsAdapter;
import com.renmemex.stickerlib.adapter.ServerDataAdapter;
import com.renmemex.stickerlib.api.ApiClient;
import com.renmemex.stickerlib.api.ApiInterface;
import com.renmemex.stickerlib.app_util.AppUtils;
import com.renmemex.stickerlib.db.DbDataSource;
import com.renmemex.stickerlib.inapp_util.IabHelper;
import com.renmemex.stickerlib.inapp_util.IabResult;
import com.renmemex.stickerlib.inapp_util.Inventory;
import com.renmemex.stickerlib.inapp_util.Purchase;
import com.renmemex.stickerlib.model.MasterCategory;
import com.renmemex.stickerlib.model.MasterJson;
import com.renmemex.stickerlib.model.StickerItem;
import com.renmemex.stickerlib.model.StickerMain;
import com.renmemex.stickerlib.syncdb.StoreIconBannerService;
import com.renmemex.stickerlib.syncdb.StoreMasterJSONAsynTask;
import com.renmemex.stickerlib.syncdb.StoreStickersService;
import com.renmemex.stickerlib.utils.AutofitRecyclerView;
import com.renmemex.stickerlib.utils.RecyclerItemClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * The activity is itself the listener for category icon taps, rewarded video events and the
 * overlay and close buttons, so all of these read and change the same fields.
 */
public class AccessoriesActivity extends Activity implements
        CatagoryIconsAdapter.CatagoryIconsClickListner, RewardedVideoAdListener,
        View.OnClickListener {

    private ImageView closeStickers;
    private TextView stickerType;
    private Context mContext;

    private TextView tvHint;


    private ProgressDialog progressDialog;

    private DbDataSource dataSource;
    private String APP_ID;
    private String ADD_UNIT_ID;


    private RecyclerView recyclerViewIcons;


    private static final String TAG = "InAppBilling";
    private IabHelper mHelper;


    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            result.isSuccess();
        }
    };
    private ApiInterface apiInterface;
    /**
     * The array the sticker grid adapter was built from. onItemClick indexes it by adapter
     * position, so it must always be replaced together with the adapter.
     */
    private StickerItem[] stickersList;
    private AutofitRecyclerView gridView;
    private int height;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Holds the categories from the server or, after a failed request, copied from the database.
     * catagoryIconClicked indexes it by icon position, so it must match the icon adapter.
     */
    private MasterCategory[] arrayCategory;
    /**
     * Runs when a purchase flow ends. After a success for the subscription product it consumes the
     * purchase and then queries inventory, and the inventory listener performs the unlock.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                return;
            } else if (info.getSku().equals("com.alnoza.lovestickers")) {
                try {
                    mHelper.consumeAsync(info, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }

                querySubScription();
            }
        }
    };
    /**
     * The category that the billing and reward callbacks unlock. catagoryIconClicked replaces it
     * with the id of the tapped category.
     */
    private int currentCatId=5;

    /**
     * queryInventoryAsync throws while another async billing operation is still running. The
     * exception is only printed, so in that case no inventory check happens.
     */
    public void querySubScription() {

        try {
            mHelper.queryInventoryAsync(mReceivedInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }



    /**
     * A failed query changes nothing. A successful one unlocks currentCatId in the database when
     * the inventory holds the subscription purchase.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (!result.isFailure()) {

                Purchase purchase = inventory.getPurchase("com.alnoza.lovestickers");

               Log.d("querySub hasPurchase",inventory.hasPurchase("com.alnoza.lovestickers")+"");
                Log.d("querySubscription pur",purchase+"");
                if (purchase != null
                        && verifyDeveloperPayload(purchase)) {
                    dataSource.unLockCategory(currentCatId,"");
                }
            }

        }
    };
    private ImageView imgNativeAdClose;
    private TextView txtNativeAdDone;
    private TextView txtStickerApply;
    /**
     * Seconds elapsed in the overlay countdown. Because it is static it outlives a single
     * instance, which is why onDestroy and both overlay-closing paths set it back to 0.
     */
    private static int DELAY_TIME = 0;
    private Call<StickerMain> callMainSticker;
    /**
     * Built while the activity is constructed on the main thread, so runnable, and with it
     * updateProgress, always runs on the UI thread where views may be changed.
     */
    private Handler handler = new Handler();

    /**
     * Remembers the tapped sticker for the apply button and shows the overlay with apply hidden.
     * It schedules the first countdown tick one second later. Item taps are refused while the
     * overlay is up, so only one tick chain runs at a time.
     */
    private void displayNativeAd(StickerItem selectedSticker) {
        this.selectedSticker = selectedSticker;
        txtNativeAdDone.setText("Downloading");
        nativeAdRootLayout.setVisibility(View.VISIBLE);
        txtStickerApply.setVisibility(View.INVISIBLE);
        handler.postDelayed(runnable, 1000);


    }

    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Each tick adds one second and moves the bar by 10. Example: ticks 1 to 7 show 10 through 70
     * and each posts the next tick. On tick 8 the counter and bar return to 0, apply appears, the
     * label reads Done and nothing is re-posted, so the countdown stops after about eight seconds.
     */
    private void updateProgress() {
        DELAY_TIME++;
        txtNativeAdDone.setText("Downloading");
        txtNativeAdDone.setVisibility(View.VISIBLE);
        txtStickerApply.setVisibility(View.INVISIBLE);
        nativeAdLoadingProgressBar.setProgress(DELAY_TIME * 10);
        if (DELAY_TIME == 8) {
            DELAY_TIME = 0;
            nativeAdLoadingProgressBar.setProgress(0);
            txtStickerApply.setVisibility(View.VISIBLE);
            txtNativeAdDone.setText("Done");
            txtNativeAdDone.setVisibility(View.VISIBLE);
            handler.removeCallbacks(runnable);


        } else {
            handler.postDelayed(runnable, 1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initUi must run before any callback touches views, and
        // initProgressBar before progressDialog.show(). dataSource is opened after the request is
        // enqueued, but Retrofit delivers its callbacks on the main thread only after onCreate
        // returns, so they find the database open.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_accessories);
        mContext = this;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;


        initUi();
        initProgressBar();

        setUpInAppBilling();

        apiInterface = ApiClient.getClient().create(ApiInterface.class);

        progressDialog.show();
        Intent intent = getIntent();
        String category = null;
        Call<MasterJson> call = null;

        if (intent != null) {
            category = getIntent().getStringExtra("category");

            APP_ID = getIntent().getStringExtra("APP_ID");
            ADD_UNIT_ID = getIntent().getStringExtra("ADD_UNIT_ID");
        }
        stickerType.setText(category);
        try {
            // Only "Accessories" and "Tattoos" select a request. Any other value leaves call null,
            // and the enqueue throws into the catch below.
            if (category.equals("Accessories")) {
                call = apiInterface.getAccessoriesMasterJson();

            } else if (category.equals("Tattoos")) {
                call = apiInterface.getTattoosMasterJson();

            }
            call.enqueue(callBackMaster);

        } catch (Exception e) {
            e.printStackTrace();
        }
        dataSource = new DbDataSource(this);
        dataSource.openDatabase();
        try {
            // The native ad is requested only when a network is available at start. AdmobAds fills
            // nativeAdContainer using the ADD_UNIT_ID taken from the intent.
            if (AppUtils.isNetworkAvailable(this)) {
                initNativeAdvanced();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Context context;
    private LinearLayout nativeAdContainer;
    private AdmobAds admobAds = null;
    private void initNativeAdvanced(){
        context = this;
        nativeAdContainer = findViewById(R.id.nativeAdContainer);
        admobAds = new AdmobAds(context, nativeAdContainer, ADD_UNIT_ID);
        admobAds.refreshAd();

    }
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(ADD_UNIT_ID,
                new AdRequest.Builder().build());
    }

    private RelativeLayout nativeAdRootLayout;
    private ContentLoadingProgressBar nativeAdLoadingProgressBar;
    private void initUi() {
        stickerType = findViewById(R.id.stickers_text);

        gridView = findViewById(R.id.gridView);
        // Taps are ignored while the overlay is visible. A second tap therefore cannot start a
        // parallel countdown or swap selectedSticker partway through.
        gridView.addOnItemTouchListener(new RecyclerItemClickListener(mContext, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                if(nativeAdRootLayout.getVisibility() == View.VISIBLE){
                    return;
                }
                StickerItem sticker = stickersList[position];

                    displayNativeAd(sticker);

            }
        }));

        tvHint = findViewById(R.id.tvStickerHint);
        recyclerViewIcons = findViewById(R.id.recyclerViewIcons);
        // The category icons scroll as a single horizontal row.
        recyclerViewIcons.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewIcons.setItemAnimator(new DefaultItemAnimator());
        closeStickers = findViewById(R.id.img_stickers_clear);
        closeStickers.setOnClickListener(this);
        txtNativeAdDone = findViewById(R.id.native_ad_done);
        txtNativeAdDone.setVisibility(View.INVISIBLE);
        txtStickerApply = findViewById(R.id.native_ad_apply_sticker);
        txtStickerApply.setOnClickListener(this);
        txtStickerApply.setVisibility(View.INVISIBLE);
        imgNativeAdClose = findViewById(R.id.native_ad_close);
        imgNativeAdClose.setOnClickListener(this);
        nativeAdLoadingProgressBar = findViewById(R.id.native_ad_loading_progress);
        nativeAdLoadingProgressBar.setProgress(0);
        // eight one-second steps of 10 each
        nativeAdLoadingProgressBar.setMax(80);
        // The overlay starts hidden. Its visibility serves as the flag that item taps and the
        // close button check.
        nativeAdRootLayout = findViewById(R.id.native_ad_root_layout);
        nativeAdRootLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Setup runs asynchronously, and its listener only logs whether it succeeded.
     */
    private void setUpInAppBilling() {
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        mHelper = new IabHelper(AccessoriesActivity.this, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "In-app Billing setup failed: " +
                            result);
                } else {
                    Log.d(TAG, "In-app Billing is set up OK");
                }
            }
        });
    }

    private void showAccessDialog() {
        new MaterialDialog.Builder(this)
                .backgroundColor(ContextCompat.getColor(this, R.color.textColorPrimary))
                .title(R.string.purchase_title)
                .titleColor(ContextCompat.getColor(this, R.color.textColorSecondary))
                .content(R.string.watch_this_video_to_unlock)
                .contentColor(ContextCompat.getColor(this, R.color.textColorSecondary))
                .positiveText(R.string.proceed)
                .positiveColor(ContextCompat.getColor(this, R.color.textBackgroundSecondary))
                .negativeText(R.string.cancel)
                .negativeColor(ContextCompat.getColor(this, R.color.textBackgroundSecondary))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {
                            if (AppUtils.isNetworkAvailable(AccessoriesActivity.this)) {
                                if (mRewardedVideoAd.isLoaded()) {
                                    mRewardedVideoAd.show();
                                } else {
                                    Toast.makeText(AccessoriesActivity.this, "No video to watch, try after sometime.", Toast.LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                            } else {
                                Toast.makeText(AccessoriesActivity.this, "Check your internet connection", Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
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

    private void showPurchaseDialog() {
        new MaterialDialog.Builder(this)
                .backgroundColor(ContextCompat.getColor(mContext, R.color.textColorPrimary))
                .title(R.string.purchase_title)
                .titleColor(ContextCompat.getColor(mContext, R.color.textColorSecondary))
                .content(R.string.watch_this_video_to_unlock)
                .contentColor(ContextCompat.getColor(mContext, R.color.textColorSecondary))
                .positiveText(R.string.proceed)
                .positiveColor(ContextCompat.getColor(mContext, R.color.textBackgroundSecondary))
                .negativeText(R.string.cancel)
                .negativeColor(ContextCompat.getColor(mContext, R.color.textBackgroundSecondary))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        try {

                            mHelper.launchSubscriptionPurchaseFlow(AccessoriesActivity.this,
                                    "com.alnoza.lovestickers", 10001,

                                    mPurchaseFinishedListener, "mypurchasetoken");



                        } catch (IabHelper.IabAsyncInProgressException e1) {
                            e1.printStackTrace();

                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setUpInAppBilling();
                    }
                })
                .show();


    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }


    /**
     * Reads the image bytes stored in the database under the sticker's URL. When none are stored,
     * nothing happens and the overlay stays open.
     */
    private void sendBitmap(StickerItem selectItem){
        byte[] byteArray = dataSource.getImageByUrl(selectItem.getActualitem_url());
        if(byteArray != null) {
            Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            Intent resultIntent = new Intent();

            // a bitmap can outgrow the result intent: hand on the path of a file of it
            File file = new File(getCacheDir(), "stickerImage.png");
            // The file name is fixed, so each apply overwrites the previous image. PNG is
            // lossless, so the quality value of 100 has no effect. finish runs only after the
            // write succeeds; on an IOException the activity stays open.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                resultIntent.putExtra("stickerImage", file.getAbsolutePath());
                setResult(Activity.RESULT_OK,resultIntent);
                finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Resets the static counter and removes any pending tick so that no tick runs against
     * destroyed views. It also closes the database opened in onCreate and disposes of the billing
     * helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DELAY_TIME = 0;
        handler.removeCallbacks(runnable);
        if (dataSource != null) {
            dataSource.closeDatabase();
        }

        try {

            if(mHelper != null)
                mHelper.dispose();
            mHelper = null;
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Not cancelable, so the user cannot dismiss it. Each loading path dismisses it itself when it
     * ends.
     */
    private void initProgressBar() {
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");

    }

    private Callback<MasterJson> callBackMaster = new Callback<MasterJson>() {
        @Override
        public void onResponse(Call<MasterJson> call, Response<MasterJson> response) {
            try {
                MasterJson masterJson = response.body();
                if (masterJson == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                arrayCategory = masterJson.getCategories();
                if (arrayCategory != null && arrayCategory.length > 0) {
                    // Stickers are shown from the current database before any of the refresh below
                    // is written. The first screen therefore uses existing content, or fetches
                    // from the server when nothing is cached.
                    showFirstCategoryItems();
                    String version = dataSource.getVersionNameFromInfo();
                    String serverVersionName = masterJson.getVersion();
                    // A null stored version means nothing is cached yet, so the whole response is
                    // stored without any version comparison.
                    if (version != null) {
                        // Ads and categories are compared separately using parts of the version
                        // string. The info row then takes the server version, so the same response
                        // does not trigger another refresh.
                        if (!version.contentEquals(serverVersionName)) {
                            if (isAdsChanged(version, serverVersionName)) {
                                dataSource.updateAdsTable(masterJson.getAds());
                            }

                            if (isCategoryChanged(version, serverVersionName)) {
                                // Stored categories and images are replaced only if the delete
                                // succeeds. StoreMasterJSONAsynTask writes the new data, and
                                // StoreIconBannerService receives the MasterJson as an extra.
                                if (dataSource.deleteImagesAndCategoryTable()) {
                                    new StoreMasterJSONAsynTask(AccessoriesActivity.this).execute(response.body());
                                    Intent intent = new Intent(AccessoriesActivity.this, StoreIconBannerService.class);
                                    intent.putExtra("listCategory", masterJson);
                                    startService(intent);

                                }
                            }
                            dataSource.updateInfoTable(masterJson.getCategory_count(), masterJson.getType(), serverVersionName);
                        }
                    } else {
                        new StoreMasterJSONAsynTask(AccessoriesActivity.this).execute(response.body());
                        Intent intent = new Intent(AccessoriesActivity.this, StoreIconBannerService.class);
                        intent.putExtra("listCategory", masterJson);
                        startService(intent);

                    }

                } else {

                    // An empty or missing category list ends the picker and returns
                    // RESULT_CANCELED to the caller.
                    Toast.makeText(AccessoriesActivity.this, "No response from server.", Toast.LENGTH_SHORT).show();
                    AccessoriesActivity.this.setResult(RESULT_CANCELED);
                    AccessoriesActivity.this.finish();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(Call<MasterJson> call, Throwable t) {
            try {
                MasterCategory[] masterCategory = dataSource.getAllCategories();
                if (masterCategory != null && masterCategory.length > 0) {
                    arrayCategory = new MasterCategory[masterCategory.length];
                    for (int i = 0; i < masterCategory.length; i++) {
                        arrayCategory[i] = masterCategory[i];
                    }

                      showFirstCategoryItems();

                    Log.i("", "");

                } else {

                    Toast.makeText(AccessoriesActivity.this, "No internet Connection", Toast.LENGTH_SHORT).show();
                    AccessoriesActivity.this.setResult(RESULT_CANCELED);
                    AccessoriesActivity.this.finish();

                }


                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The category version is the integer between index 2 and the first "_" at or after it.
     * Example: old "ab12_5" and new "ab13_5" give 12 and 13; since 12 < 13 the result is true,
     * while an equal or lower new value gives false. Any parse failure, including a missing "_",
     * leaves true, so the data is refreshed.
     */
    private boolean isCategoryChanged(String oldVersion, String newVersion) {
        boolean isCatChanged = true;
        try {
            int oldCatVersion = Integer.parseInt(oldVersion.substring(2, oldVersion.indexOf("_", 2)));
            int newCatVersion = Integer.parseInt(newVersion.substring(2, newVersion.indexOf("_", 2)));
            if (oldCatVersion >= newCatVersion) {
                isCatChanged = false;
            }
        } catch (Exception e) {
        }

        return isCatChanged;
    }

    /**
     * The ads version is the integer after the last "_". Example: "ab12_5" and "ab13_6" give 5 and
     * 6, so the result is true, while a new "ab13_5" gives false. With no "_" the whole string is
     * parsed, and a parse failure leaves true.
     */
    private boolean isAdsChanged(String oldVersion, String newVersion) {
        boolean isAdsChanged = true;
        try {
            int oldAddsVersion = Integer.parseInt(oldVersion.substring(oldVersion.lastIndexOf("_") + 1));
            int newAdsVersion = Integer.parseInt(newVersion.substring(newVersion.lastIndexOf("_") + 1));
            if (newAdsVersion <= oldAddsVersion) {
                isAdsChanged = false;
            }
        } catch (Exception e) {
        }

        return isAdsChanged;
    }

    /**
     * Fills the icon row, then shows the stickers stored for the first category or fetches them
     * when none are stored. The progress dialog is dismissed here only in the stored case;
     * otherwise callbackStickers dismisses it.
     */
    private void showFirstCategoryItems() {
        try {
            if (arrayCategory != null && arrayCategory.length > 0) {
                MasterCategory firstCategory = arrayCategory[0];
                if (arrayCategory != null && arrayCategory.length > 0) {
                    setUpCategoryIconsRecyclerView(arrayCategory);
                }

                StickerItem[] stickerLists = dataSource.getImagesByCatId(firstCategory.getCat_Id(), DbDataSource.KIND_STICKER_ITEM);
                if (stickerLists != null && stickerLists.length > 0) {
                    stickersList = stickerLists;
                    ServerDataAdapter adapter = new ServerDataAdapter(stickerLists, AccessoriesActivity.this);
                    gridView.setVisibility(View.VISIBLE);
                    tvHint.setVisibility(View.GONE);
                    gridView.setAdapter(adapter);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {

                    callMainSticker = apiInterface.getStickerMain(firstCategory.getCat_Id());
                    callMainSticker.enqueue(callbackStickers);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpCategoryIconsRecyclerView(MasterCategory[] arrayCategory) {

        if (arrayCategory != null && arrayCategory.length > 0) {
            CatagoryIconsAdapter iconsAdapter = new CatagoryIconsAdapter(arrayCategory, this);
            iconsAdapter.setOnClickListner(this);
            recyclerViewIcons.setAdapter(iconsAdapter);
        }
    }

    @Override
    public void catagoryIconClicked(int position) {

        Log.i("position :", position + "");
        if (position != -1) {

            if (progressDialog != null)
                progressDialog.show();

            currentCatId = arrayCategory[position].getCat_Id();
            showStickerOnCategoryClicked(currentCatId, position);
        }
    }

    private Callback<StickerMain> callbackStickers = new Callback<StickerMain>() {
        @Override
        public void onResponse(Call<StickerMain> call, Response<StickerMain> response) {
            try {
                StickerMain stickerMain = response.body();
                if (stickerMain == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                stickersList = stickerMain.getItems();
                ServerDataAdapter adapter = new ServerDataAdapter(stickerMain.getItems(), AccessoriesActivity.this);
                gridView.setVisibility(View.VISIBLE);
                tvHint.setVisibility(View.GONE);
                gridView.setAdapter(adapter);

                Intent intent = new Intent(AccessoriesActivity.this, StoreStickersService.class);
                intent.putExtra("sticker_main", stickerMain);
                AccessoriesActivity.this.startService(intent);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onFailure(Call<StickerMain> call, Throwable t) {
            gridView.setVisibility(View.INVISIBLE);
            tvHint.setVisibility(View.VISIBLE);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Three cases. Online with cached stickers whose count differs from the server's count, for
     * example 12 cached and 15 on the server, triggers a fetch; with 15 cached the cached stickers
     * are shown. Offline, any cached stickers are shown even if the count differs. With no cached
     * stickers (null or empty) a fetch is always made, and offline it ends in
     * callbackStickers.onFailure, which shows the hint.
     */
    private void showStickerOnCategoryClicked(int catId, int position) {
        StickerItem[] stickerList = dataSource.getImagesByCatId(catId, DbDataSource.KIND_STICKER_ITEM);
        int serverCount = arrayCategory[position].getCount();

        if(AppUtils.isNetworkAvailable(this) && (stickerList != null && stickerList.length != serverCount)) {
            callMainSticker = apiInterface.getStickerMain(catId);
            callMainSticker.enqueue(callbackStickers);
        }else  if (stickerList != null && stickerList.length > 0) {
            stickersList = stickerList;
            ServerDataAdapter adapter = new ServerDataAdapter(stickerList, AccessoriesActivity.this);
            tvHint.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            gridView.setAdapter(adapter);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } else {

            callMainSticker = apiInterface.getStickerMain(catId);
            callMainSticker.enqueue(callbackStickers);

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

    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        dataSource.unLockCategory(currentCatId,"");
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

    private StickerItem selectedSticker;
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_stickers_clear) {
                if(nativeAdRootLayout.getVisibility() == View.VISIBLE){
                    return;
                }
                AccessoriesActivity.this.setResult(RESULT_CANCELED);
                AccessoriesActivity.this.finish();
        } else if (id == R.id.native_ad_apply_sticker) {
                if(selectedSticker !=  null) {
                    sendBitmap(selectedSticker);
                }else {
                    Toast.makeText(this, "failed to load sticker.", Toast.LENGTH_SHORT).show();
                    DELAY_TIME = 0;
                    nativeAdLoadingProgressBar.setProgress(0);
                    handler.removeCallbacks(runnable);
                    txtStickerApply.setVisibility(View.INVISIBLE);
                    nativeAdRootLayout.setVisibility(View.INVISIBLE);

                }
        } else if (id == R.id.native_ad_close) {
                DELAY_TIME = 0;
                nativeAdLoadingProgressBar.setProgress(0);
                handler.removeCallbacks(runnable);
                txtStickerApply.setVisibility(View.INVISIBLE);

                nativeAdRootLayout.setVisibility(View.INVISIBLE);
        }
    }
}
