/*
 * Provides an Action command that returns the Long-to-Date table from DB.getThreadtime as a JSON
 * object.
 */
package telnovo.web;

import java.util.Date;
import java.util.Hashtable;

import telnovo.db.DB;
import telnovo.json.Json;
import telnovo.json.Jsonnable;

public class SystemCmd extends Cmd {

	@Action
	public Jsonnable getDB() {
		Hashtable<Long, Date> r = DB.getThreadtime();

		Json<Json> out = new Json<Json>();
		out.setAll(r);
		return out;
	}

}
