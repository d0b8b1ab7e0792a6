/*
 * Finishes itself and ends the whole process as soon as it is created, so starting it closes the
 * app.
 */
package renlevan.magiesta.com;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class Exiter extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("EEEEEEEEEEEEEEE", "Exit");
        finish();
        System.exit(0);
    }
}
