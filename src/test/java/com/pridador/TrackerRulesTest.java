package com.pridador;

import com.pridador.gui.Venues;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1703;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_476;
import net.minecraft.class_634;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

import static com.pridador.ClientRulesTest.call;
import static com.pridador.ClientRulesTest.get;
import static com.pridador.ClientRulesTest.set;
import static org.junit.jupiter.api.Assertions.*;

/** Rules of valuation, venues, the headless-read sound mute and the nameplate. */
class TrackerRulesTest {

    /**
     * The tracker is a shared singleton, so each test saves the fields it overwrites and restores
     * them in finally.
     */
    private final NetworthTracker nt = NetworthTracker.INSTANCE;

    /** A held stack fills bid rungs priced above the unit price, best first, and marks the rest at the unit price; selling now walks the whole ladder; chart-only is worth 0. */
    @Test
    void stackValueFillsRungsAboveUnitPriceThenMarksRest() throws Exception {
        // Prices and order depth are keyed by the normalised name, so both maps must use k, not
        // the display name.
        String t = "Rule Gem", k = NetworthTracker.norm(t);
        PriceCache.put(k, 100, System.currentTimeMillis());
        Object depth = get(nt, "orderDepth"), chart = get(nt, "chartOnly");
        try {
            set(nt, "orderDepth", Map.of(k, List.of(new long[]{150, 2}, new long[]{120, 3}, new long[]{90, 50})));
            // 3 units: 2 × 150 + 1 × 120 = 420.
            assertEquals(150 * 2 + 120, nt.stackValue(t, 3));
            // 10 units: 2 × 150 + 3 × 120 = 660. The 90 rung sits below the unit price and is
            // skipped, so the remaining 5 units count at 100, giving 1160.
            assertEquals(150 * 2 + 120 * 3 + 100 * 5, nt.stackValue(t, 10));
            // Selling now also takes the 90 rung: 660 + 5 × 90 = 1110.
            assertEquals(150 * 2 + 120 * 3 + 90 * 5, nt.fillValue(t, 10));
            set(nt, "chartOnly", Set.of(k));
            // A chart-only key is worth 0 even though it has both a price and bids.
            assertEquals(0, nt.stackValue(t, 10));
        } finally {
            set(nt, "orderDepth", depth);
            set(nt, "chartOnly", chart);
        }
    }

    /** Buy venues list cheapest first; sell venues best first, /market and AH quotes capped at our unit price, the /orders bid not. */
    @Test
    void venuesBuyCheapestFirstSellBestFirst() throws Exception {
        String t = "Rule Ore", k = NetworthTracker.norm(t);
        PriceCache.put(k, 500, System.currentTimeMillis());
        Object ah = get(Venues.class, "ah"), market = get(Venues.class, "market");
        try {
            set(Venues.class, "ah", Map.of(k, new long[]{120, 4}));
            set(Venues.class, "market", Map.of(k, new long[]{100, 9}));
            assertEquals(List.of("/market:100", "Auction House:120"), labels(Venues.buy(t)));
            set(Venues.class, "ah", Map.of(k, new long[]{700, 4}));
            set(Venues.class, "market", Map.of(k, new long[]{450, 9}));
            // AH 700 is capped to the unit price of 500. /market 450 is already below the cap. The
            // /orders bid of 600 stays uncapped. In the sell list the AH venue is labelled "AH",
            // not "Auction House".
            assertEquals(List.of("/orders:600", "AH:500", "/market:450"), labels(Venues.sell(t, 600)));
        } finally {
            set(Venues.class, "ah", ah);
            set(Venues.class, "market", market);
        }
    }

    private static List<String> labels(List<Venues.Venue> vs) {
        return vs.stream().map(v -> v.label() + ":" + v.price()).toList();
    }

    /** Menu sounds stay muted while a headless read is pending or running, and for a moment after another screen aborts it. */
    @Test
    void headlessReadMutesSoundsUntilShortlyAfterItEnds() throws Exception {
        class_310 mc = class_310.method_1551();
        class_746 prev = mc.field_1724;
        Object cooldown = get(nt, "nextHeadlessAllowed");
        class_746 me = new class_746("Me", UUID.randomUUID());
        me.field_3944 = new class_634() { @Override public void method_45730(String command) {} };
        mc.field_1724 = me;
        try {
            // started a minute ago, so only the read's own state can keep sounds muted
            call(nt, "startHeadless", mc, System.currentTimeMillis() - 60_000, 1, "past listings", "ah history");
            assertTrue(nt.isHeadlessSoundSuppressed());
            // A screen titled like the running read is taken over, and the mute holds.
            assertTrue(nt.interceptScreen(new class_476(new class_1703(7) {}, class_2561.method_43470("Past Listings"))));
            assertTrue(nt.isHeadlessSoundSuppressed());
            // A screen with another title is not taken over, yet sounds stay muted for a short
            // while after it.
            assertFalse(nt.interceptScreen(new class_476(new class_1703(8) {}, class_2561.method_43470("Shop"))));
            assertTrue(nt.isHeadlessSoundSuppressed());
            // By 350 ms after that screen, the mute must have lapsed.
            Thread.sleep(350);
            assertFalse(nt.isHeadlessSoundSuppressed());
        } finally {
            mc.field_1724 = prev;
            set(nt, "nextHeadlessAllowed", cooldown);
        }
    }

    /** Off the home server only your own plate changes, and only during a live preview; on it the preview shows too. */
    @Test
    void nameplateShowsPreviewOnlyOnOwnPlate() throws Exception {
        class_310 mc = class_310.method_1551();
        class_746 prev = mc.field_1724;
        Object home = get(nt, "onHome");
        class_746 me = new class_746("RuleMe", UUID.randomUUID()), other = new class_746("RuleZed", UUID.randomUUID());
        class_2561 mine = me.method_5477(), theirs = other.method_5477();
        mc.field_1724 = me;
        try {
            set(nt, "onHome", false);
            assertSame(mine, Nameplate.decorate(mine, me));
            Nameplate.armTag("[T]", System.currentTimeMillis() + 5_000);
            assertSame(theirs, Nameplate.decorate(theirs, other));
            // The tag was armed 5000 ms ahead, so the suffix shows 5s.
            assertEquals("[T]RuleMe §8preview 5s", Nameplate.decorate(mine, me).getString());
            set(nt, "onHome", true);
            // On the home server, other text may come between the name and the preview suffix.
            assertTrue(Nameplate.decorate(mine, me).getString().matches("\\[T]RuleMe.* §8preview 5s"));
            set(nt, "onHome", false);
            // A tag armed with a deadline already past leaves the plate as the same instance.
            Nameplate.armTag("[T]", System.currentTimeMillis() - 1);
            assertSame(mine, Nameplate.decorate(mine, me));
        } finally {
            Nameplate.armClear(0);
            set(nt, "onHome", home);
            mc.field_1724 = prev;
        }
    }
}
