package ir.cyvidor.app.model;

/** The body of IPushNotificationService.createNotification: for a device serial and a user key. */
public class Notification {
    private String sn;
    private String user_key;
    private String text;

    public Notification(String sn, String userKey, String text) {
        this.sn = sn;
        this.user_key = userKey;
        this.text = text;
    }
}
