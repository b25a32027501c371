/*
 * HTTP client for the SMS server. Each request method builds a form POST to a command URL (entry
 * point + SmsCmd class name + action) and sends it asynchronously with OkHttp. It expects a JSON
 * object whose "list" array goes to ServerArrayCallback.onSuccess, and reports transport errors,
 * non-2xx responses and unparsable bodies through onFailure. The static initializer installs a
 * process-wide CookieManager. Each new OkHttpClient wraps that handler in its cookie jar, so
 * cookies set by getConfig are sent again with later getSmsToSend calls. The returned Call lets
 * the caller cancel, and the callbacks run on OkHttp threads, not the UI thread.
 */
package com.renrenix.sms;

import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrenix.android.JSONWraper;

import renrenix.cmds.SmsCmd;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import telnovo.util.Str;

public class RenreNixServer {

    static {
        // Runs once, when the class loads, and so before any request. Each client's
        // JavaNetCookieJar reads CookieHandler.getDefault() at build time.
        Log.d("RenreNixServer", "Static INIT");
        // mantem cookie entre chamadas
        CookieManager.setDefault(new CookieManager());
    }

    public interface ServerCallback {
        void onSuccess(JSONWraper json);

        void onFailure(String message);
    }

    /**
     * Used by both request methods. onSuccess gets the "list" array of the response object.
     */
    public interface ServerArrayCallback {
        void onSuccess(JSONArray list);

        void onFailure(String message);
    }
    public interface ServerCallback1 {
        void onSuccess(JSONWraper jsonWraper);
    }

    public static class URL {

        /**
         * Public and mutable, but ENTRY_POINT copies it once during class initialization, so
         * changing it later does not change the command URLs.
         */
        public static String ENTRY_POINT_REMOTE = "https://smsserver.example/rest/";

        private static String ENTRY_POINT = getInitialEntryPoint();
        /**
         * Logs the device build fields and returns ENTRY_POINT_REMOTE. Any exception while logging
         * is swallowed, so the entry point is still returned.
         */
        private static String getInitialEntryPoint() {
            try {
                Log.d("*******MODEL", Build.MODEL);
                Log.d("*******PRODUCT", Build.PRODUCT);
                Log.d("*******HARDWARE", Build.HARDWARE);
                Log.d("*******MANUFACTURER", Build.MANUFACTURER);
                Log.d("*******TYPE", Build.TYPE);

                if (!"Google".equals(Build.MANUFACTURER) && !"sdk_gphone_x86".equals(Build.PRODUCT)) {
                    "userdebug".equals(Build.TYPE);
                }
            } catch (Exception ex) {
                // nop
            }

            return ENTRY_POINT_REMOTE;
        }

        /**
         * Command URLs are the entry point, the SmsCmd class name and an action, e.g.
         * ".../rest/renrenix.cmds.SmsCmd/getSmsToSend".
         */
        private static final String SMS_TO_SEND() {
            return ENTRY_POINT + SmsCmd.class.getName() + "/getSmsToSend";
        }

        /**
         * Same pattern as SMS_TO_SEND, with the "getConfig" action.
         */
        public static String GET_CONFIG() {
            return ENTRY_POINT + SmsCmd.class.getName() + "/getConfig";
        }


    }


    /**
     * Posts only the Android ID. The "" + concatenation turns a null id into the text "null"
     * rather than failing in FormBody.
     */
    public static Call getConfig(String androidId, ServerArrayCallback serverCallback) {

        // A new client for each call, with timeouts of 5 s to connect, 10 s to write and 40 s to
        // read. The read timeout is longer than the largest _wait of 30 that SmsHUBAgent sends.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()))
                .build();

        RequestBody formBody = new FormBody.Builder()
                .add("androidId", ""+androidId)
                .build();

        Request request = new Request.Builder()
                .url(URL.GET_CONFIG())
                .post(formBody)
                .build();
        Log.d("RenreNixServer", request.url().toString());


        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // fail
                serverCallback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                JSONArray array;
                // The body is read before the status check so that its text can also serve as the
                // failure message for a non-2xx reply.
                String resp = response.body().string();
                if (response.isSuccessful()) {
                    Log.d("SMSs", resp);
                    try {

                        // A body that is not a JSON object, or that lacks a "list" array, ends in
                        // onFailure with only the first 50 characters, via Str.left, to keep the
                        // message short.
                        JSONObject json = new JSONObject(resp);
                        array = json.getJSONArray("list");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        serverCallback.onFailure("Não retornou JSON: " + Str.left(resp,50));
                        return;
                    }
                    // ## SUCCESS ##
                    serverCallback.onSuccess(array);
                }  else {
                    // For an HTTP error status, the raw response body is the failure text.
                    serverCallback.onFailure(resp);
                }
            }
        });
        // Cancelling this Call makes OkHttp report an IOException through onFailure above.
        return call;
    }

    /**
     * The fields go out as emp, androidId, cfg, cfg_int (the sim number), _wait and sms. enviados
     * is the caller's List.toString() text, for example "[12, 15]", or "[]" when nothing has been
     * sent yet.
     */
    public static Call getSmsToSend(int emp, int cfg, int sim, String androidId, int wait, String enviados, ServerArrayCallback serverCallback) {


        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(CookieHandler.getDefault()))
                .build();

        RequestBody formBody = new FormBody.Builder()
                .add("emp", ""+emp)
                .add("androidId", ""+androidId)
                .add("cfg", ""+cfg)
                .add("cfg_int", ""+sim)
                .add("_wait", ""+wait)
                .add("sms", enviados)
                .build();

        Request request = new Request.Builder()
                .url(URL.SMS_TO_SEND())
                .post(formBody)
                .build();
        Log.d("RenreNixServer", request.url().toString());


        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // fail
                serverCallback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Response handling is identical to getConfig: the "list" array on success, and
                // otherwise the error text or a 50-character prefix of the body.
                JSONArray array;
                String resp = response.body().string();
                if (response.isSuccessful()) {
                    Log.d("SMSs", resp);
                    try {

                        JSONObject json = new JSONObject(resp);
                        array = json.getJSONArray("list");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        serverCallback.onFailure("Não retornou JSON: " + Str.left(resp,50));
                        return;
                    }
                    // ## SUCCESS ##
                    serverCallback.onSuccess(array);
                }  else {
                    serverCallback.onFailure(resp);
                }
            }
        });
        return call;
    }

}
