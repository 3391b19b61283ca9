// Stand-in for Minecraft's Session (class_320): player name, UUID and access token, set by the console.
package net.minecraft;

import java.util.UUID;

public class class_320 {
    private final String username;
    private final UUID uuid;
    private final String accessToken;

    public class_320(String username, UUID uuid, String accessToken) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    /** getUsername. */
    public String method_1676() {
        return username;
    }

    /** getUuidOrNull. */
    public UUID method_44717() {
        return uuid;
    }

    /** getAccessToken. */
    public String method_1674() {
        return accessToken;
    }
}
