/*
 * Sends the app's requests to the backend over Apache HttpClient and turns the replies into
 * results. Login and update calls parse the shops_to_visit array into ShopModel lists wrapped in a
 * LoginEvent, and location posts yield a CurrentLocationEvent. Status and departure calls yield a
 * boolean, and review and problem reports yield a string. Each method builds a fresh client, reads
 * the whole body as UTF-8 text, parses it with org.json, and maps the success flag, HTTP status,
 * server message or exception onto its result. Calls block until the reply is read, so they belong
 * off the main thread.
 */
package com.fenmetor.retailmonitor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fenmetor.retailmonitor.database.model.ShopModel;
import com.fenmetor.retailmonitor.events.CurrentLocationEvent;
import com.fenmetor.retailmonitor.events.LoginEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequestSender {

    private static final Logger LOG = Logger.getLogger(HttpRequestSender.class.getSimpleName());

    /**
     * Endpoints, all built on ROOT. The visits path serves three calls: the location POST, the
     * status-change GET and the update GET.
     */
    private interface Urls {
        String ROOT = "http://backend.example/api";
        String LOGIN = ROOT.concat("/login");
        String SEND_CURRENT_LOCATION = ROOT.concat("/visits");
        String ACCEPTANCE_PROBLEM = ROOT.concat("/acceptance-problem");
        String REVIEW_ACCEPTANCE = ROOT.concat("/acceptance-goods");
        String SEND_TIME_AFTER_SHOP_LIVING = ROOT.concat("/actual-time-departure");
    }

    /**
     * Request keys the server expects, shared by the JSON, form and query-string bodies.
     */
    private interface InputParams {
        String LOGIN = "login";
        String PASSWORD = "password";
        String TOKEN = "token";
        String LATITUDE = "shirota";
        String LONGITUDE = "dolgata";
        String TIME = "time";
        String MESSAGE = "message";
        String POINT_ID = "point_id";
        String ID = "id";
        String STAR = "star";
        String CAUSE = "cause";
    }

    /**
     * Response keys. The point id arrives under "id", though requests send it as "point_id".
     */
    private interface OutputParams {
        String SUCCESS = "success";
        String MESSAGE = "message";
        String POINT_ID = "id";
        String LATITUDE = "shirota";
        String LONGITUDE = "dolgata";
        String INROUTE_NUM = "inroute_num";
        String VENDOR = "vendor";
        String DROP_OFF_DATE = "dropoff_date";
        String ADDRESS = "address";
        String STATUS = "status";
        String VEHICLE_NUMBER = "vehicle_number";
        String DRIVER = "driver";
        String ACTUAL_TIME = "actual_time";
        String ACTUAL_TIME_DEPARTURE = "actual_time_departure";
        String SHOPS_TO_VISIT = "shops_to_visit";
        String TOKEN = "token";
        String SERVER_TIME = "server_time";
    }

    private HttpRequestSender() {
    }

    /**
     * Logs in and returns the route. Ok carries the token and shops when success is "true", and
     * BadCredentials comes back for any other success value or an "Invalid parameters" message.
     * ServerDown covers a non-200 status, and NoNetwork covers no connection or any other failure.
     */
    public static LoginEvent sendLoginRequest(Context context, String login, String psw) {
        LOG.info("#sendLoginRequest; login is " + login);
        // Checked up front, so an offline device gets NoNetwork before any client is built.
        if (!isConnected(context)) {
            return LoginEvent.NoNetwork();
        }

        String result = "";
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(Urls.LOGIN);
        // JSON body, unlike the form-encoded bodies of the other POSTs.
        httpPost.setHeader("Content-type", "application/json");
        httpPost.setHeader("Accept", "application/json");

        JSONObject jsonObj = null;

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put(InputParams.LOGIN, login);
            // Sends the value SecureUtils.SHA1 returns for psw, not psw itself.
            jsonParams.put(InputParams.PASSWORD, SecureUtils.SHA1(psw));
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                InputStream is = response.getEntity().getContent();
                // Read response to string
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
                ArrayList<ShopModel> shopsToVisitList = new ArrayList<>();

                result = sb.toString();
                LOG.debug("Result received");

                // A body that is not JSON throws here and leaves jsonObj null, so the catch block
                // returns NoNetwork.
                jsonObj = new JSONObject(result);
                // getString also coerces a JSON boolean, so true arrives as "true" for the exact
                // comparison below.
                String success = jsonObj.getString(OutputParams.SUCCESS);
                String token = jsonObj.getString(OutputParams.TOKEN);
                jsonObj.getString(OutputParams.SERVER_TIME);

                // Every listed key is required: getString, getInt and getDouble throw on a missing
                // one, which discards the whole list and ends in the catch block. The list is
                // built before success is checked, so a failed-login reply without shops_to_visit
                // also ends there.
                JSONArray jsonArray = jsonObj.getJSONArray(OutputParams.SHOPS_TO_VISIT);
                for (int i = 0; i < jsonArray.length();i++) {
                    JSONObject shopJsonObj =  jsonArray.getJSONObject(i);
                    ShopModel shopToVisit = new ShopModel();
                    shopToVisit.setPointId(shopJsonObj.getInt(OutputParams.POINT_ID));
                    shopToVisit.setLatitude(shopJsonObj.getDouble(OutputParams.LATITUDE));
                    shopToVisit.setLongitude(shopJsonObj.getDouble(OutputParams.LONGITUDE));
                    shopToVisit.setInrouteNum(shopJsonObj.getInt(OutputParams.INROUTE_NUM));
                    shopToVisit.setVendor(shopJsonObj.getString(OutputParams.VENDOR));
                    shopToVisit.setDropoffDate(shopJsonObj.getString(OutputParams.DROP_OFF_DATE));
                    shopToVisit.setAddress(shopJsonObj.getString(OutputParams.ADDRESS));
                    shopToVisit.setStatus(shopJsonObj.getInt(OutputParams.STATUS));
                    shopToVisit.setVehicleNumber(shopJsonObj.getString(OutputParams.VEHICLE_NUMBER));
                    shopToVisit.setDriver(shopJsonObj.getString(OutputParams.DRIVER));
                    shopToVisit.setActualTime(shopJsonObj.getString(OutputParams.ACTUAL_TIME));
                    // status 1 means the shop is already reviewed
                    shopToVisit.setReviewed(shopToVisit.getStatus() == 1 ? 1 : 0);
                    shopToVisit.setActualTimeDeparture(shopJsonObj.getString(OutputParams.ACTUAL_TIME_DEPARTURE));
                    LOG.debug("ActualTimeDeparture is " + shopJsonObj.getString(OutputParams.ACTUAL_TIME_DEPARTURE));
                    shopsToVisitList.add(shopToVisit);
                }

                LOG.debug("Shops list size is " + shopsToVisitList.size());

                // Case-sensitive, unlike getUpdateFromServer: a success value of "TRUE" counts as
                // bad credentials.
                if("true".equals(success)){
                    return LoginEvent.Ok(token, shopsToVisitList);
                }else {
                    return LoginEvent.BadCredentials();
                }

            }
            // Reached only on a non-200 status, since every 200 path returns or throws above.
            return LoginEvent.ServerDown();
        } catch (Exception e) {
            e.printStackTrace();
            // jsonObj is set only once the body has parsed, so a server message can be read only
            // from a parsed reply. A missing message key throws again and falls through to
            // NoNetwork.
            try {
                String message = jsonObj != null ? jsonObj.getString(OutputParams.MESSAGE) : "";
                if(message.equalsIgnoreCase("Invalid parameters"))
                    return LoginEvent.BadCredentials();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return LoginEvent.NoNetwork();
        }
    }

    /**
     * Posts the token, coordinates and phone time as a form. A true success gives Ok, an
     * "Authentication error." message gives BadToken, a non-200 status gives ServerDown, and
     * anything else gives NoNetwork. There is no connectivity check, so an offline device fails in
     * execute and gets NoNetwork from the catch.
     */
    public static CurrentLocationEvent sendCurrentLocation(Context context, String token, Double lati,
                                                           Double longi) {
        String time = DateTimeUtils.getCurrentTimeToSend(context);
        LOG.debug(String.format("#sendCurrentLocation; lati = %.2f; longi = %.2f; time = %s"
                , lati, longi, time));

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(Urls.SEND_CURRENT_LOCATION);

        JSONObject jsonObj = null;

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(4);
            nameValuePairs.add(new BasicNameValuePair(InputParams.TOKEN, token));
            // A null coordinate fails to unbox here, inside the try, so it also ends as NoNetwork.
            nameValuePairs.add(new BasicNameValuePair(InputParams.LATITUDE, Double.toString(lati)));
            nameValuePairs.add(new BasicNameValuePair(InputParams.LONGITUDE, Double.toString(longi)));
            nameValuePairs.add(new BasicNameValuePair(InputParams.TIME, time));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse httpResponse = httpClient.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                return CurrentLocationEvent.ServerDown();
            }
            InputStream inputStream = httpResponse.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            inputStream.close();

            LOG.debug("#sendCurrentLocation; Answer: " + sb.toString());

            jsonObj = new JSONObject(sb.toString());
            // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case.
            // Anything else throws into the catch block.
            String success = String.valueOf(jsonObj.getBoolean(OutputParams.SUCCESS));

            if ("true".equalsIgnoreCase(success)) {
                return CurrentLocationEvent.Ok();
            } else {
                String message = jsonObj.getString(OutputParams.MESSAGE);
                // The match ignores only case. Any other server refusal is reported as NoNetwork.
                if (message.equalsIgnoreCase("Authentication error.")) {
                    return CurrentLocationEvent.BadToken();
                } else {
                    return CurrentLocationEvent.NoNetwork();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Handles failures after parsing, such as a false reply with no message key: that
                // getString throws again here, and the result is NoNetwork.
                String message = jsonObj != null ? jsonObj.getString(OutputParams.MESSAGE) : "";
                if (message.equalsIgnoreCase("Authentication error.")) {
                    return CurrentLocationEvent.BadToken();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return CurrentLocationEvent.NoNetwork();
        }
    }

    /**
     * Marks a point with a GET to the visits endpoint, with point_id, token and phone time in the
     * query. Returns the reply's success flag, or false on any exception. The HTTP status is not
     * read, so a reply body that is not JSON fails parsing and yields false.
     */
    public static boolean changePointStatusRequest(Context context, int pointId, String token) {
        String timeToSend = DateTimeUtils.getCurrentTimeToSend(context);
        // Encodes the space and colons so the timestamp stays one query value: "20:22:46" becomes
        // "20%3A22%3A46" and the space becomes "%20". The token is appended as given, without
        // encoding.
        timeToSend = Uri.encode(timeToSend);
        StringBuilder fullPath = new StringBuilder();
        fullPath.append(Urls.SEND_CURRENT_LOCATION);
        fullPath.append("?");
        fullPath.append(InputParams.POINT_ID);
        fullPath.append("=");
        fullPath.append(pointId);
        fullPath.append("&");
        fullPath.append(InputParams.TOKEN);
        fullPath.append("=");
        fullPath.append(token);
        fullPath.append("&");
        fullPath.append(InputParams.TIME);
        fullPath.append("=");
        fullPath.append(timeToSend);

        LOG.debug("#changePointStatusRequest: pointId = " + pointId + "; time = " + timeToSend);

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(fullPath.toString()));
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            inputStream.close();
            String answer = sb.toString();
            LOG.debug("#changePointStatusRequest; Answer: " + answer);

            return new JSONObject(answer).getBoolean(OutputParams.SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same request shape and result rules as changePointStatusRequest, sent to the
     * actual-time-departure endpoint instead.
     */
    public static boolean sendTimeAfterShopLiving(Context context, int pointId, String token) {
        String timeToSend =
                DateTimeUtils.getCurrentTimeToSend(context);
        timeToSend = Uri.encode(timeToSend);
        StringBuilder fullPath = new StringBuilder();
        fullPath.append(Urls.SEND_TIME_AFTER_SHOP_LIVING);
        fullPath.append("?");
        fullPath.append(InputParams.POINT_ID);
        fullPath.append("=");
        fullPath.append(pointId);
        fullPath.append("&");
        fullPath.append(InputParams.TOKEN);
        fullPath.append("=");
        fullPath.append(token);
        fullPath.append("&");
        fullPath.append(InputParams.TIME);
        fullPath.append("=");
        fullPath.append(timeToSend);

        LOG.debug("#sendTimeAfterShopLiving: pointId = " + pointId + "; time = " + timeToSend);

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(fullPath.toString()));
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            inputStream.close();
            String answer = sb.toString();

            LOG.debug("#sendTimeAfterShopLiving; Answer: " + answer);


            return new JSONObject(answer).getBoolean(OutputParams.SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Re-fetches the route with only the token in the query and parses shops_to_visit exactly as
     * sendLoginRequest does. It returns the same LoginEvent kinds except ServerDown, because it
     * checks neither connectivity nor status, so failures before parsing become NoNetwork.
     */
    public static LoginEvent getUpdateFromServer(String token) {
        StringBuilder fullPath = new StringBuilder();
        fullPath.append(Urls.SEND_CURRENT_LOCATION);
        fullPath.append("?");
        fullPath.append(InputParams.TOKEN);
        fullPath.append("=");
        fullPath.append(token);

        JSONObject jsonObj = null;

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(new HttpGet(fullPath.toString()));
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            inputStream.close();
            ArrayList<ShopModel> shopsToVisitList = new ArrayList<>();
            String result = sb.toString();
            LOG.debug("Update Result:\n" + result);
            jsonObj = new JSONObject(result);
            String success = jsonObj.getString(OutputParams.SUCCESS);

            JSONArray jsonArray = jsonObj.getJSONArray(OutputParams.SHOPS_TO_VISIT);
            for (int i = 0; i < jsonArray.length();i++) {
                JSONObject shopJsonObj =  jsonArray.getJSONObject(i);
                ShopModel shopToVisit = new ShopModel();
                shopToVisit.setPointId(shopJsonObj.getInt(OutputParams.POINT_ID));
                shopToVisit.setLatitude(shopJsonObj.getDouble(OutputParams.LATITUDE));
                shopToVisit.setLongitude(shopJsonObj.getDouble(OutputParams.LONGITUDE));
                shopToVisit.setInrouteNum(shopJsonObj.getInt(OutputParams.INROUTE_NUM));
                shopToVisit.setVendor(shopJsonObj.getString(OutputParams.VENDOR));
                shopToVisit.setDropoffDate(shopJsonObj.getString(OutputParams.DROP_OFF_DATE));
                shopToVisit.setAddress(shopJsonObj.getString(OutputParams.ADDRESS));
                shopToVisit.setStatus(shopJsonObj.getInt(OutputParams.STATUS));
                shopToVisit.setVehicleNumber(shopJsonObj.getString(OutputParams.VEHICLE_NUMBER));
                shopToVisit.setDriver(shopJsonObj.getString(OutputParams.DRIVER));
                shopToVisit.setActualTime(shopJsonObj.getString(OutputParams.ACTUAL_TIME));
                // status 1 means the shop is already reviewed
                shopToVisit.setReviewed(shopToVisit.getStatus() == 1 ? 1 : 0);
                shopToVisit.setActualTimeDeparture(shopJsonObj.getString(OutputParams.ACTUAL_TIME_DEPARTURE));
                LOG.debug("ActualTimeDeparture is " + shopJsonObj.getString(OutputParams.ACTUAL_TIME_DEPARTURE));
                shopsToVisitList.add(shopToVisit);
            }
            // Ignores case here, and hands back the caller's token, since this reply's token is
            // not read.
            if("true".equalsIgnoreCase(success)) {
                return LoginEvent.Ok(token, shopsToVisitList);
            }else {
                return LoginEvent.BadCredentials();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String message = jsonObj != null ? jsonObj.getString(OutputParams.MESSAGE) : "";
                if(message.equalsIgnoreCase("Invalid parameters"))
                    return LoginEvent.BadCredentials();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return LoginEvent.NoNetwork();
        }
    }


    /**
     * Posts a star rating with an optional message. Returns "true" or "false" from the reply's
     * success flag, or the exception's message when anything fails, and that message may itself be
     * null. The HTTP status is not read.
     */
    public static String reviewAcceptance(Context context, int pointId, @NonNull String token, int star,
                                          @Nullable String message) {
        String time = DateTimeUtils.getCurrentTimeToSend(context);
        LOG.debug("#reviewAcceptance; pointId = " + pointId + "; star = " + star
                + "; message = " + message);

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(Urls.REVIEW_ACCEPTANCE);
        // Declares UTF-8 to match the UTF-8 form entity below, so non-ASCII message text is sent
        // as UTF-8 rather than the form entity's ISO-8859-1 default.
        httpPost.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(5);
            nameValuePairs.add(new BasicNameValuePair(InputParams.TOKEN, token));
            nameValuePairs.add(new BasicNameValuePair(InputParams.POINT_ID, Integer.toString(pointId)));
            nameValuePairs.add(new BasicNameValuePair(InputParams.STAR, String.valueOf(star)));
            nameValuePairs.add(new BasicNameValuePair(InputParams.MESSAGE, message));
            nameValuePairs.add(new BasicNameValuePair(InputParams.TIME, time));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);
            InputStream is = response.getEntity().getContent();
            // Read response to string
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            is.close();
            String result = sb.toString();
            LOG.debug("Answer: " + result);
            return String.valueOf(new JSONObject(result).getBoolean(OutputParams.SUCCESS));
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }


    /**
     * Reports a problem cause for a point in the same form style as reviewAcceptance, but checks
     * the status first. A non-200 status returns a fixed error string, a 200 returns "true" or
     * "false", and an exception returns its message.
     */
    public static String acceptanceProblem(Context context, int pointId, @NonNull String token, @NonNull String cause) {
        String time = DateTimeUtils.getCurrentTimeToSend(context);
        LOG.debug("#reviewAcceptance; pointId = " + pointId + "; cause = " + cause);

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(Urls.ACCEPTANCE_PROBLEM);
        httpPost.getParams().setParameter("http.protocol.content-charset", "UTF-8");

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(4);
            nameValuePairs.add(new BasicNameValuePair(InputParams.POINT_ID, Integer.toString(pointId)));
            nameValuePairs.add(new BasicNameValuePair(InputParams.TOKEN, token));
            nameValuePairs.add(new BasicNameValuePair(InputParams.CAUSE, cause));
            nameValuePairs.add(new BasicNameValuePair(InputParams.TIME, time));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode == 200) {
                InputStream is = response.getEntity().getContent();
                // Read response to string
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
                String result = sb.toString();
                LOG.debug("Answer: " + result);
                return String.valueOf(new JSONObject(result).getBoolean(OutputParams.SUCCESS));
            }else {
                LOG.warning("Status code is fail = " + statusCode);
                return "Error. Status code is fail";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /**
     * With no active network, getActiveNetworkInfo returns null and the result is false. Otherwise
     * the result is whatever the active network reports for isConnected.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
}
