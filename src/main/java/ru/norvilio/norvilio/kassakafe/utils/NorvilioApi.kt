/*
 * Retrofit builds the implementation of this interface. Each method is a suspend call, so it must
 * run inside a coroutine, and it returns a Response. The caller checks isSuccessful and the code;
 * on an HTTP error body() is null instead of an exception. Network failures still throw from the
 * call. Several request types are reused across endpoints, so the body type alone does not
 * identify the call.
 */
package ru.norvilio.norvilio.kassakafe.utils

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

import ru.norvilio.norvilio.kassakafe.models.Answer
import ru.norvilio.norvilio.kassakafe.models.AskRegistration
import ru.norvilio.norvilio.kassakafe.models.Cafe
import ru.norvilio.norvilio.kassakafe.models.CodeSend
import ru.norvilio.norvilio.kassakafe.models.DataResive
import ru.norvilio.norvilio.kassakafe.models.DataResiveOrder
import ru.norvilio.norvilio.kassakafe.models.DataResiveProduct
import ru.norvilio.norvilio.kassakafe.models.DataResiveSellerDoc
import ru.norvilio.norvilio.kassakafe.models.DataResiveSmena
import ru.norvilio.norvilio.kassakafe.models.Order
import ru.norvilio.norvilio.kassakafe.models.ProductLoad
import ru.norvilio.norvilio.kassakafe.models.RegAnswer
import ru.norvilio.norvilio.kassakafe.models.SendBarcode
import ru.norvilio.norvilio.kassakafe.models.SendFindBarcode
import ru.norvilio.norvilio.kassakafe.models.SendInventar
import ru.norvilio.norvilio.kassakafe.models.SendKkm
import ru.norvilio.norvilio.kassakafe.models.SendMooverDoc
import ru.norvilio.norvilio.kassakafe.models.SendOrders
import ru.norvilio.norvilio.kassakafe.models.SendPayPlans
import ru.norvilio.norvilio.kassakafe.models.SendPosition
import ru.norvilio.norvilio.kassakafe.models.SendPrice
import ru.norvilio.norvilio.kassakafe.models.SendQuery
import ru.norvilio.norvilio.kassakafe.models.SendQueryProduct
import ru.norvilio.norvilio.kassakafe.models.SendQuerySbpQr
import ru.norvilio.norvilio.kassakafe.models.SendSellerDoc
import ru.norvilio.norvilio.kassakafe.models.SendWriteOff
import ru.norvilio.norvilio.kassakafe.models.SendZakaz

/**
 * The backend's calls, built by Controller.api on Constants.SERVERADDRESS. Every call is a POST to
 * api/<method name> with a JSON body (none for getDemo, a JSON string for getCafe and updateCafe).
 */
interface NorvilioApi {
    @POST("api/getDemo")
    suspend fun getDemo(): Response<DataResive>

    /**
     * The raw String is passed to the converter as it is, not wrapped in an object.
     */
    @POST("api/getCafe")
    suspend fun getCafe(@Body idcafe: String): Response<DataResive>

    @POST("api/updateCafe")
    suspend fun updateCafe(@Body idcafe: String): Response<DataResive>

    /**
     * Sends the same SendOrders body as sendKassa but expects a product list back.
     */
    @POST("api/getProd")
    suspend fun getProd(@Body orders: SendOrders): Response<ArrayList<ProductLoad>>

    @POST("api/checkUpdate")
    suspend fun checkUpdate(@Body code: CodeSend): Response<Answer>

    @POST("api/sendKassa")
    suspend fun sendKassa(@Body orders: SendOrders): Response<DataResiveOrder>

    @POST("api/resendOrders")
    suspend fun resendOrders(@Body orders: SendOrders): Response<Answer>

    /**
     * The nullable type argument lets the parsed body itself be null, on top of body() being null
     * for a failed response.
     */
    @POST("api/openSmena")
    suspend fun openSmena(@Body orders: SendOrders): Response<DataResiveSmena?>

    @POST("api/getDocSeller")
    suspend fun getDocSeller(@Body code: CodeSend): Response<DataResiveSellerDoc>

    @POST("api/sendSeller")
    suspend fun sendSeller(@Body doc: SendSellerDoc): Response<Answer>

    @POST("api/sendZakaz")
    suspend fun sendZakaz(@Body zakaz: SendZakaz): Response<Answer>

    @POST("api/sendMoover")
    suspend fun sendMoover(@Body doc: SendMooverDoc): Response<Answer>

    @POST("api/sendInventars")
    suspend fun sendInventars(@Body inventar: SendInventar): Response<Answer>

    /**
     * Shares SendPayPlans with entryPayPlans: one reads orders back, the other only gets an
     * Answer.
     */
    @POST("api/getOrders")
    suspend fun getOrders(@Body payPlans: SendPayPlans): Response<ArrayList<Order>>

    @POST("api/entryPayPlans")
    suspend fun entryPayPlans(@Body payPlans: SendPayPlans): Response<Answer>

    /**
     * The body comes from SendWriteOff.getForSend, which reads the pending write-offs from the
     * local base.
     */
    @POST("api/sendWriteOffs")
    suspend fun sendWriteOffs(@Body writeOffs: SendWriteOff): Response<Answer>

    /**
     * sendAddBarcode and sendDelBarcode post the same SendBarcode shape; only the path differs.
     */
    @POST("api/sendAddBarcode")
    suspend fun sendAddBarcode(@Body barcode: SendBarcode): Response<Answer>

    @POST("api/sendFindBarcode")
    suspend fun sendFindBarcode(@Body barcode: SendFindBarcode): Response<Answer>

    @POST("api/sendQueryProduct")
    suspend fun sendQueryProduct(@Body query: SendQueryProduct): Response<DataResiveProduct>

    @POST("api/sendDelBarcode")
    suspend fun sendDelBarcode(@Body barcode: SendBarcode): Response<Answer>

    @POST("api/sendPosition")
    suspend fun sendPosition(@Body position: SendPosition): Response<Answer>

    @POST("api/sendPrice")
    suspend fun sendPrice(@Body price: SendPrice): Response<Answer>

    @POST("api/sendKkm")
    suspend fun sendKkm(@Body kkm: SendKkm): Response<Answer>

    /**
     * Returns a bare list of integers with no Answer wrapper.
     */
    @POST("api/checkKassa")
    suspend fun checkKassa(@Body query: SendQuery): Response<ArrayList<Int>>

    /**
     * The four SBP QR calls share SendQuerySbpQr and return an unparsed String, which the caller
     * interprets.
     */
    @POST("api/creationSbpQr")
    suspend fun creationSbpQr(@Body query: SendQuerySbpQr): Response<String>

    @POST("api/cancelSbpQr")
    suspend fun cancelSbpQr(@Body query: SendQuerySbpQr): Response<String>

    @POST("api/revocationSbpQr")
    suspend fun revocationSbpQr(@Body query: SendQuerySbpQr): Response<String>

    @POST("api/statusSbpQr")
    suspend fun statusSbpQr(@Body query: SendQuerySbpQr): Response<String>

    /**
     * Returns a Cafe object directly rather than an Answer.
     */
    @POST("api/getSett")
    suspend fun getSett(@Body code: CodeSend): Response<Cafe>

    @POST("api/regCafe")
    suspend fun regCafe(@Body registration: AskRegistration): Response<RegAnswer>
}
