package sys.social.clubhouseun.core;

/**
 * The answer of requests that return no data of their own.
 */
public class EmptyResponse {
    public boolean success;
    public String message;
}
