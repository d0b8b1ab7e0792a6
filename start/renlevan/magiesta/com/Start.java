package renlevan.magiesta.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import renlevan.magiesta.com.common.R;

/**
 * The start: launches the app in Robolectric as a phone's launcher would and prints what is on
 * screen. -Daddress=URL stores an address first; -Dtap=Title,... taps those drawer items.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Robolectric's main thread would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String address = System.getProperty("address", "");
        if (!address.isEmpty()) {
            DBService.setAddress(app, address);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = open("Launcher", launcher);
        WebView webView = main.findViewById(R.id.browserWebView);
        System.out.println("Its WebView loads " + shadowOf(webView).getLastLoadedUrl());
        openStarted(main);

        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (String title : System.getProperty("tap", "").split(",")) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title.trim())) {
                    System.out.println("Drawer item " + menu.getItem(i).getTitle());
                    menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                    System.out.println("Stored address: " + DBService.getAddress(app));
                    openStarted(main);
                }
            }
        }
    }

    /**
     * Opens the activity that the given one started, if any.
     */
    private static void openStarted(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent != null) {
            open(activity.getClass().getSimpleName(), intent);
        }
    }

    /**
     * Prints and opens the activity that the intent names, as the system would.
     */
    private static Activity open(String opener, Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println(opener + " opened " + type.getSimpleName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
