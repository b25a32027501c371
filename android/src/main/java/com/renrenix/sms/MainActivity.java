/*
 * Main screen of the SMS hub app. onCreate binds the annotated views, asks for any missing SMS and
 * phone permissions, takes the shared SmsHUBAgent, registers this activity as its observer and
 * logs in with the device's Android ID. The play button toggles the agent between play() and
 * stop(). The agent's Observer callbacks can arrive on network or timer threads, so each one that
 * touches a view goes through runOnUiThread. The log box lists the newest entry first and is
 * capped at about 5000 characters.
 */
package com.renrenix.sms;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrenix.android.Shared;
import com.renrenix.binder.Bind;
import com.renrenix.binder.BindOnClick;
import com.renrenix.binder.Binder;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import telnovo.util.Datetime;

@Bind(R.layout.activity_main)
public class MainActivity extends AppCompatActivity implements SmsHUBAgent.Observer {

    public @Bind(R.id.main_button_play)
    Button butPlay;
    public @Bind(R.id.text_log) EditText textLog;
    public @Bind(R.id.text_activity)    TextView textActivity;
    public @Bind(R.id.text_id)          TextView textId;

    /**
     * Read once in onCreate; it is the login key and is shown in full when the id label is tapped.
     */
    private String androidId;

    SmsHUBAgent smsHUB;

    /*
    * PErmissões
    * */
    private String[] necessaryPermitions = {
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_PHONE_STATE,
    };
    /**
     * Request code handed to ActivityCompat.requestPermissions.
     */
    private static final int REQUEST_PERMISSION = 100;
    /*
    * end permissões
    * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any view field is used below; until then butPlay, textLog and the other
        // view fields are null.
        Binder.bindActivity(this);
        // The permission dialog is asynchronous, so login and agent setup below go ahead without
        // waiting for the user's answer.
        requestRuntimePermission();
        smsHUB = SmsHUBAgent.getInstance(this);
        // addObserver drops any earlier observer, so a recreated activity takes over all callbacks
        // from the old instance.
        smsHUB.addObserver(this);
        androidId = Shared.getAndroidId(this);
        textId.setText(androidId);
        textLog.setText("");
        textActivity.setText("Conectando...");
        // If the agent is already running, login reports success at once with no network call;
        // otherwise the result arrives later through onLoginSuccess or onLoginFail.
        smsHUB.login(androidId);
        // After 1000 ms, checks whether the agent kept running across activity recreation and, if
        // so, puts the button in its stop state.
        Shared.timer(this, 1000, new TimerTask() {
            @Override
            public void run() {
                if (smsHUB.running) {
                    butPlay.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stop_red_24dp, 0, 0);
                    butPlay.setText("PARAR");
                    log("Continuando...");
                    Shared.setTextAndShow(MainActivity.this, textActivity, "Lendo mensagens...");
                } else {
                    Shared.setTextAndShow(MainActivity.this, textActivity, "Parado");
                }
            }
        });
    }

    @BindOnClick(R.id.main_button_exit)
    public void sair() {
        // Stops the loop and cancels any pending HTTP call before the process exits.
        smsHUB.stop();
        System.exit(0);
    }

    @BindOnClick(R.id.text_id)
    public void clickAndroidId() {
        Shared.prompt("AndroidID", androidId, this, null);
    }

    @BindOnClick(R.id.main_button_play)
    public void clickPlay() {
        // The toggle follows the agent's own running flag, not the button text. play() returns
        // nothing; refusals such as "Não conectado." arrive through onPlayFail, which only logs
        // them.
        if (smsHUB.running) {
            smsHUB.stop();
            butPlay.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_play_circle_outline_black_24dp, 0, 0);
            butPlay.setText("ATIVAR");
            textActivity.setText("Parado");

        } else {
            smsHUB.play();
            butPlay.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_stop_red_24dp, 0, 0);
            butPlay.setText("PARAR");
        }
    }

    @Override
    public void onLoginSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The OkHttp callback thread delivers this, so view updates are posted to the UI
                // thread.
                textId.setText(smsHUB.empNome + " sim #" + smsHUB.simcard);
                textActivity.setText("Conectado");
            }
        });
        // log does its own posting, so it is called outside the Runnable.
        log("Conectado a " + smsHUB.empNome + " sim #" + smsHUB.simcard + " cfg #"+smsHUB.cfg);
    }


    private void log(String s) {
        // Each new line is prepended, so the newest entry is on top.
        s = Datetime.nowHH_MM_SS() + " " + s + "\n" + textLog.getText();
        if (s.length() > 5000) {
            // Example: a combined text of 5200 characters is cut to 5000, then back to its last
            // newline, so the oldest, partly cut line is dropped whole.
            s = s.substring(0, 5000);
            s = s.substring(0, s.lastIndexOf('\n'));
        }
        // Anonymous classes can capture only an effectively final variable.
        final String finalS = s;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textLog.setText(finalS);
            }
        });
    }

    @Override
    public void onLoginFail(final String msg) {
        log("Conexão falhou: " + msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textActivity.setText(msg);
            }
        });
    }

    @Override
    public void onPlayFail(String msg) {
        log(msg);
    }

    @Override
    public void onLog(String s) {
        log(s);
    }

    @Override
    public void onActivity(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textActivity.setText(text);
            }
        });
    }


    /*
    * Permissões
    *   em tempo de execução (solicitar e tratar no callback)
    *   Manifest.permission.SEND_SMS,
    *       Manifest.permission.READ_PHONE_NUMBERS,
     *  Manifest.permission.READ_PHONE_STATE,
    * */
    private void requestRuntimePermission() {
        // Only the permissions not yet granted are requested; when none are missing, no dialog is
        // shown.
        String[] denied = getDeniedPermissions(necessaryPermitions);
        if (denied.length == 0) {
            return;
        }
        ActivityCompat.requestPermissions(this, denied, REQUEST_PERMISSION);
    }
    private String[] getDeniedPermissions(String ...pp) {
        List<String> result = new ArrayList<>();
        for (String p : pp) {
            if (!hasPermission(p)) {
                result.add(p);
            }
        }
        return result.toArray(new String[result.size()]);
    }
    private boolean hasPermission(String p) {
        // Any result other than PERMISSION_DENIED counts as granted.
        return PackageManager.PERMISSION_DENIED != ContextCompat.checkSelfPermission(this, p);
    }
    /*
    * end Permissões
    * */

}
