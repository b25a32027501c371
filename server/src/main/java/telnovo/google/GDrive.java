/*
 * Wraps Google sign-in and Drive access for one OAuth client. It verifies ID tokens or exchanges
 * authorization codes into UserData holding the Google user id, the e-mail and, for codes, the
 * tokens. It then builds Drive clients from that UserData, refreshing the access token near expiry
 * and reporting the new token through a TokenHandler. Static helpers take such a Drive client to
 * find or create nested folders and to upload a text file only when the folder has no untrashed
 * file of that name. A single HTTP transport made at class load is shared by all instances, and
 * ROOT_URL sets both the API root and the token endpoint.
 */
package telnovo.google;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdTokenVerifier;
import com.google.api.client.googleapis.auth.oauth2.GoogleRefreshTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Logger;

import telnovo.util.Datetime;
import telnovo.web.ToInterfaceException;

public class GDrive {
	private static final Logger LOGGER = Logger.getLogger("GDrive");
	private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
	/**
	 * Built once in the static block, and the process exits if that fails, so the methods use it
	 * without null checks.
	 */
	private static HttpTransport HTTP_TRANSPORT;
	/** Root of Google's APIs and of its OAuth token server (ROOT_URL + "oauth2/v4/token"). */
	public static String ROOT_URL = "https://www.googleapis.com/";
	static {
		try {
			HTTP_TRANSPORT = GoogleNetHttpTransport.newTrustedTransport();
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	private String appId;
	private String appSecret;
	private String appName;

	public GDrive(String appId, String appSecret, String appName) {
		this.appId = appId;
		this.appSecret = appSecret;
		this.appName = appName;
	}

	/**
	 * The verifier checks the token's signature and that its audience is appId. A null verify
	 * result or an e-mail not marked verified ends in ToInterfaceException, so a UserData comes
	 * back only for verified e-mails, and it carries just the e-mail and subject id, with no
	 * tokens.
	 */
	public UserData verifyIdToken(String idTokenString) throws GeneralSecurityException, IOException {
		GoogleIdTokenVerifier verifier = new GoogleIdTokenVerifier.Builder(HTTP_TRANSPORT, JSON_FACTORY)
				// Specify the CLIENT_ID of the app that accesses the backend:
				.setAudience(Collections.singletonList(appId))
				.build();

		GoogleIdToken idToken = verifier.verify(idTokenString);
		if (idToken != null) {
			GoogleIdToken.Payload payload = idToken.getPayload();

			String userId = payload.getSubject();

			// Get profile information from payload
			String email = payload.getEmail();
			if (!Boolean.TRUE.equals(payload.getEmailVerified()))
				throw new ToInterfaceException("Email not verified.");
			String name = (String) payload.get("name");
			String pictureUrl = (String) payload.get("picture");
			String locale = (String) payload.get("locale");
			String familyName = (String) payload.get("family_name");
			String givenName = (String) payload.get("given_name");

			UserData result = new UserData();
			result.setEMail(email).setUserId(userId);

			return result;
		} else {
			throw new ToInterfaceException("Invalid ID token.");
		}
	}

	/**
	 * Expects an authorization code and will return this app's access token.
	 *
	 * @param authCode
	 *            authorization code to use to retrieve an access token
	 * @return the GoogleTokenResponse encapsulating the information needed to
	 *         authorize future requests
	 */
	public GoogleTokenResponse getAccessTokenFromCode(String authCode) throws IOException {
		// The redirect URI sent with the code must match the one it was issued for, or the token
		// endpoint rejects the exchange.
		return new GoogleAuthorizationCodeTokenRequest(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
				ROOT_URL + "oauth2/v4/token", appId, appSecret, authCode, "postmessage").execute();

	}

	/**
	 * Turns the relative lifetime into an absolute expiry before storing it. For example,
	 * expires_in 3600 received at 12:00:00 stores 13:00:00, which createCredential later compares
	 * against the clock.
	 */
	public UserData getGTokenFromCode(String code) throws IOException {
		GoogleTokenResponse tokenResponse = getAccessTokenFromCode(code);
		Long seconds = tokenResponse.getExpiresInSeconds();
		Date expire = Datetime.sumSeconds(new Date(), seconds);

		String accessToken = tokenResponse.getAccessToken();

		// Get profile info from ID token
		GoogleIdToken idToken = tokenResponse.parseIdToken();
		GoogleIdToken.Payload payload = idToken.getPayload();
		String userId = payload.getSubject(); // Use this value as a key to
												// identify a user.
		String email = payload.getEmail();

		UserData result = new UserData();
		result.setEMail(email).setUserId(userId).setTokens(tokenResponse.getRefreshToken(),
				tokenResponse.getAccessToken(), expire);

		return result;
	}

	/**
	 * Goes through createCredential first, so userData may be refreshed and handed to tokenHandler
	 * before the Drive client exists. Requests go to ROOT_URL rather than the library's built-in
	 * root.
	 */
	public Drive getDriveService(UserData userData, TokenHandler tokenHandler) throws Exception {
		GoogleCredential credential = createCredential(userData, tokenHandler);
		return new Drive.Builder(HTTP_TRANSPORT, JSON_FACTORY, credential).setRootUrl(ROOT_URL).setApplicationName(appName).build();
	}

	public GoogleCredential createCredential(UserData userData, TokenHandler tokenHandler) throws Exception {
		String accessToken = userData.getAccessToken();
		String refreshToken = userData.getRefreshToken();
		Date expire = userData.getExpire();
		// Refreshes once the clock passes ten minutes before expiry. With expire at 13:00, a call
		// at 12:51 refreshes and a call at 12:49 reuses the stored token.
		if (new Date().compareTo(Datetime.sumMinutes(expire, -10L)) > 0) {
			// Expirou
			TokenResponse tokenResponse = createCredentialWithRefreshToken(refreshToken);
			accessToken = tokenResponse.getAccessToken();
			expire = Datetime.sumSeconds(new Date(), tokenResponse.getExpiresInSeconds());
			// Only the access token and expiry are replaced and the refresh token stays. With a
			// null tokenHandler the caller must persist the changed userData itself.
			userData.setAccessToken(accessToken, expire);
			if (tokenHandler != null)
				tokenHandler.tokenChanged(userData);
		}

		return createCredentialWithAccessToken(accessToken);
	}

	/**
	 * Runs a refresh-token grant against the token endpoint under ROOT_URL. A rejected or failed
	 * request surfaces as IOException.
	 */
	public TokenResponse createCredentialWithRefreshToken(String token) throws IOException {
		return new GoogleRefreshTokenRequest(HTTP_TRANSPORT, JSON_FACTORY, token, appId, appSecret)
				.setTokenServerUrl(new GenericUrl(ROOT_URL + "oauth2/v4/token")).execute();
	}

	/**
	 * The credential holds only the access token, with no refresh logic. Once it lapses, Drive
	 * calls fail until createCredential builds a new one.
	 */
	public GoogleCredential createCredentialWithAccessToken(String token) {
		return new GoogleCredential().setAccessToken(token);
	}

	/**
	 * Walks folderTree one name per level, starting at parentFolder or at the Drive root when it
	 * is null, reusing folders that exist and creating the rest. An empty tree returns
	 * parentFolder unchanged, even when null. Example: for ("a","b","c") where only "a" exists, it
	 * recurses into "a" with ("b","c"), finds no "b", creates "b" under "a" and "c" under "b", and
	 * returns "c".
	 */
	public static File ensureFolder(Drive drive, File parentFolder, String... folderTree) throws IOException {
		if (folderTree.length == 0)
			return parentFolder;

		String q = "mimeType = 'application/vnd.google-apps.folder'";
		if (parentFolder != null)
			q += " and '" + parentFolder.getId() + "' in parents";
		else
			q += " and 'root' in parents";
		// Escape backslashes and quotes for the Drive query string
		q += " and name = '" + folderTree[0].replace("\\", "\\\\").replace("'", "\\'") + "'";

		FileList files = drive.files().list().setQ(q).execute();
		for (File f : files.getFiles()) {
			// When several folders match, the first untrashed one in list order wins.
			if (folderTree[0].equalsIgnoreCase(f.getName()) && !Boolean.TRUE.equals(f.getTrashed())) {
				String[] subFolderTree = Arrays.copyOfRange(folderTree, 1, folderTree.length);
				return ensureFolder(drive, f, subFolderTree);
			}
		}

		// Once one level is missing, the remaining levels are created without further lookups,
		// since a folder just created has no children yet.
		for (String folderName : folderTree) {
			parentFolder = createFolder(drive, parentFolder, folderName);
		}

		return parentFolder;
	}

	/**
	 * With a null parent no parents are set, so Drive places the folder in the user's root.
	 */
	private static File createFolder(Drive drive, File parent, String folderName) throws IOException {
		File result = new File().setName(folderName).setMimeType("application/vnd.google-apps.folder");

		if (parent != null)
			result.setParents(Collections.singletonList(parent.getId()));

		return drive.files().create(result).execute();
	}

	/**
	 * Never overwrites. If an untrashed file with that name is already in the folder, it is
	 * returned with its content unchanged. folder must not be null here, because its id is read
	 * when creating.
	 */
	public static File uploadTextFile(Drive drive, File folder, String filename, String content, String contentType)
			throws IOException {
		File result = searchFile(drive, folder, filename);

		if (result == null) {
			ByteArrayContent contentArray = ByteArrayContent.fromString(contentType, content);
			File _file = new File();
			_file.setName(filename);
			_file.setParents(Collections.singletonList(folder.getId()));
			result = drive.files().create(_file, contentArray).execute();
			LOGGER.debug("upload:" + filename + " pasta:" + folder);
		}

		return result;
	}

	/**
	 * A null folder searches everything the Drive client can see. It returns the first untrashed
	 * match in list order, or null when there is none.
	 */
	public static File searchFile(Drive drive, File folder, String filename) throws IOException {
		// Escape backslashes and quotes for the Drive query string
		String q = "name = '" + filename.replace("\\", "\\\\").replace("'", "\\'") + "'";
		if (folder != null)
			q += " and '" + folder.getId() + "' in parents";

		FileList files = drive.files().list().setQ(q).execute();
		if (files.getFiles().size() > 0) {
			for (int i = 0; i < files.getFiles().size(); i++) {
				File f = files.getFiles().get(i);
				if (Boolean.TRUE.equals(f.getTrashed()))
					continue;

				return f;
			}
		}
		return null;
	}
}
