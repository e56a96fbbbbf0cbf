/*
 * Lists the notifications for the id given in the fragment arguments, loaded in pages of 50 as
 * soon as the fragment attaches. Each page callback feeds the inherited list data, and the first
 * page also records the newest notification id in the session. A private adapter binds the
 * inherited data list to view holders that show sender, message and relative time. A tap either
 * joins a channel through MainActivity or opens the sender's profile.
 */
package sys.social.clubhouseun.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import sys.social.clubhouseun.MainActivity;
import sys.social.clubhouseun.R;
import sys.social.clubhouseun.api.methods.GetNotifications;
import sys.social.clubhouseun.api.model.Notification;
import sys.social.clubhouseun.appkit.views.UsableRecyclerView;
import sys.social.clubhouseun.core.Navigator;
import sys.social.clubhouseun.base.api.FragmentCallback;
import sys.social.clubhouseun.base.fragments.BaseListFragment;
import sys.social.clubhouseun.base.ui.BaseViewHolder;
import sys.social.clubhouseun.core.Session;
import sys.social.clubhouseun.util.AppUtils;

public class NotificationsFragment extends BaseListFragment<Notification> {
    /**
     * Created once by createAdapter and returned on every later call.
     */
    private NotificationAdapter adapter;

    public NotificationsFragment() {
        // Same value, 50, as the page size requested in loadPage.
        super(50);
    }

    @Override
    protected void loadPage(int offset, int count) {
        Bundle args = getArguments();
        int id = args.getInt("id");

        // Page size is fixed at 50 and the page number is offset / 50 + 1, so offset 50 loads page
        // 2.
        currentRequest = new GetNotifications(id, 50, offset / 50 + 1)
                .setCallback(new FragmentCallback<GetNotifications.Response>(this) {
                    @Override
                    public void onSuccess(GetNotifications.Response result) {
                        currentRequest = null;
                        // Passes true while rows already held plus this page are fewer than
                        // result.count, e.g. 100 + 0 + 50 < 160 is true.
                        onDataLoaded(result.notifications,
                                data.size() +
                                        preloadedData.size()
                                        + result.notifications.size() < result.count);
                        saveLatestId(result);
                    }

                    private void saveLatestId(GetNotifications.Response response) {
                        // Only the first page (offset 0) with at least one notification updates
                        // the stored last id, and it takes the item at index 0 of that page.
                        if (offset == 0 && response.notifications != null
                                && response.notifications.size() > 0) {
                            Session.setLastNotificationId(response.notifications.get(0).notificationId);
                        }
                    }
                })
                .exec();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Loading starts on attach, before any view exists, and the title is set afterwards.
        loadData();
        setTitle(R.string.notifications_title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Elevation is set to 0 again after each configuration change, as after view creation, so
        // the toolbar stays flat.
        getToolbar().setElevation(0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar().setElevation(0);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Lazy creation means repeated calls share one adapter reading the same data list.
        if (adapter == null) {
            adapter = new NotificationAdapter();
        }
        return adapter;
    }

    private class NotificationViewHolder extends BaseViewHolder<Notification> implements UsableRecyclerView.ClickableRow {
        public TextView nameView;
        public TextView messageView;
        public TextView timeView;
        public ImageView photoView;
        private Drawable placeholderDrawable;

        public NotificationViewHolder() {
            super(getActivity(), R.layout.notification_list_row);
            // Grey placeholder used both while a photo loads and when there is none.
            placeholderDrawable = new ColorDrawable(getResources().getColor(R.color.grey));
            nameView = findView(R.id.name);
            messageView = findView(R.id.message);
            timeView = findView(R.id.time);
            photoView = findView(R.id.photo);
        }

        @Override
        public void onBind(Notification notification) {
            // Rows flagged inUnread draw at full opacity, and all others are dimmed to 0.8.
            itemView.setAlpha(notification.inUnread ? 1.0f : 0.8f);

            if (notification.userProfile != null) {
                nameView.setText(notification.userProfile.name);
            } else {
                // Falls back to a fixed label when the sender profile is missing.
                nameView.setText("someone");
            }

            messageView.setText(notification.message);
            // timeCreated must be non-null; it is shown relative to now, e.g. as a few minutes
            // ago.
            timeView.setText(DateUtils.getRelativeTimeSpanString(notification.timeCreated.getTime()));

            // The photo is loaded only when both the profile and its URL exist; otherwise the
            // placeholder is set directly, so a recycled row does not keep an earlier picture.
            if (notification.userProfile != null && notification.userProfile.photoUrl != null) {
                AppUtils.loadImage(photoView, placeholderDrawable, notification.userProfile.photoUrl);
            } else {
                photoView.setImageDrawable(placeholderDrawable);
            }
        }

        /**
         * Routes the tap using the item bound to this row.
         */
        @Override
        public void onClick() {
            // notification types 3 and 9 open their channel, all others open the user's profile
            if (item.type == 3
                    || item.type == 9) {
                ((MainActivity) getActivity()).joinChannel(item.channel);
                return;
            }

            // A notification without a sender has no profile to open.
            if (item.userProfile == null)
                return;
            // The profile screen receives the sender's user id under the id key.
            Bundle bundle = new Bundle();
            bundle.putInt("id", item.userProfile.userId);
            Navigator.navigate(getActivity(), ProfileFragment.class, bundle);
        }
    }

    private class NotificationAdapter extends RecyclerView.Adapter<NotificationViewHolder> {
        @Override
        public void onBindViewHolder(NotificationViewHolder holder, int position) {
            // Positions index the inherited data list directly.
            holder.bind(data.get(position));
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new NotificationViewHolder();
        }

        @Override
        public int getItemCount() {
            // Counts only data; rows in preloadedData are not shown by this adapter.
            return data.size();
        }
    }
}
