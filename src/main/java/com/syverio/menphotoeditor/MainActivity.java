/*
 * Lets the user pick an image and copies it into app storage as the current photo. Each editor
 * button shows an interstitial and then adds an editor fragment to the editor container, passing
 * the current photo path and the button's label. When a fragment reports an applied effect, its
 * path becomes the current photo, so the next editor starts from the edited result. Sticker
 * buttons open the sticker library's activity, and the returned sticker file is decoded into a
 * separate view. photoPath is the state that links picking, editing and reporting back.
 */
package com.syverio.menphotoeditor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoza.templates.m_utility.MasterInterstitialHandlerV2;
import com.renmemex.stickerlib.ui.AccessoriesActivity;
import com.syverio.menphotoeditor.fragments.BeardFragment;
import com.syverio.menphotoeditor.fragments.BeautyFragment;
import com.syverio.menphotoeditor.fragments.EyesFragment;
import com.syverio.menphotoeditor.fragments.FileFragment;
import com.syverio.menphotoeditor.fragments.HairFragment;
import com.syverio.menphotoeditor.fragments.HeightFragment;
import com.syverio.menphotoeditor.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * The start: shows the current photo and opens each tool on it.
 */
public class MainActivity extends AppCompatActivity implements HairFragment.EffectsClickListner,
        BeardFragment.EffectsClickListner, EyesFragment.EffectsClickListner,
        BeautyFragment.EffectsClickListner {
    /**
     * Request codes that tell the picker's result from the sticker activity's result in
     * onActivityResult.
     */
    private static final int PICK_IMAGE = 1, PICK_STICKER = 2;

    @BindView(R.id.main_photo)
    ImageView photoView;
    @BindView(R.id.main_sticker)
    ImageView stickerView;

    /**
     * Null until a photo has been picked or edited, so an editor opened before then gets a null
     * srcPath.
     */
    private String photoPath;
    private MasterInterstitialHandlerV2 interstitialHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        interstitialHandler = new MasterInterstitialHandlerV2(this, AppUtils.INTERSTITIAL_VIDEO_AD_ID);
    }

    @OnClick(R.id.btn_pick)
    void onPickClick() {
        // Any image type through the system content picker; the choice comes back as a content Uri
        // in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @OnClick({R.id.btn_hair, R.id.btn_beard, R.id.btn_eyes, R.id.btn_foundation, R.id.btn_blush,
            R.id.btn_lips, R.id.btn_height})
    void onEditorClick(TextView button) {
        // The label is read before the ad is shown. Foundation, blush and lips all open
        // BeautyFragment and differ only in this bodyType argument.
        String bodyType = button.getText().toString();
        // The editor opens in the ad handler's callback, so it appears only after the interstitial
        // step.
        interstitialHandler.showInterstitial(() -> openEditor(button.getId(), bodyType), true);
    }

    private void openEditor(int buttonId, String bodyType) {
        FileFragment fragment;
        // Only hair, beard, eyes and height get their own fragment; every other listed button
        // falls through to the else branch.
        if (buttonId == R.id.btn_hair) {
            HairFragment hairFragment = new HairFragment();
            hairFragment.setOnEfectClickListner(this);
            fragment = hairFragment;
        } else if (buttonId == R.id.btn_beard) {
            BeardFragment beardFragment = new BeardFragment();
            beardFragment.setOnEfectClickListner(this);
            fragment = beardFragment;
        } else if (buttonId == R.id.btn_eyes) {
            EyesFragment eyesFragment = new EyesFragment();
            eyesFragment.setOnEfectClickListner(this);
            fragment = eyesFragment;
        } else if (buttonId == R.id.btn_height) {
            HeightFragment heightFragment = new HeightFragment();
            heightFragment.setOnEfectClickListner(this);
            fragment = heightFragment;
        } else {
            BeautyFragment beautyFragment = new BeautyFragment();
            beautyFragment.setOnEfectClickListner(this);
            fragment = beautyFragment;
        }
        Bundle args = new Bundle();
        args.putString("srcPath", photoPath);
        args.putString("bodyType", bodyType);
        fragment.setArguments(args);
        // The fragment is added to the container, not swapped in, so it sits on top of whatever is
        // already there.
        getSupportFragmentManager().beginTransaction().add(R.id.editor_container, fragment).commit();
    }

    @OnClick({R.id.btn_accessories, R.id.btn_tattoos})
    void onStickerClick(TextView button) {
        Intent intent = new Intent(this, AccessoriesActivity.class);
        intent.putExtra("category", button.getText().toString());
        intent.putExtra("APP_ID", AppUtils.APP_ID);
        intent.putExtra("ADD_UNIT_ID", AppUtils.REWARD_VIDEO_AD_ID);
        startActivityForResult(intent, PICK_STICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without an intent are dropped before either request code is
        // checked.
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == PICK_IMAGE && data.getData() != null) {
            // The copy has a fixed name, so each new pick overwrites the last one, and editors get
            // a plain file path instead of a content Uri.
            File file = new File(getFilesDir(), "picked_image");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);
                // Shown only after the whole copy succeeds; on any failure the exception is
                // printed and the current photo stays as it was.
                showPhoto(file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == PICK_STICKER) {
            // The sticker activity returns a file path in the "stickerImage" extra.
            Bitmap sticker = BitmapFactory.decodeFile(data.getStringExtra("stickerImage"));
            stickerView.setImageBitmap(sticker);
        }
    }

    private void showPhoto(String path) {
        // Kept so the next editor opened receives this image.
        photoPath = path;
        photoView.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    @Override
    public void onEffectApplied(String path) {
        // An editor's saved result replaces the current photo.
        showPhoto(path);
    }

    @Override
    public void onEffectCancel() {
    }
}
