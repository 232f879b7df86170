/*
 * Runs register, login and reset password through their activities. Each test builds an activity
 * with Robolectric, types into its fields and clicks. It then takes the next activity started,
 * waits for a toast the server reply causes, or reads a toast that local checks raise at once.
 * Users for the refusal cases are made with `registerAndLogin`, and addresses come from
 * `newEmail`.
 */
package com.jalvitra.okamua.okamuaandroidapp;

import static com.jalvitra.okamua.okamuaandroidapp.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Register, log in and reset password through the activities against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
    @Before
    public void setUp() throws Exception {
        // Started before every test so the activities' requests get answers.
        startStandIn();
    }

    private static String string(int id) {
        // Expected messages are read from the app's string resources, so they match whatever text
        // the toasts show.
        return context().getString(id);
    }

    @Test
    public void registerThenLoginOpensMainMenuAndSaveIdKeepsEmail() throws Exception {
        String email = newEmail();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_email, email);
        type(register, R.id.et_password, PASSWORD);
        type(register, R.id.et_re_password, PASSWORD);
        click(register, R.id.btn_regiter);
        LoginActivity login = next(register, LoginActivity.class);
        // After registering, the app moves to login and shows an alert that begins with the new
        // email.
        assertTrue(alertMessage().startsWith(email));
        // The register button is enabled again once the request has finished.
        assertTrue(register.findViewById(R.id.btn_regiter).isEnabled());

        type(login, R.id.et_email, email);
        type(login, R.id.et_password, PASSWORD);
        ((android.widget.CheckBox) login.findViewById(R.id.cb_save_id)).setChecked(true);
        click(login, R.id.btn_login);
        MainMenuActivity menu = next(login, MainMenuActivity.class);
        // Back on the login screen, a new login can be made.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        assertEquals(android.view.View.INVISIBLE, login.findViewById(R.id.gif_loading).getVisibility());
        assertEquals(email, GlobalDataManager.getInstance().getUserEmail());
        // The token and the attestor account are filled from the login reply; only their being
        // non-empty is checked.
        assertTrue(GlobalDataManager.getInstance().getUserToken().length() > 0);
        assertTrue(GlobalDataManager.getInstance().getAccountForAttestor().length() > 0);
        // The navigation drawer's header shows the logged-in email.
        assertEquals(email, ((TextView) ((com.google.android.material.navigation.NavigationView)
                menu.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.tv_user_email)).getText().toString());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(email, text(again, R.id.et_email));
    }

    @Test
    public void registerRefusesTakenEmailAndPasswordsThatDiffer() throws Exception {
        String email = newEmail();
        registerAndLogin(email);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_email, email);
        type(register, R.id.et_password, PASSWORD);
        type(register, R.id.et_re_password, PASSWORD);
        click(register, R.id.btn_regiter);
        // A taken email is refused by the server, so the test waits for the toast instead of
        // reading it at once.
        waitForToast(string(R.string.str_activity_register_failure_email_already_existing));
        assertTrue(register.findViewById(R.id.btn_regiter).isEnabled());

        type(register, R.id.et_email, newEmail());
        type(register, R.id.et_re_password, PASSWORD + "x");
        click(register, R.id.btn_regiter);
        // Differing passwords are refused before any request: the toast is already the latest one,
        // and no login screen is started.
        assertEquals(string(R.string.str_activity_register_recheck_match_password_and_repassword),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(register.findViewById(R.id.btn_regiter).isEnabled());
        assertFalse(started(register, LoginActivity.class));

        // The passwords still differ from the step before, yet the toast asked for is the one
        // about the email, so the email check wins when both are wrong.
        type(register, R.id.et_email, "not-an-email");
        click(register, R.id.btn_regiter);
        assertEquals(string(R.string.str_activity_register_recheck_email),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithWrongPasswordOrShortPasswordIsRefused() throws Exception {
        String email = newEmail();
        registerAndLogin(email);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, "wrong-password");
        click(login, R.id.btn_login);
        // A wrong password gives the failure toast and leaves the email field and login button
        // enabled for another try.
        waitForToast(string(R.string.str_activity_login_login_failure_reconfirm_userinfo));
        assertTrue(login.findViewById(R.id.et_email).isEnabled());
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());

        // "short" has five characters and is refused on the spot with the length toast, without
        // waiting for a reply.
        type(login, R.id.et_password, "short");
        click(login, R.id.btn_login);
        assertEquals(string(R.string.str_activity_login_recheck_password_length),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetPasswordForKnownAndUnknownEmail() throws Exception {
        String email = newEmail();
        registerAndLogin(email);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(reset, R.id.et_email, email);
        click(reset, R.id.btn_activity_reset_password_send_button);
        next(reset, LoginActivity.class);
        // A known email leads back to login with an alert that begins with that email.
        assertTrue(alertMessage().startsWith(email));

        ResetPasswordActivity unknown = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(unknown, R.id.et_email, newEmail());
        click(unknown, R.id.btn_activity_reset_password_send_button);
        // An unknown email stays on the reset screen with the failure toast.
        waitForToast(string(R.string.str_activity_reset_password_failure_resetpassword));
    }
}
