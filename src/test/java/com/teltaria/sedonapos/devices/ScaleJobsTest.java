package com.teltaria.sedonapos.devices;

import android.widget.EditText;
import android.widget.TabHost;

import com.teltaria.sedonapos.R;
import com.teltaria.sedonapos.activities.SettingsActivity;
import com.teltaria.sedonapos.managers.Manager;
import com.teltaria.sedonapos.pojos.BonProdus;
import com.teltaria.sedonapos.scale.ScaleConfigDialog;
import com.teltaria.sedonapos.scale.ScaleService;
import com.teltaria.sedonapos.scale.ScaleType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The scale: an SWS on TCP/IP (stubs/scale/sws_scale.py with 1.250 kg on it) weighing a sale. */
public class ScaleJobsTest extends DeviceTest {

    // Cheese is sold by the kg, a unit that uses the scale
    private static final String CHEESE = "5940000000021";

    @Test
    public void scaleSetUpInSettingsWeighsAScannedProductIntoTheBasket() throws Exception {
        String port = startScale();
        createDatabase();

        // Settings → Scale: "use scale", then the wizard: SWS, TCP/IP, host and port, connect, finish
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((TabHost) settings.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("scale");
        idle();
        settings.get().findViewById(R.id.settings_account_use_scale_checkbox).performClick();
        settings.get().findViewById(R.id.btnAddScale).performClick();
        ActivityController<ScaleConfigDialog> controller = Robolectric.buildActivity(ScaleConfigDialog.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        controller.get().findViewById(R.id.printer_button_sws).performClick();
        idle();
        // the device is turned on the connection page: the wizard is rebuilt from its saved pages
        ScaleConfigDialog wizard = controller.recreate().get();
        wizard.findViewById(R.id.websocket_conn_btn).performClick();
        idle();
        ((EditText) wizard.findViewById(R.id.hostEditText)).setText("127.0.0.1");
        ((EditText) wizard.findViewById(R.id.portEditText)).setText(port);
        wizard.findViewById(R.id.fiscal_printer_scan_button).performClick();
        waitFor("the wizard to reach the scale", 10000, () -> wizard.findViewById(R.id.next_button).isEnabled());
        wizard.findViewById(R.id.next_button).performClick();
        settings.pause().stop().destroy();

        scan(openBasket(), CHEESE);
        List<BonProdus> lines = Manager.getManager().getCurrentBasket().getCurrentBon().getProduse();
        waitFor("the weighed line", 20000, () -> lines.size() == 1);
        assertEquals("Cheese", lines.get(0).getDisplayName());
        assertEquals(new BigDecimal("1.250"), lines.get(0).getCantitate());
    }

    @Test
    public void scaleClosedWithTheBasketWeighsAgainInTheNextBasket() throws Exception {
        String port = startScale();
        createDatabase();
        Manager.getManager().setUseScale(true);
        // as the scale wizard stores it
        Manager.getManager().getScales().add(new ScaleType(ScaleType.SWS, "SWS 127.0.0.1", "SWS scale", "127.0.0.1:" + port, 4));
        Manager.getManager().saveScales();
        ScaleService.configScales();

        scan(openBasket(), CHEESE);
        List<BonProdus> lines = Manager.getManager().getCurrentBasket().getCurrentBon().getProduse();
        waitFor("the first weighing", 20000, () -> lines.size() == 1);
        closeBasket();
        scan(openBasket(), CHEESE);
        waitFor("the second weighing", 20000, () -> lines.get(0).getCantitate().compareTo(new BigDecimal("2.500")) == 0);
    }

    /** Starts the scale stand-in on a free port with 1.250 kg on it, and returns the port. */
    private String startScale() throws Exception {
        return startStandIn("scale/sws_scale.py", "1.250");
    }
}
