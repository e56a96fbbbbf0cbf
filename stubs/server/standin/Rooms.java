/*
 * Stand-in for the service's live rooms on its API server: each room keeps its code, id, topic,
 * club, its users with their places (speaker, moderator, muted), who may raise a hand, the raised
 * hands and the speaker invites, and the action messages its users read in turn
 * (get_channel_events), each numbered. The seed's "channels" open the first rooms (Search); the
 * endpoints here start, join, leave, change and end them. Who is speaking is taken to be the
 * speakers whose microphone is on: there is no voice here.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class Rooms {
    /** The rooms by their code. */
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    private final StandInServer server;
    private int nextId = 1;

    Rooms(StandInServer server) {
        this.server = server;
    }

    /** A live room. */
    public static class Room {
        public final String channel;
        public final int channelId;
        public String topic;
        /** The club the room is held in, as club lists show one; null for none. */
        public JsonObject club;
        public boolean socialMode;
        /** Its users by id, in the order they came in. */
        public final Map<Integer, Member> users = new LinkedHashMap<>();
        /** Who may raise a hand: 1 nobody, 2 those the speakers follow, 3 everyone. */
        public int handraiseMode = 3;
        public boolean ended;
        public final Date created = new Date();
        public final Set<Integer> raisedHands = new LinkedHashSet<>();
        /** Invited speakers by id, with who invited them. */
        public final Map<Integer, Integer> invites = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();

        Room(String channel, int channelId) {
            this.channel = channel;
            this.channelId = channelId;
        }
    }

    /** A user in a room, with the user's place in it. */
    public static class Member {
        public final int userId;
        public boolean isSpeaker;
        public boolean isModerator;
        public boolean isMuted = true;

        public Member(int userId) {
            this.userId = userId;
        }
    }

    /** An action message and who reads it: everyone in the room, or only some. */
    private static class Message {
        final JsonObject action;
        final Set<Integer> readers;

        Message(JsonObject action, Set<Integer> readers) {
            this.action = action;
            this.readers = readers;
        }
    }

    /** Opens a room with a new code and id, and no users yet. */
    public Room open(String topic, JsonObject club) {
        Room room = new Room(UUID.randomUUID().toString().substring(0, 8), nextId++);
        room.topic = topic;
        room.club = club;
        rooms.put(room.channel, room);
        return room;
    }

    /** The room as the app reads a Channel. */
    public JsonObject json(Room room) {
        JsonObject json = new JsonObject();
        json.addProperty("channel", room.channel);
        json.addProperty("channelId", room.channelId);
        json.addProperty("topic", room.topic);
        json.addProperty("url", "http://localhost:" + server.port() + "/room/" + room.channel);
        json.addProperty("isHandraiseEnabled", room.handraiseMode != 1);
        json.addProperty("isSocialMode", room.socialMode);
        json.add("created_at", server.gson.toJsonTree(room.created));
        if (room.club != null) {
            json.add("club", room.club);
        }
        JsonArray users = new JsonArray();
        room.users.values().forEach(member -> users.add(user(room, member)));
        json.add("users", users);
        json.addProperty("numAll", room.users.size());
        json.addProperty("numSpeakers", room.users.values().stream().filter(m -> m.isSpeaker).count());
        return json;
    }

    /** A user in the room as the app reads a ChannelUser. */
    private JsonObject user(Room room, Member member) {
        StandInServer.Person person = server.people.get(member.userId);
        JsonObject user = new JsonObject();
        user.addProperty("userId", person.id);
        user.addProperty("name", person.name);
        user.addProperty("firstName", person.name == null ? null : person.name.split(" ")[0]);
        user.addProperty("username", person.username);
        user.addProperty("photoUrl", person.photoUrl);
        user.addProperty("isSpeaker", member.isSpeaker);
        user.addProperty("isModerator", member.isModerator);
        user.addProperty("isMuted", member.isMuted);
        user.addProperty("isFollowedBySpeaker", room.users.values().stream()
                .anyMatch(m -> m.isSpeaker && server.people.get(m.userId).following.contains(person.id)));
        return user;
    }

    private void post(Room room, JsonObject action, Set<Integer> readers) {
        action.addProperty("channel", room.channel);
        action.addProperty("id", room.messages.size() + 1);
        room.messages.add(new Message(action, readers));
    }

    /** Tells everyone in the room but the one who acted. */
    private void postToOthers(Room room, JsonObject action, int actor) {
        post(room, action, room.users.keySet().stream().filter(id -> id != actor).collect(Collectors.toSet()));
    }

    private void postToAll(Room room, JsonObject action) {
        post(room, action, new LinkedHashSet<>(room.users.keySet()));
    }

    private Set<Integer> moderators(Room room) {
        return room.users.values().stream().filter(m -> m.isModerator).map(m -> m.userId).collect(Collectors.toSet());
    }

    private static JsonObject action(String name) {
        JsonObject action = new JsonObject();
        action.addProperty("action", name);
        return action;
    }

    private JsonObject userAction(String name, Room room, Member member) {
        JsonObject action = action(name);
        action.addProperty("user_id", member.userId);
        action.add("user_profile", user(room, member));
        return action;
    }

    /** Who is speaking: the speakers whose microphone is on, as "[1, 2]". */
    private void postSpeaking(Room room) {
        JsonObject action = action("speaking_users");
        action.addProperty("uids", room.users.values().stream().filter(m -> m.isSpeaker && !m.isMuted)
                .map(m -> m.userId).collect(Collectors.toList()).toString());
        postToAll(room, action);
    }

    Room room(JsonObject body) throws StandInServer.Refusal {
        Room room = rooms.get(body.get("channel").getAsString());
        if (room == null || room.ended) {
            throw new StandInServer.Refusal(404, "This room has ended");
        }
        return room;
    }

    private static Member member(Room room, int userId) throws StandInServer.Refusal {
        Member member = room.users.get(userId);
        if (member == null) {
            throw new StandInServer.Refusal(404, "That user is not in the room");
        }
        return member;
    }

    private static Member moderator(Room room, StandInServer.Person caller) throws StandInServer.Refusal {
        Member member = member(room, caller.id);
        if (!member.isModerator) {
            throw new StandInServer.Refusal(403, "Only a moderator can do that");
        }
        return member;
    }

    /** Ends the room: everyone in it reads end_channel. */
    private void end(Room room) {
        postToAll(room, action("end_channel"));
        room.ended = true;
    }

    void register() {
        server.on("create_channel", (caller, body) -> {
            Room room = open(body.get("topic").getAsString(), null);
            room.socialMode = body.has("is_social_mode") && body.get("is_social_mode").getAsBoolean();
            Member host = new Member(caller.id);
            host.isSpeaker = true;
            host.isModerator = true;
            room.users.put(caller.id, host);
            Events.of(server).roomStarted(caller, room.topic, room.channel);
            return json(room);
        });
        server.on("join_channel", (caller, body) -> {
            Room room = room(body);
            if (!room.users.containsKey(caller.id)) {
                Member member = new Member(caller.id);
                room.users.put(caller.id, member);
                postToOthers(room, userAction("join_channel", room, member), caller.id);
            }
            return json(room);
        });
        server.on("leave_channel", (caller, body) -> {
            Room room = room(body);
            if (room.users.remove(caller.id) != null) {
                room.raisedHands.remove(caller.id);
                JsonObject action = action("leave_channel");
                action.addProperty("user_id", caller.id);
                postToOthers(room, action, caller.id);
            }
            return StandInServer.ok();
        });
        server.on("get_channel", (caller, body) -> json(room(body)));
        server.on("get_channel_events", (caller, body) -> {
            Room room = rooms.get(body.get("channel").getAsString());
            if (room == null) {
                throw new StandInServer.Refusal(404, "No such room");
            }
            int after = body.get("after").getAsInt();
            JsonArray events = new JsonArray();
            room.messages.stream().skip(after).filter(m -> m.readers.contains(caller.id)).forEach(m -> events.add(m.action));
            JsonObject answer = StandInServer.ok();
            answer.add("events", events);
            return answer;
        });
        server.on("set_muted", (caller, body) -> {
            Room room = room(body);
            Member member = member(room, caller.id);
            member.isMuted = body.get("muted").getAsBoolean();
            JsonObject action = action("user_mute");
            action.addProperty("uid", caller.id);
            action.addProperty("muted", member.isMuted);
            postToOthers(room, action, caller.id);
            postSpeaking(room);
            return StandInServer.ok();
        });
        server.on("raise_hands", (caller, body) -> {
            Room room = room(body);
            Member member = member(room, caller.id);
            boolean raise = body.get("raise_hands").getAsBoolean();
            if (raise && (room.handraiseMode == 1 || room.handraiseMode == 2 && !user(room, member).get("isFollowedBySpeaker").getAsBoolean())) {
                throw new StandInServer.Refusal(403, "Hand raising is not open to you in this room");
            }
            if (raise ? room.raisedHands.add(caller.id) : room.raisedHands.remove(caller.id)) {
                post(room, userAction(raise ? "raise_hands" : "unraise_hands", room, member), moderators(room));
            }
            return StandInServer.ok();
        });
        server.on("change_handrasie_setting", (caller, body) -> {
            Room room = room(body);
            moderator(room, caller);
            room.handraiseMode = body.get("handraise_setting").getAsInt();
            JsonObject action = action("change_handraise_settings");
            action.addProperty("is_enabled", room.handraiseMode != 1);
            postToAll(room, action);
            return StandInServer.ok();
        });
        server.on("move_to_speaker", (caller, body) -> {
            Room room = room(body);
            moderator(room, caller);
            Member invited = member(room, body.get("user_id").getAsInt());
            room.invites.put(invited.userId, caller.id);
            JsonObject action = action("invite_speaker");
            action.addProperty("user_id", invited.userId);
            action.addProperty("from_name", caller.name);
            action.addProperty("from_user_id", caller.id);
            post(room, action, Collections.singleton(invited.userId));
            return StandInServer.ok();
        });
        server.on("accept_speaker_invite", (caller, body) -> {
            Room room = room(body);
            Member member = member(room, caller.id);
            Integer inviter = room.invites.get(caller.id);
            if (inviter == null || inviter != body.get("user_id").getAsInt()) {
                throw new StandInServer.Refusal(403, "You have no invite to speak from that user");
            }
            room.invites.remove(caller.id);
            room.raisedHands.remove(caller.id);
            member.isSpeaker = true;
            postToAll(room, userAction("add_speaker", room, member));
            return StandInServer.ok();
        });
        server.on("move_to_audience", (caller, body) -> {
            Room room = room(body);
            moderator(room, caller);
            Member member = member(room, body.get("user_id").getAsInt());
            member.isSpeaker = false;
            member.isModerator = false;
            member.isMuted = true;
            JsonObject action = action("remove_speaker");
            action.addProperty("user_id", member.userId);
            postToAll(room, action);
            postSpeaking(room);
            return StandInServer.ok();
        });
        server.on("make_moderator", (caller, body) -> {
            Room room = room(body);
            moderator(room, caller);
            Member member = member(room, body.get("user_id").getAsInt());
            if (!member.isSpeaker) {
                throw new StandInServer.Refusal(400, "Only a speaker can be a moderator");
            }
            member.isModerator = true;
            JsonObject action = action("make_moderator");
            action.addProperty("user_id", member.userId);
            postToAll(room, action);
            return StandInServer.ok();
        });
        server.on("remove_channel", (caller, body) -> {
            Room room = room(body);
            if (!member(room, caller.id).isModerator && room.users.size() > 1) {
                throw new StandInServer.Refusal(403, "Only a moderator can end the room");
            }
            end(room);
            return json(room);
        });
        server.on("invite_to_room", (caller, body) -> {
            Room room = room(body);
            member(room, caller.id);
            Notifications.of(server).add(server.person(body.get("user_id").getAsInt()), Notifications.ROOM_INVITE,
                    caller.name + " invited you to " + room.topic, caller, room.channel);
            return StandInServer.ok();
        });
    }
}
