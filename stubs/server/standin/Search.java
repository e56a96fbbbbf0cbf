/*
 * Stand-in for the service's search and its list of live rooms on its API server: get_channels,
 * search_people, search_clubs and search_channels, each computed from the people, the clubs and
 * the live rooms. The clubs are those the events and clubs area keeps; the first rooms come from
 * the seed's "channels".
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.function.Predicate;

class Search {

    static void register(StandInServer server) {
        Events clubState = Events.of(server);
        if (server.seedData.has("channels")) {
            for (JsonElement element : server.seedData.getAsJsonArray("channels")) {
                JsonObject seeded = element.getAsJsonObject();
                JsonObject club = seeded.has("club_id") ? clubState.clubJson(clubState.clubs.get(seeded.get("club_id").getAsInt())) : null;
                Rooms.Room room = server.rooms.open(seeded.get("topic").getAsString(), club);
                for (JsonElement u : seeded.getAsJsonArray("users")) {
                    JsonObject user = u.getAsJsonObject();
                    Rooms.Member member = new Rooms.Member(user.get("id").getAsInt());
                    member.isSpeaker = user.has("isSpeaker") && user.get("isSpeaker").getAsBoolean();
                    member.isModerator = user.has("isModerator") && user.get("isModerator").getAsBoolean();
                    room.users.put(member.userId, member);
                }
            }
        }

        server.on("get_channels", (caller, body) -> channels(server, room -> true));
        server.on("search_channels", (caller, body) -> {
            String query = query(body);
            return channels(server, room -> query != null && (holds(room.topic, query)
                    || room.club != null && holds(room.club.get("name").getAsString(), query)));
        });
        server.on("search_people", (caller, body) -> {
            String query = query(body);
            JsonArray users = new JsonArray();
            server.people.values().stream()
                    .filter(p -> query != null && (holds(p.name, query) || holds(p.username, query)))
                    .forEach(p -> users.add(p.profile()));
            JsonObject answer = StandInServer.ok();
            answer.add("users", users);
            return answer;
        });
        server.on("search_clubs", (caller, body) -> {
            String query = query(body);
            JsonArray found = new JsonArray();
            clubState.clubs.values().stream()
                    .filter(c -> query != null && (holds(c.name, query) || holds(c.description, query)))
                    .forEach(c -> found.add(clubState.clubJson(c)));
            JsonObject answer = StandInServer.ok();
            answer.add("clubs", found);
            return answer;
        });
    }

    private static JsonObject channels(StandInServer server, Predicate<Rooms.Room> filter) {
        JsonArray channels = new JsonArray();
        server.rooms.rooms.values().stream().filter(room -> !room.ended && !room.users.isEmpty()).filter(filter).forEach(room -> channels.add(server.rooms.json(room)));
        JsonObject answer = StandInServer.ok();
        answer.add("channels", channels);
        return answer;
    }

    /** The query, or null when there is none: an empty query finds nothing. */
    private static String query(JsonObject body) {
        JsonElement query = body.get("query");
        return query == null || query.isJsonNull() || query.getAsString().isEmpty() ? null
                : query.getAsString().toLowerCase(Locale.ROOT);
    }

    private static boolean holds(String text, String query) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }
}
