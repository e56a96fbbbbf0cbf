/*
 * Reads the phone's contacts once READ_CONTACTS is granted, sends them to the server for suggested
 * invites, and shows a searchable list of those neither invited nor in the app, each with an
 * invite button. Each loadPage refreshes the invite count. It then does one of three things,
 * depending on what is cached: reads contacts on a new thread, requests suggestions, or just
 * re-filters. Filters run on one shared executor and post their rows to the main thread, where
 * they replace the list. Permission and settings results arrive through listeners that
 * onViewCreated registers on MainActivity, using request code 0.
 */
package sys.social.clubhouseun.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetSuggestedInvites;
import sys.social.clubhouseun.api.methods.InviteToApp;
import sys.social.clubhouseun.api.methods.Me;
import sys.social.clubhouseun.api.model.Contact;
import sys.social.clubhouseun.api.model.FullUser;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.core.EmptyResponse;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.base.api.ApiCallback;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.api.ApiError;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.dialogs.CancelConfirmDialog;
import sys.social.clubhouseun.util.AppUtils;

public class InviteContactsFragment extends BaseListFragment<FullUser> {
    private SearchView searchView;
    private SearchView.OnQueryTextListener queryListener;
    private ContactsAdapter contactsAdapter;
    private TextView titleView;
    /**
     * Null until read. loadPage uses null to decide whether the phone must be read again. It is
     * written on the background thread that runs loadContacts.
     */
    private List<Contact> contacts = null;

    /**
     * Maps each cleaned number to its contact's name. It is filled while reading and used by
     * filterSuggestions to put local names back onto the server's contacts. A number shared by two
     * contacts keeps the name read last.
     */
    private final Map<String, String> phoneNames = new HashMap<>();
    /**
     * Stays null until a non-empty suggestion response arrives. An empty response leaves it null,
     * so the next loadPage asks the server again.
     */
    private List<Contact> suggestedContacts = null;
    private int inviteCount = 0;
    /** Runs the filters one at a time, in the order typed, so the last query's rows are shown last. */
    private static final Executor filterThread = Executors.newSingleThreadExecutor();

    public InviteContactsFragment() {
        super(50);
    }
    /**
     * Returns true on Lollipop and older, where the permission comes with install, or when it is
     * already granted. Otherwise it returns false and loading resumes from a later callback. After
     * an earlier permanent denial it shows the settings dialog, posted because this can run on
     * loadContacts' background thread. Otherwise it asks the system, and the answer comes to
     * onPermissionResult.
     */
    private boolean hasContactsPermission() {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            return true;

        if(Session.isPermissionDenied()) {
            new Handler(Looper.getMainLooper()).post(this::showPermissionDialog);
            return false;
        }

        ActivityCompat.requestPermissions(getActivity(),
                new String[] { Manifest.permission.READ_CONTACTS }, 0);
        return false;
    }

    /**
     * The count is stored even when the fragment is hidden, so a later decrement starts from it.
     * Only the title and search box wait for visibility. A count of zero changes the title but
     * leaves the search box as it was.
     */
    private void setInviteCount(int count) {
        this.inviteCount = count;
        if(!isVisible())
            return;
        if(inviteCount > 0) {
            titleView.setText(getResources().getQuantityString(R.plurals.invites, count, count).toUpperCase());
            searchView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(getString(R.string.zero_invite));
        }
    }

    /**
     * Yields one Contact per phone number, so a person with two numbers gives two entries with the
     * same name. The list is empty if the fragment is detached, the cursor is null or there are no
     * contacts.
     */
    private List<Contact> readPhoneContacts() {
        List<Contact> contacts = new ArrayList<>();

        if (getActivity() == null) return contacts;

        ContentResolver cr = getActivity().getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        if ((cur != null ? cur.getCount() : 0) > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));

                int phoneCount = cur.getInt(cur.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER));

                if (phoneCount > 0) {
                    // One extra query is made per contact that has numbers, matching phone rows by
                    // the contact's id.
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);

                    while (pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));

                        // Only outer spaces are trimmed; spaces or dashes inside the number stay.
                        // An 11-character number that starts with 0 drops the 0 and gains the
                        // 3-character prefix. It becomes 13 characters, the length the
                        // typed-number check in filterSuggestions expects.
                        String phoneClean = phoneNo.trim();
                        // local numbers with a leading 0 get the +98 country prefix
                        if (!phoneClean.startsWith("+") && phoneClean.length() == 11 && phoneClean.startsWith("0"))
                            phoneClean = "+98" + phoneClean.substring(1);

                        contacts.add(new Contact(name, phoneClean));
                        phoneNames.put(phoneClean, name);
                    }
                    pCur.close();
                }
            }
        }
        if (cur != null) cur.close();

        return contacts;
    }

    /**
     * Settings results are delivered here only after the activity passes them on. The result is
     * matched against request code 0 from showPermissionDialog.
     */
    private void registerSettingsResult() {
        ((MainActivity) getActivity()).addActivityResultListener((requestCode, resultCode, data) -> onSettingsResult(requestCode, resultCode, data));
    }

    /**
     * Each onViewCreated adds another listener to the activity; the isAdded check in the handler
     * keeps listeners from closed screens silent.
     */
    private void registerPermissionResult() {
        ((MainActivity) getActivity()).addPermissionResultListener((requestCode, permissions, grantResults) -> onPermissionResult(requestCode, permissions, grantResults));
    }

    /**
     * Every change to the text queues a filter. Returning false leaves the SearchView's default
     * handling in place.
     */
    private void createQueryListener() {
        queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                filterContacts(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        };
    }

    /**
     * The search panel replaces the toolbar's usual look: no shadow, no side insets and no
     * navigation icon, so the panel's own back button is the way out.
     */
    private void setupSearchToolbar(View searchPanel) {
        getToolbar().addView(searchPanel);
        getToolbar().setElevation(0);
        getToolbar().setContentInsetsAbsolute(0, 0);
        ViewGroup.LayoutParams params = getToolbar().getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getToolbar().setLayoutParams(params);
        getToolbar().setNavigationIcon(null);
    }

    /**
     * The settings screen returns no grant result, so the permission is checked again here.
     */
    private void onSettingsResult(int requestCode, int resultCode, Intent data) {
        // The activity keeps the listeners of screens already closed; those ignore the result.
        if(requestCode != 0 || !isAdded())
            return;

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            showEmptyState();
        }
    }

    /**
     * A grant counts only when exactly one result came back and it is granted.
     */
    private void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode != 0 || !isAdded())
            return;

        if (grantResults.length==1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // When the system will no longer show its rationale after a denial, the flag is
            // stored. hasContactsPermission then opens the settings dialog instead of asking
            // again.
            showEmptyState();
            // handle the situation that permission is denied
            if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS))
                Session.setPermissionDenied(true);
        }
    }

    /**
     * Clearing first makes each filter's rows replace the previous ones instead of being added to
     * them. false reports that there are no further pages.
     */
    private void showContactResults(List<FullUser> contactList) {
        data.clear();
        onDataLoaded(contactList, false);
    }

    private void onBackClicked(View v) {
        getActivity().onBackPressed();
    }

    /**
     * Posted to the main thread by loadContacts after the phone has been read.
     */
    private void refreshList() {
        reset();
        fetchSuggestedInvites();
    }

    /**
     * Runs on the filter thread, queued by filterContacts. It builds FullUser rows and hands them
     * to the main thread. An empty query matches every suggestion.
     */
    private void filterSuggestions(String query) {
        final List<FullUser> filteredList = new ArrayList<>();
        int i = 0;
        final int LIMIT = 50;
        filteredList.clear();

        if(suggestedContacts != null)
            for (Contact contact: suggestedContacts) {
                // The server's name is replaced with the local one looked up by number.
                contact.name = phoneNames.get(contact.phone_number);

                // Quoting makes the query literal, so a typed "+" or "(" matches itself. The text
                // searched is the name followed directly by the number, with case ignored.
                Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
                if (query.equals("") || pattern.matcher(contact.name + contact.phone_number).find()) {
                    FullUser item = new FullUser();
                    item.name = contact.name;
                    item.dsplayname = contact.phone_number;
                    String in_app = contact.in_app? getString(R.string.yes) : getString(R.string.no);
                    String is_invited = contact.is_invited? getString(R.string.yes) : getString(R.string.no);
                    // The invite button in ContactRowHolder.onBind reads this text to decide
                    // whether the contact was already invited.
                    item.bio = contact.phone_number + getString(R.string.contact_separator)
                            + getString(R.string.contact_in_app, in_app) + getString(R.string.contact_separator)
                            + getString(R.string.contact_is_invited, is_invited) + getString(R.string.contact_separator)
                            + getString(R.string.contact_num_friends, contact.num_friends);
                    filteredList.add(item);

                    // Stops after 50 matching rows.
                    if (++i >= LIMIT)
                        break;
                }
            }

        // With no match, a query of "+" followed by 12 digits (13 characters in all) becomes a
        // bare row, so a number not in the list can still be invited. Its empty name makes the row
        // show the number instead.
        if (filteredList.isEmpty() && !TextUtils.isEmpty(query) && query.startsWith("+") &&
                query.length() == 13 && TextUtils.isDigitsOnly(query.substring(1)) ) {
            FullUser item = new FullUser();
            item.name = "";
            item.dsplayname = query;
            item.bio = "";
            filteredList.add(item);
        }
        // The results are posted because the list data and adapter are changed on the main thread.
        new Handler(Looper.getMainLooper()).post(()->showContactResults(filteredList));
    }

    /**
     * Runs on the thread started by loadPage and is also called from the permission and settings
     * callbacks. Each UI step is posted to the main thread.
     */
    private void loadContacts() {
        if(!hasContactsPermission()) {
            new Handler(Looper.getMainLooper()).post(this::showEmptyState);
            return;
        }

        contacts = readPhoneContacts();

        // A hidden fragment keeps the read contacts, so the next loadPage goes straight to
        // fetchSuggestedInvites.
        if(!isVisible())
            return;

        new Handler(Looper.getMainLooper()).post(this::refreshList);
    }

    private void filterContacts(String query) {
        // An empty query matches every suggestion.
        if(query == null)
            query = "";

        final String finalQuery = query;
        filterThread.execute(() -> filterSuggestions(finalQuery));
    }

    /**
     * Clearing the flag first means a cancel here leads to the system request being tried again
     * next time. Confirm opens this app's details screen with request code 0, which comes back to
     * onSettingsResult.
     */
    private void showPermissionDialog() {
        Session.setPermissionDenied(false);
        new CancelConfirmDialog(getActivity(), R.style.Dialog, "Cancel",
                "Settings", "Contact Permission",
                "Contact permission is needed to check your contact list",
                new CancelConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        getActivity().startActivityForResult(intent, 0);
                    }
                    @Override
                    public void onCancel() {
                        showEmptyState();
                    };
                }).show();
    }

    void fetchSuggestedInvites() {
        currentRequest = new GetSuggestedInvites(contacts)
                .setCallback(new FragmentCallback<GetSuggestedInvites.Response>(this) {
            @Override
            public void onSuccess(GetSuggestedInvites.Response response) {
                if(!isVisible())
                    return;

                // A new list replaces the old one only when the response has entries.
                if(response.suggested_invites.size() > 0)
                    suggestedContacts = new ArrayList<>();
                for(int i = 0; i < response.suggested_invites.size(); ++i) {
                    // Only contacts that are neither invited nor already in the app are kept.
                    if (!response.suggested_invites.get(i).is_invited && !response.suggested_invites.get(i).in_app)
                        suggestedContacts.add(response.suggested_invites.get(i));
                }

                currentRequest = null;
                // Re-filtering with the current search text keeps what the user typed in effect
                // once the new suggestions arrive.
                filterContacts(String.valueOf(searchView.getQuery()));
            }
        }).exec();
    }
    @Override
    protected void loadPage(int offset, int count) {
        // Get invite count
        new Me().setCallback(new ApiCallback<Me.Response>() {
                @Override
                public void onError(ApiError error) {
                    error.showError(getActivity());
                }
                @Override
                public void onSuccess(Me.Response response) {
                    setInviteCount(response.num_invites);
                }
            }).exec();

        if(suggestedContacts == null) {
            if(contacts == null)
                new Thread(this::loadContacts).start();
            else
                fetchSuggestedInvites();
        } else {
            filterContacts(String.valueOf(searchView.getQuery()));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initToolbar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getToolbar().setElevation(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is attached only while the fragment is resumed, so text changes during a
        // pause queue no filters.
        searchView.setOnQueryTextListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View searchPanel = LayoutInflater.from(getActivity())
                .inflate(R.layout.search_panel_for_invite_to_clubhouse, null);
        searchView = searchPanel.findViewById(R.id.searchView);
        titleView = searchPanel.findViewById(R.id.title);
        searchPanel.findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        setupSearchToolbar(searchPanel);
        createQueryListener();
        // The search box stays hidden until setInviteCount sees more than zero invites.
        searchView.setVisibility(View.GONE);
        registerPermissionResult();
        registerSettingsResult();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter is cached, so repeated calls return the same instance.
        if(contactsAdapter == null)
            contactsAdapter = new ContactsAdapter();
        return contactsAdapter;
    }

    /**
     * Reads the base class's data list, which showContactResults fills.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactRowHolder> {
        @Override
        public int getItemCount() {
            return data.size();
        }

        @Override
        public void onBindViewHolder(ContactRowHolder holder, int position) {
            holder.bind(data.get(position));
        }

        @Override
        public ContactRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ContactRowHolder();
        }
    }
    private class ContactRowHolder extends BaseViewHolder<FullUser> implements UsableRecyclerView.ClickableRow {
        public TextView nameView;
        public TextView bioView;
        public ImageView photoView;
        /**
         * A separate grey placeholder is made for each row holder.
         */
        private Drawable grayPlaceholder = new ColorDrawable(getResources().getColor(R.color.grey));
        private Button followButton;

        ContactRowHolder() {
            super(getActivity(), R.layout.user_invite_row);
            nameView = findView(R.id.name);
            photoView = findView(R.id.photo);
            followButton = findView(R.id.follow_btn);
            bioView = findView(R.id.bio);
            bioView.setMaxLines(3);
        }

        private void showInviteDialog() {
            final String value = item.dsplayname;
            // Everything except digits and "+" is stripped, so a number typed with spaces or
            // dashes is sent as digits with its plus sign.
            String inviteParam = value.replaceAll("[^0-9+]","");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.invite_dialog_title);
            builder.setMessage(getString(R.string.invite_dialog_text, item.name, inviteParam));
            builder.setPositiveButton(R.string.yes, (dialog, which) ->  sendInvite(inviteParam, dialog, which));


            builder.setNegativeButton(R.string.no, (dialog, which) -> {
                dialog.cancel();
            });

            builder.show();
        }

        private void sendInvite(String inviteParam, DialogInterface dialog, int which) {
            new InviteToApp("", inviteParam, "")
                    .wrapProgress(getActivity())
                    .setCallback(new ApiCallback<EmptyResponse>() {
                @Override
                public void onError(ApiError error) {
                    error.showError(getActivity());
                }
                @Override
                public void onSuccess(EmptyResponse response) {
                    // The count is decremented before it is passed, so 3 becomes 2 and the title
                    // shows 2.
                    setInviteCount(--inviteCount);
                    Toast.makeText(getActivity(), R.string.invite_ok,
                            Toast.LENGTH_SHORT).show();
                };
            }).exec();
        }

        private void onInviteClicked(View button) {
            showInviteDialog();
        }

        @Override
        public void onBind(FullUser item) {
            // Rows built from a typed number have an empty name, so the number is shown instead.
            nameView.setText(TextUtils.isEmpty(item.name)?
                    item.dsplayname : item.name);

            // A bio containing "Is invited: Yes" in any case gets the "already invited" label and
            // no click handler. Setting null also clears a handler left by an earlier bind of this
            // recycled holder. The typed-number row has an empty bio, so it stays invitable.
            boolean is_invited = item.bio.toLowerCase().contains("Is invited: Yes".toLowerCase());
            followButton.setText(is_invited? "already invited" : "invite");
            followButton.setOnClickListener(is_invited? null : this::onInviteClicked);
            bioView.setText(item.bio);

            String photoUrl = item.photoUrl;
            if(photoUrl != null) {
                AppUtils.loadImage(photoView, grayPlaceholder, photoUrl);
            } else {
                photoView.setImageDrawable(grayPlaceholder);
            }
        }

        @Override
        public void onClick() {
        }
    }
}
