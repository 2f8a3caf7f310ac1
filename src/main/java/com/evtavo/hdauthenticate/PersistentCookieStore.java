/*
 * Wraps an in-memory CookieStore taken from a new CookieManager and also keeps the cookie named
 * sessionid in private SharedPreferences as Gson JSON, so it survives restarts. The constructor
 * reloads that saved cookie into the memory store, and add persists each new session cookie.
 * removeAll wipes both the memory store and the saved value. Reads and single removals go only to
 * the memory store.
 */
package com.evtavo.hdauthenticate;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class PersistentCookieStore
implements CookieStore {
    /**
     * Preference file name, set to the fully qualified class name.
     */
    private static final String PREFS_NAME;
    private final Context context;
    private final CookieStore cookieStore;

    static {
        PREFS_NAME = PersistentCookieStore.class.getName();
    }

    public PersistentCookieStore(Context context) {
        // Keeps the application context rather than the one passed in, so the store does not hold
        // on to an activity.
        this.context = context.getApplicationContext();
        this.cookieStore = new CookieManager().getCookieStore();
        String storedCookieIfExists = this.loadSessionCookie();
        // An empty string is the default returned when nothing was saved.
        if (!storedCookieIfExists.equals("")) {
            this.cookieStore.add(null, new Gson().fromJson(storedCookieIfExists, HttpCookie.class));
        }
    }

    private String loadSessionCookie() {
        SharedPreferences prefs = this.getPrefs();
        return prefs.getString("session_cookie", "");
    }

    private SharedPreferences getPrefs() {
        return this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void saveSessionCookie(HttpCookie cookie) {
        String cookieJson = new Gson().toJson(cookie);
        SharedPreferences.Editor prefsEditor = this.getPrefs().edit();
        prefsEditor.putString("session_cookie", cookieJson);
        prefsEditor.apply();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        // Removing the stored equal cookie first lets the new session value replace the old one;
        // the removal uses a null URI, matching how every cookie is added here.
        if (cookie.getName().equals("sessionid")) {
            this.remove(null, cookie);
            this.saveSessionCookie(cookie);
        }
        // All cookies, session or not, are stored without a URI.
        this.cookieStore.add(null, cookie);
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return this.cookieStore.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return this.cookieStore.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return this.cookieStore.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        return this.cookieStore.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        this.cookieStore.removeAll();
        this.getPrefs().edit().remove("session_cookie").apply();
        return true;
    }
}
