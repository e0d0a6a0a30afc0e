/*
 * Runs blocking HTTP requests over the callback-based Manager REST client and returns reply bodies
 * as strings or Readers. Managers are cached per protocol, credentials, user agent and host, so
 * every path on one host with one set of credentials reuses one Manager; the two string fetchers
 * instead build a one-off Manager and release it. executeRequest turns the callback into a
 * blocking call with a one-permit semaphore and maps failure statuses to exceptions, telling the
 * ConnectionListener about refused credentials. fetchAuthInfo uses the same wait to read the
 * schemes a server offers.
 */
package com.belrito.android.xsilibrary.url;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.ConnectionListener;
import com.belrito.android.xsilibrary.parser.XsiResponseParser;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class HttpRetriever {
	private static final String LOG_TAG = HttpRetriever.class.getSimpleName();

	/**
	 * Keyed by buildManagerKey. Only getOrCreateManager fills it and only releaseManagers empties
	 * it, both under the retriever's lock.
	 */
	private final Map<String, Manager> managerCache = new HashMap<String, Manager>();
	private final String userAgent;
	/**
	 * Handed to every Manager this retriever builds, as Settings.setIgnoreSslErrors.
	 */
	private final boolean allowAllHttpsCertificates;
	private final ConnectionListener listener;

	public HttpRetriever(String userAgent, boolean allowAllHttpsCertificates, ConnectionListener connectionListener) {
		this.userAgent = userAgent;
		this.allowAllHttpsCertificates = allowAllHttpsCertificates;
		this.listener = connectionListener;
	}

	/**
	 * Once the cache is emptied, the next request to any host builds a new Manager. One-off
	 * managers from the string fetchers are never held here.
	 */
	public final synchronized void releaseManagers() {
		for (Manager manager : managerCache.values()) {
			manager.release();
		}
		managerCache.clear();
	}

	/**
	 * Only cached managers hear of the change; the one-off managers live just for their own call.
	 */
	public final synchronized void onNetworkAvailable() {
		for (Manager manager : managerCache.values()) {
			manager.networkAvailable();
		}
	}

	public final synchronized void onNetworkUnavailable() {
		for (Manager manager : managerCache.values()) {
			manager.networkUnavailable();
		}
	}

	/**
	 * token picks bearer authentication (Settings value 2) over basic (0), but only when this call
	 * is the one that creates the Manager for the key. apiVersion, when not null, is sent as the
	 * protocol version header. A reply without a body gives null.
	 */
	public final Reader getReaderWithAuth(String loc, String username,
			String password, boolean token, String apiVersion) throws HttpXsiException, XsiRequestException {
		AppLog.debug(LOG_TAG, loc);
		final Manager manager = getOrCreateManager(loc, username, password, token, userAgent);
		final String response = executeRequest(manager, Manager.GET, loc, null, apiVersion);
		return ((response != null) ? new StringReader(response) : null);
	}

	/**
	 * With no credentials the key holds the text null for user name and password, so all anonymous
	 * calls to one host share a Manager; the version header is 1.0.
	 */
	public final Reader getReader(String loc) throws HttpXsiException, XsiRequestException {
		AppLog.debug(LOG_TAG, loc);
		final Manager manager = getOrCreateManager(loc, null, null, false, userAgent);
		final String response = executeRequest(manager, Manager.GET, loc, null, "1.0");
		return ((response != null) ? new StringReader(response) : null);
	}
	
	public final Reader getReaderWithCredentials(String loc, String username, String password) throws HttpXsiException, XsiRequestException {
		AppLog.debug(LOG_TAG, loc);
		final Manager manager = getOrCreateManager(loc, username, password, false, userAgent);
		final String response = executeRequest(manager, Manager.GET, loc, null, "1.0");
		return ((response != null) ? new StringReader(response) : null);
	}
	
	/**
	 * Anonymous request whose only result is the WWW-Authenticate header of the reply.
	 */
	public final AuthenticateInfo getAuthInfo(String loc) throws HttpXsiException, XsiRequestException {
		AppLog.debug(LOG_TAG, loc);
		final Manager manager = getOrCreateManager(loc, null, null, false, userAgent);
		return fetchAuthInfo(manager, loc);
	}
	
	/**
	 * The Manager uses authentication 1, lives only for this call and is released in finally
	 * whether the request returns or throws; no version header is sent. If the Manager cannot be
	 * built, for example from a malformed URL, the result is null rather than an exception.
	 */
	public final String getStringWithCredentials(String loc, String username, String password) throws HttpXsiException, XsiRequestException {
		AppLog.debug(LOG_TAG, loc);
		String response = null;
		final Manager manager = createManager(loc, username, password, userAgent, allowAllHttpsCertificates, 1);
		if (manager != null) {
			try {
				response = executeRequest(manager, Manager.GET, loc, null, null);
			} catch (HttpXsiException e) {
				throw e;
			} catch (XsiRequestException e) {
				throw e;
			} finally {
				manager.release();
			}
		}
		return response;
	}

	/**
	 * Like getStringWithCredentials, but the device token goes in the password slot with
	 * authentication 3, which Settings describes as a bearer token held in the password.
	 */
	public final String getStringWithDeviceToken(String loc, String deviceToken) throws HttpXsiException, XsiRequestException {
		AppLog.debug(LOG_TAG, loc);
		String response = null;
		final Manager manager = createManager(loc, null, deviceToken, userAgent, allowAllHttpsCertificates, 3);
		if (manager != null) {
			try {
				response = executeRequest(manager, Manager.GET, loc, null, null);
			} catch (HttpXsiException e) {
				throw e;
			} catch (XsiRequestException e) {
				throw e;
			} finally {
				manager.release();
			}
		}
		return response;
	}	
	
	/**
	 * true only once the DELETE finishes without an error status; the reply body is dropped.
	 * HttpXsiException and XsiRequestException propagate, while any other exception is logged and
	 * gives false.
	 */
	public final boolean sendDelete(String loc, String username,
			String password, boolean token, String apiVersion) throws HttpXsiException, XsiRequestException {
		AppLog.debug(LOG_TAG, loc);
		boolean ret = false;
		try {
			final Manager manager = getOrCreateManager(loc, username, password, token, userAgent);
			executeRequest(manager, Manager.DELETE, loc, null, apiVersion);
			ret = true;
		} catch (HttpXsiException e) {
			throw e;
		} catch (XsiRequestException e) {
			throw e;
		} catch (Exception e) {
			AppLog.error(AppLog.getTag(getClass()), "", e);
		}
		return ret;
	}

	/**
	 * Only PUT and POST get the XML UTF-8 content type that executeRequest sets for a body.
	 */
	public final Reader putReader(String loc, String username,
			String password, boolean token, String body, String apiVersion)
			throws HttpXsiException, XsiRequestException {
		AppLog.debug(LOG_TAG, loc);
		final Manager manager = getOrCreateManager(loc, username, password, token, userAgent);
		final String response = executeRequest(manager, Manager.PUT, loc, body, apiVersion);
		return ((response != null) ? new StringReader(response) : null);
	}

	public final Reader postReader(String loc, String username,
			String password, boolean token, String body, String apiVersion)
			throws HttpXsiException, XsiRequestException {
		AppLog.debug(LOG_TAG, loc);
		final Manager manager = getOrCreateManager(loc, username, password, token, userAgent);
		final String response = executeRequest(manager, Manager.POST, loc, body, apiVersion);
		return ((response != null) ? new StringReader(response) : null);
	}

	/**
	 * Checks only that java.net.URL can parse loc; nothing is fetched.
	 */
	public static boolean isValidUrl(String loc) {
		boolean valid = false;
		try {
			new URL(loc);
			valid = true;
		} catch (MalformedURLException e) {
		}
		return valid;
	}

	/*
	 * The manager key is built with
	 * protocol://username:password:userAgent@host[:port]. Note: Do not
	 * save this key into local storage(db, sdcard etc)
	 */
	private static String buildManagerKey(String loc, String username, String password, String userAgent) {
		String key = null;
		try {
			URL locUrl = new URL(loc);
			String host = locUrl.getHost();
			int port = locUrl.getPort();
			String protocol = locUrl.getProtocol();
			// getPort is -1 when the URL names no port, so a default port is not written into the
			// key.
			if (port != -1) {
				host += ":" + port;
			}
			key = protocol + "://" + username + ":" + password + ":" + userAgent + "@" + host;

		} catch (Exception e) {
			AppLog.error(LOG_TAG, "Failed to calculate key", e);
		}
		return key;
	}

	/**
	 * Returns path(file) value from URL
	 */
	private static String getPathAndQuery(String url) {
		String path = null;
		URL xsiUrl;
		try {
			xsiUrl = new URL(url);
			path = xsiUrl.getFile();
		} catch (Exception e) {
			AppLog.error(LOG_TAG, "Failed to get path and query from url", e);
		}
		return path;
	}

	private static Manager createManager(String loc, String username, String password, String userAgent, boolean allowAllHttpsCertificates, int authentication) {
		Manager restManager = null;
		// Any exception while parsing the URL or building the Manager is logged and gives null.
		try {
			Settings settings = new Settings();

			URL locUrl = new URL(loc);
			String host = locUrl.getHost();
			int port = locUrl.getPort();
			String protocol = locUrl.getProtocol();
			// The domain carries host:port in the same form as the cache key.
			if (port != -1) {
				host += ":" + port;
			}
			settings.setDomain(host);
			settings.setUserName(username);
			settings.setPassword(password);
			settings.setUserAgent(userAgent);

			// SSL is on only for the https scheme; any other scheme turns it off.
			settings.setSslEnabled(protocol.equals("https"));
			settings.setServiceDiscoveryType(0);
			settings.setResponseType(4);
			settings.setIgnoreSslErrors(allowAllHttpsCertificates);
			settings.setAuthentication(authentication);
			settings.setRequestTimeout(20000);
			settings.setReuseConnection(true);
			restManager = new Manager(settings);
		} catch (Exception e) {
			AppLog.error(LOG_TAG, "Error instantiating REST  Manager", e);
		}
		return restManager;
	}

	/**
	 * A Manager is built only on a cache miss. A key or Manager that cannot be built gives null
	 * and nothing is cached, so a later call tries again.
	 */
	private synchronized Manager getOrCreateManager(String loc, String username, String password, boolean token, String userAgent) {
		Manager manager = null;
		String key = buildManagerKey(loc, username, password, userAgent);
		if (key != null) {
			manager = managerCache.get(key);
			if (manager == null) {
				
				// Per Settings, 2 is a bearer token held in the password and 0 is basic.
				int authentication = token ? 2 : 0;
				manager = createManager(loc, username, password, userAgent, allowAllHttpsCertificates, authentication);

				if (manager != null) {
					managerCache.put(key, manager);
				}
			}
		}
		return manager;
	}

	/**
	 * Blocks the calling thread until the Manager's callback runs, then returns the reply body,
	 * null when there is none, or throws the error the callback stored.
	 */
	private String executeRequest(final Manager manager, int method,
			String loc, String body, String apiVersion) throws HttpXsiException, XsiRequestException {
		String result = null;
		final String path = getPathAndQuery(loc);
		// A malformed URL or a missing Manager ends in 400 Bad request without sending anything.
		if ((path != null) && (manager != null)) {
			final ResponseHolder response = new ResponseHolder();
			// The permit is taken before sending and given back by the callback, so the second
			// acquire waits for the callback; if the callback runs before sendRequest returns,
			// that acquire passes at once. The release-then-acquire pair also makes the callback's
			// writes to response visible to this thread.
			final Semaphore lock = new Semaphore(1);
			String contentType = null;
			HashMap<String, String> headers = null;
			
			// Without apiVersion the map stays null and no version header goes out.
			if (apiVersion != null) {
				headers = new HashMap<String, String>();
				headers.put("X-BroadWorks-Protocol-Version", apiVersion);
			}
			final HashMap<String, String> requestHeaders = headers;
			try {
				// Only PUT and POST carry a body, so only they get a content type.
				if ((method == Manager.POST) || (method == Manager.PUT)) {
					contentType = "application/xml; charset=UTF-8";
				}

				lock.acquire();
				final boolean executing = manager.sendRequest(path, headers, body, contentType, method,
						new IResultCallback() {
					@Override
							public final void onRequestFinished(int status,
									Variant data, int httpResponse,
									Map<String, String> headerMap) {
						// The same charset decodes both the body and any error text.
						final Charset charset = parseCharset(headerMap);
						// Status 0 is success; any other value becomes an exception kept for the
						// waiting thread.
						if (status != 0) {
							response.error = buildException(status, data, charset);
						} else {
							try {
								// A NONE Variant means no body, so the result is null rather than
								// an empty string.
								byte[] rawData = (data.getType() == Variant.NONE) ? null : data.getRawData();
								response.body = ((rawData != null) ? new String(rawData, charset) : null);
								// copy the returned headers into the request headers
								if (requestHeaders != null) {
									requestHeaders.putAll(headerMap);
								}
							} catch (Exception e) {
							}
						}
						// release semaphore
						lock.release();
					}

					// Status 3 calls the listener and gives UnauthorizedXsiException. Otherwise a
					// readable body is run through XsiResponseParser: an XsiRequestException it
					// throws is used as is, else an HttpXsiException holds the status and body.
					// With no readable body the message is Network error.
					private Exception buildException(int status, Variant data, Charset charset) {
						Exception error = null;
						String responseStr = null;
						AppLog.warn(LOG_TAG, status + " " + data);
						try {
							// A reply without bytes makes this constructor throw; responseStr then
							// stays null and the error becomes Network error.
							responseStr = new String(data.getRawData(), charset);
						} catch (Exception e1) {
						}
						if (status == 3) {
							notifyUnauthorized();
							error = new UnauthorizedXsiException();
						} else if (responseStr != null) {
							// parses the response string for finding an error element
							try {
								Reader responseReader = new StringReader(responseStr);
								new XsiResponseParser();
								// When checkResponse does not throw, the failure status still
								// becomes an HttpXsiException carrying the body.
								XsiResponseParser.checkResponse(responseReader);
								error = new HttpXsiException(status, responseStr);
							} catch (XsiRequestException e) {
								error = e;
							} catch (Exception e) {
								error = new HttpXsiException(status, responseStr);
							}
						} else {
							error = new HttpXsiException(status, "Network error");
						}
						return error;
					}
				});
				// if unable to execute request then release that lock.
				if (executing == false) {
					// When sendRequest reports it is not executing, the permit is handed back so
					// the wait below cannot hang; the count check keeps it at one permit if the
					// callback already released. With no error recorded, the call returns null.
					if (lock.availablePermits() == 0) {
						lock.release();
					}
				}
				
				lock.acquire();
				// check for the error
				if (response.error != null) {
					// Any exception of another type is logged and wrapped as HttpXsiException with
					// status -1 and its message.
					if (response.error instanceof HttpXsiException) {
						throw (HttpXsiException) response.error;
					} else if (response.error instanceof XsiRequestException) {
						throw (XsiRequestException) response.error;
					} else {
						AppLog.error(LOG_TAG, "request failed", response.error);
						throw new HttpXsiException(-1, response.error.getMessage());
					}
				} else {
					result = response.body;
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored before the request is reported failed with status
				// -1.
				Thread.currentThread().interrupt();
				throw new HttpXsiException(-1, "Request interrupted");
			}
		} else {
			throw new HttpXsiException(400, "Bad request");
		}
		return result;
	}

	/**
	 * Same wait scheme as executeRequest, with an empty header map and no body. The status is not
	 * checked, so a failing reply still gives its flags.
	 */
	private AuthenticateInfo fetchAuthInfo(final Manager manager, String loc) throws HttpXsiException, XsiRequestException {
		final String path = getPathAndQuery(loc);
		if ((path == null) || (manager == null)) {
			throw new HttpXsiException(400, "Bad request");
		}
		final HashMap<String, String> headers = new HashMap<String, String>();
		final AuthenticateInfo authInfo = new AuthenticateInfo();
		final Semaphore lock = new Semaphore(1);
		try {
			lock.acquire();
			final boolean executing = manager.sendRequest(path, headers, null, null, Manager.GET,
					new IResultCallback() {
				@Override
						public final void onRequestFinished(int code, Variant data, int httpResponse, Map<String, String> headers) {
							// Header names arrive in lower case. Example: Bearer realm=x,
							// BroadWorksSSO is lowered and sets both flags; a missing header
							// leaves both false.
							String value = headers.get("www-authenticate");
							if (value != null) {
								value = value.toLowerCase();
								authInfo.setBearerSupported(value.contains("bearer"));
								authInfo.setSsoSupported(value.contains("broadworkssso"));
								
							}
							lock.release();
						}
			});
			// If sendRequest does not execute, the flags stay false.
			if (executing == false) {
				if (lock.availablePermits() == 0) {
					lock.release();
				}
			}
			lock.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new HttpXsiException(-1, "Request interrupted");
		}
		return authInfo;
	}
	
	/**
	 * Called from the request callback; the listener runs while the retriever's lock, which also
	 * guards the Manager cache, is held.
	 */
	private synchronized void notifyUnauthorized() {
		if (listener != null) {
			listener.onUnauthorized();
		}
	}
	
	/**
	 * Examples: application/xml; charset=utf-8 gives utf-8, read after charset= up to the next
	 * semicolon; text/xml or application/json with no charset gives UTF-8; text/html or no header
	 * gives ISO-8859-1.
	 */
	private static Charset parseCharset(Map<String, String> headers) {
		String charsetName = null;
		String contentType = (headers != null) ? headers.get("content-type") : null;
		if (contentType != null) {
			String mediaType = null;
			int mediaTypeParamsPos = contentType.indexOf(";");
			if (mediaTypeParamsPos == -1) {
				mediaType = contentType;      
			} else {
				mediaType = contentType.substring(0, mediaTypeParamsPos);      
			}
			// The parameter part starts at the first semicolon, or is empty when there is none.
			String mediaTypeParams = contentType.substring(mediaType.length());
			String charsetToken = "charset=";
			// charset= is matched case-sensitively, and a space after the equals sign stays in the
			// name, which Charset.forName rejects, so the fallback below applies.
			int charsetTokenPos = mediaTypeParams.indexOf(charsetToken);
			if (charsetTokenPos != -1) {
				int charsetEndPos = mediaTypeParams.indexOf(";",charsetTokenPos);
				if (charsetEndPos == -1) {
					charsetEndPos = mediaTypeParams.length();
				}
				charsetName = mediaTypeParams.substring(charsetTokenPos + charsetToken.length(),charsetEndPos);
			} 
			if (charsetName == null) {
				int subTypePos = mediaType.indexOf("/");
				if (subTypePos != -1) {
					String mediaSubType = mediaType.substring(subTypePos + 1);
					// Only a subtype of exactly json or xml, in any letter case, implies UTF-8;
					// soap+xml does not.
					if ((mediaSubType.compareToIgnoreCase("json") == 0) || (mediaSubType.compareToIgnoreCase("xml") == 0)) {
						charsetName = "UTF-8";
					}
				}
			}
		}
		if (charsetName == null) {
			// iso-8859-1 is the default charset for http.
			charsetName = "ISO-8859-1";
		}
		Charset charset = null;
		try {
			// An unknown or malformed name throws and falls back to ISO-8859-1.
			charset = Charset.forName(charsetName);
		} catch (Exception e) {
			AppLog.error(LOG_TAG, "Invalid charset specified", e);
			charset = Charset.forName("ISO-8859-1");
		}
		return charset;
	}

	/**
	 * Written by the callback and read by the waiting thread after it takes the permit again; when
	 * error is set, body is ignored.
	 */
	private static final class ResponseHolder {
		String body = null;
		Exception error = null;
	}
}
