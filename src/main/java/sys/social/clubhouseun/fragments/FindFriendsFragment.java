/*
 * Lets the user pick people to follow from suggestions matched against the phone's contacts, then
 * moves on to the interest screen. When the content view is built, contacts are read at once if
 * the permission is held or not needed. Otherwise a permission dialog is shown, and the code waits
 * for the result that MainActivity forwards; a refusal goes straight to the interest screen. The
 * contacts read are sent with GetSuggestedFollowFriends, and the answers fill a three-column grid.
 * Taps toggle entries in a selection list shared by the fragment and its adapter, and the
 * find-people button follows every selected user in one request.
 */
package sys.social.clubhouseun.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.FollowMultiple;
import sys.social.clubhouseun.api.methods.GetSuggestedFollowFriends;
import sys.social.clubhouseun.api.model.Contact;
import sys.social.clubhouseun.api.model.FollowSuggestion;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.dialogs.ContactPermissionDialog;
import sys.social.clubhouseun.util.AppUtils;
import sys.social.clubhouseun.views.SquircleImageView;

public class FindFriendsFragment extends BaseSearchFragment implements MainActivity.PermissionListener, SuggestionClickListener {

    private RecyclerView contactsList;
    /**
     * Null until loadContacts finishes. It then holds one Contact per phone number read and is
     * what GetSuggestedFollowFriends receives.
     */
    private List<Contact> contacts = null;
    private final Map<String, String> nameByNumber = new HashMap<>();
    private TextView emptyText;
    private Button findPeopleButton;
    private RelativeLayout container;
    /**
     * Gives anonymous callbacks a reference to the fragment, since this inside them means the
     * callback. loadSuggestions passes it to the adapter as the click listener.
     */
    private FindFriendsFragment self = this;
    /**
     * The single selection list. The same object is handed to SuggestionAdapter, so toggles made
     * in onSuggestionClick are what bind reads on redraw and what the find-people button sends.
     */
    private List<FollowSuggestion> selectedSuggestions = new ArrayList<>();
    private SuggestionAdapter suggestionAdapter;

    private void loadSuggestions() {
        new GetSuggestedFollowFriends(contacts)
                .setCallback(new FragmentCallback<GetSuggestedFollowFriends.Response>(this) {
                    @Override
                    public void onSuccess(GetSuggestedFollowFriends.Response response) {
                        // The three-column grid is set on every successful response, before the
                        // empty check.
                        contactsList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
                        List<FollowSuggestion> users = response.users;
                        // With no suggestions, the list is swapped for the empty message.
                        // Otherwise a new adapter replaces any earlier one.
                        if (users.size() == 0) {
                            contactsList.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        } else {
                            suggestionAdapter = new SuggestionAdapter(users, selectedSuggestions, self);
                            contactsList.setAdapter(suggestionAdapter);
                        }
                    }
                }).exec();
    }

    private boolean hasContactsPermission() {
        // Checks the runtime READ_CONTACTS grant for the host activity.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void loadContacts() {
        // A fresh list is built on each call and assigned to the field only after reading ends, so
        // loadSuggestions sees the complete set.
        List<Contact> contacts = new ArrayList<>();
        ContentResolver contentResolver = getActivity().getContentResolver();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // A null cursor counts as zero rows, so the loop is skipped and an empty list is still
        // sent for suggestions.
        if ((cursor != null ? cursor.getCount() : 0) > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // Phone rows are queried only for contacts that report having a number. Each
                // number becomes its own Contact, carrying that contact's display name.
                if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    while (phoneCursor.moveToNext()) {
                        String userPhoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1)).trim();
                        // Local numbers are put in international form: an 11-character number
                        // starting with 0 and without a plus loses the 0 and gains +98. So 0
                        // followed by ten digits becomes +98 followed by those ten digits. Numbers
                        // of other lengths, or containing spaces, stay as trimmed.
                        if (!userPhoneNumber.startsWith("+") && userPhoneNumber.length() == 11 && userPhoneNumber.startsWith("0")) {
                            userPhoneNumber = "+98" + userPhoneNumber.substring(1);
                        }
                        contacts.add(new Contact(name, userPhoneNumber));
                        nameByNumber.put(userPhoneNumber, name);
                    }
                    // Each per-contact cursor is closed before the next contact is read.
                    phoneCursor.close();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.contacts = contacts;
        loadSuggestions();
    }

    private void openInterestScreen() {
        // Uses Navigator.openClearingStack, the same call that ends the follow flow in initViews.
        Navigator.openClearingStack(getActivity(), InterestFragment.class, null);

    }

    private void showPermissionRequest() {
        new ContactPermissionDialog(getActivity(), false);
    }

    private void showContacts() {
        // The container is made visible before contacts are read, so it is on screen while
        // suggestions load.
        container.setVisibility(View.VISIBLE);
        loadContacts();
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // 2423 must match the code used when the permission was requested. Only the first result
        // is read; an empty array, as an interrupted request gives, counts as a refusal.
        if (requestCode == 2423) {
            // A refusal is not retried; it leaves for the interest screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showContacts();
            } else {
                openInterestScreen();
            }
        }
    }

    @Override
    public void onSuggestionClick(FollowSuggestion suggestion, View v) {
        // Membership is toggled using FollowSuggestion's equals, so tapping twice leaves the
        // selection as it was.
        if (selectedSuggestions.contains(suggestion)) {
            selectedSuggestions.remove(suggestion);
        } else {
            selectedSuggestions.add(suggestion);
        }
        // v is the row's itemView, as passed by SuggestionViewHolder.onClick, so select_icon is
        // looked up inside the tapped row. The icon's visibility is read back from the list, so it
        // always matches the selection.
        v.findViewById(R.id.select_icon).setVisibility(selectedSuggestions.contains(suggestion) ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View toolbar = view.findViewById(R.id.toolbar);
        // Hides the toolbar built by the base search screen, after the base has created the view.
        toolbar.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_friends, container, false);
        initViews(view);
        // Before API level M, permissions are granted at install, so contacts are read at once.
        // From M on, the runtime grant is checked first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showContacts();
        } else {
            if (!hasContactsPermission()) {
                showPermissionRequest();
            } else {
                showContacts();
            }
        }
        ((MainActivity) getActivity()).addPermissionResultListener(this);
        return view;
    }


    private void initViews(View view) {
        container = view.findViewById(R.id.container);
        contactsList = view.findViewById(R.id.recycler_contacts);
        emptyText = view.findViewById(R.id.empty_list_tv);
        findPeopleButton = view.findViewById(R.id.find_people_btn);
        findPeopleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selected suggestions become int user IDs in selection order. With nothing
                // selected, an empty list is still sent.
                List<Integer> followingIds = new ArrayList<>();
                for (int i = 0; i < selectedSuggestions.size(); i++) {
                    followingIds.add((int) selectedSuggestions.get(i).user_id);
                }
                new FollowMultiple(followingIds)
                        .wrapProgress(getActivity())
                        .setCallback(new ApiCallback<EmptyResponse>() {
                            @Override
                            public void onSuccess(EmptyResponse response) {
                                // On error the screen stays and the selection is kept, so the
                                // button can be tapped again.
                                Navigator.openClearingStack(getActivity(), InterestFragment.class, null);
                            }

                            @Override
                            public void onError(ApiError error) {
                                error.showError(getActivity());
                            }
                        })
                        .exec();
            }
        });

    }

    /**
     * A non-static inner class: it uses the fragment's getResources and reads the selection list
     * shared with the fragment, not a copy.
     */
    class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder> {
        List<FollowSuggestion> suggestions;
        private SuggestionClickListener listener;
        List<FollowSuggestion> selectedSuggestions;

        public SuggestionAdapter(List<FollowSuggestion> suggestions, List<FollowSuggestion> selectedSuggestions,
                                 SuggestionClickListener listener) {
            this.suggestions = suggestions;
            this.listener = listener;
            this.selectedSuggestions = selectedSuggestions;
        }

        @Override
        public void onBindViewHolder(SuggestionViewHolder holder, int position) {
            holder.bind(suggestions.get(position));
        }

        @Override
        public SuggestionAdapter.SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SuggestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_user_select
                    , parent, false));
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        public class SuggestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SquircleImageView photo;
            private ImageView selectIcon;
            private TextView name;

            public SuggestionViewHolder(View v) {
                super(v);
                this.photo = v.findViewById(R.id.photo);
                this.selectIcon = v.findViewById(R.id.select_icon);
                this.name = v.findViewById(R.id.name);
                // Only the photo toggles selection; taps on the name or elsewhere in the row do
                // nothing.
                photo.setOnClickListener(this);
            }

            public void bind(FollowSuggestion suggestion) {
                // The selection icon is restored from the shared list on every bind, so a recycled
                // row shows the right state.
                final ColorDrawable placeHolder = new ColorDrawable(getResources().getColor(R.color.grey));
                AppUtils.loadImage(photo, placeHolder, suggestion.photo_url);

                name.setText(suggestion.name);
                setSelected(selectedSuggestions.contains(suggestion));
            }

            void setSelected(boolean selected) {
                selectIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
            }


            @Override
            public void onClick(View v) {
                // The position is read at tap time, so the suggestion matches the row's current
                // contents. The whole itemView is passed so the listener can find the row's select
                // icon.
                FollowSuggestion suggestion = suggestions.get(getAdapterPosition());
                listener.onSuggestionClick(suggestion, itemView);
            }
        }

    }


}
