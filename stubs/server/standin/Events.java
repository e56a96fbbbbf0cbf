/*
 * Stand-in for the service's events and clubs endpoints (part of the API server stand-in, see
 * StandInServer): scheduled events with their hosts and club, clubs with members, followers and
 * rules, and following clubs. State is kept in memory; clubs and events come from the seed's
 * "clubs" and "events".
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import standin.StandInServer.Person;
import standin.StandInServer.Refusal;

public class Events {
    /** An event is over this long after its start; it stays listed for a day after its start. */
    static final long EXPIRES_AFTER_MS = 60 * 60 * 1000L, LISTED_FOR_MS = 24 * 60 * 60 * 1000L;
    private static final Map<StandInServer, Events> instances = Collections.synchronizedMap(new WeakHashMap<>());

    public final Map<Integer, Club> clubs = new LinkedHashMap<>();
    public final Map<Integer, Event> events = new LinkedHashMap<>();
    private final StandInServer server;
    private int nextEventId = 1;

    public static class Club {
        public int id;
        public String name, description, photoUrl, url;
        public JsonArray rules = new JsonArray();
        public final Set<Integer> members = new LinkedHashSet<>();
        public final Set<Integer> followers = new LinkedHashSet<>();
    }

    public static class Event {
        public int id;
        public String name, description;
        public Date start;
        public List<Integer> hosts = new ArrayList<>();
        public Integer clubId;
        public boolean memberOnly;
        /** The code of the room a host started for it, once started. */
        public String channel;
    }

    private Events(StandInServer server) {
        this.server = server;
    }

    /** A host started a room named as an event of theirs that has begun: the event leads to it. */
    void roomStarted(Person host, String topic, String channel) {
        long now = System.currentTimeMillis();
        events.values().stream().filter(e -> e.name.equals(topic) && e.hosts.contains(host.id)
                && e.start.getTime() <= now && now < e.start.getTime() + EXPIRES_AFTER_MS).forEach(e -> e.channel = channel);
    }

    /** The events and clubs state of this server, for tests. */
    public static Events of(StandInServer server) {
        return instances.get(server);
    }

    static void register(StandInServer server) {
        Events state = new Events(server);
        instances.put(server, state);
        state.seed(server.seedData);
        server.on("get_events", (caller, body) -> state.listEvents(caller));
        server.on("create_event", (caller, body) -> {
            Event event = new Event();
            event.id = state.nextEventId++;
            state.fill(event, body);
            state.events.put(event.id, event);
            Notifications.of(server).scheduled(server, caller, event.name, event.hosts);
            return StandInServer.ok();
        });
        server.on("edit_event", (caller, body) -> {
            Event event = state.events.get(Integer.parseInt(body.get("event_id").getAsString()));
            if (event == null) {
                throw new Refusal(404, "No such event");
            }
            if (!event.hosts.contains(caller.id)) {
                throw new Refusal(403, "Only a host can edit the event");
            }
            state.fill(event, body);
            JsonElement club = body.get("club_id");
            event.clubId = club == null || club.isJsonNull() ? null : Integer.parseInt(club.getAsString());
            event.memberOnly = body.has("is_member_only") && body.get("is_member_only").getAsBoolean();
            return StandInServer.ok();
        });
        server.on("get_club", (caller, body) -> {
            Club club = state.club(body);
            JsonObject answer = StandInServer.ok();
            answer.add("club", state.clubJson(club));
            answer.addProperty("is_member", club.members.contains(caller.id));
            answer.addProperty("is_follower", club.followers.contains(caller.id));
            return answer;
        });
        server.on("get_club_members", (caller, body) -> state.page(new ArrayList<>(state.club(body).members), body));
        server.on("follow_club", (caller, body) -> {
            state.club(body).followers.add(caller.id);
            return StandInServer.ok();
        });
        server.on("unfollow_club", (caller, body) -> {
            state.club(body).followers.remove(caller.id);
            return StandInServer.ok();
        });
    }

    private void seed(JsonObject seed) {
        if (seed.has("clubs")) {
            for (JsonElement element : seed.getAsJsonArray("clubs")) {
                JsonObject json = element.getAsJsonObject();
                Club club = new Club();
                club.id = json.get("club_id").getAsInt();
                club.name = json.get("name").getAsString();
                club.description = json.get("description").getAsString();
                club.photoUrl = json.has("photo_url") && !json.get("photo_url").isJsonNull() ? json.get("photo_url").getAsString() : null;
                club.url = json.get("url").getAsString();
                club.rules = json.getAsJsonArray("rules");
                json.getAsJsonArray("members").forEach(id -> club.members.add(id.getAsInt()));
                clubs.put(club.id, club);
            }
        }
        if (seed.has("events")) {
            long now = System.currentTimeMillis();
            for (JsonElement element : seed.getAsJsonArray("events")) {
                JsonObject json = element.getAsJsonObject();
                Event event = new Event();
                event.id = nextEventId++;
                event.name = json.get("name").getAsString();
                event.description = json.get("description").getAsString();
                event.start = new Date(now + (long) (json.get("starts_in_hours").getAsDouble() * 3600_000L));
                json.getAsJsonArray("hosts").forEach(id -> event.hosts.add(id.getAsInt()));
                event.clubId = json.has("club_id") ? json.get("club_id").getAsInt() : null;
                events.put(event.id, event);
            }
        }
    }

    /** Name, description, start (epoch seconds) and hosts from a create or edit request. */
    private void fill(Event event, JsonObject body) throws Refusal {
        String name = body.get("name").getAsString().trim();
        if (name.isEmpty()) {
            throw new Refusal(400, "An event needs a name");
        }
        List<Integer> hosts = new ArrayList<>();
        for (JsonElement id : body.getAsJsonArray("user_ids")) {
            hosts.add(server.person(id.getAsInt()).id);
        }
        event.name = name;
        event.description = body.get("description").getAsString();
        event.start = new Date(body.get("time_start_epoch").getAsLong() * 1000L);
        event.hosts = hosts;
    }

    private JsonObject listEvents(Person caller) throws Refusal {
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        List<Event> listed = events.values().stream().filter(e -> e.start.getTime() + LISTED_FOR_MS > now)
                .sorted((a, b) -> a.start.compareTo(b.start)).collect(Collectors.toList());
        for (Event event : listed) {
            JsonObject json = new JsonObject();
            json.addProperty("eventId", event.id);
            json.addProperty("name", event.name);
            json.addProperty("description", event.description);
            json.add("timeStart", server.gson.toJsonTree(event.start));
            json.addProperty("url", "http://localhost:" + server.port() + "/event/" + event.id);
            json.addProperty("isExpired", event.start.getTime() + EXPIRES_AFTER_MS < now);
            json.addProperty("isMemberOnly", event.memberOnly);
            Rooms.Room room = event.channel == null ? null : server.rooms.rooms.get(event.channel);
            json.addProperty("channel", room == null || room.ended ? "" : room.channel);
            JsonArray hosts = new JsonArray();
            JsonArray followed = new JsonArray();
            for (int id : event.hosts) {
                hosts.add(server.person(id).profile());
                if (caller.following.contains(id)) {
                    followed.add(id);
                }
            }
            json.add("hosts", hosts);
            json.add("followedHosts", followed);
            Club club = event.clubId == null ? null : clubs.get(event.clubId);
            if (club != null) {
                json.add("club", clubJson(club));
                json.addProperty("clubIsFollower", club.followers.contains(caller.id));
            }
            list.add(json);
        }
        JsonObject answer = StandInServer.ok();
        answer.add("events", list);
        return answer;
    }

    private Club club(JsonObject body) throws Refusal {
        Club club = clubs.get(body.get("club_id").getAsInt());
        if (club == null) {
            throw new Refusal(404, "No such club");
        }
        return club;
    }

    JsonObject clubJson(Club club) {
        JsonObject json = new JsonObject();
        json.addProperty("club_id", club.id);
        json.addProperty("name", club.name);
        json.addProperty("description", club.description);
        json.addProperty("num_members", club.members.size());
        json.addProperty("photo_url", club.photoUrl);
        json.addProperty("url", club.url);
        json.add("rules", club.rules);
        return json;
    }

    /** One 1-based page of these users' profiles, with the whole count. */
    private JsonObject page(List<Integer> ids, JsonObject body) throws Refusal {
        int size = body.get("page_size").getAsInt();
        int from = Math.max(0, (body.get("page").getAsInt() - 1) * size);
        JsonArray users = new JsonArray();
        for (int id : ids.subList(Math.min(from, ids.size()), Math.min(from + size, ids.size()))) {
            users.add(server.person(id).profile());
        }
        JsonObject answer = StandInServer.ok();
        answer.add("users", users);
        answer.addProperty("count", ids.size());
        return answer;
    }
}
