/*
 * Shows the roster of players reported as using the mod, with counts of active and total installs,
 * fetched once per init. The request carries the configured key plus the user name and token from
 * `MarketConfig`. The response is parsed and applied entirely on the client thread into `rows`,
 * `total`, `activeNow` and `status`. Rendering scales the panel about the screen centre and draws
 * each row with an online dot, head, name and either "online" or a time-ago label. The local
 * player's row is always highlighted. Wheel and arrow keys scroll two rows at a time.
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
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/** Owner roster — which players have this mod installed and who is active now. */
@Environment(EnvType.CLIENT)
public class ModUsersScreen extends class_437 {
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	private final class_437 parent;

	private int C_ACCENT = 0xFF39D0FF;
	private int C_ACC_DIM = 0x5539D0FF;
	private int C_PANEL = 0xFF070C18;

	private int px, py, pw, ph;
	private int cl, cr, listTop, listBot;
	private double uiScale = 1;
	private double effScale = 1;
	private final Ui.Scroll scroll = new Ui.Scroll();
	private final Ui.HoverFade hoverFade = new Ui.HoverFade();
	private final long openedAt = System.currentTimeMillis();
	/**
	 * Set on the first frame with rows so the fade-in stagger starts when data arrives.
	 */
	private long revealAt = 0L; // list stagger anchor
	private int lastOff = 0;

	// {name, active(boolean), lastSeenMs}
	private volatile List<Object[]> rows = new ArrayList<>();
	private volatile int total = 0, activeNow = 0;
	private volatile String status = "Loading...";
	/**
	 * The local player's name, lowercased with `Locale.ROOT`, compared case-insensitively against
	 * roster names.
	 */
	private String me = "";

	public ModUsersScreen(class_437 parent) {
		super(class_2561.method_43470("Mod Users"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		int accent = MarketConfig.themeColor(MarketConfig.get().theme);
		C_ACCENT = accent;
		C_ACC_DIM = (accent & 0x00FFFFFF) | 0x55000000;
		C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | (accent & 0x00FFFFFF), 0.14f);

		pw = 380;
		ph = 320;
		double frac = MarketConfig.guiFrac();
		uiScale = Math.min(this.field_22789 * frac / pw, this.field_22790 * frac / ph);
		px = (this.field_22789 - pw) / 2;
		py = (this.field_22790 - ph) / 2;
		cl = px + 14;
		cr = px + pw - 14;
		listTop = py + 58;
		listBot = py + ph - 16;
		// Snaps the list height to whole 13 px rows: 304 - 58 = 246, 246 / 13 = 18 rows, so
		// `listBot` becomes `listTop` + 234.
		listBot = listTop + Math.max(1, (listBot - listTop) / 13) * 13;
		if (this.field_22787 != null) me = this.field_22787.method_1548().method_1676().toLowerCase(Locale.ROOT);

		this.method_37063(new StyledButton(cr - 76, py + 7, 76, 16, Ui.label("Back", C_ACCENT),
				() -> { if (this.field_22787 != null) this.field_22787.method_1507(parent); }).accent(C_ACCENT));

		fetch();
	}

	private void fetch() {
		String url = MarketConfig.apiBase() + "/api/modusers";
		HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8))
				.header("ngrok-skip-browser-warning", "true")
				.header("X-Market-Key", MarketConfig.API_KEY)
				.header("X-User", MarketConfig.userName()).header("X-Token", MarketConfig.token()).GET().build();
		// Unlike the market fetch, parsing happens inside the client-thread task, so field writes
		// and render reads share a thread.
		HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
			if (field_22787 == null) return;
			field_22787.execute(() -> {
				try {
					// A transport error or any non-200 status lands here; a missing field or wrong
					// JSON shape throws and becomes "Bad response.".
					if (err != null || resp.statusCode() != 200) { status = "Couldn't reach the server."; return; }
					JsonObject o = JsonParser.parseString(resp.body()).getAsJsonObject();
					total = o.get("total").getAsInt();
					activeNow = o.get("activeNow").getAsInt();
					JsonArray arr = o.getAsJsonArray("users");
					List<Object[]> r = new ArrayList<>();
					for (JsonElement e : arr) {
						JsonObject u = e.getAsJsonObject();
						r.add(new Object[] { u.get("name").getAsString(), u.get("active").getAsBoolean(), u.get("lastSeen").getAsLong() });
					}
					rows = r;
					status = r.isEmpty() ? "No mod users reported yet." : "";
				} catch (Exception ex) { status = "Bad response."; }
			});
		});
	}

	@Override public void method_25420(class_332 d, int mx, int my, float dt) { super.method_25420(d, mx, my, dt); }
	@Override public void method_25419() { Ui.escBack(this.field_22787, parent); }

	private double toGuiX(double x) { return (x - this.field_22789 / 2.0) / uiScale + this.field_22789 / 2.0; }
	private double toGuiY(double y) { return (y - this.field_22790 / 2.0) / uiScale + this.field_22790 / 2.0; }

	@Override
	public boolean method_25402(class_11909 rc, boolean doubled) {
		// Only converts coordinates so layout-space widgets such as Back are hit correctly; rows
		// are not clickable.
		return super.method_25402(new class_11909(toGuiX(rc.comp_4798()), toGuiY(rc.comp_4799()), rc.comp_4800()), doubled);
	}

	@Override
	public boolean method_25401(double mx, double my, double h, double v) {
		double gmx = toGuiX(mx), gmy = toGuiY(my);
		if (gmx >= px && gmx <= px + pw && gmy >= py && gmy <= py + ph) {
			// Row height 13 must match `rowH` in `renderInner`, or scroll limits and drawn rows
			// disagree.
			scroll.byRows(-(int) Math.signum(v) * 2, 13, rows.size(), listBot - listTop);
			return true;
		}
		return super.method_25401(mx, my, h, v);
	}

	@Override
	public boolean method_25404(class_11908 input) {
		if (input.comp_4795() == GLFW.GLFW_KEY_DOWN) { scroll.byRows(2, 13, rows.size(), listBot - listTop); return true; }
		if (input.comp_4795() == GLFW.GLFW_KEY_UP) { scroll.byRows(-2, 13, rows.size(), listBot - listTop); return true; }
		return super.method_25404(input);
	}

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		ThemeBg.draw(ctx, this.field_22789, this.field_22790);
		int mx = (int) Math.round(toGuiX(mouseX));
		int my = (int) Math.round(toGuiY(mouseY));

		Matrix3x2fStack m = ctx.method_51448();
		float cxp = this.field_22789 / 2f, cyp = this.field_22790 / 2f;
		effScale = uiScale * Ui.openPop(openedAt);
		m.pushMatrix();
		m.translate(cxp, cyp);
		m.scale((float) effScale, (float) effScale);
		m.translate(-cxp, -cyp);
		try {
			renderInner(ctx, mx, my, delta);
		} finally {
			m.popMatrix();
		}
	}

	private void renderInner(class_332 ctx, int mx, int my, float delta) {
		Ui.panel(ctx, this.field_22793, px, py, pw, ph, C_PANEL, C_ACCENT, "✦ Mod Users", "§7owner roster");
		ctx.method_27535(this.field_22793, class_2561.method_43470("§a● §f" + activeNow + " §7active now   §8-   §f" + total + " §7total installed"), cl, py + 36, 0xFFFFFFFF);

		if (revealAt == 0 && !rows.isEmpty()) revealAt = System.currentTimeMillis();
		if (!status.isEmpty()) {
			// While loading, five 13 px placeholder cards stand in for rows; other statuses are
			// centred text.
			if (status.startsWith("Loading")) for (int i = 0; i < 5; i++) Ui.shimmerCard(ctx, cl, listTop + i * 17, cr - cl, 13);
			else ctx.method_27534(this.field_22793, class_2561.method_43470("§8" + status), px + pw / 2, py + ph / 2, 0xFFFFFFFF);
			super.method_25394(ctx, mx, my, delta);
			return;
		}

		int rowH = 13;
		int viewH = listBot - listTop;
		// The offset is stored in `lastOff` for the footer range.
		lastOff = scroll.tickRows(rowH, rows.size(), viewH);
		int drawBot = listTop + Math.max(1, viewH / rowH) * rowH;
		ctx.method_25294(cl - 2, listTop - 3, cr + 2, listTop - 2, 0x1AFFFFFF);
		long now = System.currentTimeMillis();
		ctx.method_44379(cl - 3, listTop, cr + 3, drawBot);
		try {
			// The stagger and edge fade work as in the market list: a row half cut by the bottom
			// edge gets vis 0.5, capping alpha at 127.
			int first = Math.max(0, lastOff / rowH);
			for (int i = first; i < rows.size(); i++) {
				int y = listTop + i * rowH - lastOff;
				if (y >= drawBot) break;
				Object[] r = rows.get(i);
				String name = (String) r[0];
				boolean active = (Boolean) r[1];
				long last = (Long) r[2];
				boolean mine = name.toLowerCase(Locale.ROOT).equals(me);
				// Hover is tested against this row's drawn box (y - 1 up to y + rowH - 1), using
				// the already-converted mouse position.
				boolean hov = mx >= cl && mx <= cr && my >= y - 1 && my < y + rowH - 1;
				float hf = hoverFade.tick(i, hov);
				int alpha = Ui.stagger(revealAt, i - first);
				float vis = y < listTop ? Math.max(0f, 1f - (float) (listTop - y) / rowH)
						: (y + rowH > drawBot ? Math.max(0f, (float) (drawBot - y) / rowH) : 1f);
				alpha = Math.min(alpha, (int) (vis * 255));
				if (alpha <= 8) continue;
				int col = (alpha << 24) | 0xFFFFFF;
				// Own row keeps a fixed 0x33 accent fill and ignores hover; other rows fade up to
				// 0x26 on hover, or take a stripe on even indices.
				if (mine) StyledButton.roundFill(ctx, cl - 2, y - 1, cr - cl + 4, rowH, (C_ACCENT & 0x00FFFFFF) | 0x33000000);
				else if (hf > 0.02f) StyledButton.roundFill(ctx, cl - 2, y - 1, cr - cl + 4, rowH,
						(C_ACCENT & 0x00FFFFFF) | ((int) (hf * 0x26) << 24));
				else if ((i & 1) == 0) ctx.method_25294(cl, y - 1, cr, y + rowH - 2, 0x14000000);
				ctx.method_27535(this.field_22793, class_2561.method_43470(active ? "§a●" : "§8●"), cl + 2, y + 1, col);
				PlayerHeads.draw(ctx, name, cl + 13, y, 10);
				ctx.method_27535(this.field_22793, class_2561.method_43470((mine ? "§f§l" : "§f") + trim(name, 18)), cl + 27, y + 1, col);
				// Active users read "online"; others show elapsed time since `lastSeen` against
				// one `now` taken for the whole frame.
				String when = active ? "§aonline" : "§8" + ago(now - last);
				// Formatting codes are stripped before measuring so the text right-aligns on its
				// visible width.
				ctx.method_27535(this.field_22793, class_2561.method_43470(when), cr - this.field_22793.method_1727(when.replaceAll("§.", "")), y + 1, col);
			}
		} finally {
			ctx.method_44380();
		}
		Ui.scrollEdges(ctx, cl - 3, listTop, cr + 3, drawBot, C_PANEL);
		int maxScroll = Math.max(0, rows.size() * rowH - viewH);
		if (maxScroll > 0) {
			int firstVis = lastOff / rowH + 1;
			// Last visible row is clamped to the row count; with `lastOff` 26 and a 234 px view
			// the footer reads 3-20.
			int lastVis = Math.min(rows.size(), (lastOff + viewH) / rowH);
			String s = "§8" + firstVis + "-" + lastVis + " / " + rows.size() + " ↕";
			ctx.method_27535(this.field_22793, class_2561.method_43470(s), cr - this.field_22793.method_1727(s.replaceAll("§.", "")), py + ph - 11, 0xFFFFFFFF);
		}
		super.method_25394(ctx, mx, my, delta);
	}

	/**
	 * Under 90 s shows seconds, under an hour minutes, under a day hours, else days: 45000 ms
	 * gives "45s ago", 120000 ms "2m ago", 7200000 ms "2h ago". A negative gap shows "0s ago".
	 */
	private static String ago(long ms) {
		long s = ms / 1000;
		if (s < 90) return Math.max(0, s) + "s ago";
		if (s < 3600) return Math.max(1, s / 60) + "m ago";
		if (s < 86400) return (s / 3600) + "h ago";
		return (s / 86400) + "d ago";
	}

	/**
	 * Keeps n - 1 characters then three dots, so a trimmed name is n + 2 characters long.
	 */
	private String trim(String s, int n) { return s.length() <= n ? s : s.substring(0, n - 1) + "..."; }
}
