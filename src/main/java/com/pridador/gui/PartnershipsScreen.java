/*
 * Shows a scaled, centred panel listing partner entries fetched once per init from the server, and
 * opens a chosen entry's link after a confirm prompt. The fetch runs off-thread but hands its
 * result to the client thread, which swaps in the whole rows list and sets status. An empty status
 * is the only state in which rows are drawn and clickable; otherwise the status message is drawn
 * instead. Rendering scales about the screen centre, so every mouse handler maps coordinates back
 * through toGuiX/toGuiY before hit-testing against the unscaled layout fields.
 */
package com.pridador.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridador.MarketConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_407;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;

/** Partner directory fetched from the server (/api/partners).
 *  Each entry is a name, a one-line description, and an invite link that opens
 *  through the vanilla link-confirm prompt. */
@Environment(EnvType.CLIENT)
public class PartnershipsScreen extends class_437 {
    /**
     * One client is shared by all instances; each request adds its own 8-second timeout on top of
     * this 5-second connect limit.
     */
    private static final HttpClient HTTP =
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private static final int ROW_H = 24;

    private final class_437 parent;
    /**
     * These defaults are replaced from the theme in method_25426 before the first frame.
     */
    private int C_ACCENT = 0xFF39D0FF, C_ACC_DIM = 0x5539D0FF, C_PANEL = 0xFF070C18;
    /**
     * Layout is in unscaled panel space: cl/cr are the content edges and listTop/listBot bound the
     * row band.
     */
    private int px, py, pw, ph, cl, cr, listTop, listBot;
    private double uiScale = 1.0;
    private final long lsmOpenedAt = System.currentTimeMillis();

    /**
     * Index of the first drawn row; the wheel only clamps it at zero, and renderInner pulls it
     * back down to maxScroll.
     */
    private int scroll = 0;
    /**
     * Replaced as a whole list, never mutated; each entry is {name, url, desc}, with desc "" when
     * absent or JSON null.
     */
    private volatile List<String[]> rows = new ArrayList<>(); // name,url,desc
    private volatile String status = "Loading...";

    public PartnershipsScreen(class_437 parent) {
        super(class_2561.method_43470("Partnerships"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int accent = MarketConfig.themeColor(MarketConfig.get().theme);
        C_ACCENT = accent;
        C_ACC_DIM = (accent & 0xFFFFFF) | 0x55000000;
        C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | (accent & 0xFFFFFF), 0.14f);
        pw = 420; ph = 300;
        double frac = MarketConfig.guiFrac();
        // Fits the panel to a fraction of the window: at 854x480 with a fraction of 0.8,
        // min(1.627, 1.28) gives 1.28.
        uiScale = Math.min(field_22789 * frac / pw, field_22790 * frac / ph);
        px = (field_22789 - pw) / 2; py = (field_22790 - ph) / 2;
        cl = px + 14; cr = px + pw - 14;
        listTop = py + 40; listBot = py + ph - 16;
        method_37063(new StyledButton(cr - 76, py + 6, 76, 16, class_2561.method_43470("\u00a7bBack"),
                () -> { if (field_22787 != null) field_22787.method_1507(parent); }).accent(C_ACCENT));
        // Runs on every init, so each call to method_25426 issues a fresh request.
        fetch();
    }

    private void fetch() {
        String url = MarketConfig.apiBase() + "/api/partners";
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(8))
                .header("ngrok-skip-browser-warning", "true")
                .header("X-Market-Key", MarketConfig.API_KEY).GET().build();
        // The callback runs on an HTTP thread, so parsing and the rows/status writes are moved
        // onto the client thread.
        HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                try {
                    // When err is set, resp is null, but the || stops before resp is read.
                    if (err != null || resp.statusCode() != 200) { status = "Couldn't reach the server."; return; }
                    // A non-array body or an entry missing name or url throws, and the whole list
                    // is rejected as "Bad response."
                    JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
                    List<String[]> r = new ArrayList<>();
                    for (JsonElement e : arr) {
                        JsonObject o = e.getAsJsonObject();
                        r.add(new String[]{o.get("name").getAsString(), o.get("url").getAsString(),
                                o.has("desc") && !o.get("desc").isJsonNull() ? o.get("desc").getAsString() : ""});
                    }
                    rows = r;
                    status = r.isEmpty() ? "No partners yet." : "";
                } catch (Exception ex) { status = "Bad response."; }
            });
        });
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        super.method_25420(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() { Ui.escBack(field_22787, parent); }

    // The panel's drawn position: hit-tests must map the real click into this
    // scaled-about-centre space.
    private double toGuiX(double x) { return (x - field_22789 / 2.0) / uiScale + field_22789 / 2.0; }
    private double toGuiY(double y) { return (y - field_22790 / 2.0) / uiScale + field_22790 / 2.0; }

    @Override
    public boolean method_25402(class_11909 rc, boolean doubled) {
        // The converted event is also passed to super, so the Back button is hit-tested in the
        // same scaled space it is drawn in.
        double gx = toGuiX(rc.comp_4798()), gy = toGuiY(rc.comp_4799());
        if (status.isEmpty() && gx >= cl && gx <= cr && gy >= listTop && gy <= listBot) {
            // The band is 244 tall, so 10 rows fit; a click 50 below listTop lands on row 2,
            // giving idx = scroll + 2.
            int drawn = Math.max(0, (listBot - listTop) / ROW_H);
            int idx = scroll + (int) ((gy - listTop) / ROW_H);
            // The idx - scroll < drawn check keeps clicks in the leftover strip under the last
            // drawn row from opening anything.
            if (idx >= 0 && idx < rows.size() && idx - scroll < drawn) { openInvite(rows.get(idx)[1]); return true; }
        }
        return super.method_25402(new class_11909(gx, gy, rc.comp_4800()), doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        double gmy = toGuiY(my);
        // Each wheel event moves one row whatever its magnitude; a positive v scrolls up.
        if (gmy >= listTop && gmy <= listBot) { scroll = Math.max(0, scroll - (int) Math.signum(v)); return true; }
        return super.method_25401(mx, my, h, v);
    }

    /** Open the invite link through Minecraft's vanilla link-confirm dialog, then
     *  come back to this screen. */
    private void openInvite(String url) {
        if (field_22787 == null || url == null || url.isEmpty()) return;
        // Whether the link is accepted or declined, control returns to this same screen.
        field_22787.method_1507(new class_407(confirmed -> {
            if (confirmed) class_156.method_668().method_670(url);
            field_22787.method_1507(this);
        }, url, true));
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        ThemeBg.draw(ctx, field_22789, field_22790);
        int mx = (int) Math.round(toGuiX(mouseX)), my = (int) Math.round(toGuiY(mouseY));
        // Scale the panel about the screen centre, including the opening pop.
        Matrix3x2fStack m = ctx.method_51448();
        float cxp = field_22789 / 2f, cyp = field_22790 / 2f;
        // The opening pop multiplies the fitted scale, so the panel grows into place from the
        // centre.
        double lsmEff = uiScale * Ui.openPop(lsmOpenedAt);
        m.pushMatrix();
        m.translate(cxp, cyp);
        m.scale((float) lsmEff, (float) lsmEff);
        m.translate(-cxp, -cyp);
        // The finally keeps the matrix stack balanced even if drawing throws.
        try {
            renderInner(ctx, mx, my, delta);
        } finally {
            m.popMatrix();
        }
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        StyledButton.roundFill(ctx, px, py, pw, ph, C_PANEL);
        ctx.method_25294(px + 1, py + 1, px + pw - 1, py + 26, 0xFF16181C);
        StyledButton.roundBorder(ctx, px, py, pw, ph, C_ACC_DIM | 0xFF000000);
        ctx.method_27535(field_22793, class_2561.method_43470("\u00a7l\u2726 Partnerships"), cl, py + 9, 0xFFFFFFFF);

        if (!status.isEmpty()) {
            ctx.method_27534(field_22793, class_2561.method_43470("\u00a78" + status), px + pw / 2, py + ph / 2 - 4, 0xFFFFFFFF);
            // Still draws widgets, so Back stays usable while loading or after an error.
            super.method_25394(ctx, mx, my, delta);
            return;
        }
        int visible = (listBot - listTop) / ROW_H;
        // With 13 rows and 10 visible, maxScroll is 3.
        int maxScroll = Math.max(0, rows.size() - visible);
        if (scroll > maxScroll) scroll = maxScroll;

        int y = listTop;
        // The bound on y stops before a row that would cross listBot, so only whole rows are
        // drawn.
        for (int i = scroll; i < rows.size() && y + ROW_H <= listBot; i++, y += ROW_H) {
            String[] r = rows.get(i);
            boolean hover = mx >= cl && mx <= cr && my >= y && my < y + ROW_H;
            StyledButton.roundFill(ctx, cl - 2, y, cr - cl + 4, ROW_H - 3,
                    hover ? ((C_ACCENT & 0xFFFFFF) | 0x33000000) : 0x22000000);
            ctx.method_27535(field_22793, class_2561.method_43470("\u00a7f\u00a7l" + trim(r[0], 30)), cl + 6, y + 3, 0xFFFFFFFF);
            if (!r[2].isEmpty())
                ctx.method_27535(field_22793, class_2561.method_43470("\u00a77" + trim(r[2], 42)), cl + 6, y + 13, 0xFFFFFFFF);
            String join = "\u00a7b\u00a7lJoin \u2197";
            // Formatting codes are stripped before measuring so the right-aligned label's width
            // matches its visible text.
            int jw = field_22793.method_1727(join.replaceAll("\u00a7.", ""));
            ctx.method_27535(field_22793, class_2561.method_43470(join), cr - jw - 6, y + 7, 0xFFFFFFFF);
        }
        if (maxScroll > 0) {
            // Shows the visible range, e.g. "1-10 / 13", only when there is something to scroll.
            String s = "\u00a78" + (scroll + 1) + "-" + Math.min(rows.size(), scroll + visible) + " / " + rows.size() + " \u2195";
            ctx.method_27535(field_22793, class_2561.method_43470(s), cr - field_22793.method_1727(s.replaceAll("\u00a7.", "")), py + ph - 12, 0xFFFFFFFF);
        }
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * With n = 30, a 35-character name becomes its first 29 characters plus "...".
     */
    private String trim(String s, int n) { return s.length() <= n ? s : s.substring(0, n - 1) + "..."; }
}
