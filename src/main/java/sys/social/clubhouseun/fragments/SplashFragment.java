/*
 * Splash screen that asks MainActivity to ping, then routes the user when the ping result
 * broadcast arrives. The receiver is registered in onViewCreated just before ping is called, and
 * removed in onDestroy. Routing reads the stored Session: a token without a username goes to
 * onboarding, a logged-in user who is not waitlisted goes home, a waitlisted user triggers a
 * CheckWaitlistStatus call that decides between waitlist, home and onboarding, and anyone else
 * goes to onboarding.
 */
package sys.social.clubhouseun.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.CheckWaitlistStatus;
import sys.social.clubhouseun.api.model.Account;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.base.fragment.ToolbarFragment;
import sys.social.clubhouseun.core.Session;

public class SplashFragment extends ToolbarFragment {

    @Override
    public View createContentView(LayoutInflater l, ViewGroup c, Bundle s) {
        return l.inflate(R.layout.fragment_splash, c, false);
    }

    /**
     * Stops the ping receiver from being registered twice or unregistered when it was never
     * registered.
     */
    Boolean receiverRegistered = false;
    public void registerPingReceiver(){
        try {
            if(!receiverRegistered && getActivity() != null) {
                IntentFilter notify = new IntentFilter();
                notify.addAction("ping_result_broadcast");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pingReceiver, notify);
                receiverRegistered = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void unregisterPingReceiver(){
        try{
            if(receiverRegistered && getActivity() != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pingReceiver);
                receiverRegistered = false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterPingReceiver();
    }

    private final BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast carrying extras triggers routing; the extras' contents are not read.
            if(intent != null && intent.getExtras() != null) {
                routeUser();
            }
        }
    };

    private void routeUser() {
        // This check comes before isLoggedIn, so a stored token with no username goes to
        // onboarding even for a logged-in session.
        if(!Session.getInstance().getUserToken().equals("")  && Session.getInstance().getUserProfile().username == null)
            Navigator.navigate(getActivity(), OnboardingFragment.class, null);
        else if (Session.isLoggedIn()) {
            if (!Session.getInstance().isWaitlisted()) {
                // A VIEW intent that launched the activity is passed to MainActivity before the
                // home screen is opened.
                if (Intent.ACTION_VIEW.equals(getActivity().getIntent().getAction())) {
                    ((MainActivity) getActivity()).handleViewIntent();
                }
                Navigator.navigate(getActivity(), HomeFragment.class, null);
            } else {
                new CheckWaitlistStatus()
                        .setCallback(new ApiCallback<CheckWaitlistStatus.Response>() {
                            @Override
                            public void onError(ApiError error) {
                                // If the status check fails, the user is sent to the waitlist
                                // screen, the same as a confirmed waitlist.
                                Navigator.navigate(getActivity(), WaitlistFragment.class, null);
                            }

                            @Override
                            public void onSuccess(CheckWaitlistStatus.Response response) {
                                if (response.isWaitlisted) {
                                    Navigator.navigate(getActivity(), WaitlistFragment.class, null);
                                } else {
                                    // The cleared waitlist flag is saved, so later launches take
                                    // the direct path to home.
                                    Account currentAccount = Session.getInstance();
                                    currentAccount.setWaitlisted(false);
                                    Session.save(currentAccount);

                                    // An onboarding account gets a notice and is logged out; the
                                    // destination is then chosen by isLoggedIn as it stands after
                                    // logOut.
                                    if (response.isOnboarding) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(R.string.log_in_to_activate)
                                                .setPositiveButton(R.string.ok, null)
                                                .show();
                                        Session.logOut();
                                        if(Session.isLoggedIn()) {
                                            Navigator.navigate(getActivity(), HomeFragment.class, null);
                                        }else{
                                            Navigator.navigate(getActivity(), OnboardingFragment.class, null);
                                        }
                                    } else {
                                        Navigator.navigate(getActivity(), HomeFragment.class, null);
                                    }
                                }
                            }
                        })
                        .exec();
            }
        } else {
            Navigator.navigate(getActivity(), OnboardingFragment.class, null);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The splash uses only its content view, so the toolbar is hidden.
        getToolbar().setVisibility(View.GONE);
        registerPingReceiver();
        // The result arrives through the ping_result_broadcast receiver
        ((MainActivity) getActivity()).ping();
    }
}
