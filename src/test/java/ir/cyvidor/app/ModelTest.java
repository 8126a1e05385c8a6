/*
 * Checks three parts of the model. A home saved through DataProvider and read back by a fresh
 * provider keeps every appliance's class and sample fields. Both SecurityProtocol codings decode
 * back to the input. Program.getSelectedDaysString varies with the day mask alone.
 */
package ir.cyvidor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import ir.cyvidor.app.data.DataProvider;
import ir.cyvidor.app.model.Home;
import ir.cyvidor.app.model.appliances.Appliance;
import ir.cyvidor.app.model.appliances.Humidity;
import ir.cyvidor.app.model.appliances.PowerPlant;
import ir.cyvidor.app.model.appliances.Rgb;
import ir.cyvidor.app.model.program.Program;
import ir.cyvidor.app.security.SecurityProtocol;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Lists room 0's appliance classes in order, so a comparison also catches a subclass lost or
     * reordered on reload.
     */
    private static List<Class<?>> classes(Home home) {
        List<Class<?>> out = new ArrayList<>();
        for (Appliance a : home.getRoom(0).getAppliances()) out.add(a.getClass());
        return out;
    }

    @Test
    public void savedHomeReopensWithEachApplianceType() throws Exception {
        Home home = TestHomes.fill();
        List<Class<?>> before = classes(home);
        // Saves the home that fill() returned through the application's provider.
        DataProvider.getInstance(RuntimeEnvironment.getApplication()).saveHome();

        // a new provider reads the file again, as after a restart
        java.lang.reflect.Field instance = DataProvider.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Home reopened = DataProvider.getInstance(RuntimeEnvironment.getApplication()).getHome();

        assertNotSame(home, reopened);
        assertEquals(before, classes(reopened));
        // Twelve appliances, so the comparison above covers every type fill() puts in room 0.
        assertEquals(12, before.size());
        // Spot-checks one field per type that only survives if the right subclass was rebuilt.
        assertEquals("PP", ((PowerPlant) reopened.getRoom(0).getAppliance(TestHomes.POWER_PLANT)).getOutput().getDeviceSerial());
        assertEquals("H1", ((Humidity) reopened.getRoom(0).getAppliance(TestHomes.HUMIDITY)).getAllOutputs().get(0).getOutputName());
        assertEquals("right", ((Rgb) reopened.getRoom(0).getAppliance(TestHomes.RGB)).getOutputName2());
        assertEquals("tokT01", reopened.getDeviceBySerial("TH").getInternetToken());
    }

    @Test
    public void securityCodingsDecodeBack() {
        // Includes zero and both byte extremes, 127 and -128.
        byte[] data = {0, 1, 100, -101, 127, -128, 55};
        assertArrayEquals(data, SecurityProtocol.decodeByConstant(SecurityProtocol.codeByConstant(data)));
        // The random coding is checked with targets 0, 17 and -1, each decoded with the same
        // target.
        for (byte target : new byte[]{0, 17, -1})
            assertArrayEquals(data, SecurityProtocol.decodeByRandom(SecurityProtocol.codeByRandom(data, target), target));
    }

    @Test
    public void selectedDaysString() {
        // The three Programs differ only in the last argument, the day mask: 0, all seven bits
        // (0x7F), and bits 0 and 2 (0x05).
        assertEquals("\u0641\u0642\u0637 \u06cc\u06a9 \u0628\u0627\u0631", new Program("S", "p", 1, 8, 0, (byte) 0).getSelectedDaysString());
        assertEquals("\u062a\u0645\u0627\u0645 \u0647\u0641\u062a\u0647", new Program("S", "p", 1, 8, 0, (byte) 0x7F).getSelectedDaysString());
        // Saturday and Monday
        assertEquals("\u0634  \u062f ", new Program("S", "p", 1, 8, 0, (byte) 0x05).getSelectedDaysString());
    }
}
