/*
 * Fetches a module's key/value configuration from a remote HTTP service and sends a statistics
 * ping after every query. The static init picks the service URL from the environment and stores
 * the shared logger, and setRegion picks the statistics endpoint. Each instance from create holds
 * a module name, a context and profiles. queryConfigs POSTs those on a new thread, parses the JSON
 * reply, and routes the outcome through a ReportHandler that posts callbacks to the main looper
 * and sends the GET ping. init must run before create, because the constructor already logs
 * through the static logger.
 */
package com.yy.argo;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.IntDef;

import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Argo {

    /**
     * Source-retained IntDef, so the int values are checked only by lint, not at runtime.
     */
    @IntDef({Level.Debug, Level.Info, Level.Warn, Level.Error})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Level {
        int Debug = 0;
        int Info = 1;
        int Warn = 2;
        int Error = 3;
    }

    @IntDef({Region.China, Region.Overseas})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Region {
        int China = 0;
        int Overseas = 1;
    }

    @IntDef({Environment.Product, Environment.Test})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Environment {
        int Product = 0;
        int Test = 1;
    }

    /**
     * Values in the 100s mark errors raised on the client side; the 200s mark network, HTTP or
     * service errors.
     */
    @IntDef({ArgoCode.ArgoCodeSuccess, ArgoCode.ArgoCodeClientExceptions, ArgoCode.ArgoCodeInvalidParameters, ArgoCode.ArgoCodeParsingException, ArgoCode.ArgoCodeNoInternet, ArgoCode.ArgoCodeHTTPFailure, ArgoCode.ArgoCodeServiceFailure})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ArgoCode {
        int ArgoCodeSuccess = 0;
        int ArgoCodeClientExceptions = 100;
        int ArgoCodeInvalidParameters = 101;
        int ArgoCodeParsingException = 102;
        int ArgoCodeNoInternet = 200;
        int ArgoCodeHTTPFailure = 201;
        int ArgoCodeServiceFailure = 202;
    }

    @IntDef({QueryResult.Responded, QueryResult.Recovered, QueryResult.Exhausted})
    @Retention(RetentionPolicy.SOURCE)
    public @interface QueryResult {
        int Responded = 0;
        int Recovered = 1;
        int Exhausted = 2;
    }

    public interface Logger {
        void log(@Level int level, String message);
    }

    /**
     * Also resets the statistics host to the China endpoint, so setRegion must be called after
     * init to take effect. Production uses https with no explicit port, and the port value only
     * goes into the statistics. Test uses plain http with the port in the URL.
     */
    public static void init(@Environment int environment, Logger argoLogger) {
        // Throws junit's AssertionFailedError on a null logger, before any static state is
        // touched.
        Assert.assertNotNull(argoLogger);
        logger = argoLogger;

        argoReportHost = Constants.ARGO_REPORT_HOST_CHINA;
        if (environment == Environment.Product) {
            argoServiceHost = Constants.ARGO_SERVICE_HOST_PRODUCT;
            argoServicePort = Constants.ARGO_SERVICE_PORT_PRODUCT;
            argoServiceUrl = "https://" + argoServiceHost + "/configs/httpQuery";
        } else {
            argoServiceHost = Constants.ARGO_SERVICE_HOST_TEST;
            argoServicePort = Constants.ARGO_SERVICE_PORT_TEST;
            argoServiceUrl = "http://" + argoServiceHost + ":" + argoServicePort + "/configs/httpQuery";
        }

        logger.log(Level.Info, "Welcome using Argo" + Constants.ARGO_VERSION + "(Http)");
        logger.log(Level.Info, String.format(Locale.getDefault(), "%s env: %d", "Init", environment));
    }

    public static void setRegion(@Region int region) {
        if (region == Region.China) {
            argoReportHost = Constants.ARGO_REPORT_HOST_CHINA;
        } else {
            argoReportHost = Constants.ARGO_REPORT_HOST_OVERSEAS;
        }
    }

    /**
     * Requires init to have run already, since the constructor logs the client id through the
     * static logger.
     */
    public static Argo create(String module, Context context) {
        return new Argo(module, context);
    }

    public static void destroy(Argo argo) {
    }

    public void setChannelUID(int channelUID) {
        logger.log(Level.Warn, "setChannelUID");
    }

    /**
     * Replaces the profiles map rather than mutating it, and stores null values as empty strings.
     * For example, {a=null} becomes {a=""} in later request bodies.
     */
    public void setProfiles(Map<String, String> profiles) {
        logger.log(Level.Info, "setProfiles: " + profiles);

        HashMap<String, String> profilesTrimed = new HashMap<>();
        for (Map.Entry<String, String> pair : profiles.entrySet()) {
            String value = pair.getValue();
            if (value == null) {
                value = "";
            }
            profilesTrimed.put(pair.getKey(), value);
        }
        this.profiles = profilesTrimed;
    }

    public interface ConfigsHandler {
        void onConfigs(Map<String, String> configs);
        void onFailure(int argoCode, String reason);
        void onCompletion(@QueryResult int result);
    }

    /**
     * Fire-and-forget: returns at once, and the handler is later called on the main thread with
     * onConfigs or onFailure, always followed by onCompletion in the same posted runnable. The
     * logID ties the log lines to the statistics ping of this one query.
     */
    public void queryConfigs(final ConfigsHandler configsHandler) {
        final String logID = UUID.randomUUID().toString();

        final ReportHandler reportHandler = new ReportHandler() {
            @Override
            public void reportSuccess(Map<String, String> configs, int rtt, int httpCode) {
                logger.log(Level.Info, "queryConfigs logID:" + logID + ",rtt:" + rtt + ",size:" + configs.size());
                // Callbacks go to the main looper, while the statistics GET below keeps running on
                // the worker thread that called this method.
                mainDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        configsHandler.onConfigs(configs);
                        configsHandler.onCompletion(QueryResult.Responded);
                    }
                });
                Argo.reportStatistics("queryAll" , logID, ArgoCode.ArgoCodeSuccess, httpCode, rtt, getClientID(), Utils.getAppName(context), Utils.getVersionName(context), module);
            }

            @Override
            public void reportFailure(@ArgoCode int argoCode, int httpCode, String reason) {
                logger.log(Level.Warn, "queryConfigs error:" + reason);
                mainDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        configsHandler.onFailure(argoCode, reason);
                        // Failures also complete with Responded, so callers cannot tell success
                        // from failure through onCompletion alone.
                        configsHandler.onCompletion(QueryResult.Responded);
                    }
                });
                Argo.reportStatistics("queryAll" , logID, argoCode, httpCode, 0, getClientID(), Utils.getAppName(context), Utils.getVersionName(context), module);
            }
        };

        // Snapshot taken on the caller's thread, so a later setProfiles call cannot change a
        // request already in flight.
        final HashMap<String, String> profiles = new HashMap<>(this.profiles);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long beginTs = System.currentTimeMillis();

                    // Body shape is {"scope":"all","module":...,"profiles":{...}}. httpPost
                    // returns null for any failure other than a non-200 status.
                    String content = httpPost(argoServiceUrl, (new JSONObject(new HashMap<String, Object>() {{
                        put("scope", "all");
                        put("module", module);
                        put("profiles", profiles);
                    }})).toString());

                    long endTs = System.currentTimeMillis();
                    // Wall-clock round trip in milliseconds, including connection setup and
                    // reading the body.
                    int rtt = (int)(endTs - beginTs);

                    // A null body is reported as HTTPFailure with httpCode 200, because no status
                    // code is known at this point.
                    if (content == null) {
                        reportHandler.reportFailure(ArgoCode.ArgoCodeHTTPFailure, HttpURLConnection.HTTP_OK, "HTTPFailure");
                        return;
                    }

                    int argoCode = ArgoCode.ArgoCodeSuccess;
                    boolean noError = true;

                    JSONObject respJson = new JSONObject(content);
                    JSONArray jsonConfigs = new JSONArray();
                    HashMap<String, String> configs = new HashMap<>();
                    if (respJson.has("configs")) {
                        jsonConfigs = respJson.getJSONArray("configs");
                    } else {
                        argoCode = ArgoCode.ArgoCodeParsingException;
                        noError = false;
                    }
                    // The code check runs after the configs check, so ServiceFailure overrides
                    // ParsingException. For example, no configs with code "5" gives
                    // ServiceFailure, while no configs with code "0" gives ParsingException.
                    if (!respJson.has("code")) {
                        argoCode = ArgoCode.ArgoCodeParsingException;
                        noError = false;
                    } else {
                        // org.json's getString coerces a numeric 0 to "0", so both a number and a
                        // string are accepted.
                        String code = respJson.getString("code");
                        if (!code.equals("0")) {
                            argoCode = ArgoCode.ArgoCodeServiceFailure;
                            noError = false;
                        }
                    }

                    if (!noError) {
                        String errormsg = "ParsingException";
                        if (argoCode == ArgoCode.ArgoCodeServiceFailure) {
                            errormsg = "ServiceFailure";
                        }
                        reportHandler.reportFailure(argoCode, HttpURLConnection.HTTP_OK, errormsg);
                        return;
                    }

                    // each entry is an array: index 2 holds the key, index 3 the value
                    for (int kCount = 0; kCount < jsonConfigs.length(); kCount++) {
                        // A non-array entry or a short array throws JSONException and becomes a
                        // parsing failure. For duplicate keys, the later entry wins.
                        JSONArray configJson = jsonConfigs.getJSONArray(kCount);
                        configs.put(configJson.getString(2), configJson.getString(3));
                    }

                    reportHandler.reportSuccess(configs, rtt, HttpURLConnection.HTTP_OK);
                } catch (ArgoNetworkErrorException error) {
                    // Carries the real non-200 HTTP status from httpPost.
                    reportHandler.reportFailure(ArgoCode.ArgoCodeHTTPFailure, error.getCode(), error.getMessage());
                } catch (JSONException e) {
                    reportHandler.reportFailure(ArgoCode.ArgoCodeParsingException, HttpURLConnection.HTTP_OK, e.getMessage());
                }
            }
        }).start();
    }

    private static Logger logger = null;

    /**
     * Single outcome path for queryConfigs: both methods dispatch to the user's handler and then
     * send the statistics ping.
     */
    private interface ReportHandler {
        void reportSuccess(Map<String, String> configs, int rtt, int httpCode);
        void reportFailure(@ArgoCode int argoCode, int httpCode, String reason);
    }

    private Argo(String module, Context context) {
        this.module = module;
        this.context = context;

        logger.log(Level.Info, "client id: " + getClientID());
    }

    private Context context;

    private String module;

    private Map<String, String> profiles = new HashMap<>();

    /**
     * Created in the instance initializer, so every instance dispatches to the main looper
     * whatever thread called create.
     */
    private Handler mainDispatcher = new Handler(Looper.getMainLooper());

    /**
     * Set by init and shared by all instances; the service host and port are echoed into every
     * statistics ping.
     */
    private static String argoServiceHost;
    private static String argoServicePort;
    private static String argoServiceUrl;
    private static String argoReportHost;

    /**
     * Builds a GET URL on the report host. Only app, appVersion and moduleCode go through
     * Uri.encode; the other values are inserted as they are.
     */
    private static void reportStatistics(String name, String logID, int code, int httpCode, int rtt, String clientID, String app, String appVersion, String moduleCode) {
        try {
            // Seconds since the epoch, truncated to int.
            int time = (int) (System.currentTimeMillis() / 1000);
            String act = "webargohttpstatistics";
            String platform = "android";
            String version = Constants.ARGO_VERSION;
            String reqHost = argoServiceHost;
            String reqPort = argoServicePort;
            String pathString = argoReportHost + "?act=" + act + "&time=" + time + "&name=" + name + "&platform=" + platform + "&version=" + version + "&clientID=" + clientID + "&logID=" + logID + "&code=" + code + "&httpCode=" + httpCode + "&rtt=" + rtt + "&app=" + Uri.encode(app) + "&appVersion=" + Uri.encode(appVersion) + "&moduleCode=" + Uri.encode(moduleCode) + "&reqHost=" + reqHost + "&reqPort=" + reqPort;
            httpGet(pathString);
        } catch (NetworkErrorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connect timeout is 10 s and read timeout 12 s. The body of a successful response is never
     * read.
     */
    private static void httpGet(String pathString) throws NetworkErrorException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(pathString);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            conn.setReadTimeout(12000);
            conn.setConnectTimeout(10000);

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String responseString = Utils.getStringFromInputStream(conn.getErrorStream());
                logger.log(Level.Warn, "report failure" + responseString);
                throw new NetworkErrorException("Response Code: " + responseCode + " Failure: " + responseString);
            } else {
                logger.log(Level.Info, "report success");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns the response body on HTTP 200. A non-200 status throws ArgoNetworkErrorException
     * with that status, and any other exception is printed and gives null.
     */
    private static String httpPost(String pathString, String content) throws ArgoNetworkErrorException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(pathString);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setReadTimeout(6000);
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            OutputStream out = conn.getOutputStream();
            // getBytes uses the default charset, which is UTF-8 on Android and matches the
            // declared Content-Type.
            out.write(content.getBytes());
            out.flush();
            out.close();

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String responseString = Utils.getStringFromInputStream(conn.getErrorStream());
                throw new ArgoNetworkErrorException("Response Code: " + responseCode + " Failure: " + responseString, responseCode);
            }
            return Utils.getStringFromInputStream(conn.getInputStream());
        } catch (ArgoNetworkErrorException error) {
            // Rethrown here because the general catch below would otherwise swallow it.
            throw error;
        } catch (Exception e) {
            e.printStackTrace();
        }
         finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Creates a random UUID on first use, stores it under "clientid" in the private "argo"
     * preferences and returns the same value afterwards. apply writes to disk in the background.
     */
    private String getClientID() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("argo", Context.MODE_PRIVATE);
        String clientID = sharedPreferences.getString("clientid", null);
        if (clientID == null) {
            clientID = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("clientid", clientID).apply();
        }
        return clientID;
    }

}
