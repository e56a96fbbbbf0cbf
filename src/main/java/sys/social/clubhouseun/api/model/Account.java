/*
 * Holds a signed-in account's ids, tokens, profile and status flags, all set at once by the
 * constructor. Only the user id, the auth token, the profile and the waitlist flag can be read
 * back, and the waitlist flag is the one field that can change afterward.
 */
package sys.social.clubhouseun.api.model;

/**
 * A signed-in account as Session keeps it. A signed-out account has the token "".
 */
public class Account {
    private String userId;
    private String authToken;
    private boolean isWaitlisted;
    private FullUser userProfile;
    private String accessToken;
    private String refreshToken;
    private boolean isOnboarding;
    private boolean isVerified;
    private boolean success;
    private String phoneNumber;

    public Account(String userId, String authToken, boolean isWaitlisted, FullUser userProfile,
                   String accessToken, String refreshToken, boolean isOnboarding, boolean isVerified,
                   boolean success, String phoneNumber) {
        this.userId = userId;
        this.authToken = authToken;
        this.isWaitlisted = isWaitlisted;
        this.userProfile = userProfile;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.isOnboarding = isOnboarding;
        this.isVerified = isVerified;
        this.success = success;
        this.phoneNumber = phoneNumber;
    }

    /**
     * The id is kept as a String, while User.userId is an int; compare via String.valueOf, as
     * Event.isMyEvent does.
     */
    public String getUserID() {
        return userId;
    }

    /**
     * Returns authToken, not accessToken or refreshToken.
     */
    public String getUserToken() {
        return authToken;
    }

    public FullUser getUserProfile() {
        return userProfile;
    }

    public boolean isWaitlisted() {
        return isWaitlisted;
    }

    public void setWaitlisted(boolean waitlisted) {
        isWaitlisted = waitlisted;
    }
}
