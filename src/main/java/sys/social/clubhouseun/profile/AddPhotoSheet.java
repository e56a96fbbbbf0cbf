/*
 * Shows a bottom sheet that offers to pick an image from any app that supplies content, to take a
 * photo with the camera, or to cancel. The constructor inflates the layout and shows the dialog,
 * then binds the three rows and sends their clicks to onClick, so the rows exist only once the
 * dialog has content. Each picker is launched through the host fragment, whose onActivityResult
 * gets request code 2420 for a library pick or 2421 for a camera shot, and the sheet then
 * dismisses itself.
 */
package sys.social.clubhouseun.profile;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import sys.social.clubhouseun.R;

public class AddPhotoSheet extends BottomSheetDialog implements View.OnClickListener {

    /**
     * Always this dialog itself, set in showSheet, so the helpers dismiss the sheet and search it
     * through one reference.
     */
    BottomSheetDialog sheet;
    private final Activity activity;
    private LinearLayout pickFromLibraryView, takePhotoView, cancelView;
    private final Fragment host;

    public AddPhotoSheet(Context context, boolean isCancelable, Fragment host){
        super(context, R.style.SheetDialog);
        // Only an Activity context works here, because any other context throws
        // ClassCastException; the activity supplies the layout inflater.
        this.activity = (Activity) context;
        this.host = host;
        initialize(isCancelable);
    }

    private void closeSheet() {
        sheet.dismiss();
    }

    private void initialize(boolean isCancelable) {
        final View parent = activity.getLayoutInflater().inflate(R.layout.add_photo_bottomsheet, null);
        showSheet(isCancelable, parent);
        bindViews();
        setListeners();
    }

    private void setListeners(){
        pickFromLibraryView.setOnClickListener(this);
        takePhotoView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    private void showSheet(boolean isCancelable, View parent){
        sheet = this;
        sheet.setContentView(parent);
        sheet.setCancelable(isCancelable);
        sheet.show();
    }

    private void bindViews(){
        // The lookup goes through the dialog, so it must run after setContentView in showSheet;
        // before that these return null and setListeners throws.
        pickFromLibraryView = sheet.findViewById(R.id.pick_from_library);
        takePhotoView = sheet.findViewById(R.id.take_photo);
        cancelView = sheet.findViewById(R.id.cancel);
    }

    private void pickFromLibrary(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Because the fragment starts the request, the result comes back to that fragment's
        // onActivityResult with this code.
        host.startActivityForResult(intent, 2420);
    }

    private void takePhoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        host.startActivityForResult(intent, 2421);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.pick_from_library){
            pickFromLibrary();
        }else if(view.getId() == R.id.take_photo){
            takePhoto();
        }else if(view.getId() == R.id.cancel){
            closeSheet();
        }
        // This runs after every branch, so the sheet closes once any option is chosen.
        closeSheet();
    }
}
