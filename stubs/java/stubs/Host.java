// Stand-in for the device and the sign-in app around the app under Robolectric: the
// com.zalvibex.lms.sync account with its "Full access" token, Wi-Fi, and server.txt pointing at
// the LMS stand-in on this machine.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

public class Host {

    public static final String ACCOUNT_TYPE = "com.zalvibex.lms.sync";

    /** Signs the user in, connects Wi-Fi and writes server.txt with the server's address. */
    public static Account prepare(Context context, String user, String token, String serverUrl) throws IOException {
        Account account = new Account(user, ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(context);
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, "Full access", token);
        setWifi(context, true);
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "server.txt"))) {
            w.write("course=" + serverUrl + "\n");
        }
        return account;
    }

    public static void setWifi(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // active null clears every type's info, so the Wi-Fi info is set after it
        shadowOf(cm).setActiveNetworkInfo(connected ? wifi : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    }

    /** Runs the main looper while the server answers, until the condition holds or 10 s pass. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
