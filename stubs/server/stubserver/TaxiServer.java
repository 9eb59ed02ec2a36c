/*
 * Stand-in for the taxi company's server (the app's /api/client/ API) and for the directions
 * service, neither of which can be had here. It does the real work from what the app sends, on
 * the data in milano.json: accounts, Milan's addresses, the services, a fleet of taxis that accept,
 * drive and finish rides on timers, radio taxis, votes, crash reports, and routes between two
 * points. There is no mail server: the passwords it would send are printed.
 *
 *   java stubserver.TaxiServer [port]    (README: mvn ... exec:java)
 * Settings (milano.json "Settings") can be overridden with -Dstub.<Name>=<value>.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaxiServer {

    /** Ride states, as the app's RideState numbers them. */
    static final int NOT_FOUND = -1, ACCEPTANCE_TIMEOUT = -3, CANCELLED_BY_CLIENT = -4, CONFIRMATION_TIMEOUT = -5,
            WAITING = 1, ACCEPTED = 2, CONFIRMED = 3, PICKING_UP = 4, ABOARD = 5, ARRIVED = 6;
    static final double SPEED = 25 / 3.6; // m/s in town

    public static class Settings {
        public int ClientSessionTimeout, ClientConfirmationTimeout, TaxiAcceptanceTimeout, RequestProgressTimeout;
        public int LatestVersionCode;
        public boolean LatestVersionMandatory, LocationRemapping;
        public int MinPasswordLength;
        public double LocationRadius; // m
        public long AcceptDelay, DriveStep, RideDuration; // ms
    }

    public static class Alt { public int AltAddressId, AltStreetNumberId; public String AltAddress, AltStreetNumber; }
    public static class StreetNumber { public int Id; public String Name; public Alt Alt; public double Latitude, Longitude; }
    public static class Address { public int Id; public String Name; public StreetNumber[] StreetNumber; }
    public static class Service { public int Id; public String Name; }
    public static class Taxi { public int Id; public String Name; public double Latitude, Longitude; public int[] Service; transient Ride ride; }
    public static class RadioTaxi { public String Name, Number; }
    public static class VoteReason { public int Id; public String Text; }
    public static class Client { public int Id; public String FirstName, LastName, Email, Password; }

    public static class Data {
        public Settings Settings;
        public long RowVersion;
        public Address[] Address;
        public Service[] Service;
        public List<Taxi> Taxi;
        public List<RadioTaxi> RadioTaxi;
        public String VotePrompt;
        public VoteReason[] VoteReason;
        public List<Client> Client;
    }

    /** A ride; its fields are guarded by the ride itself, whose monitor wakes the long polls. */
    public static class Ride {
        int Id, ClientId, State;
        Date RequestDateTime;
        Address address;
        StreetNumber streetNumber;
        Taxi taxi;
        double taxiLatitude, taxiLongitude;
        Integer vote, voteReasonId;
    }

    public final Data data;
    /** The crash reports received, as the JSON the app sent. */
    public final List<String> crashes = new ArrayList<>();
    /** Methods named here answer 500 with a plain-text body, as a broken server would. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").serializeNulls().create();
    private final List<Ride> rides = new ArrayList<>();
    private final Random random = new Random();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private HttpServer http;

    public TaxiServer() {
        try (InputStreamReader reader = new InputStreamReader(TaxiServer.class.getResourceAsStream("/milano.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Field field : Settings.class.getFields()) {
            String value = System.getProperty("stub." + field.getName());
            try {
                if (value != null)
                    field.set(data.Settings, gson.fromJson(value, field.getType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public TaxiServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/client/", this::onApi);
        http.createContext("/maps/api/directions/json", this::onDirections);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://localhost:" + port() + "/api/client/";
    }

    public String directionsUrl() {
        return "http://localhost:" + port() + "/maps/api/directions/json";
    }

    private static TaxiServer shared;

    /** One server per JVM, on a free port: the one the tests drive. */
    public static synchronized TaxiServer shared() throws IOException {
        if (shared == null)
            shared = new TaxiServer().start(0);
        return shared;
    }

    public static void main(String[] args) throws IOException {
        TaxiServer server = new TaxiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server ready. Start the app with:");
        System.out.println("  -Dmilanointaxi.api.url=" + server.apiUrl() + " -Dmilanointaxi.directions.url=" + server.directionsUrl());
        Client seed = server.data.Client.get(0);
        System.out.println("Seed client: " + seed.Email + " / " + seed.Password);
    }

    // ---------------------------------------------------------------- HTTP

    private void onApi(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getRawPath().substring("/api/client/".length()).split("/");
            for (int i = 0; i < path.length; i++)
                path[i] = URLDecoder.decode(path[i], "UTF-8");
            if (failing.contains(path[0])) {
                reply(exchange, 500, "text/plain", "Servizio non disponibile");
                return;
            }
            JsonObject request = "POST".equals(exchange.getRequestMethod())
                    ? gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class)
                    : null;
            Map<String, Object> response = route(path, request);
            if (response == null) {
                reply(exchange, 404, "text/plain", "Not found");
                return;
            }
            reply(exchange, 200, "application/json; charset=utf-8", gson.toJson(response));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> route(String[] path, JsonObject request) {
        // GET values arrive as path segments: ChannelType, LanguageId, ClientId[, RowVersion]
        switch (path[0]) {
            case "Login": return login(request);
            case "Register": return register(request);
            case "RecoverPassword": return recoverPassword(request);
            case "ModifyPassword": return modifyPassword(request);
            case "NestedAddresses": return addresses(Integer.parseInt(path[3]));
            case "Services": return services(Integer.parseInt(path[3]));
            case "Rides": return rides(Integer.parseInt(path[3]));
            case "Location": return location(request);
            case "RequestNew": return requestNew(request);
            case "RequestProgress": return requestProgress(request);
            case "RequestConfirm": return transition(request, ACCEPTED, CONFIRMED);
            case "RequestCancel": return transition(request, -1, CANCELLED_BY_CLIENT);
            case "RequestTimeout": return transition(request, WAITING, ACCEPTANCE_TIMEOUT);
            case "Vote": return vote(request);
            case "Crash": return crash(request);
            default: return null;
        }
    }

    private static Map<String, Object> result(int code, String description) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("Code", code);
        result.put("Description", description);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("Result", result);
        return response;
    }

    private static Map<String, Object> ok() {
        return result(0, "OK");
    }

    private static String text(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : null;
    }

    // ---------------------------------------------------------------- accounts

    private synchronized Client client(String email) {
        for (Client client : data.Client)
            if (client.Email.equalsIgnoreCase(email))
                return client;
        return null;
    }

    private synchronized Client client(int id) {
        for (Client client : data.Client)
            if (client.Id == id)
                return client;
        return null;
    }

    private String newPassword() {
        String letters = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 8; i++)
            password.append(letters.charAt(random.nextInt(letters.length())));
        return password.toString();
    }

    private static void mail(Client client, String what) {
        System.out.println("[mail to " + client.Email + "] " + what + ": " + client.Password);
    }

    private Map<String, Object> login(JsonObject request) {
        Client client = client(text(request, "Email"));
        if (client == null)
            return result(-2, "Email non registrata");
        if (!client.Password.equals(text(request, "Password")))
            return result(-3, "Password errata");
        Settings settings = data.Settings;
        Map<String, Object> response = ok();
        response.put("ClientId", client.Id);
        response.put("ClientSessionTimeout", settings.ClientSessionTimeout);
        response.put("AddressesRowVersion", data.RowVersion);
        response.put("LocationRemapping", settings.LocationRemapping);
        response.put("ClientConfirmationTimeout", settings.ClientConfirmationTimeout);
        response.put("TaxiAcceptanceTimeout", settings.TaxiAcceptanceTimeout);
        response.put("RequestProgressTimeout", settings.RequestProgressTimeout);
        response.put("LatestVersionCode", settings.LatestVersionCode);
        response.put("LatestVersionMandatory", settings.LatestVersionMandatory);
        return response;
    }

    private synchronized Map<String, Object> register(JsonObject request) {
        String email = text(request, "Email");
        if (email == null || text(request, "FirstName") == null || text(request, "LastName") == null)
            return result(-1, "Dati mancanti");
        if (client(email) != null)
            return result(-2, "Email già registrata");
        Client client = new Client();
        client.Id = data.Client.stream().mapToInt(c -> c.Id).max().orElse(0) + 1;
        client.FirstName = text(request, "FirstName");
        client.LastName = text(request, "LastName");
        client.Email = email;
        client.Password = newPassword();
        data.Client.add(client);
        mail(client, "password");
        return ok();
    }

    private synchronized Map<String, Object> recoverPassword(JsonObject request) {
        Client client = client(text(request, "Email"));
        if (client == null)
            return result(-2, "Email non registrata");
        client.Password = newPassword();
        mail(client, "new password");
        return ok();
    }

    private synchronized Map<String, Object> modifyPassword(JsonObject request) {
        Client client = client(request.get("ClientId").getAsInt());
        if (client == null)
            return result(-2, "Cliente sconosciuto");
        if (!client.Password.equals(text(request, "OldPassword")))
            return result(-3, "Password errata");
        String password = text(request, "NewPassword");
        if (password == null || password.length() < data.Settings.MinPasswordLength)
            return result(-5, "La password deve avere almeno " + data.Settings.MinPasswordLength + " caratteri");
        client.Password = password;
        return ok();
    }

    // ---------------------------------------------------------------- data

    private Map<String, Object> unknownClient() {
        return result(-1, "Cliente sconosciuto");
    }

    private Map<String, Object> addresses(int clientId) {
        if (client(clientId) == null)
            return unknownClient();
        Map<String, Object> response = ok();
        response.put("RowVersion", data.RowVersion);
        response.put("Address", data.Address);
        return response;
    }

    private Map<String, Object> services(int clientId) {
        if (client(clientId) == null)
            return unknownClient();
        Map<String, Object> response = ok();
        response.put("Service", data.Service);
        return response;
    }

    /** The nearest street number (POIs left out) within LocationRadius of the position. */
    private Map<String, Object> location(JsonObject request) {
        if (client(request.get("ClientId").getAsInt()) == null)
            return unknownClient();
        double latitude = request.get("Latitude").getAsDouble(), longitude = request.get("Longitude").getAsDouble();
        Address bestAddress = null;
        StreetNumber best = null;
        double bestDistance = data.Settings.LocationRadius;
        for (Address address : data.Address)
            for (StreetNumber number : address.StreetNumber) {
                double distance = distance(latitude, longitude, number.Latitude, number.Longitude);
                if (number.Name != null && distance <= bestDistance) {
                    bestDistance = distance;
                    best = number;
                    bestAddress = address;
                }
            }
        Map<String, Object> response = ok();
        if (best != null) {
            response.put("StreetNumberId", best.Id);
            response.put("Address", bestAddress.Name);
            response.put("StreetNumber", best.Name);
        }
        return response;
    }

    private Object[] streetNumber(int id) {
        for (Address address : data.Address)
            for (StreetNumber number : address.StreetNumber)
                if (number.Id == id)
                    return new Object[] { address, number };
        return null;
    }

    // ---------------------------------------------------------------- rides

    private static String describe(int state) {
        switch (state) {
            case NOT_FOUND: return "Nessun taxi disponibile";
            case ACCEPTANCE_TIMEOUT: return "Il tassista non ha risposto";
            case CANCELLED_BY_CLIENT: return "Annullata";
            case CONFIRMATION_TIMEOUT: return "Non confermata in tempo";
            case WAITING: return "In attesa del tassista";
            case ACCEPTED: return "Accettata dal tassista";
            case CONFIRMED: return "Confermata";
            case PICKING_UP: return "Il taxi sta arrivando";
            case ABOARD: return "A bordo";
            case ARRIVED: return "Arrivata a destinazione";
            default: return "Stato " + state;
        }
    }

    private static boolean active(int state) {
        return state > 0 && state < ARRIVED;
    }

    private Ride ride(JsonObject request) {
        int id = request.get("RideId").getAsInt(), clientId = request.get("ClientId").getAsInt();
        synchronized (rides) {
            for (Ride ride : rides)
                if (ride.Id == id && ride.ClientId == clientId)
                    return ride;
        }
        return null;
    }

    private boolean offers(Taxi taxi, JsonObject request) {
        if (!request.has("ServiceId") || request.get("ServiceId").isJsonNull())
            return true;
        for (com.google.gson.JsonElement wanted : request.getAsJsonArray("ServiceId")) {
            boolean found = false;
            for (int service : taxi.Service)
                found |= service == wanted.getAsInt();
            if (!found)
                return false;
        }
        return true;
    }

    private Map<String, Object> requestNew(JsonObject request) {
        int clientId = request.get("ClientId").getAsInt();
        if (client(clientId) == null)
            return unknownClient();
        Object[] pair = streetNumber(request.get("StreetNumberId").getAsInt());
        if (pair == null || ((StreetNumber) pair[1]).Name == null || ((StreetNumber) pair[1]).Alt != null)
            return result(-2, "Civico non valido");
        Ride ride = new Ride();
        ride.ClientId = clientId;
        ride.RequestDateTime = new Date();
        ride.address = (Address) pair[0];
        ride.streetNumber = (StreetNumber) pair[1];
        synchronized (rides) {
            ride.Id = rides.size() + 1;
            rides.add(ride);
        }
        synchronized (ride) {
            Taxi nearest = null;
            synchronized (data.Taxi) {
                for (Taxi taxi : data.Taxi)
                    if (taxi.ride == null && offers(taxi, request) && (nearest == null
                            || distance(taxi, ride.streetNumber) < distance(nearest, ride.streetNumber)))
                        nearest = taxi;
                if (nearest != null)
                    nearest.ride = ride;
            }
            if (nearest == null) {
                ride.State = NOT_FOUND;
            } else {
                ride.taxi = nearest;
                ride.taxiLatitude = nearest.Latitude;
                ride.taxiLongitude = nearest.Longitude;
                ride.State = WAITING;
                later(data.Settings.AcceptDelay, ride, WAITING, () -> {
                    ride.State = ACCEPTED;
                    later(data.Settings.ClientConfirmationTimeout * 1000L, ride, ACCEPTED, () -> end(ride, CONFIRMATION_TIMEOUT));
                });
            }
        }
        Map<String, Object> response = ok();
        response.put("RideId", ride.Id);
        response.put("VotePrompt", data.VotePrompt);
        response.put("VoteReason", data.VoteReason);
        response.put("Latitude", ride.streetNumber.Latitude);
        response.put("Longitude", ride.streetNumber.Longitude);
        return response;
    }

    /** Runs the step later if the ride is still in the state it had; wakes the long polls. */
    private void later(long delay, Ride ride, int state, Runnable step) {
        timers.schedule(() -> {
            synchronized (ride) {
                if (ride.State == state) {
                    step.run();
                    ride.notifyAll();
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /** Moves a taxi, as its driver's position report would; the long polls of its ride wake up. */
    public void moveTaxi(int taxiId, double latitude, double longitude) {
        Ride ride = null;
        synchronized (data.Taxi) {
            for (Taxi taxi : data.Taxi)
                if (taxi.Id == taxiId) {
                    taxi.Latitude = latitude;
                    taxi.Longitude = longitude;
                    ride = taxi.ride;
                }
        }
        if (ride != null)
            synchronized (ride) {
                ride.taxiLatitude = latitude;
                ride.taxiLongitude = longitude;
                ride.notifyAll();
            }
    }

    /** Ends the ride in the given state and frees its taxi, which stays where it is. */
    private void end(Ride ride, int state) {
        ride.State = state;
        if (ride.taxi != null) {
            synchronized (data.Taxi) {
                ride.taxi.Latitude = ride.taxiLatitude;
                ride.taxi.Longitude = ride.taxiLongitude;
                ride.taxi.ride = null;
            }
        }
    }

    /** The taxi drives to the pickup in steps of DriveStep ms, then the client is aboard. */
    private void drive(Ride ride, int stepsLeft) {
        later(data.Settings.DriveStep, ride, PICKING_UP, () -> {
            ride.taxiLatitude += (ride.streetNumber.Latitude - ride.taxiLatitude) / stepsLeft;
            ride.taxiLongitude += (ride.streetNumber.Longitude - ride.taxiLongitude) / stepsLeft;
            if (stepsLeft > 1) {
                drive(ride, stepsLeft - 1);
            } else {
                ride.State = ABOARD;
                later(data.Settings.RideDuration, ride, ABOARD, () -> end(ride, ARRIVED));
            }
        });
    }

    /**
     * Confirm (from ACCEPTED), cancel (from any state before the pickup; from < 0 means any) and
     * acceptance timeout (from WAITING). Anything else has come too late: -4.
     */
    private Map<String, Object> transition(JsonObject request, int from, int to) {
        Ride ride = ride(request);
        if (ride == null)
            return result(-101, "Corsa sconosciuta");
        synchronized (ride) {
            boolean allowed = from < 0 ? ride.State >= WAITING && ride.State <= CONFIRMED : ride.State == from;
            if (!allowed)
                return result(-4, "Operazione non più possibile: " + describe(ride.State));
            if (to == CONFIRMED) {
                ride.State = CONFIRMED;
                later(data.Settings.DriveStep, ride, CONFIRMED, () -> {
                    ride.State = PICKING_UP;
                    drive(ride, 3);
                });
            } else {
                end(ride, to);
            }
            ride.notifyAll();
        }
        return ok();
    }

    private Map<String, Object> progress(Ride ride) {
        Map<String, Object> progress = new LinkedHashMap<>();
        progress.put("State", ride.State);
        progress.put("StateDescription", describe(ride.State));
        progress.put("Active", active(ride.State));
        boolean withTaxi = ride.taxi != null && active(ride.State);
        progress.put("Taxi", withTaxi ? ride.taxi.Name : null);
        int distance = (int) Math.round(pathLength(path(ride.taxiLatitude, ride.taxiLongitude, ride.streetNumber.Latitude, ride.streetNumber.Longitude)));
        progress.put("Duration", withTaxi ? (Integer) (int) Math.round(distance / SPEED) : null);
        progress.put("Distance", withTaxi ? (Integer) distance : null);
        progress.put("Latitude", withTaxi ? ride.taxiLatitude : ride.streetNumber.Latitude);
        progress.put("Longitude", withTaxi ? ride.taxiLongitude : ride.streetNumber.Longitude);
        progress.put("DriverId", withTaxi ? ride.taxi.Id : null);
        return progress;
    }

    /** Equal as the app's Progress.equals sees it: every field but StateDescription. */
    private static boolean same(Map<String, Object> progress, JsonObject known) {
        if (known == null)
            return false;
        for (Map.Entry<String, Object> field : progress.entrySet()) {
            if (field.getKey().equals("StateDescription"))
                continue;
            Object value = field.getValue();
            boolean missing = !known.has(field.getKey()) || known.get(field.getKey()).isJsonNull();
            if (value == null ? !missing
                    : missing || (value instanceof Number ? ((Number) value).doubleValue() != known.get(field.getKey()).getAsDouble()
                            : !value.toString().equals(known.get(field.getKey()).getAsString())))
                return false;
        }
        return true;
    }

    /** Long poll: answers once the ride differs from the progress the app sent, or on timeout. */
    private Map<String, Object> requestProgress(JsonObject request) {
        Ride ride = ride(request);
        if (ride == null)
            return result(-101, "Corsa sconosciuta");
        JsonObject known = request.has("Progress") && request.get("Progress").isJsonObject() ? request.getAsJsonObject("Progress") : null;
        long end = System.currentTimeMillis() + data.Settings.RequestProgressTimeout * 1000L;
        Map<String, Object> response = ok();
        synchronized (ride) {
            Map<String, Object> progress = progress(ride);
            while (same(progress, known) && System.currentTimeMillis() < end) {
                try {
                    ride.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
                progress = progress(ride);
            }
            response.put("Progress", progress);
            if (ride.State == NOT_FOUND || ride.State == ACCEPTANCE_TIMEOUT)
                response.put("RadioTaxi", data.RadioTaxi);
        }
        return response;
    }

    private Map<String, Object> rides(int clientId) {
        if (client(clientId) == null)
            return unknownClient();
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (rides) {
            for (Ride ride : rides) {
                if (ride.ClientId != clientId)
                    continue;
                synchronized (ride) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("Id", ride.Id);
                    item.put("State", ride.State);
                    item.put("StateDescription", describe(ride.State));
                    item.put("RequestDateTime", ride.RequestDateTime);
                    item.put("Taxi", ride.taxi == null ? null : ride.taxi.Name);
                    item.put("StreetNumberId", ride.streetNumber.Id);
                    item.put("Address", ride.address.Name);
                    item.put("StreetNumber", ride.streetNumber.Name);
                    item.put("Latitude", ride.streetNumber.Latitude);
                    item.put("Longitude", ride.streetNumber.Longitude);
                    list.add(0, item);
                }
            }
        }
        Map<String, Object> response = ok();
        response.put("Ride", list);
        response.put("VotePrompt", data.VotePrompt);
        response.put("VoteReason", data.VoteReason);
        return response;
    }

    /** A vote from 1 to 5 on a ride of the client's; two stars or fewer need a known reason. */
    private Map<String, Object> vote(JsonObject request) {
        Ride ride = ride(request);
        if (ride == null)
            return result(-2, "Corsa sconosciuta");
        int vote = request.get("Vote").getAsInt();
        Integer reason = request.has("VoteReasonId") && !request.get("VoteReasonId").isJsonNull() ? request.get("VoteReasonId").getAsInt() : null;
        boolean knownReason = false;
        for (VoteReason voteReason : data.VoteReason)
            knownReason |= reason != null && voteReason.Id == reason;
        if (vote < 1 || vote > 5 || (vote <= 2 && !knownReason))
            return result(-3, "Voto non valido");
        synchronized (ride) {
            ride.vote = vote;
            ride.voteReasonId = reason;
        }
        return ok();
    }

    private Map<String, Object> crash(JsonObject request) {
        synchronized (crashes) {
            crashes.add(request.toString());
        }
        System.out.println("[crash report] " + text(request, "StackTrace"));
        return ok();
    }

    /** The vote the client gave the ride, or null. */
    public Integer voteOf(int rideId) {
        synchronized (rides) {
            return rides.get(rideId - 1).vote;
        }
    }

    // ---------------------------------------------------------------- directions

    /** origin=lat,lng&destination=lat,lng: one route whose leg follows the computed path. */
    private void onDirections(HttpExchange exchange) throws IOException {
        // Every query parameter but origin and destination is read and then ignored, so key, mode,
        // language and alternatives change nothing here. The public directions service, by
        // contrast, needs a key and answers REQUEST_DENIED without one.
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        Map<String, Object> response = new LinkedHashMap<>();
        double[] origin = point(query.get("origin")), destination = point(query.get("destination"));
        if (origin == null || destination == null) {
            response.put("status", "INVALID_REQUEST");
            response.put("routes", new Object[0]);
        } else {
            List<double[]> path = path(origin[0], origin[1], destination[0], destination[1]);
            int meters = (int) Math.round(pathLength(path));
            // The time is the distance over the fixed 25 km/h SPEED, so a 1000 m route always
            // gives 144 s here. The public service estimates the time from its road data instead.
            int seconds = (int) Math.round(meters / SPEED);
            // The leg has no steps list, unlike the public service, whose legs list the
            // turn-by-turn steps of the route.
            Map<String, Object> leg = new LinkedHashMap<>();
            leg.put("distance", valueText(meters, meters < 1000 ? meters + " m" : String.format(java.util.Locale.ITALY, "%.1f km", meters / 1000.0)));
            leg.put("duration", valueText(seconds, Math.max(1, Math.round(seconds / 60f)) + " min"));
            leg.put("start_location", latLng(origin));
            leg.put("end_location", latLng(destination));
            Map<String, Object> route = new LinkedHashMap<>();
            // The summary is always empty here. The public service fills it with a short
            // description of the route, usually naming the main roads it takes.
            route.put("summary", "");
            route.put("legs", new Object[] { leg });
            route.put("overview_polyline", java.util.Collections.singletonMap("points", encode(path)));
            response.put("status", "OK");
            response.put("routes", new Object[] { route });
        }
        reply(exchange, 200, "application/json; charset=utf-8", gson.toJson(response));
    }

    /**
     * Only a plain "lat,lng" pair is accepted, and anything else makes the reply INVALID_REQUEST.
     * The public service also takes an address or place name as origin or destination and geocodes
     * it.
     */
    private static double[] point(String value) {
        try {
            String[] parts = value.split(",");
            double latitude = Double.parseDouble(parts[0]), longitude = Double.parseDouble(parts[1]);
            return parts.length == 2 && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180 ? new double[] { latitude, longitude } : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> valueText(int value, String text) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("value", value);
        map.put("text", text);
        return map;
    }

    private static Map<String, Object> latLng(double[] point) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("lat", point[0]);
        map.put("lng", point[1]);
        return map;
    }

    /** Town streets run on a grid here: along the latitude first, then along the longitude. */
    static List<double[]> path(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude) {
        List<double[]> path = new ArrayList<>();
        path.add(new double[] { fromLatitude, fromLongitude });
        path.add(new double[] { toLatitude, fromLongitude });
        path.add(new double[] { toLatitude, toLongitude });
        return path;
    }

    static double pathLength(List<double[]> path) {
        double length = 0;
        for (int i = 1; i < path.size(); i++)
            length += distance(path.get(i - 1)[0], path.get(i - 1)[1], path.get(i)[0], path.get(i)[1]);
        return length;
    }

    private static double distance(Taxi taxi, StreetNumber number) {
        return distance(taxi.Latitude, taxi.Longitude, number.Latitude, number.Longitude);
    }

    /** Great-circle distance in metres. */
    static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1), dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The directions format's polyline encoding (1e-5 degrees, zig-zag, 5-bit chunks). */
    static String encode(List<double[]> path) {
        StringBuilder out = new StringBuilder();
        long lastLatitude = 0, lastLongitude = 0;
        for (double[] point : path) {
            long latitude = Math.round(point[0] * 1e5), longitude = Math.round(point[1] * 1e5);
            encode(latitude - lastLatitude, out);
            encode(longitude - lastLongitude, out);
            lastLatitude = latitude;
            lastLongitude = longitude;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        value = value < 0 ? ~(value << 1) : value << 1;
        while (value >= 0x20) {
            out.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        out.append((char) (value + 63));
    }
}
