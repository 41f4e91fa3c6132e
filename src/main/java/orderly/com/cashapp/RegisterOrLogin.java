/*
 * Shows either a login form or a registration dialog, depending on the "code" extra of the
 * launching intent, and works against a Parse backend. Login checks both fields and logs in in the
 * background. On success it copies the credentials into the static User fields and finishes with
 * RESULT_OK. Registration reads the dialog fields and signs up a ParseUser. It then chains
 * background steps: create a Points row and a SuperSonic row, increment the shared GlobalPromo
 * "Last" counter, log in and store that counter as the user's PromoCode. Each step starts only in
 * the callback of the step before it, so the activity finishes with RESULT_OK only after the last
 * save succeeds. Any failure shows a toast or alert and keeps the screen open.
 */
package orderly.com.cashapp;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.List;

/**
 * The activity is its own click listener for the Login and Register buttons; whether a press acts
 * or only switches mode depends on visiable.
 */
public class RegisterOrLogin extends Activity implements View.OnClickListener{
    Button log,reg;
    Intent intent;
    EditText LogPass,LogEmail;
    EditText UserPromo,UserEmail,UserName,UserPassword;
    /**
     * Holds the ParseUser being signed up; a new instance is created on every registration
     * attempt.
     */
    ParseUser user;
    /**
     * Field texts are copied into fields rather than locals so the background callbacks can still
     * read them after onClick has returned.
     */
    String loginName,pass,promo,useremail,userName,userpassword;
    /**
     * True while the login email and password fields are shown; both button handlers read it to
     * choose between acting and switching mode.
     */
    boolean visiable;
     @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_or_login);
        log = findViewById(R.id.login);
        log.setOnClickListener(this);
        reg = findViewById(R.id.Register);
        reg.setOnClickListener(this);
        LogEmail = findViewById(R.id.editUserName);
        LogPass = findViewById(R.id.editUserPassword);
        visiable = false;
        intent = getIntent();
        // The launching intent must carry a "code" extra, because equals is called on its value.
        // "log" opens in login mode with the Register button hidden; any other value opens in
        // register mode with the login fields hidden.
        if(intent.getStringExtra("code").equals("log")) {
            reg.setVisibility(View.INVISIBLE);
            LogPass.setVisibility(View.VISIBLE);
            LogEmail.setVisibility(View.VISIBLE);
            visiable = true;
        } else {

            reg.setVisibility(View.VISIBLE);
            LogPass.setVisibility(View.INVISIBLE);
            LogEmail.setVisibility(View.INVISIBLE);
            visiable = false;
        }

    }

    @Override
    public void onClick(View v) {

        // Dispatches on the id of the pressed view; ids other than the two buttons fall through
        // and do nothing.
        switch (v.getId()){
            case R.id.Register:
                // If the login fields are showing, the first Register press only hides them and
                // leaves login mode; the next press opens the registration dialog.
                if (visiable){
                    LogEmail.setVisibility(View.INVISIBLE);
                    LogPass.setVisibility(View.INVISIBLE);
                    visiable = false;
                } else {
                    // A fresh dialog is built on every open, and its views are stored in the
                    // activity fields, so the handlers always read the dialog opened most
                    // recently.
                    final Dialog regDialog = new Dialog(RegisterOrLogin.this);
                    regDialog.setTitle(getResources().getString(R.string.reg));
                    regDialog.setContentView(R.layout.dialog_register);
                    UserPromo = regDialog.findViewById(R.id.UserPPromo);
                    UserName = regDialog.findViewById(R.id.UserName);
                    UserEmail = regDialog.findViewById(R.id.UserEmail);
                    // When the email field gains focus, the account chooser is started; its answer
                    // comes back through onActivityResult under REQUEST_CODE_EMAIL. If no activity
                    // can handle the intent, the exception is ignored and the user types the
                    // address instead.
                    UserEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus){
                                try {
                                    // Only accounts of type "com.google" are offered; the other
                                    // selection and add-account arguments are left null or false.
                                    Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                                            new String[] { "com.google" }, false, null, null, null, null);
                                    startActivityForResult(intent, REQUEST_CODE_EMAIL);
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                        }
                    });
                    UserPassword = regDialog.findViewById(R.id.UserPassword);
                    Button goReg = regDialog.findViewById(R.id.FinnishRegister);
                    goReg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            promo = UserPromo.getText().toString();
                            userName = UserName.getText().toString();
                            useremail = UserEmail.getText().toString();
                            userpassword = UserPassword.getText().toString();
                            // Name, email and password are required and the promo field is
                            // optional; if any required field is empty, no request is sent and the
                            // alert below is shown.
                            if (!userName.equals("") && !useremail.equals("") && !userpassword.equals("")) {
                                // Reads every GlobalPromo row and sets User.promoCode to that
                                // row's Last plus one, so with several rows the last one read
                                // wins; for example, Last = 41 gives 42. This query runs alongside
                                // the sign-up, and User.promoCode is set again from the saved
                                // counter further down.
                                ParseQuery<ParseObject> promoQuery = new ParseQuery<ParseObject>("GlobalPromo");
                                promoQuery.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> parseObjects, ParseException e) {
                                        if (e == null) {
                                            for (int r=0;r < parseObjects.size(); r++) {
                                                ParseObject object = parseObjects.get(r);
                                                User.promoCode = object.getInt("Last") + 1;

                                            }
                                        }
                                    }
                                });
                                // The credentials go into the static User fields before the
                                // sign-up result is known.
                                User.userName = userName;
                                User.userPassword = userpassword;
                                user = new ParseUser();
                                user.setUsername(userName);
                                user.setEmail(useremail);
                                user.setPassword(userpassword);
                                // An empty promo is stored as the literal string "null", not as a
                                // missing value, so Promoter always holds a string.
                                if (!promo.equals("")) {
                                    user.put("Promoter", promo);
                                } else {
                                    user.put("Promoter", "null");
                                }
                                // Sign-up runs in the background. Every later step is nested in
                                // the previous step's success callback, which fixes the order:
                                // Points, SuperSonic, counter increment, login, PromoCode save.
                                user.signUpInBackground(new SignUpCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {

                                            // The Points row is keyed by the email address, not
                                            // the user name, and every counter column starts at
                                            // zero.
                                            final ParseObject points = new ParseObject("Points");
                                            points.put("UserName", useremail);
                                            points.put("PointsSum", 0);
                                            points.put("SuperSonic", 0);
                                            points.put("Other", 0);
                                            points.put("PromoPoints", 0);
                                            points.put("SonicMovie", 0);
                                            points.put("AdColony", 0);
                                            points.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        // The SuperSonic row is also keyed by email, with
                                                        // LastSum and NewSum both starting at zero.
                                                        final ParseObject superSonic = new ParseObject("SuperSonic");
                                                        superSonic.put("LastSum",0);
                                                        superSonic.put("NewSum",0);
                                                        superSonic.put("UserName",useremail);
                                                        superSonic.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                if (e == null) {
                                                                    // GlobalPromo is queried again here, after the user
                                                                    // rows exist, so the counter is only advanced once
                                                                    // sign-up and both row saves have succeeded.
                                                                    ParseQuery<ParseObject> last = new ParseQuery<ParseObject>("GlobalPromo");
                                                                    last.findInBackground(new FindCallback<ParseObject>() {
                                                                        @Override
                                                                        public void done(final List<ParseObject> parseObjects, ParseException e) {
                                                                            if (e == null) {
                                                                                // Each GlobalPromo row returned is incremented and
                                                                                // saved on its own. Each save that succeeds
                                                                                // continues the chain separately, so the login and
                                                                                // PromoCode save run once per row.
                                                                                for (int s = 0; s < parseObjects.size(); s++) {
                                                                                    final ParseObject object = parseObjects.get(s);
                                                                                    object.increment("Last");
                                                                                    object.saveInBackground(new SaveCallback() {
                                                                                        @Override
                                                                                        public void done(ParseException e) {
                                                                                            if (e == null) {
                                                                                                // After the save, the incremented Last becomes the
                                                                                                // user's promo code; a counter at 41 before the
                                                                                                // increment yields 42.
                                                                                                User.promoCode = object.getInt("Last");
                                                                                                // Logs in with the name and password just registered
                                                                                                // and writes PromoCode onto the user object the
                                                                                                // login returns.
                                                                                                ParseUser.logInInBackground(userName, userpassword, new LogInCallback() {
                                                                                                    @Override
                                                                                                    public void done(ParseUser parseUser, ParseException e) {
                                                                                                        if (e == null) {
                                                                                                            parseUser.put("PromoCode", User.promoCode);
                                                                                                            parseUser.saveInBackground(new SaveCallback() {
                                                                                                                @Override
                                                                                                                public void done(ParseException e) {
                                                                                                                    if (e == null) {
                                                                                                                        // This is the only success exit of registration: the
                                                                                                                        // dialog closes and the caller receives RESULT_OK
                                                                                                                        // only after the PromoCode save.
                                                                                                                        regDialog.dismiss();
                                                                                                                        setResult(RESULT_OK);
                                                                                                                        finish();
                                                                                                                    } else {
                                                                                                                        // Any failure after sign-up shows the server message
                                                                                                                        // in a toast. The dialog stays open, and rows saved
                                                                                                                        // by earlier steps are kept.
                                                                                                                        Toast.makeText(RegisterOrLogin.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                                                                                    }
                                                                                                                }
                                                                                                            });
                                                                                                        } else {
                                                                                                            Toast.makeText(RegisterOrLogin.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                                                                        }
                                                                                                    }
                                                                                                });
                                                                                            } else {
                                                                                                Toast.makeText(RegisterOrLogin.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                }
                                                                            } else {
                                                                                Toast.makeText(RegisterOrLogin.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                                            }
                                                                        }
                                                                    });
                                                                } else {
                                                                    Toast.makeText(RegisterOrLogin.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        Toast.makeText(RegisterOrLogin.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        } else {

                                            // Sign-up errors are shown in a modal alert with the
                                            // server's message; its OK button only closes the
                                            // alert.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterOrLogin.this);
                                            builder.setTitle(getResources().getString(R.string.error))
                                                    .setMessage(e.getMessage())
                                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                            builder.show();
                                        }
                                    }
                                });

                            } else {

                                // Shown when a required registration field is empty; nothing has
                                // been sent to the server at this point.
                                AlertDialog.Builder error = new AlertDialog.Builder(RegisterOrLogin.this);
                                error.setTitle(getResources().getString(R.string.error))
                                        .setMessage(getResources().getString(R.string.all_fields))
                                        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                error.create();
                                error.show();
                            }
                        }
                    });
                    // Showing the dialog is all this press does; registration starts only when
                    // FinnishRegister is pressed.
                    regDialog.show();
                }
                break;
            case R.id.login:
                // With the login fields visible, a press validates both fields and tries to log
                // in; otherwise it only reveals the fields.
                if (visiable) {
                    loginName = LogEmail.getText().toString();
                    pass = LogPass.getText().toString();
                    // Either field empty shows the all-fields alert and makes no server call.
                    if (loginName.equals("")||pass.equals("")) {
                        AlertDialog.Builder error = new AlertDialog.Builder(RegisterOrLogin.this);
                        error.setTitle(getResources().getString(R.string.error))
                                .setMessage(getResources().getString(R.string.all_fields))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        error.create();
                        error.show();
                    } else {
                        // The email field's text is passed as the Parse username. On success the
                        // credentials are copied into User and RESULT_OK is returned to the
                        // caller; on failure the server message is shown and the screen stays
                        // open.
                        ParseUser.logInInBackground(loginName, pass, new LogInCallback() {
                            @Override
                            public void done(ParseUser parseUser, ParseException e) {
                                if (e == null) {
                                    User.userName = loginName;
                                    User.userPassword = pass;
                                    RegisterOrLogin.this.setResult(RESULT_OK);
                                    RegisterOrLogin.this.finish();
                                } else {
                                    Toast.makeText(RegisterOrLogin.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } else {
                    // Switches to login mode; the next Login press will submit.
                    LogEmail.setVisibility(View.VISIBLE);
                    LogPass.setVisibility(View.VISIBLE);
                    visiable = true;
                }
                break;
        }
    }
    /**
     * Request code that tells the account picker's result apart from any other activity result.
     */
    private static final int REQUEST_CODE_EMAIL = 1;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or any other request code leaves the email field unchanged.
        if (requestCode == REQUEST_CODE_EMAIL && resultCode == RESULT_OK) {
            // The picker returns the chosen account's name under AccountManager.KEY_ACCOUNT_NAME,
            // and it fills the email field of the current registration dialog.
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            UserEmail.setText(accountName);
        }
    }
}
