package ir.cyvidor.app.model.appliances;

/** A remote whose buttons are named after the TV button images. */
public class Television extends CustomRemote {
    public static final String[] BUTTON_NAMES = {"tv_power", "tv_mute", "tv_volume_up", "tv_volume_down"};

    public Television(String name) {
        super(name, CLASS_TELEVISION_KEY);
    }
}
