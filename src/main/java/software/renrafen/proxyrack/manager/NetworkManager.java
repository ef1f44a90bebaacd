/*
 * Builds a single Retrofit client on first use and exposes the backend's HTTP endpoints through
 * the API interface. The base URL comes from a string resource, and Gson turns JSON replies into
 * the model classes; downloadFile instead returns the raw body. Each API method only returns a
 * Call, and nothing is sent until the caller executes or enqueues it.
 */
package software.renrafen.proxyrack.manager;

import android.content.Context;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

import software.renrafen.proxyrack.R;
import software.renrafen.proxyrack.model.FaqResponse;
import software.renrafen.proxyrack.model.IpResponse;
import software.renrafen.proxyrack.model.LoginResponse;
import software.renrafen.proxyrack.model.ReceiptResponse;
import software.renrafen.proxyrack.model.ServersResponse;
import software.renrafen.proxyrack.model.SignupResponse;
import software.renrafen.proxyrack.model.SubscriptionResponse;
import software.renrafen.proxyrack.model.VerifyCodeResponse;

public class NetworkManager {
    /**
     * Cached proxy for the whole process; it stays null until getApi first runs.
     */
    static API api;

    /**
     * The context is read only on the first call, to get the base URL; later calls ignore it and
     * return the cached proxy.
     */
    public static API getApi(Context context){
        if(api == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(context.getString(R.string.base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            api = retrofit.create(API.class);
            return api;
        }else{
            return api;
        }
    }

    public interface API{
        @FormUrlEncoded
        @POST("/vpn-client/json/login")
        Call<LoginResponse> loginUser(@Field("email") String email,
                                                @Field("password") String password);

        /**
         * The whole URL is passed per call, so this request uses none of the fixed paths here; a
         * relative value resolves against the base URL.
         */
        @GET
        Call<ResponseBody> downloadFile(@Url String fileUrl);

        @FormUrlEncoded
        @POST("/vpn-client/json/servers")
        Call<ServersResponse> requestServers(@Field("email") String email,
                                             @Field("password") String password);

        @FormUrlEncoded
        @POST("/vpn-client/json/subscription")
        Call<SubscriptionResponse> requestSubscription(@Field("email") String email,
                                                       @Field("password") String password);

        /**
         * Takes no parameters, so this POST carries no form fields.
         */
        @POST("/vpn-client/json/my-ip")
        Call<IpResponse> requestIp();

        @POST("/vpn-client/json/android/faq")
        Call<FaqResponse> requestFaq();

        /**
         * The email argument is sent under the form key username, not email.
         */
        @FormUrlEncoded
        @POST("/vpn-client/mobile/play/receipt")
        Call<ReceiptResponse> purchaseReceipt(@Field("username") String email,
                                              @Field("purchase_token") String token);

        @FormUrlEncoded
        @POST("/vpn-client/mobile/signup")
        Call<SignupResponse> requestSignup(@Field("email") String email,
                                           @Field("username") String username,
                                           @Field("password") String password);

        @FormUrlEncoded
        @POST("/vpn-client/mobile/verify")
        Call<VerifyCodeResponse> verifyCode(@Field("email") String email,
                                            @Field("code") String code);
    }
}
