/*
 * Stand-in for the social audio service's API server, which cannot be had here: a small HTTP
 * server on loopback that keeps its state in memory and computes every answer from it. Its sign-in
 * is a plain stand-in: it "texts" a 4-digit code by printing it and keeps it for the check.
 * Endpoints are POST /api/<name> with a JSON body and "Authorization: Token <token>"; each area of
 * the app registers its own in a class beside this one.
 *
 * Run: StandInServer <port> [seed.json]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class StandInServer {
    public final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
    public final Map<Integer, Person> people = new LinkedHashMap<>();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    final HttpServer http;
    /** The seed file's content (empty without one), for the areas that keep seeded state. */
    public JsonObject seedData = new JsonObject();
    public final Onboarding onboarding;
    private int nextId = 1;
    public final Rooms rooms = new Rooms(this);

    /** One endpoint: the signed-in caller (null where no sign-in is needed) and the JSON body. */
    public interface Endpoint {
        Object handle(Person caller, JsonObject body) throws Refusal;
    }

    /** A request the server turns down, with the status and message the app shows. */
    public static class Refusal extends Exception {
        final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A user of the service. */
    public class Person {
        public final int id;
        public final String phone;
        public String name;
        public String username;
        public String photoUrl;
        public String bio = "";
        public String token;
        public boolean waitlisted;
        public final Set<Integer> following = new LinkedHashSet<>();

        Person(int id, String phone) {
            this.id = id;
            this.phone = phone;
        }

        /** The user as profiles and user lists show one. */
        public JsonObject profile() {
            JsonObject profile = new JsonObject();
            profile.addProperty("userId", id);
            profile.addProperty("name", name);
            profile.addProperty("username", username);
            profile.addProperty("photoUrl", photoUrl);
            profile.addProperty("bio", bio);
            profile.addProperty("numFollowers", people.values().stream().filter(p -> p.following.contains(id)).count());
            profile.addProperty("numFollowing", following.size());
            return profile;
        }
    }

    public StandInServer(int port, String seedPath) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::serve);
        registerAccounts();
        if (seedPath != null) {
            seedData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)).getAsJsonObject();
            seed(seedData);
        }
        onboarding = Onboarding.register(this);
        Profiles.register(this);
        Events.register(this);
        Search.register(this);
        rooms.register();
        Notifications.register(this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("[stand-in] serving http://localhost:" + server.port() + "/api/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers an endpoint that only a signed-in caller may use. */
    public void on(String name, Endpoint endpoint) {
        endpoints.put(name, (caller, body) -> {
            if (caller == null) {
                throw new Refusal(401, "Not signed in");
            }
            return endpoint.handle(caller, body);
        });
    }

    /** Registers an endpoint that needs no sign-in. */
    public void onOpen(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    public synchronized Person addPerson(String phone) {
        Person person = new Person(nextId++, phone);
        people.put(person.id, person);
        return person;
    }

    public synchronized Person byPhone(String phone) {
        return people.values().stream().filter(p -> p.phone.equals(phone)).findFirst().orElse(null);
    }

    public Person person(int id) throws Refusal {
        Person person = people.get(id);
        if (person == null) {
            throw new Refusal(404, "No such user");
        }
        return person;
    }

    /** The code last "texted" to the phone number. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    /** Signs the person in, as the code check does, and returns the new token. */
    public synchronized String signIn(Person person) {
        person.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        return person.token;
    }

    private void sendCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        System.out.println("[stand-in] code for " + phone + ": " + code);
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private void registerAccounts() {
        onOpen("ping", (caller, body) -> ok());
        onOpen("start_phone_number_auth", (caller, body) -> {
            sendCode(phoneOf(body));
            return ok();
        });
        onOpen("resend_phone_number_auth", (caller, body) -> {
            sendCode(phoneOf(body));
            return ok();
        });
        onOpen("call_phone_number_auth", (caller, body) -> {
            sendCode(phoneOf(body));
            JsonObject answer = ok();
            answer.addProperty("message", "We are calling " + phoneOf(body) + " with your code");
            return answer;
        });
        onOpen("complete_phone_number_auth", (caller, body) -> {
            String phone = phoneOf(body);
            String code = codes.get(phone);
            if (code == null || !code.equals(string(body, "verification_code"))) {
                throw new Refusal(400, "That code is not right");
            }
            codes.remove(phone);
            Person person = byPhone(phone);
            boolean isNew = person == null;
            if (isNew) {
                person = addPerson(phone);
            }
            JsonObject answer = ok();
            answer.addProperty("isWaitlisted", person.waitlisted);
            answer.addProperty("is_onboarding", isNew);
            answer.addProperty("is_verified", true);
            answer.add("userProfile", person.profile());
            answer.addProperty("authToken", signIn(person));
            answer.addProperty("accessToken", Long.toHexString(random.nextLong()));
            answer.addProperty("refreshToken", Long.toHexString(random.nextLong()));
            return answer;
        });
        on("update_name", (caller, body) -> {
            caller.name = string(body, "name");
            return ok();
        });
        on("update_username", (caller, body) -> {
            String username = string(body, "username");
            for (Person other : people.values()) {
                if (other != caller && username.equalsIgnoreCase(other.username)) {
                    throw new Refusal(400, "That username is taken");
                }
            }
            caller.username = username;
            return ok();
        });
        on("check_waitlist_status", (caller, body) -> {
            JsonObject answer = ok();
            answer.addProperty("isWaitlisted", caller.waitlisted);
            answer.addProperty("isOnboarding", caller.username == null);
            return answer;
        });
    }

    private static String phoneOf(JsonObject body) throws Refusal {
        String phone = string(body, "phone_number");
        if (phone == null || !phone.matches("\\+[0-9]{8,15}")) {
            throw new Refusal(400, "That phone number is not valid");
        }
        return phone;
    }

    public static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private void seed(JsonObject seed) {
        for (JsonElement element : seed.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            Person person = addPerson(string(user, "phone"));
            person.name = string(user, "name");
            person.username = string(user, "username");
            person.bio = string(user, "bio");
            person.waitlisted = user.has("waitlisted") && user.get("waitlisted").getAsBoolean();
            if (user.has("following")) {
                user.getAsJsonArray("following").forEach(id -> person.following.add(id.getAsInt()));
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Endpoint endpoint = endpoints.get(exchange.getRequestURI().getPath().substring("/api/".length()));
            if (endpoint == null) {
                throw new Refusal(404, "No such endpoint");
            }
            JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                answer = endpoint.handle(caller(exchange.getRequestHeaders().getFirst("Authorization")), json);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("error_message", refusal.getMessage());
            answer = error;
        } catch (RuntimeException e) {
            status = 400;
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("error_message", "Bad request: " + e);
            answer = error;
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Person caller(String authorization) {
        if (authorization == null || !authorization.startsWith("Token ")) {
            return null;
        }
        String token = authorization.substring("Token ".length());
        return people.values().stream().filter(p -> token.equals(p.token)).findFirst().orElse(null);
    }
}
