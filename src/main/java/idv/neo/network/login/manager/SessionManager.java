/*
 * Holds one process-wide login session whose concrete subclass comes from a registered Factory.
 * getInstance builds that instance on first use and calls initialize once, so setFactory must run
 * before the first getInstance. Subclasses carry out the credential operations and report results
 * through the protected dispatch methods, which update the cached login info and notify listeners,
 * newest-registered first.
 */
package idv.neo.network.login.manager;

import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

public abstract class SessionManager {

    private static final String TAG = "SessionManager";

    private static SessionManager sInstance = null;
    private static Factory sFactory = null;

    /**
     * Later calls return the cached instance and ignore their context; with no factory set, the
     * first call throws NullPointerException.
     */
    public static SessionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = sFactory.newInstance(context);
            sInstance.initialize(context);
        }
        return sInstance;
    }

    /**
     * Has no effect on an instance that getInstance already built.
     */
    public static void setFactory(Factory factory) {
        sFactory = factory;
    }

    abstract public void initialize(Context context);

    abstract public void perAuth(
            @NonNull LoginCredential credential, @Nullable LoginListener listener);

    abstract public void login(
            @NonNull LoginCredential credential, @Nullable LoginListener listener);

    abstract public void relogin(
            @NonNull LoginCredential credential, @Nullable LoginListener listener);

    abstract public void signup(
            @NonNull LoginCredential credential, @Nullable LoginListener listener);

    abstract public void changePassword(
            @NonNull LoginCredential credential, @Nullable LoginListener listener);

    public abstract void changeAccountInfo(
            @NonNull LoginCredential credential, @Nullable LoginListener listener);

    abstract public void logout(@Nullable LoginListener listener);

    /**
     * Set by dispatchLoginSuccess and cleared by dispatchLogout; null while nobody is logged in.
     */
    protected LoginInfo mLoginInfo = null;

    public LoginInfo getCurrentLoginInfo() {
        return mLoginInfo;
    }

    public interface Factory {
        SessionManager newInstance(Context context);
    }

    public interface LoginInfo {
    }

    public interface LoginCredential {
    }

    public interface LoginListener {
        void onLoginFailed(int errorCode, String errorString);

        void onLoginSuccess(LoginInfo info);

        void onLogout(LoginInfo oldLoginInfo);
    }

    private ArrayList<LoginListener> mLoginListeners = new ArrayList<>();

    @MainThread
    protected void dispatchLoginFailed(int errorCode, String errorString) {
        // Walking backwards means a listener that removes itself during its callback only shifts
        // entries already visited, so none is skipped.
        for (int i = mLoginListeners.size() - 1; i >= 0; i--) {
            mLoginListeners.get(i).onLoginFailed(errorCode, errorString);
        }
    }

    @MainThread
    protected void dispatchLoginSuccess(LoginInfo info) {
        // Stored before notifying, so listeners calling getCurrentLoginInfo see the new info.
        mLoginInfo = info;
        for (int i = mLoginListeners.size() - 1; i >= 0; i--) {
            mLoginListeners.get(i).onLoginSuccess(info);
        }
    }

    @MainThread
    protected void dispatchLogout(LoginInfo oldLoginInfo) {
        // Cleared before notifying, so listeners read the previous session only from the argument.
        mLoginInfo = null;
        for (int i = mLoginListeners.size() - 1; i >= 0; i--) {
            mLoginListeners.get(i).onLogout(oldLoginInfo);
        }
    }

    public void addLoginListener(LoginListener listener) {
        // Duplicates are detected with equals and skipped.
        if (!mLoginListeners.contains(listener)) {
            mLoginListeners.add(listener);
        }
    }

    /**
     * Repeats until remove returns false, dropping every equal entry.
     */
    public void removeLoginListener(LoginListener listener) {
        while(mLoginListeners.remove(listener));
    }
}
