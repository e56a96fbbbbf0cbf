/*
 * Walks a new or returning user through phone sign-in and profile setup as a four-step screen on
 * one layout: phone number, SMS code, full name, then username. The step field picks both which
 * inputs showStep reveals and which request onNextClick sends. Success callbacks advance it and
 * call showStep again, while a shared text watcher re-runs updateNextButton to gate the Next
 * button for the current step. Verifying the code creates and saves the session account, then
 * branches to the waitlist, the name or username step, or the home screen; the last two steps
 * update that account and save it again.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.CallPhoneNumberAuth;
import sys.social.clubhouseun.api.methods.CompletePhoneNumberAuth;
import sys.social.clubhouseun.api.methods.ResendPhoneNumberAuth;
import sys.social.clubhouseun.api.methods.StartPhoneNumberAuth;
import sys.social.clubhouseun.api.methods.UpdateName;
import sys.social.clubhouseun.api.methods.UpdateUsername;
import sys.social.clubhouseun.api.model.Account;
import sys.social.clubhouseun.api.model.User;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.util.AppUtils;

public class OnboardingFragment extends BaseSearchFragment {


    private EditText phoneInput;
    private EditText codeInput;
    private EditText nameInput;
    private EditText familyInput;
    private EditText usernameInput;
    private TextView resendView;
    private TextView descriptionView;
    private TextView titleView;
    private Button nextButton;
    private LinearLayout phoneLayout;
    private TextWatcher textWatcher;
    private LinearLayout resendLayout;
    private LinearLayout nameLayout;
    /**
     * Last value read from the country picker by getPhoneNumber; refreshed on every call.
     */
    private String phoneNumber;
    private String firstName;
    private String lastName;
    private String username;
    /**
     * Starts at 1. createContentView may move it to 3 or 4. Only success callbacks advance it,
     * by one, or by two when the name is already set.
     */
    private int step = 1;

    private CountryCodePicker countryPicker;
    /**
     * Copied from the code-verification result and checked again in the username step to choose
     * the waitlist over photo setup.
     */
    private boolean waitlisted = false;

    /**
     * The saved account, replaced in the step 2 callbacks. Steps 3 and 4 write into its profile
     * and save it again.
     */
    private Account account;
    /**
     * Built in createContentView before any text watcher is attached, and used by updateNextButton
     * to parse the phone input.
     */
    private PhoneNumberUtil phoneUtil;
    private TextView callView;

    /**
     * Opens the waitlist screen, passing the number currently in the country picker under the
     * user_phone_number key.
     */
    private void openWaitlist() {
        Bundle bundle = new Bundle();
        bundle.putString("user_phone_number", getPhoneNumber());

        Navigator.navigate(getActivity(), WaitlistFragment.class, bundle);
    }

    /**
     * Asks for the code by phone call instead of text. The toast shows the server's message when
     * one is returned and a fixed fallback otherwise, and errors are shown through ApiError.
     */
    private void requestCall() {
        new CallPhoneNumberAuth(getPhoneNumber())
                .wrapProgress(getActivity())
                .setCallback(new ApiCallback<EmptyResponse>() {
                    @Override
                    public void onSuccess(EmptyResponse result) {
                        String message = result.message != null
                                ? result.message : "call request sent";
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(ApiError error) {
                        error.showError(getActivity());
                    }
                })
                .exec();
    }

    /**
     * Sends the request for the current step. The button is disabled first so a second tap cannot
     * send again while a request runs. Nothing here re-enables it, so after a failure it stays
     * grey until an input change makes updateNextButton run.
     */
    private void onNextClick(View v) {
        disableNextButton();
        switch (step) {
            case 4:
                // Kept in a field because the callback writes it into the saved profile once the
                // server accepts it.
                username = usernameInput.getText().toString();
                new UpdateUsername(username)
                        .wrapProgress(getActivity())
                        .setCallback(new ApiCallback<EmptyResponse>() {
                            @Override
                            public void onSuccess(EmptyResponse result) {
                                // Success leaves this screen: the waitlist opens when flagged;
                                // otherwise the profile gets the new username, is saved, and photo
                                // setup opens.
                                if (waitlisted) {
                                    openWaitlist();
                                } else {
                                    account.getUserProfile().username = username;
                                    Session.save(account);
                                    Navigator.navigate(getActivity(), AddPhotoFragment.class, null);
                                }
                            }

                            @Override
                            public void onError(ApiError error) {
                                error.showError(getActivity());
                            }
                        })
                        .exec();
                break;
            case 3:
                firstName = nameInput.getText().toString();
                lastName = familyInput.getText().toString();
                // Sent as one string joined by a single space, e.g. Ana and Lee become Ana Lee;
                // the callback rebuilds the same string for the saved profile.
                String name = firstName + " " + lastName;

                new UpdateName(name)
                        .wrapProgress(getActivity())
                        .setCallback(new ApiCallback<EmptyResponse>() {
                            @Override
                            public void onSuccess(EmptyResponse result) {
                                account.getUserProfile().name = firstName + " " + lastName;
                                account.getUserProfile().photoUrl = "";
                                Session.save(account);

                                // Name accepted, so move on to the username step.
                                step++;
                                showStep();
                            }

                            @Override
                            public void onError(ApiError error) {
                                error.showError(getActivity());
                            }
                        })
                        .exec();
                break;
            case 1:
                // First step: sends the picker's number to start authentication. Success shows the
                // code step, and any error gives a short toast and leaves step at 1.
                new StartPhoneNumberAuth(getPhoneNumber())
                        .wrapProgress(getActivity())
                        .setCallback(new FragmentCallback<EmptyResponse>(this) {
                            @Override
                            public void onSuccess(EmptyResponse result) {
                                step++;
                                showStep();
                            }

                            @Override
                            public void onError(ApiError error) {
                                Toast.makeText(getActivity(), "Login failed", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .exec();
                break;
            case 2:

                // Verifies the typed code, which updateNextButton only lets through at four
                // characters, against the same number used in step 1.
                new CompletePhoneNumberAuth(getPhoneNumber(), codeInput.getText().toString())
                        .wrapProgress(getActivity())
                        .setCallback(new FragmentCallback<CompletePhoneNumberAuth.Response>(this) {
                            @Override
                            public void onSuccess(CompletePhoneNumberAuth.Response result) {

                                // The keyboard is hidden before any branch, including the waitlist
                                // and the error toast.
                                AppUtils.hideKeyboard(getActivity());
                                waitlisted = result.isWaitlisted;
                                if (result.isWaitlisted) {
                                    openWaitlist();
                                } else {
                                    User user = result.userProfile;
                                    // No profile in the result leaves step at 2, with a toast.
                                    if (user == null) {
                                        Toast.makeText(getActivity(), R.string.error_inactive, Toast.LENGTH_SHORT).show();
                                    } else if (user.name == null) {
                                        // This branch and the next build the same Account from the
                                        // result and keep it in the account field for the later
                                        // steps.
                                        account = new Account(String.valueOf(user.userId), result.authToken,
                                                result.isWaitlisted, result.userProfile,
                                                result.accessToken, result.refreshToken,
                                                result.is_onboarding, result.is_verified,
                                                result.success, getPhoneNumber());
                                        // Saved before advancing, so steps 3 and 4 update a stored
                                        // session.
                                        Session.save(account);
                                        step++;
                                        showStep();
                                    } else if (user.username == null) {
                                        account = new Account(String.valueOf(user.userId), result.authToken,
                                                result.isWaitlisted, result.userProfile,
                                                result.accessToken, result.refreshToken,
                                                result.is_onboarding, result.is_verified,
                                                result.success, getPhoneNumber());
                                        Session.save(account);
                                        // the name is already set, go straight to the username step
                                        step += 2;
                                        showStep();
                                    } else {

                                        // Fully set-up profile: the account is saved without being
                                        // kept in the field, since no later step runs from here.
                                        Session.save(new Account(String.valueOf(user.userId), result.authToken,
                                                result.isWaitlisted, result.userProfile,
                                                result.accessToken, result.refreshToken,
                                                result.is_onboarding, result.is_verified,
                                                result.success, getPhoneNumber()));
                                        // The user info store gets the id, the token, and a
                                        // combined value joined by !_!, e.g. id 42 and token abc
                                        // give 42!_!abc.
                                        MainActivity.userInfo.setUserId(String.valueOf(result.userProfile.userId));
                                        MainActivity.userInfo.setValue("token", result.authToken);
                                        MainActivity.userInfo.setValue("userId", result.userProfile.userId + "!_!" + result.authToken);
                                        Navigator.navigate(getActivity(), HomeFragment.class, null);
                                    }
                                }

                            }
                        })
                        .exec();
                break;
        }
    }

    /**
     * Asks the server to send the code again. Only the progress wrapper is attached, so no result
     * is reported here.
     */
    private void resendCode() {
        new ResendPhoneNumberAuth(getPhoneNumber())
                .wrapProgress(getActivity())
                .exec();
    }


    /**
     * The disabled state is shown by the grey background as well as by setEnabled.
     */
    private void disableNextButton() {
        nextButton.setEnabled(false);
        nextButton.setBackgroundResource(R.drawable.createroom_button_background_grey);
    }

    private void enableNextButton() {
        nextButton.setEnabled(true);
        nextButton.setBackgroundResource(R.drawable.button_background_blue);
    }

    /**
     * Reads the number from the country picker, which has the phone input registered to it, and
     * caches it in phoneNumber.
     */
    private String getPhoneNumber() {
        phoneNumber = countryPicker.getNumber();
        return phoneNumber;
    }


    /**
     * Shows one input group per step (phone, code, name fields, or username) with its title and
     * description. The resend links appear only on step 2, and a step outside 1 to 4 leaves the
     * screen unchanged.
     */
    void showStep() {
        switch (step) {
            case 1:
                titleView.setText("Enter your phone");
                descriptionView.setText("by entering your number, youre agree to our term of service and privacy policy. thanks");
                phoneLayout.setVisibility(View.VISIBLE);
                codeInput.setVisibility(View.GONE);
                nameLayout.setVisibility(View.GONE);
                usernameInput.setVisibility(View.GONE);
                resendLayout.setVisibility(View.GONE);
                break;
            case 2:
                titleView.setText("Enter the code we just \n texted you");
                descriptionView.setText("Didn't receive it?");
                phoneLayout.setVisibility(View.GONE);
                codeInput.setVisibility(View.VISIBLE);
                nameLayout.setVisibility(View.GONE);
                usernameInput.setVisibility(View.GONE);
                resendLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                titleView.setText("Whats your full name?");
                descriptionView.setText("people use real names on clubhouse");
                phoneLayout.setVisibility(View.GONE);
                codeInput.setVisibility(View.GONE);
                nameLayout.setVisibility(View.VISIBLE);
                usernameInput.setVisibility(View.GONE);
                resendLayout.setVisibility(View.GONE);
                break;
            case 4:
                titleView.setText("pick a username");
                descriptionView.setText("");
                phoneLayout.setVisibility(View.GONE);
                codeInput.setVisibility(View.GONE);
                nameLayout.setVisibility(View.GONE);
                usernameInput.setVisibility(View.VISIBLE);
                resendLayout.setVisibility(View.GONE);
                break;
        }
    }


    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login, container, false);
        // A non-cancelable warning dialog is shown each time the content view is created; its only
        // button has no listener and just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning).setMessage(R.string.warning_text);
        builder.setPositiveButton(R.string.i_understand, null);
        builder.setCancelable(false);
        builder.show();

        phoneUtil = PhoneNumberUtil.createInstance(getActivity());
        nameLayout = view.findViewById(R.id.layout_name);
        phoneLayout = view.findViewById(R.id.layout_phone);
        phoneInput = view.findViewById(R.id.phone_input);
        codeInput = view.findViewById(R.id.code_input);
        titleView = view.findViewById(R.id.title);
        nameInput = view.findViewById(R.id.name);
        familyInput = view.findViewById(R.id.family);
        resendView = view.findViewById(R.id.tv_resend);
        resendLayout = view.findViewById(R.id.layout_resend);
        callView = view.findViewById(R.id.tv_call);
        usernameInput = view.findViewById(R.id.username);
        descriptionView = view.findViewById(R.id.description);
        nextButton = view.findViewById(R.id.next);
        countryPicker = view.findViewById(R.id.country_code_picker);
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendCode();
            }
        });

        callView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCall();
            }
        });

        // Ties the phone input to the picker so getPhoneNumber can read the number from it.
        countryPicker.registerPhoneNumberTextView(phoneInput);


        nextButton.setOnClickListener(this::onNextClick);

        // One watcher serves all five inputs. Only afterTextChanged acts, re-checking the Next
        // button against the current step whichever field changed.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        };

        phoneInput.addTextChangedListener(textWatcher);
        codeInput.addTextChangedListener(textWatcher);
        nameInput.addTextChangedListener(textWatcher);
        familyInput.addTextChangedListener(textWatcher);
        usernameInput.addTextChangedListener(textWatcher);
        // Starts disabled; the first text change in any watched field decides whether it turns on.
        disableNextButton();
        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The dots act as a placeholder only while the code field lacks focus.
                if (hasFocus) {
                    codeInput.setHint("");
                } else {
                    codeInput.setHint("• • • • ");
                }
            }
        });

        // A saved token means sign-in already happened. A missing name resumes at step 3;
        // otherwise a missing username resumes at step 4; otherwise the screen starts at step 1.
        if (!Session.getInstance().getUserToken().equals("") && Session.getInstance().getUserProfile().name == null) {
            step = 3;
        } else if (!Session.getInstance().getUserToken().equals("") && Session.getInstance().getUserProfile().username == null) {
            step = 4;
        }
        // Steps 3 and 4 write into the saved account's profile.
        account = Session.getInstance();

        // Runs after the step is chosen, so the matching inputs show.
        showStep();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * Decides whether Next is usable for the current step; called from the shared watcher after
     * each edit.
     */
    void updateNextButton() {
        switch (step) {
            case 1:
                try {
                    // Parsed with the selected country as the default region; when the number
                    // resolves to a region, the picker switches to it.
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneInput.getText().toString(),
                            countryPicker.getSelectedCountryNameCode());
                    String regionCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
                    if (regionCode != null) {
                        countryPicker.setCountryForNameCode(regionCode);
                    }
                    // Enabling counts raw characters and needs more than 9, so 0123456789 (10
                    // characters) passes and 9 characters do not; a parse failure always disables.
                    if (phoneInput.getText().length() > 9) {
                        enableNextButton();
                    } else {
                        disableNextButton();
                    }
                } catch (NumberParseException e) {
                    disableNextButton();
                }

                break;
            case 2:
                // The code must be exactly four characters, so a fifth disables Next again.
                if (codeInput.getText().length() == 4) {
                    enableNextButton();
                } else {
                    disableNextButton();
                }
                break;
            case 3:
                // First and last name both need at least one character.
                if (nameInput.getText().length() > 0 && familyInput.getText().length() > 0) {
                    enableNextButton();
                } else {
                    disableNextButton();
                }
                break;
            case 4:
                // Any non-empty username enables Next, and the server decides whether it is
                // accepted.
                if (usernameInput.getText().length() > 0) {
                    enableNextButton();
                } else {
                    disableNextButton();
                }
                break;
        }
    }
}
