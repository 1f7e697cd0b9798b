/*
 * Provides the app's HTTP plumbing: connectivity checks, common signed request parameters, GET and
 * form POST calls that return the response text, and multipart file uploads. A lazily created
 * singleton sends GET and POST through OkHttp. If building the OkHttp client failed, the private
 * HttpFetcher sends the same requests through Apache HttpClient instead. HttpFetcher builds a
 * fresh client per call, with custom timeouts and a TLS socket factory whose trust comes from
 * DefaultTrustManager over the system trust store. The user agent string from buildUserAgent is
 * computed once and shared by both paths. Uploads always use their own Apache client and, unlike
 * the other calls, propagate IOException.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.channel.AppInfo;
import cn.ralvitor.ecalendar.sync.SyncSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class HttpManager {
	/**
	 * Content type sent with every OkHttp form POST built by postBody.
	 */
	public static final okhttp3.MediaType formMediaType = okhttp3.MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
	/**
	 * Built in the constructor; postBody and createHttpClient rebuild it if it is still empty at
	 * request time.
	 */
	private String userAgent = "";
	/**
	 * Set only in the constructor, when creating the OkHttp client throws; from then on every GET
	 * and POST goes through HttpFetcher.
	 */
	private boolean useFallback = false;
	private static HttpManager instance;
	private okhttp3.OkHttpClient okHttpClient = null;
	private HttpFetcher fallbackFetcher = null;

	/**
	 * Created on first call. The constructor reads ApplicationManager.appContext, so that context
	 * must be set before the first call.
	 */
	public static HttpManager getInstance(){
		if (instance == null) {
			instance = new HttpManager();
		}
		return instance;
	}

	private HttpManager(){
		userAgent = buildUserAgent(ApplicationManager.appContext);
		try {
			okHttpClient = new okhttp3.OkHttpClient();
		}catch(Error e){
			useFallback = true;
		}catch(Exception e){
			useFallback = true;
			e.printStackTrace();
		}
	}

	/**
	 * Fills in only the keys the caller left out, so caller values win; for example, a
	 * caller-supplied "uid" is kept instead of the sync id. A null table is ignored.
	 */
	public static void addCommonParams(Context mContext, Hashtable<String, String> params) {
		if (params == null)
			return;

		CalendarSettings prefs = CalendarSettings.getInstance(mContext);
		if (!params.containsKey("channel"))
			params.put("channel", AppInfo.getChannel(ApplicationManager.appContext));
		if (!params.containsKey("devid"))
			params.put("devid", CommonUtils.md5Hex((prefs.getImei() + prefs.getMacAddress() + prefs.getImsi()).getBytes()));
		if (!params.containsKey("device_id"))
			params.put("device_id", CommonUtils.md5Hex((prefs.getImei() + prefs.getMacAddress()).getBytes()));
		if (!params.containsKey("app_key"))
			params.put("app_key", "YOUR_APP_KEY");

		SyncSettings syncSettings = SyncSettings.getInstance(mContext);
		if (!params.containsKey("uid"))
			params.put("uid", syncSettings.getSyncId());
		if (!params.containsKey("acctk"))
			params.put("acctk", syncSettings.getSyncKey());

		AppInfo appInfo = new AppInfo(mContext);
		if (!params.containsKey("ver_code"))
			params.put("ver_code", appInfo.getVersionCode() + "");
		if (!params.containsKey("ver_name"))
			params.put("ver_name", appInfo.getVersionName() + "");
		if (!params.containsKey("channel"))
			params.put("channel", ApplicationManager.channel);
		// The signature must be computed last, because signParams sees only the entries already in
		// the table; adding a key after this line would leave it out of app_sign.
		if (!params.containsKey("app_sign"))
			params.put("app_sign", CommonUtils.signParams(params));
	}

	/**
	 * Counts as Wi-Fi only when the active network's type name is exactly "WIFI"; no connectivity
	 * service or no active network yields false.
	 */
	public static boolean isWifi(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.getTypeName().equals("WIFI")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A network that is still connecting also counts as connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}

	public String get(String url) {
		return request(url, null);
	}

	public String request(String url, UrlParamBuilder params) {
		StringBuffer totalRead = new StringBuffer();
		try {
			if(params != null && !TextUtils.isEmpty(params.build())){
				if(url.contains("?"))
					url = url + params.build();
				else
					url = url + "?" + params.build();
			}
			// The null check also covers a client that was never assigned; the fallback fetcher is
			// created on first need and then reused.
			if(useFallback || okHttpClient == null){
				if(fallbackFetcher == null)
					fallbackFetcher = new HttpFetcher(); 
				totalRead.append(fallbackFetcher.fetchText(url));
			}else{
				totalRead.append(fetchUrl(url));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The logged and returned text is empty when the request threw before anything was
			// appended, for example on a non-2xx status from successBody.
			CommonUtils.log("result=" + totalRead.toString());
			// any failure still yields whatever was read so far
			return totalRead.toString();
		}
	}
	
	/**
	 * Despite its name, this puts the table entries into the query string and sends a GET through
	 * request. Hashtable enumeration order is unspecified, so parameter order in the URL can vary
	 * between runs.
	 */
	public String postParams(String url, Hashtable<String, String> postParams) {
		UrlParamBuilder builder = new UrlParamBuilder();
		if (postParams != null) {
			Enumeration<String> e = postParams.keys();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				builder.addParam(key, postParams.get(key));
			}
		}

		return request(url, builder);
	}

	/**
	 * Sends a real form POST. The fallback path passes the table to HttpFetcher.postText. The
	 * OkHttp path url-encodes it through UrlParamBuilder and posts it with formMediaType.
	 */
	public String postData(String url, Hashtable<String, String> postParams) {
		StringBuffer totalRead = new StringBuffer();
		try {
			if(useFallback || okHttpClient == null){
				if(fallbackFetcher == null)
					fallbackFetcher = new HttpFetcher();
				totalRead.append(fallbackFetcher.postText(url, postParams));
			}else{
				UrlParamBuilder builder = new UrlParamBuilder();
				if (postParams != null) {
					Enumeration<String> e = postParams.keys();
					while (e.hasMoreElements()) {
						String key = e.nextElement();
						builder.addParam(key, postParams.get(key));
					}
				}
				totalRead.append(postBody(url, builder.build()));
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			// any failure still yields whatever was read so far
			return totalRead.toString();
		}
	}
	
	/**
	 * Posts the file as the multipart part "file" to ApiUrls.fileUploadUrl and returns the
	 * response body with line breaks removed. Each call creates and shuts down its own client. I/O
	 * and protocol failures are rethrown to the caller, while errors during cleanup are ignored.
	 */
	public String upload(String filePath,ProgressMultipartEntity.ProgressListener progressListener) throws IOException {
		StringBuffer sb = new StringBuffer();
		DefaultHttpClient httpclient = null;
		InputStream is = null;
		BufferedReader br = null;
		try {
			httpclient = new DefaultHttpClient();
			// Routes through the proxy the system's ProxySelector names (http.proxyHost and
			// http.proxyPort), as the other requests of this class do.
			httpclient.setRoutePlanner(new org.apache.http.impl.conn.ProxySelectorRoutePlanner(
					httpclient.getConnectionManager().getSchemeRegistry(), java.net.ProxySelector.getDefault()));
			HttpPost httpost = new HttpPost(ApiUrls.fileUploadUrl);
			CommonUtils.log("url=" + ApiUrls.fileUploadUrl);
			ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(progressListener);
			File file = new File(filePath);
			reqEntity.addPart("file", new FileBody(file));
			httpost.setEntity(reqEntity);
			HttpResponse res = httpclient.execute(httpost);
			HttpEntity resEntity = res.getEntity();
			is = resEntity.getContent();
			br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line = null;
			// readLine drops line terminators, so a multi-line response is joined into a single
			// line.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally{
			try {
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
			}
		}
		return sb.toString();
	}
	
	/**
	 * Same flow as upload, but posts to the bucket's path on the storage service and adds the
	 * policy and signature as multipart string parts next to the file. The response status is not
	 * checked, so an error body is returned like a success body.
	 */
	public String uploadToUpyun(String bucket,String data,String sign,String filePath,ProgressMultipartEntity.ProgressListener progressListener) throws IOException {
		StringBuffer sb = new StringBuffer();
		DefaultHttpClient httpclient = null;
		InputStream is = null;
		BufferedReader br = null;
		try {
			httpclient = new DefaultHttpClient();
			HttpPost httpost = new HttpPost("https://v0.api.upyun.com/"+bucket+"/");
			CommonUtils.log("url=" + "https://v0.api.upyun.com/"+bucket+"/");
			ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(progressListener);
			File file = new File(filePath);
			reqEntity.addPart("file", new FileBody(file));
			reqEntity.addPart("policy", new StringBody(data));
			reqEntity.addPart("signature", new StringBody(sign));
			httpost.setEntity(reqEntity);
			HttpResponse res = httpclient.execute(httpost);
			HttpEntity resEntity = res.getEntity();
			is = resEntity.getContent();
			br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (ClientProtocolException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally{
			try {
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
			}
		}
		return sb.toString();
	}

	/**
	 * Blocking call on the shared OkHttp client; it must not run on the main thread.
	 */
	private String fetchUrl(String url) throws IOException {
		CommonUtils.log("url=" + url);
		okhttp3.Request request = new okhttp3.Request.Builder().header("user-agent", userAgent).url(url).build();
		return successBody(okHttpClient.newCall(request).execute());
	}

	/**
	 * Sends the already-encoded form string as the body. The user agent is rebuilt here if it is
	 * empty, so POSTs never go out with a blank agent.
	 */
	private String postBody(String url, String params) throws IOException {
		CommonUtils.log("url=" + url + "\ndata=" + params);
		okhttp3.RequestBody body = okhttp3.RequestBody.create(formMediaType, params);
		if(TextUtils.isEmpty(userAgent)){
			userAgent = buildUserAgent(ApplicationManager.appContext);
		}
		okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(body).header("user-agent", userAgent).build();
		return successBody(okHttpClient.newCall(request).execute());
	}

	/** The body of a successful answer; an error status fails like a broken connection. */
	private static String successBody(okhttp3.Response response) throws IOException {
		// The body is closed before throwing so the connection is released; a 404 becomes
		// IOException("Unexpected code 404"), which request and postData turn into an empty
		// result.
		if (!response.isSuccessful()) {
			response.body().close();
			throw new IOException("Unexpected code " + response.code());
		}
		return response.body().string();
	}

	/**
	 * Apache HttpClient fallback used only when OkHttp is unavailable. Each call builds its own
	 * client through createHttpClient and shuts it down in finally, so no connections are kept
	 * between calls.
	 */
	private class HttpFetcher{
		public String postText(String url, Hashtable<String, String> postParams) {
			StringBuffer ret = new StringBuffer();
			HttpClient httpclient = createHttpClient();
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (postParams != null) {
				Enumeration<String> en = postParams.keys();
				while (en.hasMoreElements()) {
					String key = en.nextElement();
					String value = postParams.get(key);
					params.add(new BasicNameValuePair(key, value));
				}
			}
			InputStream is = null;
			BufferedReader br = null;
			try {
				httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpResponse res = httpclient.execute(httppost);
				// If several Content-Encoding headers are present, the last non-empty value wins;
				// only the exact value "gzip" triggers decompression.
				Header[] contentEnc = res.getHeaders("Content-Encoding");
				String encoding = null;
				if (contentEnc != null) {
					for (Header enc : contentEnc) {
						if (enc.getValue() != null && !enc.getValue().equals("")) {
							encoding = enc.getValue();
						}
					}
				}
				// Any status other than 200 leaves the stream null, so the method returns an empty
				// string without reading the body.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity resEntity = res.getEntity();
					try {
						is = resEntity.getContent();
						if (encoding != null) {
							if (encoding.equals("gzip")) {
								is = new GZIPInputStream(is);
							}
						}
					}catch(IllegalStateException e){
						e.printStackTrace();
					}catch(IOException e){
						e.printStackTrace();
					}
				}
				if(is != null){
					// No charset is given, so the bytes are decoded with the platform default
					// charset, unlike upload, which uses UTF-8.
					br = new BufferedReader(new InputStreamReader(is));
					String line = null;
					while ((line = br.readLine()) != null) {
						ret.append(line);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
					if (is != null)
						is.close();
				} catch (Exception e) {
				}
				httpclient.getConnectionManager().shutdown();
			}
			return ret.toString();
		}

		private String fetchText(String url) {
			StringBuffer ret = new StringBuffer();
			HttpClient httpclient = createHttpClient();
			InputStream is = null;
			BufferedReader br = null;
			try {
				HttpGet httpget = new HttpGet(url);
				HttpResponse res = httpclient.execute(httpget);
				Header[] contentEnc = res.getHeaders("Content-Encoding");
				String encoding = null;
				if (contentEnc != null) {
					for (Header enc : contentEnc) {
						if (enc.getValue() != null && !enc.getValue().equals("")) {
							encoding = enc.getValue();
						}
					}
				}
				// As in postText, a non-200 status yields an empty string. Here stream errors are
				// not caught locally and fall through to the outer catch.
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity resEntity = res.getEntity();
					is = resEntity.getContent();
					if (encoding != null) {
						if (encoding.equals("gzip")) {
							is = new GZIPInputStream(is);
						}
					}
				}
				if(is != null){
					br = new BufferedReader(new InputStreamReader(is));
					String line = null;
					while ((line = br.readLine()) != null) {
						ret.append(line);
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
					if (is != null)
						is.close();
				} catch (Exception e) {
				}
				httpclient.getConnectionManager().shutdown();
			}
			return ret.toString();
		}

		/**
		 * The timeouts are 2 s to obtain a pooled connection, 10 s to connect and 20 s between
		 * reads. If any setup step throws, a plain DefaultHttpClient with library defaults is
		 * returned instead, without these timeouts or the custom TLS factory.
		 */
		private synchronized HttpClient createHttpClient() {
			DefaultHttpClient httpClient = null;
			try {
				final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null creates an empty key store; trust decisions come from the
				// SSLContext in TlsSocketFactory, not from this store.
				keyStore.load(null, null);
				SSLSocketFactory sf = new TlsSocketFactory(keyStore);
				// This verifier is the one TlsSocketFactory.createSocket applies to layered TLS
				// sockets.
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				HttpParams params = new BasicHttpParams();
				ConnManagerParams.setTimeout(params, 2000);
				HttpConnectionParams.setConnectionTimeout(params, 10000);
				HttpConnectionParams.setSoTimeout(params, 20000);
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, "UTF-8");
				if(TextUtils.isEmpty(userAgent)){
					userAgent = buildUserAgent(ApplicationManager.appContext);
				}
				HttpProtocolParams.setUserAgent(params, userAgent);
				HttpClientParams.setRedirecting(params, true);
				HttpConnectionParams.setTcpNoDelay(params, true);

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", sf, 443));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
				httpClient = new DefaultHttpClient(ccm, params);
			} catch (Exception e) {
				httpClient = new DefaultHttpClient();
			}
			return httpClient;
		}

		/**
		 * Overrides socket creation so that HTTPS connections use a TLS context built on
		 * DefaultTrustManager rather than the key store passed to the parent.
		 */
		public class TlsSocketFactory extends SSLSocketFactory {
			javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");

			public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
				super(truststore);
				try {
					TrustManager tm = new DefaultTrustManager();
					// If init fails, the error is only printed and the context stays
					// uninitialized.
					sslContext.init(null, new TrustManager[] { tm }, null);
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public Socket createSocket() throws IOException {
				return sslContext.getSocketFactory().createSocket();
			}

			@Override
			public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
				SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
				getHostnameVerifier().verify(host, sslSocket);
				return sslSocket;
			}
		}
	}
	
	/**
	 * Wraps the platform's default X509 trust manager; server chains are judged by the system
	 * trust store.
	 */
	class DefaultTrustManager implements X509TrustManager {

		X509TrustManager delegate;

		public DefaultTrustManager() throws Exception {
			// create a "default" JSSE X509TrustManager backed by the system trust store.

			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initializing with a null key store makes the factory use the system default trust
			// store.
			factory.init((KeyStore) null);

			TrustManager trustManagers[] = factory.getTrustManagers();

			/*
			 * Iterate over the returned trustmanagers, look for an instance of
			 * X509TrustManager. If found, use that as our "default" trust
			 * manager.
			 */
			for (int i = 0; i < trustManagers.length; i++) {
				// Keeps the first X509TrustManager found; if none exists, the constructor throws,
				// which TlsSocketFactory catches and prints.
				if (trustManagers[i] instanceof X509TrustManager) {
					delegate = (X509TrustManager) trustManagers[i];
					return;
				}
			}

			/*
			 * Find some other way to initialize, or else we have to fail the
			 * constructor.
			 */
			throw new Exception("Couldn't initialize");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				if (delegate != null)
					delegate.checkClientTrusted(chain, authType);
			} catch (CertificateException ce) {

			}

		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			delegate.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * Produces " ssy={Android;ECalendar;V<versionName>;<channel>;<cityKey2>;<network type>}". For
	 * example, version 5.0, channel c, no city key and Wi-Fi give "
	 * ssy={Android;ECalendar;V5.0;c;;WIFI}", including the leading space.
	 */
	public static String buildUserAgent(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(" ssy={Android;ECalendar;");
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			sb.append("V" + pi.versionName + ";");
			sb.append(AppInfo.getChannel(context) + ";");
			CalendarSettings prefs = CalendarSettings.getInstance(context);
			JSONObject location = prefs.getLocationJson();
			sb.append(location.optString("cityKey2", ""));
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetInfo != null){
					sb.append(";" + activeNetInfo.getTypeName());
				}
			}
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		sb.append("}");
		return sb.toString();
	}
}
