/*
 * Exercises the account flows end to end against the stub server. Tests either start a
 * GoogleAccountApp, whose device already holds a Google account so the app registers silently at
 * launch, or they put accounts straight into the server's list and sign in or register through the
 * backup screen's dialogs. Each step clicks real views, then waitUntil idles the main looper until
 * the server round trip shows up in AuthentificateService's user or in a label. That result is
 * then compared with the server's record. Logins and file names are made unique with nanoTime and
 * a static counter, because the stub server keeps its accounts from one test to the next.
 */
package ru.solmenia.fitness.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;

import ru.solmenia.fitness.AppTestBase;
import ru.solmenia.fitness.R;
import ru.solmenia.fitness.Solmenia;
import ru.solmenia.fitness.view.BackupActivity;
import ru.solmenia.fitness.view.MainActivity;
import ru.solmenia.passport.service.AuthentificateService;
import ru.solmenia.passport.view.AccountActivity;
import ru.solmenia.passport.view.AccountAvatarFragment;
import ru.solmenia.passport.view.AccountDataFragment;
import ru.solmenia.passport.view.EnterPasswordFragment;
import stubs.server.AuthApi;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the app's start: silent registration with the device's Google account,
 * log in and register from the backup screen, the account screen (password, avatar), and a token
 * the server rejects.
 */
public class AccountJobsTest extends AppTestBase {

    /**
     * Static, so it is never reset between tests. Each use increments it first, giving distinct
     * logins, names and picked file names.
     */
    private static int serial;

    /** The app on a device that has a Google account before the app starts. */
    public static class GoogleAccountApp extends Solmenia {
        @Override
        public void onCreate() {
            // nanoTime keeps the email new for each app creation, since the shared stub server
            // still holds the accounts of earlier tests.
            String email = "user" + System.nanoTime() + "@gmail.example";
            // Added before super.onCreate so the app already finds the Google account during its
            // own start.
            shadowOf(AccountManager.get(this)).addAccount(new Account(email, "com.google"));
            super.onCreate();
        }
    }

    @Test
    @Config(application = GoogleAccountApp.class)
    public void firstStartRegistersWithGoogleAccountAndShowsItInDrawer() {
        // Waits for the silent registration the Google account triggers at launch.
        AuthentificateService auth = registered();
        // Index 0 is the account GoogleAccountApp added at start.
        String email = AccountManager.get(context()).getAccountsByType("com.google")[0].name;
        StubServer.Account onServer = StubServer.byLogin(email);
        assertNotNull(onServer);
        // The app must keep exactly the password and token the server holds for that login.
        assertEquals(onServer.password, auth.getUser().getPassword());
        assertEquals(onServer.token, auth.getUser().getToken());

        MainActivity main = startApp();
        // The drawer header shows the registered Google email as the account name and the zero
        // balance text for a new account.
        assertEquals(email, text(main, R.id.accountName));
        assertEquals("0 руб.", text(main, R.id.balance));
    }

    @Test
    public void logInFromBackupScreen() {
        // The password contains a slash and a question mark, to check that such characters reach
        // the server as typed.
        StubServer.Account onServer = serverAccount("sec/re?t1");
        BackupActivity backup = backupScreen();
        ((ViewGroup) backup.findViewById(R.id.registrationBtnBlock)).getChildAt(0).performClick();
        View dialog = dialogView(backup, "Login dialog");

        // Unknown login, then a wrong password: each error under its field, nobody signed in.
        type(dialog, R.id.login, "nobody" + onServer.login);
        type(dialog, R.id.password, "secret1");
        // Besides waiting for the message, submit asserts that no user is signed in after each
        // refused attempt.
        submit(dialog, R.id.loginBtn, R.id.login_error, "No user with this login");
        type(dialog, R.id.login, onServer.login);
        type(dialog, R.id.password, "secret2");
        submit(dialog, R.id.loginBtn, R.id.password_error, "Wrong password");

        // Slashes and question marks in the password reach the server as typed.
        type(dialog, R.id.password, "sec/re?t1");
        dialog.findViewById(R.id.loginBtn).performClick();
        final AuthentificateService auth = AuthentificateService.getInstance(context());
        // Success needs both the user in the service and the backup screen's account name label
        // showing the server account's name. Both are polled for up to 10 seconds.
        waitUntil(() -> auth.getUser() != null && text(backup, R.id.account_name).equals(onServer.name), 10000);
        assertEquals(onServer.token, auth.getUser().getToken());
    }

    @Test
    public void registerFromBackupScreen() {
        StubServer.Account taken = serverAccount("secret1");
        BackupActivity backup = backupScreen();
        // The same registration dialog that BackupTest's register fills in, found by its tag.
        backup.findViewById(R.id.registrationBtn).performClick();
        View dialog = dialogView(backup, "Registration account fragment");

        type(dialog, R.id.login, taken.login);
        type(dialog, R.id.password, "mypass1");
        type(dialog, R.id.password_repeat, "mypass1");
        type(dialog, R.id.name, "Newcomer");
        // The login already in the server's list is refused, and the message appears under the
        // login field.
        submit(dialog, R.id.registerBtn, R.id.login_error, "This login is already taken");

        // Only the login changes. The password, repeat and name typed before are still in their
        // fields for the second click.
        String login = "new" + taken.login;
        type(dialog, R.id.login, login);
        dialog.findViewById(R.id.registerBtn).performClick();
        final AuthentificateService auth = AuthentificateService.getInstance(context());
        waitUntil(() -> auth.getUser() != null && text(backup, R.id.account_name).equals("Newcomer"), 10000);
        // The new server record holds the typed password, and the app's token is the one the
        // server issued for that login.
        assertEquals("mypass1", StubServer.byLogin(login).password);
        assertEquals(StubServer.byLogin(login).token, auth.getUser().getToken());
    }

    /** Under the start's NATIVE graphics the chosen image is read from its file and uploaded. */
    @Test
    @Config(application = GoogleAccountApp.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accountScreenChangesPasswordAndAvatarShownInDrawer() throws Exception {
        final AuthentificateService auth = registered();
        // The server record for the silently registered email; its fields are read live in the
        // later waits.
        final StubServer.Account onServer = StubServer.byLogin(auth.getUser().getEmail());
        MainActivity main = startApp();
        AccountActivity account = accountScreen(main);

        // Passwords that differ are refused on the screen; equal ones change it on the server.
        View data = fragment(account, AccountDataFragment.class).getView();
        type(data, R.id.password, "newpass1");
        type(data, R.id.password_repeat, "newpass2");
        data.findViewById(R.id.updateAccountOnServerBtn).performClick();
        // The mismatch is refused on the screen without a server round trip. The error is read
        // right after the click, with no wait.
        assertEquals("The passwords do not match", text(data, R.id.password_repeat_error));
        type(data, R.id.password_repeat, "newpass1");
        data.findViewById(R.id.updateAccountOnServerBtn).performClick();
        // Both sides must change: the server record and the signed-in user's stored password.
        waitUntil(() -> "newpass1".equals(onServer.password) && "newpass1".equals(auth.getUser().getPassword()), 10000);

        pickAvatar(account);
        // The server's avatar value must equal the user's avatar, which shows the app stored the
        // server's reply after the upload.
        waitUntil(() -> onServer.avatar != null && onServer.avatar.equals(auth.getUser().getAvatar()), 10000);

        // Back on the main screen the drawer header loads the new avatar from the server.
        final ImageView avatar = (ImageView) main.findViewById(R.id.avatar);
        account.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Finishing the account screen and then pausing and resuming main stands in for returning
        // to it. The test relies on the resume to load the header avatar, seen when the ImageView
        // gets a drawable.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitUntil(() -> avatar.getDrawable() != null, 10000);
    }

    @Test
    @Config(application = GoogleAccountApp.class)
    public void rejectedTokenLogsInAgainAndChangedPasswordAsksForIt() throws Exception {
        final AuthentificateService auth = registered();
        final StubServer.Account onServer = StubServer.byLogin(auth.getUser().getEmail());
        AccountActivity account = accountScreen(startApp());

        // The server no longer takes the token (403 + 204): the app logs in with the stored
        // password, keeps the new token and uploads again.
        AuthApi.renewToken(onServer);
        pickAvatar(account);
        waitUntil(() -> onServer.avatar != null && onServer.avatar.equals(auth.getUser().getAvatar()), 10000);
        // After the re-login, the user holds the renewed token that the server now expects.
        assertEquals(onServer.token, auth.getUser().getToken());

        // The password was changed elsewhere: the login fails and the app asks for the password.
        onServer.password = "elsewhere1";
        // The token is renewed again, so the first request is rejected, and the re-login with the
        // stored, now stale, password fails.
        AuthApi.renewToken(onServer);
        pickAvatar(account);
        // The app asks through the EnterPasswordFragment dialog. Entering the new password and OK
        // must update both the stored password and the token.
        View dialog = dialogView(account, EnterPasswordFragment.TAG);
        type(dialog, R.id.password, "elsewhere1");
        dialog.findViewById(R.id.okBtn).performClick();
        waitUntil(() -> "elsewhere1".equals(auth.getUser().getPassword()), 10000);
        assertEquals(onServer.token, auth.getUser().getToken());
    }

    /** Waits for the silent registration and the device registration the app starts with. */
    private AuthentificateService registered() {
        final AuthentificateService auth = AuthentificateService.getInstance(context());
        // Both the user and the device record must be present, because the device registration is
        // the second job the app starts with.
        waitUntil(() -> auth.getUser() != null && auth.getDevice() != null, 10000);
        return auth;
    }

    private StubServer.Account serverAccount(String password) {
        StubServer.Account a = new StubServer.Account();
        a.login = "known" + System.nanoTime() + "-" + (++serial) + "@example.org";
        a.name = "Known " + serial;
        a.password = password;
        a.token = "token-" + a.login;
        // Adds under StubServer's class lock, so the add is serialized with any other code that
        // locks that class.
        synchronized (StubServer.class) {
            StubServer.ACCOUNTS.add(a);
        }
        return a;
    }

    /** Signed out, the drawer header's name opens the backup screen. */
    private BackupActivity backupScreen() {
        MainActivity main = startApp();
        main.findViewById(R.id.accountName).performClick();
        return started(main, BackupActivity.class);
    }

    /** Signed in, the drawer header's name opens the account screen. */
    private AccountActivity accountScreen(MainActivity main) {
        main.findViewById(R.id.accountName).performClick();
        return started(main, AccountActivity.class);
    }

    private <T extends Activity> T started(Activity from, Class<T> cls) {
        // Takes the next intent the activity started, checks that it targets cls, and builds and
        // sets up that activity with it. With no started intent, this fails with a
        // NullPointerException rather than an assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        // Returns the first attached fragment of that class. Fragments of other classes are
        // skipped, and if none matches the test fails.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private View dialogView(final FragmentActivity activity, final String tag) {
        // The fragment is added by a transaction and its view is made later, so both must exist
        // before returning. The lookup is repeated once the wait ends.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null, 10000);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Picks a JPEG from the gallery through the avatar tab's menu. */
    private void pickAvatar(AccountActivity account) throws Exception {
        // Each call writes a new 40 by 30 blue JPEG to the cache directory, named with the shared
        // counter, for example picked7.jpg.
        File jpeg = new File(context().getCacheDir(), "picked" + (++serial) + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(jpeg);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        fragment(account, AccountAvatarFragment.class).getView().findViewById(R.id.changeAvatarBtn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup menu's listener with the gallery item, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.gallery_menu_item));
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery item must start an ACTION_PICK for result. Answering it with RESULT_OK and
        // the file's URI hands the app the JPEG as the picked image.
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** Clicks the button and waits until the server's answer shows the error under the field. */
    private void submit(final View root, int button, final int errorLabel, final String error) {
        root.findViewById(button).performClick();
        // Waits until the error label is visible and holds exactly the expected message, which
        // arrives only after the server answers.
        waitUntil(() -> root.findViewById(errorLabel).getVisibility() == View.VISIBLE
                && error.equals(text(root, errorLabel)), 10000);
        assertEquals(null, AuthentificateService.getInstance(context()).getUser());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
