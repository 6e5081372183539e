// Backend stand-in (part of the test server in stubs/server): the sign-in and the device manager.
// Users come from users.json (signed in with no subscription: access level 0, no products); the
// state per login (registered devices, sessions, who is reading, pending remote session ends) is
// kept in memory for the life of one server.
package de.obvenix.epaper.backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Accounts {

    static final int DEVICE_ALREADY_REGISTERED = 16;
    static final int DEVICE_MAX_REACHED = 17;
    static final int USER_NOT_FOUND = 256;
    static final int REQUEST_SUCCESS = 257;
    static final int DEVICE_NOT_FOUND = 272;
    static final int DEVICE_BLOCKED = 273;
    static final int REQUEST_FAILURE = 4096;

    private static final String EVIVA = "m31\\API\\EvivaMethods";
    private static final String DEVICES = "m31\\API\\DeviceMethods";

    static final class User {
        Map<String, Object> data;
        String login;
        String password;
        int maxDevices;
        int maxSessions;
        final Map<String, String> devices = new LinkedHashMap<>(); // deviceID -> system
        final Set<String> blocked = new LinkedHashSet<>();
    }

    static final class Session {
        String id;
        String login;
        String deviceID;
        boolean paused;
        boolean reading;
        boolean ended;
        boolean pendingAction;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Object> deviceConfig;
    private final String ssoUser;
    /** One-time SSO codes: code -> {login, redirect_uri, code_challenge}. */
    private final Map<String, String[]> ssoCodes = new LinkedHashMap<>();

    Accounts(Map<String, Object> usersData, Map<String, Object> deviceConfig) {
        this.deviceConfig = deviceConfig;
        this.ssoUser = Json.str(usersData, "ssoUser", "");
        for (Object o : Json.list(usersData.get("users"))) {
            Map<String, Object> m = Json.map(o);
            User u = new User();
            u.data = m;
            u.login = Json.str(m, "login", "");
            u.password = Json.str(m, "password", "");
            u.maxDevices = (int) Json.num(m, "maxDevices", 3);
            u.maxSessions = (int) Json.num(m, "maxSessions", 1);
            for (Object d : Json.list(m.get("devices"))) {
                Map<String, Object> dm = Json.map(d);
                u.devices.put(Json.str(dm, "deviceID", ""), Json.str(dm, "system", "android"));
            }
            for (Object b : Json.list(m.get("blockedDevices"))) {
                u.blocked.add(b.toString());
            }
            users.put(u.login.toLowerCase(), u);
        }
    }

    User user(String login) {
        return login == null ? null : users.get(login.trim().toLowerCase());
    }

    User check(String login, String password) {
        User u = user(login);
        return u != null && u.password.equals(password) ? u : null;
    }

    synchronized Session newSession(User u, String deviceID) {
        Session s = new Session();
        s.id = UUID.randomUUID().toString().replace("-", "");
        s.login = u.login;
        s.deviceID = deviceID == null ? "" : deviceID;
        sessions.put(s.id, s);
        return s;
    }

    synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    // ---------------------------------------------------------------- userloginv3.php (XML)

    /**
     * A credential login (form username/password, each URL-encoded by the app before the form
     * encoding, so decoded once more here) or, with method=get, the user of a session.
     */
    synchronized String login(Map<String, String> query, Map<String, String> form) {
        if ("get".equalsIgnoreCase(query.get("method"))) {
            Session s = sessions.get(query.get("sessionid"));
            if (s == null || s.ended) {
                return failXml(401, "Sitzung ungültig");
            }
            return userXml(user(s.login), s);
        }
        String name = decode(form.get("username"));
        String pass = decode(form.get("password"));
        User u = check(name, pass);
        if (u == null) {
            return failXml(401, "Benutzername oder Passwort falsch");
        }
        return userXml(u, newSession(u, form.get("deviceID")));
    }

    private static String decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String failXml(int code, String msg) {
        return "<result code=\"" + code + "\"><message>" + Content.escape(msg) + "</message></result>";
    }

    private static String userXml(User u, Session s) {
        Map<String, Object> d = u.data;
        StringBuilder b = new StringBuilder("<result code=\"200\">");
        tag(b, "accesslevel", String.valueOf(Json.num(d, "accesslevel", 0)));
        tag(b, "givenname", Json.str(d, "givenname", ""));
        tag(b, "surname", Json.str(d, "surname", ""));
        tag(b, "salutation", Json.str(d, "salutation", ""));
        tag(b, "custid", Json.str(d, "custid", ""));
        String sub = Json.str(d, "subscriptionnumber", "");
        if (!sub.isEmpty()) {
            tag(b, "subscriptionnumber", sub);
        }
        tag(b, "login", u.login);
        tag(b, "email", Json.str(d, "email", u.login));
        tag(b, "session", s.id);
        b.append("<products>");
        for (Object p : Json.list(d.get("products"))) {
            Map<String, Object> pm = Json.map(p);
            b.append("<product id=\"").append(Content.escape(Json.str(pm, "id", ""))).append("\">")
                    .append(Content.escape(Json.str(pm, "name", ""))).append("</product>");
        }
        b.append("</products></result>");
        return b.toString();
    }

    private static void tag(StringBuilder b, String name, String text) {
        b.append('<').append(name).append('>').append(Content.escape(text)).append("</").append(name).append('>');
    }

    // ---------------------------------------------------------------- SSO (code flow with PKCE)

    /**
     * The sign-in page is not rebuilt: it signs in the ssoUser of users.json, or the user whose
     * username and password the browser sends with the request (access_denied if they are wrong),
     * and sends the browser back to redirect_uri with a one-time code and the state. Returns the
     * redirect location.
     */
    synchronized String authorize(Map<String, String> q) {
        // Unlike the OAuth 2.0 authorization endpoint, which must not redirect to a missing or
        // invalid redirect_uri, this method redirects to whatever redirect_uri arrives, even an
        // empty one, and it never looks at client_id.
        String redirect = q.getOrDefault("redirect_uri", "");
        String state = q.get("state");
        String sep = redirect.contains("?") ? "&" : "?";
        String tail = state == null ? "" : "&state=" + BackendServer.encode(state);
        User u = q.containsKey("username") ? check(q.get("username"), q.getOrDefault("password", "")) : user(ssoUser);
        if (!"code".equals(q.get("response_type")) || u == null) {
            return redirect + sep + "error=" + (u == null ? "access_denied" : "unsupported_response_type") + tail;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        // The code_challenge_method parameter is never read, and token() always checks a stored
        // challenge as S256. RFC 7636 instead treats an absent method as plain, so a client that
        // sends a plain challenge is refused here.
        ssoCodes.put(code, new String[] {u.login, redirect, q.getOrDefault("code_challenge", "")});
        return redirect + sep + "code=" + code + tail;
    }

    /**
     * Exchanges a code for a session: the access token is the session id of the signed-in user.
     * Returns null for an unknown or used code, another redirect_uri or a wrong code_verifier.
     */
    synchronized String token(Map<String, String> form) {
        if (!"authorization_code".equals(form.get("grant_type"))) {
            return null;
        }
        // A code here stays valid until it is used or the server stops. OAuth 2.0 recommends that
        // an authorization code live at most ten minutes.
        String[] c = ssoCodes.remove(form.getOrDefault("code", ""));
        // A token request may leave out redirect_uri, and it then counts as matching. OAuth 2.0
        // requires redirect_uri at the token endpoint whenever it was sent to the authorization
        // endpoint. No client_id or client authentication is checked either.
        if (c == null || !c[1].equals(form.getOrDefault("redirect_uri", c[1]))) {
            return null;
        }
        if (!c[2].isEmpty() && !c[2].equals(BackendServer.s256(form.getOrDefault("code_verifier", "")))) {
            return null;
        }
        return newSession(user(c[0]), "").id;
    }

    // ---------------------------------------------------------------- request.php

    /** The device/session API: methodName + namespace + args (a JSON text), or scope=sessionValid. */
    synchronized String request(Map<String, String> form) {
        if ("sessionValid".equals(form.get("scope"))) {
            Session s = sessions.get(form.get("sessionID"));
            int value = s == null ? 2 : s.ended ? 5 : 4;
            return Json.write(Json.obj("status", s != null && !s.ended, "statusValue", value));
        }
        String method = form.getOrDefault("methodName", "");
        String ns = form.getOrDefault("namespace", "");
        Map<String, Object> args;
        try {
            String a = form.get("args");
            args = a == null || a.trim().isEmpty() ? new LinkedHashMap<>() : Json.parseObject(a);
        } catch (IllegalArgumentException e) {
            return reply(REQUEST_FAILURE, "ARGS_INVALID", null);
        }
        if (EVIVA.equals(ns)) {
            switch (method) {
                case "epubValid":
                    return epubValid(args);
                case "evivaSessionTransfer":
                    return transfer(args);
                case "evivaSessionAction":
                    return action(args);
                case "evivaSessionPause":
                    return pause(args, true);
                case "evivaSessionResume":
                    return pause(args, false);
                default:
                    break;
            }
        } else if (DEVICES.equals(ns)) {
            switch (method) {
                case "getConfig":
                    return reply(REQUEST_SUCCESS, "OK", new LinkedHashMap<>(deviceConfig));
                case "isDeviceRegistered":
                    return isRegistered(args);
                case "getNumDevicesLeft":
                    return devicesLeft(args);
                case "registerDevice":
                    return register(args);
                case "unregisterDevice":
                    return unregister(args);
                case "getDevicesForUser":
                    return devicesForUser(args);
                default:
                    break;
            }
        }
        return reply(REQUEST_FAILURE, "UNKNOWN_METHOD", null);
    }

    private static String reply(int status, String msg, Map<String, Object> data) {
        return Json.write(Json.obj("response",
                Json.obj("status", status, "msg", msg, "data", data == null ? new LinkedHashMap<>() : data)));
    }

    private Session argSession(Map<String, Object> args) {
        Session s = sessions.get(Json.str(args, "sessionID", ""));
        return s == null || s.ended ? null : s;
    }

    /** 257 when this session may read now (and it becomes the reading one), 4096 when not. */
    private String epubValid(Map<String, Object> args) {
        Session s = argSession(args);
        if (s == null) {
            return reply(REQUEST_FAILURE, "SESSION_INVALID", null);
        }
        User u = user(s.login);
        int others = 0;
        for (Session o : sessions.values()) {
            if (o != s && o.login.equals(s.login) && o.reading && !o.paused && !o.ended) {
                others++;
            }
        }
        if (u != null && others >= u.maxSessions) {
            return reply(REQUEST_FAILURE, "NO_FREE_SESSION", null);
        }
        s.reading = true;
        s.paused = false;
        String device = Json.str(args, "deviceID", "");
        if (!device.isEmpty()) {
            s.deviceID = device;
        }
        return reply(REQUEST_SUCCESS, "OK", null);
    }

    /** Moves reading to this session; the others of the login are ended and told so on their next action poll. */
    private String transfer(Map<String, Object> args) {
        Session s = argSession(args);
        if (s == null) {
            return reply(REQUEST_FAILURE, "SESSION_INVALID", null);
        }
        for (Session o : sessions.values()) {
            if (o != s && o.login.equals(s.login) && o.reading && !o.ended) {
                o.reading = false;
                o.ended = true;
                o.pendingAction = true;
            }
        }
        s.reading = true;
        s.paused = false;
        return reply(REQUEST_SUCCESS, "TRANSFERRED", null);
    }

    private String action(Map<String, Object> args) {
        Session s = sessions.get(Json.str(args, "sessionID", ""));
        if (s == null) {
            return reply(REQUEST_FAILURE, "SESSION_INVALID", null);
        }
        if (s.pendingAction) {
            s.pendingAction = false;
            return reply(REQUEST_SUCCESS, "ACTION", Json.obj("action", REQUEST_SUCCESS));
        }
        return reply(REQUEST_SUCCESS, "OK", null);
    }

    private String pause(Map<String, Object> args, boolean paused) {
        Session s = argSession(args);
        if (s == null) {
            return reply(REQUEST_FAILURE, "SESSION_INVALID", null);
        }
        s.paused = paused;
        return reply(REQUEST_SUCCESS, paused ? "PAUSED" : "RESUMED", null);
    }

    private String isRegistered(Map<String, Object> args) {
        User u = user(Json.str(args, "login", ""));
        if (u == null) {
            return reply(USER_NOT_FOUND, "USER_NOT_FOUND", null);
        }
        String device = Json.str(args, "deviceID", "");
        if (u.blocked.contains(device)) {
            return reply(DEVICE_BLOCKED, "DEVICE_BLOCKED", null);
        }
        if (u.devices.containsKey(device)) {
            return reply(REQUEST_SUCCESS, "DEVICE_REGISTERED", null);
        }
        return reply(DEVICE_NOT_FOUND, "DEVICE_NOT_FOUND", null);
    }

    private String devicesLeft(Map<String, Object> args) {
        User u = user(Json.str(args, "login", ""));
        if (u == null) {
            return reply(USER_NOT_FOUND, "USER_NOT_FOUND", null);
        }
        return reply(REQUEST_SUCCESS, "OK", Json.obj("numberOfDevicesLeft", Math.max(0, u.maxDevices - u.devices.size())));
    }

    private String register(Map<String, Object> args) {
        User u = user(Json.str(args, "login", ""));
        if (u == null) {
            return reply(USER_NOT_FOUND, "USER_NOT_FOUND", null);
        }
        String device = Json.str(args, "deviceID", "");
        if (u.blocked.contains(device)) {
            return reply(DEVICE_BLOCKED, "DEVICE_BLOCKED", null);
        }
        if (u.devices.containsKey(device)) {
            return reply(DEVICE_ALREADY_REGISTERED, "DEVICE_ALREADY_REGISTERED", null);
        }
        if (u.devices.size() >= u.maxDevices) {
            return reply(DEVICE_MAX_REACHED, "DEVICE_MAX_REACHED", null);
        }
        u.devices.put(device, Json.str(args, "deviceType", "android"));
        return reply(REQUEST_SUCCESS, "DEVICE_REGISTERED", null);
    }

    private String unregister(Map<String, Object> args) {
        User u = user(Json.str(args, "login", ""));
        if (u == null) {
            return reply(USER_NOT_FOUND, "USER_NOT_FOUND", null);
        }
        if (u.devices.remove(Json.str(args, "deviceID", "")) == null) {
            return reply(DEVICE_NOT_FOUND, "DEVICE_NOT_FOUND", null);
        }
        return reply(REQUEST_SUCCESS, "DEVICE_FREE", null);
    }

    private String devicesForUser(Map<String, Object> args) {
        User u = user(Json.str(args, "login", ""));
        if (u == null) {
            return reply(USER_NOT_FOUND, "USER_NOT_FOUND", null);
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> d : u.devices.entrySet()) {
            list.add(Json.obj("deviceID", d.getKey(), "system", d.getValue()));
        }
        return reply(REQUEST_SUCCESS, "OK", Json.obj("devices", list));
    }

    // ---------------------------------------------------------------- inspection

    synchronized List<String> devices(String login) {
        User u = user(login);
        return u == null ? new ArrayList<>() : new ArrayList<>(u.devices.keySet());
    }

    synchronized Map<String, Object> state() {
        Map<String, Object> us = new LinkedHashMap<>();
        for (User u : users.values()) {
            List<Object> devs = new ArrayList<>();
            for (Map.Entry<String, String> d : u.devices.entrySet()) {
                devs.add(Json.obj("deviceID", d.getKey(), "system", d.getValue()));
            }
            us.put(u.login, Json.obj("devices", devs, "maxDevices", u.maxDevices, "maxSessions", u.maxSessions));
        }
        List<Object> ss = new ArrayList<>();
        for (Session s : sessions.values()) {
            ss.add(Json.obj("sessionID", s.id, "login", s.login, "deviceID", s.deviceID, "reading", s.reading,
                    "paused", s.paused, "ended", s.ended, "pendingAction", s.pendingAction));
        }
        return Json.obj("users", us, "sessions", ss);
    }
}
