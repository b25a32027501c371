/*
 * Keeps Google account data as named entries in a Json map, using the key strings in F. The
 * setters return this object, so GDrive can chain them when building results.
 */
package telnovo.google;

import java.util.Date;

import telnovo.json.Json;

public class UserData extends Json<UserData> {
	static public class F {
		public static final String EMAIL = "email";
		public static final String USER_ID = "userid";
		public static final String REFRESH_TOKEN = "refresh_token";
		public static final String ACCESS_TOKEN = "access_token";
		public static final String EXPIRE = "expire";
		public static final String BASE_FOLDER = "base_folder";
	}

	public UserData setEMail(String email) {
		return set(F.EMAIL, email);
	}

	public UserData setUserId(String userId) {
		return set(F.USER_ID, userId);
	}

	public String getEMail() {
		return getString(F.EMAIL);
	}

	public UserData setTokens(String refreshToken, String accessToken, Date expire) {
		return set(F.REFRESH_TOKEN, refreshToken).set(F.ACCESS_TOKEN, accessToken).set(F.EXPIRE, expire);
	}

	/**
	 * Used after a refresh: the refresh token entry is left as it was, so later refreshes keep
	 * using it.
	 */
	public UserData setAccessToken(String accessToken, Date expire) {
		return set(F.ACCESS_TOKEN, accessToken).set(F.EXPIRE, expire);
	}

	public UserData setBaseFolder(String id) {
		return set(F.BASE_FOLDER, id);
	}

	public String getAccessToken() {
		return getString(F.ACCESS_TOKEN);
	}

	public String getRefreshToken() {
		return getString(F.REFRESH_TOKEN);
	}

	public Date getExpire() {
		return getDate(F.EXPIRE);
	}
}
