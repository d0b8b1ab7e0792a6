/*
 * Keeps one address string in the app's default shared preferences under a single key. The main,
 * scanner and settings screens read it, and the scanner, settings and the drawer's clear item
 * write it, so this is the only state the screens share.
 */
package renlevan.magiesta.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DBService {

    private static String addressKey = "address";

    /**
     * Returns null when nothing was ever saved or after the address was cleared. MainActivity and
     * QRCodeActivity treat null as "no address yet".
     */
    public static String getAddress(Context context) {

        String address = null;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPref != null) {
            address = sharedPref.getString(DBService.addressKey, null );
        } else  {
            MainActivity.error("SharedPreferences is NULL");
        }

        return address;
    }

    /**
     * Set Address
     */
    public static void setAddress(Context context, String address) {
        MainActivity.info("Set address: "+ DBService.addressKey);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // A null address removes the key, so getAddress returns null afterwards.
        editor.putString(DBService.addressKey, address);
        // commit writes synchronously, so a screen started right after this call reads the new
        // value.
        editor.commit();
    }

}
