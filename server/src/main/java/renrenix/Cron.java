package renrenix;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpServletRequest;

import guru.GuruDB;
import renrenix.cmds.ArquivoCmd;
import renrenix.cmds.CeCmd;
import renrenix.cmds.EmpresaCmd;
import renrenix.cmds.EstoqueCmd;
import renrenix.cmds.PagSeguroCmd;
import renrenix.cmds.iFoodCmd;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import telnovo.db.DB;

/**
 * The scheduled work, every cron.intervalo seconds on the main server, and whether the application
 * is stopping: long polls, importer loops and the schedule end on isStop().
 */
@WebListener
public class Cron implements ServletContextListener {

	private static volatile boolean stop = false;
	private static String servidorPrincipal;
	private static ScheduledExecutorService agenda;

	/** A routine of one company. */
	private interface Rotina {
		void executa(int emp) throws Exception;
	}

	public static boolean isStop() {
		return stop;
	}

	/**
	 * The first server name that serves a request is taken as this node's main server.
	 */
	public static void verificaSeEhServidorPrincipal(HttpServletRequest request) {
		if (servidorPrincipal == null) {
			servidorPrincipal = request.getServerName();
			Constantes.LOGGER.info("Servidor principal: " + servidorPrincipal);
		}
	}

	/**
	 * One pass, once the main server has served a request (whose instance's database is open): iFood's
	 * order events, PagSeguro's notifications and the MF-e queries of the companies set up for them, and
	 * the 7- and 30-day sales and purchases of the products of the companies with an open shift.
	 */
	public static void executa() {
		String configurada = "select distinct emp from Config where cfg_variavel=? and cfg_string<>''";
		executa(configurada, emp -> {
			iFoodCmd.eventsAck(iFoodCmd.eventsPooling(emp));
			iFoodCmd.processaEventos(emp);
		}, Config.V.DELIVERY_IFOOD_MERCHANT_ID.toString());
		executa(configurada, PagSeguroCmd::processaNotificacoes, Config.V.MEIO_PAGAMENTO_PAGSEGURO_TOKEN.toString());
		executa(configurada, emp -> {
			CeCmd.consultaMFe(emp);
			CeCmd.consultaStatusOperacionalMFE(emp);
		}, Config.V.FISCAL_MFe_CODIGO_ATIVACAO.toString());
		executa("select emp from Empresa where trn<>0", EstoqueCmd::calculaCompraVenda7e30Produtos);
	}

	/** The routine for each company that the query gives, in the company's time zone. */
	private static void executa(String sql, Rotina rotina, Object... parametros) {
		if (servidorPrincipal == null)
			return;
		try {
			for (Empresa e : new Empresa().retrieveListParameters(sql, parametros)) {
				if (stop)
					break;
				try {
					EmpresaCmd.setThreadTimezone(e.getEmp());
					rotina.executa(e.getEmp());
				} catch (Exception ex) {
					DB.rollbackTransaction();
					Constantes.LOGGER.warn("Cron: empresa " + e.getEmp(), ex);
				}
			}
		} catch (Exception ex) {
			Constantes.LOGGER.warn("Cron", ex);
		} finally {
			DB.closeThreadConnection();
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		stop = false;
		long segundos = Long.parseLong(GuruDB.getConfig().getProperty("cron.intervalo", "300"));
		agenda = Executors.newScheduledThreadPool(2, r -> new Thread(r, "Cron"));
		agenda.scheduleWithFixedDelay(Cron::executa, segundos, segundos, TimeUnit.SECONDS);
		// the SEFAZ downloads go through the companies themselves, minutes apart
		agenda.scheduleWithFixedDelay(() -> executa("select 0 as emp", emp -> ArquivoCmd.sincronizaFazendas()), segundos, segundos, TimeUnit.SECONDS);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		Constantes.LOGGER.warn("Aplicação morrendo");
		stop = true;
		agenda.shutdownNow();
	}
}
