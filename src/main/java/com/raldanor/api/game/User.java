package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;

import app.embedded.AuthService;
import app.embedded.Session;
import base.ScriptComponent;

/**
 * The RaldaNor account signed in to this program, not the game character.
 */
public final class User extends ScriptComponent {
    public User(ScriptContext context) {
        super(context);
    }

    /**
     * Empty while nobody is signed in.
     */
    public String getUsername() {
        Session session = AuthService.session();
        return session == null ? "" : session.username;
    }

    public String getToken() {
        Session session = AuthService.session();
        return session == null ? "" : session.token;
    }

    public String getHWID() {
        return AuthService.machineId();
    }

    public boolean isAuthenticated() {
        Session session = AuthService.session();
        return session != null && !session.expired();
    }
}
