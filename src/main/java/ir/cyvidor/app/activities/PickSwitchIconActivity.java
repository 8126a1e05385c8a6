/*
 * Fills a grid with one tappable image per entry of ICONS, looking each drawable up by name at run
 * time. The screen returns as soon as an image is tapped. The SELECTED_ITEM_KEY passed in is
 * echoed back unchanged, so the caller can pair the icon with the item it was picked for. Up
 * navigation returns a cancel instead.
 */
package ir.cyvidor.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridLayout;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;

/**
 * Offers the switch icons; a tap returns SELECTED_ICON_NAME (the drawable's name) with the
 * SELECTED_ITEM_KEY it was given.
 */
public class PickSwitchIconActivity extends AppCompatActivity {
    /**
     * Drawable resource names resolved through getIdentifier, which gives 0 for a name it cannot
     * find in this package.
     */
    public static final String[] ICONS = {"switch_icon_1", "switch_icon_2", "switch_icon_3", "switch_icon_19", "app_scenario"};

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/IRANSansMobile.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        setContentView(R.layout.activity_pick_switch_icon);
        Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.activity_pick_icon);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Defaults to 0 when the caller sent no item.
        int item = getIntent().getIntExtra("SELECTED_ITEM_KEY", 0);
        GridLayout grid = findViewById(R.id.grid_icons);
        // Converts 64 dp to pixels; for example, at density 2.0 each cell is 128 px square.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        for (String icon : ICONS) {
            ImageView image = new ImageView(this);
            image.setImageResource(getResources().getIdentifier(icon, "drawable", getPackageName()));
            image.setContentDescription(icon);
            // Each listener captures its own icon name and the shared item, and returns them at
            // once with no confirm step.
            image.setOnClickListener(v -> {
                Intent data = new Intent();
                data.putExtra("SELECTED_ITEM_KEY", item);
                data.putExtra("SELECTED_ICON_NAME", icon);
                setResult(Activity.RESULT_OK, data);
                finish();
            });
            grid.addView(image, size, size);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reports a cancel, then leaves the way the back key does.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }
}
