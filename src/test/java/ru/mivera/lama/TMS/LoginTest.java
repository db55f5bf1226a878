/*
 * Drives the login screen against the test server. type fills the login and password fields, and
 * clickLogin presses the login button, waits for the toast that this press causes and returns the
 * next started activity, which is null when the login is refused. A successful login stores the
 * user in the preferences and opens the main screen. Other tests cover refusals, offline mode, the
 * stored user's automatic login and the too-low-version start.
 */
package ru.mivera.lama.TMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.mivera.lama.TMS.Activities.AuthActivity;
import ru.mivera.lama.TMS.Activities.MainActivity;
import ru.mivera.lama.TMS.Batches.OnlineCheckService;

/** Start and log in. */
public class LoginTest extends AppTest {

    private AuthActivity start(Intent intent) {
        // setup runs the screen to resumed, and the idle lets work posted at startup run, such as
        // a stored user's automatic login.
        ActivityController<AuthActivity> controller = Robolectric.buildActivity(AuthActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private AuthActivity start() {
        return start(new Intent(context, AuthActivity.class));
    }

    private void type(AuthActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.etLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
    }

    private Intent clickLogin(AuthActivity activity) {
        // The toast count is taken before the click, so the wait ends only on a toast that this
        // click caused.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(R.id.btnAuthAction).performClick();
        await(() -> ShadowToast.shownToastCount() > shown);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void userLogsInByPhoneAndPasswordAgainstTheServer() {
        // The online check finds the stand-in on port 80.
        Robolectric.buildService(OnlineCheckService.class).create().startCommand(0, 1);
        await(() -> Global.getPrefOnlineStatus(context));

        AuthActivity auth = start();
        // The login is typed as "8900…" and stored as "+7900…", as the assertions below show.
        type(auth, "89001112233", "1111");
        Intent next = clickLogin(auth);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(str(R.string.welcomeUserName, "Иванов Иван"), toast());
        assertEquals("+79001112233", Global.getPreferenceAuthUserLogin(context));
        assertEquals("000000001", Global.getPreferenceAuthUserNum(context));
        assertEquals("1111", Global.getPreferenceAuthUserPassword(context));
        assertEquals(Global.UserRole.Driver, Global.getPreferenceAuthUserRole(context));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Иванов Иван", ((TextView) main.findViewById(R.id.tvAuthUser)).getText().toString());
    }

    @Test
    public void storedUserLogsInByItself() {
        online();
        loggedInDriver();
        AuthActivity auth = start();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        // The stored user's login is checked with the server in exactly one request.
        assertEquals(1, server.requests);
    }

    @Test
    public void emptyLoginOrPasswordSendsNothing() {
        online();
        AuthActivity auth = start();
        // "+7" alone is rejected as badly formatted before any request is sent.
        type(auth, "+7", "1111");
        assertNull(clickLogin(auth));
        assertEquals(context.getString(R.string.loginBadFormat), toast());

        type(auth, "89001112233", "");
        assertNull(clickLogin(auth));
        assertEquals(context.getString(R.string.passwordEmpty), toast());
        // Neither refusal reached the server.
        assertEquals(0, server.requests);
    }

    @Test
    public void serverRefusalsAreShown() {
        online();
        AuthActivity auth = start();
        type(auth, "89001112233", "wrong");
        assertNull(clickLogin(auth));
        assertEquals("Неверный логин или пароль", toast());

        // This user's role is one the app does not know, and the message names it: Courier.
        type(auth, "89007778899", "3333");
        assertNull(clickLogin(auth));
        assertEquals(str(R.string.userRoleNotFind, "Courier"), toast());

        // With the minimal version above the app's, even correct credentials are refused and no
        // user number is stored.
        server.minimalVersion = "1.2.0";
        type(auth, "89001112233", "1111");
        assertNull(clickLogin(auth));
        assertEquals(str(R.string.versionTooLowNeedUpdate, "1.2.0"), toast());
        assertEquals("", Global.getPreferenceAuthUserNum(context));
    }

    @Test
    public void enterInPasswordFieldLogsIn() {
        online();
        AuthActivity auth = start();
        type(auth, "89001112233", "1111");
        // Robolectric keeps the focused view of an activity itself.
        shadowOf(auth).setCurrentFocus(auth.findViewById(R.id.etPassword));
        // Enter is dispatched with the password field focused, which starts the same login as the
        // button.
        auth.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineModeRefusesManualLoginButLetsStoredUserIn() {
        // Offline mode is set before the screen starts.
        Global.setPrefOfflineMode(context, true);
        AuthActivity auth = start();
        type(auth, "89001112233", "1111");
        assertNull(clickLogin(auth));
        assertEquals(context.getString(R.string.offlineModeLimits), toast());

        loggedInDriver();
        // The stored user reaches the main screen without a single server request.
        Intent next = shadowOf(start()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, server.requests);
    }

    @Test
    public void versionTooLowIntentShowsTheMinimumVersion() {
        // The screen is started the way TaskUpdateService starts it after a version check fails.
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(Global.VERSION_TOO_LOW, true);
        intent.putExtra(Global.MIN_APP_VERSION, "2.0.0");
        start(intent);
        assertEquals(str(R.string.versionTooLowNeedUpdate, "2.0.0"), toast());
    }
}
