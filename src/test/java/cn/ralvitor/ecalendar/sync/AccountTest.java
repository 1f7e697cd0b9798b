/*
 * Robolectric tests of account flows against a UserServer started anew in setUp, with freshInstall
 * run after it. They cover a two-step phone registration and a password login, the agreement box
 * guarding registration and phone binding, a password reset, a wrong password and a repeated
 * registration, a QQ login through OauthManagerActivity, and the sex choice on the user info
 * screen. Screens are chained by taking the intent each activity started and building the next
 * activity from it; next does this after waiting. Calls made directly through AccountHelper run
 * inside inBackground.
 */
package cn.ralvitor.ecalendar.sync;

import static cn.ralvitor.ecalendar.sync.AccountTestSupport.app;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.inBackground;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.loggedIn;
import static cn.ralvitor.ecalendar.sync.AccountTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import cn.ralvitor.ecalendar.settings.ChoiceDialog;
import cn.ralvitor.ecalendar.settings.UserInfoSettingsActivity;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.OauthManagerActivity;
import cn.ralvitor.ecalendar.sync.oauth.QQOAuth;
import cn.weather.cool.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.user.UserServer;

/** A user registers by phone, logs in by password, logs out; an OAuth login; the login rules. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {
    /**
     * The phone number used for registering, for logging in, and inside logIn.
     */
    private static final String PHONE = "13800138000";
    private UserServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountTestSupport.startServer();
        AccountTestSupport.freshInstall();
    }

    @Test
    public void registerByPhoneThenLogInWithThePassword() {
        // step 1: the phone gets a code, the code is checked
        final PhoneRegistActivity first = Robolectric.buildActivity(PhoneRegistActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.et_phone)).setText(PHONE);
        first.findViewById(R.id.btn_identify).performClick();
        // The code arrives asynchronously; lastCode is read only once the server holds one.
        waitFor("a code", () -> server.lastCode(PHONE) != null);
        ((EditText) first.findViewById(R.id.et_identify_code)).setText(server.lastCode(PHONE));
        first.findViewById(R.id.btn_next).performClick();
        // peek does not remove the intent, so getNextStartedActivity still returns it right after.
        waitFor("the second step", () -> shadowOf(first).peekNextStartedActivity() != null);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(PhoneRegistASecondActivity.class.getName(), next.getComponent().getClassName());

        // step 2: a password registers the account and logs it in
        final PhoneRegistASecondActivity second = Robolectric.buildActivity(PhoneRegistASecondActivity.class, next).setup().get();
        ((EditText) second.findViewById(R.id.et_pws)).setText("secret88");
        second.findViewById(R.id.btn_phone_regist).performClick();
        // Both conditions must hold: logged in and the screen finishing.
        waitFor("the registration", () -> loggedIn() && second.isFinishing());
        // The stored sync id must equal the uid the server gave this phone.
        assertEquals(server.uidOf(PHONE), SyncSettings.getInstance(app()).getSyncId());

        // log out, then log in on the login screen with phone and password
        AccountHelper.logout(app());
        assertFalse(loggedIn());
        // Logs in with the password chosen in step 2, which proves it was registered.
        logIn(Robolectric.buildActivity(RegistAndLoginActivity.class).setup().get(), "secret88");
        // After a login by phone, the stored user name is the phone itself.
        assertEquals(PHONE, SyncSettings.getInstance(app()).getUserName());
    }

    @Test
    public void theAgreementMustBeTickedToRegisterOrBind() {
        // The second step is opened directly with only a phone extra, skipping the code step.
        Intent intent = new Intent(app(), PhoneRegistASecondActivity.class).putExtra("phone", PHONE);
        PhoneRegistASecondActivity regist = Robolectric.buildActivity(PhoneRegistASecondActivity.class, intent).setup().get();
        ((EditText) regist.findViewById(R.id.et_pws)).setText("secret88");
        regist.findViewById(R.id.ll_xieyi).performClick(); // unticks the box
        regist.findViewById(R.id.btn_phone_regist).performClick();
        assertEquals(app().getString(R.string.login_agree_tip), ShadowToast.getTextOfLatestToast());
        // hits counts requests per path; zero shows that the refused tap sent nothing.
        assertEquals(0, server.hits("/v2/register"));
        regist.findViewById(R.id.ll_xieyi).performClick(); // ticked again, it registers
        regist.findViewById(R.id.btn_phone_regist).performClick();
        waitFor("the registration", () -> loggedIn() && regist.isFinishing());

        // the same on the screen that binds another phone to the account
        intent = new Intent(app(), BindingPhoneSecondActivity.class).putExtra("phone", "13900139000")
                .putExtra("yanzhengma", "123456").putExtra("fromBind", true);
        BindingPhoneSecondActivity bind = Robolectric.buildActivity(BindingPhoneSecondActivity.class, intent).setup().get();
        ((EditText) bind.findViewById(R.id.et_pws)).setText("secret88");
        bind.findViewById(R.id.ll_xieyi).performClick();
        // Cleared so the latest-toast check can only see a toast raised by the bind screen, not
        // the same text left from registration.
        ShadowToast.reset();
        bind.findViewById(R.id.btn_phone_bind).performClick();
        assertEquals(app().getString(R.string.login_agree_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.hits("/auth/bind/phone"));
        bind.findViewById(R.id.ll_xieyi).performClick();
        bind.findViewById(R.id.btn_phone_bind).performClick();
        // Only the arrival of exactly one bind request is checked, not its answer.
        waitFor("the bind request", () -> server.hits("/auth/bind/phone") == 1);
    }

    /** Logs in on the login screen with PHONE and the password. */
    private void logIn(RegistAndLoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.autocompletetv_account)).setText(PHONE);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.protocol_check)).setChecked(true);
        // The agreement box is ticked with setChecked just before the tap, so that check passes on
        // this screen.
        login.findViewById(R.id.btn_login).performClick();
        waitFor("the login", () -> loggedIn() && login.isFinishing());
        assertEquals(server.uidOf(PHONE), SyncSettings.getInstance(app()).getSyncId());
    }

    /** The activity a started, once it has started one. */
    private static <T extends Activity> T next(Activity a, Class<T> type) {
        // Waits, then takes the started intent, checks its target class and builds that activity
        // with the intent. Each call uses up one started intent of a.
        waitFor("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aLostPasswordIsResetFromTheLoginScreensLink() throws Exception {
        // The account is made directly and then logged out, so the flow starts from a logged-out
        // login screen with a known password.
        assertEquals("1000", inBackground(() -> AccountHelper.registerAccount(PHONE, "secret88", app())).status);
        AccountHelper.logout(app());
        RegistAndLoginActivity login = Robolectric.buildActivity(RegistAndLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.autocompletetv_account)).setText(PHONE);
        // The account field is filled first, so the link starts from that account.
        login.findViewById(R.id.text_forget_password).performClick();
        // the account is taken over; the phone gets a code
        GetBackPswWithEmailActivity find = next(login, GetBackPswWithEmailActivity.class);
        // button1 is expected to lead on to GetBackPswWithPhoneActivity, which next checks.
        find.findViewById(R.id.button1).performClick();
        GetBackPswWithPhoneActivity code = next(find, GetBackPswWithPhoneActivity.class);
        ((EditText) code.findViewById(R.id.et_identify_code)).setText(server.lastCode(PHONE));
        code.findViewById(R.id.btn_next).performClick();
        GetBackPswWithPhoneSecondActivity second = next(code, GetBackPswWithPhoneSecondActivity.class);
        ((EditText) second.findViewById(R.id.et_pws)).setText("newpass77");
        second.findViewById(R.id.ll_xieyi).performClick(); // unticked, nothing is sent
        second.findViewById(R.id.btn_phone_regist).performClick();
        // The unticked box must raise the agreement toast.
        assertEquals(app().getString(R.string.login_agree_tip), ShadowToast.getTextOfLatestToast());
        second.findViewById(R.id.ll_xieyi).performClick();
        second.findViewById(R.id.btn_phone_regist).performClick();
        // After the reset, the screen must start the login screen, and logging in there with the
        // new password shows the reset took effect.
        logIn(next(second, RegistAndLoginActivity.class), "newpass77");
    }

    @Test
    public void aWrongPasswordDoesNotLogIn() throws Exception {
        assertEquals("1000", inBackground(() -> AccountHelper.registerAccount(PHONE, "secret88", app())).status);
        AccountHelper.logout(app());
        // A wrong password must get status "1005" and leave the app logged out.
        assertEquals("1005", inBackground(() -> AccountHelper.loginByAccount(PHONE, "wrong!!", app())).status);
        assertFalse(loggedIn());
        // registering the same phone again is refused
        assertEquals("1005", inBackground(() -> AccountHelper.registerAccount(PHONE, "other99", app())).status);
    }

    @Test
    public void qqAuthorizationLogsInThroughTheOAuthScreen() {
        // oauthType 2 is also the value the login screen's QQ button is expected to send, as
        // asserted below.
        Intent intent = new Intent(app(), OauthManagerActivity.class).putExtra("oauthType", 2);
        OauthManagerActivity oauth = Robolectric.buildActivity(OauthManagerActivity.class, intent).setup().get();
        ((EditText) oauth.findViewById(R.id.et_oauth_account)).setText("qq-user-7");
        // Authorizing must finish the OAuth screen at once and leave the typed openid in QQOAuth.
        oauth.findViewById(R.id.btn_oauth_authorize).performClick();
        assertTrue(oauth.isFinishing());
        assertEquals("qq-user-7", QQOAuth.getInstance(app()).getOpenid());

        // the login screen's QQ button opens that screen; its answer logs in with the token
        RegistAndLoginActivity login = Robolectric.buildActivity(RegistAndLoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.protocol_check)).setChecked(true);
        login.findViewById(R.id.login_tecent).performClick();
        Intent asked = shadowOf(login).getNextStartedActivity();
        assertEquals(2, asked.getIntExtra("oauthType", 0));
        // Hands RESULT_OK back to the login screen for the intent it started, with no data intent.
        shadowOf(login).receiveResult(asked, android.app.Activity.RESULT_OK, null);
        waitFor("the QQ login", AccountTestSupport::loggedIn);
        // The server is expected to know this user under "QQ:" followed by the openid.
        assertNotNull(server.uidOf("QQ:qq-user-7"));
        assertEquals(server.uidOf("QQ:qq-user-7"), SyncSettings.getInstance(app()).getSyncId());
        // After the QQ login the stored extra info must be "2".
        assertEquals("2", SyncSettings.getInstance(app()).getExtraInfo());
    }

    @Test
    public void theSexRowSavesTheChoice() throws Exception {
        assertEquals("1000", inBackground(() -> AccountHelper.registerAccount(PHONE, "secret88", app())).status);
        // Registration may already have sent broadcasts; clearing them makes the wait below see
        // only those raised after the screen opens.
        shadowOf(app()).clearBroadcastIntents();
        UserInfoSettingsActivity info = Robolectric.buildActivity(UserInfoSettingsActivity.class).setup().get();
        // the screen's own fetch of the account first
        waitFor("the account", () -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "cn.ralvitor.ecalendar.longshi_CN_ETOUCH_USERINFO_CHANGED".equals(i.getAction())));
        info.findViewById(R.id.ll_sex).performClick();
        ListView sexes = ((ChoiceDialog) ShadowDialog.getLatestDialog()).listView;
        sexes.performItemClick(sexes.getAdapter().getView(0, null, sexes), 0, 0); // 男
        // Position 0 must be stored as sex 1.
        waitFor("the saved choice", () -> UserInfoPrefs.getInstance(app()).getSex() == 1);

        // changed and changed back on the same screen: each change is saved
        for (int pick : new int[] { 1, 0 }) { // 女, then 男 again
            info.findViewById(R.id.ll_sex).performClick();
            sexes = ((ChoiceDialog) ShadowDialog.getLatestDialog()).listView;
            sexes.performItemClick(sexes.getAdapter().getView(pick, null, sexes), pick, 0);
            waitFor("the saved change", () -> UserInfoPrefs.getInstance(app()).getSex() == 1 - pick);
        }
    }
}
