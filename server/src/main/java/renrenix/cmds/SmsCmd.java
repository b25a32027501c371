/*
 * Exposes SMS actions for phones and agents: registering a device's SIM choice, queuing outgoing
 * messages, and long-polling for outgoing messages to deliver or incoming ones to report. Each
 * polling action first acknowledges the mnemonics the caller has already handled, then repeatedly
 * queries pending messages until some appear, the time limit passes or Cron is stopping. Between
 * queries it releases the thread's database connection and watches LogCmd.ultimoLog, so a change
 * there ends the wait early. A static counter, raised and lowered around each poll, tracks how
 * many polls are in progress.
 */
package renrenix.cmds;

import renrenix.Constantes;
import renrenix.Cron;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.Sms;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import telnovo.db.DB;
import telnovo.db2.Entity;
import telnovo.db2.RecordList;
import telnovo.json.Json;
import telnovo.util.Datetime;
import telnovo.web.Cmd;
import telnovo.web.ToInterfaceException;

public class SmsCmd extends RenreNixCmd {

    /**
     * Bounds for the random poll length in seconds: the cast gives 15 to 28, e.g. a random 0.5
     * gives 15 + 0.5 × 14 = 22.
     */
    private static final long SEGUNDOS_LONG_PULLING0 = 15;
    private static final long SEGUNDOS_LONG_PULLING1 = 29;

    private static final Logger LOGGER = Constantes.LOGGER;

    public static class P {

        public static final String ANDROID_ID = "androidId";
        public static final String MSG_DESCONHECIDO = "Dispositivo desconhecido: ";
        public static final String WAIT = "_wait";
    }

    @Cmd.Action
    public RecordList<Config> getConfig(@Cmd.Param(defaultValue = "", name = P.ANDROID_ID) String androidId) throws Exception {
        // Devices are identified by Config rows whose variable is SMS_ANDROID_ID and whose string
        // value is the androidId; a device may have one row per company, each joined with its
        // company name.
        RecordList<Config> list = new Config().retrieveListParameters("select c.*,e.emp_nome from Config c join Empresa e on e.emp=c.emp where cfg_variavel=? and cfg_string=?", Config.V.SMS_ANDROID_ID.toString(), androidId);
        if (list.size() == 0) {
            throw new ToInterfaceException(P.MSG_DESCONHECIDO + androidId);
        }
        return list;
    }

    @Cmd.Action
    public Config setSim(@Cmd.Param(name = "emp") int emp,
            @Cmd.Param(defaultValue = "", name = P.ANDROID_ID) String androidId,
            @Cmd.Param(name = "cfg") int cfg,
            @Cmd.Param(name = "cfg_int") int sim) throws Exception {
        Config c = (Config) new Config(cfg).retrieve();
        // The row must belong to the given device and company before its integer value is set to
        // the chosen SIM.
        if (c == null || !c.getValorString().equals(androidId) || c.getEmp() != emp) {
            throw new ToInterfaceException("Configuração inválida");
        }
        c.setValorInt(sim);
        c.update();
        return c;
    }

    @Cmd.Action
    public Object send(@Cmd.Param(name = "emp") int emp,
            @Cmd.Param(defaultValue = "", name = "TOKEN") String token,
            @Cmd.Param(name = "sms_body") String body,
            @Cmd.Param(defaultValue = "", name = "sms_from") String from,
            @Cmd.Param(name = "sms_to") String to,
            @Cmd.Param(defaultValue = "", name = "sms_callback") String callback
    ) throws Exception {
        // Loads the company and sets its timezone before the token check and the insert time are
        // taken.
        _getEmpresaDoDBeSetaTimezone(emp);
        LocalAgentCmd.validaToken(emp, token);
        Sms result = (Sms) new Sms()
                .setEmp(emp)
                .setBody(body)
                .setFrom(from)
                .setTo(to)
                .setCallback(callback)
                .setOut(true)
                .setHrInclusao();
        result.insert();
        // The response's "sms" field is replaced by the mnemonic, which is the form the polling
        // actions accept back when acknowledging.
        result.set("sms", result.getMnemonico());
        LogCmd.log(0, "envia", "sms=" + result.getSms() + "ip=" + getClientIP(), new Entity[]{result});
        return result;
    }

    /**
     * Number of poll requests currently waiting; the increment and decrement go through the
     * synchronized methods.
     */
    private static int longPulling = 0;

    public static int getLongPullingCounter() {
        return longPulling;
    }

    public synchronized static int longPullingMais() {
        longPulling++;
        return longPulling;
    }

    public synchronized static int longPullingMenos() {
        longPulling--;
        return longPulling;
    }

    /**
     * Nesta versão será utilizado o wait-seconds para controlar o intervalo de pesquisa.
     *
     * @param enviados <smsId,smsId,smsId,...>
     */
    @Cmd.Action
    public Object getMessagesToSend(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(defaultValue = "", name = "TOKEN") String token,
            @Cmd.Param(defaultValue = "", name = "sms_from") String from,
            @Cmd.Param(defaultValue = "", name = "sms") String enviados
    ) throws Exception {
        try {
            // Incremented inside try so the finally always balances it, even when the company
            // lookup or the token check throws.
            longPullingMais();
            Empresa e = _getEmpresaDoDBeSetaTimezone(emp);
            LocalAgentCmd.validaToken(emp, token);

            // enviados lists mnemonics the caller has delivered; each valid one gets its phone
            // time set once. Unknown, mismatched, other-company or already-marked entries are only
            // logged, so one bad id does not block the rest.
            if (!enviados.isEmpty()) {
                String smss[] = enviados.split(",");
                for (String ss : smss) {
                    if (!ss.isEmpty()) {
                        Sms s = new Sms().setSmsFromMnemonico(ss).retrieve();
                        if (s == null) {
                            LOGGER.warn("SMS não encontrado: " + ss);
                        } else if (!s.getMnemonico().equals(ss)) {
                            LOGGER.warn("MNemonico não coincidente: " + ss + " - " + s);
                        } else if (s.getEmp() != emp) {
                            LOGGER.warn("Estabelecimento inválido - sms:" + s);
                        } else if (s.getHrFone() != null) {
                            LOGGER.warn("HrFone já preenchida: " + s);
                        } else {
                            s.setHrFone().update();
                        }
                    }
                }
            }

            java.util.Date inicio = new java.util.Date();
            boolean terminando = Cron.isStop();
            // A random limit between 15 and 28 seconds; since elapsed time is tested only before
            // each query, a poll can run up to one 6-second wait past it.
            int segundos = (int) (SEGUNDOS_LONG_PULLING0 + Math.random() * (SEGUNDOS_LONG_PULLING1 - SEGUNDOS_LONG_PULLING0));
            List<Sms> list = new ArrayList();
            // Ends when Cron is stopping or the limit has passed; the query runs at least once
            // unless Cron was already stopping at the start.
            while (!(terminando || Datetime.secondsUntilNow(inicio) > segundos)) {
                String sql = "select sms, sms_hrinclusao, sms_body, sms_from, sms_to"
                        + " from Sms where emp=? and sms_hrfone is null and sms_out='S'";
                sql = sql + " order by sms";
                RecordList<Sms> list2 = new Sms().retrieveListParameters(sql, emp);
                for (Sms s : list2) {
                    // An empty from accepts every message; otherwise the message's sender must
                    // occur as a substring of from, so several senders can be passed in one
                    // string.
                    if (from.isEmpty() || from.contains(s.getFrom())) {
                        s.set("sms", s.getMnemonico());
                        list.add(s);
                    }
                }
                if (list.size() > 0) {
                    break;
                }
                // The connection is released before sleeping so a waiting poll does not hold it.
                DB.closeThreadConnection();
                int ultimoLog = LogCmd.ultimoLog;
                // Waits up to 30 × 200 ms = 6 s, leaving early when LogCmd.ultimoLog changes or
                // when Cron starts stopping.
                for (int i = 0; i < 30; i++) { // 6s
                    // aguardando um novo sms de negócio a aparecer
                    if (ultimoLog == LogCmd.ultimoLog) {
                        if (Cron.isStop()) {
                            terminando = true;
                            break;
                        }
                    } else {
                        break;
                    }
                    Thread.sleep(200);
                }
            }
            Json result = new Json();
            result.set("list", list);
            // Tells the client how long to wait before the next poll: 1 second after returning
            // messages, otherwise 120 when the company's trn is 0 and 10 when it is not.
            int wait = 1;
            if (list.size() == 0) {
                if (e.getTrn() == 0) {
                    wait = 120; // 2 minutos
                } else {
                    wait = 10;
                }
            }
            result.set("wait-seconds", wait);
            LOGGER.debug("**** wait-seconds:" + wait);
            return result;
        } finally {
            longPullingMenos();
        }
    }

    @Cmd.Action
    public RecordList<Sms> getSmsToSend(@Cmd.Param(name = "emp") int emp,
            @Cmd.Param(defaultValue = "", name = P.ANDROID_ID) String androidId,
            @Cmd.Param(name = "cfg") int cfg,
            @Cmd.Param(name = "cfg_int") int sim,
            @Cmd.Param(name = P.WAIT) int wait,
            @Cmd.Param(defaultValue = "", name = "sms") String enviados) throws Exception {
        _getEmpresaDoDBeSetaTimezone(emp);
        // Here the device is checked against its Config row instead of a token, and the row's date
        // is updated on every call as the last time the device was seen.
        Config c = (Config) new Config(cfg).retrieve();
        if (c == null) {
            throw new ToInterfaceException(P.MSG_DESCONHECIDO + androidId);
        }
        if (!c.getValorString().equals(androidId) || c.getEmp() != emp) {
            throw new ToInterfaceException("Configuração inválida");
        }
        c.setValorDate(new java.util.Date()); // marcador de atividade
        c.update();
        try {
            longPullingMais();
            if (!enviados.isEmpty()) {
                // Brackets and spaces are removed first, so "[a, b]" splits into a and b.
                String smss[] = enviados.replaceAll("[\\[\\] ]", "").split(","); // the phone sends [id, id]
                for (String ss : smss) {
                    if (!ss.isEmpty()) {
                        Sms s = new Sms().setSmsFromMnemonico(ss).retrieve();
                        if (s == null) {
                            LOGGER.warn("SMS não encontrado: " + ss);
                            continue;
                        }
                        if (s.getEmp() != emp) {
                            // A message of another company aborts the whole call, unlike
                            // getMessagesToSend, which only logs it.
                            throw new ToInterfaceException("Estabelecimento inválido - sms:" + s.toString());
                        }
                        if (s.getHrFone() != null) {
                            LOGGER.warn("HrFone já preenchida: " + s);
                        } else {
                            s.setHrFone().update();
                        }
                    }
                }
            }

            java.util.Date inicio = new java.util.Date();
            boolean terminando = Cron.isStop();
            // The poll length is the caller's _wait value instead of a random one.
            int segundos = wait;
            RecordList<Sms> list = null;
            while (!(terminando || Datetime.secondsUntilNow(inicio) > segundos)) {
                String sql = "select sms, sms_hrinclusao, sms_body, sms_to"
                        + " from Sms where emp=? and sms_hrfone is null and sms_out='S'";
                sql = sql + " order by sms";
                RecordList<Sms> list2 = ((Sms) new Sms().setLogSQL(false)).retrieveListParameters(sql, emp);
                for (Sms s : list2) {
                    s.set("sms", s.getMnemonico());
                }
                // The last query result is returned even when empty; list stays null only if the
                // loop never ran because Cron was already stopping.
                list = list2;
                if (list.size() > 0) {
                    break;
                }
                DB.closeThreadConnection();
                int ultimoLog = LogCmd.ultimoLog;
                for (int i = 0; i < 30; i++) { // 6s
                    // aguardando um novo sms de negócio a aparecer
                    if (ultimoLog == LogCmd.ultimoLog) {
                        if (Cron.isStop()) {
                            terminando = true;
                            break;
                        }
                    } else {
                        break;
                    }
                    Thread.sleep(200);
                }
            }
            return list;
        } finally {
            longPullingMenos();
        }
    }

    @Cmd.Action
    public Object getReceivedMessages(
            @Cmd.Param(name = "emp") int emp,
            @Cmd.Param(defaultValue = "", name = "TOKEN") String token,
            @Cmd.Param(defaultValue = "", name = "sms_to") String to,
            @Cmd.Param(defaultValue = "", name = "sms") String enviados
    ) throws Exception {
        try {
            longPullingMais();
            _getEmpresaDoDBeSetaTimezone(emp);
            LocalAgentCmd.validaToken(emp, token);

            // Here the acknowledged mnemonics set the callback time of incoming messages; empty
            // pieces are not skipped and go to the lookup as well.
            if (!enviados.isEmpty()) {
                String smss[] = enviados.split(",");
                for (String ss : smss) {
                    Sms s = new Sms().setSmsFromMnemonico(ss).retrieve();
                    if (s == null) {
                        LOGGER.warn("SMS não encontrado: " + ss);
                    } else if (!s.getMnemonico().equals(ss)) {
                        LOGGER.warn("MNemonico não coincidente: " + ss + " - " + s);
                    } else if (s.getEmp() != emp) {
                        LOGGER.warn("Estabelecimento inválido - sms:" + s);
                    } else if (s.getHrCallback() != null) {
                        LOGGER.warn("HrCallback já preenchida: " + s);
                    } else {
                        s.setHrCallback().update();
                    }
                }
            }

            java.util.Date inicio = new java.util.Date();
            boolean terminando = Cron.isStop();
            int segundos = (int) (SEGUNDOS_LONG_PULLING0 + Math.random() * (SEGUNDOS_LONG_PULLING1 - SEGUNDOS_LONG_PULLING0));
            RecordList<Sms> list = null;
            while (!(terminando || Datetime.secondsUntilNow(inicio) > segundos)) {
                String sql = "select sms, sms_hrinclusao, sms_body, sms_from, sms_to"
                        + " from Sms where emp=? and sms_hrcallback is null and sms_out='N'";
                // sms_to filters the sender with like, so the caller may send a pattern.
                if (!to.isEmpty()) {
                    sql = sql + " and sms_from like ?";
                }
                sql = sql + " order by sms";
                list = to.isEmpty()
                        ? new Sms().retrieveListParameters(sql, emp)
                        : new Sms().retrieveListParameters(sql, emp, to);
                for (Sms s : list) {
                    s.set("sms", s.getMnemonico());
                }
                if (list.size() > 0) {
                    break;
                }
                DB.closeThreadConnection();
                int ultimoLog = LogCmd.ultimoLog;
                for (int i = 0; i < 30; i++) { // 6s
                    // aguardando um novo sms de negócio a aparecer
                    if (ultimoLog == LogCmd.ultimoLog) {
                        if (Cron.isStop()) {
                            terminando = true;
                            break;
                        }
                    } else {
                        break;
                    }
                    Thread.sleep(200);
                }
            }
            Json result = new Json();
            result.set("list", list);
            // The wait hint is fixed at 10 seconds whether or not messages were found.
            result.set("wait-seconds", 10);
            return result;
        } finally {
            longPullingMenos();
        }
    }

    /**
     * Queues an outgoing message for the company with a time limit; the pollers above pick it up
     * because its phone time is still empty.
     */
    public static Sms enviaSMS(int emp, String fone, String texto, java.util.Date limite) throws SQLException {
        Sms s = new Sms(emp);
        s.setTo(fone).setBody(texto).setHrInclusao().setHrLimite(limite).setOut(true).insert();
        return s;
    }
}
