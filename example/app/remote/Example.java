/*
 * Runs the library end to end under Robolectric. It makes the bind intent for the remote package
 * resolve to a local RemoteAppService object, starts an SdkClient, and sends two "get" requests
 * whose listeners print either the reply or the error. It then drains the main looper so that
 * binding, sending and the replies all take place, and afterwards drains the logger's own looper
 * so the log files can be printed. Both drains have to come after the requests, because nothing is
 * delivered until a looper runs.
 */
package app.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import app.remote.log.Logger;
import app.remote.message.WsPackage;
import app.remote.queue.ResponseListener;

import com.alvedex.chinacsdk.bean.ResponseCode;
import com.alvedex.remote.RemoteAppService;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the library as an app does, against the stand-in of the remote app in stubs/.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The host's part: the bind intent reaches the stand-in.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(SdkClient.REMOTE_PACKAGE, "RemoteAppService"), new RemoteAppService());

        SdkClient client = new SdkClient();
        client.initSDK(application);
        for (String service : new String[] {"user", "order"}) {
            WsPackage pkg = new WsPackage();
            pkg.service = service;
            pkg.cmd = "get";
            pkg.data = new JSONObject().put("name", service + " data");
            // Setting the listener after sendRequest has returned is enough here, because the
            // client has not connected yet and no reply can reach the listener until the main
            // looper is idled below.
            client.sendRequest(pkg).callback = new ResponseListener<WsPackage>() {
                @Override
                public void onSuccess(WsPackage response) {
                    System.out.println("reply " + response.key + " code " + response.code + " data " + response.data);
                }

                @Override
                public void onError(ResponseCode errorCode) {
                    System.out.println("error " + errorCode.code + " " + errorCode.message);
                }
            };
        }
        shadowOf(Looper.getMainLooper()).idle();

        Logger logger = Logger.getInstance();
        // Log lines are written on the file handler's own looper, so that looper is idled first;
        // otherwise the files could be empty or not yet created.
        shadowOf(logger.fileHandler.getLooper()).idle();
        File dir = new File(logger.config.dirPath);
        for (File file : dir.listFiles()) {
            System.out.println("== " + file);
            for (String line : Files.readAllLines(file.toPath())) {
                System.out.println(line);
            }
        }
    }
}
