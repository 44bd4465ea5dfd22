/*
 * Builds Volley JSON POST requests for three payment steps against a remote payments API: creating
 * an order for an amount, exchanging card details for a token, and executing a transaction. Each
 * factory returns the request without sending it, and the caller must add it to a request queue.
 * Each outcome reaches a VivaPaymentHttpServiceListener through a success and error pair per
 * request. The base URL, credentials, public key and source code are static fields that only
 * CreateVivaOrderRequest loads from the app settings. CreateCardTokenRequest and
 * ExecuteTeansactionRequest therefore use whatever those fields held when they run. All three
 * requests send Basic authentication from the same two credential fields and use a 40 second
 * timeout with no retries.
 */
package gr.selratro.crescento.VivaPayments;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLSetting;
import gr.selratro.crescento.CMSQLite.CMSetting;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.VivaPayments.Model.CreditCard;
import gr.selratro.crescento.VivaPayments.Model.Transaction;
import gr.selratro.crescento.VivaPayments.ResponseDTOs.CardTokenDTO;
import gr.selratro.crescento.VivaPayments.ResponseDTOs.NewOrderDTO;
import gr.selratro.crescento.VivaPayments.ResponseDTOs.SuccessfulPaymentDTO;
import gr.selratro.crescento.VivaPayments.Services.NumberConversionService;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VivaPaymentHttpService {

    /**
     * These fields are shared by all three builders and are refreshed only in
     * CreateVivaOrderRequest. A setting missing from the database leaves the field at its previous
     * value, except SOURCE_CODE, which falls back to "Default".
     */
    public static String VIVA_API_URL = "";
    public static String AUTHENTICATION_USERNAME = "";
    public static String AUTHENTICATION_PASSWORD = "";
    public static String PUBLIC_KEY_NATIVE_CHECKOUT = "";
    public static String SOURCE_CODE = "";

    /**
     * Each setting is fetched through a new CMSQLSetting built on MainActivity.con, so that static
     * context must already be set. The cost is converted by
     * NumberConversionService.GetDigitsFromDouble before it goes into the body.
     */
    public static JsonObjectRequest CreateVivaOrderRequest(final VivaPaymentHttpServiceListener vivaPaymentHttpServiceListener, final double cost){

        CMSetting viva_api_url = new CMSQLSetting(MainActivity.con).getSettingByName("viva_api_url");
        if (viva_api_url != null) {
            VIVA_API_URL = viva_api_url.value;
        }

        CMSetting viva_username = new CMSQLSetting(MainActivity.con).getSettingByName("viva_merchant_id");
        if (viva_username != null) {
            AUTHENTICATION_USERNAME = viva_username.value;
        }

        CMSetting viva_password = new CMSQLSetting(MainActivity.con).getSettingByName("viva_api_key");
        if (viva_password != null) {
            AUTHENTICATION_PASSWORD = viva_password.value;
        }

        CMSetting viva_public_key = new CMSQLSetting(MainActivity.con).getSettingByName("viva_public_key");
        if (viva_public_key != null) {
            PUBLIC_KEY_NATIVE_CHECKOUT = viva_public_key.value;
        }

        // The setting is looked up under the name "viva_souce_code" exactly as written. If no such
        // row exists, "Default" is sent as the SourceCode.
        CMSetting viva_souce_code = new CMSQLSetting(MainActivity.con).getSettingByName("viva_souce_code");
        if (viva_souce_code == null) {
            SOURCE_CODE = "Default";
        }
        else {
            SOURCE_CODE = viva_souce_code.value;
        }


        JSONObject orderRquest = new JSONObject();
        try {
            orderRquest.put("Amount", NumberConversionService.GetDigitsFromDouble(cost));
            orderRquest.put("SourceCode", SOURCE_CODE);
        } catch (JSONException e) {
            // A failed put is only printed, and the request is still built with whatever fields
            // were added.
            e.printStackTrace();
        }

        // Paths such as "orders" are appended directly to VIVA_API_URL, with no separator added.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, VIVA_API_URL + "orders", orderRquest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                NewOrderDTO newOrderDTO = new Gson().fromJson(response.toString(), NewOrderDTO.class);
                // A response counts as an error only when ErrorText is non-null and ErrorCode is
                // non-zero. For example, ErrorCode 0 with an ErrorText still goes to the success
                // callback.
                if (newOrderDTO.ErrorText != null && newOrderDTO.ErrorCode != 0) {
                    vivaPaymentHttpServiceListener.OnCreateVivaOrderRequestResponseError(newOrderDTO.ErrorText);
                } else {
                    vivaPaymentHttpServiceListener.OnCreateVivaOrderRequestResponseSuccess(newOrderDTO);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response arrived, for example on a timeout.
                // The NullPointerException that follows is caught here so the listener below is
                // still called.
                try {
                    String responseBody = new String(error.networkResponse.data);
                    JSONObject data = new JSONObject(responseBody);
                    String json = data.toString();
                }catch (JSONException | NullPointerException e){
                    e.printStackTrace();
                }
                // Every failure, whatever its status, is reported with the same localized message.
                vivaPaymentHttpServiceListener.OnCreateVivaOrderRequestResponseError(
                        MainActivity.con.getResources().getString(R.string.problem_with_creating_your_order));

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = String.format("%s:%s", AUTHENTICATION_USERNAME, AUTHENTICATION_PASSWORD);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // The 40000 ms initial timeout and zero retries mean a timed-out POST is reported to the
        // error listener instead of being sent again. With no retries, the backoff multiplier has
        // no effect.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjectRequest;
    }

    /**
     * Uses the base URL and public key as they stand, without reading the settings. The public key
     * goes in the key query parameter, and the CreditCard object is serialized with Gson as the
     * request body.
     */
    public static JsonObjectRequest CreateCardTokenRequest(final VivaPaymentHttpServiceListener vivaPaymentHttpServiceListener, CreditCard creditCard) {
        final String url=VIVA_API_URL + "cards?key=" + PUBLIC_KEY_NATIVE_CHECKOUT;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new Gson().toJson(creditCard), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Any JSON body that arrives here is passed on as a success; the token response is
                // not checked for an error field.
                CardTokenDTO cardTokenDTO = new Gson().fromJson(response.toString(), CardTokenDTO.class);
                vivaPaymentHttpServiceListener.OnCreateCardTokenRequestResponseSuccess(cardTokenDTO);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    String responseBody = new String(error.networkResponse.data);
                    JSONObject data = new JSONObject(responseBody);
                    String json = data.toString();
                }catch (JSONException | NullPointerException e){
                    e.printStackTrace();
                }
                // HTTP 400 is reported as invalid card details. Every other failure, including no
                // response at all, gets the general card-problem message.
                if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST){
                    vivaPaymentHttpServiceListener.OnCreateCardTokenRequestResponseError(
                            MainActivity.con.getResources().getString(R.string.invalid_card_deteails));
                }else {
                    vivaPaymentHttpServiceListener.OnCreateCardTokenRequestResponseError(
                            MainActivity.con.getResources().getString(R.string.problem_with_card_details));
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = String.format("%s:%s",AUTHENTICATION_USERNAME,AUTHENTICATION_PASSWORD);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjectRequest;
    }

    public static JsonObjectRequest ExecuteTeansactionRequest(final VivaPaymentHttpServiceListener vivaPaymentHttpServiceListener,
                                                              Transaction transaction){

        String jsonCard = new Gson().toJson(transaction);

        // Posts the Gson-serialized Transaction to the "Transactions" path under the same base
        // URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,VIVA_API_URL + "Transactions", new Gson().toJson(transaction), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                final SuccessfulPaymentDTO successfulPaymentDTO = new Gson().fromJson(response.toString(), SuccessfulPaymentDTO.class);

                // The Success flag alone decides the callback, and on failure the server's
                // ErrorText is passed through unchanged.
                if (successfulPaymentDTO.Success) {
                    vivaPaymentHttpServiceListener.OnExecuteTransactionRequestResponseSuccess(successfulPaymentDTO);
                } else {
                    vivaPaymentHttpServiceListener.OnExecuteTransactionRequestResponseError(successfulPaymentDTO.ErrorText);
                }
            }


        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    String responseData = new String(error.networkResponse.data);
                    JSONObject data = new JSONObject(responseData);
                    String json = data.toString();
                }catch (JSONException | NullPointerException e){
                    e.printStackTrace();
                }
                // The Volley error message is inserted into the localized
                // problem_on_sending_transaction string.
                String errorText = String.format(MainActivity.con.getResources().getString(R.string.problem_on_sending_transaction), error.getMessage());
                vivaPaymentHttpServiceListener.OnExecuteTransactionRequestResponseError(errorText);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String creds = String.format("%s:%s",AUTHENTICATION_USERNAME,AUTHENTICATION_PASSWORD);
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(40000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        return jsonObjectRequest;
    }

    /**
     * For each request, exactly one method of its matching pair is called. Volley delivers these
     * callbacks on the main thread by default, so implementations may update views directly.
     */
    public interface VivaPaymentHttpServiceListener{
        void OnExecuteTransactionRequestResponseSuccess(SuccessfulPaymentDTO response);
        void OnExecuteTransactionRequestResponseError(String error);
        void OnCreateCardTokenRequestResponseSuccess(CardTokenDTO response);
        void OnCreateCardTokenRequestResponseError(String error);
        void OnCreateVivaOrderRequestResponseSuccess(NewOrderDTO response);
        void OnCreateVivaOrderRequestResponseError(String error);
    }



}
