/*
 * Signs the user in through the app's chat service and opens the friend list on success. onCreate
 * starts the service explicitly so it outlives this activity's binding, then binds to it by action
 * and package. The AIDL proxy arrives later, through ServiceConn. The sign-in button sends the
 * typed user and password to login and acts on the code in the returned YgInfo, and the register
 * button opens Register.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cc.jaldafen.www.smackclient.aidl.IServiceAidlInterface;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity {


    private static final String TAG = "LoginActivity";


    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private Button register;

    private ServiceConn conn;
    /**
     * Null until onServiceConnected runs, so a sign-in tap before then only logs an error.
     */
    private IServiceAidlInterface smackService;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Set up the login form.
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        mPasswordView = (EditText) findViewById(R.id.password);

        Intent i = getIntent();
        // A "user" extra pre-fills the user field; without it the field keeps its layout default.
        if(i.getStringExtra("user") != null) {
            mEmailView.setText(i.getStringExtra("user"));
        }

        register = (Button) findViewById(R.id.register);

        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (smackService != null) {
                    try {
                        // Both field texts are passed unchanged, with no local check for empty
                        // input.
                        YgInfo rst = smackService.login(mEmailView.getText().toString(), mPasswordView.getText().toString());
                        // Code 200 means signed in. Both branches toast the reply body, but only
                        // success opens MainActivity, and this screen stays in the back stack.
                        if (rst.getCode() == 200) {
                            Toast.makeText(getApplicationContext(), rst.getBody(), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), rst.getBody(), Toast.LENGTH_SHORT).show();
                        }
                    } catch (RemoteException e) {
                        // A failed remote call is only printed, so the user sees no feedback.
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "error");
                }
            }
        });

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),Register.class);
                startActivity(intent);
            }
        });


        conn = new ServiceConn();
        // A started service keeps running after every client unbinds, so later screens can bind to
        // the same running instance.
        Intent intent_Service = new Intent(getApplicationContext(), SmackService.class);
        startService(intent_Service);

        // Binding goes through the action string, as on the other screens, with setPackage keeping
        // it inside this app.
        Intent i1 = new Intent("android.intent.action.SMACK_CLIENT_SERVICE");
        i1.setPackage("cc.jaldafen.www.smackclient");
        bindService(i1, conn, Service.BIND_AUTO_CREATE);
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG, "finish");
            this.finish();
        }

        return false;
    }

    @Override
    protected void onDestroy() {

        // The service keeps running after this unbind because it was also started.
        unbindService(conn);
        super.onDestroy();
    }

    class ServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG,"连接服务器成功");
            smackService = IServiceAidlInterface.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG,"连接服务失败");
            smackService = null;
        }
    }


}
