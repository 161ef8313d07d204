package ru.norvilio.norvilio.kassakafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit2.Response;

import ru.norvilio.norvilio.kassakafe.models.ApiCrpt;
import ru.norvilio.norvilio.kassakafe.models.AskRegistration;
import ru.norvilio.norvilio.kassakafe.models.Basket;
import ru.norvilio.norvilio.kassakafe.models.Cafe;
import ru.norvilio.norvilio.kassakafe.models.DataResiveOrder;
import ru.norvilio.norvilio.kassakafe.models.Kassa;
import ru.norvilio.norvilio.kassakafe.models.Order;
import ru.norvilio.norvilio.kassakafe.models.ProductLoad;
import ru.norvilio.norvilio.kassakafe.models.RegAnswer;
import ru.norvilio.norvilio.kassakafe.models.SendOrders;
import ru.norvilio.norvilio.kassakafe.models.SendQuery;
import ru.norvilio.norvilio.kassakafe.models.Timesend;
import ru.norvilio.norvilio.kassakafe.servers.StandIns;
import ru.norvilio.norvilio.kassakafe.utils.Controller;
import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper;
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi;

/** The app's backend calls and marking-code check against the server stand-ins (StandIns). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class BackendStandInTest {
    private Context ctx;
    private NorvilioApi api;

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        ctx = RuntimeEnvironment.getApplication();
        api = Controller.getApi();
        // the till's own registration data, as the settings screen stores it
        Cafe cafe = new Cafe();
        cafe.setIdcafe("7");
        cafe.setPhone("+79990000007");
        cafe.setName("1");
        cafe.setBody("till-1");
        cafe.saveToBase(ctx);
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void orderUploadChangesWhatTheBackendHolds() {
        assertTrue(register("sever-7"));
        Order order = new Order();
        order.setOrder("1k2-1");
        order.setSmena(2);
        order.setState(5);
        order.setDend("2025-01-01 09:10:00");
        Basket line = new Basket();
        line.setPid(101);
        line.setOptionId(1001);
        line.setAmount(2);
        line.setOrdid("1k2-1");
        order.getProducts().add(line);
        order.saveToBase(ctx);
        new Kassa(0, 2, "2025-01-01 09:10:00", 1, "1k2-1", 30000, 0, 0, 0, 0, "", 1, "", "", "", 0).saveToBase(ctx);

        SendOrders upload = SendOrders.Companion.getByDate("0", ctx);
        Response<DataResiveOrder> sent = call((scope, c) -> api.sendKassa(upload, c));
        assertTrue(sent.isSuccessful());
        sent.body().saveToBase(ctx);

        assertEquals("2025-01-01 09:10:00", new Timesend().getFromBase(ctx).getTimestamp());
        SendQuery query = SendQuery.Companion.getForSend(ctx);
        query.setNum(2);
        Response<ArrayList<Integer>> missing = call((scope, c) -> api.checkKassa(query, c));
        assertEquals(Collections.singletonList(1), missing.body());
        Response<ArrayList<ProductLoad>> stock = call((scope, c) -> api.getProd(upload, c));
        assertEquals(101, stock.body().get(0).getIdprod());
        assertEquals(2, stock.body().get(0).getOutCol());
    }

    @Test
    public void markedProductIsAllowedAndASoldOneRefused() throws Exception {
        List<ApiCrpt.AnswerMarkingCode> answers = Collections.synchronizedList(new ArrayList<>());
        ApiCrpt apiCrpt = new ApiCrpt();
        apiCrpt.setOnVerificationResultListener(answers::add);
        apiCrpt.init("crpt-key-7", "9999078900001234", ctx);
        await(() -> liveMarkingHosts() > 0);

        apiCrpt.verifyMarkingCode("04600000000017", "VALID0001", "010460000000001721VALID0001");
        await(() -> answers.size() == 1);
        assertTrue(answers.get(0).canSold);
        apiCrpt.verifyMarkingCode("04600000000017", "SOLD00002", "010460000000001721SOLD00002");
        await(() -> answers.size() == 2);
        assertFalse(answers.get(1).canSold);
        assertEquals("товар уже продан", answers.get(1).message);
    }

    /** Registers the till as SettingsFragment.sendRegistration does and keeps the issued token. */
    private boolean register(String password) {
        AskRegistration ask = AskRegistration.getFromBase(ctx);
        ask.setToken(md5(new SimpleDateFormat("yyyyMMdd").format(new Date()) + new BigInteger(1, digest(password)).toString(16)));
        Response<RegAnswer> reply = call((scope, c) -> api.regCafe(ask, c));
        if (reply.isSuccessful()) {
            Cafe cafe = new Cafe().getFromBase(ctx);
            cafe.setToken(reply.body().getToken());
            cafe.saveToBase(ctx);
        }
        return reply.isSuccessful();
    }

    private int liveMarkingHosts() {
        SQLiteDatabase db = new DatabaseHelper(ctx).getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from crpt where live = 1 and rang > 0", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static <T> Response<T> call(Function2<? super CoroutineScope, ? super Continuation<? super Response<T>>, ?> request) {
        try {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, request);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] digest(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String md5(String text) {
        return String.format("%032x", new BigInteger(1, digest(text)));
    }
}
