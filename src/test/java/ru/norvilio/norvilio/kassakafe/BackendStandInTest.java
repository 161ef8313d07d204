package ru.norvilio.norvilio.kassakafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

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

import ru.norvilio.norvilio.kassakafe.models.AskRegistration;
import ru.norvilio.norvilio.kassakafe.models.Cafe;
import ru.norvilio.norvilio.kassakafe.models.CodeSend;
import ru.norvilio.norvilio.kassakafe.models.DataResive;
import ru.norvilio.norvilio.kassakafe.models.Item;
import ru.norvilio.norvilio.kassakafe.models.RegAnswer;
import ru.norvilio.norvilio.kassakafe.servers.StandIns;
import ru.norvilio.norvilio.kassakafe.utils.Controller;
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi;

/** The app's backend calls against the server stand-in (StandIns). */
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
    public void registrationWithTheRightPasswordOpensTheCafeAndAWrongOneIsRefused() {
        assertFalse(register("wrong"));
        Response<Cafe> refused = call((scope, c) -> api.getSett(CodeSend.Companion.getTokenCafe(ctx), c));
        assertEquals(401, refused.code());

        assertTrue(register("sever-7"));
        Response<Cafe> settings = call((scope, c) -> api.getSett(CodeSend.Companion.getTokenCafe(ctx), c));
        assertEquals("Кафе Север", settings.body().getNamecafe());
        assertEquals("127.0.0.1", settings.body().getEquipments().get(0).getAddress());
    }

    @Test
    public void catalogueDownloadFillsTheLocalBase() {
        Response<DataResive> reply = call((scope, c) -> api.getCafe("7", c));
        DataResive.Companion.clearUpdatedBase(ctx);
        reply.body().saveToBase(ctx);

        Cafe cafe = new Cafe().getFromBase(ctx);
        assertTrue(cafe.getStat());
        assertEquals("crpt-key-7", cafe.getCrpt());
        assertEquals("Чай", new Item().getFromBase(102, ctx).getName());
        Response<DataResive> unknown = call((scope, c) -> api.getCafe("99", c));
        assertEquals(404, unknown.code());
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
