package ir.cyvidor.app.model;

/** The body of IPushNotificationService.createApp: the app's push registration id. */
public class App {
    private String fcm_id;

    public App(String fcmId) {
        this.fcm_id = fcmId;
    }
}
