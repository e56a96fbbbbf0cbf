/*
 * Shows the waitlist screen, whose reserve text names the phone number from the arguments or,
 * failing that, the profile name. The login button ends the session and opens onboarding with the
 * back stack cleared. onAttach must fill phoneNumber before createContentView builds the text.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.core.Session;

public class WaitlistFragment extends BaseSearchFragment {
    /**
     * Empty by default; onAttach replaces it.
     */
    private String phoneNumber = "";

    private void onLoginClicked(View view) {
        // Logging out before navigating means onboarding starts without a session, and clearing
        // the stack stops back navigation from returning here.
        Session.logOut();
        Navigator.openClearingStack(getActivity(), OnboardingFragment.class, null);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.waitlist, container, false);
        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onLoginClicked(view);
            }
        });
        ((TextView) view.findViewById(R.id.tv_reserve)).setText(this.phoneNumber + " for you, and we'll text you as soon as your account is ready");

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs in onAttach, before createContentView builds the reserve text, so the text sees
        // the final value.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key yields "" through the default, so the fallback below still runs.
            this.phoneNumber = getArguments().getString("user_phone_number", "");
        }
        // Falls back to the profile name when no phone number was passed
        if (TextUtils.isEmpty(this.phoneNumber)) {
            String name = Session.getInstance().getUserProfile().name;
            // An empty name leaves the value "", so the text then begins with " for you".
            this.phoneNumber = TextUtils.isEmpty(name) ? "" : name;
        }
    }
}
