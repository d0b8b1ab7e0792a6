/*
 * Tests that SettingsActivity shows the address stored through DBService in host_address_1, saves
 * edited text and then starts MainActivity, and that an empty field only shows a toast, storing
 * and starting nothing.
 */
package renlevan.magiesta.com;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import renlevan.magiesta.com.common.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void showsStoredAddressAndSavesTypedText() {
        DBService.setAddress(app, "http://user.host.example/");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText field = activity.findViewById(R.id.host_address_1);
        assertEquals("http://user.host.example/", field.getText().toString());

        field.setText("http://192.168.1.20/");
        // The click stores the field's text and starts MainActivity; save_addresss is the id as
        // the layout defines it.
        activity.findViewById(R.id.save_addresss).performClick();

        assertEquals("http://192.168.1.20/", DBService.getAddress(app));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldShowsToastAndStoresNothing() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        activity.findViewById(R.id.save_addresss).performClick();

        // The toast text is compared exactly, spelling included, so changing that message breaks
        // this test.
        assertEquals("Address is mandatoy!", ShadowToast.getTextOfLatestToast());
        assertNull(DBService.getAddress(app));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
