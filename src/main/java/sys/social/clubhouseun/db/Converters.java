package sys.social.clubhouseun.db;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Date;

public class Converters {
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * Values are epoch milliseconds in both directions, so 5000 and new Date(5000) convert into
     * each other. null stays null.
     */
    public static Date timestampToDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    public static String jsonToString(JsonObject json) {
        return json == null ? null : json.toString();
    }

    /**
     * This is not the mirror of jsonToString: a null string gives a new JsonObject, never null.
     */
    public static JsonObject stringToJson(String json) {
        return json == null ? new JsonObject() : new Gson().fromJson(json, JsonObject.class);
    }

}
