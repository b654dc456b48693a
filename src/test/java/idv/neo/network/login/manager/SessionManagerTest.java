/*
 * Tests SessionManager's one-time creation through a factory and the order of its listener
 * dispatch, using an anonymous subclass whose operations do nothing except initialize, which logs
 * its context. Listeners append "name argument current-info" strings to one shared list, so each
 * assertion checks both call order and what getCurrentLoginInfo returned when each listener ran.
 */
package idv.neo.network.login.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SessionManagerTest {

    /**
     * Holds both contexts passed to initialize and listener records, so one list shows their
     * relative order.
     */
    private final List<Object> mEvents = new ArrayList<>();
    /**
     * Name of the listener that unregisters itself during a failure dispatch; null keeps every
     * listener registered.
     */
    private String mLeaving;

    private final SessionManager mSession = new SessionManager() {
        @Override public void initialize(Context context) { mEvents.add(context); }
        @Override public void perAuth(LoginCredential c, LoginListener l) { }
        @Override public void login(LoginCredential c, LoginListener l) { }
        @Override public void relogin(LoginCredential c, LoginListener l) { }
        @Override public void signup(LoginCredential c, LoginListener l) { }
        @Override public void changePassword(LoginCredential c, LoginListener l) { }
        @Override public void changeAccountInfo(LoginCredential c, LoginListener l) { }
        @Override public void logout(LoginListener l) { }
    };

    private final SessionManager.LoginInfo mAlice = new SessionManager.LoginInfo() {
        // Fixed toString lets records compare as plain strings.
        @Override public String toString() { return "alice"; }
    };

    /** Records "name argument current-info"; the one named mLeaving removes itself on failure. */
    private SessionManager.LoginListener listener(final String name) {
        return new SessionManager.LoginListener() {
            @Override public void onLoginFailed(int errorCode, String errorString) {
                record(name, errorCode + "/" + errorString);
                if (name.equals(mLeaving)) {
                    // Removal happens mid-dispatch, which the failure test uses to check that
                    // iteration still reaches every listener.
                    mSession.removeLoginListener(this);
                }
            }
            @Override public void onLoginSuccess(SessionManager.LoginInfo info) { record(name, info); }
            @Override public void onLogout(SessionManager.LoginInfo old) { record(name, old); }
        };
    }

    private void listen(String... names) {
        for (String name : names) {
            mSession.addLoginListener(listener(name));
        }
    }

    private void record(String name, Object argument) {
        // Current info is read at call time, so "a alice null" means the info was already cleared
        // before listener a ran.
        mEvents.add(name + " " + argument + " " + mSession.getCurrentLoginInfo());
    }

    @Test
    public void getInstanceCreatesAndInitializesOnce() {
        final List<Context> created = new ArrayList<>();
        // The factory logs every context it is asked to build with.
        SessionManager.setFactory(new SessionManager.Factory() {
            @Override public SessionManager newInstance(Context context) {
                created.add(context);
                return mSession;
            }
        });
        Context first = new ContextWrapper(null);
        assertSame(mSession, SessionManager.getInstance(first));
        // A different context must still return the same instance; created and mEvents then each
        // hold only the first context, so building and initialize ran once.
        assertSame(mSession, SessionManager.getInstance(new ContextWrapper(null)));
        assertEquals(Arrays.asList(first), created);
        assertEquals(Arrays.asList(first), mEvents);
    }

    @Test
    public void loginSuccessSetsInfoBeforeNewestListenerHears() {
        listen("a", "b");
        mSession.dispatchLoginSuccess(mAlice);
        // Listener "b", added last, hears first, and the third field "alice" shows the info was
        // set before any listener ran.
        assertEquals(Arrays.asList("b alice alice", "a alice alice"), mEvents);
    }

    @Test
    public void loginFailedSkipsNoneWhenOneRemovesItself() {
        listen("a", "b", "c");
        mLeaving = "b";
        mSession.dispatchLoginFailed(401, "denied");
        // Although b removes itself, c, b and a each hear once, so removal skips no one; no login
        // occurred, so info stays null.
        assertEquals(Arrays.asList("c 401/denied null", "b 401/denied null", "a 401/denied null"),
                mEvents);
    }

    @Test
    public void logoutClearsInfoBeforeListenersGetTheOldOne() {
        mSession.dispatchLoginSuccess(mAlice);
        listen("a");
        // Listener a joins after the success, so it records only the logout: the old info as
        // argument and null as current.
        mSession.dispatchLogout(mAlice);
        assertEquals(Arrays.asList("a alice null"), mEvents);
    }

    @Test
    public void listenerAddedTwiceHearsOnceAndNothingAfterRemoval() {
        SessionManager.LoginListener a = listener("a");
        mSession.addLoginListener(a);
        mSession.addLoginListener(a);
        // Removing a listener that was never added changes nothing.
        mSession.removeLoginListener(listener("never added"));
        mSession.dispatchLoginFailed(1, "x");
        mSession.removeLoginListener(a);
        mSession.dispatchLoginFailed(2, "y");
        // A single record shows the duplicate add gave no second call and removal silenced the
        // second failure.
        assertEquals(Arrays.asList("a 1/x null"), mEvents);
    }
}
