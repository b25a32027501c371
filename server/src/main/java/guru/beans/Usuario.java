package guru.beans;

import telnovo.beans.Bean;
import telnovo.beans.PK;

/**
 * A user in the old bean model (telnovo.beans).
 */
@PK(columns = { "usr" })
public class Usuario extends Bean<Usuario> {

	public int getUsr() {
		return getInt("usr");
	}
}
