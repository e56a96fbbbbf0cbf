/*
 * Shows a photo picker screen where the user can pick or take a profile photo, upload it, then
 * continue or skip. Tapping the photo opens AddPhotoSheet, and the result is handled in
 * onActivityResult. A successful result puts the image in photoView and sends it with UpdatePhoto
 * behind a progress wrapper. Errors are shown through ApiError. Skip and Next both navigate to
 * FindFriendsFragment. Next starts disabled and is enabled only once a picker result with
 * RESULT_OK arrives.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.UpdatePhoto;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.profile.AddPhotoSheet;
import sys.social.clubhouseun.views.SquircleImageView;

public class AddPhotoFragment extends Fragment implements View.OnClickListener {
    private SquircleImageView photoView;
    private TextView skipView;
    private Button nextButton;

    public AddPhotoFragment() {
    }

    private void bindViews(View v) {
        skipView = v.findViewById(R.id.skip);
        photoView = v.findViewById(R.id.choose_image);
        nextButton = v.findViewById(R.id.next);
    }

    /**
     * Hands this fragment to AddPhotoSheet along with the activity. The picked image is then
     * processed in onActivityResult under request code 2420 or 2421.
     */
    private void openImagePicker() {
        new AddPhotoSheet(getActivity(), true, this);
    }

    private void setListeners() {
        photoView.setOnClickListener(this);
        skipView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    /**
     * Disables both enabled and clickable state, and tints the button background to match:
     * blue_club when enabled, silver when disabled. The background is wrapped with DrawableCompat
     * and set back on the button so the tint applies to it.
     */
    private void setNextEnabled(boolean enabled) {
        Drawable drawable;
        nextButton.setEnabled(enabled);
        nextButton.setClickable(enabled);
        drawable = DrawableCompat.wrap(nextButton.getBackground());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getActivity(), enabled ?
                R.color.blue_club : R.color.silver));
        nextButton.setBackground(drawable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a cancelled picker, leaves the view untouched, so Next
        // stays disabled if no photo was picked before.
        if (resultCode == Activity.RESULT_OK) {

            // Clears the padding so the picked image fills the whole view.
            photoView.setPadding(0, 0, 0, 0);
            // Next is enabled as soon as a result arrives, independent of whether the upload that
            // follows succeeds.
            setNextEnabled(true);

            // Only these two request codes are handled. Any other code still clears the padding
            // and enables Next, but shows and uploads nothing.
            boolean fromGallery = requestCode == 2420;
            boolean fromCamera = requestCode == 2421;

            if (fromGallery) {
                // Gallery results carry the image as a URI. It is shown locally first, and the
                // same URI is then handed to UpdatePhoto for upload.
                photoView.setImageURI(data.getData());
                new UpdatePhoto(data.getData())
                        .wrapProgress(getActivity())
                        .setCallback(new ApiCallback<Bitmap>() {
                            @Override
                            public void onError(ApiError err) {
                                err.showError(getActivity());
                            }

                            @Override
                            public void onSuccess(Bitmap response) {
                                Toast.makeText(getActivity(), " result", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .exec();

            } else if (fromCamera) {
                // Camera results carry a Bitmap in the "data" extra. It is read once for display
                // and again for the upload.
                photoView.setImageBitmap((Bitmap) data.getExtras().get("data"));

                new UpdatePhoto((Bitmap) data.getExtras().get("data"))
                        .wrapProgress(getActivity())
                        .setCallback(new ApiCallback<Bitmap>() {
                            @Override
                            public void onError(ApiError err) {
                                err.showError(getActivity());
                            }

                            @Override
                            public void onSuccess(Bitmap response) {
                                Toast.makeText(getActivity(), " result", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .exec();

            }

        }
    }

    @Override
    public void onClick(View v) {
        // Skip and Next go to the same destination. The only difference is that Next is
        // unclickable until a photo result has arrived.
        if (v.getId() == R.id.skip || v.getId() == R.id.next) {
            Navigator.navigate(getActivity(), FindFriendsFragment.class, null);
        } else if (v.getId() == R.id.choose_image) {
            openImagePicker();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_photo, container, false);
        bindViews(view);
        // Must run after bindViews, because it dereferences nextButton.
        setNextEnabled(false);
        setListeners();
        return view;
    }
}
