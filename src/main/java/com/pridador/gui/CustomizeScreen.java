/*
 * Builds and draws a tabbed wardrobe screen where the player picks a GUI theme colour, a name
 * colour or two-stop gradient, a tag and a title from the items MarketConfig reports as owned.
 * method_25426 rebuilds the whole layout from scratch. It places the tab buttons and the active
 * section as widgets and Dec records in panel coordinates, then shifts them by px/py once the
 * panel is centred. method_25393 calls seedFromFeed(true), which copies the polled flair into
 * curColor/curTagId/curRoleId once. After that, applyFlair and applyRole change those fields only
 * when Flair.set reports success, then rebuild. Drawing and click handling both scale about the
 * window centre by uiScale, so widgets, palette cells and previews share one logical space.
 */
package com.pridador.gui;

import com.pridador.Coins;
import com.pridador.Flair;
import com.pridador.MarketConfig;
import com.pridador.NetworthTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5250;

import org.joml.Matrix3x2fStack;

/**
 * Your wardrobe on one screen: GUI colour/theme (only you see it), plus
 * name colour, gradient name, tag and title (everyone sees those).
 */
@Environment(EnvType.CLIENT)
public class CustomizeScreen extends class_437 {

    // ── Layout token (logical px) ───────────────────────────
    // Everything lays out in logical coordinates at a fixed scale; the menu
    // then scales as one uniform surface so it reads the same on any window
    // size — bigger window, never more content.
    private static final int PW = 480;
    /**
     * Left and right content margins. Sections wrap their chip rows at 462, six pixels inside RCR
     * = 468, while the tab row wraps at RCR itself.
     */
    private static final int RCL = 12;
    private static final int RCR = PW - 12;

    /**
     * Screen reopened by Back, Escape and Ui.escBack, and handed to nothing else; ShopScreen
     * instead receives this screen as its parent.
     */
    private final class_437 parent;
    /**
     * Start-up defaults only; method_25426 recomputes all three from the current theme on every
     * rebuild, so edits here are overwritten before the first frame.
     */
    private int C_ACCENT = 0xFF39D0FF, C_ACC_DIM = 0x5539D0FF, C_PANEL = 0xFF070C18;

    /**
     * Panel origin and size: px/py are the unscaled top-left in window pixels, pw is fixed at PW
     * and ph at 320, and every decor and palette coordinate is added to px/py at draw time.
     */
    private int px, py, pw, ph;
    /** Uniform UI scale and cursor → logical mapping. */
    private double uiScale = 1.0;

    /** Custom colour fields (null = not shown). */
    private class_342 guiHex, nameHex, gradHex;

    /**
     * Your current flair as the server sees it — seeded from the Flair poll
     * so the checkmarks and previews start from reality, and writes send the
     * real other field back instead of guessing it. Stays local until the
     * poll lands.
     */
    private String curColor = "", curTagId = "", curRoleId = "";
    /**
     * Guards seedFromFeed so the poll snapshot is copied at most once per screen instance. Later
     * local changes from applyFlair/applyRole are therefore never overwritten by a repeat poll.
     */
    private boolean flairSeeded = false;

    /** Copy a loaded poll snapshot into the current state (once; cheap). */
    private void seedFromFeed(boolean reinit) {
        // Returns early until Flair reports loaded. Because the flag is set before the player
        // check, a snapshot arriving while no player exists is consumed without seeding anything.
        if (flairSeeded || !Flair.loaded()) return;
        flairSeeded = true;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            // Flair.of is looked up by the player's display name; index 0 is taken as colour, 2 as
            // tag id and 4 as role id, and shorter arrays leave the missing fields empty rather
            // than throwing.
            String[] f = Flair.of(mc.field_1724.method_5477().getString());
            if (f != null) {
                curColor = f[0];
                curTagId = f.length > 2 ? f[2] : "";
                curRoleId = f.length > 4 ? f[4] : "";
            }
        }
        // Seeding during init itself must not rebuild; only a poll that lands
        // after the first layout does.
        if (reinit) method_41843();
    }

    // ── Tab state ───────────────────────────────────────────
    /** Static so each section stays where you left it across reopen/resize. */
    private static String TAB = "gui";

    /** Row flow within the panel (content coords, +py at add time). */
    @Environment(EnvType.CLIENT)
    private static final class Flow {
        /**
         * x is the next free slot in the current row, y its top, and startX the column that every
         * wrapped row returns to.
         */
        int x, y; final int startX;
        Flow(int x, int y) { this.x = x; this.y = y; startX = x; }
        /** Place a w-wide item, wrapping to the next row if it overflows maxX. */
        int[] place(int w, int maxX) {
            // Wraps only when the row already holds an item, so an item wider than the row still
            // lands at startX instead of looping. Example with startX 18 and maxX 462: at x 400, a
            // 70-wide item gives 470 > 462, so it is placed at (18, y+20) and x becomes 92.
            if (x > startX && x + w > maxX) { x = startX; y += 20; }
            int[] p = new int[] { x, y };
            x += w + 4;
            return p;
        }
        /**
         * Bottom of the last row, assuming 20-pixel row pitch; callers use it as the next free y.
         */
        int end() { return y + 20; }
    }

    /**
     * Forces a fresh Flair poll on construction, so a new screen instance starts seeding from
     * current server state rather than an older snapshot.
     */
    public CustomizeScreen(class_437 parent) {
        super(class_2561.method_43470("Style"));
        this.parent = parent;
        // Seed fresh so a purchase you hop over from reflects immediately.
        Flair.forcePoll();
    }

    /**
     * Escape hands control to Ui.escBack with the parent instead of simply closing the screen.
     */
    @Override public void method_25419() { Ui.escBack(field_22787, parent); }

    // ── Layout data: decorations and widgets in panel coords, offset by
    //    px/py when they are added. ──
    @Environment(EnvType.CLIENT)
    private record Dec(String kind, String text, String right, int x, int y, int h, int col) {}
    /**
     * Rebuilt on every layout. Kind "card" uses y, h and col to draw a section background; kind
     * "head" goes to Ui.sectionHead; every other kind, such as "label" and "hint", is drawn as
     * plain text at x,y.
     */
    private final List<Dec> decor = new ArrayList<>();
    /**
     * Widgets built in panel coordinates; they are offset by px/py and registered only after the
     * section switch, once px/py are known.
     */
    private final List<class_339> pending = new ArrayList<>();
    /**
     * pvY is the top of the nametag stage; previewTop is the first free y under the section, and
     * the chat-line strip fits into the gap between the two.
     */
    private int pvY, previewTop;                       // logical
    /**
     * Each entry is {x, y, argb, target}, with x/y relative to px/py and target 0 for name colour
     * or 1 for GUI accent; clicks and drawing both read this list.
     */
    private final List<int[]> paletteCells = new ArrayList<>();
    private static final int PAL_CW = 16, PAL_CH = 10;

    /**
     * Start time for Ui.openPop, so the pop-in scale is measured from construction and does not
     * restart on a resize rebuild.
     */
    private final long openedAt = System.currentTimeMillis();

    @Override
    protected void method_25426() {
        C_ACCENT = MarketConfig.themeColor(MarketConfig.get().theme);
        // Same RGB as the accent with alpha forced to 0x55, e.g. 0xFF39D0FF becomes 0x5539D0FF;
        // used for the stage border.
        C_ACC_DIM = (C_ACCENT & 0xFFFFFF) | 0x55000000;
        // Panel fill is the dark base moved 14% toward the opaque accent, so each theme tints the
        // panel only slightly.
        C_PANEL = StyledButton.lerpColor(0xFF080D18, 0xFF000000 | (C_ACCENT & 0xFFFFFF), 0.14F);
        pw = PW;   // fixed layout scale

        // Clearing and nulling first keeps a rebuild from stacking old decor, widgets, palette
        // cells or stale hex-field references from the previous tab.
        decor.clear(); pending.clear(); paletteCells.clear();
        gradHex = null; nameHex = null; guiHex = null;

        // Passes false because this call is already inside a layout; asking for a rebuild here
        // would recurse into method_25426.
        seedFromFeed(false);
        // ── Tabs (own row; wrap past the right edge) ──────────
        int cur = 36;
        // Ids must match the TAB values the switch handles. "tag" has no case of its own and falls
        // through to default, as does any unknown TAB value.
        String[][] tabs = {{"gui","GUI Colour"},{"name","Name"},{"gradient","Gradient"},{"tag","Tag"},{"role","Title"}};
        Flow tb = new Flow(RCL, cur);
        for (String[] td : tabs) {
            boolean active = td[0].equals(TAB);
            String lbl = (active ? "§l" : "§7") + td[1];
            // Width is the text without formatting codes plus 14 padding, plus 4 more for the bold
            // active label. The tab action stores the id statically, then rebuilds.
            int wd = field_22793.method_1727(Ui.strip(lbl)) + 14 + (active ? 4 : 0);
            int[] p = tb.place(wd, RCR);
            pending.add(new StyledButton(p[0], p[1], wd, 16,
                    class_2561.method_43470(lbl), active, () -> { TAB = td[0]; method_41843(); } ).accent(C_ACCENT));
        }
        // The six-pixel gap below the tabs is where each section card starts; sec0 records it so
        // the card can span from sec0-4 to the section's end.
        cur = tb.end() + 6;
        int sec0 = cur;

        // ── Active section ───────────────────────────
        switch (TAB) {
            case "gui" -> {
                decor.add(new Dec("label", "§7GUI Colour §8— only you see it", null, RCL + 6, cur, 0, 0)); cur += 12;
                Flow f = new Flow(RCL + 6, cur);
                for (String t : MarketConfig.selectableThemes()) {
                    boolean active = t.equalsIgnoreCase(MarketConfig.get().theme);
                    boolean art = MarketConfig.isArtTheme(t);
                    // Chips show each theme's own colour; art themes get a gradient chip.
                    String lbl = (active ? "§l" : "") + (art ? "✦ " : "") +
                            Ui.trim(Ui.strip(MarketConfig.themeLabel(t)), 16) + (active ? " §a✓" : "");
                    // The extra 24 over the text width leaves room for the colour chip that chip
                    // or chipGradient adds to the button.
                    int wd = field_22793.method_1727(Ui.strip(lbl)) + 24 + (active ? 4 : 0);
                    int[] p = f.place(wd, 462);
                    int col = MarketConfig.themeColor(t);
                    StyledButton b = new StyledButton(p[0], p[1], wd, 16, class_2561.method_43470("§f" + lbl),
                            active, () -> { MarketConfig.get().theme = t; MarketConfig.save(); method_41843(); }).accent(col);
                    // A custom theme with no accent stored yet has no colour to show, so it gets a
                    // fixed red-to-cyan chip. Art themes blend their colour 55% toward white and
                    // carry a tooltip; all others get a solid chip.
                    if ("custom".equalsIgnoreCase(t) && MarketConfig.get().customAccent.isEmpty())
                        b.chipGradient(0xFFFF5555, 0xFF55FFFF);  // no accent picked yet
                    else if (art) b.chipGradient(col, StyledButton.lerpColor(col, 0xFFFFFFFF, 0.55F))
                            .tooltip("§6✦ §lCustom theme");
                    else b.chip(col);
                    pending.add(b);
                }
                cur = f.end();

                // The full palette: one-click grid + hex, for the AnyGUI unlock.
                if (MarketConfig.ownsType("anygui")) cur = addPalette(cur, 1);
                // Card height is cur - sec0 + 6; with one tab row sec0 is 62, so a section ending
                // at 120 draws a card from y 58 that is 64 tall.
                decor.add(new Dec("card", null, null, 0, sec0 - 4, cur - sec0 + 6, C_ACCENT));
                cur += 10;
            }
            case "name" -> {
                List<MarketConfig.OwnedItem> names = MarketConfig.ownedItems("nametag");
                addLabel("§7Name Colour §8— everyone sees it", cur);
                // The hint appears only when nothing is listed and no free-pick palette will be
                // shown either; lastLabelEnd positions it right after the label.
                if (names.isEmpty() && !MarketConfig.ownsType("anytag"))
                    decor.add(new Dec("hint", "§8nothing owned yet — grab one in the Shop", null, lastLabelEnd, cur, 0, 0));
                cur += 12;
                Flow f = new Flow(RCL + 6, cur);
                // Sending an empty colour keeps the current tag id, because applyFlair always
                // sends both fields.
                pending.add(noneButton(f, curColor.isEmpty(),
                        () -> applyFlair("", curTagId)));
                for (MarketConfig.OwnedItem nc : names) {
                    // Matching ignores case, so a stored "ff8fbf" still ticks an item whose
                    // payload is "FF8FBF". Unparsable payloads fall back to a white chip.
                    boolean active = nc.payload().equalsIgnoreCase(curColor);
                    int col = Ui.argb(nc.payload(), 0xFFFFFFFF);
                    String lbl = (active ? "§l" : "") + Ui.trim(Ui.shortName(nc.name(), "nametag"), 14)
                            + (active ? " §a✓" : "");
                    int wd = field_22793.method_1727(Ui.strip(lbl)) + 24 + (active ? 4 : 0);
                    int[] p = f.place(wd, 462);
                    pending.add(new StyledButton(p[0], p[1], wd, 16, class_2561.method_43470("§f" + lbl), active,
                            () -> applyFlair(nc.payload(), curTagId)).accent(col).chip(col));
                }
                cur = f.end();
                if (MarketConfig.ownsType("anytag"))   // free-pick name colour
                    cur = addPalette(cur, 0);
                decor.add(new Dec("card", null, null, 0, sec0 - 4, cur - sec0 + 6, 0xFFFF6FB5));
                cur += 10;
            }
            case "gradient" -> {
                List<MarketConfig.OwnedItem> grads = MarketConfig.ownedItems("gradientname");
                addLabel("§7Gradient Name §8— everyone sees it", cur);
                if (grads.isEmpty() && !MarketConfig.ownsType("anygradient"))
                    decor.add(new Dec("hint", "§8nothing owned yet — grab one in the Shop", null, lastLabelEnd, cur, 0, 0));
                cur += 12;
                Flow f = new Flow(RCL + 6, cur);
                pending.add(noneButton(f, curColor.isEmpty(),
                        () -> applyFlair("", curTagId)));
                for (MarketConfig.OwnedItem gr : grads) {
                    // Normalises the payload to upper-case, #-free "HEX-HEX"; this exact string is
                    // both compared with curColor and sent on click. A single colour with no dash
                    // yields one part, and both stops reuse it.
                    String spec = gr.payload().replace("#", "").toUpperCase(Locale.ROOT);
                    String[] pc = spec.split("-", 2);
                    // Each stop has its own fallback when Ui.argb cannot read it, so a bad stop
                    // still draws a two-colour chip.
                    int c1 = Ui.argb(pc[0], 0xFFFF8FBF), c2 = Ui.argb(pc.length > 1 ? pc[1] : pc[0], 0xFFFFD34A);
                    boolean active = spec.equalsIgnoreCase(curColor);
                    String lbl = (active ? "§l" : "") + Ui.trim(Ui.shortName(gr.name(), "gradientname"), 14)
                            + (active ? " §a✓" : "");
                    int wd = field_22793.method_1727(Ui.strip(lbl)) + 24 + (active ? 4 : 0);
                    int[] p = f.place(wd, 462);
                    pending.add(new StyledButton(p[0], p[1], wd, 16, class_2561.method_43470("§f" + lbl), active,
                            () -> applyFlair(spec, curTagId)).accent(c1).chipGradient(c1, c2));
                }
                // AnyGradient: any two-stop gradient you type (HEX-HEX).
                if (MarketConfig.ownsType("anygradient")) {
                    // Reserves 104 pixels in the flow: a 74-wide field, a 3-pixel gap and the
                    // 27-wide Set button at p[0] + 77.
                    int[] p = f.place(100 + 4, 462);
                    gradHex = new class_342(field_22793, p[0], p[1], 74, 16, class_2561.method_43470("hex"));
                    // 13 characters fits the HEX-HEX form: six digits, a dash and six more.
                    gradHex.method_47404(class_2561.method_43470("§8HEX-HEX")); gradHex.method_1880(13);
                    // Pre-filled only when the current colour is a gradient (contains a dash); a
                    // plain name colour leaves it empty.
                    gradHex.method_1852(curColor.contains("-") ? curColor : ""); pending.add(gradHex);
                    pending.add(new StyledButton(p[0] + 77, p[1], 27, 16, class_2561.method_43470("§7Set"), () ->
                            {
                                // Input is trimmed and upper-cased before the check, so
                                // "ff8fbf-ffd34a " passes and is sent as FF8FBF-FFD34A; anything
                                // else only prints an error to chat.
                                String h = gradHex.method_1882().trim().toUpperCase(Locale.ROOT);
                                if (h.matches("[0-9A-F]{6}-[0-9A-F]{6}")) applyFlair(h, curTagId);
                                else msg("§cUse two hex colours like FF8FBF-FFD34A.");
                            }).accent(C_ACCENT));
                }
                cur = f.end();
                decor.add(new Dec("card", null, null, 0, sec0 - 4, cur - sec0 + 6, 0xFFFF5E62));
                cur += 10;
            }
            case "role" -> {
                // Titles are tags carrying a role_ id; they show here only once earned.
                List<MarketConfig.OwnedItem> roles = new ArrayList<>();
                // Titles and tags come from the same owned "tag" list, split by isRole, so a role_
                // item appears in this tab and never in the tag tab.
                for (MarketConfig.OwnedItem t : MarketConfig.ownedItems("tag"))
                    if (isRole(t)) roles.add(t);
                addLabel("§7Title §8— everyone sees it", cur);
                if (roles.isEmpty())
                    decor.add(new Dec("hint", "§8titles are earned, not bought", null, lastLabelEnd, cur, 0, 0));
                cur += 12;
                Flow f = new Flow(RCL + 6, cur);
                // Treats both an empty id and the literal "none" as no title; choosing None sends
                // "none", not an empty string.
                pending.add(noneButton(f, curRoleId.isEmpty() || curRoleId.equals("none"),
                        () -> applyRole("none")));
                for (MarketConfig.OwnedItem rl : roles) {
                    boolean active = rl.id().equalsIgnoreCase(curRoleId);
                    String shown = rl.payload().trim();
                    // Width is the raw payload text plus 18 padding, plus 8 when active to fit the
                    // appended tick.
                    int wd = field_22793.method_1727(Ui.strip(shown)) + 18 + (active ? 8 : 0);
                    int[] p = f.place(wd, 462);
                    pending.add(new StyledButton(p[0], p[1], wd, 16,
                            class_2561.method_43470(shown + (active ? " §a✓" : "")), active,
                            () -> { if (!active) applyRole(rl.id()); }).accent(0xFFFFC23D));
                }
                cur = f.end();
                decor.add(new Dec("card", null, null, 0, sec0 - 4, cur - sec0 + 6, 0xFFFFC23D));
                cur += 10;
            }
            default -> {
                List<MarketConfig.OwnedItem> tags2 = new ArrayList<>();
                for (MarketConfig.OwnedItem t : MarketConfig.ownedItems("tag"))
                    if (!isRole(t)) tags2.add(t);
                addLabel("§7Tag §8— everyone sees it", cur);
                if (tags2.isEmpty())
                    decor.add(new Dec("hint", "§8nothing owned yet — grab one in the Shop", null, lastLabelEnd, cur, 0, 0));
                cur += 12;
                Flow f = new Flow(RCL + 6, cur);
                // The tag None writes "none" while keeping the current colour, mirroring how the
                // name tabs keep curTagId.
                pending.add(noneButton(f, curTagId.isEmpty() || curTagId.equals("none"),
                        () -> applyFlair(curColor, "none")));
                for (MarketConfig.OwnedItem tg : tags2) {
                    boolean active = tg.id().equalsIgnoreCase(curTagId);
                    String nm = Ui.trim(Ui.shortName(tg.name(), "tag"), 14);
                    String lbl = (active ? "§l" : "") + nm + (active ? " §a✓" : "");
                    String glyph = tg.payload().trim();
                    // The button must fit both the label and the payload glyph drawn by chipTag,
                    // so both widths are measured and summed with 16 padding.
                    int wd = field_22793.method_1727(Ui.strip(lbl)) + field_22793.method_1727(glyph) + 16
                            + (active ? 4 : 0);
                    int[] p = f.place(wd, 462);
                    pending.add(new StyledButton(p[0], p[1], wd, 16,
                            class_2561.method_43470((active ? "§l" : "§f") + lbl.replace("§l", "")), active,
                            () -> { if (!active) applyFlair(curColor, tg.id()); })
                            .accent(isRole(tg) ? 0xFFFFC23D : C_ACCENT).chipTag(glyph));
                }
                cur = f.end();
                decor.add(new Dec("card", null, null, 0, sec0 - 4, cur - sec0 + 6, 0xFFFFC23D));
                cur += 10;
            }
        }

        // ── Preview stage (always above footer) ─
        ph = 320;                                     // fixed logical height
        // The nametag stage sits at least 84 above the panel bottom (ph 320 gives y 236), but
        // moves lower when the section content runs past that.
        pvY = Math.max(cur + 2, ph - 84);
        // With cur 150 the strip space starts at 156, and the stage stays at 236.
        previewTop = cur + 6;

        // Uniform-scale cluster: the whole panel fits the guiFrac share of the
        // window, just scaled.
        double frac = MarketConfig.guiFrac();
        // The panel is scaled to fit the guiFrac share of both window axes. For a 960x540 window
        // at 0.8, min(768/480, 432/320) = min(1.6, 1.35) = 1.35.
        uiScale = Math.min(field_22789 * frac / pw, field_22790 * frac / ph);
        // Centred in unscaled window pixels; because rendering scales about the window centre, the
        // panel stays centred at any uiScale.
        px = (field_22789 - pw) / 2;
        py = (field_22790 - ph) / 2;
        // Shifts each pending widget from panel coordinates to window coordinates before
        // registering it; widgets added later, such as Back and Shop, are built with px/py already
        // included.
        for (class_339 w : pending) {
            w.method_46421(w.method_46426() + px);
            w.method_46419(w.method_46427() + py);
            method_37063(w);
        }
        // Right-aligned inside the panel: 12 margin and 56 width put it at px + 412; Shop sits 64
        // further left.
        method_37063(new StyledButton(px + pw - 12 - 56, py + 7, 56, 17, class_2561.method_43470("§fBack"), () -> {
                    if (field_22787 != null) field_22787.method_1507(parent);
                }).accent(C_ACCENT));

        // Shop access (upper-right, left of Back).
        method_37063(new StyledButton(px + pw - 12 - 120, py + 7, 60, 17, class_2561.method_43470("§b✦ Shop"), () -> {
                    // Passes this screen as the Shop's parent, so returning from the Shop lands
                    // back on this instance.
                    if (field_22787 != null) field_22787.method_1507(new ShopScreen(this));
                }).accent(C_ACCENT));
    }

    /**
     * "custom:" label + 17 cells (16 hues + white) + a RRGGBB hex field.
     * target 1 = GUI accent, 0 = name colour.
     */
    private int addPalette(int cur, int target) {
        // Lays out one 20-tall row: 17 swatches, each 17 apart starting 8 past the "custom:" text,
        // then the hex field 6 past the last swatch.
        decor.add(new Dec("label", "§8custom:", null, RCL + 6, cur + 4, 0, 0));
        int gx0 = RCL + 6 + field_22793.method_1727("custom:") + 8;
        for (int c = 0; c <= 16; c++) {
            // Indices 0 to 15 step the hue in sixteenths at saturation 0.85 and full value (index
            // 8 gives hue 0.5); index 16 is pure white.
            int argb = (c == 16) ? 0xFFFFFFFF
                    : MarketConfig.hsv(c / 16f, 0.85f, 1.0f);
            paletteCells.add(new int[] { gx0 + c * 17, cur + 3, argb, target });
        }
        // 17 cells at a 17 pitch take 289 pixels, so the field starts gx0 + 295 and its Set button
        // another 49 to the right.
        int hx = gx0 + 17 * 17 + 6;
        class_342 fld = new class_342(field_22793, hx, cur, 46, 16, class_2561.method_43470("hex"));
        fld.method_47404(class_2561.method_43470("§8RRGGBB")); fld.method_1880(6); pending.add(fld);
        if (target == 1) {   // GUI accent
            // The GUI field is pre-filled with the stored custom accent, whether or not the custom
            // theme is active.
            guiHex = fld; guiHex.method_1852(MarketConfig.get().customAccent);
            pending.add(new StyledButton(hx + 49, cur, 27, 16, class_2561.method_43470("§7Set"), () -> {
                        String h = guiHex.method_1882().trim();
                        // Needs exactly six hex digits after trimming; a valid value is stored
                        // upper-case and also switches the theme to custom before saving and
                        // rebuilding.
                        if (h.matches("[0-9a-fA-F]{6}")) {
                            MarketConfig.get().customAccent = h.toUpperCase(Locale.ROOT);
                            MarketConfig.get().theme = "custom"; MarketConfig.save(); method_41843();
                        } else msg("§cThat isn't a RRGGBB hex colour.");
                    }).accent(C_ACCENT));
        } else {             // name colour
            // Shows the current colour only when it is a single colour; a gradient value would not
            // fit the six-character field.
            nameHex = fld; nameHex.method_1852(curColor.contains("-") ? "" : curColor);
            pending.add(new StyledButton(hx + 49, cur, 27, 16, class_2561.method_43470("§7Set"), () -> {
                        String h = nameHex.method_1882().trim();
                        // A valid entry is sent upper-case and does not touch curColor until the
                        // server confirms.
                        if (h.matches("[0-9a-fA-F]{6}")) applyFlair(h.toUpperCase(Locale.ROOT), curTagId);
                        else msg("§cThat isn't a RRGGBB hex colour.");
                    }).accent(C_ACCENT));
        }
        return cur + 20;
    }

    /**
     * Updated by every addLabel call, so a hint always uses the label added just before it.
     */
    private int lastLabelEnd;   // measured so the hint lands after the label
    private void addLabel(String text, int y) {
        decor.add(new Dec("label", text, null, RCL + 6, y, 0, 0));
        lastLabelEnd = RCL + 6 + field_22793.method_1727(Ui.strip(text)) + 10;
    }

    /** A picture of how your line reads in chat — someone else's line on top, yours below. Logical coords. */
    private void drawHowItLooks(class_332 ctx, int x, int y, int w, int h) {
        // Below 24 pixels the chat backing and two text lines cannot fit, so nothing is drawn.
        if (h < 24) return;   // too short to read — omit, don't crush
        StyledButton.roundFill(ctx, x, y, w, h, 0x30000000);
        ctx.method_25294(x, y + 1, x + 1, y + h - 1, 0xAA000000 | (C_ACCENT & 0xFFFFFF));
        ctx.method_27535(field_22793, class_2561.method_43470("§8HOW IT LOOKS"), x + 8, y + 5, 0xFFFFFFFF);
        // The chat backing starts 16 below the strip top, under the caption, and keeps 6 pixels of
        // the height as bottom margin.
        int inner = y + 16, ih = h - 22;

        class_310 mc = class_310.method_1551();
        String me = mc.field_1724 != null ? mc.field_1724.method_5477().getString() : "You";
        // Title and tag come before the name, as the chat line reads.
        class_2561 name = Ui.colouredName(me, curColor.isEmpty() ? null : curColor);
        class_5250 tags = class_2561.method_43473();
        // The title goes first and the tag second, matching curRoleId then curTagId; every owned
        // tag whose id matches is appended.
        for (MarketConfig.OwnedItem tg : MarketConfig.ownedItems("tag"))
            if (tg.id().equalsIgnoreCase(curRoleId)) tags.method_10852(class_2561.method_43470(tg.payload()));
        for (MarketConfig.OwnedItem tg : MarketConfig.ownedItems("tag"))
            if (tg.id().equalsIgnoreCase(curTagId)) tags.method_10852(class_2561.method_43470(tg.payload()));

        // Both lines on one dark chat backing.
        int cwx = x + 8, cwy = inner, cww = w - 16, cwh = ih;
        StyledButton.roundFill(ctx, cwx, cwy, cww, cwh, 0xCC05070C);
        StyledButton.roundBorder(ctx, cwx, cwy, cww, cwh, 0x22FFFFFF);
        // Both lines are shortened by Ui.fitText to 14 pixels less than the backing width and sit
        // 11 pixels apart.
        int maxW = cww - 14, ly = cwy + 5;
        class_5250 others = class_2561.method_43470("§7<§fSteve§7> anyone selling spawners");
        class_5250 mine = class_2561.method_43473().method_10852(class_2561.method_43470("§7<")).method_10852(tags)
                .method_10852(name).method_10852(class_2561.method_43470("§7> §fi've got 12, 300k each"));
        ctx.method_27535(field_22793, Ui.fitText(field_22793, others, maxW), cwx + 7, ly, 0xFFFFFFFF);
        ctx.method_27535(field_22793, Ui.fitText(field_22793, mine, maxW), cwx + 7, ly + 11, 0xFFFFFFFF);
    }

    /** role_* items are earned titles, kept out of the tag row. */
    private static boolean isRole(MarketConfig.OwnedItem i) {
        // Lower-cases with Locale.ROOT so ids like ROLE_X count as titles whatever the default
        // locale.
        return i.id().toLowerCase(Locale.ROOT).startsWith("role_");
    }

    /**
     * Called before any item loop, so None is always the first chip of its section's flow.
     */
    private StyledButton noneButton(Flow f, boolean active, Runnable onPress) {
        String lbl = active ? "§lNone §a✓" : "None";
        int wd = field_22793.method_1727(Ui.strip(lbl)) + 14 + (active ? 4 : 0);
        int[] p = f.place(wd, 462);
        return new StyledButton(p[0], p[1], wd, 16, class_2561.method_43470("§f" + lbl), active, onPress).accent(C_ACCENT);
    }

    /** Picks up the current flair once the poll lands, rebuilding the layout. */
    @Override
    public void method_25393() {
        // Runs every tick but costs almost nothing once flairSeeded is set; the first successful
        // seed triggers the rebuild that moves the ticks to the real flair.
        seedFromFeed(true);
        super.method_25393();
    }

    /**
     * Apply a title. Refused until the current flair has loaded, so a write
     * never sends stale fields; local state updates only after the server
     * confirms.
     */
    private void applyRole(String roleId) {
        // Refuses to write before the snapshot loads, because curColor would still be empty and
        // would overwrite the real colour on the server.
        if (!Flair.loaded()) {
            msg("§7Loading your current flair… try again in a second.");
            return;
        }
        // Sends the current colour with the new role and null for the tag. The callback hops to
        // the client thread with execute before touching fields or rebuilding.
        Flair.set(curColor, null, roleId, ok -> {
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                if (ok) {
                    curRoleId = roleId;
                    msg("§a✔ Applied — everyone running the mod sees it.");
                    method_41843();
                } else msg("§cCouldn't apply — you may not own that (or the market is down).");
            });
        });
    }

    /**
     * Sends colour and tag together, so each caller passes the field it is not changing from the
     * current state.
     */
    private void applyFlair(String color, String tagId) {
        if (!Flair.loaded()) {
            msg("§7Loading your current flair… try again in a second.");
            return;
        }
        Flair.set(color, tagId, ok -> {
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                if (ok) {
                    // Local state changes only on success, so a refused write leaves the ticks and
                    // previews on the last confirmed flair.
                    curColor = color; curTagId = tagId;
                    msg("§a✔ Applied — everyone running the mod sees it.");
                    method_41843();
                } else msg("§cCouldn't apply — you may not own that (or the market is down).");
            });
        });
    }

    private void msg(String s) {
        class_310 mc = class_310.method_1551();
        // Messages go to the player's own chat with a [Style] prefix; with no player they are
        // dropped.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§d[Style] §7" + s), false);
    }

    /**
     * Inverse of the render transform: window coordinates are scaled about the window centre. With
     * width 960 and uiScale 1.35, a mouse x of 615 maps to 135/1.35 + 480 = 580.
     */
    private double toGuiX(double x) { return (x - this.field_22789 / 2.0) / uiScale + this.field_22789 / 2.0; }
    private double toGuiY(double y) { return (y - this.field_22790 / 2.0) / uiScale + this.field_22790 / 2.0; }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // NavBar is drawn outside the scaled matrix, so it gets the raw window coordinates before
        // any mapping.
        if (NavBar.click(click.comp_4798(), click.comp_4799(), this)) return true;
        double gx = toGuiX(click.comp_4798()), gy = toGuiY(click.comp_4799());
        for (int[] cell : paletteCells) {
            int x = px + cell[0], y = py + cell[1];
            // Swatches are hit-tested by hand in logical coordinates because they are not widgets;
            // the first hit consumes the click.
            if (gx >= x && gx < x + PAL_CW && gy >= y && gy < y + PAL_CH) {
                StyledButton.playClick();
                // Masks off alpha and formats six upper-case digits, e.g. 0xFFFFFFFF becomes
                // "FFFFFF", which is the form both flair and customAccent store.
                String hex = String.format(Locale.ROOT, "%06X", cell[2] & 0xFFFFFF);
                if (cell[3] == 0) applyFlair(hex, curTagId);                    // name colour
                else { MarketConfig.get().customAccent = hex; MarketConfig.get().theme = "custom";
                       MarketConfig.save(); method_41843(); }                    // GUI accent
                return true;
            }
        }
        // Re-dispatches a copy of the click with mapped coordinates, so widgets placed in logical
        // positions receive hits that match where they are drawn.
        return super.method_25402(new class_11909(gx, gy, click.comp_4800()), doubled);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The themed background fills the unscaled window before the scaled panel is drawn over
        // it.
        ThemeBg.draw(ctx, field_22789, field_22790);
        // Cursor mapped into logical panel coords.
        int mx = (int) Math.round(toGuiX(mouseX)), my = (int) Math.round(toGuiY(mouseY));
        Matrix3x2fStack m = ctx.method_51448();
        float cxp = field_22789 / 2.0F, cyp = field_22790 / 2.0F;
        // Combines uiScale with the open animation factor, so the pop-in and the fit scale share
        // one matrix.
        double eff = uiScale * Ui.openPop(openedAt);   // pop-in + scale, one matrix
        m.pushMatrix();
        m.translate(cxp, cyp); m.scale((float) eff, (float) eff); m.translate(-cxp, -cyp);
        // The finally block pops the matrix even if drawing throws, keeping later drawing such as
        // NavBar unscaled.
        try { renderInner(ctx, mx, my, delta); } finally { m.popMatrix(); }
        NavBar.draw(ctx, field_22793, "style", field_22789, field_22790, px, py, pw, uiScale);
    }

    private void renderInner(class_332 ctx, int mx, int my, float delta) {
        Ui.panel(ctx, field_22793, px, py, pw, ph, C_PANEL, C_ACCENT, "✿ Style", "§7your wardrobe");
        // Rounded section cards behind the decor
        for (Dec d : decor) if (d.kind().equals("card"))
            StyledButton.roundFill(ctx, px + RCL - 2, py + d.y(), RCR - RCL + 4, d.h(), 0x30000000);
        for (Dec d : decor) if (d.kind().equals("card"))   // accent hairline on top
            ctx.method_25294(px + RCL - 2, py + d.y() + 1, px + RCL - 1, py + d.y() + d.h() - 1,
                    0xAA000000 | (d.col() & 0xFFFFFF));
        for (Dec d : decor) switch (d.kind()) {
            case "card" -> {}   // drawn earlier so the chips sit above it
            case "head" -> Ui.sectionHead(ctx, field_22793, px + d.x(), py + d.y(), px + RCR, d.text(), d.right(), C_ACCENT);
            // Decor of any kind other than card or head is drawn as plain text.
            default -> ctx.method_27535(field_22793, class_2561.method_43470(d.text()), px + d.x(), py + d.y(), 0xFFFFFFFF);   // labels and hints
        }

        // Palette cells drawn by hand (one-click picker): base fill, a faint
        // edge so near-black cells stay visible, hover ring, checked tick.
        String hovHex = null; int hovMx = 0, hovMy = 0;
        for (int[] cell : paletteCells) {
            int x = px + cell[0], y = py + cell[1];
            ctx.method_25294(x, y, x + PAL_CW, y + PAL_CH, cell[2]);
            // Darkens the right and bottom pixel of each swatch, so the white cell and pale hues
            // keep a visible edge.
            ctx.method_25294(x + PAL_CW - 1, y, x + PAL_CW, y + PAL_CH, 0x33000000);
            ctx.method_25294(x, y + PAL_CH - 1, x + PAL_CW, y + PAL_CH, 0x33000000);
            String hex = String.format(Locale.ROOT, "%06X", cell[2] & 0xFFFFFF);
            // A name-colour swatch is selected when it equals curColor. A GUI swatch needs both
            // the custom theme and a matching customAccent, so a stale accent under another theme
            // shows no tick.
            boolean active = cell[3] == 0
                    ? hex.equalsIgnoreCase(curColor)
                    : "custom".equalsIgnoreCase(MarketConfig.get().theme)
                      && hex.equalsIgnoreCase(MarketConfig.get().customAccent);
            boolean hov = mx >= x && mx < x + PAL_CW && my >= y && my < y + PAL_CH;
            // Selected = white ring + tick; hover = faint outline.
            if (active) {
                StyledButton.roundBorder(ctx, x - 1, y - 1, PAL_CW + 2, PAL_CH + 2, 0xFFFFFFFF);
                ctx.method_51439(field_22793, class_2561.method_43470("✓"), x + 5, y + 1, 0xFF000000, false);
            } else if (hov) {
                StyledButton.roundBorder(ctx, x - 1, y - 1, PAL_CW + 2, PAL_CH + 2, 0xCCFFFFFF);
            }
            // Remembers the hovered cell, and the hex tooltip is drawn after the loop so it sits
            // above every swatch.
            if (hov) { hovHex = hex; hovMx = mx; hovMy = my; }
        }
        if (hovHex != null) {    // the exact value, on demand — no readout in the way
            String lbl = "#" + hovHex;
            int wt = field_22793.method_1727(lbl);
            ctx.method_25294(hovMx + 6, hovMy - 9, hovMx + 14 + wt, hovMy + 3, 0xE0000000);
            StyledButton.roundBorder(ctx, hovMx + 6, hovMy - 9, wt + 8, 12, 0x44FFFFFF);
            ctx.method_27535(field_22793, class_2561.method_43470("§f" + lbl), hovMx + 10, hovMy - 7, 0xFFFFFFFF);
        }

        // How-it-looks strip, sized to the gap above the preview.
        int prevH = Math.min(54, py + pvY - 8 - (py + previewTop));
        if (prevH >= 24) drawHowItLooks(ctx, px + RCL, py + pvY - 8 - prevH, RCR - RCL, prevH);

        int apvY = py + pvY;
        int stageW = RCR - RCL, stageH = 58;
        StyledButton.roundFill(ctx, px + RCL, apvY, stageW, stageH, 0xCC04070E);
        // acc has alpha zero, so the two gradients fade from transparent at the edges to alpha
        // 0x24 at the centre. gw is 456/2 - 6 = 222.
        int mid = px + pw / 2, gw = stageW / 2 - 6, acc = C_ACCENT & 0xFFFFFF, ga = 0x24;
        Ui.hGrad(ctx, mid - gw, apvY + 1, mid, apvY + stageH - 1, acc, (ga << 24) | acc, 6);
        Ui.hGrad(ctx, mid, apvY + 1, mid + gw, apvY + stageH - 1, (ga << 24) | acc, acc, 6);   // wash fades out
        ctx.method_25296(px + RCL + 1, apvY + 1, px + RCR - 1, apvY + stageH - 1, 0x0AFFFFFF, 0x18000000);
        StyledButton.roundBorder(ctx, px + RCL, apvY, stageW, stageH, C_ACC_DIM);
        ctx.method_27535(field_22793, class_2561.method_43470("§8YOUR NAMETAG"), px + RCL + 6, apvY + 4, 0xFFFFFFFF);
        class_310 mc = class_310.method_1551();
        String me = mc.field_1724 != null ? mc.field_1724.method_5477().getString() : "You";
        // Full line, scaled ×1.6 and doubled as a mirrored reflection below.
        class_5250 t = class_2561.method_43473();
        // Builds the same title, tag and name order as the chat strip, so both previews agree.
        for (MarketConfig.OwnedItem tg : MarketConfig.ownedItems("tag"))
            if (tg.id().equalsIgnoreCase(curRoleId)) t.method_10852(class_2561.method_43470(tg.payload()));
        for (MarketConfig.OwnedItem tg : MarketConfig.ownedItems("tag"))
            if (tg.id().equalsIgnoreCase(curTagId)) t.method_10852(class_2561.method_43470(tg.payload()));
        t.method_10852(Ui.colouredName(me, curColor.isEmpty() ? null : curColor));
        // Net worth is appended only when tags are enabled, the player is not private, and the
        // value is positive.
        if (MarketConfig.get().showNetworthTags && !MarketConfig.get().netPrivate) {
            long nw = NetworthTracker.INSTANCE.netWorth();
            if (nw > 0) t.method_10852(class_2561.method_43470(" §a✦ " + Coins.fmt(nw)));
        }
        Matrix3x2fStack mm = ctx.method_51448();
        mm.pushMatrix();
        // Centres the line at stage y 30 at 1.6 times size; the mirror copy uses a negative y
        // scale at y 49, nine pixels under the waterline, with alpha 0x26.
        mm.translate(px + pw / 2f, apvY + 30);
        mm.scale(1.6f, 1.6f);
        ctx.method_27534(field_22793, t, 0, -4, 0xFFFFFFFF);
        mm.popMatrix();
        ctx.method_25294(mid - 78, apvY + 40, mid + 78, apvY + 41, 0x2EFFFFFF);   // the waterline
        mm.pushMatrix();
        mm.translate(px + pw / 2f, apvY + 49);   // mirror hangs just under the line
        mm.scale(1.6f, -1.6f);
        ctx.method_27534(field_22793, t, 0, -4, 0x26FFFFFF);
        mm.popMatrix();

        // Footer band of the bottom 20 panel pixels, with a one-pixel highlight along its top
        // edge.
        ctx.method_25294(px + 1, py + ph - 20, px + pw - 1, py + ph - 1, 0x50000000);
        ctx.method_25294(px + 1, py + ph - 20, px + pw - 1, py + ph - 19, 0x22FFFFFF);
        ctx.method_27534(field_22793, class_2561.method_43470("§8GUI + background: only you  ·  name + tag: §7everyone"),
                px + pw / 2, py + ph - 15, 0xFFFFFFFF);

        // Widgets draw inside the scaled matrix with logical mouse coordinates, so their hover
        // state matches the mapped clicks.
        super.method_25394(ctx, mx, my, delta);
    }
}
