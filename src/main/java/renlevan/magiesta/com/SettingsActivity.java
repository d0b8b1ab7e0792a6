/*
 * Lets the user type the address by hand. The field is filled from the stored value when the
 * screen opens. Saving stores any non-empty text through DBService and then opens MainActivity,
 * which loads that address in its WebView.
 */
package renlevan.magiesta.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import renlevan.magiesta.com.common.R;

public class SettingsActivity extends Activity{

    public static String address_name_1 = "address_1";

    private EditText hostAddress1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        hostAddress1 = findViewById(R.id.host_address_1);
        Button saveAddressBtn = findViewById(R.id.save_addresss);
        saveAddressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = hostAddress1.getText().toString();
                // isEmpty matches only null or empty text. Input of spaces alone is saved as
                // given, while empty input shows a toast and stores nothing.
                if(isEmpty(address)) {
                    showAddressMandatoryToast();
                } else {
                    DBService.setAddress(SettingsActivity.this, address);
                    // The new MainActivity starts on top of the existing stack with no flags,
                    // rather than returning to the instance that opened settings. It reads the
                    // address that the line above just committed.
                    startActivityForResult(new Intent(SettingsActivity.this, MainActivity.class), 0);
                }
            }
        });

        // Setup
        hostAddress1.setText(DBService.getAddress(this));
    }

    private void showAddressMandatoryToast() {

        // A long toast pinned to the top center of the screen, with zero offsets.
        Toast toast = Toast.makeText(getBaseContext(), "Address is mandatoy!", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0);
        toast.show();

    }

    /**
     * The null check comes first so equals is never called on null; text of spaces counts as
     * non-empty.
     */
    private boolean isEmpty(String data) {
        return data == null || data.equals("");
    }
}
