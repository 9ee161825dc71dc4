package com.brareto.mughasilprovider;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The Retrofit client for Network.Service. Its base URL is a setting: the system property
 * api.url, else the environment variable API_URL, else the API stand-in on this machine.
 */
public class Client {

    public static Retrofit client = getClient();

    public static Retrofit getClient() {
        String baseUrl = System.getProperty("api.url", System.getenv("API_URL"));
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "http://localhost:8765/";
        }
        // Built again only when the setting has changed since the last build.
        if (client == null || !client.baseUrl().toString().equals(baseUrl)) {
            client = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks run on the main thread, as Retrofit does by itself on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return client;
    }
}
