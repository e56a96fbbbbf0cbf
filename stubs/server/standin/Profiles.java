/*
 * Stand-in for the service's profile endpoints (profiles, follows, follow lists, blocks and the
 * profile photo), computed from the server's people; each person's blocked users are kept here.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import standin.StandInServer.Person;

public class Profiles {
    /** The ids each person has blocked; people are per server, so is this state. */
    public static final Map<Person, Set<Integer>> blocked = new WeakHashMap<>();

    static void register(StandInServer server) {

        server.on("get_profile", (caller, body) -> {
            Person person = server.person(body.get("user_id").getAsInt());
            JsonObject answer = StandInServer.ok();
            answer.add("userProfile", person.profile());
            answer.addProperty("isFollowing", caller.following.contains(person.id));
            return answer;
        });
        server.on("follow", (caller, body) -> {
            Person followed = server.person(body.get("user_id").getAsInt());
            if (followed == caller) {
                throw new StandInServer.Refusal(400, "You can't follow yourself");
            }
            if (caller.following.add(followed.id)) {
                Notifications.of(server).followed(caller, followed);
            }
            return StandInServer.ok();
        });
        server.on("unfollow", (caller, body) -> {
            caller.following.remove(body.get("user_id").getAsInt());
            return StandInServer.ok();
        });
        server.on("get_followers", (caller, body) -> {
            Person person = server.person(body.get("user_id").getAsInt());
            return page(body, server.people.values().stream()
                    .filter(p -> p.following.contains(person.id)).collect(Collectors.toList()));
        });
        server.on("get_following", (caller, body) -> {
            Person person = server.person(body.get("user_id").getAsInt());
            JsonObject answer = page(body, server.people.values().stream()
                    .filter(p -> person.following.contains(p.id)).collect(Collectors.toList()));
            JsonArray clubs = new JsonArray();
            Events clubState = Events.of(server);
            // The followed clubs come once, with the first page.
            if (body.get("page").getAsInt() == 1) {
                clubState.clubs.values().stream().filter(c -> c.followers.contains(person.id))
                        .forEach(c -> clubs.add(clubState.clubJson(c)));
            }
            answer.add("clubs", clubs);
            return answer;
        });
        server.on("get_mutual_followers", (caller, body) -> {
            Person person = server.person(body.get("user_id").getAsInt());
            return page(body, server.people.values().stream()
                    .filter(p -> caller.following.contains(p.id) && p.following.contains(person.id))
                    .collect(Collectors.toList()));
        });
        server.on("block", (caller, body) -> {
            blocked.computeIfAbsent(caller, p -> new LinkedHashSet<>())
                    .add(server.person(body.get("user_id").getAsInt()).id);
            return StandInServer.ok();
        });
        server.on("un_block", (caller, body) -> {
            blocked.getOrDefault(caller, new LinkedHashSet<>()).remove(body.get("user_id").getAsInt());
            return StandInServer.ok();
        });
    }

    /** The 1-based page of page_size users, with count, the total. */
    private static JsonObject page(JsonObject body, List<Person> all) {
        int size = body.get("page_size").getAsInt();
        int from = Math.min(all.size(), (body.get("page").getAsInt() - 1) * size);
        JsonArray users = new JsonArray();
        all.subList(from, Math.min(all.size(), from + size)).forEach(p -> users.add(p.profile()));
        JsonObject answer = StandInServer.ok();
        answer.add("users", users);
        answer.addProperty("count", all.size());
        return answer;
    }
}
