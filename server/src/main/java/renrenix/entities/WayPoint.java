/*
 * Builds a location sample row: chained setters record emp, usr, vcl, trip, odometer, IP, a photo
 * string and a latitude and longitude pair into the columns named in F. Unlike the other entities
 * here it declares no @PK, and no setter writes way or way_hora.
 */
package renrenix.entities;

import telnovo.db2.Entity;

public class WayPoint extends Entity<WayPoint> {

	public WayPoint setEmp(int emp) {
		set("emp", emp);
		return this;
	}

	public WayPoint setUsr(int usr) {
		set("usr", usr);
		return this;
	}

	public WayPoint setVcl(int vcl) {
		set("vcl", vcl);
		return this;
	}

	/**
	 * Latitude and longitude are written together, so this setter never stores one coordinate
	 * without the other.
	 */
	public WayPoint setLatLon(double lat, double lon) {
		set(F.LAT, lat);
		set(F.LON, lon);
		return this;
	}

	public WayPoint setOdometro(int odometro) {
		set(F.ODOMETRO, odometro);
		return this;
	}

	public WayPoint setViagem(String viagem) {
		set(F.VIAGEM, viagem);
		return this;
	}

	public WayPoint setIP(String IP) {
		set(F.IP, IP);
		return this;
	}

	public WayPoint setFoto(String fotoBase64) {
		set(F.FOTO, fotoBase64);
		return this;
	}

	public static class F {
		public static final String WAY = "way";
		public static final String VIAGEM = "way_viagem";
		public static final String HORA = "way_hora";
		public static final String ODOMETRO = "way_odometro";
		public static final String FOTO = "way_foto";
		public static final String LAT = "way_lat";
		public static final String LON = "way_lon";
		public static final String IP = "way_IP";
	}

}
