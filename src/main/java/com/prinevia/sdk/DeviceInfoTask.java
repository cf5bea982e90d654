/*
 * Collects device, network and display attributes into a DeviceInfo and posts its string form to
 * the URL that record supplies, as the background work of an AsyncRequestTask. runInBackground
 * hands its parameters to sendDeviceInfo, which rebuilds the record on every run and treats an
 * empty reply as a server error.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.prinevia.paysdk.utils.Utils;

import java.io.IOException;

import org.json.JSONException;

public class DeviceInfoTask extends AsyncRequestTask {

    /**
     * Holds the last record built by sendDeviceInfo. It is null until the first run and replaced
     * on each later run.
     */
    protected DeviceInfo deviceInfo;

    public DeviceInfoTask(Context context) {
        super(context);
    }

    /**
     * The parameters are not read and the result is null. Success means returning without an
     * exception. A null or empty reply from HttpHelper raises SERVER_ERROR.
     */
    protected Void sendDeviceInfo(Object... paramsArray) throws IOException, JSONException, PaymentException {
        deviceInfo = buildDeviceInfo();
        String response = HttpHelper.getInstance().post(context, deviceInfo.getBaseUrl(), deviceInfo.toString());
        if (TextUtils.isEmpty(response)) {
            throw new PaymentException(PaymentException.ErrorType.SERVER_ERROR);
        }
        return null;
    }

    @Override
    protected Object runInBackground(Object[] params) throws IOException,
            JSONException, PaymentException {
        return sendDeviceInfo(params);
    }

    private DeviceInfo buildDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.appId = Utils.getAppId(context);
        deviceInfo.deviceId = Utils.getDeviceId(context);
        deviceInfo.macAddress = Utils.getMacAddress(context);

        deviceInfo.imei = Utils.getIMEI(context);
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        deviceInfo.countryIso = Utils.getCountryIso(context, "");
        // networkType stores connectivity as a digit string: 0 when not connected, 1 when
        // connected over a link other than Wi-Fi, and 2 on Wi-Fi.
        if (Connectivity.isConnected(context)) {
            if (Connectivity.isWifi(context)) {
                deviceInfo.networkType = "2";
            } else {
                deviceInfo.networkType = "1";
            }
        } else {
            deviceInfo.networkType = "0";
        }

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Height comes first, so a 1080 by 1920 portrait display gives 1920*1080.
        deviceInfo.screenSize = displayMetrics.heightPixels + "*"
                + displayMetrics.widthPixels;
        deviceInfo.density = String.valueOf(displayMetrics.density);
        deviceInfo.deviceModel = Build.BRAND + " " + Build.MODEL;
        deviceInfo.timeZone = Utils.getTimeZone();
        deviceInfo.timestamp = System.currentTimeMillis();

        deviceInfo.mccmnc = Utils.getMCCMNC(context);

        return deviceInfo;
    }


}
