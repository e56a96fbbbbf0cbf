/*
 * Stand-in for the service's onboarding endpoints: the profile photo upload (each photo is kept and
 * served back by this server at GET /photos/<n>, and that address becomes the user's photoUrl),
 * follow suggestions from an uploaded address book and from all users, following several users at
 * once, and the interest topics each user picks from the seed's "topics" categories.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer.Person;
import standin.StandInServer.Refusal;

public class Onboarding {
    /** Uploaded photos by their number in /photos/<n>. */
    public final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    /** The numbers of the photos fetched, in the order they were asked for. */
    public final List<String> served = new CopyOnWriteArrayList<>();
    /** The topic ids each person (by id) has picked. */
    public final Map<Integer, Set<Integer>> interests = new HashMap<>();

    static Onboarding register(StandInServer server) {
        Onboarding state = new Onboarding();
        server.http.createContext("/photos/", exchange -> {
            String number = exchange.getRequestURI().getPath().substring("/photos/".length());
            state.served.add(number);
            byte[] photo = state.photos.get(number);
            if (photo == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    String.valueOf(URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(photo))));
            exchange.sendResponseHeaders(200, photo.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(photo);
            }
        });
        server.on("update_photo", (caller, body) -> {
            String number = String.valueOf(state.photos.size() + 1);
            state.photos.put(number, Base64.getDecoder().decode(body.get("photo").getAsString()));
            caller.photoUrl = "http://localhost:" + server.port() + "/photos/" + number;
            JsonObject answer = StandInServer.ok();
            answer.addProperty("photo_url", caller.photoUrl);
            return answer;
        });
        server.on("get_suggested_follow_friends", (caller, body) -> {
            Set<String> phones = new HashSet<>();
            body.getAsJsonArray("contacts").forEach(c -> phones.add(c.getAsJsonObject().get("phone_number").getAsString()));
            Notifications.of(server).uploaded(caller, body.getAsJsonArray("contacts"));
            JsonArray users = new JsonArray();
            for (Person person : server.people.values()) {
                if (person != caller && phones.contains(person.phone)) {
                    JsonObject user = new JsonObject();
                    user.addProperty("user_id", person.id);
                    user.addProperty("name", person.name);
                    user.addProperty("photo_url", person.photoUrl);
                    users.add(user);
                }
            }
            return answer("users", users);
        });
        server.on("follow_multiple", (caller, body) -> {
            for (JsonElement id : body.getAsJsonArray("user_ids")) {
                Person followed = server.person(id.getAsInt());
                if (caller.following.add(followed.id)) {
                    Notifications.of(server).followed(caller, followed);
                }
            }
            return StandInServer.ok();
        });
        server.on("get_suggested_follow_all", (caller, body) -> {
            int size = body.get("page_size").getAsInt();
            JsonArray users = new JsonArray();
            server.people.values().stream()
                    .filter(p -> p != caller && !caller.following.contains(p.id))
                    .skip((long) body.get("page").getAsInt() * size).limit(size)
                    .forEach(p -> users.add(p.profile()));
            return answer("users", users);
        });
        server.on("get_interests", (caller, body) -> answer("topics", categories(server)));
        server.on("add_topic_to_interests", (caller, body) -> {
            state.interests.computeIfAbsent(caller.id, id -> new LinkedHashSet<>()).add(topic(server, body));
            return StandInServer.ok();
        });
        server.on("remove_topic_from_interests", (caller, body) -> {
            state.interests.getOrDefault(caller.id, new HashSet<>()).remove(topic(server, body));
            return StandInServer.ok();
        });
        return state;
    }

    private static JsonArray categories(StandInServer server) {
        return server.seedData.has("topics") ? server.seedData.getAsJsonArray("topics") : new JsonArray();
    }

    /** The body's topic id, if the user's own interests (club 0) hold such a topic. */
    private static int topic(StandInServer server, JsonObject body) throws Refusal {
        int id = body.get("topic_id").getAsInt();
        if (body.get("club_id").getAsInt() != 0) {
            throw new Refusal(404, "No such club");
        }
        for (JsonElement category : categories(server)) {
            for (JsonElement topic : category.getAsJsonObject().getAsJsonArray("topics")) {
                if (topic.getAsJsonObject().get("id").getAsInt() == id) {
                    return id;
                }
            }
        }
        throw new Refusal(404, "No such topic");
    }

    private static JsonObject answer(String key, JsonArray list) {
        JsonObject answer = StandInServer.ok();
        answer.add(key, list);
        return answer;
    }
}
