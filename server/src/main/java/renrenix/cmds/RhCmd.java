package renrenix.cmds;

import java.sql.SQLException;

import renrenix.entities.Empresa;

public class RhCmd extends RenreNixCmd {

	/**
	 * Adds the IP to the company's allowed IPs (emp_ips).
	 */
	public static void allowIP(int emp, String ip) throws SQLException {
		Empresa e = _getEmpresaDoDB(emp);
		if (!("," + e.getIPs() + ",").contains("," + ip + ",")) {
			e.setIPs(ip + "," + e.getIPs());
			e.update();
		}
	}
}
