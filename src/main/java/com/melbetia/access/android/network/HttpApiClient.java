/*
 * Sends GET and POST requests over HTTPS through a pooled Apache HttpClient whose trust store, and
 * optionally a client certificate, come from the policy store and a bundled key store. initClient
 * builds the client, and get and post both go through that client field. Each request passes
 * through executeWithRetry, which checks connectivity, retries timeouts and maps SSL and host
 * failures to this package's exceptions. It then goes through readResponse, which returns the body
 * for status 200 and throws for any other status. get also records its URL parts so readResponse
 * can repeat it once on a redirect status, guarded by the repeating flag.
 */
package com.melbetia.access.android.network;

import com.melbetia.access.android.Main;
import com.melbetia.access.android.R;
import com.melbetia.access.android.dataencryption.MasterKeyManager;
import com.melbetia.access.android.database.PolicyStore;
import com.melbetia.access.android.utils.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpApiClient {
	
	/**
	 * True only after initClient completes in two-way SSL mode; a failed initClient leaves it as
	 * it was.
	 */
	private boolean secure;
	
	/**
	 * Null until initClient succeeds; while it is null, setTimeout does nothing.
	 */
	private DefaultHttpClient client;
	
	/**
	 * Host and path of the latest get call, read back by readResponse to repeat that request.
	 */
	private String lastUrl;
	
	private String lastParams;
	
	/**
	 * Set while readResponse repeats a request, so a redirect status in the repeated response does
	 * not start another repeat.
	 */
	private boolean repeating;
	
	/**
	 * One-way SSL: only the server is checked, against the bundled trust store.
	 */
	public HttpApiClient() {
		initClient(false, -1);
	}
	
	/**
	 * Returns 0 when a network is available, -1 otherwise.
	 */
	public static int getNetworkStatus() {
		int networkStatus = -1;
		
		if (Main.isNetworkAvailable()) {
			networkStatus = 0;
		} else {
			networkStatus = -1;
		}
		
		return networkStatus;
	}
	
	/**
	 * Returns the body for 200 and otherwise always throws. When status/100 is 5 it throws
	 * ServerUnavailableException, and for every other status CommunicationException; for example
	 * 503 gives ServerUnavailableException, while 404 or 302 give CommunicationException.
	 */
	private String readResponse(HttpResponse response) throws CommunicationException, NetworkUnavailableException {
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK) {
			// Non-200 bodies are drained first so the pooled connection is released before the
			// exception.
			consumeQuietly(response);
		}
		switch (status) {
		case HttpStatus.SC_OK:
			String result = null;
			try {
				result = EntityUtils.toString(response.getEntity());
				return result;
			} catch (Exception ex) {
				// A body that cannot be read as text, or a null entity, ends as the
				// invalid-response error.
				throw new CommunicationException(Main.context.getString(R.string.msg_communication_response_invalid));
			}
		case HttpStatus.SC_MULTIPLE_CHOICES:
		case HttpStatus.SC_MOVED_PERMANENTLY:
		case HttpStatus.SC_MOVED_TEMPORARILY:
		case HttpStatus.SC_SEE_OTHER:
		case HttpStatus.SC_NOT_MODIFIED:
		case HttpStatus.SC_USE_PROXY:
			// Repeats the last GET request; its result is not used and the status still ends in an error below
			if (!repeating) {
				repeating = true;
				// An exception from the repeated request leaves this method in place of the error
				// below; finally clears the flag either way.
				try {
					get(lastUrl, lastParams);
				} finally {
					repeating = false;
				}
			}
			break;
		default:
			break;
		}
		switch (status/100) {
		case 5:
			throw new ServerUnavailableException(Main.context.getString(R.string.msg_server_unavailable));
		default:
			throw new CommunicationException(Main.context.getString(R.string.msg_communication_error));
		}
	}
	
	/**
	 * Drains the entity so its connection can return to the pool; a failure while draining is only
	 * printed.
	 */
	private static void consumeQuietly(HttpResponse response) {
		if (response != null && response.getEntity() != null) {
			try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Tries the request up to retryCount times, retrying only on 408 or 504 responses and on
	 * connect timeouts. If every attempt gives 408 or 504, the last response is returned with its
	 * body already drained, and readResponse then throws. If any attempt timed out and no attempt
	 * returned another status, the timeout is thrown; for example timeout, 504, 504 ends in
	 * ConnectTimeoutException.
	 */
	private HttpResponse executeWithRetry(HttpUriRequest get, int retryCount) throws IOException, NetworkUnavailableException, CommunicationException {	
		HttpResponse response = null;
		// Checked once before any attempt, so a missing network is never retried.
		if (this.getNetworkStatus() != 0) {
			throw new NetworkUnavailableException(Main.context.getString(R.string.msg_network_unavailable));
		}
		
		ConnectTimeoutException timeoutException = null;
		for (int i = 0; i < retryCount; i++) {
			try {
				AppLogger.logInfo("GET", "Executing doAction=" + i);
				response = client.execute(get);
				switch (response.getStatusLine().getStatusCode()) {
				case HttpStatus.SC_REQUEST_TIMEOUT:
				case HttpStatus.SC_GATEWAY_TIMEOUT:
					consumeQuietly(response);
					break;
				default:
					return response;
				}
			} catch (SSLPeerUnverifiedException e) {
				e.printStackTrace();
				
				throw new SslCertificateException(Main.context.getString(R.string.msg_ssl_certification_validation_failure));
			} catch (SSLKeyException e) {
				e.printStackTrace();
				
				throw new SslCertificateException(Main.context.getString(R.string.msg_ssl_certification_validation_failure));
			} catch (SSLException e) {
				throw new SslCertificateException(Main.context.getString(R.string.msg_ssl_certification_validation_failure));
			} catch (ConnectTimeoutException e) {
				timeoutException = e;
			} catch (UnknownHostException e) {
				// An unresolvable host fails at once as server unavailable, which callers receive
				// as a CommunicationException.
				throw new ServerUnavailableException(Main.context.getString(R.string.msg_server_unavailable));
			}
		}
		if (timeoutException != null) {
			throw timeoutException;
		}
		return response;
	}

	/**
	 * Sends paramString as a form-encoded body, with up to three attempts. SslCertificateException
	 * is rethrown as it is, while other failures, such as a ConnectTimeoutException, become a
	 * generic CommunicationException.
	 */
	public String post(String url, String paramString) throws SslCertificateException, NetworkUnavailableException, CommunicationException {
	    HttpPost get = null;
	    try {
	    	get = new HttpPost(url);
	    	get.setHeader("Content-type", "application/x-www-form-urlencoded");
	    	StringEntity params = new StringEntity(paramString);
			get.setEntity(params);
	    	HttpResponse response = executeWithRetry(get, 3);
	    	return readResponse(response);
        } catch (SslCertificateException ex) {
        	throw ex;
        } catch (NetworkUnavailableException ex) {
        	throw ex;
        } catch (CommunicationException ex) {
        	throw ex;
        } catch (Exception e) {
        	e.printStackTrace();
			throw new CommunicationException(Main.context.getString(R.string.msg_communication_error));
        }
	}

	
	/**
	 * Sets the timeout for the HttpClient
	 * @param timeoutMillis - timeout in milliseconds
	 */
	public void setTimeout(int timeoutMillis) {
		if (client != null) {
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutMillis);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutMillis);
			// setParams replaces the client's whole parameter set, so the protocol version and
			// expect-continue settings from initClient are not part of it afterwards.
			client.setParams(httpParameters);
		}
	}
	
	/**
	 * Builds a new pooled client. Any exception is printed and swallowed, which leaves client and
	 * secure as they were. A password missing from the policy store is first generated through
	 * MasterKeyManager, then read again.
	 */
	public void initClient(boolean useTwoWaySSL, int timeoutMs) {
		try {
		    // ////// Keystore Definitions ///////////////////
			String keystorePass = PolicyStore.getServerCertKeystorePass();
			if (keystorePass == null || keystorePass.equals("")) {
				MasterKeyManager.getInstance().initServerKeystore();
				keystorePass = PolicyStore.getServerCertKeystorePass();
			}
			
			KeyStore trustStore = KeyStore.getInstance("BKS");
		    InputStream instream = Main.context.getResources().openRawResource(R.raw.marble_server_keystore);

		    try {
		    	trustStore.load(instream,keystorePass.toCharArray());
		    } finally {
		    	// The resource stream is closed even when the password does not open the key
		    	// store.
		    	instream.close();
		    }

		    
		    KeyStore keystore = null;
		    
		    SSLSocketFactory sf = null;
		    
		    if (useTwoWaySSL) {
			    String pkcspass = PolicyStore.getPkcsPassword();
				if (pkcspass == null || pkcspass.equals("")) {
					MasterKeyManager.getInstance().initClientKeystore();
					pkcspass = PolicyStore.getPkcsPassword();
				}
				
				keystore = KeyStore.getInstance("pkcs12");
				byte[] authp12 = PolicyStore.getAuthP12();
				ByteArrayInputStream config_keystore_ba = new ByteArrayInputStream(authp12);
				
			    keystore.load(config_keystore_ba, pkcspass.toCharArray());
	            // Two-way mode presents the stored PKCS#12 client certificate, unlocked with the
	            // same password as its key store, and trusts the bundled server store.
	            sf = new SSLSocketFactory("TLS", keystore, pkcspass, trustStore, null,(HostNameResolver) null);
        	} else {
        		sf = new SSLSocketFactory(trustStore);
        	}
        	
			// Strict checking requires the certificate name to match the host, with a wildcard
			// covering a single label only.
			sf.setHostnameVerifier(new StrictHostnameVerifier());

			SchemeRegistry registry = new SchemeRegistry();
			// Only https on port 443 is registered, so this client has no scheme for plain http
			// URLs.
			registry.register(new Scheme("https", sf, 443));
						
			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setUseExpectContinue(params, false);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			// Connect and read timeouts are 30 seconds each unless setTimeout changes them later.
			HttpConnectionParams.setConnectionTimeout(params, 30000);			
			HttpConnectionParams.setSoTimeout(params, 30000);
			
		    ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(params, registry);
			
			mgr.closeExpiredConnections();
		    mgr.closeIdleConnections(3000,TimeUnit.MILLISECONDS);

			client = new PooledHttpClient(mgr, params);
			
			if (useTwoWaySSL) {
				secure = true;
			} else {				
				secure = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String get(String httpHost, String httpPath) throws NetworkUnavailableException, CommunicationException {
	    // Create GET request
	    HttpGet get = null;
	    try {
	    	lastUrl = httpHost;
		    lastParams = httpPath;
	    	String url = httpHost;
	    	if (httpPath != null) {
	    		url = httpHost + httpPath;
	    	}
	    	get = new HttpGet(url);
	    	HttpResponse response = executeWithRetry(get, 3);
        	String responseText = readResponse(response);
	    	return responseText;
	    } catch (NetworkUnavailableException ex) {
	    	throw ex;
	    } catch (CommunicationException ex) {
	    	throw ex;
	    } catch (Exception e) {
			// SslCertificateException is an IOException, so here it reaches this catch and becomes
			// a CommunicationException, unlike in post.
			throw new CommunicationException(Main.context.getString(R.string.msg_communication_error));
	    }
	}

	public boolean isSecure() {
		return secure;
	}
}
