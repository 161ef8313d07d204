/*
 * Builds the NorvilioApi Retrofit client for the address in Constants.SERVERADDRESS. It waits up
 * to 10 seconds to connect and 30 seconds for each read and write, and parses JSON with a lenient
 * Gson.
 */
package ru.norvilio.norvilio.kassakafe.utils

import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

//----------------------------------Retrofit---------------------------------------------

object Controller {

    /**
     * The getter builds a new OkHttpClient, Gson and Retrofit on every access, so a later change
     * to SERVERADDRESS applies to the next access.
     */
    @JvmStatic
    val api: NorvilioApi
        get() {
            val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(30,TimeUnit.SECONDS)
                    .readTimeout(30,TimeUnit.SECONDS)
                    .build()
            val gson= GsonBuilder()
                    .setLenient()
                .create()
            return Retrofit.Builder()
                    .client(client)
                    .baseUrl(Constants.SERVERADDRESS)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .create(NorvilioApi::class.java)
        }
}
//----------------------------------Retrofit .END------------------------------------------------------------
