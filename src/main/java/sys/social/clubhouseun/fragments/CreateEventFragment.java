/*
 * Shows a form for scheduling an event with a title, an optional second host, a date, a time and a
 * description, and sends it either as a new event or as changes to an existing one. When the
 * arguments carry "event_json", onViewCreated decodes it with Gson, and populateEvent fills the
 * form and rebinds the publish button to edit mode. The pickers hold the values that submitEvent
 * sends. The selected-date and selected-time labels only display those values, and their being
 * non-empty is the check that a choice was made. The guest comes back from a followers list
 * through onGuestSelected, and both create and edit pop this screen on success.
 */
package sys.social.clubhouseun.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.CreateEvent;
import sys.social.clubhouseun.api.methods.EditEvent;
import sys.social.clubhouseun.api.methods.GetProfile;
import sys.social.clubhouseun.api.model.Event;
import sys.social.clubhouseun.api.model.FullUser;
import sys.social.clubhouseun.core.AppComponent;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.ui.FragmentHost;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.ui.base.BaseFragment;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.util.AppUtils;
import sys.social.clubhouseun.views.SquircleImageView;

public class CreateEventFragment extends BaseFragment {

    /**
     * selectedDate and selectedTime start empty and get text only from the picker listeners or
     * populateEvent; submitEvent treats empty text as "not chosen yet".
     */
    private TextView userScreenName, selectedGuest, selectedDate, selectedTime, descriptionCounter, publishButton;

    private EditText eventName, description;
    private SquircleImageView userAvatar;
    /**
     * At most one guest is kept: a new pick from the followers list replaces it, and populateEvent
     * may preset it from the event's hosts.
     */
    private FullUser guest;
    private FullUser currentUser;

    /**
     * These pickers, not the label texts, supply the year, month, day, hour and minute that
     * submitEvent turns into a timestamp.
     */
    private DatePicker datePicker;
    private TimePicker timePicker;

    @Override
    protected void loadHostProfile() {
        // The profile is fetched by the "id" argument. currentUser is set only when this request
        // succeeds, so submitEvent takes the host's id from the argument.
        int userId = getArguments().getInt("id");
        // currentRequest holds this call until onSuccess clears it.
        currentRequest = new GetProfile(userId)
                .setCallback(new FragmentCallback<GetProfile.Response>(this) {
                    @Override
                    public void onSuccess(GetProfile.Response response) {
                        currentRequest = null;
                        currentUser = response.userProfile;

                        userScreenName.setText(currentUser.name);
                        // The same grey drawable serves as the loading placeholder and as the
                        // final image when the profile has no photo.
                        ColorDrawable placeholder = new ColorDrawable(getResources().getColor(R.color.grey));
                        if (currentUser.photoUrl != null) {
                            AppUtils.loadImage(userAvatar, placeholder, currentUser.photoUrl);
                        } else {
                            userAvatar.setImageDrawable(placeholder);
                        }

                        hideProgress();
                    }
                }).exec();
    }

    @Override
    public void onContentReady() {

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.create_event, container, false);

        root.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);
        publishButton = root.findViewById(R.id.btn_publish);
        publishButton.setOnClickListener(this::onPublishClicked);

        eventName = root.findViewById(R.id.event_name);
        userAvatar = root.findViewById(R.id.user_avatar);
        userScreenName = root.findViewById(R.id.user_screen_name);

        root.findViewById(R.id.select_guest).setOnClickListener(this::onSelectGuestClicked);
        selectedGuest = root.findViewById(R.id.selected_guest);

        root.findViewById(R.id.select_date).setOnClickListener(this::toggleDatePicker);
        selectedDate = root.findViewById(R.id.selected_date);
        datePicker = root.findViewById(R.id.date_picker);

        // The minimum date is the current moment, so the user cannot pick an earlier day. init
        // starts the picker on today and registers onDateChanged.
        Calendar calendar = Calendar.getInstance();
        datePicker.setMinDate(calendar.getTimeInMillis());
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this::onDateChanged);

        root.findViewById(R.id.select_time).setOnClickListener(this::onSelectTimeClicked);
        selectedTime = root.findViewById(R.id.selected_time);
        timePicker = root.findViewById(R.id.time_picker);
        timePicker.setOnTimeChangedListener(this::onTimeChanged);

        description = root.findViewById(R.id.description);
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Remaining count is 200 minus the current length, e.g. 15 typed characters show
                // "185 characters remaining".
                descriptionCounter.setText(200 - charSequence.length() + " characters remaining");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The watcher reads descriptionCounter only when the text changes, and that happens after
        // this assignment, including the setText in populateEvent.
        descriptionCounter = root.findViewById(R.id.description_counter);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar().setVisibility(View.GONE);
        loadContent();

        // Edit mode must be applied after createContentView has built the views, because
        // populateEvent writes straight into them.
        if (getArguments() != null && getArguments().getString("event_json", null) != null) {
            Event event = AppComponent.getInstance().getGson().fromJson(getArguments().getString("event_json"), Event.class);
            populateEvent(event);
        }
    }

    private void toggleDatePicker(View v) {
        toggleDatePickerVisibility();
    }

    private void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are zero-based, so monthOfYear 0 is shown as month 1.
        selectedDate.setText(year + " / " + (monthOfYear + 1) + " / " + dayOfMonth);
    }

    private void onSelectTimeClicked(View v) {
        toggleTimePicker();
    }

    private void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Minutes are not zero-padded: 9:05 is shown as "9 : 5".
        selectedTime.setText(hourOfDay + " : " + minute);
    }

    private void onCancelClicked(View v) {
        getActivity().onBackPressed();
    }

    private void onPublishClicked(View v) {
        // A null event selects the create branch in submitEvent.
        submitEvent(null);
    }

    private void onSelectGuestClicked(View v) {
        openGuestPicker();
    }

    private void onGuestSelected(FullUser guest) {
        this.guest = guest;
        selectedGuest.setText(guest.name);
    }

    private void onEditClicked(Event e, View v) {
        submitEvent(e);
    }

    /**
     * Edit-mode listener installed by populateEvent; it writes the same "year / month / day"
     * format as onDateChanged.
     */
    private void onEditDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        String dateString = year + " / " + (monthOfYear + 1) + " / " + dayOfMonth;
        selectedDate.setText(dateString);
    }

    /**
     * Checks run in order (name, date label, time label); the first failure shows a toast and
     * returns without sending. A null e creates a new event, and a non-null e edits that event.
     */
    private void submitEvent(Event e) {
        if(TextUtils.isEmpty(eventName.getText())) {
            Toast.makeText(getActivity(), "Enter event name", Toast.LENGTH_SHORT).show();
            return;
        }

        if(TextUtils.isEmpty(selectedDate.getText())) {
            Toast.makeText(getActivity(), "Select event date", Toast.LENGTH_SHORT).show();
            return;
        }

        if(TextUtils.isEmpty(selectedTime.getText())) {
            Toast.makeText(getActivity(), "Select event time", Toast.LENGTH_SHORT).show();
            return;
        }

        Calendar cal = new GregorianCalendar();
        // clear() zeroes every field first, so the seconds and milliseconds of the result are 0.
        // The instant is computed in the device's default time zone.
        cal.clear();
        // getHour and getMinute exist from API 23; older devices use the deprecated getCurrentHour
        // and getCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
        } else {
            //noinspection deprecation
            cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }

        // Sent in whole seconds, e.g. 1,700,000,000,000 ms becomes 1,700,000,000.
        long time = cal.getTimeInMillis()/1000L;

        String name = String.valueOf(eventName.getText());
        String descr = String.valueOf(description.getText());
        // The host list is the "id" argument first, then the guest's id when one is set, so it
        // holds one or two ids.
        List<Integer> userIds = new ArrayList<>();
        userIds.add(getArguments().getInt("id"));
        if(guest != null) {
            userIds.add(guest.userId);
        }

        if(e == null) {
            new CreateEvent(userIds, descr, time, name).wrapProgress(getActivity())
                    .setCallback(new ApiCallback<EmptyResponse>() {
                        @Override
                        public void onError(ApiError error) {
                            Toast.makeText(getActivity(), "failed", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(EmptyResponse response) {
                            Toast.makeText(getActivity(), "Event created", Toast.LENGTH_SHORT).show();
                            Navigator.pop(CreateEventFragment.this);
                        }
                    }).exec();
        } else {
            // clubId stays null when the event has no club, and the event's member-only flag and
            // id are passed through unchanged.
            String clubId = null;
            if(e.club != null) {
                clubId = String.valueOf(e.club.club_id);
            }
             new EditEvent(userIds, descr, time, name, clubId, e.isMemberOnly, String.valueOf(e.eventId))
                     .wrapProgress(getActivity()).setCallback(new ApiCallback<EmptyResponse>() {
                 @Override
                 public void onError(ApiError error) {
                     Toast.makeText(getActivity(), "failed", Toast.LENGTH_SHORT).show();
                 }

                 @Override
                 public void onSuccess(EmptyResponse response) {
                     Toast.makeText(getActivity(), "Event edited", Toast.LENGTH_SHORT).show();
                     Navigator.pop(CreateEventFragment.this);
                 }
             }).exec();
        }
    }

    private void openGuestPicker() {
        Bundle bundle = new Bundle();
        // The followers list is for the session user. Integer.parseInt throws if the stored id is
        // not numeric.
        bundle.putInt("id", Integer.parseInt(Session.getInstance().getUserID()));
        bundle.putString("type", "invite_to_event");

        FollowersFragment followersFragment = new FollowersFragment();
        // The chosen follower is delivered back through onGuestSelected, which fills guest and the
        // guest label.
        followersFragment.setListener(this::onGuestSelected);
        bundle.putBoolean("_can_go_back", true);
        followersFragment.setArguments(bundle);

        // If the hosting activity is not a FragmentHost, nothing is shown and the tap has no
        // effect.
        if (getActivity() instanceof FragmentHost) {
            FragmentHost fragmentHost = (FragmentHost) getActivity();
            fragmentHost.showFragment(followersFragment);
        }
    }

    private void populateEvent(Event e) {
        publishButton.setText("Edit");
        // Replaces the create listener so that publishing sends the loaded event to submitEvent
        // and takes the edit branch.
        publishButton.setOnClickListener(v -> {
            onEditClicked(e, v);
        });

        eventName.setText(e.name);
        description.setText(e.description);
        // The guest is the first host whose id, compared as a string, differs from the session
        // user's id. If every host is the session user, guest stays null.
        for(FullUser u : e.hosts) {
            if(!Session.getInstance().getUserID().equals(String.valueOf(u.userId))) {
                guest = u;
                selectedGuest.setText(u.name);
                break;
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(e.timeStart);
        // Re-initialising moves the picker to the event's start day and swaps the listener to
        // onEditDateChanged. The label is filled right below because init does not write it.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), (view, year, monthOfYear, dayOfMonth) -> {
            onEditDateChanged(view, year, monthOfYear, dayOfMonth);
        });
        String editDate = calendar.get(Calendar.YEAR) + " / " + (calendar.get(Calendar.MONTH)+ 1) + " / " + calendar.get(Calendar.DAY_OF_MONTH);
        selectedDate.setText(editDate);

        // The deprecated setters are used on every API level here. The time label is then set
        // explicitly with the same unpadded "hour : minute" format.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        String clock = calendar.get(Calendar.HOUR_OF_DAY) + " : " + calendar.get(Calendar.MINUTE);
        selectedTime.setText(clock);
    }

    /**
     * The time picker is hidden first, so at most one picker is open at a time. Only GONE counts
     * as hidden, so an INVISIBLE date picker is set to GONE.
     */
    private void toggleDatePickerVisibility() {
        if (timePicker.getVisibility() == View.VISIBLE) {
            timePicker.setVisibility(View.GONE);
        }
        if (datePicker.getVisibility() == View.GONE) {
            datePicker.setVisibility(View.VISIBLE);
        } else {
            datePicker.setVisibility(View.GONE);
        }
    }

    /**
     * Mirror of toggleDatePickerVisibility: it closes the date picker, then flips the time picker
     * between GONE and VISIBLE.
     */
    private void toggleTimePicker() {
        if (datePicker.getVisibility() == View.VISIBLE) {
            datePicker.setVisibility(View.GONE);
        }
        if (timePicker.getVisibility() == View.GONE) {
            timePicker.setVisibility(View.VISIBLE);
        } else {
            timePicker.setVisibility(View.GONE);
        }
    }
}
