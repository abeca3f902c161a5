/*
 * Hosts the image picker library's fragment as a multi-select gallery of images and videos and
 * hands the chosen media back to the caller as the activity result. startWithImagesSelected builds
 * the picker configuration and launches this activity for a result. putExtraArgs copies the
 * configuration from the launch intent into the fragment's arguments, and createFragment builds
 * the fragment wired to the inner listener. The listener keeps the title and the Done item in step
 * with the selection, and only finishPickImages sets RESULT_OK.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ImagePickerConfig;
import com.esafirm.imagepicker.features.ImagePickerFragment;
import com.esafirm.imagepicker.features.ImagePickerInteractionListener;
import com.esafirm.imagepicker.features.cameraonly.CameraOnlyConfig;
import com.esafirm.imagepicker.model.Image;
import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.utils.Localization;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerActivity extends AbstractActivity {
    /**
     * Assigned in createFragment and read by the menu callbacks and by CustomInteractionListener.
     */
    ImagePickerFragment imagePickerFragment;

    /**
     * The given images are passed as the picker's origin so they start out selected. At most 10
     * items can be picked, videos are included and the camera tile is hidden. The caller gets the
     * result in its onActivityResult under requestCode.
     */
    static void startWithImagesSelected(AbstractActivity activity,
                                        ArrayList<Image> images,
                                        int requestCode) {
        ImagePickerConfig config = ImagePicker.create(activity)
                .toolbarImageTitle(Localization.localize(R.string.IDS_FILE_TRANSFER_TAP_TO_SELECT))
                .toolbarArrowColor(Constants.WHITE.getDefaultColor())
                .includeVideo(true)
                .multi()
                .limit(10)
                .showCamera(false)
                .enableLog(false)
                .origin(images)
                .getConfig();

        Intent intent = new Intent(activity, MediaPickerActivity.class);
        // The key is the config class's simple name, which is the same key putExtraArgs reads
        // back.
        intent.putExtra(ImagePickerConfig.class.getSimpleName(), config);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default result, so leaving through cancel or back reports RESULT_CANCELED until
        // finishPickImages replaces it.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void putExtraArgs(Bundle bundle) {
        // Each config is forwarded only when the intent carries it, so a missing one is simply
        // left out of the fragment's arguments.
        if (getIntent().getExtras() != null) {
            ImagePickerConfig cameraConfig =
                    getIntent().getExtras().getParcelable(ImagePickerConfig.class.getSimpleName());
            CameraOnlyConfig onlyConfig =
                    getIntent().getExtras().getParcelable(CameraOnlyConfig.class.getSimpleName());
            if (cameraConfig != null) {
                bundle.putParcelable(ImagePickerConfig.class.getSimpleName(), cameraConfig);
            }
            if (onlyConfig != null) {
                bundle.putParcelable(CameraOnlyConfig.class.getSimpleName(), onlyConfig);
            }
        }
    }

    @Override
    protected Fragment createFragment() {
        imagePickerFragment = new ImagePickerFragment();
        imagePickerFragment.setInteractionListener(new CustomInteractionListener());
        return imagePickerFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.media_picker_menu, menu);
        // Item 0 of the menu resource is treated as the Done item and shown only when the fragment
        // offers a Done button; selectionChanged invalidates the menu so this check runs again
        // after every selection change.
        menu.getItem(0).setVisible(imagePickerFragment.isShowDoneButton());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            imagePickerFragment.onDone();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class CustomInteractionListener implements ImagePickerInteractionListener {
        @Override
        public void setTitle(String title) {
            if (imagePickerFragment.isShowDoneButton()) {
                // With Done shown, only the text before the first space is kept; for example, a
                // title "2 of 10" becomes "2".
                MediaPickerActivity.this.setTitle(title.split(" ")[0]);
            } else {
                MediaPickerActivity.this.setTitle(title);
            }
        }

        @Override
        public void cancel() {
            finish();
        }

        @Override
        public void selectionChanged(List<Image> images) {
            invalidateOptionsMenu();
        }

        @Override
        public void finishPickImages(Intent result) {
            // The intent built by the fragment carries the picked media back to the caller
            // together with RESULT_OK.
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
