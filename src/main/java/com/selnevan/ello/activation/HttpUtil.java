/*
 * Builds and sends the GET requests of a device activation and configuration exchange, returning
 * each reply as an HttpResponse, or null on failure. Resolving requests turn the URL host into a
 * cached DNS address through getUrlFromDnsQuery, add URL-encoded device and subscriber parameters,
 * and open a plain or TLS connection. They then send the original host in the Host header and
 * convert the reply with handleHttpResponse or handleHttpsResponse. All state is static and
 * shared, so httpConfigurationRequest and httpCellularConfigurationRequest rely on the resolvedUrl
 * and hostName left by an earlier resolving request.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.sonus.wificalling.R;
import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.Engine;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.ProtocolVersion;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.entity.BasicHttpEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.message.BasicHttpResponse;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.message.BasicStatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * <p>
 * A utility class to execute HTTP GET requests and parse the results.
 * </p>
 *
 */
public class HttpUtil {
    /**
     * Connect timeout in milliseconds, read once from application resources when the class loads,
     * so the application context must exist before any member of this class is touched; the read
     * timeout is a fixed 10000 ms in both open methods.
     */
    private static final int connectTimeout = SmartChatApplication.getContext().getResources()
            .getInteger(R.integer.config_HTTP_CONNECTION_TIMEOUT_MS_default);
    /**
     * When true, getUrlFromDnsQuery returns URLs unchanged and the platform resolves host names
     * itself; when false, host names are looked up through the engine's DNS query and replaced in
     * the URL by the first address found.
     */
    private static final boolean useNativeNameResolution = SmartChatApplication.getContext().getResources()
            .getBoolean(R.bool.config_USE_NATIVE_NAME_RESOLUTION_default);
    /**
     * Only one plain and one TLS connection are held at a time; each open call replaces the field,
     * the request methods read the connection back from here after opening it, and
     * shutdownConnection disconnects and clears it.
     */
    private static HttpURLConnection httpConnection = null;
    private static HttpsURLConnection httpsConnection = null;

    /**
     * Set when the TLS socket factory cannot be built, and by some request methods when a timeout
     * occurs; a request method that finds it non-null after getting a reply returns null instead,
     * and callers can read it to tell a timeout from other failures.
     */
    public static Exception lastException = null;

    public static String dnsAddress = null;
    /**
     * Addresses from the engine DNS query, fetched only while the field is null;
     * getUrlFromDnsQuery removes the head on each use, so successive calls walk through the
     * addresses, and once the list is empty it is not fetched again and resolution returns null.
     */
    public static ArrayList<String> ipAddressList = null;
    /**
     * Last rewritten URL from a resolving request, without its query; httpConfigurationRequest and
     * httpCellularConfigurationRequest build their URLs from it.
     */
    private static String resolvedUrl = null;
    /**
     * Host part of the last URL passed to getUrlFromDnsQuery; it is sent as the Host header and
     * used for the certificate host check, since the request URL itself may hold an address
     * instead.
     */
    private static String hostName = null;
    /**
     * Sized to the carrier's maximum number of DNS entries and handed to the engine's range
     * parser; getUrlFromDnsQuery copies its values into portList as strings.
     */
    public static int[] ports = null;

    /**
     * Last context passed to a request method; newSslSocketFactory also uses it to open the trust
     * store stream, so a TLS request needs it set first.
     */
    private static Context context = null;
    /**
     * Ports from a service-type DNS query, in answer order; each plain-HTTP resolution takes and
     * removes the first one.
     */
    static List<String> portList = null;


    /**
     * Ignores the host name the connection offers and checks the session certificate against the
     * stored hostName, because the connection URL may hold a resolved address rather than the name
     * on the certificate.
     */
    static HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            AppLog.logDebug("SmartChat:HttpUtil","HostnameVerifier " + hostname);

            boolean hostNameVerified = false;
            // The host is always verified; the DISABLE_HOSTNAME_CHECK setting does not turn it off.
            AppLog.logDebug("SmartChat:HttpUtil","Hostname verification enabled, verify " + hostName);
            // Delegates to the platform default verifier with the stored name, so a URL rewritten
            // to an address is still accepted when the certificate names the original host.
            hostNameVerified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
            return (hostNameVerified);
        }
    };

    /*
     * get HttpsURLConnection
     */

    public static void openHttpsConnection(String url, String reqMethod) throws IOException {

        // Prepares but does not send a request on url: callers add headers and call connect
        // themselves, and the connection is left in httpsConnection rather than returned.
        AppLog.logDebug("SmartChat:HttpUtil", "Enter getHttpsURLConnection" + ", Connection Timeout:" + connectTimeout);
        httpsConnection = (HttpsURLConnection)(new URL(url).openConnection());

        // If the socket factory cannot be built, the error is recorded in lastException and
        // neither setter runs, so the connection keeps the platform's default factory and
        // verifier; the request methods then discard whatever reply comes back.
        try {
            SSLSocketFactory sslSocketFactory = newSslSocketFactory();
            httpsConnection.setSSLSocketFactory(sslSocketFactory);
            httpsConnection.setHostnameVerifier(hostnameVerifier);
        } catch (Exception e) {
            e.printStackTrace();
            lastException = e;

        }

        httpsConnection.setRequestMethod(reqMethod);
        httpsConnection.setConnectTimeout(connectTimeout);
        httpsConnection.setReadTimeout(10000);

        httpsConnection.setDoInput(true);
        // No request body is written; every request here is a GET that carries its data in the
        // query string.
        httpsConnection.setDoOutput(false);

        // Installs a fresh process-wide cookie manager that accepts all cookies on every open, so
        // cookies kept by the previous default manager are no longer used.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

    }

    /*
     * get Http Connection
     */

    public static void openHttpConnection(String url, String reqMethod) throws IOException {

        // Same setup as openHttpsConnection without the custom TLS parts;
        // httpCellularActivationStage1Request also uses it for https URLs, where the connection
        // then runs with platform TLS defaults.
        AppLog.logDebug("SmartChat:HttpUtil", "Enter getHttpURLConnection" + ", Connection Timeout:" + connectTimeout);

        httpConnection = (HttpURLConnection) (new URL(url)).openConnection();



        httpConnection.setRequestMethod(reqMethod);
        httpConnection.setConnectTimeout(connectTimeout);
        httpConnection.setReadTimeout(10000);


        httpConnection.setDoInput(true);
        httpConnection.setDoOutput(false);

        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        AppLog.logWarning("SmartChat:HttpUtil", "exit getHttpClient");

    }

    /**
     * Builds a TLS socket factory whose trust decisions come from a bundled BKS keystore instead
     * of the system store; any failure is recorded in lastException and then thrown to the caller.
     */
    private static SSLSocketFactory newSslSocketFactory() throws Exception {
        AppLog.logDebug("SmartChat:HttpUtil", "Enter newSslSocketFactory");

        InputStream in = null;
        try {
            // Get an instance of the Bouncy Castle KeyStore
            // format
            KeyStore trusted;

            trusted = KeyStore.getInstance("BKS");

            // Stream with the keystore holding the trusted certificates
            in = AppLibRegistry.AttachmentStreamReader.openTrustStoreStream(context);
            // The keystore must have been saved with the password given here, or load throws.
            trusted.load(in, "server_trust".toCharArray());

            // A factory initialised with this keystore yields trust managers that check chains
            // against the keystore's certificates.
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            tmf.init(trusted);

            final TrustManager tm[] = tmf.getTrustManagers();

            // The first X509 trust manager is used as delegate; null if none is found
            X509TrustManager x509TrustManager = null;
            for (final TrustManager tm1 : tm) {
                AppLog.logDebug("SmartChat:HttpUtil", "tm type: " + tm1.toString());
                if (tm1 instanceof X509TrustManager) {
                    AppLog.logDebug("SmartChat:HttpUtil", "tm X509 type found");
                    x509TrustManager = (X509TrustManager) tm1;
                    break;
                }
            }
            final X509TrustManager foundTrustManager = x509TrustManager;
            // Wrapper that forwards each check to the first X509 manager found and logs the first
            // certificate of the chain.
            TrustManager trustManager = (TrustManager) new X509TrustManager() {

                public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                    if (!PrefsConfig.Activation.isDisableCertCheck()) {
                        AppLog.logDebug("SmartChat:HttpUtil", "checkClientTrusted chain: " + chain[0] + " authType: " + authType);
                        defaultTrustManager.checkClientTrusted(chain, authType);
                    }
                }

                public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                    if (!PrefsConfig.Activation.isDisableCertCheck()) {
                        AppLog.logDebug("SmartChat:HttpUtil", "checkServerTrusted chain: " + chain[0] + " authType: " + authType);
                        defaultTrustManager.checkServerTrusted(chain, authType);
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    AppLog.logDebug("SmartChat:HttpUtil",
                            "getAcceptedIssuers: " + defaultTrustManager.getAcceptedIssuers().toString());
                    return defaultTrustManager.getAcceptedIssuers();
                }

                // Field of the anonymous class, copied from the final local so the methods above
                // can reach it.
                X509TrustManager defaultTrustManager = foundTrustManager;

            };

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers and default randomness are supplied, so only server trust is
            // customised.
            sslContext.init(null, new TrustManager[]{ trustManager }, null);
            AppLog.logDebug("SmartChat:HttpUtil", "Exit newSslSocketFactory");
            return sslContext.getSocketFactory();

        } catch (final Exception e) {
            AppLog.logVerbose("SmartChat:HttpUtil", "Exception in newSslSocketFactory" + e);
            lastException = e;
            throw e;
        } finally {
            // The stream is closed on both success and failure; a close error is recorded and
            // rethrown, and because it is thrown from finally it replaces any result or earlier
            // exception.
            if (in != null)
                try {
                    in.close();
                } catch (final Exception ex) {
                    AppLog.logVerbose("SmartChat:HttpUtil", "Exception in newSslSocketFactory" + ex);
                    lastException = ex;
                    throw ex;
                }
        }
    }

    /**
     * Sends the first activation request: resolves the URL host, adds device, subscriber and app
     * identifiers, and returns the reply, or null when resolution fails, an exception occurs or
     * lastException is set afterwards. It also sets the context, resolvedUrl and hostName that
     * later requests rely on.
     */
    public static HttpResponse httpOtpRequest(Context contextPassed, String httpGetUrl, String msisdn, String ua, String swver, String alt_msisdn,
            String buildnumber) {

        HttpResponse httpResponse = null;

        AppLog.logWarning("SmartChat:HttpUtil", "Enter httpOTPRequest GET Url : " + httpGetUrl +
                " terminal_sw_version: " + swver);
        context = contextPassed;
        // Stores the rewritten URL in the shared field, not only locally, so
        // httpConfigurationRequest can later send the OTP to the same resolved address.
        resolvedUrl = getUrlFromDnsQuery(httpGetUrl);
        if (resolvedUrl == null) {
            AppLog.logWarning("SmartChat:HttpUtil", "Enter httpOTPRequest GET Url : " + resolvedUrl);

        } else {
            AppLog.logWarning("SmartChat:HttpUtil", "httpGetUrl returned from DNS Query: " + resolvedUrl);

            String httpUrl = resolvedUrl;
            AppLog.logWarning("SmartChat:HttpUtil", "mDnsURL : " + resolvedUrl);

            boolean alternateMsisdnStatus = PrefsConfig.Activation.isAlternateNumberEnabled();

            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            String terminalVendor = ServiceActivationUtil.getTerminalVendor(context);

            // Adds the separator only when it is missing, so a URL already ending in '?' does not
            // get two.
            if (httpUrl.endsWith("?") != true) {
                String URL = httpUrl + "?";
                httpUrl = URL;
            }

            // Parameters keep insertion order, which becomes their order in the query string.
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("vers", "0"));
            String kmode = PrefsConfig.Activation.getProvisioningMode();
            // The subscriber number fields are sent only in auto-provisioning mode; any other mode
            // sends neither.
            if (kmode.equalsIgnoreCase("AUTO-PROVISIONING")) {

                params.add(new BasicNameValuePair("msisdn", msisdn));
                params.add(new BasicNameValuePair("kw_provisioned_id", msisdn));

            } else {
                AppLog.logDebug("SmartChat:HttpUtil", "No msisdn and kw_provision_id in HTTPRequest since mode is Pre-Provisioned");
            }

            params.add(new BasicNameValuePair("token", ""));

            params.add(new BasicNameValuePair("rcs_version", "5.1B"));
            params.add(new BasicNameValuePair("client_vendor", "KWI1"));

            params.add(new BasicNameValuePair("sms_port", "0"));

            try {

                PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);

                // If the package lookup fails, client_version is left out of the query and the
                // request still goes ahead; a 20-character version name would be sent as its first
                // 15 characters.
                String appVersion = pInfo.versionName;
                // Trimming the appversion to length of 15 char
                if (appVersion.length() > 15) {
                    appVersion = appVersion.substring(0, 15);
                }
                params.add(new BasicNameValuePair("client_version", appVersion));

            } catch (PackageManager.NameNotFoundException e)
            {
                AppLog.logVerbose("SmartChat:HttpUtil", "Exception in extractign client version " + e);
            } //End of application version

            params.add(new BasicNameValuePair("device_type", "other"));
            params.add(new BasicNameValuePair("terminal_vendor", terminalVendor));
            params.add(new BasicNameValuePair("terminal_model", ua));

            // For example, a 14-character version string is sent as its first 10 characters.
            if (swver.length() > 10) {
                AppLog.logDebug("SmartChat:HttpUtil", "Inside terminal_sw_version length > 10 ");
                swver = swver.substring(0, 10);
            }
            params.add(new BasicNameValuePair("terminal_sw_version", swver));

            params.add(new BasicNameValuePair("terminal_build_number", buildnumber));

            // MAC from the current Wi-Fi connection info, taken from the Wi-Fi manager of the
            // passed context.
            params.add(new BasicNameValuePair("kw_mac_id", wifiInfo.getMacAddress()));

            String imsi = null;

            // IMSI is sent only when the wrapper returns one; IMEI below is always sent, falling
            // back to the value from TelephonyUtils.getOrCreateUuid.
            imsi = TelephonyWrapper.getInstance(AppContext.getContext()).getSubscriberId2(0);
            if (imsi != null) {
                params.add(new BasicNameValuePair("IMSI", imsi));
            }
            String imei = null;

            imei = TelephonyWrapper.getInstance(AppContext.getContext()).getDeviceId(0);
            if (imei != null) {
                params.add(new BasicNameValuePair("IMEI", imei));
            } else {
                String uuid = TelephonyUtils.getOrCreateUuid();
                params.add(new BasicNameValuePair("IMEI", uuid));
            }

            String op_id = PrefsConfig.Activation.getOperatorId();
            // An id containing none in lower or upper case is cut to its first four characters,
            // for example NONE_1 becomes NONE; the match needs four characters, so substring never
            // runs past the end.
            if (op_id.contains("none") || op_id.contains("NONE")) {
                op_id = op_id.substring(0, 4);
            }

            params.add(new BasicNameValuePair("kw_operator_id", op_id));

            if (alternateMsisdnStatus) {
                params.add(new BasicNameValuePair("alt_msisdn", alt_msisdn));
            } else {
                AppLog.logDebug("SmartChat:HttpUtil", "No alt_msisdn in HTTPRequest since alt_msisdn is not enabled");
            }

            // UTF-8 URL encoding of name=value pairs joined by '&', appended after the '?'.
            String paramString = URLEncodedUtils.format(params, "utf-8");
            httpUrl = httpUrl + paramString;

            AppLog.logWarning("SmartChat:HttpUtil", "httpGetUrl completed is : " + httpUrl);

            try {
                // The scheme of the rewritten URL picks the connection type; the Host header
                // carries the original name because the URL may now hold an address.
                if (httpUrl.startsWith("https:")) {

                    openHttpsConnection(httpUrl, "GET");
                    AppLog.logWarning("SmartChat:HttpUtil", "httpGetUrl 1");
                    httpsConnection.setRequestProperty("Host", hostName);
                    AppLog.logWarning("SmartChat:HttpUtil", "httpGetUrl 2");
                    httpsConnection.connect();
                    AppLog.logWarning("SmartChat:HttpUtil", "httpGetUrl 3");

                    httpResponse = handleHttpsResponse();
                    AppLog.logWarning("SmartChat:HttpUtil", "httpGetUrl 4");
                } else {
                     openHttpConnection(httpUrl, "GET");

                    httpConnection.setRequestProperty("Host", hostName);

                    httpConnection.connect();

                    httpResponse = handleHttpResponse();

                }
                // An error recorded while building the TLS factory turns an otherwise received
                // reply into null.
                if (lastException != null) {

                    AppLog.logVerbose("SmartChat:HttpUtil", "exceptionType in httpOTPRequest " + lastException);
                    lastException = lastException;
                    httpResponse = null;
                }
                else
                {
                    AppLog.logWarning("SmartChat:HttpUtil",
                            "Http OTP Response: " + httpResponse);
                }

            } catch (final Exception e) {
                AppLog.logVerbose("SmartChat:HttpUtil", "Exception in httpOTPRequest " + e);
                // Only timeouts are kept in lastException so callers can tell them apart; other
                // exceptions just yield null.
                if ((e instanceof java.net.SocketTimeoutException)
                        || (e instanceof ConnectTimeoutException)) {

                    AppLog.logVerbose("SmartChat:HttpUtil", "Setting as Timeout exception ");
                    lastException = e;
                }
                httpResponse = null;
            }

        }
        return (httpResponse);
    }

    /**
     * Wraps the plain connection's reply in a BasicHttpResponse holding the status code and
     * message, a streaming body and one header per name.
     */
    private static HttpResponse handleHttpResponse() throws IOException {
        AppLog.logWarning("SmartChat:HttpUtil", " throwingHTTPError 3");

        ProtocolVersion httpProtocol = new ProtocolVersion("HTTP", 1, 1);

        // getResponseCode performs the exchange if it has not happened yet and blocks until the
        // status line arrives.
        BasicStatusLine statusLine = new BasicStatusLine(httpProtocol, httpConnection.getResponseCode(), httpConnection.getResponseMessage());

        BasicHttpResponse httpResponse = new BasicHttpResponse(statusLine);

        //setting response
        httpResponse.setEntity(toHttpEntity(httpConnection));

        // HttpURLConnection lists the status line under a null key, so that entry is skipped; for
        // a repeated header only the first listed value is copied.
        Set <Map.Entry<String, List<String>>> hdrs = httpConnection.getHeaderFields().entrySet();

        for(Map.Entry<String, List<String>> entry: hdrs)
        {
            if(entry.getKey() != null)
            {
                httpResponse.addHeader(new BasicHeader(entry.getKey(), entry.getValue().get(0)));
            }
        }

        return (httpResponse);
    }
    /**
     * Same conversion for the TLS connection; the status line is labelled HTTPS 1.1 rather than
     * HTTP.
     */
    private static HttpResponse handleHttpsResponse() throws IOException {
        ProtocolVersion httpProtocol = new ProtocolVersion("HTTPS", 1, 1);

        AppLog.logWarning("SmartChat:HttpUtil", "handleHttpsResponse 1");
        BasicStatusLine statusLine = new BasicStatusLine(httpProtocol, httpsConnection.getResponseCode(), httpsConnection.getResponseMessage());
        AppLog.logWarning("SmartChat:HttpUtil", "handleHttpsResponse 2");
        BasicHttpResponse httpResponse = new BasicHttpResponse(statusLine);
        AppLog.logWarning("SmartChat:HttpUtil", "handleHttpsResponse 3");

        //setting response
        httpResponse.setEntity(toHttpEntity(httpsConnection));
        AppLog.logWarning("SmartChat:HttpUtil", "handleHttpsResponse 4");
        Set <Map.Entry<String, List<String>>> httpsHeaders = httpsConnection.getHeaderFields().entrySet();

        for(Map.Entry<String, List<String>> entry:  httpsHeaders)
        {
            if(entry.getKey() != null)
            {
                httpResponse.addHeader(new BasicHeader(entry.getKey(), entry.getValue().get(0)));
            }
        }
        AppLog.logWarning("SmartChat:HttpUtil", "handleHttpsResponse 5");
        return httpResponse;
    }
    /**
     * Exposes the connection body as an entity without reading it; the caller must consume it
     * before the connection is shut down.
     */
    private static HttpEntity toHttpEntity(URLConnection urlConnection) {
        BasicHttpEntity httpEntity = new BasicHttpEntity();
        InputStream inputStream;
        try {

            // HttpURLConnection throws here for error statuses such as 404, so the error stream is
            // used instead and the error body still reaches the caller; that stream can be null
            // when there is no body.
            inputStream = urlConnection.getInputStream();
        } catch (IOException ioe) {
            if (urlConnection instanceof HttpsURLConnection)
                inputStream = ((HttpsURLConnection)urlConnection).getErrorStream();
            else
                inputStream = ((HttpURLConnection)urlConnection).getErrorStream();
        }
        httpEntity.setContent(inputStream);
        // The length is -1 when the server sends no Content-Length.
        httpEntity.setContentLength(urlConnection.getContentLength());
        httpEntity.setContentEncoding(urlConnection.getContentEncoding());
        httpEntity.setContentType(urlConnection.getContentType());

        return httpEntity;
    }


    /**
     * Sends the OTP, with the cookie from the earlier exchange, to the address stored in
     * resolvedUrl by a resolving request; no DNS lookup happens here. Returns the reply or null.
     */
    public static HttpResponse httpConfigurationRequest(Context contextPassed, String httpGetUrl, String otp, String cookie) {

        HttpResponse httpResponse = null;
        AppLog.logWarning("SmartChat:HttpUtil", "Enter httpConfigurationRequest GET Url : " +
                httpGetUrl);
        context = contextPassed;

        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

        // resolvedUrl holds no query, since the resolving requests appended their parameters to a
        // local copy.
        String httpUrl = resolvedUrl + "?";

        List<NameValuePair> params = new LinkedList<NameValuePair>();

        params.add(new BasicNameValuePair("OTP", otp));

        params.add(new BasicNameValuePair("kw_mac_id", wifiInfo.getMacAddress()));

        String op_id = PrefsConfig.Activation.getOperatorId();
        if (op_id.contains("none") || op_id.contains("NONE")) {
            op_id = op_id.substring(0, 4);
        }

        params.add(new BasicNameValuePair("kw_operator_id", op_id));

        params.add(new BasicNameValuePair("product_type", "Ello"));

        String paramString = URLEncodedUtils.format(params, "utf-8");
        httpUrl = httpUrl + paramString;

        // The query carries the OTP, so only the address part is logged
        AppLog.logWarning("SmartChat:HttpUtil", "httpGetUrl completed is : " + httpUrl.substring(0, httpUrl.indexOf('?')));

        AppLog.logWarning("SmartChat:HttpUtil", "cookie : " + (TextUtils.isEmpty(cookie) ? "none" : "<hidden>"));
        try {
            if (httpUrl.startsWith("https:")) {

                openHttpsConnection(httpUrl, "GET");

                httpsConnection.setRequestProperty("Host", hostName);

                httpsConnection.setRequestProperty("Cookie", cookie);

                httpsConnection.connect();

                httpResponse = handleHttpsResponse();
            } else {

                openHttpConnection(httpUrl, "GET");

                httpConnection.setRequestProperty("Host", hostName);

                httpConnection.setRequestProperty("Cookie", cookie);

                httpConnection.connect();

                httpResponse = handleHttpResponse();

            }

            // A non-null lastException discards the reply and is cleared, so the next request does
            // not inherit it.
            if (lastException != null)
            {
                   AppLog.logVerbose("SmartChat:HttpUtil", "exceptionType in httpConfigurationRequest " + lastException);

                     lastException = null;
                   httpResponse = null;

            }
            else
            {
                AppLog.logWarning("SmartChat:HttpUtil",
                        "httpConfigurationRequest Response: " + httpResponse);
            }

        } catch (final Exception e) {
            AppLog.logVerbose("SmartChat:HttpUtil", "Exception in httpConfigurationRequest " + e);
            httpResponse = null;
        }

        return (httpResponse);
    }

    /**
     * Disconnects whichever connection is set, checking the plain one first, and closes only one
     * per call; call it after the reply body has been read.
     */
    public static void shutdownConnection() {
        AppLog.logDebug("SmartChat:HttpUtil", "Enter shutdownConnection for cleanup");
        if(httpConnection != null) {
            httpConnection.disconnect();
            httpConnection = null;
        }
        else if(httpsConnection != null) {
            httpsConnection.disconnect();
            httpsConnection = null;
        }
    }

    /**
     * Sends a configuration version check built from caller-supplied values, resolving the URL
     * first as httpOtpRequest does and also reporting the IMS registration state. Returns the
     * reply or null.
     */
    public static HttpResponse httpConfigVersionValidityRequest(Context contextPassed, String url, String vers, String token,
            String rcsVersion,
            String clientvendor,
            String clientVersion,
            String terminalvendor,
            String terminalmodel,
            String os,
            String buildnumber,
            String smsport,
            String imsi,
            String imei,
            String msisdn) {

        HttpResponse httpResponse = null;

        AppLog.logWarning("SmartChat:HttpUtil", "Enter httpConfigVersionValidityrequest GET Url : " + url +
                " terminal_sw_version: " + os);

        context = contextPassed;
        resolvedUrl = getUrlFromDnsQuery(url);
        if (resolvedUrl == null) {
            AppLog.logWarning("SmartChat:HttpUtil", "Enter httpOTPRequest GET Url : " + resolvedUrl);
        } else {
            AppLog.logWarning("SmartChat:HttpUtil", "httpGetUrl returned from DNS Query: " + resolvedUrl);

            String httpUrl = resolvedUrl;
            AppLog.logWarning("SmartChat:HttpUtil", "mDnsURL : " + resolvedUrl);

            // Unlike httpOtpRequest, '?' is appended without checking whether the URL already ends
            // with one.
            httpUrl = httpUrl + "?";

            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            List<NameValuePair> params = new LinkedList<NameValuePair>();

            params.add(new BasicNameValuePair("vers", vers));
            params.add(new BasicNameValuePair("token", token));
            params.add(new BasicNameValuePair("rcs_version", rcsVersion));
            params.add(new BasicNameValuePair("client_vendor", clientvendor));
            // Trimming the clientappversion to length of 15 char
            if (clientVersion.length() > 15) {
                clientVersion = clientVersion.substring(0, 15);
            }
            params.add(new BasicNameValuePair("client_version", clientVersion));
            params.add(new BasicNameValuePair("terminal_vendor", terminalvendor));
            params.add(new BasicNameValuePair("terminal_model", terminalmodel));
            if (os.length() > 10) {
                AppLog.logDebug("SmartChat:HttpUtil", "Inside terminal_sw_version length > 10 ");
                os = os.substring(0, 10);
            }
            params.add(new BasicNameValuePair("terminal_sw_version", os));
            params.add(new BasicNameValuePair("terminal_build_number", buildnumber));
            // IMSI and IMEI are added as given, whereas httpOtpRequest drops a null IMSI and
            // replaces a null IMEI.
            params.add(new BasicNameValuePair("IMSI", imsi));
            params.add(new BasicNameValuePair("IMEI", imei));
            params.add(new BasicNameValuePair("sms_port", "0"));
            params.add(new BasicNameValuePair("kw_mac_id", wifiInfo.getMacAddress()));

            String op_id = PrefsConfig.Activation.getOperatorId();
            if (op_id.contains("none") || op_id.contains("NONE")) {
                op_id = op_id.substring(0, 4);
            }
            // The number fields are sent only when msisdn is non-empty.
            if (!TextUtils.isEmpty(msisdn)) {
                params.add(new BasicNameValuePair("msisdn", msisdn));
                params.add(new BasicNameValuePair("kw_provisioned_id", msisdn));
            }
            params.add(new BasicNameValuePair("kw_operator_id", op_id));
            AppLog.logDebug("SmartChat:HttpUtil", "httpConfigVersionValidityrequest operatorId is : " +
                    op_id);

            boolean registrationStatus = false;
            // Registration state comes from the engine config and is sent as 1 or 0.
            NgnEngine engine = Engine.initPlugins();
            registrationStatus =
                    engine.getConfig().getBoolean("REGISTRATION_STATUS", NgnConfigKeys.registrationStatus);
            if (registrationStatus) {

                params.add(new BasicNameValuePair("kw_ims_reg_status", "1"));
            } else {

                params.add(new BasicNameValuePair("kw_ims_reg_status", "0"));
            }

            String paramString = URLEncodedUtils.format(params, "utf-8");
            httpUrl = httpUrl + paramString;

            AppLog.logDebug("SmartChat:HttpUtil", "httpConfigVersionValidityrequest completed is : " +
                    httpUrl);
            try {
                if (httpUrl.startsWith("https:")) {

                    openHttpsConnection(httpUrl, "GET");

                    httpsConnection.setRequestProperty("Host", hostName);

                    httpsConnection.connect();

                    httpResponse = handleHttpsResponse();
                } else {

                    openHttpConnection(httpUrl, "GET");

                    httpConnection.setRequestProperty("Host", hostName);

                    httpConnection.connect();

                    httpResponse = handleHttpResponse();

                }
                if (lastException != null) {

                    AppLog.logVerbose("SmartChat:HttpUtil", "exceptionType in httpConfigVersionValidityrequest " +
                            lastException);
                    /*
                       * We are  resetting exceptiontype to null
                       */
                    lastException = null;
                    httpResponse = null;
                } else {
                    AppLog.logWarning("SmartChat:HttpUtil",
                            "httpConfigVersionValidityrequest Response: " + httpResponse);
                }

            } catch (final Exception e) {
                AppLog.logVerbose("SmartChat:HttpUtil", "Exception in httpConfigVersionValidityrequest " + e);
                if ((e instanceof java.net.SocketTimeoutException)
                        || (e instanceof ConnectTimeoutException)) {

                    AppLog.logVerbose("SmartChat:HttpUtil", "Setting as Timeout exception ");
                    lastException = e;
                }
                httpResponse = null;
            }

        }
        return (httpResponse);
    }


    /**
     * Sends a bare request over the cellular path: the resolved URL with no query, an optional
     * X-MSISDN header and the Host header. It always uses openHttpConnection, so even an https URL
     * runs with platform TLS defaults rather than the bundled trust store.
     */
    public static HttpResponse httpCellularActivationStage1Request(Context passedContext, String url, boolean msisdnStatus, String msisdn) {
        HttpResponse httpResponse = null;

        AppLog.logWarning("SmartChat:HttpUtil", "httpCellularActivationStage1Request httpGetUrl:-" + url);
        resolvedUrl = getUrlFromDnsQuery(url);
        if (resolvedUrl == null) {
            AppLog.logWarning("SmartChat:HttpUtil", "Enter httpOTPRequest GET Url : " + resolvedUrl);

        } else {
            AppLog.logWarning("SmartChat:HttpUtil", "httpGetUrl returned from DNS Query: " + resolvedUrl);

            String httpUrl = resolvedUrl;
            AppLog.logWarning("SmartChat:HttpUtil", "mDnsURL : " + resolvedUrl);
            // The context is set only after resolution succeeds.
            context = passedContext;
            try {

                openHttpConnection(httpUrl, "GET");

                if (msisdnStatus) {
                    AppLog.logWarning("SmartChat:HttpUtil", "MSISDN is true :" + msisdn);
                    httpConnection.setRequestProperty("X-MSISDN", msisdn);
                }
                httpConnection.setRequestProperty("Host", hostName);

                httpConnection.connect();

                httpResponse = handleHttpResponse();

                if (lastException != null) {

                    AppLog.logVerbose("SmartChat:HttpUtil", "exceptionType in httpCellularActivationStage1Request " +
                            lastException);
                    /*
                       * We are  resetting exceptiontype to null
                       */
                    lastException = null;
                    httpResponse = null;
                } else {
                    AppLog.logWarning("SmartChat:HttpUtil",
                            "httpCellularActivationStage1Request Response: " + httpResponse);
                }

            } catch (final Exception e) {
                AppLog.logVerbose("SmartChat:HttpUtil", "Exception in httpCellularActivationStage1Request " + e);
                if ((e instanceof java.net.SocketTimeoutException)
                        || (e instanceof ConnectTimeoutException)) {

                    AppLog.logVerbose("SmartChat:HttpUtil", "Setting as Timeout exception ");
                    lastException = e;
                }
                httpResponse = null;
            }

        }
        return (httpResponse);
    }


    /**
     * Requests configuration over the cellular path using resolvedUrl from an earlier call; when
     * that URL is plain HTTP but the passed one is https, the stored URL is switched to https and
     * its port swapped.
     */
    public static HttpResponse httpCellularConfigurationRequest(Context contextPassed, String cellnetworkUrl, String cookie, String operatorId, boolean secondTrialStatus, String model, String swversion, String buildnumber) {

        HttpResponse httpResponse = null;

        AppLog.logWarning("SmartChat:HttpUtil", "Enter httpCellularConfigurationRequest GET Cellular Url : " +
                cellnetworkUrl + " Cookie is " + (TextUtils.isEmpty(cookie) ? "none" : "<hidden>"));
        context = contextPassed;

        CarrierRules rules = AppLibRegistry.getAppInstance();
        String cellularnetworkUrl = resolvedUrl;
        if ((cellularnetworkUrl.startsWith("http:")) && (cellnetworkUrl.startsWith("https"))) {
            cellularnetworkUrl = cellularnetworkUrl.replace("http://", "https://");
            // The lookahead stops a shorter port from matching the start of a longer one: with
            // http port 80, the 80 in :8080 is left alone, while :80/ becomes :443/ when the https
            // port is 443.
            cellularnetworkUrl = cellularnetworkUrl.replaceFirst(":" + Pattern.quote(rules.getHttpPort()) + "(?![0-9])", ":" + rules.getHttpsPort());
            AppLog.logWarning("SmartChat:HttpUtil", "httpUrl2: " + cellularnetworkUrl);
        }
        String httpUrl = cellularnetworkUrl + "?";

        List<NameValuePair> params = new LinkedList<NameValuePair>();

        String terminalVendor = ServiceActivationUtil.getTerminalVendor(context);

        String vers;
        // A second attempt sends version 0; otherwise the stored activation version is sent.
        if (secondTrialStatus) {
            params.add(new BasicNameValuePair("vers", "0"));
        } else {
            NgnEngine engine = Engine.initPlugins();
            vers = engine.getConfig().getString("configAcs_ACTIVATION_VERSION", NgnConfigKeys.activationVersion);
            params.add(new BasicNameValuePair("vers", vers));

        }
        String imsi = TelephonyWrapper.getInstance(AppContext.getContext()).getSubscriberId2(0);
        if (imsi != null) {
            params.add(new BasicNameValuePair("IMSI", imsi));
        }
        params.add(new BasicNameValuePair("rcs_version", "5.1B"));
        params.add(new BasicNameValuePair("client_vendor", "KWI1"));

        try {

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            String appVersion = pInfo.versionName;
            // Trimming the appversion to length of 15 char
            if (appVersion.length() > 15) {
                appVersion = appVersion.substring(0, 15);
            }
            params.add(new BasicNameValuePair("client_version", appVersion));

        } catch (PackageManager.NameNotFoundException e)
        {
            AppLog.logVerbose("SmartChat:HttpUtil", "Exception in extractign client version " + e);
        }

        params.add(new BasicNameValuePair("terminal_vendor", terminalVendor));
        params.add(new BasicNameValuePair("terminal_model", model));

        // The sw version and model are sent as passed, without the length cut used by the other
        // requests.
        params.add(new BasicNameValuePair("terminal_sw_version", swversion));
        params.add(new BasicNameValuePair("terminal_build_number", buildnumber));
        String imei = null;

        imei = TelephonyWrapper.getInstance(AppContext.getContext()).getDeviceId(0);
        if (imei != null) {
            params.add(new BasicNameValuePair("IMEI", imei));
        } else {
            String uuid = TelephonyUtils.getOrCreateUuid();
            params.add(new BasicNameValuePair("IMEI", uuid));
        }

        String op_id = operatorId;

        // Same four-character cut as the other requests, applied here to the passed operator id.
        if (op_id.contains("none") || op_id.contains("NONE")) {
            op_id = op_id.substring(0, 4);
        }

        boolean registrationStatus = false;
        boolean mInitialActivationConfigPullStatus = false;
        NgnEngine engine = Engine.initPlugins();
        registrationStatus =
                engine.getConfig().getBoolean("REGISTRATION_STATUS", NgnConfigKeys.registrationStatus);
        mInitialActivationConfigPullStatus =
                Engine.initPlugins().getConfig().getBoolean("AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS", NgnConfigKeys.aocInitialActivationConfigPullStatus);

        AppLog.logWarning("SmartChat:HttpUtil",
                "mInitialActivationConfigPullStatus :" + mInitialActivationConfigPullStatus +
                        " mRegistration_status :" + registrationStatus);
        // Registration status is reported only before the initial configuration pull: registered
        // and not pulled gives 1, unregistered and not pulled gives 0, and once the pull has
        // happened the parameter is left out.
        if ((registrationStatus) && (!mInitialActivationConfigPullStatus)) {

            params.add(new BasicNameValuePair("kw_ims_reg_status", "1"));
        } else if (!mInitialActivationConfigPullStatus) {

            params.add(new BasicNameValuePair("kw_ims_reg_status", "0"));

        }
        params.add(new BasicNameValuePair("kw_operator_id", op_id));

        params.add(new BasicNameValuePair("product_type", "Ello"));

        String paramString = URLEncodedUtils.format(params, "utf-8");
        httpUrl = httpUrl + paramString;

        AppLog.logWarning("SmartChat:HttpUtil", "httpGetUrl completed is : " + httpUrl);


        try {
            if (httpUrl.startsWith("https:")) {

                openHttpsConnection(httpUrl, "GET");

                httpsConnection.setRequestProperty("Host", hostName);

                httpsConnection.setRequestProperty("Cookie", cookie);

                httpsConnection.connect();

                httpResponse = handleHttpsResponse();
            } else {

                openHttpConnection(httpUrl, "GET");

                httpConnection.setRequestProperty("Host", hostName);

                httpConnection.setRequestProperty("Cookie", cookie);

                httpConnection.connect();

                httpResponse = handleHttpResponse();

            }

            if (lastException != null) {

                AppLog.logVerbose("SmartChat:HttpUtil", "exceptionType in httpCellularConfigurationRequest " +
                        lastException);
                /*
                   * We are  resetting exceptiontype to null
                   */
                lastException = null;
                httpResponse = null;

            } else {
                AppLog.logWarning("SmartChat:HttpUtil",
                        "httpCellularConfigurationRequest Response: " + httpResponse);
            }

        } catch (final Exception e) {
            AppLog.logVerbose("SmartChat:HttpUtil", "Exception in httpCellularConfigurationRequest " + e);
            httpResponse = null;
        }

        return (httpResponse);
    }

    /**
     * Looks up addresses for a host through the engine and returns them as a new list, or null for
     * an empty host or a null or empty answer.
     */
    private static ArrayList<String> getIpAddressListFromDnsQuery(String httpGetUrl) {

        AppLog.logWarning("SmartChat:HttpUtil", "getIpAddressListFromDNSQuery >> sFQDN: " + httpGetUrl);

        NgnEngine engine = Engine.initPlugins();
        if (engine != null) {
            AppLog.logWarning("SmartChat:HttpUtil", "mEngine.isStarted(): " + engine.isStarted());
        } else {
            AppLog.logWarning("SmartChat:HttpUtil", "mEngine is NULL");
        }

        if (!TextUtils.isEmpty(httpGetUrl)) {

            CarrierRules rules = AppLibRegistry.getAppInstance();
            String name = httpGetUrl;
            // For service-type queries the looked-up name gets the carrier's service prefix, so
            // prefix p and host h give p.h; the plain host is passed to the parser as well.
            if (rules.getDnsQueryType() == rules.getServiceQueryType()) {
                name = rules.getServicePrefix().concat("." + name);
            }

            // A fresh ports array is allocated on every lookup, replacing earlier port values.
            ports = new int[rules.getMaxDnsEntries()];
            final String[] ipAddressArray =
                    Engine.initPlugins().getStackSettings().parseRanges(httpGetUrl, name, rules.getMaxDnsEntries(),
                            rules.getDnsQueryType(), ports);
            if ((ipAddressArray != null) && (ipAddressArray.length > 0)) {
                ArrayList<String> ipAddressList = new ArrayList<String>(Arrays.asList(ipAddressArray));
                return ipAddressList;
            }

            AppLog.logWarning("SmartChat:HttpUtil", "mIpAddressArray is returned NULL from dnsQueryForIPAddress");
        }

        return null;
    }

    /**
     * Returns httpGetUrl with its host replaced by the next cached address and a chosen port. The
     * URL comes back unchanged when native resolution is on or the host is already an address, and
     * null comes back when no address is left; the host is stored in hostName in every case.
     */
    private static String getUrlFromDnsQuery(String httpGetUrl) {
        String port = null;
        AppLog.logWarning("SmartChat:HttpUtil", "Enter getUrlFromDNSQuery: httpGetUrl: " + httpGetUrl);
        String tempHttpUrl = httpGetUrl.substring(httpGetUrl.indexOf("//") + 2);
        AppLog.logWarning("SmartChat:HttpUtil", "tempURL: " + tempHttpUrl);
        String fqdn = tempHttpUrl;
        if (tempHttpUrl.indexOf("/") != -1) {
            fqdn = tempHttpUrl.substring(0, tempHttpUrl.indexOf("/")).trim();

        }
        if (tempHttpUrl.indexOf(":") != -1) {
            fqdn = tempHttpUrl.substring(0, tempHttpUrl.indexOf(":")).trim();
        }
        AppLog.logWarning("SmartChat:HttpUtil", "sFQDN: " + fqdn);
        boolean isValidIPAddress = TelephonyUtils.isIpAddress(fqdn);

        hostName = fqdn;

        if (useNativeNameResolution) {
            AppLog.logWarning("SmartChat:HttpUtil", "useNativeNameResolution: " + useNativeNameResolution);

        } else {
            CarrierRules rules = AppLibRegistry.getAppInstance();
            AppLog.logWarning("SmartChat:HttpUtil", "isValidIPAddress: " + isValidIPAddress);
            if (!isValidIPAddress) {
                // The lookup happens only while the list is null; later calls reuse whatever
                // remains of it.
                if (ipAddressList == null) {
                    AppLog.logWarning("SmartChat:HttpUtil", "Fetching IpAddressList from DNS Query");
                    ipAddressList = getIpAddressListFromDnsQuery(fqdn);

                    AppLog.logWarning("SmartChat:HttpUtil", "Fething ports from DNS Query:" + ports.length);
                    // Ports are turned into strings only for service-type queries.
                    if ((ports != null) && (ports.length > 0) && (rules.getDnsQueryType() == rules.getServiceQueryType())) {
                        portList = new ArrayList<String>();
                        for (int i = 0; i < ports.length; i++) {
                            String str = Integer.toString((ports[i]));
                            portList.add(str);
                            AppLog.logWarning("SmartChat:HttpUtil", "Port values from DNS: " + str);
                        }
                    } else {
                        AppLog.logWarning("SmartChat:HttpUtil", "ports list is empty or null");
                    }

                } else {
                    AppLog.logWarning("SmartChat:HttpUtil", "IpAddressList is already fetched");
                }
                if ((ipAddressList != null) && (ipAddressList.size() > 0)) {

                    if (rules != null) {
                        // https URLs always take the carrier's https port; other URLs take the
                        // next queued DNS port, which is then removed from the queue, or else the
                        // carrier's http port.
                        if (httpGetUrl.startsWith("https:")) {
                            port = rules.getHttpsPort();
                        } else {
                            port = rules.getHttpPort();
                            if ((portList != null) && (portList.size() > 0) && (rules.getDnsQueryType() == rules.getServiceQueryType())) {
                                String tempPort = portList.get(0);
                                if (httpGetUrl.startsWith("http:")) {
                                    portList.remove(0);
                                } else {
                                    tempPort = port;
                                }
                                port = tempPort;
                            } else {
                                AppLog.logWarning("SmartChat:HttpUtil", "ports list is empty or null: ");
                            }
                        }
                    }
                    for (String ipAdd : ipAddressList) {
                        AppLog.logWarning("SmartChat:HttpUtil", "dnsIPAddress: " + ipAdd);
                    }
                    // Uses the first cached address, for example address A with port 80 gives
                    // A:80.
                    String retrivedIpAddress = ipAddressList.get(0).trim() + ":" + port;
                    AppLog.logWarning("SmartChat:HttpUtil", "retrivedIpAddress: " + retrivedIpAddress);
                    httpGetUrl = httpGetUrl.replaceAll(Pattern.quote(fqdn) + "(:[0-9]+)?", Matcher.quoteReplacement(retrivedIpAddress));

                    AppLog.logWarning("SmartChat:HttpUtil", "Resulted httpGetUrl : " + httpGetUrl);

                    // The used address is dropped so the next call gets the following one; once
                    // all are used, the next call returns null.
                    ipAddressList.remove(0);
                    for (String ipAdd : ipAddressList) {
                        AppLog.logWarning("SmartChat:HttpUtil", "updatedIPaddress: " + ipAdd);
                    }
                } else {
                    AppLog.logWarning("SmartChat:HttpUtil", "Ip addresses received are null ");
                    return null;
                }

            }
            AppLog.logWarning("SmartChat:HttpUtil", "exit getUrlFromDNSQuery: httpGetUrl: " + httpGetUrl);
        }

        return httpGetUrl;
    }
}
