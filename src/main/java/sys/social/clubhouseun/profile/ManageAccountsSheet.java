/*
 * Shows a bottom sheet with the current user's profile summary and the list of saved accounts,
 * with actions to open the profile, add an account or switch accounts. Its behaviour splits on
 * loggedIn. When that is true, it fetches the profile to fill the follower counts and the photo
 * URL, and its buttons navigate. When it is false, it shows an error view, and both buttons stop
 * any voice service, log out and reopen onboarding on a cleared stack. The account list comes from
 * Session.getAccounts, and every row reports its account to one listener, which stops voice,
 * switches the session and restarts MainActivity; when logged out, it removes the current account
 * before switching.
 */
package sys.social.clubhouseun.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import sys.social.clubhouseun.App;
import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetProfile;
import sys.social.clubhouseun.api.model.Account;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.fragments.OnboardingFragment;
import sys.social.clubhouseun.fragments.ProfileFragment;
import sys.social.clubhouseun.service.VoiceService;
import sys.social.clubhouseun.util.AppUtils;

public class ManageAccountsSheet extends BottomSheetDialog {

    Activity activity;
    BottomSheetDialog sheet;
    /**
     * Picks between the two branches in setUpViews; the constructor sets it before setUpViews
     * runs.
     */
    public boolean loggedIn=true;

    /**
     * setUpViews replaces this with the session's list, and the adapter keeps that same reference.
     */
    private List<Account> accounts = new ArrayList<>();
    private ManageAccountsSheet.AccountAdapter adapter;

    /**
     * One callback shared by every row; the sheet's anonymous implementation decides what a
     * selection does.
     */
    public interface OnAccountSelectedListener {
        void onAccountSelected(Account account);
    }

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException.
     * Session.getInstance() must be non-null before construction, because setUpViews reads
     * it straight away.
     */
    public ManageAccountsSheet(@NonNull Context context, int theme, boolean isCancelable, boolean loggedIn) {
        super (context, theme);
        this.activity = (Activity) context;
        this.loggedIn = loggedIn;
        setUpViews(isCancelable);
    }

    private void setUpViews(boolean isCancelable) {
        final View parent = activity.getLayoutInflater().inflate(R.layout.manage_accounts_bottomsheet, null);
        sheet = this;
        sheet.setContentView(parent);
        sheet.setCancelable(isCancelable);
        sheet.show();

        RecyclerView recyclerView = parent.findViewById(R.id.recycler);
        TextView login = parent.findViewById(R.id.loginAccount);
        TextView profile = parent.findViewById(R.id.profile);
        TextView followingCount = parent.findViewById(R.id.following);
        TextView followersCount = parent.findViewById(R.id.followers);
        TextView name = parent.findViewById(R.id.name);
        TextView username = parent.findViewById(R.id.username);
        ImageView photoIv = parent.findViewById(R.id.photo);


        // The name and username come at once from the cached session profile, before any network
        // reply.
        name.setText(Session.getInstance().getUserProfile().name);
        username.setText(Session.getInstance().getUserProfile().username);

        if (loggedIn) {
            // Integer.parseInt throws NumberFormatException if the stored user ID is not numeric.
            // exec sends the request, and the callbacks fill the count views found above.
            new GetProfile(Integer.parseInt(Session.getInstance().getUserID())).setCallback(new ApiCallback<GetProfile.Response>() {
                @Override
                public void onSuccess(GetProfile.Response response) {

                    String myUserId = Session.getInstance().getUserID();
                    // The photo URL is stored only when the reply is for the signed-in user; the
                    // numeric ID is compared as a string.
                    if (String.valueOf(response.userProfile.userId).equals(myUserId)) {
                        Session.setPhotoUrl(response.userProfile.photoUrl);
                    }

                    // Html.fromHtml renders the <b> tags as bold.
                    String followers = "<b>" + AppUtils.formatCount(String.valueOf(response.userProfile.numFollowers)) + "</b> followers";
                    String following = "<b>" + AppUtils.formatCount(String.valueOf(response.userProfile.numFollowing)) + "</b> following";

                    followersCount.setText(Html.fromHtml(followers));
                    followingCount.setText(Html.fromHtml(following));
                }

                @Override
                public void onError(ApiError error) {
                    // On failure the counts keep their layout defaults, and the error is shown on
                    // the activity.
                    error.showError(activity);
                }
            }).exec();


            profile.setOnClickListener(view -> {
                Bundle bundle = new Bundle();
                // Passes the signed-in user's numeric ID to ProfileFragment under the key "id".
                bundle.putInt("id", Integer.parseInt(Session.getInstance().getUserID()));
                Navigator.navigate(activity, ProfileFragment.class, bundle);
                sheet.dismiss();
            });

            login.setOnClickListener(view -> {
                // Nothing is logged out here, unlike the logged-out branch, so the current session
                // stays while onboarding adds an account.
                Navigator.navigate(activity, OnboardingFragment.class, null);
                sheet.dismiss();
            });

        } else {
            // When logged out, the error view replaces the followings row and the check mark, and
            // the profile row becomes a Login button.
            sheet.findViewById(R.id.error).setVisibility(View.VISIBLE);
            sheet.findViewById(R.id.view_followings).setVisibility(View.GONE);
            sheet.findViewById(R.id.check).setVisibility(View.GONE);
            profile.setText("Login");

            profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Any running voice service is stopped before the session is cleared.
                    if (VoiceService.getInstance()!= null){
                        VoiceService.getInstance().stop();
                    }
                    Session.logOut();
                    sheet.dismiss();
                    // The click already runs on the UI thread, so runOnUiThread runs openLogin at
                    // once, after the dismiss. openClearingStack replaces the back stack.
                    activity.runOnUiThread(() -> openLogin());
                }

                private void openLogin() {
                    Navigator.openClearingStack(activity, OnboardingFragment.class, null);
                }
            });


            // Same steps as the profile button, so both entries log out and open onboarding on a
            // cleared stack.
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (VoiceService.getInstance()!= null){
                        VoiceService.getInstance().stop();
                    }
                    Session.logOut();
                    sheet.dismiss();
                    activity.runOnUiThread(() -> openLogin());
                }

                private void openLogin() {
                    Navigator.openClearingStack(activity, OnboardingFragment.class, null);
                }
            });
        }

        // The grey fill is the placeholder while the photo loads, and it is the image itself when
        // there is no photo URL.
        ColorDrawable color = new ColorDrawable(activity.getResources().getColor(R.color.grey));

        if (Session.getInstance().getUserProfile().photoUrl != null)
            AppUtils.loadImage(photoIv, color, Session.getInstance().getUserProfile().photoUrl);
        else
            photoIv.setImageDrawable(color);
        accounts = Session.getAccounts();

        adapter = new ManageAccountsSheet.AccountAdapter();
        adapter.setAccounts(accounts, new ManageAccountsSheet.OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(Account account) {
                // When logged in, the chosen account simply becomes current; when logged out, the
                // current account is first removed from the session and then the chosen one is
                // selected.
                if (loggedIn) {
                    if (VoiceService.getInstance() != null) {
                        VoiceService.getInstance().stop();
                    }

                    Session.switchAccount(account.getUserID());
                    // The activity is finished and MainActivity is started fresh from the
                    // application context; starting an activity from a context that is not an
                    // Activity requires FLAG_ACTIVITY_NEW_TASK.
                    activity.finish();
                    App.context.startActivity(new Intent(App.context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    if (VoiceService.getInstance() != null) {
                        VoiceService.getInstance().stop();
                    }

                    // The removal uses the current user ID, so it must run before switchAccount
                    // changes that ID.
                    Session.removeAccount(Session.getInstance().getUserID());
                    Session.switchAccount(account.getUserID());

                    activity.finish();
                    App.context.startActivity(new Intent(App.context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

            }
        });
        recyclerView.setAdapter(adapter);



    }

    /**
     * View holder for one row, built from user_account_row; every holder keeps the listener it was
     * given when created.
     */
    private class AccountViewHolder extends BaseViewHolder<Account> implements UsableRecyclerView.ClickableRow {


        OnAccountSelectedListener listener;

        public RelativeLayout parent;
        public ImageView photo;
        public TextView name;
        public TextView username;
        public AccountViewHolder(OnAccountSelectedListener listener) {
            // It uses the outer sheet's activity, which is why this is an inner, non-static class.
            super(activity, R.layout.user_account_row);
            this.listener = listener;
            photo = findView(R.id.photo);
            name = findView(R.id.name);
            parent = findView(R.id.parent);
            username = findView(R.id.username);

        }

        @Override
        public void onBind(Account account) {
            ColorDrawable placeHolder = new ColorDrawable(activity.getResources().getColor(R.color.grey));
            if (item.getUserProfile().photoUrl != null)
                AppUtils.loadImage(photo, placeHolder, item.getUserProfile().photoUrl);
            else
                photo.setImageDrawable(placeHolder);
            name.setText(item.getUserProfile().name);
            username.setText(item.getUserProfile().username);
            // A new listener is set on every bind, so a recycled row reports the account it now
            // shows.
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAccountSelected(account);
                }
            });
        }

        @Override
        public void onClick() { }
    }

    private class AccountAdapter extends RecyclerView.Adapter<ManageAccountsSheet.AccountViewHolder> {

        List<Account> accounts;
        OnAccountSelectedListener listener;

        @Override
        public void onBindViewHolder(ManageAccountsSheet.AccountViewHolder holder, int position) {
            holder.bind(accounts.get(position));
        }

        @Override
        public ManageAccountsSheet.AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ManageAccountsSheet.AccountViewHolder(listener);
        }

        /**
         * Stores the list by reference without any change notification; it is called before
         * setAdapter, so the first layout already sees the data.
         */
        public void setAccounts(List<Account> accounts, OnAccountSelectedListener listener) {
            this.accounts = accounts;
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty instead of throwing.
            return accounts == null ? 0 : accounts.size();
        }
    }
}
