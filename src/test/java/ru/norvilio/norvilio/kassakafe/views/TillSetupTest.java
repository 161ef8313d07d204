/*
 * Robolectric tests that set up a new till through MainActivity: the demo-base offer, staff PIN
 * log-in and log-out, registration, settings download, catalogue reload and the update offer. Each
 * test starts the app with AppRun.start, drives views and dialogs, and lets queued work run with
 * AppRun.settle. It then checks the local database through the model classes' getFromBase, or
 * checks toasts. The private helpers share one pattern: act, then settle or poll with until, so
 * background requests get time to finish before any assertion.
 */
package ru.norvilio.norvilio.kassakafe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.norvilio.norvilio.kassakafe.AppRun;
import ru.norvilio.norvilio.kassakafe.R;
import ru.norvilio.norvilio.kassakafe.models.Cafe;
import ru.norvilio.norvilio.kassakafe.models.DataResive;
import ru.norvilio.norvilio.kassakafe.models.Item;
import ru.norvilio.norvilio.kassakafe.models.Numerator;
import ru.norvilio.norvilio.kassakafe.models.Personal;
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper;

/** A new till: demo base, staff log-in, registration with the backend, settings, catalogue and the update offer. */
@RunWith(RobolectricTestRunner.class)
public class TillSetupTest {
    /**
     * The application context the activity also uses, so the models read and write the same
     * database the app fills.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Clearing the version property here keeps the 3.84 set by the update test from reaching later
     * tests; AppRun.stop ends the started app.
     */
    @After
    public void stop() {
        System.clearProperty("kassakafe.version");
        AppRun.stop();
    }

    @Test
    public void firstLaunchLoadsTheDemoBaseThenAsksForTheStaffPassword() {
        MainActivity activity = AppRun.start();
        tapDialog(DialogInterface.BUTTON_POSITIVE);   // "Загрузить демонстрационную базу?" – "Да"
        // Loading the demo base finishes some time after the tap, so the test polls until the
        // saved cafe's token reads "1".
        until(() -> "1".equals(new Cafe().getFromBase(ctx).getToken()));
        assertEquals("Кофе", new Item().getFromBase(101, ctx).getName());
        // The demo base leaves stat false, the flag UploadTest sets to true to turn uploads to the
        // server on.
        assertFalse(new Cafe().getFromBase(ctx).getStat());
        // The log-in spinner being found shows the app went on to the staff log-in screen.
        assertNotNull(activity.findViewById(R.id.spLogin));
    }

    @Test
    public void staffLogInWithTheirPinOnlyAndLogOut() {
        // The cafe row is saved before AppRun.start so the activity finds it when it launches.
        Cafe cafe = new Cafe();   // a till that has loaded the demo base
        cafe.setIdcafe("1"); cafe.setName("1"); cafe.setCtype("0"); cafe.setToken("1");
        cafe.saveToBase(ctx);
        MainActivity activity = AppRun.start();
        ((Spinner) activity.findViewById(R.id.spLogin)).setSelection(1);   // the seeded cashier
        // Settling lets the spinner's selection reach the activity before any digit is pressed.
        AppRun.settle(0.1);
        // The PIN 1111 is refused: a toast asks to check the password and the till stays
        // unregistered.
        enterPin(activity, R.id.button1, R.id.button1, R.id.button1, R.id.button1);
        assertEquals("Проверьте пароль", ShadowToast.getTextOfLatestToast());
        assertFalse("true".equals(activity.getRegistered()));

        // Four presses of Del clear the four wrong digits, so the next PIN is read as 1234 and not
        // appended to 1111.
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.buttonDel).performClick();
        enterPin(activity, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        assertEquals("true", activity.getRegistered());
        // After the log-in the numerator is expected to hold 5 in its personal field.
        assertEquals(5, new Numerator().getFromBase(ctx).getPersonal());
        assertNotNull(activity.getManager().findFragmentByTag("basket"));
        for (int i = 0; i < 2; i++) {   // each reload of the demo base is done and leaves the network free
            // Resetting the toasts before each round stops the second round from passing on the
            // first round's "Каталог обновлен".
            ShadowToast.reset();
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reload, 0);
            until(() -> ShadowToast.showedToast("Каталог обновлен"));
        }

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_exit, 0);
        // The exit action needs a settle before the registered flag turns to "false".
        AppRun.settle(0.1);
        assertEquals("false", activity.getRegistered());
    }

    @Test
    public void aPinWithNoStaffToChooseAsksForAUser() {
        Cafe cafe = new Cafe();   // a till that has loaded the demo base, and then lost its staff
        cafe.setIdcafe("1"); cafe.setName("1"); cafe.setCtype("0"); cafe.setToken("1");
        cafe.saveToBase(ctx);
        // Deleting every staff row whose isgroup is 0 leaves only group rows, so there is no user
        // to pick before the PIN.
        new DatabaseHelper(ctx).getWritableDatabase().execSQL("delete from personal where isgroup = ?", new Object[]{0});
        MainActivity activity = AppRun.start();
        // No spinner selection is made; the PIN alone must produce the "choose a user" toast.
        enterPin(activity, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        assertEquals("Выберите пользователя", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationWithAWrongPasswordIsRefusedAndTheRightOneLoadsTheCafe() {
        MainActivity activity = openRegistration();
        register(activity, "wrong");
        until(() -> ShadowToast.showedToast("регистрация не успешна"));
        // The refused registration must not store a token.
        assertEquals("", new Cafe().getFromBase(ctx).getToken());

        // register writes every field again, so the wrong password typed before is replaced by
        // "sever-7".
        register(activity, "sever-7");
        until(() -> ShadowToast.showedToast("Остатки загружены"));
        Cafe cafe = new Cafe().getFromBase(ctx);
        assertFalse(cafe.getToken().isEmpty());
        assertEquals("Кафе Север", cafe.getNamecafe());
        assertEquals("Чай", new Item().getFromBase(102, ctx).getName());
    }

    @Test
    public void downloadSettingsBringsBackTheStaffList() {
        MainActivity activity = registeredTill();
        // Staff 6 is removed locally so that only the settings download can bring back the
        // "kassir" login checked below.
        new DatabaseHelper(ctx).getWritableDatabase().execSQL("delete from personal where idpers = ?", new Object[]{6});
        ShadowToast.reset();
        activity.findViewById(R.id.btDownMenu).performClick();
        until(() -> ShadowToast.showedToast("Остатки загружены"));
        assertEquals("kassir", new Personal().getFromBase(6, ctx).getLogin());
    }

    @Test
    public void reloadFillsTheLocalCatalogueFromTheServer() {
        MainActivity activity = registeredTill();
        // After this call only the reload can supply item 102 and the crpt value asserted below.
        DataResive.Companion.clearUpdatedBase(ctx);
        ShadowToast.reset();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reload, 0);
        until(() -> ShadowToast.showedToast("Остатки загружены"));
        assertEquals("Чай", new Item().getFromBase(102, ctx).getName());
        assertEquals("crpt-key-7", new Cafe().getFromBase(ctx).getCrpt());
    }

    @Test
    public void aNewerVersionOnTheServerOffersTheUpdateThatIsDownloadedAndInstalled() {
        // Storage permission, package installs and a Download folder are set up before launch, so
        // the download and the install intent can go ahead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();   // as on a device
        // This version property is cleared in stop; with it set, registration is expected to end
        // in the update offer.
        System.setProperty("kassakafe.version", "3.84");
        MainActivity activity = openRegistration();
        register(activity, "sever-7");
        // The message view is checked for null first, so polling skips any latest dialog that has
        // no message.
        until(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && "Обнаружена новая версия программы. Обновить?".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).getNextStartedActivity().getAction());
        // The file at getPathToApk must be the downloaded package, 22 bytes long.
        assertEquals(22, new File(activity.getPathToApk()).length());
    }

    private MainActivity openRegistration() {
        MainActivity activity = AppRun.start();
        // No settle follows, so the registration form is ready before register is called.
        tapDialog(DialogInterface.BUTTON_NEGATIVE);   // demo "Нет": the administrator, on the settings menu
        activity.findViewById(R.id.btRegMenu).performClick();
        AppRun.settle(0.1);
        return activity;
    }

    private MainActivity registeredTill() {
        MainActivity activity = openRegistration();
        register(activity, "sever-7");
        until(() -> ShadowToast.showedToast("Остатки загружены"));
        return activity;
    }

    /**
     * Fills cafe id 7, phone, till number 1 and the given password, then presses register. It does
     * not wait; callers poll with until for the resulting toast.
     */
    private static void register(MainActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.etCafeId)).setText("7");
        ((EditText) activity.findViewById(R.id.etRegPhone)).setText("9990000007");
        ((EditText) activity.findViewById(R.id.etNumCash)).setText("1");
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btRegistr).performClick();
    }

    /**
     * Presses each given digit button in order, then Enter, then settles once.
     */
    private static void enterPin(MainActivity activity, int... buttons) {
        for (int button : buttons) activity.findViewById(button).performClick();
        activity.findViewById(R.id.buttonEnter).performClick();
        AppRun.settle(0.1);
    }

    /**
     * Presses a button of the most recently shown dialog and settles, so the dialog's action has
     * run when this returns.
     */
    private static void tapDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AppRun.settle(0.1);
    }

    /**
     * Polls at most 150 times, settling 0.1 between checks. A condition that turns true after 3
     * settles stops the loop at i = 3. The final assertTrue evaluates the condition again, so a
     * test that times out fails here.
     */
    private static void until(BooleanSupplier condition) {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) AppRun.settle(0.1);
        assertTrue(condition.getAsBoolean());
    }
}
