// Stand-in for Firebase Authentication (firebase-auth is not served; sign-in services are not rebuilt):
// accounts are kept in this process, e-mail/password and credential sign-in check against them, and
// results arrive as play-services Tasks on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainLooperTasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return run(() -> {
            String key = email == null ? "" : email.trim().toLowerCase();
            if (!key.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw error("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
            if (password == null || password.length() < 6) throw error("ERROR_WEAK_PASSWORD", "The given password is invalid.");
            if (accounts.containsKey(key)) throw error("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.");
            FirebaseUser user = new FirebaseUser(newUid(), key, "password");
            accounts.put(key, user);
            passwords.put(key, password);
            return signedIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return run(() -> {
            // This stub does not reject a malformed address with ERROR_INVALID_EMAIL as the
            // service does; such an address just finds no account.
            String key = email == null ? "" : email.trim().toLowerCase();
            FirebaseUser user = accounts.get(key);
            if (user == null || !"password".equals(user.provider)) throw error("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
            if (!passwords.get(key).equals(password)) throw error("ERROR_WRONG_PASSWORD", "The password is invalid.");
            return signedIn(user);
        });
    }

    /** Signs in the account that the credential names, creating it on its first use as the real service does. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return run(() -> {
            if (credential == null || credential.idToken == null || credential.idToken.isEmpty()) {
                throw error("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed or has expired.");
            }
            // This stub never verifies the token with Google and keys the account on the raw token
            // string, so each distinct token, even for the same Google user, makes a separate
            // account with no e-mail.
            String key = credential.getProvider() + ":" + credential.idToken;
            FirebaseUser user = accounts.get(key);
            if (user == null) {
                user = new FirebaseUser(newUid(), null, credential.getProvider());
                accounts.put(key, user);
            }
            return signedIn(user);
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return run(() -> {
            // This stub sends no e-mail; the task fails only when no account with that address
            // exists in this process.
            if (email == null || !accounts.containsKey(email.trim().toLowerCase())) {
                throw error("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.");
            }
            return null;
        });
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private AuthResult signedIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return () -> user;
    }

    private void notifyListeners() {
        for (AuthStateListener l : new ArrayList<>(listeners)) main.post(() -> l.onAuthStateChanged(this));
    }

    private String newUid() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 28; i++) sb.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        return sb.toString();
    }

    private static FirebaseAuthException error(String code, String message) {
        return new FirebaseAuthException(code, message);
    }

    /** Runs the step on the main looper, as the service answers later, and completes the task with its outcome. */
    static <T> Task<T> run(Callable<T> step) {
        return MainLooperTasks.later(step);
    }
}
