/*
 * Shows a scrollable ranking of teams fetched from the market API and, once a row is clicked, that
 * team's header figures and member roster. fetch fills rows and status, and openTeam fills detail,
 * members and detailStatus; both parse the JSON inside the HttpClient callback into string arrays
 * and publish them through field_22787.execute. openTeam's results are applied only while that
 * same team is still open. method_25426 lays out the panel and fetches when no rows are held,
 * while method_25394 scales drawing about the centre and picks renderList or renderTeam from
 * openTeam. Input handlers map mouse positions back through toGuiX/toGuiY so hit tests use the
 * same unscaled layout that is drawn.
 */
package com.pridador.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridador.Coins;
import com.pridador.MarketConfig;
import com.pridador.TeamTracker;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/** Top teams by combined net worth. Click a team for its roster. */
@Environment(EnvType.CLIENT)
public class TeamBoardScreen extends class_437 {
    /**
     * One client serves both requests; its 5 second limit covers connecting only, and each request
     * adds its own 8 second overall timeout.
     */
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private final class_437 parent;
    /**
     * These are defaults; method_25426 replaces all three from the configured theme before
     * anything is drawn.
     */
    private int C_ACCENT = 0xFF39D0FF, C_ACC_DIM = 0x5539D0FF, C_PANEL = 0xFF070C18;
    /**
     * Layout in unscaled panel coordinates: panel origin and size, the content's left and right
     * edges cl/cr, and the vertical band listTop..listBot that holds the scrolling rows.
     */
    private int px, py, pw, ph, cl, cr, listTop, listBot;
    private int rowH = 16;
    /**
     * uiScale fits the panel into the configured fraction of the screen area; effScale is
     * recomputed every frame as uiScale times the Ui.openPop factor.
     */
    private double uiScale = 1.0, effScale = 1.0;
    private final Ui.Scroll scroll = new Ui.Scroll();
    private final Ui.HoverFade hoverFade = new Ui.HoverFade();
    private final long openedAt = System.currentTimeMillis();
    private long revealAt = 0;
    /**
     * hover is the row index under the mouse or -1. lastOff keeps the scroll offset in pixels from
     * the last drawn frame, so a click maps to the row actually on screen.
     */
    private int hover = -1, lastOff = 0;

    /** rows: {rank, team, leader, value, tracked, size, verified, spawnerValue} */
    private volatile List<String[]> rows = new ArrayList<>();
    /**
     * A non-empty status replaces the whole list; text starting with "Loading" draws shimmer
     * placeholders instead of the message.
     */
    private volatile String status = "Loading teams…";

    /** open team detail: null until loaded, then {teamName, leader, value, spawner, tracked, size, verified} */
    private volatile String openTeam = null;
    private volatile String[] detail = null;
    /** roster rows: {role, name, worth(negative = private), tracked("true"/"false")} */
    private volatile List<String[]> members = new ArrayList<>();
    private volatile String detailStatus = "";

    public TeamBoardScreen(class_437 parent) { super(class_2561.method_43470("Team leaderboard")); this.parent = parent; }

    @Override
    protected void method_25426() {
        int accent = MarketConfig.themeColor(MarketConfig.get().theme);
        // Keeps the accent's RGB and forces alpha to 0x55, e.g. 0xFF39D0FF becomes 0x5539D0FF.
        C_ACCENT = accent; C_ACC_DIM = (accent & 0xFFFFFF) | 0x55000000;
        // Panel fill is a dark base blended 14% toward the accent, made opaque.
        C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | (accent & 0xFFFFFF), 0.14f);
        pw = 420; ph = 320;
        double frac = MarketConfig.guiFrac();
        // The smaller of the two ratios wins so the panel fits both ways, e.g. frac 0.8 on an 854
        // by 480 area gives min(1.627, 1.2) = 1.2.
        uiScale = Math.min((field_22789 * frac) / pw, (field_22790 * frac) / ph);
        px = (field_22789 - pw) / 2; py = (field_22790 - ph) / 2;
        cl = px + 14; cr = px + pw - 14; listTop = py + 56; listBot = py + ph - 30;
        // Trims the band to a whole number of rows: 320 high gives 290 - 56 = 234, 234 / 16 = 14
        // rows, so listBot becomes py + 280. Math.max keeps at least one row.
        listBot = listTop + Math.max(1, (listBot - listTop) / rowH) * rowH;
        // The label is read from openTeam when the button is built. In the team view the action
        // clears detail and members as well as openTeam before calling method_41843; otherwise it
        // goes to parent.
        method_37063(new StyledButton(cr - 76, py + 7, 76, 16,
                Ui.label(openTeam == null ? "Back" : "Teams", C_ACCENT),
                () -> {
                    if (openTeam != null) { openTeam = null; detail = null; members = new ArrayList<>(); method_41843(); }
                    else if (field_22787 != null) field_22787.method_1507(parent);
                }).accent(C_ACCENT));
        // Rows already held are kept, so running this again does not refetch; an empty result does
        // refetch next time.
        if (rows.isEmpty()) fetch();
    }

    private void fetch() {
        var req = HttpRequest.newBuilder(URI.create(MarketConfig.apiBase() + "/api/team/top"))
                .timeout(Duration.ofSeconds(8))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName()).header("X-Token", MarketConfig.token())
                .GET().build();
        // Any state below is changed only inside field_22787.execute tasks, and nothing happens
        // once field_22787 is null.
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (field_22787 == null) return;
            // On a transport error or non-200 reply only status changes, so rows from an earlier
            // fetch stay as they were.
            if (err != null || resp.statusCode() != 200) { field_22787.execute(() -> status = "Couldn't reach the market."); return; }
            try {
                // A missing field or wrong JSON type throws into the catch, and rows are swapped
                // only after every element parses, so a partial list is never shown.
                JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                List<String[]> next = new ArrayList<>();
                for (JsonElement el : arr) {
                    JsonObject o = el.getAsJsonObject();
                    // Values are stored as strings in the column order documented on rows;
                    // renderList parses value, tracked, size and verified back from them.
                    next.add(new String[]{
                            String.valueOf(o.get("rank").getAsInt()),
                            o.get("team").getAsString(), o.get("leader").getAsString(),
                            String.valueOf(o.get("value").getAsLong()),
                            String.valueOf(o.get("tracked").getAsInt()),
                            String.valueOf(o.get("size").getAsInt()),
                            String.valueOf(o.get("verified").getAsBoolean()),
                            String.valueOf(o.get("spawnerValue").getAsLong())});
                }
                // An empty array sets an explanatory status, which hides the list area entirely.
                field_22787.execute(() -> { rows = next; status = next.isEmpty() ? "No teams yet — they appear as members run the mod." : ""; });
            } catch (Exception e) { field_22787.execute(() -> status = "Bad response."); }
        });
    }

    private void openTeam(String team) {
        // Clearing detail first makes renderTeam show detailStatus until this request finishes.
        openTeam = team; detail = null; detailStatus = "Loading…"; members = new ArrayList<>(); method_41843();
        // Encoding keeps spaces and symbols in team names from breaking the query, e.g. "Red Fox"
        // is sent as "Red+Fox".
        String url = MarketConfig.apiBase() + "/api/team?name="
                + URLEncoder.encode(team, StandardCharsets.UTF_8);
        var req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8))
                .header("X-Market-Key", MarketConfig.API_KEY)
                .header("X-User", MarketConfig.userName()).header("X-Token", MarketConfig.token())
                .GET().build();
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (field_22787 == null) return;
            // The team.equals(openTeam) guard drops replies for a team the user has left or
            // replaced; it is false whenever openTeam is null.
            if (err != null || resp.statusCode() != 200) { field_22787.execute(() -> { if (team.equals(openTeam)) detailStatus = "Couldn't load."; }); return; }
            try {
                JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
                // A reply with found false is reported as a message and leaves detail null.
                if (!o.get("found").getAsBoolean()) { field_22787.execute(() -> { if (team.equals(openTeam)) detailStatus = "That team is gone."; }); return; }
                List<String[]> roster = new ArrayList<>();
                for (JsonElement el : o.getAsJsonArray("members")) {
                    JsonObject m = el.getAsJsonObject();
                    roster.add(new String[]{m.get("role").getAsString(), m.get("name").getAsString(),
                            String.valueOf(m.get("worth").getAsLong()),
                            String.valueOf(m.get("tracked").getAsBoolean())});
                }
                String[] d = {o.get("team").getAsString(), o.get("leader").getAsString(),
                        String.valueOf(o.get("value").getAsLong()),
                        String.valueOf(o.get("spawnerValue").getAsLong()),
                        String.valueOf(o.get("tracked").getAsInt()),
                        String.valueOf(o.get("size").getAsInt()),
                        String.valueOf(o.get("verified").getAsBoolean())};
                // Detail and roster are set together on the client thread, so renderTeam never
                // pairs a new header with an old roster, and only while this team is still open.
                field_22787.execute(() -> { if (team.equals(openTeam)) { detail = d; members = roster; detailStatus = ""; } });
            } catch (Exception e) { field_22787.execute(() -> { if (team.equals(openTeam)) detailStatus = "Bad response."; }); }
        });
    }

    /**
     * Undoes the scale about the screen centre with uiScale alone, not effScale: width 854,
     * uiScale 1.2 and mouse x 600 give (600 - 427) / 1.2 + 427 ≈ 571.2.
     */
    private double toGuiX(double mx) { return (mx - field_22789 / 2.0) / uiScale + field_22789 / 2.0; }
    private double toGuiY(double my) { return (my - field_22790 / 2.0) / uiScale + field_22790 / 2.0; }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { super.method_25420(ctx, mouseX, mouseY, delta); }

    @Override public void method_25419() { Ui.escBack(field_22787, parent); }

    @Override
    public boolean method_25404(class_11908 input) {
        // Escape closes the team view first. Only in the list view does it go on to the
        // default handling that leaves the screen.
        if (input.comp_4795() == GLFW.GLFW_KEY_ESCAPE && openTeam != null) { openTeam = null; detail = null; method_41843(); return true; }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // NavBar gets the raw position because it is drawn after the scaled matrix is popped.
        if (NavBar.click(click.comp_4798(), click.comp_4799(), this)) return true;
        double gx = toGuiX(click.comp_4798()), gy = toGuiY(click.comp_4799());
        if (openTeam == null && gx >= cl && gx <= cr && gy >= listTop && gy <= listBot && !rows.isEmpty()) {
            // Adding lastOff accounts for scrolling: gy 40 below listTop with lastOff 16 gives (40
            // + 16) / 16 = 3, so rows[3] opens.
            int idx = (int) ((gy - listTop + lastOff) / rowH);
            if (idx >= 0 && idx < rows.size()) {
                StyledButton.playClick();
                openTeam(rows.get(idx)[1]);
                return true;
            }
        }
        // Other handling receives the converted position, so the button, laid out in panel
        // coordinates, is hit where it is drawn.
        return super.method_25402(new class_11909(gx, gy, click.comp_4800()), doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        double gmx = toGuiX(mx), gmy = toGuiY(my);
        if (gmx >= px && gmx <= px + pw && gmy >= py && gmy <= py + ph) {
            // Each wheel step moves two rows whatever the delta's size; the row count comes from
            // whichever view is showing.
            scroll.byRows(-(int) Math.signum(vertical) * 2, rowH, openTeam == null ? rows.size() : members.size(), listBot - listTop);
            return true;
        }
        return super.method_25401(mx, my, horizontal, vertical);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, field_22789, field_22790);
        int mx = (int) Math.round(toGuiX(mouseX));
        int my = (int) Math.round(toGuiY(mouseY));
        // Uses the same row formula as the click handler, with the current lastOff.
        hover = (mx >= cl && mx <= cr && my >= listTop && my <= listBot) ? (my - listTop + lastOff) / rowH : -1;

        Matrix3x2fStack matrix = ctx.method_51448();
        float cxp = field_22789 / 2.0f, cyp = field_22790 / 2.0f;
        effScale = uiScale * Ui.openPop(openedAt);
        matrix.pushMatrix();
        matrix.translate(cxp, cyp);
        matrix.scale((float) effScale, (float) effScale);
        matrix.translate(-cxp, -cyp);
        // The finally block pops the matrix even if a render method throws, keeping the push and
        // pop paired.
        try {
            if (openTeam == null) renderList(ctx, mx, my, delta);
            else renderTeam(ctx, mx, my, delta);
        } finally {
            matrix.popMatrix();
        }
        // Drawn outside the scale, so NavBar is handed uiScale to place itself against the panel.
        NavBar.draw(ctx, field_22793, "board", field_22789, field_22790, px, py, pw, uiScale);
    }

    private void renderList(class_332 ctx, int mx, int my, float delta) {
        Ui.panel(ctx, field_22793, px, py, pw, ph, C_PANEL, C_ACCENT, "✦ Teams", "§7combined net worth");
        // revealAt is set on the first frame that has rows, and Ui.stagger times each row's
        // fade-in from it.
        if (revealAt == 0 && !rows.isEmpty()) revealAt = System.currentTimeMillis();
        if (!status.isEmpty()) {
            if (status.startsWith("Loading"))
                for (int i = 0; i < 5; i++) Ui.shimmerCard(ctx, cl, listTop + i * 20, cr - cl, 15);
            else ctx.method_27534(field_22793, class_2561.method_43470("§8" + status), px + pw / 2, py + ph / 2, -1);
            super.method_25394(ctx, mx, my, delta); return;
        }
        // column headers
        ctx.method_27535(field_22793, class_2561.method_43470("§8Team"), cl + 24, py + 36, -1);
        ctx.method_27535(field_22793, class_2561.method_43470("§8Tracked"), cl + 200, py + 36, -1);
        ctx.method_27535(field_22793, class_2561.method_43470("§8Worth"), cr - field_22793.method_1727("Worth"), py + 36, -1);

        int viewH = listBot - listTop;
        // Stores the offset used for this frame in lastOff so the next click and hover read the
        // same scroll position.
        lastOff = scroll.tickRows(rowH, rows.size(), viewH);
        int drawBot = listTop + Math.max(1, viewH / rowH) * rowH;
        ctx.method_25294(cl - 2, listTop - 3, cr + 2, listTop - 2, 0x1AFFFFFF);
        String mine = TeamTracker.myTeam;
        // method_44380 in the finally block stays paired with this call even if a row throws.
        ctx.method_44379(cl - 3, listTop, cr + 3, drawBot);
        try {
            // Drawing starts at the first row at least partly visible: lastOff 40 gives first = 2,
            // drawn at listTop + 32 - 40 = listTop - 8.
            int first = Math.max(0, lastOff / rowH);
            for (int i = first; i < rows.size(); i++) {
                int y = listTop + i * rowH - lastOff;
                if (y >= drawBot) break;
                String[] tr = rows.get(i);
                boolean isMine = mine != null && mine.equalsIgnoreCase(tr[1]);
                float hf = hoverFade.tick(i, i == hover);
                int a = Ui.stagger(revealAt, i - first);
                // Rows cut by the band edge fade by the hidden fraction: a row 8 pixels above
                // listTop gets 1 - 8 / 16 = 0.5, capping alpha at 127; rows at alpha 8 or less are
                // skipped.
                float vis = y < listTop ? Math.max(0f, 1f - (float) (listTop - y) / rowH)
                        : y + rowH > drawBot ? Math.max(0f, (float) (drawBot - y) / rowH) : 1f;
                a = Math.min(a, (int) (vis * 255));
                if (a <= 8) continue;
                int col = (a << 24) | 0xFFFFFF;
                // The player's own team wins over the hover highlight, which wins over the faint
                // stripe on even rows.
                if (isMine) StyledButton.roundFill(ctx, cl - 2, y, (cr - cl) + 4, rowH - 1, (C_ACCENT & 0x00FFFFFF) | 0x33000000);
                else if (hf > 0.02f) StyledButton.roundFill(ctx, cl - 2, y, (cr - cl) + 4, rowH - 1, ((int) (hf * 38) << 24) | (C_ACCENT & 0x00FFFFFF));
                else if ((i & 1) == 0) ctx.method_25294(cl, y, cr, y + rowH - 2, 0x14000000);

                String rank = tr[0];
                // Ranks 1 to 3 each get their own colour code; every other rank uses the same
                // grey.
                String rankCol = rank.equals("1") ? "§6" : rank.equals("2") ? "§7" : rank.equals("3") ? "§c" : "§8";
                ctx.method_27535(field_22793, class_2561.method_43470(rankCol + "#" + rank), cl + 2, y + 3, col);
                String name = (isMine ? "§f§l" : "§f") + Ui.fit(field_22793, tr[1], 165);
                ctx.method_27535(field_22793, class_2561.method_43470(name), cl + 24, y + 3, col);
                boolean ver = Boolean.parseBoolean(tr[6]);
                // Coverage turns green only when tracked equals size, e.g. "3/3"; a trailing "?"
                // marks a team whose figure is not verified.
                String cov = (tr[4].equals(tr[5]) ? "§a" : "§7") + tr[4] + "§8/" + tr[5]
                        + (ver ? "" : " §8?");
                ctx.method_27535(field_22793, class_2561.method_43470(cov), cl + 200, y + 3, col);
                String tot = "§e" + Coins.fmt(Long.parseLong(tr[3]));
                // Width is measured on the stripped text so colour codes don't shift the right
                // alignment.
                ctx.method_27535(field_22793, class_2561.method_43470(tot), cr - field_22793.method_1727(Ui.strip(tot)), y + 3, col);
            }
        } finally { ctx.method_44380(); }
        Ui.scrollEdges(ctx, cl - 3, listTop, cr + 3, drawBot, C_PANEL);
        ctx.method_27535(field_22793, class_2561.method_43470("§8" + rows.size() + " teams · tracked = members running the mod"), cl, py + ph - 12, -1);
        super.method_25394(ctx, mx, my, delta);
    }

    private void renderTeam(class_332 ctx, int mx, int my, float delta) {
        Ui.panel(ctx, field_22793, px, py, pw, ph, C_PANEL, C_ACCENT, "✦ " + Ui.trim(openTeam, 20), "§7team roster");
        // A null detail covers loading, error and not-found alike; detailStatus says which.
        if (detail == null) {
            ctx.method_27534(field_22793, class_2561.method_43470("§8" + detailStatus), px + pw / 2, py + ph / 2, -1);
            super.method_25394(ctx, mx, my, delta); return;
        }
        boolean ver = Boolean.parseBoolean(detail[6]);
        // An empty leader string is shown as a dash.
        ctx.method_27535(field_22793, class_2561.method_43470("§7Leader: §f" + (detail[1].isEmpty() ? "—" : detail[1])), cl, py + 30, -1);
        String tot = "§e" + Coins.fmt(Long.parseLong(detail[2]));
        ctx.method_27535(field_22793, class_2561.method_43470(tot), cr - field_22793.method_1727(Ui.strip(tot)), py + 30, -1);
        ctx.method_27535(field_22793, class_2561.method_43470("§8" + detail[4] + " of " + detail[5] + " members tracked"), cl, py + 42, -1);
        // The spawner figure is flagged unverified unless detail[6] reads "true".
        String spl = "§8spawners §7" + Coins.fmt(Long.parseLong(detail[3]))
                + (ver ? " §8✔" : " §8· unverified");
        ctx.method_27535(field_22793, class_2561.method_43470(spl), cr - field_22793.method_1727(Ui.strip(spl)), py + 42, -1);

        int viewH = listBot - listTop;
        // The scroll range follows the roster size here, matching the count the wheel handler uses
        // in this view.
        lastOff = scroll.tickRows(rowH, members.size(), viewH);
        int drawBot = listTop + Math.max(1, viewH / rowH) * rowH;
        ctx.method_25294(cl - 2, listTop - 3, cr + 2, listTop - 2, 0x1AFFFFFF);
        ctx.method_44379(cl - 3, listTop, cr + 3, drawBot);
        try {
            int first = Math.max(0, lastOff / rowH);
            for (int i = first; i < members.size(); i++) {
                int y = listTop + i * rowH - lastOff;
                if (y >= drawBot) break;
                String[] m = members.get(i);
                if ((i & 1) == 0) ctx.method_25294(cl, y, cr, y + rowH - 2, 0x14000000);
                PlayerHeads.draw(ctx, m[1], cl + 2, y + 1, 12);
                ctx.method_27535(field_22793, class_2561.method_43470("§f" + Ui.fit(field_22793, m[1], 130)), cl + 17, y + 3, -1);
                ctx.method_27535(field_22793, class_2561.method_43470("§8" + Ui.fit(field_22793, m[0], 80)), cl + 150, y + 3, -1);
                long worth = Long.parseLong(m[2]);
                boolean tracked = Boolean.parseBoolean(m[3]);
                // A negative worth always shows "private", whatever tracked says; otherwise an
                // untracked member shows "no mod" instead of a number.
                String right = worth < 0 ? "§8private" : (tracked ? "§e" + Coins.fmt(worth) : "§8no mod");
                ctx.method_27535(field_22793, class_2561.method_43470(right), cr - field_22793.method_1727(Ui.strip(right)), y + 3, -1);
            }
        } finally { ctx.method_44380(); }
        Ui.scrollEdges(ctx, cl - 3, listTop, cr + 3, drawBot, C_PANEL);
        // The footer wording follows the same verified flag as the header's spawner line.
        ctx.method_27535(field_22793, class_2561.method_43470(ver
                ? "§8spawner count confirmed by 2+ members"
                : "§8only one member reports this team's spawners"), cl, py + ph - 12, -1);
        super.method_25394(ctx, mx, my, delta);
    }
}
