/*
 * Stand-in for the service's live rooms on its API server: each room keeps its code, id, topic,
 * club and its users with their places (speaker, moderator, muted). The seed's "channels" open the
 * first ones (Search.register); the live-room endpoints change them.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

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
        /** Its users by id, in the order they came in. */
        public final Map<Integer, Member> users = new LinkedHashMap<>();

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
        public boolean isMuted;

        public Member(int userId) {
            this.userId = userId;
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
        if (room.club != null) {
            json.add("club", room.club);
        }
        JsonArray users = new JsonArray();
        int speakers = 0;
        for (Member member : room.users.values()) {
            StandInServer.Person person = server.people.get(member.userId);
            JsonObject user = new JsonObject();
            user.addProperty("userId", person.id);
            user.addProperty("name", person.name);
            user.addProperty("username", person.username);
            user.addProperty("photoUrl", person.photoUrl);
            user.addProperty("isSpeaker", member.isSpeaker);
            user.addProperty("isModerator", member.isModerator);
            user.addProperty("isMuted", member.isMuted);
            users.add(user);
            speakers += member.isSpeaker ? 1 : 0;
        }
        json.add("users", users);
        json.addProperty("numAll", room.users.size());
        json.addProperty("numSpeakers", speakers);
        return json;
    }
}
