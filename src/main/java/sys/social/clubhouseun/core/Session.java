/*
 * Stores the accounts as one Gson JSON string in the "session" preferences, with the current
 * account's user id under a separate key. Every read parses the stored list afresh and every write
 * rewrites the whole list, so a returned Account only changes storage once it is passed back to
 * save. Blocked users are kept per account under a key built from the current user id, so
 * switching accounts switches the block list.
 */
package sys.social.clubhouseun.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sys.social.clubhouseun.App;
import sys.social.clubhouseun.api.model.Account;
import sys.social.clubhouseun.api.model.FullUser;

/**
 * The signed-in accounts, kept in SharedPreferences. One of them is current; with none, the
 * current account is a signed-out one whose token is "".
 */
public class Session {
    private static final String ACCOUNTS = "accounts";
    private static final String CURRENT = "current";

    private static SharedPreferences prefs() {
        return App.context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static List<Account> getAccounts() {
        List<Account> accounts = AppComponent.getInstance().getGson().fromJson(
                prefs().getString(ACCOUNTS, "[]"), new TypeToken<List<Account>>() { }.getType());
        // Gson can give null instead of a list, for example for stored "null"; callers then get an
        // empty list.
        return accounts == null ? new ArrayList<>() : accounts;
    }

    private static void saveAccounts(List<Account> accounts, String currentId) {
        prefs().edit().putString(ACCOUNTS, AppComponent.getInstance().getGson().toJson(accounts))
                .putString(CURRENT, currentId).apply();
    }

    /** The current account; never null. */
    public static Account getInstance() {
        String current = prefs().getString(CURRENT, "");
        for (Account account : getAccounts()) {
            if (account.getUserID().equals(current)) {
                return account;
            }
        }
        // No stored id matches, as after logging out of the last account: a placeholder with empty
        // id and token, which is not written to the preferences here.
        return new Account("", "", false, new FullUser(), "", "", false, false, false, "");
    }

    public static boolean isLoggedIn() {
        return !getInstance().getUserToken().isEmpty();
    }

    /** Stores the account, replacing the stored one with the same id, and makes it current. */
    public static void save(Account account) {
        List<Account> accounts = getAccounts();
        // Removing first keeps at most one entry per user id; the saved account moves to the end
        // of the list.
        accounts.removeIf(a -> a.getUserID().equals(account.getUserID()));
        accounts.add(account);
        saveAccounts(accounts, account.getUserID());
    }

    public static void switchAccount(String userId) {
        prefs().edit().putString(CURRENT, userId).apply();
    }

    public static void removeAccount(String userId) {
        List<Account> accounts = getAccounts();
        accounts.removeIf(a -> a.getUserID().equals(userId));
        String current = prefs().getString(CURRENT, "");
        // Removing the current account leaves no current id, so getInstance falls back to the
        // signed-out placeholder.
        saveAccounts(accounts, current.equals(userId) ? "" : current);
    }

    /** Forgets the current account; the first remaining one, if any, becomes current. */
    public static void logOut() {
        removeAccount(getInstance().getUserID());
        List<Account> left = getAccounts();
        // Example: with accounts A and B and A current, logOut removes A, then B becomes current.
        switchAccount(left.isEmpty() ? "" : left.get(0).getUserID());
    }

    public static void setPhotoUrl(String photoUrl) {
        Account account = getInstance();
        // Only a signed-in account is written back; the placeholder is left unstored.
        if (isLoggedIn()) {
            account.getUserProfile().photoUrl = photoUrl;
            save(account);
        }
    }

    public static boolean isPermissionDenied() {
        return prefs().getBoolean("permission_denied", false);
    }

    public static void setPermissionDenied(boolean denied) {
        prefs().edit().putBoolean("permission_denied", denied).apply();
    }

    private static String blockedKey() {
        // The key depends on the current account at call time, so each account has its own set.
        return "blocked_" + getInstance().getUserID();
    }

    public static boolean isBlocked(long userId) {
        return prefs().getStringSet(blockedKey(), new HashSet<>()).contains(String.valueOf(userId));
    }

    public static void addBlockedUser(long userId) {
        // The set from getStringSet must not be changed in place, so a copy is edited and written
        // back.
        Set<String> blocked = new HashSet<>(prefs().getStringSet(blockedKey(), new HashSet<>()));
        blocked.add(String.valueOf(userId));
        prefs().edit().putStringSet(blockedKey(), blocked).apply();
    }

    public static void removeBlockedUser(long userId) {
        Set<String> blocked = new HashSet<>(prefs().getStringSet(blockedKey(), new HashSet<>()));
        blocked.remove(String.valueOf(userId));
        prefs().edit().putStringSet(blockedKey(), blocked).apply();
    }

    public static void setLastNotificationId(int notificationId) {
        prefs().edit().putInt("last_notification_id", notificationId).apply();
    }
}
