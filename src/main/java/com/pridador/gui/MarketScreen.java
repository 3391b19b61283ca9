/*
 * Shows a scrollable, scaled panel listing market items with supply, open orders and asking price,
 * fetched once per init from the market API. `method_25426` lays out the panel, derives theme
 * colours and starts `fetch`. `fetch` parses the response on the HTTP thread and swaps the lists
 * and `status` on the client thread. Rendering scales the panel about the screen centre, so the
 * mouse handlers map screen coordinates back through `toGuiX` and `toGuiY` before hit-testing
 * rows. A click on a row opens `MarketChartScreen` for that ticker.
 */
package com.pridador.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridador.Coins;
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
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/** Market browser — lists every market item with its supply, open orders and asking price. */
@Environment(EnvType.CLIENT)
public class MarketScreen extends class_437 {
	/**
	 * One client is shared by every instance; it caps connecting at 5 seconds, and each request
	 * adds its own 8-second overall timeout.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	private final class_437 parent;
	private int C_ACCENT = 0xFF39D0FF;
	private int C_ACC_DIM = 0x5539D0FF;
	private int C_PANEL = 0xFF070C18;
	/**
	 * Panel and list bounds are in unscaled layout coordinates; the scale is applied only by the
	 * render matrix.
	 */
	private int px, py, pw, ph;
	private int cl, cr, listTop, listBot;
	private int rowH = 16;
	private double uiScale = 1;
	private double effScale = 1;
	private final Ui.Scroll scroll = new Ui.Scroll();
	private final Ui.HoverFade hoverFade = new Ui.HoverFade();
	private final long openedAt = System.currentTimeMillis();
	/**
	 * Stays zero until the first frame that sees data, so row fade-in starts when items arrive
	 * rather than when the screen opens.
	 */
	private long revealAt = 0L; // list stagger anchor (when data arrives)
	private int hover = -1;
	/**
	 * Pixel scroll offset from the last frame, reused by click handling so hits match what was
	 * drawn.
	 */
	private int lastOff = 0;

	/**
	 * These lists are replaced whole on the client thread and never mutated. `vals` is
	 * index-aligned with `tickers`.
	 */
	private volatile List<String> tickers = new ArrayList<>();
	private volatile List<long[]> vals = new ArrayList<>(); // ask, supply, orders
	private volatile String status = "Loading market…";

	public MarketScreen(class_437 parent) {
		super(class_2561.method_43470("Market"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		int accent = MarketConfig.themeColor(MarketConfig.get().theme);
		C_ACCENT = accent;
		// Keeps the accent RGB with alpha 0x55; for example 0xFF39D0FF becomes 0x5539D0FF.
		C_ACC_DIM = (accent & 0x00FFFFFF) | 0x55000000;
		C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | (accent & 0x00FFFFFF), 0.14f);
		pw = 420;
		ph = 320;
		double frac = MarketConfig.guiFrac();
		// The panel fits the given fraction of the smaller axis; with frac 0.9 on 1280x720 it
		// takes min(1152/420, 648/320) = min(2.74, 2.025) = 2.025.
		uiScale = Math.min(this.field_22789 * frac / pw, this.field_22790 * frac / ph);
		px = (this.field_22789 - pw) / 2;
		py = (this.field_22790 - ph) / 2;
		cl = px + 14;
		cr = px + pw - 14;
		listTop = py + 56;
		listBot = py + ph - 30;
		// Snaps the list height to whole rows: 290 - 56 = 234, 234 / 16 = 14 rows, so `listBot`
		// becomes `listTop` + 224.
		listBot = listTop + Math.max(1, (listBot - listTop) / rowH) * rowH;

		this.method_37063(new StyledButton(cr - 76, py + 7, 76, 16, Ui.label("Back", C_ACCENT),
				() -> { if (this.field_22787 != null) this.field_22787.method_1507(parent); }).accent(C_ACCENT));

		fetch();
	}

	private void fetch() {
		String url = MarketConfig.apiBase() + "/api/market";
		HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(8))
				.header("ngrok-skip-browser-warning", "true").header("X-Market-Key", MarketConfig.API_KEY)
				.GET().build();
		HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete((resp, err) -> {
			// With no client there is nothing to hand the result to, so it is dropped.
			if (this.field_22787 == null) return;
			if (err != null || resp.statusCode() != 200) {
				this.field_22787.execute(() -> status = "Couldn't load — is the market up?");
				return;
			}
			try {
				// Missing supply or orders default to 0. A missing ticker or ask, or a non-array
				// body, throws and ends in "Bad data.".
				JsonArray arr = JsonParser.parseString(resp.body()).getAsJsonArray();
				List<String> t = new ArrayList<>();
				List<long[]> v = new ArrayList<>();
				for (JsonElement el : arr) {
					JsonObject o = el.getAsJsonObject();
					t.add(o.get("ticker").getAsString());
					v.add(new long[] { o.get("ask").getAsLong(), o.has("supply") ? o.get("supply").getAsLong() : 0,
							o.has("orders") ? o.get("orders").getAsLong() : 0 });
				}
				// Publishes on the client thread, and the empty string for `status` is what lets
				// rendering show the rows.
				this.field_22787.execute(() -> {
					tickers = t;
					vals = v;
					status = t.isEmpty() ? "No market items yet — the scanner fills this in." : "";
				});
			} catch (Exception e) {
				this.field_22787.execute(() -> status = "Bad data.");
			}
		});
	}

	/**
	 * Inverts the scale about the centre: with width 800 and `uiScale` 2, screen x 600 maps to
	 * (600 - 400) / 2 + 400 = 500.
	 */
	private double toGuiX(double x) { return (x - this.field_22789 / 2.0) / uiScale + this.field_22789 / 2.0; }
	private double toGuiY(double y) { return (y - this.field_22790 / 2.0) / uiScale + this.field_22790 / 2.0; }

	@Override
	public void method_25419() { Ui.escBack(this.field_22787, parent); }

	@Override
	public boolean method_25402(class_11909 rc, boolean doubled) {
		if (NavBar.click(rc.comp_4798(), rc.comp_4799(), this)) return true;
		double gx = toGuiX(rc.comp_4798()), gy = toGuiY(rc.comp_4799());
		if (gx >= cl && gx <= cr && gy >= listTop && gy <= listBot && !tickers.isEmpty()) {
			// Row under the cursor including scroll: 40 px into the list with `lastOff` 32 gives
			// (40 + 32) / 16 = row 4.
			int idx = (int) ((gy - listTop + lastOff) / rowH);
			if (idx >= 0 && idx < tickers.size() && this.field_22787 != null) {
				this.field_22787.method_1507(new MarketChartScreen(this, tickers.get(idx)));
				return true;
			}
		}
		// Other widgets, such as Back, are positioned in layout space, so they receive the
		// converted coordinates.
		return super.method_25402(new class_11909(gx, gy, rc.comp_4800()), doubled);
	}

	@Override
	public boolean method_25401(double mx, double my, double h, double v) {
		double gmx = toGuiX(mx), gmy = toGuiY(my);
		if (gmx >= px && gmx <= px + pw && gmy >= py && gmy <= py + ph) {
			// Wheel up (v > 0) moves two rows toward the top, wheel down two rows toward the
			// bottom.
			scroll.byRows(-(int) Math.signum(v) * 2, rowH, tickers.size(), listBot - listTop);
			return true;
		}
		return super.method_25401(mx, my, h, v);
	}

	@Override
	public boolean method_25404(class_11908 input) {
		if (input.comp_4795() == GLFW.GLFW_KEY_DOWN) { scroll.byRows(2, rowH, tickers.size(), listBot - listTop); return true; }
		if (input.comp_4795() == GLFW.GLFW_KEY_UP) { scroll.byRows(-2, rowH, tickers.size(), listBot - listTop); return true; }
		return super.method_25404(input);
	}

	@Override
	public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
		ThemeBg.draw(ctx, this.field_22789, this.field_22790);
		int mx = (int) Math.round(toGuiX(mouseX));
		int my = (int) Math.round(toGuiY(mouseY));
		// Only the row index is computed here; it may exceed the list, which simply matches no row
		// when drawing.
		hover = (mx >= cl && mx <= cr && my >= listTop && my <= listBot) ? (my - listTop + lastOff) / rowH : -1;

		Matrix3x2fStack m = ctx.method_51448();
		float cxp = this.field_22789 / 2f, cyp = this.field_22790 / 2f;
		// `Ui.openPop` multiplies the fitted scale while the screen opens.
		effScale = uiScale * Ui.openPop(openedAt);
		m.pushMatrix();
		m.translate(cxp, cyp);
		m.scale((float) effScale, (float) effScale);
		m.translate(-cxp, -cyp);
		try {
			renderInner(ctx, mx, my, delta);
		} finally {
			// Popping in finally keeps the matrix stack balanced even if drawing throws.
			m.popMatrix();
		}
		// Drawn after the pop, so it is unscaled and gets `uiScale` to place itself.
		NavBar.draw(ctx, this.field_22793, "market", this.field_22789, this.field_22790, px, py, pw, uiScale);
	}

	private void renderInner(class_332 ctx, int mx, int my, float delta) {
		Ui.panel(ctx, this.field_22793, px, py, pw, ph, C_PANEL, C_ACCENT, "✦ Market", "§7season goods");

		if (revealAt == 0 && !tickers.isEmpty()) revealAt = System.currentTimeMillis();
		// Any non-empty status replaces the list; a status beginning "Loading" shows five
		// placeholder cards, any other is centred text.
		if (!status.isEmpty()) {
			if (status.startsWith("Loading")) {
				for (int i = 0; i < 5; i++) Ui.shimmerCard(ctx, cl, listTop + i * 20, cr - cl, 15);
			} else {
				ctx.method_27534(this.field_22793, class_2561.method_43470("§8" + status), px + pw / 2, py + ph / 2, 0xFFFFFFFF);
			}
			super.method_25394(ctx, mx, my, delta);
			return;
		}

		ctx.method_27535(this.field_22793, class_2561.method_43470("§8Item"), cl + 2, py + 36, 0xFFFFFFFF);
		ctx.method_27535(this.field_22793, class_2561.method_43470("§8On sale"), cl + 210, py + 36, 0xFFFFFFFF);
		ctx.method_27535(this.field_22793, class_2561.method_43470("§8Price"), cr - this.field_22793.method_1727("Price"), py + 36, 0xFFFFFFFF);

		int viewH = listBot - listTop;
		lastOff = scroll.tickRows(rowH, tickers.size(), viewH);
		int drawBot = listTop + Math.max(1, viewH / rowH) * rowH;
		ctx.method_25294(cl - 2, listTop - 3, cr + 2, listTop - 2, 0x1AFFFFFF);
		// Clips rows to the list area; the finally block always disables it again.
		ctx.method_44379(cl - 3, listTop, cr + 3, drawBot);
		try {
			// Starts at the first row at least partly visible, so the stagger index `i - first`
			// counts from the top of the view.
			int first = Math.max(0, lastOff / rowH);
			for (int i = first; i < tickers.size(); i++) {
				int y = listTop + i * rowH - lastOff;
				if (y >= drawBot) break;
				long[] v = vals.get(i);
				float hf = hoverFade.tick(i, i == hover);
				int alpha = Ui.stagger(revealAt, i - first);
				// Fades rows cut by either edge: a row 4 px above `listTop` gets 1 - 4/16 = 0.75,
				// capping alpha at 191.
				float vis = y < listTop ? Math.max(0f, 1f - (float) (listTop - y) / rowH)
						: (y + rowH > drawBot ? Math.max(0f, (float) (drawBot - y) / rowH) : 1f);
				alpha = Math.min(alpha, (int) (vis * 255));
				// Rows this faint are skipped entirely.
				if (alpha <= 8) continue;
				int col = (alpha << 24) | 0xFFFFFF;
				// A hovered row's fill alpha scales with the fade, up to 0x33. Unhovered even rows
				// get a faint stripe instead.
				if (hf > 0.02f) StyledButton.roundFill(ctx, cl - 2, y, cr - cl + 4, rowH - 1,
						(C_ACCENT & 0x00FFFFFF) | ((int) (hf * 0x33) << 24));
				else if ((i & 1) == 0) ctx.method_25294(cl, y, cr, y + rowH - 2, 0x14000000);
				ItemIcons.draw(ctx, tickers.get(i), cl, y + 1, 0.75f);
				ctx.method_27535(this.field_22793, class_2561.method_43470((hf > 0.5f ? "§e" : "§f") + trim(tickers.get(i), 24)), cl + 15, y + 3, col);
				// Supply is always shown; the order count is appended only when positive.
				ctx.method_27535(this.field_22793, class_2561.method_43470("§7" + v[1] + (v[2] > 0 ? " §8/ " + v[2] + "ord" : "")), cl + 210, y + 3, col);
				String price = "§e" + Coins.fmt(v[0]);
				ctx.method_27535(this.field_22793, class_2561.method_43470(price), cr - Ui.widthNoCodes(this.field_22793, price), y + 3, col);
			}
		} finally {
			ctx.method_44380();
		}
		Ui.scrollEdges(ctx, cl - 3, listTop, cr + 3, drawBot, C_PANEL);
		ctx.method_27535(this.field_22793, class_2561.method_43470("§8" + tickers.size() + " items · click one for its price history"), cl, py + ph - 12, 0xFFFFFFFF);
		int maxScroll = Math.max(0, tickers.size() * rowH - viewH);
		if (maxScroll > 0) {
			// The footer range is 1-based: with `lastOff` 32 and a 224 px view it reads 3-16.
			int firstVis = lastOff / rowH + 1;
			int lastVis = Math.min(tickers.size(), (lastOff + viewH) / rowH);
			String s = "§8" + firstVis + "-" + lastVis + " / " + tickers.size() + " ↕";
			ctx.method_27535(this.field_22793, class_2561.method_43470(s), cr - Ui.widthNoCodes(this.field_22793, s), py + ph - 12, 0xFFFFFFFF);
		}

		super.method_25394(ctx, mx, my, delta);
	}

	/**
	 * Keeps n - 1 characters plus an ellipsis, so the result is at most n characters.
	 */
	private static String trim(String s, int n) { return s.length() <= n ? s : s.substring(0, n - 1) + "…"; }
}
