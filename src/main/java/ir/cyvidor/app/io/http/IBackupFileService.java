/*
 * Declares the Retrofit endpoints for server-side backups: upload a named backup file, then list,
 * fetch, delete or share backups by numeric id. Every call sends the key field and returns the raw
 * response body, so parsing is left to the caller.
 */
package ir.cyvidor.app.io.http;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface IBackupFileService {

    /**
     * The key and backup_name values go as text parts and the file as its own part, so the caller
     * builds all three RequestBody or Part objects.
     */
    @Multipart
    @POST("upload.php")
    Call<ResponseBody> upload(@Part("key") RequestBody key ,
                              @Part("backup_name") RequestBody fileName ,
                              @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("get_backups_list.php")
    Call<ResponseBody> getList(@Field("key") String key);

    @FormUrlEncoded
    @POST("delete.php")
    Call<ResponseBody> deleteBackup(@Field("key") String key, @Field("id") int id);

    @FormUrlEncoded
    @POST("get_backup.php")
    Call<ResponseBody> downloadBackup(@Field("key") String key, @Field("id") int id);

    @FormUrlEncoded
    @POST("share.php")
    Call<ResponseBody> shareBackup(@Field("key") String key, @Field("id") int id, @Field("partner") String partner);




}
