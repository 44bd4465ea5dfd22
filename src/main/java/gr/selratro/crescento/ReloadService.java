/*
 * Background intent service that, when the device is online, resets static counters in CMApiClient
 * and shows a download progress dialog if CMBaseActivity's current context is MainActivity. It
 * then starts the data download. Offline, it only shows a toast.
 */
package gr.selratro.crescento;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class ReloadService extends IntentService {


    Context con;
    CMApiClient client;

    public ReloadService() {
        super(ReloadService.class.getName());
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Uses MainActivity's static context rather than the service's own for the device check
        // and the download.
        con = MainActivity.con;
        CMDeviceInfo device = new CMDeviceInfo(con);
        if (device.hasInternetConnectivity()) {
            CMApiClient.status = -1;
            if (CMBaseActivity.con instanceof MainActivity) {
                CMBaseActivity.showDialog("download", Constants.Tables_ToDownload * 10);
            }
            client = new CMApiClient(con);

            CMApiClient.done = 0;
            try {
                CMApiClient2.downloaData(con);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            CMBaseActivity.showToast(getResources().getString(R.string.no_internet_connection));
        }

    }
    @Override
    public void onDestroy() {

        super.onDestroy();
    }

}
