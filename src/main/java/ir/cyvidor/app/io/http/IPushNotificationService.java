/*
 * Declares the Retrofit calls for push notifications: register an app or fetch it by its FCM
 * registration id, post a notification, and query a user's notifications by sn and user_key, all
 * returning raw response bodies.
 */
package ir.cyvidor.app.io.http;

import ir.cyvidor.app.model.App;
import ir.cyvidor.app.model.Notification;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface IPushNotificationService {

    @POST("apps/")
    Call<ResponseBody> createApp(@Body App app);

    @GET("apps/{fcm_id}")
    Call<ResponseBody> getApp(@Path("fcm_id") String fcmRegId);

    @POST("notify/")
    Call<ResponseBody>createNotification(@Body Notification notification);

    @GET("notify/user")
    Call<ResponseBody> getNotification(@Query("sn") String sn, @Query("user_key") String userKey);

}
