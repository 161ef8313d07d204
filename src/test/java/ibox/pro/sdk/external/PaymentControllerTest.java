/*
 * Robolectric tests drive the PaymentController singleton against a local PaymentServer, whose URL
 * is passed to the API client through a system property. setUp calls onCreate, sets the
 * controller's options and installs a dynamic-proxy listener that records each callback in events.
 * await pumps the main looper until a named call appears and consumes it, so tests wait on
 * callbacks in order. The tests cover login results, a card payment followed by its cancellation,
 * a payment in another currency and a refused reversal. The controller is shared by all tests, so
 * setUp sets its options again each time.
 */
package ibox.pro.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.norvilio.norvilio.kassakafe.servers.PaymentServer;

/**
 * The SDK's card jobs as the app drives them (views/MainActivity.6, PaymentFragment,
 * BasketFragment.8), against the payment server stand-in and the QPOS reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaymentControllerTest {
    private static final String LOGIN = "demo@agent.example", PASSWORD = "TC_PASSWORD_PLACEHOLDER";

    private PaymentServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same instance serves every test; only what setUp sets is reset between them.
     */
    private final PaymentController controller = PaymentController.getInstance();
    /** Listener calls as "method" or "method:FIRST_ENUM_ARGUMENT", with their arguments. */
    private final List<Object[]> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer(PaymentServer.DATA, 0);
        // Set before onCreate so the controller talks to this test's server.
        System.setProperty(APIClient.URL_PROPERTY, server.url());
        controller.onCreate(context, null);
        controller.setSingleStepEMV(true);
        controller.setRepeatOnError(false);
        // These are static fields, so they stay set for later tests in the same JVM.
        PaymentController.MAX_EMV_RETRIES = 0;
        PaymentController.CONNECTION_LOST_TIMEOUT = 0;
        controller.setPaymentControllerListener((PaymentControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PaymentControllerListener.class}, (proxy, method, args) -> {
                    // The list is locked here and in await, since callbacks and the polling test
                    // thread both use it.
                    synchronized (events) {
                        // An enum first argument is added to the key, so onReaderEvent with
                        // INIT_SUCCESSFULLY is keyed "onReaderEvent:INIT_SUCCESSFULLY"; other
                        // calls are keyed by method name alone.
                        events.add(new Object[]{method.getName() + (args != null && args[0] instanceof Enum ? ":" + args[0] : ""), args});
                    }
                    // int methods get 0 and boolean methods false; all others get null, including
                    // those returning an object.
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                }));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the listener hears the named call; returns its arguments. */
    private Object[] await(String name) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // Runs the tasks queued on the main looper, so callbacks posted there are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (Object[] event : events)
                    if (event[0].equals(name)) {
                        // Only the first match is removed, so waiting twice for a name needs two
                        // such calls; returning right away avoids iterating the changed list.
                        events.remove(event);
                        return (Object[]) event[1];
                    }
            }
        }
        // The failure message lists the names still recorded.
        fail("no " + name + " among " + events.stream().map(event -> event[0]).toList());
        // fail throws, so this only satisfies the compiler.
        return null;
    }

    @Test
    public void authWithGoodCredentialsGivesTheAccount() throws Exception {
        controller.setCredentials(LOGIN, PASSWORD);
        APIAuthResult result = controller.auth(context);
        assertTrue(result.isValid());
        assertEquals("Demo bank", result.getAccount().getBankName());
        assertEquals("Demo cafe LLC", result.getAccount().getClientLegalName());
    }

    @Test
    public void authWithLoginEndingInColonGivesTheAccount() throws Exception {
        // A login with a trailing colon must still be accepted.
        controller.setCredentials(LOGIN + ":", PASSWORD);
        APIAuthResult result = controller.auth(context);
        assertTrue(result.isValid());
        assertEquals("Demo bank", result.getAccount().getBankName());
    }

    @Test
    public void authWithWrongPasswordIsRefused() throws Exception {
        controller.setCredentials(LOGIN, "wrong");
        APIAuthResult result = controller.auth(context);
        assertFalse(result.isValid());
        // A wrong password gives error code 1.
        assertEquals(1, result.getErrorCode());
    }

    @Test
    public void cardPaymentThenCancelIsRecorded() throws Exception {
        TransactionItem paid = payByCard(PaymentController.Currency.RUB, "Заказ 7 Demo cafe");
        // A delta of 0 requires the exact amount.
        assertEquals(123.45, paid.getAmount(), 0);
        assertEquals("411111******1111", paid.getCard().getPanMasked());
        assertEquals("A0000000031010", paid.getEMVData().get("AID"));

        ReversePaymentContext reverse = new ReversePaymentContext();
        reverse.setTransactionID(paid.getID());
        reverse.setAction(PaymentController.ReverseAction.CANCEL);
        reverse.setReturnAmount(123.45);
        reverse.setCurrency(PaymentController.Currency.RUB);
        reverse.setExtID("norvilio");
        // Cancels the full amount of the payment just made.
        controller.reversePayment(context, reverse);
        // A reversal reports through onFinished, like a payment.
        TransactionItem cancel = ((PaymentResultContext) await("onFinished")[0]).getTransactionItem();
        assertTrue(cancel.isReverse());
        assertEquals(paid.getCard().getPanMasked(), cancel.getCard().getPanMasked());

        TransactionItem original = controller.getTransactionByID(context, paid.getID()).getTransactions().get(0);
        // After cancelling, the original keeps no effective amount and reads as cancelled.
        assertEquals(0, original.getAmountEff(), 0);
        assertFalse(original.isNotCanceled());
        // Looking up the cancel by its own ID finds exactly one transaction.
        assertEquals(1, controller.getTransactionByID(context, cancel.getID()).getTransactions().size());
    }

    @Test
    public void cardPaymentInHongKongDollarsKeepsTheCents() throws Exception {
        TransactionItem paid = payByCard(PaymentController.Currency.HKD, "Заказ 8 Demo cafe");
        // The amount comes back with both decimal places kept.
        assertEquals(123.45, paid.getAmount(), 0);
    }

    /** Logs in, starts the P17 reader stand-in and pays 123.45 by card in the given currency. */
    private TransactionItem payByCard(PaymentController.Currency currency, String description) throws Exception {
        controller.setCredentials(LOGIN, PASSWORD);
        // Reader type and custom parameters are set before enable.
        controller.setReaderType(context, PaymentController.ReaderType.P17, "AA:BB:CC:DD:EE:FF");
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("NOTUP", true);
        controller.setCustomReaderParams(params);
        // Login happens before the reader is enabled.
        assertTrue(controller.auth(context).isValid());
        controller.enable();
        // As in PaymentDialog, payment starts only after the reader reports ready.
        await("onReaderEvent:INIT_SUCCESSFULLY");

        PaymentContext payment = new PaymentContext();
        payment.setMethod(PaymentController.PaymentMethod.CARD);
        payment.setAmount(123.45);
        payment.setCurrency(currency);
        payment.setDescription(description);
        // A payment session is opened before startPayment.
        controller.initPaymentSession();
        controller.startPayment(context, payment);
        return ((PaymentResultContext) await("onFinished")[0]).getTransactionItem();
    }

    @Test
    public void reversalOfUnknownTransactionIsRefused() throws Exception {
        controller.setCredentials(LOGIN, PASSWORD);
        ReversePaymentContext reverse = new ReversePaymentContext();
        reverse.setTransactionID("NO-SUCH-ID");
        reverse.setAction(PaymentController.ReverseAction.CANCEL);
        reverse.setReturnAmount(10.0);
        reverse.setCurrency(PaymentController.Currency.RUB);
        controller.reversePayment(context, reverse);
        // The error is matched by its enum in the key; no onFinished is awaited.
        await("onError:NO_SUCH_TRANSACTION");
    }
}
