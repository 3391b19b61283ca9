// Stand-in for authlib's MinecraftSessionService: joinServer accepts every join and records it
// (no password, token or key is checked, nothing leaves the machine).
// Stand-in-only: joins() lists the recorded joins; setFailure(e) makes the following joins throw e
// (null accepts again), so a refused or unreachable sign-in can be played.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class MinecraftSessionService {
    /** One accepted join. */
    public record Join(UUID profileId, String serverId) {}

    private final List<Join> joins = new CopyOnWriteArrayList<>();
    private volatile AuthenticationException failure;

    /**
     * The access token is ignored here; authlib's service sends it to the session server.
     */
    public void joinServer(UUID profileId, String accessToken, String serverId) throws AuthenticationException {
        AuthenticationException f = failure;
        if (f != null) throw f;
        joins.add(new Join(profileId, serverId));
    }

    public List<Join> joins() {
        return joins;
    }

    public void setFailure(AuthenticationException failure) {
        this.failure = failure;
    }
}
