/*
 * Runs a two-stage device activation over mobile data. First it brings up cellular connectivity,
 * either through the legacy "enableHIPRI" feature request or, on the Lollipop path, through a
 * cellular NetworkRequest callback. Once a route or bound network exists, control reaches
 * startActivation, which runs a stage-one HTTP request task and, on success, a stage-two
 * configuration task. The request task stores the cookie, device id and IMSI in fields that the
 * response task then reads to build, validate and save the configuration. Results go to handlers
 * on ActivationStartActivity when that is the context, or else to ConfigPullManager. A 10000 ms
 * CdTimerTask ends connectivity and reports 1111 if no network appears, and a partial wake lock is
 * held from startActivation until endCdConnectivity.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.ixvolia.ello.configuration.keys.PrefsConfig;
import com.ixvolia.ello.ui.IxvoliaAppUtils;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.ConfigurationDetails;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.activation.XmlParser;
import com.selnevan.ello.activation.PhoneStateMonitor.CellularServiceListener;
import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.device.TelephonyWrapper;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.sip.NetworkUtils;
import com.selnevan.ello.ngn.util.NgnConfigKeys;
import com.selnevan.ello.ngn.util.NgnStringUtils;
import com.selnevan.ello.ui.util.AppCallbacks;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.TelephonyUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Carries one activation attempt from connectivity setup through both HTTP stages. It also
 * receives cellular service availability changes through CellularServiceListener.
 */
public class CellularActivationHelper implements
        CellularServiceListener
{

    private static final String TAG = "SmartChat:CellularActivation";

    /**
     * Static, so shared by every instance. It is assigned in the NetworkCallbackListener
     * constructor, not here, which is why that listener must be built before requestNetwork is
     * called.
     */
    public static NetworkRequest networkRequest;
    /**
     * Static so that unbindProcessToNetwork2 can unregister whichever callback was registered
     * last. Null until triggerCdConnectivityLollipop runs.
     */
    public static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set once the first onAvailable has bound the process and started activation, so later
     * onAvailable calls for the same request do nothing. onLost clears it, which lets a later
     * available network start activation again.
     */
    public static boolean networkBound = false;
    public CellularActivationRequestTask requestTask;
    public CellularActivationResponseTask responseTask;
    /**
     * Result of ConfigurationDetails.validateActivationParams in the response task. Any non-zero
     * value turns the result into 1010.
     */
    private int activationErrorCode;
    /**
     * Created lazily and not reference-counted. A single release undoes any number of acquire
     * calls.
     */
    private PowerManager.WakeLock mWakeLock;
    private ConnectivityManager connectivityManager;
    /**
     * Written twice: by the request task from the telephony wrapper, then again by the response
     * task from the IMPI or from telephony. It is stored into the saved configuration.
     */
    private String imsi;
    private String deviceId;
    /**
     * Value of the last stage-one header whose name contains "Set-Cookie". It is sent with the
     * stage-two request, and stays null if no such header arrived.
     */
    private String cookie;
    private ConfigurationDetails configDetails;
    /**
     * Recreated by each connectivity attempt, because a TimerTask can be scheduled only once.
     */
    private CdTimerTask cdTimer;
    /**
     * Non-null only while the legacy path is waiting for a connected non-WiFi broadcast. It is set
     * back to null when it unregisters itself or in endCdConnectivity.
     */
    private BroadcastReceiver connectivityReceiver = null;
    /**
     * Passed through unchanged to HttpUtil.httpCellularConfigurationRequest in the response task.
     */
    private boolean autoRetry = true;
    private CellularState cellularState = CellularState.NOT_INITIALIZED;
    private HttpState httpState = HttpState.NOT_INITIALIZED;
    /**
     * Together with cellularState, lets onServiceAvailabilityChanged act only on real transitions.
     * It starts as NOT_INITIALIZED, so the first report always counts as a change.
     */
    private CellularState prevCellularState = CellularState.NOT_INITIALIZED;
    /**
     * Marks that a connectivity attempt has started and not yet ended. Both task completions check
     * it before calling endCdConnectivity, so teardown is skipped when connectivity was never
     * requested.
     */
    private boolean cdConnectivityActive = false;
    /**
     * Decides where results are delivered. If it is an ActivationStartActivity, its handlers
     * receive message codes; otherwise ConfigPullManager does. Some branches cast it without
     * checking.
     */
    private Context context;


    public CellularActivationHelper(Context context)
    {
        super();
        this.context = context;
    }

    /**
     * Replaces the stored requestTask each time, so the field always refers to the newest task,
     * not one that is still running.
     */
    public CellularActivationRequestTask createRequestTask() {
        AppLog.info(TAG, "Enter CellularActivation Request  Task");
        this.requestTask = new CellularActivationRequestTask();
        return requestTask;
    }

    /**
     * Called by the request task's onPostExecute after a stage-one success, so stage two starts
     * only after stage one finishes.
     */
    public CellularActivationResponseTask createResponseTask() {
        AppLog.info(TAG, "Enter CellularActivation Response Task");
        this.responseTask = new CellularActivationResponseTask();
        return responseTask;
    }

    public void setAutoRetry(boolean autoRetry)
    {
        this.autoRetry = autoRetry;
    }

    public static int lookupHost(String hostname)
    {
        AppLog.info(TAG, "lookupHost: " + hostname);
        InetAddress inetAddress;
        try
        {
            inetAddress = InetAddress.getByName(hostname);
        }
        catch (UnknownHostException e)
        {
            return -1;
        }
        byte[] addrBytes;
        int addr;
        addrBytes = inetAddress.getAddress();
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16)
                | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
        AppLog.info(TAG, "lookupHost addr: " + addr);
        return addr;
    }

    /**
     * Entry point once a mobile route or bound network exists. It is reached from HostRouteTask on
     * the legacy path and from NetworkCallbackListener.onAvailable on the Lollipop path. The wake
     * lock taken here is released only by endCdConnectivity.
     */
    public void startActivation()
    {
            createWakeLock();
            acquireWakeLock();
            CellularActivationRequestTask task = createRequestTask();
            // Uses the thread-pool executor so that stage one does not queue behind other
            // AsyncTasks on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used on the legacy path after mobile data is up. It asks for a host route for the stage-one
     * host on a background thread, then starts activation there.
     */
    private class HostRouteTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return resolveHostRoute((String[]) objects);
        }

        protected String resolveHostRoute(String... url) {
            String hostname = url[0];
            AppLog.info(TAG, "hostname : "+hostname);
            // lookupHost returns -1 for an unresolvable name. That value is passed on as is, and
            // activation still starts.
            connectivityManager.requestRouteToHost(5, lookupHost(hostname));
            startActivation();
            return null;
        }

    }

    /**
     * Legacy entry point. Both a -1 result from beginCdConnectivity and an IOException report code
     * 1111. For any other result, activation continues later from HostRouteTask or from the
     * connectivity receiver.
     */
    public void triggerCdConnectivity() {
        AppLog.debug(TAG, "triggerCDConnectivity");
        int result = -1;
        try {
            result = beginCdConnectivity();
            if (result == -1) {
                if(context instanceof ActivationStartActivity) {
                    ((ActivationStartActivity)context).cellularRequestHandler.sendMessage(((ActivationStartActivity)context).cellularRequestHandler
                            .obtainMessage(1111));
                } else {
                    ConfigPullManager.getInstance().handleConfigPullResult(1111);
                }
            }
        } catch (IOException ioe) {
            AppLog.error(TAG, "Attempt to extend use of CD connectivity failed: "+ioe.getMessage());
            if(context instanceof ActivationStartActivity) {
                ((ActivationStartActivity)context).cellularRequestHandler.sendMessage(((ActivationStartActivity)context).cellularRequestHandler
                        .obtainMessage(1111));
            } else {
                ConfigPullManager.getInstance().handleConfigPullResult(1111);
            }
        }
    }

    /**
     * Newer-API entry point. Connectivity is requested with a cellular, internet-capable
     * NetworkRequest, and the timer bounds the wait at 10000 ms.
     */
    public void triggerCdConnectivityLollipop() {
        // Use requestNetwork(NetworkRequest request, NetworkCallback networkCallback)
        // Create request for alternative network transport(s).
        AppLog.debug(TAG, "triggerCDConnectivityForLollipop");
        cdConnectivityActive = true;
        cdTimer = new CdTimerTask(10000);

        connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        networkBound = false;
        // Building the listener here is what assigns the static networkRequest. Moving this after
        // requestNetwork would pass a null or stale request.
        networkCallback = new NetworkCallbackListener();
        try {
            connectivityManager.requestNetwork(networkRequest,
                    networkCallback);
        } catch (SecurityException se) {
            // Google bug - does not support WRITE_SETTINGS for Android 6.0
            AppLog.error(TAG, "CellularActivationHelper security exception. Found only in Android 6.0 - Google bug that it does not support WRITE_SETTINGS. Try enabling WRITE_SETTINGS manually" + se);
        }
            // Started even when requestNetwork threw a SecurityException. With no callback coming,
            // the timer path then ends connectivity and reports 1111.
            cdTimer.startTimer();
    }

    /**
     * Synchronized so that concurrent callers create at most one lock.
     */
    private synchronized void createWakeLock() {
        if (mWakeLock == null) {
            // Create a new wake lock if we haven't made one yet.
            PowerManager pm = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CellularActivationHelper");
            mWakeLock.setReferenceCounted(false);
            AppLog.debug(TAG, "CellularActivationHelper createWakeLock created with reference count false");
        }
    }

    // Hold a wake lock until the transfer completes.
    private void acquireWakeLock() {
        AppLog.debug(TAG, "BENCHMARKING Wakelock mWakeLock CellularActivationHelper acquireWakeLock");
        // Not reference-counted, so calling this again on a later activation does not stack holds.
        mWakeLock.acquire();
    }

    // Release the wake lock
    private void releaseWakeLock() {
        // Skips the release when no lock was created or it is not held, for example when
        // endCdConnectivity runs twice.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            AppLog.debug(TAG, "BENCHMARKING Wakelock mWakeLock CellularActivationHelper releaseWakeLock");
            mWakeLock.release();
        }
    }

    /*
     * Connect to the mobile network for the activation requests.
     */
    protected int beginCdConnectivity() throws IOException {
        AppLog.debug(TAG, "beginCDConnectivity");
        cdConnectivityActive = true;
        // A new timer is created on every call, but it is started only in the default branch.
        cdTimer = new CdTimerTask(10000);
        int result = -1;
        try {
            connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            result = connectivityManager.startUsingNetworkFeature(
                    ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
            switch (result) {
                case -1:
                // Error
                    cdConnectivityActive = false;
                    try {
                        connectivityManager.stopUsingNetworkFeature(
                                ConnectivityManager.TYPE_MOBILE, "enableHIPRI");
                    } catch (Exception e){
                        AppLog.logException(TAG, "beginCDConnectivity() API level="+Build.VERSION.SDK_INT, e);
                    }
                    return result;
                case 0:
                // Already active
                    // Already connected to Cellular Data, Ready to send Message Now
                    AppLog.debug(TAG, "CD Connection Already Active ");
                    Uri uri = Uri.parse(IxvoliaAppUtils.getServiceActivationUrlStage1());
                    HostRouteTask resolveRoute = new HostRouteTask();
                    // The route task calls startActivation itself, so this method does not start
                    // the request task directly.
                    resolveRoute.execute(new String[]{uri.getHost()}); //startActivation will be initiated by this task
                    return result;
                default:
                    // Register a broadcast receiver for connectivity events
                    // and defer the connect decision.
                    AppLog.debug(TAG, "Extending CD connectivity returned "
                            + result + " instead of APN_ALREADY_ACTIVE");
                    // Started before the receiver is registered, so the timeout also covers a
                    // connected broadcast that never comes.
                    cdTimer.startTimer();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    connectivityReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            AppLog.debug(TAG, "onReceive " + action);
                            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                                NetworkInfo mNetworkInfo = intent
                                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                                // Broadcasts with no network info, WiFi events and
                                // not-yet-connected events are all ignored. The receiver then
                                // stays registered until a connected mobile event arrives or
                                // endCdConnectivity removes it.
                                if (mNetworkInfo == null) {
                                    AppLog.debug(TAG, "mNetworkInfo is null");
                                } else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                    AppLog.debug(TAG, "Ignore TYPE_WIFI event");
                                } else {
                                    if(!mNetworkInfo.isConnected()){
                                        AppLog.debug(TAG, "Ignore not connected event");
                                    } else {
                                        // Connected to Cellular Data, Ready to send Message Now
                                        AppLog.debug(TAG, "Connected to Cellular Data, Ready to send Message Now");
                                        // Unregisters and nulls the field before routing, so
                                        // endCdConnectivity later finds nothing left to
                                        // unregister.
                                        AppContext.getContext()
                                                .unregisterReceiver(this);
                                        connectivityReceiver = null;
                                        // Cancels the timeout so that the timer cannot report
                                        // failure after activation has begun.
                                        cdTimer.stopTimer();
                                        Uri uri = Uri.parse(IxvoliaAppUtils.getServiceActivationUrlStage1());
                                        HostRouteTask resolveRoute = new HostRouteTask();
                                        resolveRoute.execute(new String[]{uri.getHost()}); //startActivation will be initiated by this task
                                    }
                                }
                            } else {
                                AppLog.debug(TAG, "Ignore non-CONNECTIVITY_ACTION");
                            }
                        }
                    };
                    AppContext.getContext().registerReceiver(
                            connectivityReceiver, filter);
                    break;
            }
        } catch (Exception e) {
            // The cause is dropped. triggerCdConnectivity treats this the same as a -1 result and
            // reports 1111.
            throw new IOException("Cannot establish CD connectivity");
        }
        AppLog.debug(TAG, "Exit Begin CD Connectivity ");
        return result;
    }

    /*
     * Disconnect from the mobile network after use.
     */
    protected void endCdConnectivity() {
        try {
            AppLog.debug(TAG, "endCDConnectivity");
            cdConnectivityActive = false;
            // Takes a local copy and nulls the field first, so a repeated call does not unregister
            // the same receiver twice. Unregistering a receiver that is already gone throws
            // IllegalArgumentException, which is caught below.
            BroadcastReceiver receiver = connectivityReceiver;
            connectivityReceiver = null;
            if (receiver != null) {
                try {
                    AppContext.getContext().unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                    AppLog.debug(TAG, "Connectivity receiver already unregistered");
                }
            }
            unbindProcessToNetwork2();
        }
        finally
        {
            releaseWakeLock();
        }

    }


    /**
     * Binds the whole process to the given cellular network so that later HTTP requests go over
     * it. Below API 21 it only logs; API 21–22 and 23+ each use their own NetworkUtils helper.
     */
    private void bindProcessToNetwork2(Network network)
    {
        ConnectivityManager connectivityMgr = (ConnectivityManager) SmartChatApplication
                .getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check to see if we've successfully retrieved a connection manager.
        if (connectivityMgr == null)
        {
            AppLog.error(TAG, "bindProcessToNetwork() Failed to retrieve a connection manager");
            return;
        }

        int apiLevel = AppContext.getApiLevel();
        if (apiLevel < 21)
        {
            AppLog.error(TAG, "bindProcessToConnection not implemented for API level ");
        }
        else if (apiLevel < 23)
        {
            NetworkUtils.bindProcessToNetworkLollipop(network);
        }
        else // API Level >=23
        {
            NetworkUtils.bindProcessToNetworkMarshmallow(network);
        }

    }

    /**
     * Reverses both connectivity paths by API level. On 23+ the process binding is cleared with
     * bindProcessToNetwork(null); on 21–22 the process default network is cleared. On both, the
     * static callback is unregistered when set. Below 21 the legacy HIPRI feature is stopped. Any
     * exception is logged and not rethrown.
     */
    private void unbindProcessToNetwork2()
    {
        int apiLevel = AppContext.getApiLevel();

        // Get a connection manager.
        ConnectivityManager connectivityMgr = (ConnectivityManager) SmartChatApplication
                .getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check to see if we've successfully retrieved a connection manager.
        if (connectivityMgr == null)
        {
            AppLog.error(TAG, "unbindProcessToNetwork() Failed to retrieve a connection manager");
            return;
        }

        try
        {
            if (apiLevel >= 23)
            {
                connectivityMgr.bindProcessToNetwork(null);
                if(networkCallback != null)
                    connectivityMgr.unregisterNetworkCallback(networkCallback);
            }
            else if (apiLevel >= 21)
            {
                ConnectivityManager.setProcessDefaultNetwork(null);
                if(networkCallback != null)
                    connectivityMgr.unregisterNetworkCallback(networkCallback);
            }
            else
            {
                connectivityMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE,
                        "enableHIPRI");
            }
        }
        catch (Exception e)
        {
            AppLog.logException(TAG, "unbindProcessToNetwork() API level=" + Build.VERSION.SDK_INT, e);
        }
    }



    /**
     * Receives the result of requestNetwork. It stops the timeout, binds the process to the new
     * network and starts activation, all at most once per bound network.
     */
    private class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {

        public NetworkCallbackListener() {
            // Runs during construction, so the request exists before triggerCdConnectivityLollipop
            // passes it to requestNetwork.
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

        }

        @Override
        public void onAvailable(Network network) {
            AppLog.info(TAG, "NetworkCallbackListener.onAvailable: network : "+network);
            if (!networkBound) {
                cdTimer.stopTimer();
                bindProcessToNetwork2(network);
                startActivation();
                // Set after startActivation has returned. A second onAvailable that arrives before
                // this point could start a second activation.
                networkBound = true;
            }
        }

        @Override
        public void onLost(Network network) {
            AppLog.warn(TAG, "NetworkCallbackListener.onLost: network : " + network);
            networkBound = false;
        }
    }


    /**
     * One-shot timeout for bringing up mobile data. It owns its own Timer, and stopTimer cancels
     * that Timer, so an instance cannot be restarted; each attempt builds a new one.
     */
    private class CdTimerTask extends TimerTask {
        private long delayMillis;
        private Timer timer;

        public CdTimerTask(long delayMillis) {
            timer = new Timer();
            this.delayMillis = delayMillis;
        }

        public void startTimer() {
            AppLog.debug(TAG, "Start CD Timer for "+delayMillis+" milliseconds");
            // Schedules this task once after delayMillis. Scheduling the same instance twice
            // throws IllegalStateException, which is why each attempt creates a new instance.
            timer.schedule(this, delayMillis);
        }

        public void stopTimer() {
            AppLog.debug(TAG, "Stop CD Timer");
            timer.cancel();
        }

        @Override
        public void run() {
            AppLog.debug(TAG, "CD Timer Expired");
            try {
                endCdConnectivity();
                if(context instanceof ActivationStartActivity) {
                    ((ActivationStartActivity)context).cellularRequestHandler.sendMessage(((ActivationStartActivity)context).cellularRequestHandler
                            .obtainMessage(1111));
                } else {
                    ConfigPullManager.getInstance().handleConfigPullResult(1111);
                }
            } catch (IllegalArgumentException e) {
                AppLog.error(TAG, "CellularActivationHelper IllegalArgumentException " + e);
                if(context instanceof ActivationStartActivity) {
                    ((ActivationStartActivity)context).cellularRequestHandler.sendMessage(((ActivationStartActivity)context).cellularRequestHandler
                            .obtainMessage(1111));
                } else {
                    ConfigPullManager.getInstance().handleConfigPullResult(1111);
                }
            }
        }
    }

    /**
     * Stage one: sends the activation request, keeps the cookie and identifiers, and turns the
     * HTTP outcome into a display code. The mapping depends on the activation mode and on
     * AppLibRegistry.volteCoexistence.
     */
    public class CellularActivationRequestTask extends AsyncTask<Void, Void, Integer> {
        Integer resultCode;
        /**
         * Reset to 1007 in onPostExecute and then overwritten by whichever mapping applies.
         */
        int displayCode = 0;

        @Override public void onPreExecute()
        {

            AppLog.debug(TAG, "Enter CellularActivationRequestTask onPreExecute");
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Void... params) {
            AppLog.debug(TAG, "Enter CellularActivationRequestTask doInBackground");
            String stage1url = IxvoliaAppUtils.getServiceActivationUrlStage1();
            AppLog.debug(TAG, "HTTP Cellular Stage 1 URL is : "+stage1url);
            deviceId = ServiceActivationUtil.getImeiKey(context);
            TelephonyWrapper t = TelephonyWrapper.getInstance(context);
            imsi = t.getSubscriberId2(0);
            HttpResponse response;
            if(t.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                // The country code is prefixed to the line-1 number read from the telephony
                // wrapper.
                String msisdn = IxvoliaAppUtils.getCountryCode() + t.getLine1Number2(0);

                if(NgnStringUtils.isEmpty(msisdn)) {
                    // No MSISDN available for the CDMA request
                    return 2222;
                }
                AppLog.debug(TAG, "CDMA Phone MSISDN " + msisdn);
                response = HttpUtil.httpCellularActivationStage1Request(context, stage1url, true, msisdn);
            } else {
                AppLog.debug(TAG, "Not CDMA Phone: ");
                response = HttpUtil.httpCellularActivationStage1Request(context, stage1url, false, null);
            }
            if (response != null) {
                AppLog.debug(TAG, "HTTP Response1 is " + response);
                Header[] array = response.getAllHeaders();
                int tempLen = array.length;
                // Every header is scanned, and any name containing "Set-Cookie" overwrites cookie,
                // so the last match wins.
                for (int i = 0; i < tempLen; i++) {
                    AppLog.debug(TAG, array[i].getName() + "\r\n");
                    if( array[i].getName().contains("Set-Cookie")) {
                        AppLog.debug(TAG, "cookie received\r\n");
                        cookie = array[i].getValue();
                    }
                }
                resultCode = response.getStatusLine().getStatusCode();
                AppLog.debug(TAG, "statuscode for CellularActivationhelper : " + resultCode);
            } else {
                // With no response, only a connect or socket timeout becomes 408. Any other
                // failure, or no recorded exception, becomes 1007.
                if (HttpUtil.lastException != null
                        && ((HttpUtil.lastException instanceof ConnectTimeoutException) || (HttpUtil.lastException instanceof SocketTimeoutException))) {
                    resultCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                    AppLog.debug(TAG, "HttpUtil.exceptionType : ConnectTimeoutException");
                } else {
                    resultCode = 1007;
                }
            }
            // Called on every path that sent a request, before the code is returned.
            HttpUtil.shutdownConnection();
            return resultCode;
        }

        @Override
        public void onPostExecute(Integer result)
        {

            AppLog.debug(TAG, "PostExecute Request Task result : " + result);
            displayCode = 1007;

            super.onPostExecute(result);
            // Outside TRUSTEDAP mode a failed stage one ends connectivity here. On success,
            // connectivity stays up so that stage two runs over the same network, and it is ended
            // in the response task.
            if(result != HttpURLConnection.HTTP_OK && !IxvoliaAppUtils.getCurrentActivationMode().equals("TRUSTEDAP")) {
                if(cdConnectivityActive)
                    endCdConnectivity();
            }

            // TRUSTEDAP mapping: 200 becomes 200, 511 becomes 1012, 404 or 408 becomes 1202, and
            // anything else becomes 1203. For example, a timeout (408) is shown as 1202.
            if(IxvoliaAppUtils.getCurrentActivationMode().equals("TRUSTEDAP")) {
                if(result == HttpURLConnection.HTTP_OK)
                    displayCode = 200;
                else if (result == 511)
                    displayCode = 1012;
                else if(result == HttpURLConnection.HTTP_NOT_FOUND ||
                        result == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
                    displayCode = 1202;
                else
                    displayCode = 1203;
                if(AppLibRegistry.volteCoexistence) {
                    // This test uses the raw result, not displayCode. So in TRUSTEDAP mode a
                    // result of 0 or 1105 also starts stage two.
                    if (!(result == HttpURLConnection.HTTP_OK || result == 0 || result == 1105)) {
                        ConfigPullManager.getInstance().handleConfigPullResult(displayCode);
                    } else {
                        AppLog.info(TAG, "handleMessage Cellular : 200 OK");
                        // The flag is cleared and committed before stage two starts, whatever
                        // stage two later returns.
                        Engine.initPlugins().getConfig().putBoolean("AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS", false);
                        Engine.initPlugins().getConfig().commit();
                        responseTask = createResponseTask();
                        if (responseTask == null) {
                            AppLog.debug(TAG, "No Response Task");
                            ConfigPullManager.getInstance().handleConfigPullResult(1006);
                        } else {
                            responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            AppLog.debug(TAG, "YES Response Task");
                        }
                    }
                } else {
                    ((ActivationStartActivity) context).activationEventHandler.sendMessage(((ActivationStartActivity)context).activationEventHandler
                            .obtainMessage(displayCode));
                }
            } else {
                // Non-TRUSTEDAP mapping: 200, 0 and 1105 count as success (200). Among failures,
                // 400 becomes 1011, 511 becomes 1012 and 408 becomes 1101, and any other failure
                // keeps 1007. For example, a 503 response is shown as 1007.
                if (!(result == HttpURLConnection.HTTP_OK || result == 0 || result == 1105)) {
                    if(result == HttpURLConnection.HTTP_BAD_REQUEST ) {
                        displayCode = 1011;
                    } else if(result == 511) {
                        displayCode = 1012;
                    }else if(result == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                        displayCode = 1101;
                    }
                } else {
                    displayCode = HttpURLConnection.HTTP_OK;
                }
                if(AppLibRegistry.volteCoexistence) {
                    if (displayCode == HttpURLConnection.HTTP_OK) {
                        AppLog.info(TAG, "handleMessage Cellular : 200 OK");
                        Engine.initPlugins().getConfig().putBoolean("AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS", false);
                        Engine.initPlugins().getConfig().commit();
                        responseTask = createResponseTask();
                        if (responseTask == null) {
                            AppLog.debug(TAG, "No Response Task");
                            ConfigPullManager.getInstance().handleConfigPullResult(1006);
                        } else {
                            responseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            AppLog.debug(TAG, "YES Response Task");
                        }
                    } else {
                        ConfigPullManager.getInstance().handleConfigPullResult(displayCode);
                    }
                } else {
                    ((ActivationStartActivity) context).cellularRequestHandler.sendMessage(((ActivationStartActivity)context).cellularRequestHandler
                            .obtainMessage(displayCode));
                }
            }
        }

    }

    /**
     * Stage two: sends the configuration request with the stage-one cookie and device details,
     * then parses, validates and stores the returned configuration. Every outcome becomes one
     * result code.
     */
    public class CellularActivationResponseTask extends AsyncTask<Void, Void, Integer>{
        Integer resultCode;

        @Override public void onPreExecute() {
            AppLog.debug(TAG, "Enter CellularActivationResponseTask PreExecute");
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Void... params) {
            AppLog.debug(TAG, "Enter CellularActivationResponseTask doInBackground");
            AppContext.getInstance();
            // The API level, as a string, is what gets sent as the device type.
            String deviceType = String.valueOf(AppContext.getApiLevel());
            AppContext.getInstance();
            String deviceModel = AppContext.getDeviceModel();
            AppContext.getInstance();
            String deviceManufacturer = AppContext.getDeviceManufacturer();
            String stage2url = IxvoliaAppUtils.getServiceActivationUrlStage1();
            String otc = PrefsConfig.Activation.getOperatorId();
            AppLog.debug(TAG, "OTC: "+otc +" HTTP Cellular Stage 2 URL is : "+stage2url);
            AppLog.debug(TAG, "Stage -2 Cookie is : " + cookie);
            HttpResponse response2 = HttpUtil.httpCellularConfigurationRequest(
                    context, stage2url, cookie, otc,
                    autoRetry, deviceModel, deviceType, deviceManufacturer);
            if (response2 != null) {
                resultCode = response2.getStatusLine().getStatusCode();
            } else {
                // With no response, the recorded exception is classified. Key or certificate
                // exceptions become 403, connect timeouts become 408, and other IOExceptions are
                // sorted by message substring. The exception is then cleared so that a later
                // request cannot see it.
                if (HttpUtil.lastException != null) {
                    if (HttpUtil.lastException instanceof KeyManagementException
                            || HttpUtil.lastException instanceof UnrecoverableKeyException
                            || HttpUtil.lastException instanceof KeyStoreException
                            || HttpUtil.lastException instanceof NoSuchAlgorithmException
                            || HttpUtil.lastException instanceof CertificateException) {
                        resultCode = HttpURLConnection.HTTP_FORBIDDEN;
                    } else if (HttpUtil.lastException instanceof ConnectTimeoutException) {
                        resultCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                    } else if (HttpUtil.lastException instanceof IOException){
                        // Message matching: a keystore integrity message becomes 403, a
                        // host-resolution message becomes 404, and any other IOException becomes
                        // 408.
                        if (HttpUtil.lastException.getMessage().contains("KeyStore integrity check failed")) {
                            resultCode = HttpURLConnection.HTTP_FORBIDDEN;
                        } else if (HttpUtil.lastException.getMessage().contains("zzz to resolve host")) {
                            AppLog.error(TAG, "Unable to resolve host ");
                            resultCode = HttpURLConnection.HTTP_NOT_FOUND;
                        } else {
                            resultCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                        }
                    } else {
                        resultCode = HttpURLConnection.HTTP_NOT_FOUND;
                    }
                    HttpUtil.lastException = null;
                } else {
                    // A null response with no recorded exception becomes the generic 1006.
                    resultCode = 1006;
                }
            }
            AppLog.debug(TAG, "HTTP Response2 is : " + response2 +
                    "statusCode is : " + resultCode);
            switch (resultCode) {
                case HttpURLConnection.HTTP_OK:
                    AppLog.debug(TAG, "200 OK received for configuration pull");
                    // Both flags are cleared and committed before parsing, so they stay false even
                    // if parsing or validation fails below.
                    Engine.initPlugins().getConfig().putBoolean("AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS", false);
                    Engine.initPlugins().getConfig().putBoolean("REGISTRATION_STATUS", false);
                    Engine.initPlugins().getConfig().commit();

                    resultCode = HttpURLConnection.HTTP_OK;
                    try {
                        configDetails = parseResponse(response2);
                        // A null parse result, like any parse or stream exception, becomes 1006.
                        if (configDetails == null) {
                            AppLog.warn(TAG, "Invalid response");
                            resultCode = 1006;
                        }
                    } catch (IllegalStateException e) {
                        AppLog.error(TAG, "ServiceActivationResponseTask IllegalStateException " + e);
                        resultCode = 1006;
                    } catch (ParserConfigurationException e) {
                        AppLog.error(TAG, "ServiceActivationResponseTask ParserConfigurationException " + e);
                        resultCode = 1006;
                    } catch (SAXException e) {
                        AppLog.error(TAG, "ServiceActivationResponseTask SAXException " + e);
                        resultCode = 1006;
                    } catch (IOException e) {
                        AppLog.error(TAG, "ServiceActivationResponseTask IOException " + e);
                        resultCode = 1006;
                    }
                    if(resultCode == HttpURLConnection.HTTP_OK) {
                        AppLog.debug(TAG, "Certificates URL : "+configDetails.segwCertificate+"---"+configDetails.sbcCertificate);
                        // Each certificate is downloaded only when its URL is present, and the
                        // returned path is stored on configDetails.
                        if (configDetails.segwCertificate != null) {
                            configDetails.segwCertPath = ServiceActivationUtil
                                    .downloadFile(AppContext.context, configDetails.segwCertificate, NgnConfigKeys.defaultSegwCertFileName);
                        }
                        AppLog.debug(TAG, "configDetails.mSBCCert_Path is : " + configDetails.segwCertPath);
                        if (configDetails.sbcCertificate != null) {
                            configDetails.sbcCertPath = ServiceActivationUtil
                                    .downloadFile(AppContext.context, configDetails.sbcCertificate, NgnConfigKeys.defaultSbcCertFileName);
                        }

                        // The IMSI comes either from the IMPI in the response or from the
                        // telephony wrapper, depending on the app callbacks. A null IMSI fails
                        // validation below.
                        if(AppCallbacks.callbacks.usesImpiIdentity()) {
                            imsi = TelephonyUtils.getImsiFromImpi(configDetails.impi);
                        } else {
                            TelephonyWrapper t = TelephonyWrapper.getInstance(AppContext.getContext());
                            imsi = t.getSubscriberId2(0);
                        }
                        AppLog.debug(TAG, "CellularActivationResponseTask : imsi : " + imsi);
                        configDetails.activationImsi = imsi;
                        configDetails.deviceId = deviceId;
                        configDetails.activationDate = System.currentTimeMillis();
                        activationErrorCode = configDetails.validateActivationParams(configDetails, true);
                        AppLog.debug(TAG, "activation_errcode : " + activationErrorCode);
                        // A validation error or a missing IMSI gives 1010, and nothing is saved.
                        if (activationErrorCode != 0 || imsi == null) {
                            resultCode = 1010;
                            AppLog.debug(TAG, "Invalid parameters from activation");
                        } else {
                            AppLog.debug(TAG, "Valid parameters from activation");
                            // If configuration version is still default, then its a fresh activation
                            String server_version = configDetails.activationVersion;
                            AppLog.debug(TAG, "server_version : " + server_version);
                            String activation_version = Engine.initPlugins().getConfig().getString("configAcs_ACTIVATION_VERSION",
                                    NgnConfigKeys.activationVersion);
                            // If the stored activation version still equals the default, this is a
                            // first activation and every parameter is stored. Otherwise it is a
                            // configuration pull, and the version-based save is used.
                            if (activation_version.equals(NgnConfigKeys.activationVersion)) {
                                AppLog.debug(TAG, "Fresh activation. Storing all the parameters");
                                configDetails.saveConfigurationInEngMenu(Engine.initPlugins().getConfig(),configDetails, ConfigurationDetails.ActivationMode.INITIAL_ACTIVATION);
                            } else {
                                AppLog.debug(TAG, "Configuration pull. Storing values based on version received form sevrer");
                                configDetails.saveReceivedParamsForConfigPull(Engine.initPlugins().getConfig(), configDetails);
                            }

                            resultCode = 1001;
                        }
                    }
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    resultCode = 1004;
                    break;
                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    resultCode = 1005;
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    resultCode = 1008;
                    // This checks the real status, because 403 is also produced locally from key
                    // and certificate exceptions, where there is no response body. A real 403
                    // whose body isBlacklistedJson accepts becomes 1009; otherwise it stays 1008.
                    if (response2 != null && response2.getStatusLine().getStatusCode() == 403) {
                        HttpEntity entity = response2.getEntity();
                        if (entity != null) {
                            String responseBody;
                            try {
                                responseBody = EntityUtils.toString(entity);
                                if (ServiceActivationUtil.isBlacklistedJson(responseBody))
                                    resultCode = 1009;
                            } catch (IOException e) {
                                AppLog.logException(TAG, "IOException ", e);
                            }
                        }
                    }
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    resultCode = 1007;
                    break;
                case 511:
                    resultCode = 1012;
                    break;
                // Any status with no case of its own, including codes produced by the mapping
                // above, becomes 1006.
                default:
                    resultCode = 1006;
            }
            HttpUtil.shutdownConnection();
            return resultCode;
        }

        @Override
        public void onPostExecute(Integer result)
        {
            AppLog.debug(TAG, "Enter CellularActivationResponseTask onPostExecute: result : " +result);

            // Stage two is the last use of connectivity, so it is torn down here, which also
            // releases the wake lock.
            if(cdConnectivityActive) {
                endCdConnectivity();
            }
            // The result code is delivered to responseHandler when the context is
            // ActivationStartActivity; otherwise it goes to ConfigPullManager.
            if(context instanceof ActivationStartActivity) {
                ((ActivationStartActivity)context).responseHandler.sendMessage(((ActivationStartActivity)context).responseHandler.obtainMessage(result));
            } else {
                ConfigPullManager.getInstance().handleConfigPullResult(result);
            }

            super.onPostExecute(result);
        }

    }

    /**
     * The entity stream is obtained before headers are logged and is handed straight to XmlParser.
     * Header values are masked in the log.
     */
    private ConfigurationDetails parseResponse(HttpResponse response)
            throws IllegalStateException, IOException,
            ParserConfigurationException, SAXException {
        InputStream content = response.getEntity().getContent();

        for (Header header : response.getAllHeaders())
        {
            AppLog.debug(TAG, "header name : "+header.getName());
            AppLog.debug(TAG, "header value : <hidden>");
        }
        return XmlParser.parseConfigurationXml(content);
    }

    /**
     * Acts only when availability differs from the last report. For example, true, true, false
     * calls handleActivation2 on the first and third reports only. The previous state is updated
     * after the check.
     */
    @Override
    public void onServiceAvailabilityChanged(boolean isCellularServiceAvailable)
    {
        AppLog.debug(TAG, "onCellularStateChanged : isCellularServiceAvailable: "
                + isCellularServiceAvailable);
        cellularState = isCellularServiceAvailable ? CellularState.AVAILABLE
                : CellularState.UNAVAILABLE;
        AppLog.debug(TAG, "mCellularServiceAvailableState: " + cellularState
                + " mPrevCellularServiceAvailableState: " + prevCellularState);
        if (prevCellularState != cellularState)
        {
            AppLog.debug(TAG, "Call handleActivation as cellular service state has changed!");
            handleActivation2();
        }
        prevCellularState = cellularState;
    }

    /**
     * Returns early while either state is NOT_INITIALIZED. Otherwise it logs unavailability and
     * resets httpState to NOT_INITIALIZED, so later calls return early until httpState is set
     * again.
     */
    private void handleActivation2()
    {
        AppLog.debug(TAG, "Enter handleActivation(). http state : " + httpState);
        AppLog.debug(TAG, "Enter handleActivation(). cellular state : " + cellularState);
        if (httpState.equals(HttpState.NOT_INITIALIZED)
                || cellularState.equals(CellularState.NOT_INITIALIZED))
        {
            AppLog.debug(TAG,
                    "http ok response has not been received!!  http response: " + httpState
                            + ".  cellular serv: " + cellularState);
            return;
        }

        if (cellularState.equals(CellularState.UNAVAILABLE))
        {
            AppLog.debug(TAG, "Enter cellular service not available condition ");
        }
        httpState = HttpState.NOT_INITIALIZED;
    }

    private enum CellularState {
        NOT_INITIALIZED, AVAILABLE, UNAVAILABLE;
    }

    private enum HttpState {
        NOT_INITIALIZED, INITIALIZED
    }

}
