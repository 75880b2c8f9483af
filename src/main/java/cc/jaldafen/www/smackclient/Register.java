/*
 * Sign-up screen. It binds to the app's own Smack service by action and package; once bound, a
 * click on register passes the four fields to createAccount. The reply body is always shown as a
 * toast, and only a code of 200 opens LoginActivity with the chosen name in the "user" extra.
 * Before the binding completes, and after a disconnect, smackService is null and clicks do
 * nothing. The binding made in onCreate is released in onDestroy.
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
import android.widget.EditText;
import android.widget.Toast;

import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;

public class Register extends AppCompatActivity {

    private static final String TAG = "Register";

    private EditText name;
    private EditText password;
    private EditText userName;
    private EditText email;

    /**
     * Kept so onDestroy unbinds the same connection object that onCreate bound.
     */
    private ServiceConn conn;
    /**
     * Set and cleared only by ServiceConn, whose callbacks arrive on the main thread; null means
     * register clicks are ignored.
     */
    private IServiceAidlInterface smackService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        name = (EditText) findViewById(R.id.name);
        password = (EditText) findViewById(R.id.password);
        userName = (EditText) findViewById(R.id.userName);
        email = (EditText) findViewById(R.id.email);

        Button register = (Button) findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (smackService != null) {
                    try {
                        // Read once so the same name goes both to createAccount and to the login
                        // screen's extra.
                        String user = name.getText().toString();
                        YgInfo rst = smackService.createAccount(user, password.getText().toString(),
                                userName.getText().toString(), email.getText().toString());
                        Toast.makeText(getApplicationContext(), rst.getBody(), Toast.LENGTH_SHORT).show();
                        // Any other code, such as a name already taken, leaves the user on this
                        // screen with only the toast.
                        if (rst.getCode() == 200) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.putExtra("user", user);
                            startActivity(intent);
                        }
                    } catch (RemoteException e) {
                        // A failed remote call is only printed: no toast, no navigation.
                        e.printStackTrace();
                    }
                }
            }
        });

        conn = new ServiceConn();
        // The implicit intent is pinned to this package so only the app's own service answers the
        // bind; BIND_AUTO_CREATE creates the service if it is not running.
        Intent intent_Service = new Intent("android.intent.action.SMACK_CLIENT_SERVICE");
        intent_Service.setPackage("cc.jaldafen.www.smackclient");
        bindService(intent_Service, conn, Service.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bindService in onCreate; without it the activity would leak the
        // connection.
        unbindService(conn);
        super.onDestroy();
    }

    private class ServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "service connected");
            smackService = IServiceAidlInterface.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "service disconnected");
            smackService = null;
        }
    }
}
