/*
 * Lets the user pick a single IR key, either the on code or the off code of one IrPair from a
 * SwitchRemote appliance, and returns it as a JSON IrButton. onCreate finds the appliance from the
 * room and appliance index extras. It links each IrPair to the SwitchRemoteInfo that holds it,
 * then flattens all pairs into one list for the adapter. The adapter reports clicks to the inner
 * SwitchManipulation listener, whose onClick builds the result and finishes the activity. The OK
 * menu item only shows a hint, and Up navigation returns RESULT_CANCELED.
 */
package ir.cyvidor.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import ir.cyvidor.app.R;
import ir.cyvidor.app.adapters.SelectSwitchRemoteViewAdapter;
import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.appliances.IrButton;
import ir.cyvidor.app.model.appliances.IrPair;
import ir.cyvidor.app.model.appliances.SwitchRemote;
import ir.cyvidor.app.model.appliances.SwitchRemoteInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectSwitchRemoteActivity extends AppCompatActivity {

    /**
     * These hold the same string values as SelectSwitchActivity's keys, so callers can set the
     * extras with either class's constants.
     */
    public static final String EXTRA_ROOM_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_ROOM_INDEX";
    public static final String EXTRA_APPLIANCE_INDEX = "ir.cyvidor.app.SelectSwitchActivity.EXTRA_APPLIANCE_INDEX";

    /**
     * Result extra key whose value is the IrButton JSON written in SwitchManipulation.onClick.
     */
    public static final String EXTRA_OUTPUT_INFO = "ir.cyvidor.app.SelectSwitchRemoteActivity.EXTRA_SCENARIO_COMMAND";

    private SwitchRemote mAppliance;
    /**
     * Switch entries of the remote; each one owns a list of IrPairs.
     */
    private List<SwitchRemoteInfo> mSwitches;
    /**
     * Flat list of every pair from every switch, in the order the switches appear. It is the data
     * shown by the adapter.
     */
    private List<IrPair> mAllPairs;
    private SelectSwitchRemoteViewAdapter mAdapter;

    /**
     * Pair and button from the most recent click; a button value of 0 means the off code, and any
     * other value means the on code.
     */
    private IrPair clickedPair;
    private int clickedPairButton;

    @Override
    protected void attachBaseContext (Context newBase){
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

        setContentView(R.layout.activity_select_switch_remote);

        final Toolbar toolbar = findViewById(R.id.switch_control_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.activity_select_switch));
            ab.setDisplayHomeAsUpEnabled(true);
        }

        final DataProvider provider = DataProvider.getInstance(this);

        final int roomIndex = getIntent().getIntExtra(EXTRA_ROOM_INDEX, -1);
        final int applianceIndex = getIntent().getIntExtra(EXTRA_APPLIANCE_INDEX, -1);

        // The lookup runs only when both extras are present, since each defaults to -1.
        if(roomIndex > -1 && applianceIndex > -1){
            mAppliance = (SwitchRemote) provider.getHome().getRoom(roomIndex).getAppliance(applianceIndex);
        }

        mSwitches = mAppliance.getAllSwitches();

        for (SwitchRemoteInfo switchRemote : mSwitches){
            // Each pair gets a weak back-reference to its owning switch, so the pair can reach its
            // parent without keeping it reachable by itself.
            for (IrPair ir : switchRemote.getIrPairs()){
                ir.setParent(new WeakReference<>(switchRemote));
            }
        }
        // The list must exist before updatePairs runs, because updatePairs first clears it.
        mAllPairs = new ArrayList<>();
        updatePairs();

        final RecyclerView recyclerView = findViewById(R.id.recycler_view_switches);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // SwitchManipulation is an inner class, so its callbacks can write this activity's fields
        // and finish it.
        mAdapter = new SelectSwitchRemoteViewAdapter(this, mAllPairs, new SwitchManipulation());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Rebuilds the flat list: for example, a switch A with two pairs followed by a switch B with
     * one pair gives [A0, A1, B0].
     */
    private void updatePairs(){
        // Clearing first stops repeated calls from adding duplicate pairs.
        mAllPairs.clear();
        for (SwitchRemoteInfo switchRemote : mSwitches){
            mAllPairs.addAll(switchRemote.getIrPairs());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ok_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.item_ok) {
            // the result is chosen by clicking a key, not by the OK item
            Toast.makeText(SelectSwitchRemoteActivity.this, "لطفا یکی از کلید‌ها را انتخاب کنید", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        return true;
    }

    /**
     * Adapter callback handler; only onClick acts, and it produces the activity's result.
     */
    public class SwitchManipulation implements SelectSwitchRemoteViewAdapter.SwitchRemoteManipulationListener {

        @Override
        public void onClick(IrPair irPair, int button, ImageView imageViewSwitchBack, int pos) {
            clickedPair = irPair;
            clickedPairButton = button;
            final byte[] irButtonValue;

            // Button 0 takes the pair's off code; any other value, such as 1, takes the on code.
            if (button == 0) {
                irButtonValue = irPair.getOffValue();
            } else {
                irButtonValue = irPair.getOnValue();
            }

            // A null code means that key has no stored value. A toast is shown, no result is set,
            // and the user can pick another key.
            if (irButtonValue == null){
                Toast.makeText(getApplicationContext(), "کلید تعریف نشده", Toast.LENGTH_SHORT).show();
                return;
            }

            // The IrButton gets an empty first argument, the pair's name and the pair's device
            // serial, and then the raw IR bytes of the chosen key.
            final IrButton irButton = new IrButton("", clickedPair.getPairName(), clickedPair.getDeviceSerial());
            irButton.setButtonValue(irButtonValue);

            final String outputString = new Gson().toJson(irButton);
            final Intent dataIntent = new Intent();
            dataIntent.putExtra(EXTRA_OUTPUT_INFO, outputString);
            // A valid click sets RESULT_OK and closes the screen right away, without going through
            // the OK menu item.
            setResult(Activity.RESULT_OK, dataIntent);
            SelectSwitchRemoteActivity.this.finish();
        }

        @Override
        public void onEdit(IrPair irPair, int pos) {

        }

        @Override
        public void onRemove(IrPair irPair, int pos) {

        }
    }

}
