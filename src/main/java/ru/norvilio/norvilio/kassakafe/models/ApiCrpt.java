/*
 * Checks product marking codes against remote verification hosts and hands each verdict to a
 * registered listener. init decides whether the locally stored host list in the crpt table is
 * still current; if it is not, it fetches a new list from the central host, then times every host
 * with a health check and ranks it by response time. verifyMarkingCode builds a one-code request.
 * Once at least one usable host is known, verifyCodeOnCdn posts the request to the best-ranked
 * host, turns the returned status flags into a sellable or not-sellable answer and passes it to
 * sendAnswer. A failing host is retried once, then blocked for a period, and the request moves on
 * through the remaining hosts. The Retrofit service, host list, pending flag, request and answer
 * are shared instance fields, so init must run first and each new verification replaces the
 * previous request and answer.
 */
package ru.norvilio.norvilio.kassakafe.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import ru.norvilio.norvilio.kassakafe.utils.DatabaseHelper;
import ru.norvilio.norvilio.kassakafe.utils.DateUtils;

public class ApiCrpt {
    /**
     * Base URL used only for fetching the host list; marking-code checks go to the CDN hosts
     * instead.
     */
    public static String CRPT_URL = "https://cdn.crpt.ru";

    private String apiKey = "";
    private VerificationRequest verificationRequest;
    private  ApiService apiService;
    private ArrayList<CdnAddress> cdnAddresses = new ArrayList<>();
    private int retryCount = 0;
    /**
     * Set when a host reports an emergency (HTTP 203) or a 5000 body code after a repeated 5xx; it
     * is read and cleared by the next verifyMarkingCode call.
     */
    private boolean autonomousMode = false;
    /**
     * Sent as fiscalDriveNumber in every verification request.
     */
    private String znum = "";
    public String error = "";
    public String message = "";
    /**
     * Records which service apiService currently points at: 0 none yet, 1 the central host, 2 a
     * CDN host. It lets getApiCrpt and getApiCdn skip rebuilding.
     */
    private int tipApi = 0;
    /**
     * Index into cdnAddresses of the host to query; every path here resets it to 0, so the
     * lowest-ranked (fastest) usable host is always tried first.
     */
    private int currentAddress = 0;
    private int colBlockedAddresses = 0;
    /**
     * URL that the current CDN service was built for, compared in getApiCdn to decide whether to
     * rebuild.
     */
    private String baseAddr = "";
    private Context context;
    /**
     * Either 0 or 1, marking whether the current host has already had its single retry after a 429
     * or 5xx reply.
     */
    private int numRepeat = 0;
    /**
     * Kept only for CDN services so that cancelApiCdn can reach its dispatcher.
     */
    private OkHttpClient okHttpClient;
    /**
     * Answer for the code currently being verified; created by verifyMarkingCode and filled in by
     * sendAnswer.
     */
    private AnswerMarkingCode answerMarkingCode = null;
    /**
     * True while a verification waits for a usable host list; runPendingVerification clears it and
     * starts the check exactly once.
     */
    private boolean verifyPending = false;

    /*===================сервис по проверки кода маркировки====================*/
    private void getApiCrpt(){
        // The central-host service is built once and reused while tipApi stays 1; switching to a
        // CDN host sets tipApi to 2, so the next call here rebuilds.
        if(tipApi != 1){
            // Настройка таймаутов
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            // Настройка Gson
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            // Настройка Retrofit с кастомным Gson
            this.apiService  = new Retrofit.Builder()
                    .baseUrl(CRPT_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(ApiService.class);
            tipApi = 1;
        }
    }
    private void getApiCdn(String baseUrl){
        // Rebuilds when coming from the central service or when the target host changes. For
        // example, health-checking hosts A then B rebuilds twice, and a later verification on A
        // rebuilds again, while repeated calls for the same host reuse the client and its pool.
        if(tipApi != 2 || !this.baseAddr.equals(baseUrl)){
            // Настройка таймаутов
            okHttpClient = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(6, 6, TimeUnit.MINUTES)) // 6 простаивающих соединений, 6 минут жизни
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            // Настройка Gson
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            // Настройка Retrofit с кастомным Gson
            this.apiService  = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(ApiService.class);
            tipApi = 2;
            baseAddr = baseUrl;
        }
    }
    /**
     * Cancels every queued and running call of the current CDN client; Retrofit reports each
     * cancelled call through its callback's onFailure. It must only be called after a CDN service
     * has been built, since okHttpClient is null before that.
     */
    public void cancelApiCdn(){
        okHttpClient.dispatcher().cancelAll();
        okHttpClient  = null;
    }
    /*===================получение адресов CDN из базы====================*/
    private void getCdnAddressesFromBase(){
        // Opens a fresh database handle for this read and closes it at the end.
        SQLiteDatabase base = new DatabaseHelper(context).getReadableDatabase();
        String curDate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
        cdnAddresses = new ArrayList<>();
        // Keeps hosts that passed their last health check (live 1, rang above 0) and whose block
        // time lies before now, ordered by rang ascending. Example: hosts with rang 120 and 45
        // load as [45, 120], so index 0 is the faster one. The timestamp strings compare correctly
        // as text because they use the fixed yyyy-MM-dd HH:mm:ss layout.
        Cursor cursor = base.rawQuery("select * from crpt where live= 1 and rang > 0 and time2 < ? order by rang", new String[]{curDate});
        // Columns are read by position: 1 url, 2 time1, 3 live, 4 blk, 5 time2, 6 rang, matching
        // the keys that saveToBase writes.
        if (cursor.moveToFirst()) {
            do {
                CdnAddress cdnAddress = new CdnAddress();
                cdnAddress.url = cursor.getString(1);
                cdnAddress.recived = cursor.getString(2);
                if(cursor.getInt(3) == 1) cdnAddress.lived = true;
                else cdnAddress.lived = false;
                if(cursor.getInt(4) == 1) cdnAddress.blocked = true;
                else cdnAddress.blocked = false;
                cdnAddress.timeBlock = cursor.getString(5);
                cdnAddress.rang = cursor.getInt(6);
                cdnAddresses.add(cdnAddress);
            } while (cursor.moveToNext());
        }
        cursor.close();
        base.close();
    }
    /**
     * Returns the rows whose time1 (the expiry stamp set when the list was fetched) has passed. A
     * non-empty result tells init the stored list is stale.
     */
    private ArrayList<CdnAddress> getUpdatedCdnAddressesFromBase(){
        SQLiteDatabase base = new DatabaseHelper(context).getReadableDatabase();
        String curDate = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
        ArrayList<CdnAddress> adresses = new ArrayList<>();
        Cursor cursor = base.rawQuery("select * from crpt where time1 < ? ", new String[]{curDate});
        if (cursor.moveToFirst()) {
            do {
                CdnAddress cdnAddress = new CdnAddress();
                cdnAddress.url = cursor.getString(1);
                cdnAddress.recived = cursor.getString(2);
                if(cursor.getInt(3) == 1) cdnAddress.lived = true;
                else cdnAddress.lived = false;
                if(cursor.getInt(4) == 1) cdnAddress.blocked = true;
                else cdnAddress.blocked = false;
                cdnAddress.timeBlock = cursor.getString(5);
                cdnAddress.rang = cursor.getInt(6);
                adresses.add(cdnAddress);
            } while (cursor.moveToNext());
        }
        cursor.close();
        base.close();
        return adresses;
    }
    /**
     * Loads every stored row, whatever its live, block or rank state, as candidates for the health
     * check.
     */
    private void getCdnAddressesForTest(){
        SQLiteDatabase base = new DatabaseHelper(context).getReadableDatabase();
        cdnAddresses = new ArrayList<>();
        Cursor cursor = base.rawQuery("select * from crpt", null);
        if (cursor.moveToFirst()) {
            do {
                CdnAddress cdnAddress = new CdnAddress();
                cdnAddress.url = cursor.getString(1);
                cdnAddress.recived = cursor.getString(2);
                if(cursor.getInt(3) == 1) cdnAddress.lived = true;
                else cdnAddress.lived = false;
                if(cursor.getInt(4) == 1) cdnAddress.blocked = true;
                else cdnAddress.blocked = false;
                cdnAddress.timeBlock = cursor.getString(5);
                cdnAddress.rang = cursor.getInt(6);
                cdnAddresses.add(cdnAddress);
            } while (cursor.moveToNext());
        }
        cursor.close();
        base.close();
    }
    /*===================получение адресов CDN c сервера====================*/
    private void getCdnAddressesByUrl(){
        // Switches apiService to the central host; this also sets tipApi to 1, so the next CDN
        // call rebuilds its own service.
        getApiCrpt();
        Call<CdnListResponse> call = apiService.getCdnList(apiKey, "application/json");
        call.enqueue(new Callback<CdnListResponse>() {
            @Override
            public void onResponse(Call<CdnListResponse> call, Response<CdnListResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    CdnListResponse cdnListResponse = response.body();
                    // On success the stored table is replaced by the new list, then every host is
                    // health-checked to rank it.
                    saveCdnListResponse(cdnListResponse);
                    verifyCdnAddress();
                } else {
                    if(response.code() == 401) {
                        Log.e("get cdn addresses", "неверный токен");
                    }
                    else{
                        Log.e("get cdn addresses", String.valueOf(response.code()));
                    }
                    // On an HTTP error the table and cdnAddresses stay as they were, so a waiting
                    // verification runs against the list already held, and an empty list yields
                    // the "servers unavailable" answer.
                    runPendingVerification();
                }
            }
            @Override
            public void onFailure(Call<CdnListResponse> call, Throwable t) {
                Log.e("get cdn addresses", "сервер недоступен");
                // If the central host cannot be reached, it falls back to the usable rows already
                // stored before letting a waiting verification run.
                getCdnAddressesFromBase();
                runPendingVerification();
            }
        });
    }
    /*===================Начало реализации====================*/
    //вызов в нужном месте программы, даже в главном окне приложения, продукт функции создаем здесь раз
    public void init(String key, String znumIn, Context contextIn) {
        // Stores the key, fiscal drive number and context that every later request and database
        // call relies on.
        znum = znumIn;
        apiKey = key;
        message = "";
        context = contextIn;
        // Example: if the table holds rows whose time1 has passed, a new list is fetched; if all
        // rows are current, the usable ones are loaded directly.
        ArrayList<CdnAddress> updatedCdnAdresses = getUpdatedCdnAddressesFromBase();
        if(updatedCdnAdresses.size() > 0){
            // The fetch is asynchronous, so cdnAddresses is not yet filled when init returns; the
            // callbacks load it later.
            getCdnAddressesByUrl();
        }
        else{
            getCdnAddressesFromBase();
        }
        // Covers a table whose rows are all current but none usable (all dead or still blocked),
        // and an empty table; both trigger a fresh fetch from the central host.
        if(updatedCdnAdresses.size() == 0 && cdnAddresses.size() == 0){
            getCdnAddressesByUrl();
        }
    }
    private void saveCdnListResponse(CdnListResponse cdnListResponse){
        SQLiteDatabase base = new DatabaseHelper(context).getWritableDatabase();
        // Body code 0 means the host list is valid; any other code is logged and the existing
        // table is kept.
        if(cdnListResponse.code == 0){
            // Wipes all old rows, including their ranks and blocks, so every host in the new list
            // starts from scratch.
            base.execSQL("DELETE FROM crpt");
            // All rows share one expiry stamp; once it passes, getUpdatedCdnAddressesFromBase
            // returns them and init fetches again.
            String datePlus = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", 360);
            ArrayList<Host> hosts = cdnListResponse.hosts;
            for(int i=0; i<hosts.size(); i++){
                CdnAddress cdnAddressInfo = new CdnAddress();
                cdnAddressInfo.url = hosts.get(i).getHost();
                cdnAddressInfo.recived = datePlus;
                cdnAddressInfo.lived = false;
                cdnAddressInfo.blocked = false;
                cdnAddressInfo.timeBlock = "";
                // New rows start with live false and rang 0, which keeps them out of the usable
                // list until a health check succeeds.
                cdnAddressInfo.rang = 0;
                cdnAddressInfo.saveToBase(context);
            }
        }
        else{
            Log.e("cdn", String.valueOf(cdnListResponse.description));
        }
        base.close();
    }
    /*===================проверка адресов CDN====================*/
    private void verifyCdnAddress(){
        getCdnAddressesForTest();
        // A one-element array so the anonymous callbacks can count down a shared number of
        // outstanding checks.
        int[] remaining = new int[]{cdnAddresses.size()};
        if(cdnAddresses.size() > 0){
            for(CdnAddress cdnAddress : cdnAddresses){
                // The service is rebuilt for each host before its call is created, so each call
                // goes to its own host.
                getApiCdn(cdnAddress.getUrl());
                Call<CdnVerifyResponse> call = apiService.checkCdn(apiKey, "application/json");
                // Captured separately in each iteration, so every callback measures its own round
                // trip.
                long startTime = System.currentTimeMillis();
                call.enqueue(new Callback<CdnVerifyResponse>() {
                    @Override
                    public void onResponse(Call<CdnVerifyResponse> call, Response<CdnVerifyResponse> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            CdnVerifyResponse cdnVerifyResponse = response.body();
                            if(cdnVerifyResponse.code == 0){
                                long elapsedTime = System.currentTimeMillis() - startTime;
                                cdnAddress.lived = true;
                                // The measured time becomes the rank. Example: a reply after 180
                                // ms stores rang 180, which sorts ahead of a host that took 300
                                // ms.
                                cdnAddress.rang = (int)elapsedTime;
                                Log.d("cdn time", String.valueOf(elapsedTime));
                            }
                            else{
                                Log.e("cdn verify", String.valueOf(cdnVerifyResponse.description));
                                cdnAddress.lived = false;
                                cdnAddress.rang = 0;
                            }
                            // Saved by url, so the existing row for this host is updated in place.
                            cdnAddress.saveToBase(context);
                        } else {
                            // An HTTP error leaves this host's row as stored, which after a fresh
                            // list means live 0 and rang 0, so the host stays unusable.
                            if(response.code() == 401) {
                                Log.e("cdn verify", "неверный токен");
                            }
                            else{
                                Log.e("cdn verify", String.valueOf(response.code()));
                            }
                        }
                        onCdnChecked(remaining);
                    }
                    @Override
                    public void onFailure(Call<CdnVerifyResponse> call, Throwable t) {
                        cdnAddress.lived = false;
                        cdnAddress.rang = 0;
                        cdnAddress.saveToBase(context);
                        onCdnChecked(remaining);
                    }
                });
            }
            // The checks are asynchronous; onCdnChecked reloads the usable list again as each
            // result arrives.
            getCdnAddressesFromBase();
        }
        else{
            // With no stored hosts there is nothing to check, so a waiting verification runs now
            // and answers that no servers are available.
            runPendingVerification();
        }
    }
    /**
     * Example with three hosts: if the first check succeeds with rang 80, the reload finds one
     * usable host and a waiting verification starts at once. If all three fail, the count reaches
     * 0 and the verification runs against an empty list.
     */
    private void onCdnChecked(int[] remaining){
        remaining[0]--;
        getCdnAddressesFromBase();
        if(cdnAddresses.size() > 0 || remaining[0] == 0) runPendingVerification();
    }
    private void runPendingVerification(){
        // onCdnChecked can call this several times, but the flag lets the waiting check start only
        // once.
        if(verifyPending){
            verifyPending = false;
            verifyCodeOnCdn();
        }
    }
    /*===================Проверяем код маркировки====================*/
    public void verifyMarkingCode(String gtin, String serial, String markingCodeNormal) {
        // A fresh answer per call; the gtin, serial and mark are echoed back to the listener with
        // the verdict.
        answerMarkingCode = new AnswerMarkingCode();
        answerMarkingCode.gtin = gtin;
        answerMarkingCode.serial = serial;
        answerMarkingCode.mark = markingCodeNormal;
        if(autonomousMode == true){
            answerMarkingCode.canSold = true;
            // an emergency reply covers only the code it answered: this one is checked again
            autonomousMode = false;
            // autonomousMode was cleared just above, so this call takes the other branch: it
            // creates a new answer object and checks the code on a host as usual.
            verifyMarkingCode(gtin, serial, markingCodeNormal);
        }
        else{
            // Without a host list, init is run again; it may load stored rows at once or start an
            // asynchronous fetch.
            if(cdnAddresses.size() == 0){
                currentAddress = 0;
                init(apiKey, znum, context);
            }
            // The request always carries exactly one code, which is why only the first entry of
            // the response's codes is read.
            verificationRequest = new VerificationRequest(
                    new String[]{markingCodeNormal},
                    znum
            );
            // If init left the list empty, the check waits for runPendingVerification; otherwise
            // it is sent immediately.
            if(cdnAddresses.size() == 0) verifyPending = true;
            else verifyCodeOnCdn();
        }
    }
    /**
     * Fills the stored answer and delivers it; with no listener set, the result is dropped without
     * touching the answer.
     */
    public void sendAnswer(int code1, String message1, Boolean canSold1, String reqId1, String reqTime1){
        if (verificationResultListener != null) {
            answerMarkingCode.code = code1;
            answerMarkingCode.message = message1;
            answerMarkingCode.canSold = canSold1;
            answerMarkingCode.reqId = reqId1;
            answerMarkingCode.reqTime = reqTime1;
            verificationResultListener.onVerificationResult(answerMarkingCode);
        }
    }
    private void verifyCodeOnCdn() {
        // Single-element arrays let the callback set results. The defaults (code 1, not sellable,
        // empty message) reach the listener unchanged on paths that set nothing, such as a body
        // code other than 0 or a 4xx other than 401 and 429.
        int[] code = new int[]{1};
        Boolean[] canSold = new Boolean[]{false};
        String[] message = new String[]{""};
        String[] reqId = new String[]{""};
        Long[] reqTime = new Long[]{0l};
        //Если список адресов проверочных не пуст, он заполняется при проверки кода маркировки в случае отсутствия
        if(cdnAddresses.size() > 0 ){
            //получает текущий адрес сервера из списка имеющихся или всегда первый
            CdnAddress currentCdnAddress = cdnAddresses.get(currentAddress);
            //открываем сервис для работы с сервером
            getApiCdn(currentCdnAddress.getUrl());

            Call<VerificationResponse> call = apiService.verifyMarkingCode(apiKey, "application/json", verificationRequest);
            call.enqueue(new Callback<VerificationResponse>() {
                @Override
                public void onResponse(Call<VerificationResponse> call, Response<VerificationResponse> response) {
                    VerificationResponse verificationResponse = response.body();
                    // HTTP 203 lies in the 2xx range and would count as successful, so it is
                    // excluded here and handled as an emergency below.
                    if (response.code() != 203 && response.isSuccessful() && response.body() != null) {
                        // Any real answer clears the retry marker, so the next failure on this
                        // host gets its one retry again.
                        numRepeat = 0;
                        // A body code other than 0 leaves the default not-sellable answer.
                        if(verificationResponse.code == 0) {
                            code[0] = 0;
                            reqId[0] = verificationResponse.requestId;
                            reqTime[0] = verificationResponse.requestTimestamp;
                            CodeInfo codeInfo = verificationResponse.codes.get(0);
                            // Checks the flags in order (valid, found, utilised, verified, not
                            // sold, not blocked, realizable), and the first one that fails decides
                            // the message.
                            if (codeInfo.valid == true) {
                                if (codeInfo.found == true) {
                                    if (codeInfo.utilised == true) {
                                        if (codeInfo.verified == true) {
                                            if (codeInfo.sold == false) {
                                                if (codeInfo.blocked == false) {
                                                    //проверка на нахождение в обороте
                                                    if (codeInfo.realizable) {
                                                        //для групп 8, 13 и 15 дополнительно проверяется срок годности
                                                        if (codeInfo.groupIds.contains(8) || codeInfo.groupIds.contains(13) || codeInfo.groupIds.contains(15)) {
                                                            // For groups 8, 13 and 15 the expiry must still be
                                                            // ahead. The current time is formatted with the same
                                                            // pattern and parsed back, so both sides are read
                                                            // the same way. Example: an expiry later than now
                                                            // gives "успешно", an earlier one gives the expired
                                                            // message.
                                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                                            // A missing expiry date in these groups does not
                                                            // block the sale.
                                                            if (codeInfo.expireDate != null) {
                                                                try {
                                                                    // Преобразуем строку даты в объект Date
                                                                    Date expirationDate = sdf.parse(codeInfo.expireDate);
                                                                    // Сравниваем текущую дату с милисекундной погрешностью
                                                                    if (sdf.parse(DateUtils.getCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).before(expirationDate)) {
                                                                        canSold[0] = true;
                                                                        message[0] = "успешно";
                                                                    } else {
                                                                        Log.e("check code", "истек срок годности");
                                                                        canSold[0] = false;
                                                                        message[0] = "истек срок годности";
                                                                    }
                                                                } catch (ParseException e) {
                                                                    // A malformed date escapes the callback as an
                                                                    // unchecked exception, and no answer is sent.
                                                                    throw new RuntimeException(e);
                                                                }
                                                            } else {
                                                                canSold[0] = true;
                                                                message[0] = "успешно";
                                                            }
                                                        }
                                                        //остальные группы пропускаем
                                                        else {
                                                            canSold[0] = true;
                                                            message[0] = "успешно";
                                                        }
                                                    }
                                                    else {
                                                        //проверка на серую зону
                                                        if (codeInfo.groupIds.contains(3) && codeInfo.grayZone) {
                                                            // A code that is not realizable is still sellable
                                                            // when its groups include 3 and grayZone is set. For
                                                            // example, groupIds [3] with grayZone true passes,
                                                            // while [3] with grayZone false is rejected.
                                                            canSold[0] = true;
                                                            message[0] = "успешно";
                                                        } else {
                                                            Log.e("check code", "не введен в оборот");
                                                            canSold[0] = false;
                                                            message[0] = "не введен в оборот";
                                                        }
                                                    }
                                                } else {
                                                    Log.e("check code", "код заблокирован ОГВ");
                                                    canSold[0] = false;
                                                    message[0] = "код заблокирован ОГВ ";
                                                }
                                            } else {
                                                Log.e("check code", "товар уже продан");
                                                canSold[0] = false;
                                                message[0] = "товар уже продан";
                                            }
                                        } else {
                                            Log.e("check code", "криптопроверка не пройдена");
                                            canSold[0] = false;
                                            message[0] = "криптопроверка не пройдена";
                                        }
                                    } else {
                                        // A code that is not utilised gets the same message as one
                                        // that was not found.
                                        Log.e("check code", "код не найден");
                                        canSold[0] = false;
                                        message[0] = "отсутствуют данные о товаре";
                                    }
                                } else {
                                    Log.e("check code", "код не найден");
                                    canSold[0] = false;
                                    message[0] = "отсутствуют данные о товаре";
                                }
                            } else {
                                Log.e("check code", "код не валидный");
                                canSold[0] = false;
                                message[0] = "неверная структура марки";
                            }
                        }
                    }
                    else {
                        // An emergency reply allows the sale and switches on autonomousMode for
                        // the next verifyMarkingCode call.
                        if(response.code() == 203) {
                            Log.e("check code", "аварийная ситуация ГИС МТ");
                            canSold[0] = true;
                            message[0] = "аварийная ситуация ГИС МТ";
                            autonomousMode = true;
                        }
                        else {
                            // Client errors: 401 and 429 are handled, and any other 4xx falls
                            // through to the default not-sellable answer.
                            if(response.code() < 500){
                                if(response.code() == 401) {
                                    Log.e("check code", "неверный токен");
                                    canSold[0] = false;
                                    message[0] = "ошибка при аторизации, обновите токен";
                                }
                                else{
                                    // Example: the first 429 sets numRepeat to 1 and resends to
                                    // the same host. A second 429 blocks that host, reloads the
                                    // usable list and restarts at index 0. The return skips
                                    // sendAnswer because the recursive call answers instead.
                                    if(response.code() == 429) {
                                        Log.e("check code", "ошибка 429");
                                        if(numRepeat == 0){
                                            numRepeat = 1;
                                            verifyCodeOnCdn();
                                        }
                                        else{
                                            numRepeat = 0;
                                            // The block lasts the amount getDatePlus adds;
                                            // getCdnAddressesFromBase skips the host until its
                                            // time2 is passed.
                                            String blockedTime = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", 15);
                                            currentCdnAddress.setBlockedAddress(blockedTime, context);
                                            getCdnAddressesFromBase();
                                            currentAddress = 0;
                                            verifyCodeOnCdn();
                                        }
                                        return;
                                    }
                                }
                            }
                            else{
                                /*ошибка сервера*/
                                Log.e("check code", String.valueOf(response.code()));
                                // A server error gets one immediate retry on the same host, with
                                // the same counting as for 429.
                                if(numRepeat == 0){
                                    numRepeat = 1;
                                    verifyCodeOnCdn();
                                    return;
                                }
                                else{
                                    numRepeat = 0;
                                    // On a repeated server error with body code 5000, the sale is
                                    // allowed and autonomous mode is set rather than blocking the
                                    // host.
                                    if(verificationResponse != null && verificationResponse.code == 5000){
                                        Log.e("check code", "сервис трансграничной проверки кодов недоступен");
                                        canSold[0] = true;
                                        message[0] = "сервис трансграничной проверки кодов недоступен";
                                        autonomousMode = true;
                                    }
                                    else {
                                        // Otherwise the host is blocked and the request moves on;
                                        // the recursion ends once the reloaded list is empty,
                                        // which sends the "servers unavailable" answer.
                                        String blockedTime = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", 15);
                                        currentCdnAddress.setBlockedAddress(blockedTime, context);
                                        getCdnAddressesFromBase();
                                        currentAddress = 0;
                                        verifyCodeOnCdn();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Reached only on paths that did not hand off to a recursive call, so each
                    // request gets exactly one answer.
                    sendAnswer(code[0], message[0], canSold[0], reqId[0], String.valueOf(reqTime[0]));
                }
                @Override
                public void onFailure(Call<VerificationResponse> call, Throwable t) {
                    // Transport failures block the host at once without a retry, then try the next
                    // usable host.
                    Log.e("check code", t.toString());
                    String blockedTime = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", 15);
                    currentCdnAddress.setBlockedAddress(blockedTime, context);
                    getCdnAddressesFromBase();
                    currentAddress = 0;
                    verifyCodeOnCdn();
                }
            });
        }
        else{
            // No usable host is left: the code is refused with the "servers unavailable" message
            // and code 1.
            canSold[0] = false;
            message[0] = "серверы проверки кодов маркировки недоступны";
            sendAnswer(code[0], message[0], canSold[0], reqId[0], String.valueOf(reqTime[0]));
        }
    }
    /*==========================================интерфес обработчик на готовность ответа=======================================*/
    private OnVerificationResultListener verificationResultListener;
    /**
     * Replaces any earlier listener; with null, sendAnswer delivers nothing.
     */
    public void setOnVerificationResultListener(OnVerificationResultListener listener) {
        this.verificationResultListener = listener;
    }
    public interface OnVerificationResultListener {
        void onVerificationResult(AnswerMarkingCode answer);
    }
    /**
     * Result handed to the listener. code is 0 when the host returned body code 0 and 1 otherwise;
     * reqTime is the server timestamp as text, or "0" when none was received.
     */
    public class AnswerMarkingCode{
        public String gtin;
        public String serial;
        public String mark;
        public Integer code;
        public String message;
        public String reqId;
        public String reqTime;
        public Boolean canSold;
    }
    /*================================задание сущности - списка хостов=================================*/
    private static class CdnListResponse {
        /**
         * Code 0 marks a usable host list; description is only logged when the code is not 0.
         */
        @SerializedName("code")
        private int code;
        @SerializedName("description")
        private String description;
        @SerializedName("hosts")
        private ArrayList<Host> hosts;
    }
    /*======================================задание модели - хост==========================================*/
    private static class Host {
        /**
         * Host URL used as the Retrofit base URL and as the row key in the crpt table.
         */
        @SerializedName("host")
        private String host;
        public String getHost(){
            return host;
        }
    }
    /*======================================задание модели - сущности проверки кода маркировки==========================================*/
    private static class VerificationRequest {
        /**
         * Serialized as the JSON request body; codes always holds a single marking code here.
         */
        @SerializedName("codes")
        private String[] codes;
        @SerializedName("fiscalDriveNumber")
        private String fiscalDriveNumber;

        public VerificationRequest(String[] codes, String fiscalDriveNumber) {
            this.codes = codes;
            this.fiscalDriveNumber = fiscalDriveNumber;
        }
    }
    /*======================================задание сущности - ответа на проверку кода маркировки==========================================*/
    private static class VerificationResponse {
        /**
         * Code 0 means codes holds results; requestId and requestTimestamp are copied into the
         * answer.
         */
        private int code;
        private String description;
        @SerializedName("reqId")
        private String requestId;
        @SerializedName("reqTimestamp")
        private long requestTimestamp;
        private List<CodeInfo> codes;
    }
    /*======================================задание модели - кода просмотра кода маркировки==========================================*/
    private class CodeInfo {
        /**
         * Only valid, found, utilised, verified, sold, blocked, realizable, groupIds, expireDate
         * and grayZone affect the verdict; the other fields are parsed but not read here.
         */
        private String cis;
        @SerializedName("groupIds")
        private List<Integer> groupIds;
        private boolean valid;
        @SerializedName("errorCode")
        private int errorCode;
        private boolean found;
        private boolean utilised;
        @SerializedName("producerInn")
        private String producerInn;
        @SerializedName("isTracking")
        private boolean tracking;
        @SerializedName("productionDate")
        private String productionDate;
        @SerializedName("printView")
        private String printView;
        @SerializedName("expireDate")
        private String expireDate;
        @SerializedName("isBlocked")
        private boolean blocked;
        @SerializedName("packageType")
        private String packageType;
        @SerializedName("grayZone")
        private boolean grayZone;
        private String gtin;
        @SerializedName("innerUnitCount")
        private int innerUnitCount;
        private boolean sold;
        private boolean verified;
        @SerializedName("soldUnitCount")
        private int soldUnitCount;
        private boolean realizable;
    }
    /*======================================задание модели - адреса сервера==========================================*/
    private static class CdnAddress {
        /**
         * Maps to the crpt columns: url to url, recived to time1, lived to live, blocked to blk,
         * timeBlock to time2, rang to rang.
         */
        private String url;
        private String recived;
        private boolean lived;
        private boolean blocked;
        private String timeBlock;
        private int rang;

        //получить адрес
        public String getUrl() {
            return url;
        }

        //дата получения данных
        public String getRecived() {
            return recived;
        }

        /**
         * Upserts by url: the first row with this url is updated, and otherwise a new row is
         * inserted.
         */
        public void saveToBase(Context context) {
            SQLiteDatabase base = new DatabaseHelper(context).getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("url", this.url);
            cv.put("time1", this.recived);
            if(this.lived) cv.put("live", 1);
            else cv.put("live", 0);
            if(this.blocked == true) cv.put("blk", 1);
            else cv.put("blk", 0);
            cv.put("time2", this.timeBlock);
            cv.put("rang", rang);
            Cursor cursor = base.rawQuery("select * from crpt where url = ? ", new String[]{String.valueOf(this.url)});
            if (cursor.moveToFirst()) {
                base.update("crpt", cv, "_id = "
                        + String.valueOf(cursor.getInt(0)), null);
            }
            else {
                base.insert("crpt", null, cv);
            }
            cursor.close();
            base.close();
        }

        //установка свойств при блокировки адреса
        public void setBlockedAddress(String timeBlock, Context context) {
            // The usable-list query filters on time2, not blk, so a blocked host comes back once
            // its block time has passed.
            this.blocked = true;
            this.timeBlock = timeBlock;
            this.saveToBase(context); // сохранение изменений
        }
    }
    /*======================================задание модели - проверки адреса==========================================*/
    private static class CdnVerifyResponse {
        /**
         * Code 0 marks a healthy host; the ranking uses the locally measured round trip, not
         * avgTimeMs.
         */
        @SerializedName("code")
        private int code;
        @SerializedName("description")
        private String description;
        @SerializedName("avgTimeMs")
        private Integer avgTimeMs;
    }
    /*===================интерфейс вызова - обработки ошибок обращения====================*/
    private interface ApiService {
        /**
         * Paths start with "/", so Retrofit resolves them against the host root of whichever base
         * URL the service was built with.
         */
        @GET("/api/v4/true-api/cdn/info")
        Call<CdnListResponse> getCdnList(
                @Header("X-API-KEY") String apiKey,
                @Header("Content-Type") String contentType
        );

        /**
         * Posts the one-code request; the API key goes in the X-API-KEY header on all three calls.
         */
        @POST("/api/v4/true-api/codes/check")
        Call<VerificationResponse> verifyMarkingCode(
                @Header("X-API-KEY") String apiKey,
                @Header("Content-Type") String contentType,
                @Body VerificationRequest request
        );

        /**
         * Health check used by verifyCdnAddress to mark a host live and time its response.
         */
        @GET("/api/v4/true-api/cdn/health/check")
        Call<CdnVerifyResponse> checkCdn(
                @Header("X-API-KEY") String apiKey,
                @Header("Content-Type") String contentType
        );
    }
}
