/*
 * Profile screen for one other user, whose jid arrives in the "jid" extra. On binding to the app's
 * Smack service it fetches that user's vCard with getOneVCard and shows it. The add button sends a
 * friend request through addFriend and toasts the reply body. The service reference is set on
 * connect and cleared on disconnect, so clicks before binding or after a drop do nothing;
 * onDestroy releases the binding from onCreate.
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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;

public class UserInfo extends AppCompatActivity {

    private static final String TAG = "UserInfo";

    private TextView vcard;
    /**
     * Read once in onCreate and used both for the vCard lookup and for the friend request.
     */
    private String jid;

    private ServiceConn conn;
    private IServiceAidlInterface smackService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        jid = getIntent().getStringExtra("jid");
        ((TextView) findViewById(R.id.jid)).setText(jid);
        vcard = (TextView) findViewById(R.id.vcard);

        Button add = (Button) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (smackService != null) {
                    try {
                        // The name passed is the part before the first "@", so
                        // dora@chat-server.example becomes dora; an empty array is passed as the
                        // last argument.
                        YgInfo rst = smackService.addFriend(jid, jid.split("@")[0], new String[0]);
                        Toast.makeText(getApplicationContext(), rst.getBody(), Toast.LENGTH_SHORT).show();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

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
            // Stored before the lookup, so the add button works even if the lookup below throws.
            smackService = IServiceAidlInterface.Stub.asInterface(iBinder);
            try {
                YgVCard card = smackService.getOneVCard(jid);
                // Shown as the user line, a line break, then first and last name separated by a
                // space, for example "Dora\nDora Dee".
                vcard.setText(card.getUser() + "\n" + card.getFirstName() + " " + card.getLastName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "service disconnected");
            smackService = null;
        }
    }
}
