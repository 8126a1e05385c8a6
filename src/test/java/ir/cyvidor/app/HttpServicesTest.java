/*
 * Calls both Retrofit interfaces over real HTTP against HttpStub. Each test builds its own
 * Retrofit with a Gson converter on the stub's URL, and try-with-resources closes the stub. One
 * test takes a backup through upload, list, download, share and delete, all keyed by a user key.
 * The other registers an app and creates notifications, then reads them back filtered by serial
 * and user.
 */
package ir.cyvidor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ir.cyvidor.app.io.http.IBackupFileService;
import ir.cyvidor.app.io.http.IPushNotificationService;
import ir.cyvidor.app.model.App;
import ir.cyvidor.app.model.Notification;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.junit.Test;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubs.HttpStub;

/** The two Retrofit services, as the README creates them, against the HTTP stand-in. */
public class HttpServicesTest {
    /**
     * Runs the call synchronously and reads the body as text; Retrofit gives a null body for a
     * non-2xx response, so use it only where success is expected.
     */
    private static String body(Call<ResponseBody> call) throws Exception {
        return call.execute().body().string();
    }

    /**
     * Uploads under K1 and checks that K2 sees the backup only after sharing. K2 still cannot
     * delete it, and deletion by K1 empties K1's list.
     */
    @Test
    public void backupUploadListDownloadShareDelete() throws Exception {
        try (HttpStub server = new HttpStub()) {
            IBackupFileService backups = new Retrofit.Builder().baseUrl(server.url())
                    .addConverterFactory(GsonConverterFactory.create()).build().create(IBackupFileService.class);
            // Holds 0xFF and the ASCII bytes CR, LF, '-', '-', which also occur in multipart
            // delimiters, so the byte-for-byte download check covers them.
            byte[] data = {0, 1, 2, (byte) 0xFF, 13, 10, 45, 45};
            MediaType text = MediaType.parse("text/plain");
            MultipartBody.Part file = MultipartBody.Part.createFormData("backup", "home.json",
                    RequestBody.create(MediaType.parse("application/octet-stream"), data));
            // The multipart parts are key, name and file; the JSON reply carries the new backup's
            // id, which later calls use.
            int id = JsonParser.parseString(body(backups.upload(RequestBody.create(text, "K1"),
                    RequestBody.create(text, "monday"), file))).getAsJsonObject().get("id").getAsInt();

            JsonArray list = JsonParser.parseString(body(backups.getList("K1"))).getAsJsonArray();
            assertEquals("monday", list.get(0).getAsJsonObject().get("name").getAsString());
            // Before sharing, the other key's list is empty.
            assertEquals(0, JsonParser.parseString(body(backups.getList("K2"))).getAsJsonArray().size());
            assertArrayEquals(data, backups.downloadBackup("K1", id).execute().body().bytes());

            body(backups.shareBackup("K1", id, "K2"));
            assertEquals(id, JsonParser.parseString(body(backups.getList("K2"))).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt());
            // Sharing grants K2 read access only: its delete gets 404.
            assertEquals(404, backups.deleteBackup("K2", id).execute().code());
            body(backups.deleteBackup("K1", id));
            assertEquals(0, JsonParser.parseString(body(backups.getList("K1"))).getAsJsonArray().size());
        }
    }

    /**
     * Registers an app by FCM id, reads it back, gets 404 for an unknown id, and filters
     * notifications by serial and user key.
     */
    @Test
    public void pushCreateAndGetAppAndNotification() throws Exception {
        try (HttpStub server = new HttpStub()) {
            IPushNotificationService push = new Retrofit.Builder().baseUrl(server.url())
                    .addConverterFactory(GsonConverterFactory.create()).build().create(IPushNotificationService.class);
            assertTrue(push.createApp(new App("fcm-1")).execute().isSuccessful());
            assertEquals("fcm-1", JsonParser.parseString(body(push.getApp("fcm-1"))).getAsJsonObject().get("fcm_id").getAsString());
            assertEquals(404, push.getApp("fcm-2").execute().code());

            push.createNotification(new Notification("SN1", "U1", "door open")).execute();
            push.createNotification(new Notification("SN1", "U2", "other user")).execute();
            // Two notifications share serial SN1, but only the one for U1 is returned.
            JsonArray found = JsonParser.parseString(body(push.getNotification("SN1", "U1"))).getAsJsonArray();
            assertEquals(1, found.size());
            JsonObject n = found.get(0).getAsJsonObject();
            assertEquals("door open", n.get("text").getAsString());
            assertEquals("U1", n.get("user_key").getAsString());
        }
    }
}
