package renlevan.magiesta.com;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DBService {

    /**
     * Preference key for the current address. setAddress writes and getAddress reads this same
     * key, so the two always agree.
     */
    private static String address = "address";

    /**
     * Returns the stored address, or null when none is saved or the preferences are unavailable.
     */
    public static String getAddress(Context context) {

        String suid = null;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPref != null) {
            suid = sharedPref.getString(DBService.address, null );
        } else  {
            MainActivity.error("SharedPreferences is NULL");
        }

        return suid;
    }

    /**
     * Set Address
     */
    public static void setAddress(Context context, String suid) {
        MainActivity.info("Set address: "+ DBService.address);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        // A null suid removes the key, so getAddress returns null afterwards.
        editor.putString(DBService.address, suid);
        editor.commit();
    }

}
