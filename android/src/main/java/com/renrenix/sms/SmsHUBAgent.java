/*
 * Singleton that drives SMS sending for the device. login() fetches the device's configuration
 * with getConfig and accepts it only when exactly one row comes back; it stores cfg, emp, simcard,
 * empNome and androidId. play() needs a successful login (cfg != 0) and starts looping, which
 * polls getSmsToSend, sends each new message through the SmsManager for the stored subscription,
 * records its id in enviados and reschedules itself with Shared.timer. The generation counter goes
 * up on every play, so callbacks and timers from an earlier loop discard themselves, while running
 * lets stop() end the current loop. Progress goes to the observers as login results, log lines and
 * one-line status text.
 */
package com.renrenix.sms;

import android.app.Activity;
import android.telephony.SmsManager;
import android.util.Log;

import com.renrenix.android.JSONWraper;
import com.renrenix.android.Shared;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.function.Consumer;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsHUBAgent {

    public int cfg; // se cfg == 0, é porque login não foi efetuado com sucesso
    public int emp;
    /**
     * Read from cfg_int in the login reply. It is used as the subscription id for SmsManager and
     * sent back to the server as cfg_int.
     */
    public int simcard; // default = 1. Obtido no login
    /**
     * Volatile because the UI thread, OkHttp callback threads and timer tasks all read or write
     * it.
     */
    public volatile boolean running;
    private volatile int generation; // muda a cada play; callbacks e timers de um loop anterior param
    public String empNome; // para informar ao usuário para onde se está enviando
    /**
     * The request in flight. Callbacks clear it, and stop() cancels it.
     */
    private Call call;

    /**
     * Context passed to Shared.timer. Every getInstance call points it at the latest activity.
     */
    private Activity activity;

    private String androidId;

    private static SmsHUBAgent theInstance;

    /**
     * Created on first use. Later calls keep all state, including a running loop, and only swap
     * the activity, so a recreated screen picks up the existing loop.
     */
    public static SmsHUBAgent getInstance(Activity activity) {
        if (theInstance == null) {
            theInstance = new SmsHUBAgent();
        }
        theInstance.activity = activity;
        return theInstance;
    }

    List<Observer> observers = new ArrayList();

    public interface Observer {
        void onLoginSuccess();
        void onLoginFail(String msg);
        void onPlayFail(String msg);
        void onLog(String msg);
        void onActivity(String msg); // mostrar o que é que faz agora (em uma linha só)
    }

    /**
     * Clears the list before adding, so only the latest observer gets callbacks; the two log lines
     * only record a repeat or a replacement.
     */
    public SmsHUBAgent addObserver(Observer o) {
        if (observers.contains(o)) {
            Log.d("observer", "já tem");
        } else if (!observers.isEmpty()) {
            Log.d("observer", "tem outro");
        }
        observers.clear();
        observers.add(o);
        return this;
    }

    /*
     *   Dispará um o observer onLoginSuccess ou onLoginFail
     * */
    public void login(String androidId) {
        // A loop is already using the earlier login's fields, so success is reported again without
        // a network call.
        if (running) {
            observers.forEach(new Consumer<Observer>() {
                @Override
                public void accept(Observer ob) {
                    ob.onLoginSuccess();
                }
            });
            return;
        }
        call = RenreNixServer.getConfig(androidId, new RenreNixServer.ServerArrayCallback() {

            @Override
            public void onSuccess(JSONArray array) {
                call = null;
                try {
                    // An empty list makes getJSONObject(0) throw JSONException, which ends in
                    // onFailure with that exception's message.
                    JSONWraper json = new JSONWraper(array.getJSONObject(0));
                    if (array.length() > 1) {
                        JSONWraper jsonLast = new JSONWraper(array.getJSONObject(array.length() -1));
                        // With three rows, for example, the message names 3 establishments and
                        // shows the first and the last emp_nome joined by "..".
                        String msg = "Dispositivo registrado em "+array.length()+" estabelecimentos: " + json.getString("emp_nome")
                                + ".." + jsonLast.getString("emp_nome");
                        // This calls the callback's own onFailure, which clears call and notifies
                        // onLoginFail; none of the config fields is changed.
                        onFailure(msg);
                        return;
                    }
                    simcard = json.getInt("cfg_int");
                    // A cfg_int of 0 from the server falls back to sim 1.
                    if (simcard == 0) {
                        simcard = 1;
                    }
                    cfg = json.getInt("cfg");
                    emp = json.getInt("emp");
                    empNome = json.getString("emp_nome");
                    // The id is stored only on success, and looping sends it with every poll.
                    SmsHUBAgent.this.androidId = androidId;
                    observers.forEach(new Consumer<Observer>() {
                        @Override
                        public void accept(Observer ob) {
                            ob.onLoginSuccess();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    onFailure(e.getMessage());
                }

            }

            @Override
            public void onFailure(String msg) {
                call = null;
                observers.forEach(new Consumer<Observer>() {
                    @Override
                    public void accept(Observer ob) {
                        ob.onLoginFail(msg);
                    }
                });
            }
        });
    }


    /*
     *   CALLBACK - dispara onLog (log)
     * */
    public void stop() {
        // Even when not running, stop goes on to clear the flag and cancel any call.
        if (!running) {
            observerLog("Não está em execução");
        }
        running = false;
        if (call != null) {
            try {
                // Cancelling makes OkHttp call the loop's onFailure, which returns early because
                // running is now false.
                call.cancel();
            } catch (Exception e) {
            }
            observerLog("Chamada interrompida");
        } else {
            observerLog("Sem chamada para interromper");
        }
        observerLog("Parado!");
    }

    /*
     *   CALLBACK - dispara o fail onPlayFail() em caso de erro
     * */
    public void play() {
        String msg = null;
        if (cfg == 0) {
            msg = "Não conectado.";
        } else if (running) {
            msg = "Já em execuçao.";
        }
        if (msg != null) {
            playFail(msg);
            return;
        }
        // Bumping generation before the new loop starts strands older work. For example, if loop
        // 1's retry timer is pending when stop() and then play() start loop 2, that timer finds
        // gen 1 != 2 and does nothing, so two loops never run at once.
        generation++;
        running = true;
        // The first poll asks for a 3 s wait, and every later poll uses 30.
        looping(3);
    }

    private void playFail(String msg) {
        observers.forEach(new Consumer<Observer>() {
            @Override
            public void accept(Observer ob) {
                ob.onPlayFail(msg);
            }
        });
    }
    private void observerLog(String msg) {
        observers.forEach(new Consumer<Observer>() {
            @Override
            public void accept(Observer ob) {
                ob.onLog(msg);
            }
        });
    }
    private void observerActivity(String msg) {
        observers.forEach(new Consumer<Observer>() {
            @Override
            public void accept(Observer ob) {
                ob.onActivity(msg);
            }
        });
    }
    /**
     * For each observer, the status line is updated before the log line.
     */
    private void observerLogAndActivity(String sLog, String sActivity) {
        observers.forEach(new Consumer<Observer>() {
            @Override
            public void accept(Observer ob) {
                ob.onActivity(sActivity);
                ob.onLog(sLog);
            }
        });
    }

    // lista de mensagens já enviadas, informada ao servidor ao solicitar novas mensagens
    List <Integer> enviados = new ArrayList();

    /**
     * Captures the current generation at entry. Every callback and timer created in this call
     * compares against it before continuing.
     */
    public void looping(int wait) {
        final int gen = generation;
        if (!running) {
            return;
        }
        final SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(simcard);
        // If no SmsManager is returned for the subscription id, the failure is reported and the
        // loop ends without a reschedule; running stays true.
        if (smsManager == null) {
            playFail("Simcard inválido: " + simcard);
            return;
        }
        Log.d("SmsManager", "getSubscriptionId() " + smsManager.getSubscriptionId());

        observerLogAndActivity( "Buscando mensagens no servidor (" + wait + "s)",  "Aguardando mensagens..." );
        call = RenreNixServer.getSmsToSend(emp, cfg, simcard, androidId, wait, enviados.toString(), new RenreNixServer.ServerArrayCallback() {

            @Override
            public void onSuccess(JSONArray array) {
                // A stale callback returns before touching call, so it cannot clear the request
                // belonging to a newer loop.
                if (gen != generation) return;
                call = null;
                if (!running) {
                    // STOP
                    return;
                }
                if (array.length() == 0) {
                    // An empty reply resets the memory of sent ids, then the next poll runs after
                    // 1 s with a 30 s wait.
                    enviados.clear();
                    observerLogAndActivity("Sem mensagens a enviar!", "...");
                    Shared.timer(activity, 1000, new TimerTask() {
                        @Override
                        public void run() {
                            if (gen == generation) looping(30);
                        }
                    });
                    return;
                } else {
                    for (int i = 0; i < array.length(); i++) {
                        int sms = 0;
                        String sms_to = "";
                        try {
                            JSONWraper j = new JSONWraper(array.getJSONObject(i));
                            sms = j.getInt("sms");
                            // An id still in enviados is skipped, so a message that comes back in
                            // a later reply before the list is reset is not sent twice.
                            if (enviados.indexOf(sms) == -1) {

                                sms_to = j.getString("sms_to");
                                // divideMessage splits bodies too long for one SMS. Sent and
                                // delivery intents are null, so nothing reports whether the
                                // network actually delivered a message.
                                ArrayList<String> partes = smsManager.divideMessage(j.getString("sms_body"));
                                if (partes.size() > 1) {
                                    smsManager.sendMultipartTextMessage(sms_to, null, partes, null, null);
                                } else {
                                    smsManager.sendTextMessage(sms_to, null, j.getString("sms_body"), null, null);
                                }
                                // The id is added only after the send call returns. If an
                                // exception is thrown earlier, the id stays out of the list and a
                                // later poll can try that message again.
                                enviados.add(sms);// o retorno do server ainda não veio, mas usaremos isso para informar
                                observerLog("Mensagem enviada: #" + sms + " " + sms_to);
                            }
                        } catch (Exception e) {
                            // A failure on one message is logged and the loop moves on to the next
                            // entry in the array.
                            observerLog("Erro enviando: #" + sms + " " + sms_to  + " - " + e.getMessage());
                        }
                    }
                }
                // After a non-empty batch, the next poll starts 2 s later.
                Shared.timer(activity, 2000, new TimerTask() {
                    @Override
                    public void run() {
                        if (gen == generation) looping(30);
                    }
                });
            }

            @Override
            public void onFailure(String msg) {
                // Same stale-generation guard as onSuccess. A cancel from stop() also ends here
                // and returns, because running is false.
                if (gen != generation) return;
                call = null;
                if (!running) {
                    // STOP
                    return;
                }
                observerLog( "Erro consultando servidor: " + msg );
                // After a server error, the poll is retried in 3 s with the 30 s wait.
                Shared.timer(activity, 3000, new TimerTask() {
                    @Override
                    public void run() {
                        if (gen == generation) looping(30);
                    }
                });
            }
        });
    }
}
