/*
 * Sends two kinds of barcode requests to the server and routes each result back to the screen: a
 * product lookup for a scanned barcode in the catalog category on display, and the deletion of a
 * barcode. Both first check cafe.stat and only show a red toast when sending is blocked. Otherwise
 * they launch an IO coroutine that polls until the shared internetFree flag is true, claims it,
 * and releases it once the call returns or throws. Every UI reaction runs on the main thread
 * through withContext(Dispatchers.Main): one start hook, then exactly one outcome hook.
 */
package ru.norvilio.norvilio.kassakafe.views

import android.content.ServiceConnection
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import ru.norvilio.norvilio.kassakafe.models.ApiCrpt
import ru.norvilio.norvilio.kassakafe.models.Barcode
import ru.norvilio.norvilio.kassakafe.models.Item
import ru.norvilio.norvilio.kassakafe.models.SendBarcode
import ru.norvilio.norvilio.kassakafe.models.SendQueryProduct
import ru.norvilio.norvilio.kassakafe.utils.NorvilioApi
import ru.norvilio.norvilio.kassakafe.utils.SerialListener

/**
 * Besides hosting the fragments through their interaction listeners, the activity receives
 * service-connection, serial-port and verification-result callbacks.
 */
class MainActivity : AppCompatActivity() , NavigationView.OnNavigationItemSelectedListener,
KatalogFragment.OnFragmentInteractionListener,
BasketFragment.OnFragmentInteractionListener,
AuthorisationFragment.OnFragmentInteractionListener,
SettingsFragment.OnFragmentInteractionListener,
SmenaFragment.OnFragmentInteractionListener,
KlientFragment.OnFragmentInteractionListener,
MessageFragment.OnFragmentInteractionListener,
PaymentFragment.OnFragmentInteractionListener,
OperationFragment.OnFragmentInteractionListener,
OrdersFragment.OnFragmentInteractionListener,
TovarFragment.OnFragmentInteractionListener,
SmenaListFragment.OnFragmentInteractionListener,
KassaListFragment.OnFragmentInteractionListener,
OtchetFragment.OnFragmentInteractionListener,
SettingsMenuFragment.OnFragmentInteractionListener,
OtchetOperationFragment.OnFragmentInteractionListener,
SkladFragment.OnFragmentInteractionListener,
TableFragment.OnFragmentInteractionListener,
DeliveryFragment.OnFragmentInteractionListener,
TabelFragment.OnFragmentInteractionListener,
SellerListFragment.OnFragmentInteractionListener,
SellerDocFragment.OnFragmentInteractionListener,
MooverListFragment.OnFragmentInteractionListener,
MooverDocFragment.OnFragmentInteractionListener,
KatalogListFragment.OnFragmentInteractionListener,
InventarFragment.OnFragmentInteractionListener,
WriteOffFragment.OnFragmentInteractionListener,
AmountFragment.OnFragmentInteractionListener,
KeyboardFragment.OnFragmentInteractionListener,
OptionFragment.OnFragmentInteractionListener,
DateTimeFragment.OnFragmentInteractionListener,
EndDateFragment.OnFragmentInteractionListener,
MarkFragment.OnFragmentInteractionListener,
WeightFragment.OnFragmentInteractionListener,
ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {
    // Category index for the next product query; zero means no category is chosen, and then
    // nothing is sent.
    var newBarcodeCatalog = 0
    // Item from the last product query that the server answered with "OK"; it is set on the IO
    // thread before onQueryProductOk runs.
    var product: Item? = null
    // Must be assigned before either request starts; if it is unset, the access throws inside the
    // try and is reported through the generic error hook.
    lateinit var norvilioApi: NorvilioApi


    // Queries the server about the pending newBarcodeProduct, but only while the catalog fragment
    // tagged "katalog" is visible.
    fun sendToServerQueryProduct() {
        if (cafe.stat) {
            // The reset means a stale index from an earlier call can never leak into this one.
            newBarcodeCatalog = 0
            val fragment = manager.findFragmentByTag("katalog") as KatalogFragment?
            if (fragment?.isVisible == true) {
                newBarcodeCatalog = fragment.getCategoryIndex()
            }
            // Example: if the catalog is hidden or its index is 0, the check fails and no request
            // or hook runs at all.
            if (newBarcodeCatalog > 0) {
                CoroutineScope(Dispatchers.IO).launch {
                    // wait until no other request is using the connection
                    while (!internetFree) {
                        // Checks again every 100 ms, so a request waits for the one in flight
                        // instead of sharing the connection.
                        delay(100)
                    }
                    internetFree = false
                    withContext(Dispatchers.Main) {
                        onQueryProductStart()
                    }
                    // The pending barcode and category are copied into the request and cleared
                    // before sending, so a failed query does not keep them for the next scan.
                    val forSend = SendQueryProduct.getForSend(ctx)
                    forSend.barcode = newBarcodeProduct
                    forSend.category = newBarcodeCatalog
                    newBarcodeProduct = ""
                    newBarcodeCatalog = 0
                    try {
                        val response = norvilioApi.sendQueryProduct(forSend)
                        // Frees the connection as soon as the call returns, before the UI is
                        // updated, so a waiting request can start.
                        internetFree = true
                        if (response != null) {
                            if (response.isSuccessful) {
                                // If the body is null, the assertion throws, and the generic
                                // Throwable handler reports it.
                                val product = response.body()!!
                                // Only the message "OK" counts as found: the reply is saved to the
                                // local base, and its item and option are kept before
                                // onQueryProductOk; any other message is reported as rejected.
                                if (product.message == "OK") {
                                    product.saveToBase(ctx)
                                    this@MainActivity.product = product.item
                                    option = product.option
                                    withContext(Dispatchers.Main) {
                                        onQueryProductOk()
                                    }
                                } else {
                                    withContext(Dispatchers.Main) {
                                        onQueryProductRejected()
                                    }
                                }
                            } else {
                                // A non-2xx HTTP status is handled the same way as a null
                                // response.
                                withContext(Dispatchers.Main) {
                                    onQueryProductNoResponse()
                                }
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                onQueryProductNoResponse()
                            }
                        }
                    } catch (error: HttpException) {
                        internetFree = true
                        error.printStackTrace()
                        withContext(Dispatchers.Main) {
                            onQueryProductHttpError(error)
                        }

                    } catch (error: Throwable) {
                        internetFree = true
                        error.printStackTrace()
                        withContext(Dispatchers.Main) {
                            onQueryProductError(error)
                        }
                    }

                }
            }
        } else {
            redToast("Отправка данных заблокирована")
        }
    }


    // Asks the server to delete the given barcode, with the same waiting and flag handling as the
    // product query but with no catalog check.
    fun delFromServerBarcode(barcode: Barcode) {
        if (cafe.stat) {
            CoroutineScope(Dispatchers.IO).launch {
                // wait until no other request is using the connection
                while (!internetFree) {
                    delay(100)
                }
                internetFree = false
                withContext(Dispatchers.Main) {
                    onDelBarcodeStart()
                }
                val forSend = SendBarcode.getForSend(ctx)
                forSend.barcode = barcode
                try {
                    val response = norvilioApi.sendDelBarcode(forSend)
                    internetFree = true
                    if (response != null) {
                        // Success depends only on a 2xx status; the response body is never read.
                        if (response.isSuccessful) {
                            withContext(Dispatchers.Main) {
                                onBarcodeDeleted()
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                onBarcodeNotDeleted()
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            onBarcodeNotDeleted()
                        }
                    }
                } catch (error: HttpException) {
                    internetFree = true
                    error.printStackTrace()
                    withContext(Dispatchers.Main) {
                        onDelBarcodeHttpError(error)
                    }

                } catch (error: Throwable) {
                    internetFree = true
                    error.printStackTrace()
                    withContext(Dispatchers.Main) {
                        onDelBarcodeError(error)
                    }
                }

            }
        } else {
            // When sending is blocked, no coroutine is started and no delete hook runs.
            redToast("Отправка данных заблокирована")
        }
    }

}
