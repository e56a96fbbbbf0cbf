/*
 * Stand-in for the service's notifications and invites on its API server: the notifications it
 * makes for each user (follows, events scheduled by people one follows, room invites), each
 * user's invites to the app, the phone numbers invited, and the address books users uploaded.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import standin.StandInServer.Person;
import standin.StandInServer.Refusal;

public class Notifications {
    /** Kinds of notification; 3 and 9 are about a room (9: an invite into one). */
    public static final int FOLLOWED = 1, EVENT = 2, ROOM_INVITE = 9;
    static final int INVITES_AT_START = 5;
    private static final Map<StandInServer, Notifications> instances = Collections.synchronizedMap(new WeakHashMap<>());

    public final List<Note> notes = new ArrayList<>();
    /** The newest notification id each user (by id) has been shown, and the one before that. */
    private final Map<Integer, Integer> seen = new HashMap<>(), seenBefore = new HashMap<>();
    public final Map<Integer, Integer> invitesLeft = new HashMap<>();
    /** Each invited phone number with the id of whoever invited it. */
    public final Map<String, Integer> invited = new HashMap<>();
    /** The phone numbers in each user's uploaded address book. */
    public final Map<Integer, Set<String>> uploaded = new HashMap<>();
    private int nextId = 1;

    /** One notification: for whom, its kind, text, sender (null for none) and room code. */
    public static class Note {
        public int id, type;
        public Person to, from;
        public String message, channel;
        public final Date time = new Date();
    }

    /** The notifications and invites of this server. */
    public static Notifications of(StandInServer server) {
        return instances.get(server);
    }

    /** Makes a notification for the person; from and channel may be null. */
    public synchronized Note add(Person to, int type, String message, Person from, String channel) {
        Note note = new Note();
        note.id = nextId++;
        note.to = to;
        note.type = type;
        note.message = message;
        note.from = from;
        note.channel = channel;
        notes.add(note);
        return note;
    }

    /** Tells the followed person of a new follower. */
    void followed(Person follower, Person followed) {
        add(followed, FOLLOWED, follower.name + " followed you", follower, null);
    }

    /** Tells the followers of the event's hosts, each once, that the person scheduled it. */
    void scheduled(StandInServer server, Person by, String event, List<Integer> hosts) {
        server.people.values().stream().filter(p -> p != by && hosts.stream().anyMatch(p.following::contains))
                .forEach(p -> add(p, EVENT, by.name + " scheduled " + event, by, null));
    }

    /** Remembers the uploaded address book's numbers, for the contacts' friend counts. */
    void uploaded(Person person, JsonArray contacts) {
        Set<String> phones = uploaded.computeIfAbsent(person.id, id -> new HashSet<>());
        contacts.forEach(c -> phones.add(c.getAsJsonObject().get("phone_number").getAsString()));
    }

    static void register(StandInServer server) {
        Notifications state = new Notifications();
        instances.put(server, state);
        server.on("get_notifications", (caller, body) -> {
            if (body.get("user_id").getAsInt() != caller.id) {
                throw new Refusal(403, "Only your own notifications");
            }
            List<Note> mine;
            synchronized (state) {
                mine = state.notes.stream().filter(n -> n.to == caller).collect(Collectors.toList());
            }
            Collections.reverse(mine);
            int size = body.get("page_size").getAsInt(), page = body.get("page").getAsInt();
            // Asking for the first page shows the user everything up to now: those notifications
            // are unread on this look, and read on the next.
            if (page == 1) {
                state.seenBefore.put(caller.id, state.seen.getOrDefault(caller.id, 0));
                state.seen.put(caller.id, mine.isEmpty() ? 0 : mine.get(0).id);
            }
            int read = state.seenBefore.getOrDefault(caller.id, 0);
            JsonArray list = new JsonArray();
            for (Note note : mine.subList(Math.min(mine.size(), (page - 1) * size), Math.min(mine.size(), page * size))) {
                JsonObject json = new JsonObject();
                json.addProperty("notificationId", note.id);
                json.addProperty("type", note.type);
                json.addProperty("message", note.message);
                json.addProperty("channel", note.channel);
                json.addProperty("inUnread", note.id > read);
                json.add("timeCreated", server.gson.toJsonTree(note.time));
                if (note.from != null) {
                    json.add("userProfile", note.from.profile());
                }
                list.add(json);
            }
            JsonObject answer = StandInServer.ok();
            answer.add("notifications", list);
            answer.addProperty("count", mine.size());
            return answer;
        });
        server.on("me", (caller, body) -> {
            JsonObject answer = StandInServer.ok();
            answer.addProperty("num_invites", state.invitesLeft.getOrDefault(caller.id, INVITES_AT_START));
            return answer;
        });
        server.on("get_suggested_invites", (caller, body) -> {
            JsonArray contacts = body.getAsJsonArray("contacts");
            state.uploaded(caller, contacts);
            JsonArray suggested = new JsonArray();
            for (JsonElement element : contacts) {
                JsonObject contact = element.getAsJsonObject().deepCopy();
                String phone = contact.get("phone_number").getAsString();
                contact.addProperty("in_app", server.byPhone(phone) != null);
                contact.addProperty("is_invited", state.invited.containsKey(phone));
                contact.addProperty("num_friends", state.uploaded.values().stream().filter(s -> s.contains(phone)).count());
                suggested.add(contact);
            }
            JsonObject answer = StandInServer.ok();
            answer.add("suggested_invites", suggested);
            return answer;
        });
        server.on("invite_to_app", (caller, body) -> {
            int left = state.invitesLeft.getOrDefault(caller.id, INVITES_AT_START);
            if (left <= 0) {
                throw new Refusal(400, "You have no invites left");
            }
            String phone = body.get("phone_number").getAsString();
            if (!phone.matches("\\+?[0-9]{8,15}")) {
                throw new Refusal(400, "That phone number is not valid");
            }
            state.invitesLeft.put(caller.id, left - 1);
            state.invited.put(phone, caller.id);
            return StandInServer.ok();
        });
    }
}
