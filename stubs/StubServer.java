// Stands in for the game's server (http://host/services/adapter/1050/...), which is not rebuilt: an in-memory server for local play.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Speaks HttpRequestTask's typed-table body format and answers every endpoint of Connection.endpoints from what
 * the clients sent, kept in memory until the process ends.
 * Phone validation sends no SMS: the PIN is the last four digits of the phone number sent. With the system property
 * server.validation=outofband the account counts as validated out of band at once (the text message is not sent).
 * Trophy names are the game's own texts when /texts.txt is on the class path, else "Trophy <tag>".
 */
public class StubServer implements HttpHandler {
    private static final String CONTEXT = "/services/adapter/1050/";
    // value classes by type code - 1 (scalars 1-6, arrays 7-12); 14 = table, 15 = vector of tables
    private static final Class<?>[] TYPES = {Byte.class, Integer.class, Long.class, Short.class, Boolean.class, String.class};
    // points per cafe star level 1..4, as MenuScreen.thresholdsA
    private static final int[] STAR_POINTS = {0, 28500, 48000, 60000, 120000};
    // trophy tag, icon, client text id of its name (DCAmnesia.initAchievements)
    private static final int[][] TROPHIES = {{20203, 3, 488}, {20204, 4, 487}, {20403, 2, 5}, {20404, 1, 6}, {20405, 0, 7}};
    private static final String CODE_CHARS = "0123456789";

    private static final class Player {
        String token, name, pin;
        boolean validated;
        Hashtable<String, Object> props;
        Vector<Object> inv;
        Cafe cafe;
    }

    private static final class Cafe {
        int id, score;
        String name, passcode;
        final List<Player> members = new ArrayList<>();
    }

    private static final class Board {
        final String name;
        final int gid;
        final Map<Player, Integer> scores = new HashMap<>();

        Board(String name, int gid) {
            this.name = name;
            this.gid = gid;
        }
    }

    private final Map<String, Player> players = new HashMap<>();
    private final List<Cafe> cafes = new ArrayList<>();
    private final Map<String, Board> boards = new LinkedHashMap<>();
    private final Random random = new Random();
    private final List<String> texts = new ArrayList<>();
    private int sessions, hotCodes;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CONTEXT, new StubServer());
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("StubServer listening on http://localhost:" + port + CONTEXT);
    }

    private StubServer() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/texts.txt");
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                for (String line; (line = reader.readLine()) != null; ) texts.add(line);
            }
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        String path = exchange.getRequestURI().getPath().substring(CONTEXT.length());
        byte[] reply;
        synchronized (this) {
            try {
                reply = write(answer(path, body.toByteArray()));
            } catch (RuntimeException e) {
                reply = write(error(1, "Bad request: " + e));
            }
            if (!hasSession(exchange.getRequestHeaders().getFirst("Cookie")))
                exchange.getResponseHeaders().add("Set-Cookie", "sid=" + (++sessions) + "; Path=/");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static boolean hasSession(String cookies) {
        if (cookies != null)
            for (String cookie : cookies.split(";"))
                if (cookie.trim().startsWith("sid=")) return true;
        return false;
    }

    // A chain answers one sub-table per endpoint, keyed "/"+path, and stops at the first failure.
    private Hashtable<String, Object> answer(String path, byte[] body) {
        Hashtable<String, Object> request;
        try {
            request = read(new DataInputStream(new ByteArrayInputStream(body)));
        } catch (IOException e) {
            return error(1, "Malformed request");
        }
        Object chain = request.get("*chain*");
        if (!(chain instanceof String[])) return serve(path, request);
        Hashtable<String, Object> reply = result();
        for (String link : (String[]) chain) {
            Hashtable<String, Object> part = serve(link.substring(1), request);
            Object retc = part.remove("retc");
            Object msg = part.remove("msg");
            if (!retc.equals(0)) {
                reply.put("retc", retc);
                reply.put("msg", msg);
                break;
            }
            reply.put(link, part);
        }
        return reply;
    }

    private Hashtable<String, Object> serve(String path, Hashtable<String, Object> request) {
        switch (path) {
            case "reg/newAccount":
                return newAccount(text(request, "accountName"));
            case "account/login":
                return login(text(request, "un"), text(request, "pin"));
            case "cafe/getTrophyNames":
                return trophyNames();
        }
        Player player = players.get(text(request, "tok"));
        if (player == null) return error(11, "Please log in again");
        switch (path) {
            case "account/validateAccountWithPhoneNumber":
                return validate(player, text(request, "fph"));
            case "account/isAccountValidated": {
                Hashtable<String, Object> reply = result();
                reply.put("val", player.validated);
                if (player.validated) reply.put("pin", player.pin);
                return reply;
            }
            case "avatar/getAvatar":
                return getAvatar(player);
            case "avatar/createAvatar":
                return createAvatar(player, table(request, "prof"));
            case "avatar/updateAvatar":
                return updateAvatar(player, table(table(request, "prof"), "change"));
            case "stats/reportStats":
                return reportStats(player, number(request, "chips", 0), table(request, "data"));
            case "cafe/createCafe":
                return createCafe(player, text(request, "name").trim(), flag(request, "ia"));
            case "cafe/joinCafe":
                return joinCafe(player, text(request, "passcode").trim(), flag(request, "ia"));
            case "cafe/getCafe":
                if (player.cafe == null) return error(1208, "You are not in a cafe");
                return cafeTable(player.cafe, flag(request, "ia"));
            case "misc/getHotChocolate": {
                Hashtable<String, Object> reply = result();
                String code = "HC" + (++hotCodes);
                reply.put("hotc", code);
                reply.put("hclabel", "Hot chocolate code " + code);
                return reply;
            }
            case "stats/getLeaderBoardList": {
                Vector<Object> list = new Vector<>();
                for (Board board : boards.values()) {
                    Hashtable<String, Object> entry = new Hashtable<>();
                    entry.put("nm", board.name);
                    entry.put("tl", board.name);
                    entry.put("gid", board.gid);
                    list.addElement(entry);
                }
                Hashtable<String, Object> reply = result();
                reply.put("lb", list);
                return reply;
            }
            case "stats/getLeaderBoard":
                return leaderBoards(player, text(request, "table"), number(request, "maxtop", 5),
                        number(request, "maxadj", 3));
            default:
                return error(1, "Unknown service " + path);
        }
    }

    private Hashtable<String, Object> newAccount(String wanted) {
        String name = unique(wanted.trim().length() > 0 ? wanted.trim() : "Player", n -> byName(n) != null);
        Player player = new Player();
        player.name = name;
        do {
            player.token = Long.toHexString(random.nextLong());
        } while (players.containsKey(player.token));
        players.put(player.token, player);
        Hashtable<String, Object> reply = result();
        reply.put("tok", player.token);
        if (!name.equals(wanted)) reply.put("un", name);
        return reply;
    }

    private Hashtable<String, Object> login(String name, String pin) {
        Player player = byName(name);
        if (player == null) return error(100, "No player is called " + name);
        if (player.pin == null) return error(101, name + " has no PIN yet");
        if (!player.pin.equals(pin)) return error(102, "Wrong PIN");
        player.validated = true;
        Hashtable<String, Object> reply = result();
        reply.put("tok", player.token);
        return reply;
    }

    private Hashtable<String, Object> validate(Player player, String phone) {
        String digits = "0000" + phone.replaceAll("[^0-9]", "");
        player.pin = digits.substring(digits.length() - 4);
        boolean outOfBand = "outofband".equals(System.getProperty("server.validation"));
        player.validated = outOfBand;
        Hashtable<String, Object> reply = result();
        reply.put("vm", outOfBand ? "outofband" : "ingame");
        return reply;
    }

    private Hashtable<String, Object> getAvatar(Player player) {
        if (player.props == null) return error(1950, "No avatar yet");
        Hashtable<String, Object> profile = new Hashtable<>();
        profile.put("props", player.props);
        profile.put("inv", player.inv);
        Hashtable<String, Object> reply = result();
        reply.put("prof", profile);
        return reply;
    }

    private Hashtable<String, Object> createAvatar(Player player, Hashtable<String, Object> profile) {
        Hashtable<String, Object> props = table(profile, "props");
        if (props.isEmpty()) return error(1, "No avatar sent");
        player.props = new Hashtable<>(props);
        player.props.put("scr", 0);
        player.inv = new Vector<>();
        updateInventory(player, profile.get("inv"));
        return result();
    }

    private Hashtable<String, Object> updateAvatar(Player player, Hashtable<String, Object> change) {
        if (player.props == null) return error(1950, "No avatar yet");
        Object score = player.props.get("scr");
        player.props.putAll(table(change, "props"));
        player.props.put("scr", score);
        updateInventory(player, change.get("inv"));
        return result();
    }

    // inventory entries {tag,count,used} replace the stored entry with the same tag
    private static void updateInventory(Player player, Object inv) {
        if (!(inv instanceof Vector)) return;
        for (Object item : (Vector<?>) inv) {
            Object tag = ((Hashtable<?, ?>) item).get("tag");
            player.inv.removeIf(old -> ((Hashtable<?, ?>) old).get("tag").equals(tag));
            player.inv.addElement(item);
        }
    }

    // data = {board -> {table: [{column -> Integer[]}]}}: every value counts towards the player's score on that board
    private Hashtable<String, Object> reportStats(Player player, int chips, Hashtable<String, Object> data) {
        if (player.props != null) player.props.put("scr", (Integer) player.props.get("scr") + chips);
        if (player.cafe != null) player.cafe.score += chips;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object rows = entry.getValue() instanceof Hashtable ? ((Hashtable<?, ?>) entry.getValue()).get("table") : null;
            if (!(rows instanceof Vector)) continue;
            int sum = 0;
            for (Object row : (Vector<?>) rows)
                for (Object values : ((Hashtable<?, ?>) row).values())
                    if (values instanceof Integer[])
                        for (Integer value : (Integer[]) values) sum += value;
            Board board = boards.computeIfAbsent(entry.getKey(), name -> new Board(name, boards.size() + 1));
            board.scores.merge(player, sum, Integer::sum);
        }
        return result();
    }

    private Hashtable<String, Object> createCafe(Player player, String name, boolean withMembers) {
        if (name.length() == 0) return error(1200, "Enter a cafe name");
        if (cafeByName(name) != null) return error(1201, "A cafe called " + name + " already exists");
        Cafe cafe = newCafe(name);
        move(player, cafe);
        return cafeTable(cafe, withMembers);
    }

    // no code: the server picks the smallest other cafe, else keeps the player's own or opens one in the player's name
    private Hashtable<String, Object> joinCafe(Player player, String passcode, boolean withMembers) {
        Cafe cafe = null;
        if (passcode.length() > 0) {
            for (Cafe c : cafes)
                if (c.passcode.equalsIgnoreCase(passcode)) cafe = c;
            if (cafe == null) return error(1204, "No cafe has the code " + passcode);
        } else {
            for (Cafe c : cafes)
                if (c != player.cafe && (cafe == null || c.members.size() < cafe.members.size())) cafe = c;
            if (cafe == null) cafe = player.cafe != null ? player.cafe : newCafe(unique(player.name, n -> cafeByName(n) != null));
        }
        move(player, cafe);
        return cafeTable(cafe, withMembers);
    }

    private Cafe newCafe(String name) {
        Cafe cafe = new Cafe();
        cafe.id = cafes.size() + 1;
        cafe.name = name;
        StringBuffer code = new StringBuffer();
        do {
            code.setLength(0);
            for (int i = 0; i < 4; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        } while (passcodeTaken(code.toString()));
        cafe.passcode = code.toString();
        cafes.add(cafe);
        return cafe;
    }

    private static void move(Player player, Cafe cafe) {
        if (player.cafe != null) player.cafe.members.remove(player);
        player.cafe = cafe;
        cafe.members.add(player);
    }

    // pr: sc = points, le = star level 1..5 reached by the points, nt = points still needed for the next star
    private static Hashtable<String, Object> cafeTable(Cafe cafe, boolean withMembers) {
        int level = 1;
        int left = cafe.score;
        while (level < 5 && left >= STAR_POINTS[level]) left -= STAR_POINTS[level++];
        Hashtable<String, Object> progress = new Hashtable<>();
        progress.put("sc", cafe.score);
        progress.put("le", level);
        progress.put("nt", level < 5 ? STAR_POINTS[level] - left : 0);
        Hashtable<String, Object> reply = result();
        reply.put("cafeid", cafe.id);
        reply.put("passcode", cafe.passcode);
        reply.put("name", cafe.name);
        reply.put("pr", progress);
        if (withMembers) {
            Vector<Object> avatars = new Vector<>();
            for (Player member : cafe.members) {
                if (member.props == null) continue;
                Hashtable<String, Object> avatar = new Hashtable<>();
                avatar.put("name", member.name);
                avatar.put("props", member.props);
                avatar.put("inv", member.inv);
                avatars.addElement(avatar);
            }
            reply.put("ava", avatars);
        }
        return reply;
    }

    private Hashtable<String, Object> trophyNames() {
        Vector<Object> trophies = new Vector<>();
        for (int[] trophy : TROPHIES) {
            Hashtable<String, Object> entry = new Hashtable<>();
            entry.put("tag", trophy[0]);
            entry.put("name", trophy[2] < texts.size() ? texts.get(trophy[2]) : "Trophy " + trophy[0]);
            entry.put("desc", String.valueOf(trophy[1]));
            trophies.addElement(entry);
        }
        Hashtable<String, Object> reply = result();
        reply.put("tro", trophies);
        return reply;
    }

    // each named board: columns rank, name, score; the top rows plus the rows around the asking player
    private Hashtable<String, Object> leaderBoards(Player player, String wanted, int top, int around) {
        Hashtable<String, Object> tables = new Hashtable<>();
        for (String name : wanted.split(",")) {
            Board board = boards.get(name);
            if (board == null) continue;
            List<Map.Entry<Player, Integer>> ranking = new ArrayList<>(board.scores.entrySet());
            ranking.sort((a, b) -> !a.getValue().equals(b.getValue()) ? b.getValue() - a.getValue()
                    : a.getKey().name.compareToIgnoreCase(b.getKey().name));
            int own = -1;
            for (int i = 0; i < ranking.size(); i++)
                if (ranking.get(i).getKey() == player) own = i;
            List<Integer> shown = new ArrayList<>();
            for (int i = 0; i < ranking.size(); i++)
                if (i < top || (own >= 0 && Math.abs(i - own) <= around)) shown.add(i);
            Integer[] ranks = new Integer[shown.size()];
            String[] names = new String[shown.size()];
            Integer[] scores = new Integer[shown.size()];
            for (int row = 0; row < shown.size(); row++) {
                Map.Entry<Player, Integer> entry = ranking.get(shown.get(row));
                ranks[row] = shown.get(row) + 1;
                names[row] = entry.getKey().name;
                scores[row] = entry.getValue();
            }
            Vector<Object> columns = new Vector<>();
            columns.addElement(column("rank", ranks));
            columns.addElement(column("name", names));
            columns.addElement(column("score", scores));
            Hashtable<String, Object> table = new Hashtable<>();
            table.put("cols", columns.size());
            table.put("rows", shown.size());
            table.put("table", columns);
            tables.put(name, table);
        }
        Hashtable<String, Object> reply = result();
        reply.put("tables", tables);
        return reply;
    }

    private static Hashtable<String, Object> column(String name, Object[] values) {
        Hashtable<String, Object> column = new Hashtable<>();
        column.put(name, values);
        return column;
    }

    private Player byName(String name) {
        for (Player player : players.values())
            if (player.name.equalsIgnoreCase(name)) return player;
        return null;
    }

    private Cafe cafeByName(String name) {
        for (Cafe cafe : cafes)
            if (cafe.name.equalsIgnoreCase(name)) return cafe;
        return null;
    }

    private boolean passcodeTaken(String passcode) {
        for (Cafe cafe : cafes)
            if (cafe.passcode.equals(passcode)) return true;
        return false;
    }

    private static String unique(String stem, Predicate<String> taken) {
        String name = stem;
        for (int n = 2; taken.test(name); n++) name = stem + n;
        return name;
    }

    private static Hashtable<String, Object> result() {
        Hashtable<String, Object> reply = new Hashtable<>();
        reply.put("retc", 0);
        return reply;
    }

    private static Hashtable<String, Object> error(int code, String message) {
        Hashtable<String, Object> reply = new Hashtable<>();
        reply.put("retc", code);
        reply.put("msg", message);
        return reply;
    }

    private static String text(Hashtable<String, Object> table, String key) {
        Object value = table.get(key);
        return value instanceof String ? (String) value : "";
    }

    private static boolean flag(Hashtable<String, Object> table, String key) {
        return Boolean.TRUE.equals(table.get(key));
    }

    private static int number(Hashtable<String, Object> table, String key, int otherwise) {
        Object value = table.get(key);
        return value instanceof Integer ? (Integer) value : otherwise;
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, Object> table(Hashtable<String, Object> table, String key) {
        Object value = table.get(key);
        return value instanceof Hashtable ? (Hashtable<String, Object>) value : new Hashtable<>();
    }

    // HttpRequestTask's body: byte version 1, int count, count x (UTF key, byte type, value)
    private static Hashtable<String, Object> read(DataInputStream in) throws IOException {
        Hashtable<String, Object> table = new Hashtable<>();
        if (in.available() == 0) return table;
        in.readByte();
        for (int pairs = in.readInt(); pairs > 0; pairs--) {
            String key = in.readUTF();
            table.put(key, readValue(in, in.readByte()));
        }
        return table;
    }

    private static Object readValue(DataInputStream in, int type) throws IOException {
        if (type >= 1 && type <= 6) return readScalar(in, type);
        if (type >= 7 && type <= 12) {
            Object[] values = (Object[]) Array.newInstance(TYPES[type - 7], in.readInt());
            for (int i = 0; i < values.length; i++) values[i] = readScalar(in, type - 6);
            return values;
        }
        if (type == 14) return readNested(in);
        if (type == 15) {
            Vector<Object> tables = new Vector<>();
            for (int count = in.readInt(); count > 0; count--) tables.addElement(readNested(in));
            return tables;
        }
        throw new IOException("Unknown type " + type);
    }

    private static Hashtable<String, Object> readNested(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return read(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    private static Object readScalar(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readInt();
            case 3: return in.readLong();
            case 4: return in.readShort();
            case 5: return in.readBoolean();
            default: return in.readUTF();
        }
    }

    private static byte[] write(Hashtable<String, Object> table) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(1);
            out.writeInt(table.size());
            for (Map.Entry<String, Object> entry : table.entrySet()) {
                out.writeUTF(entry.getKey());
                writeValue(out, entry.getValue());
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Hashtable) {
            out.writeByte(14);
            writeNested(out, value);
        } else if (value instanceof Vector) {
            out.writeByte(15);
            out.writeInt(((Vector<?>) value).size());
            for (Object element : (Vector<?>) value) writeNested(out, element);
        } else if (value instanceof Object[]) {
            int type = typeOf(value.getClass().getComponentType());
            out.writeByte(type + 6);
            out.writeInt(((Object[]) value).length);
            for (Object element : (Object[]) value) writeScalar(out, type, element);
        } else {
            int type = typeOf(value.getClass());
            out.writeByte(type);
            writeScalar(out, type, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeNested(DataOutputStream out, Object table) throws IOException {
        byte[] bytes = write((Hashtable<String, Object>) table);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static int typeOf(Class<?> type) {
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i] == type) return i + 1;
        throw new IllegalArgumentException("No wire type for " + type);
    }

    private static void writeScalar(DataOutputStream out, int type, Object value) throws IOException {
        switch (type) {
            case 1: out.writeByte((Byte) value); break;
            case 2: out.writeInt((Integer) value); break;
            case 3: out.writeLong((Long) value); break;
            case 4: out.writeShort((Short) value); break;
            case 5: out.writeBoolean((Boolean) value); break;
            default: out.writeUTF((String) value);
        }
    }
}
