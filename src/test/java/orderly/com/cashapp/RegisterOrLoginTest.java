package orderly.com.cashapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterOrLoginTest {
    static RegisterOrLogin open(String code) {
        return Robolectric.buildActivity(RegisterOrLogin.class,
                new Intent().putExtra("code", code)).setup().get();
    }

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    @Test
    public void logCodeShowsLogInFields() {
        RegisterOrLogin a = open("log");
        assertEquals(View.VISIBLE, a.findViewById(R.id.editUserName).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.editUserPassword).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.Register).getVisibility());
    }

    @Test
    public void otherCodeShowsRegister() {
        RegisterOrLogin a = open("reg");
        assertEquals(View.VISIBLE, a.findViewById(R.id.Register).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.editUserName).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.editUserPassword).getVisibility());
    }

    @Test
    public void buttonsToggleLogInFields() {
        RegisterOrLogin a = open("reg");
        a.findViewById(R.id.login).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.editUserName).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.editUserPassword).getVisibility());
        a.findViewById(R.id.Register).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.editUserName).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.editUserPassword).getVisibility());
    }

    @Test
    public void chosenAccountFillsEmail() {
        RegisterOrLogin a = open("reg");
        a.findViewById(R.id.Register).performClick();
        EditText email = ShadowDialog.getLatestDialog().findViewById(R.id.UserEmail);
        email.requestFocus();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        assertEquals("ann@example.com", email.getText().toString());
    }
}
