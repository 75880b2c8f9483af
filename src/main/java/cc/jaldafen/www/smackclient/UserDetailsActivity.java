/*
 * Shows the logged-in user's own vCard. After binding to the app's Smack service, it asks once for
 * getVCard and writes the user line plus first and last name into the text view. No service
 * reference is kept, so the text is filled only on connect and never refreshed. onDestroy releases
 * the binding made in onCreate.
 */
package cc.jaldafen.www.smackclient;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;

public class UserDetailsActivity extends AppCompatActivity {

    private static final String TAG = "UserDetailsActivity";

    private TextView vcard;

    private ServiceConn conn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        vcard = (TextView) findViewById(R.id.vcard);

        conn = new ServiceConn();
        Intent intent_Service = new Intent("android.intent.action.SMACK_CLIENT_SERVICE");
        intent_Service.setPackage("cc.jaldafen.www.smackclient");
        bindService(intent_Service, conn, Service.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(conn);
        super.onDestroy();
    }

    private class ServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "service connected");
            try {
                YgVCard card = IServiceAidlInterface.Stub.asInterface(iBinder).getVCard();
                // A null card leaves the view as the layout set it. For example, user Joe, first
                // name Joe and last name Jones gives "Joe" and then "Joe Jones" on the next line.
                if (card != null) {
                    vcard.setText(card.getUser() + "\n" + card.getFirstName() + " " + card.getLastName());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // No service reference is stored, so there is nothing to clear.
            Log.d(TAG, "service disconnected");
        }
    }
}
