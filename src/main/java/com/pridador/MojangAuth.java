package com.pridador;

import com.google.gson.JsonParser;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.exceptions.AuthenticationUnavailableException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/** Proves the launcher account has a Mojang client session before it asks the API for a bearer token. */
@Environment(EnvType.CLIENT)
public final class MojangAuth {
    private MojangAuth() {}

    private static volatile boolean running = false;

    public static volatile boolean unverifiable = false;
    private static volatile long nextAttempt = 0;
    private static volatile int fails = 0;

    private static void backOff() {
        fails++;
        // The wait doubles from 10 s per failure and the exponent is capped at 6, then limited to
        // 10 minutes: 10 s, 20 s, 40 s and so on up to 600 s. Up to 5 s of random jitter spreads
        // out retries.
        long wait = Math.min(10_000L * (1L << Math.min(fails - 1, 6)), 600_000L);
        nextAttempt = System.currentTimeMillis() + wait + (long) (Math.random() * 5000);
    }

    /** Cheap-checks, then spawns AT MOST ONE background attempt when no token is saved;
     *  a failed outcome makes the next attempt wait for the backoff window. */
    public static void ensureToken(class_310 client) {
        // running, unverifiable and nextAttempt are volatile but checked without a lock, so this
        // is expected to be called from one thread, such as the client tick.
        if (running || unverifiable || System.currentTimeMillis() < nextAttempt) return;
        if (!MarketConfig.token().isBlank()) return;
        if (client == null || client.method_1548() == null) return;
        UUID uuid = client.method_1548().method_44717();
        String ign = client.method_1548().method_1676();
        String accessToken = client.method_1548().method_1674();
        // An offline or incomplete session has nothing to prove, so it is skipped without a
        // backoff.
        if (uuid == null || ign == null || ign.isBlank() || accessToken == null || accessToken.isBlank()) return;
        running = true;
        Thread t = new Thread(() -> {
            try {
                verify(client, uuid, ign, accessToken);
            } catch (Exception e) {
                System.out.println("[PridaDor] verification failed: " + e);
                backOff();
            } finally {
                running = false;
            }
        }, "lsm-mojang-auth");
        // A daemon thread, so a hung request never blocks the game from exiting.
        t.setDaemon(true);
        t.start();
    }

    private static void verify(class_310 client, UUID uuid, String ign, String accessToken) throws Exception {
        String base = MarketConfig.apiBase();
        HttpRequest chReq = HttpRequest.newBuilder(URI.create(
                base + "/api/auth/challenge?user=" + URLEncoder.encode(ign, StandardCharsets.UTF_8)))
            .timeout(Duration.ofSeconds(10)).header("X-Market-Key", MarketConfig.API_KEY).GET().build();
        HttpResponse<String> chResp = PridaDorClient.HTTP.send(chReq, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 counts as a failure and backs off.
        if (chResp.statusCode() != 200) { backOff(); return; }

        // A missing nonce throws here, which is logged by the thread wrapper and backs off.
        String nonce = JsonParser.parseString(chResp.body()).getAsJsonObject().get("nonce").getAsString();

        // Join with the challenge nonce so the API can check the session with Mojang; unavailability is
        // retried later, an explicit rejection marks the account unverifiable.
        try {
            // This must happen before the verify POST; the server checks that a join with this
            // nonce took place.
            client.method_73361().comp_837().joinServer(uuid, accessToken, nonce);
        } catch (AuthenticationUnavailableException e) {
            backOff(); return;   // Mojang unreachable: transient
        } catch (AuthenticationException e) {
            // Once set, this stops all further attempts until the game restarts.
            unverifiable = true; // explicitly refused by Mojang
            System.out.println("[PridaDor] account could not be verified with Mojang: " + e.getMessage());
            return;
        }

        HttpRequest vReq = HttpRequest.newBuilder(URI.create(base + "/api/auth/verify"))
            .timeout(Duration.ofSeconds(15)).header("X-Market-Key", MarketConfig.API_KEY)
            .POST(HttpRequest.BodyPublishers.ofString(nonce, StandardCharsets.UTF_8)).build();
        HttpResponse<String> vResp = PridaDorClient.HTTP.send(vReq, HttpResponse.BodyHandlers.ofString());
        if (vResp.statusCode() != 200) {
            System.out.println("[PridaDor] verification refused (" + vResp.statusCode() + ")");
            backOff(); return;
        }
        String token = JsonParser.parseString(vResp.body()).getAsJsonObject().get("token").getAsString();
        if (token == null || token.isBlank()) { backOff(); return; }
        // Only a received token resets the backoff count.
        fails = 0;

        // Store the token on the client thread.
        client.execute(() -> {
            // The config is written on the client thread, not the worker, so the instance is not
            // mutated concurrently.
            MarketConfig.get().accessToken = token;
            MarketConfig.save();
            System.out.println("[PridaDor] account verified with Mojang - identity restored");
        });
    }
}
