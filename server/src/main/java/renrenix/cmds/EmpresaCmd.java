package renrenix.cmds;

import java.sql.SQLException;
import java.util.TimeZone;

import renrenix.entities.Empresa;
import renrenix.entities.NFeEmpresa;
import telnovo.util.Datetime;
import telnovo.web.ToInterfaceException;

public class EmpresaCmd extends RenreNixCmd {

	/**
	 * The thread works in the company's time zone (its municipality's, else its state's).
	 */
	public static void setThreadTimezone(int emp) throws SQLException {
		Empresa e = _getEmpresaDoDB(emp);
		if (e != null && !e.getMunicipioTimezone().isEmpty())
			Datetime.setThreadTimezone(TimeZone.getTimeZone(e.getMunicipioTimezone()));
	}

	/**
	 * The thread and its database session work in the company's time zone.
	 */
	public static void setDBandThreadTimezone(Empresa e) throws SQLException {
		String timezone = e.getMunicipioTimezone();
		if (timezone.isEmpty())
			return;
		Datetime.setThreadTimezone(TimeZone.getTimeZone(timezone));
		e.execUpdate("SET SESSION time_zone = ?", timezone);
	}

	public static NFeEmpresa getNFeEmpresaComCertificado(int emp) throws SQLException {
		NFeEmpresa result = _getNFeEmpresa(emp);
		if (result == null || result.getCertificado() == null)
			throw new ToInterfaceException("Certificado digital não configurado");
		return result;
	}
}
