/*
 * Robolectric tests that drive RegisterOrLogin through its layout and registration dialog,
 * checking field visibility, the account chooser and the outcomes of logging in and registering.
 * Log-in and registration run against a live Parse server on localhost:1337, which the helpers
 * also query and modify over its REST API with the master key. waitFor keeps pumping the paused
 * main looper while polling, so Parse callbacks reach the UI. Tests share the server's single
 * GlobalPromo row and the static User fields, and Parse is reset after each test.
 */
package orderly.com.cashapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RegisterOrLoginTest {
    /**
     * setup() takes the activity through create, start and resume, so its views are laid out
     * before a test touches them.
     */
    static RegisterOrLogin open(String code) {
        return Robolectric.buildActivity(RegisterOrLogin.class,
                new Intent().putExtra("code", code)).setup().get();
    }

    /**
     * Clears Parse's static state after every test, since each test starts a new application.
     */
    @After
    public void resetParse() {
        ParseReset.reset();
    }

    /**
     * Both log-in fields are expected to share one visibility in every state.
     */
    static void assertLogInFields(RegisterOrLogin a, int visibility) {
        assertEquals(visibility, a.findViewById(R.id.editUserName).getVisibility());
        assertEquals(visibility, a.findViewById(R.id.editUserPassword).getVisibility());
    }

    @Test
    public void logCodeShowsLogInFields() {
        RegisterOrLogin a = open("log");
        assertLogInFields(a, View.VISIBLE);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.Register).getVisibility());
    }

    @Test
    public void otherCodeShowsRegister() {
        RegisterOrLogin a = open("reg");
        assertLogInFields(a, View.INVISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.Register).getVisibility());
    }

    /**
     * Clicking login reveals the fields and clicking Register hides them again.
     */
    @Test
    public void buttonsToggleLogInFields() {
        RegisterOrLogin a = open("reg");
        a.findViewById(R.id.login).performClick();
        assertLogInFields(a, View.VISIBLE);
        a.findViewById(R.id.Register).performClick();
        assertLogInFields(a, View.INVISIBLE);
    }

    @Test
    public void chosenAccountFillsEmail() {
        RegisterOrLogin a = open("reg");
        a.findViewById(R.id.Register).performClick();
        EditText email = ShadowDialog.getLatestDialog().findViewById(R.id.UserEmail);
        // Focusing the email field should launch the account chooser with request code 1. The
        // result fed back to the activity must then appear in the field.
        email.requestFocus();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        assertEquals("ann@example.com", email.getText().toString());
    }

    /**
     * With a body, setDoOutput makes HttpURLConnection send a POST; without one it sends a GET.
     * The "\\A" delimiter reads the whole response as one token. An error status makes
     * getInputStream throw, which fails the calling test.
     */
    static JSONObject server(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "cashapp");
        c.setRequestProperty("X-Parse-Master-Key", "cashapp-master");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /**
     * The JSON where clause is URL-encoded; only the "results" array of the reply is returned.
     */
    static JSONArray find(String className, String where) throws Exception {
        return server("classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null)
                .getJSONArray("results");
    }

    static JSONObject promoRow() throws Exception {
        // An empty where clause matches every row. This takes the first one and throws if the
        // class has none.
        return find("GlobalPromo", "{}").getJSONObject(0);
    }

    static int lastPromo() throws Exception {
        return promoRow().getInt("Last");
    }

    static void updatePromo(String fields) throws Exception {
        // Sends a POST whose body carries "_method":"PUT", so the server applies the given fields
        // as an update to the promo row.
        server("classes/GlobalPromo/" + promoRow().getString("objectId"), "{\"_method\":\"PUT\"," + fields + "}");
    }

    static JSONObject userRow(String name) throws Exception {
        // The name goes into the JSON unescaped; uniqueName output is only a letter and hex
        // digits.
        return find("_User", "{\"username\":\"" + name + "\"}").getJSONObject(0);
    }

    static String uniqueName() {
        // "u" plus the first 8 hex digits of a random UUID, e.g. nine characters in all, so
        // repeated runs do not collide on the server.
        return "u" + UUID.randomUUID().toString().substring(0, 8);
    }

    static String newUser() throws Exception {
        String name = uniqueName();
        // Creates the account directly on the server with the fixed password "secret" that the
        // log-in tests use.
        server("users", "{\"username\":\"" + name + "\",\"password\":\"secret\"}");
        return name;
    }

    /**
     * Each pass first checks the condition, then runs pending main-looper tasks, then sleeps 50
     * ms. The loop ends when the condition holds or the time runs out. With a condition that is
     * always false, it simply pumps the looper for the whole period.
     */
    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean()
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(getMainLooper()).idle();
        }
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Opens in log mode, so the name and password fields are visible before typing.
     */
    static RegisterOrLogin logIn(String name, String password) {
        RegisterOrLogin a = open("log");
        View root = a.getWindow().getDecorView();
        type(root, R.id.editUserName, name);
        type(root, R.id.editUserPassword, password);
        a.findViewById(R.id.login).performClick();
        return a;
    }

    static String alertMessage() {
        // Throws if no alert dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void logInWithRightPasswordFinishes() throws Exception {
        String name = newUser();
        RegisterOrLogin a = logIn(name, "secret");
        waitFor(a::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A successful log-in records the credentials in User's static fields.
        assertEquals(name, User.userName);
        assertEquals("secret", User.userPassword);
    }

    @Test
    public void logInWithWrongPasswordToastsServerMessage() throws Exception {
        RegisterOrLogin a = logIn(newUser(), "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null, 20000);
        // The server's error text is shown as a toast, and the activity stays open.
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void logInWithEmptyFieldAsksForAllFields() throws Exception {
        RegisterOrLogin a = logIn("ann", "");
        assertEquals(a.getString(R.string.all_fields), alertMessage());
        // Pumping for a second and then finding no toast shows that no server request followed the
        // alert.
        waitFor(() -> false, 1000);
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Register opens the dialog. The four fields are filled and FinnishRegister submits them.
     */
    static Dialog register(RegisterOrLogin a, String promo, String name, String email) {
        a.findViewById(R.id.Register).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d.getWindow().getDecorView();
        type(root, R.id.UserPPromo, promo);
        type(root, R.id.UserName, name);
        type(root, R.id.UserEmail, email);
        type(root, R.id.UserPassword, "secret");
        d.findViewById(R.id.FinnishRegister).performClick();
        return d;
    }

    @Test
    public void registerCreatesUserAndRows() throws Exception {
        // Records the promo counter before registering. With Last at 41, the new user should get
        // PromoCode 42 and the counter should end at 42.
        int before = lastPromo();
        String name = uniqueName(), email = name + "@example.com";
        RegisterOrLogin a = open("reg");
        Dialog d = register(a, "", name, email);
        waitFor(a::isFinishing, 30000);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertFalse(d.isShowing());
        JSONObject user = userRow(name);
        // JSONObject.getString returns "null" for a JSON null as well as for that string.
        assertEquals("null", user.getString("Promoter"));
        assertEquals(before + 1, user.getInt("PromoCode"));
        assertEquals(before + 1, lastPromo());
        // The Points and SuperSonic rows are looked up by the email stored in their UserName
        // column.
        String byEmail = "{\"UserName\":\"" + email + "\"}";
        JSONObject points = find("Points", byEmail).getJSONObject(0);
        for (String key : new String[] {"PointsSum", "SuperSonic", "Other", "PromoPoints", "SonicMovie", "AdColony"}) {
            assertEquals(0, points.getInt(key));
        }
        JSONObject superSonic = find("SuperSonic", byEmail).getJSONObject(0);
        assertEquals(0, superSonic.getInt("LastSum"));
        assertEquals(0, superSonic.getInt("NewSum"));
    }

    @Test
    public void registerCountsOnFromAnotherUsersRegistrationMeanwhile() throws Exception {
        int before = lastPromo();
        // Resetting to -1 ensures that the wait below sees only this registration's read of the
        // counter.
        User.promoCode = -1;
        String name = uniqueName();
        RegisterOrLogin a = open("reg");
        register(a, "", name, name + "@example.com");
        waitFor(() -> User.promoCode == before + 1, 20000);
        // Once the app has read the counter, the test increments it on the server as if another
        // user registered. For example, with before 10 the app reads 11 and the server moves to
        // 11, so the app must settle on 12 for both the counter and the user.
        updatePromo("\"Last\":{\"__op\":\"Increment\",\"amount\":1}");
        waitFor(a::isFinishing, 30000);
        assertEquals(before + 2, lastPromo());
        assertEquals(before + 2, userRow(name).getInt("PromoCode"));
    }

    @Test
    public void registerToastsWhenPromoCounterIsNotSaved() throws Exception {
        String name = uniqueName();
        // A read-only public ACL makes the app's counter save fail; the master key still lets the
        // test change and restore it.
        updatePromo("\"ACL\":{\"*\":{\"read\":true}}");
        try {
            RegisterOrLogin a = open("reg");
            register(a, "", name, name + "@example.com");
            waitFor(() -> ShadowToast.getLatestToast() != null, 30000);
            assertEquals("Object not found.", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
        } finally {
            updatePromo("\"ACL\":{\"*\":{\"read\":true,\"write\":true}}");
        }
    }

    @Test
    public void registerTakenNameShowsServerMessage() throws Exception {
        RegisterOrLogin a = open("reg");
        // The name already exists on the server, so sign-up should fail with the server's message
        // shown in an alert.
        register(a, "7", newUser(), "taken@example.com");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        assertEquals("Account already exists for this username.", alertMessage());
    }

    @Test
    public void registerWithEmptyFieldAsksForAllFields() {
        RegisterOrLogin a = open("reg");
        // An empty name should stop registration with the all-fields alert before any server call.
        register(a, "", "", "ann@example.com");
        assertEquals(a.getString(R.string.all_fields), alertMessage());
    }
}
