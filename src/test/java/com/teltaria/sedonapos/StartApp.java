package com.teltaria.sedonapos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltaria.sedonapos.activities.MainActivity;
import com.teltaria.sedonapos.managers.Manager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here (start.sh): the manifest's launcher, MainActivity, with the baseURL setting
 * at -DbaseURL, and prints what each screen it reaches shows. Not a test: the
 * suite runs it only when named (-Dtest=StartApp).
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Manager.getManager().setBaseURL(System.getProperty("baseURL"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's start-up task turns the settings button back on when it ends
        waitFor("start-up", 60000, () -> main.findViewById(R.id.settings_account_btn).isEnabled());
        print(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null) {
            print(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
        }
    }

    private static void print(Activity screen) {
        idle();
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /** The texts of the view and its children that are shown. */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
