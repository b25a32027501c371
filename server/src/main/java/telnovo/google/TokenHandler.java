package telnovo.google;

/**
 * Told by GDrive when it refreshes an account's access token, so that whoever keeps the account's
 * tokens can store the new one.
 */
public interface TokenHandler {
	void tokenChanged(UserData userData) throws Exception;
}
