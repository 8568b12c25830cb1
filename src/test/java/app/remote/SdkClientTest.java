/*
 * Tests SdkClient under Robolectric against a RemoteAppService object that answers each request at
 * once. It covers binding and registration, reply matching by key, errors for codes other than
 * "0000", queuing before connect, timeout, DelayQueue order, seq wraparound, and the output and
 * logging of sendRes. Tests idle the main looper so that binding and reply callbacks run. Tests
 * started with a ContextWrapper get no binding, so they deliver replies by calling
 * remoteCallback.onMessage directly.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import app.remote.log.Logger;
import app.remote.message.WsPackage;
import app.remote.queue.DelayedRequest;
import app.remote.queue.ResponseListener;

import com.alvedex.chinacsdk.bean.ResponseCode;
import com.alvedex.remote.RemoteAppService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.DelayQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkClientTest {

    Application application;
    RemoteAppService remote = new RemoteAppService();
    SdkClient client = new SdkClient();
    List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Logger is kept in a static field; clearing it makes each test build a fresh logger
        // rather than reuse one left by an earlier test.
        Logger.instance = null;
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(SdkClient.REMOTE_PACKAGE, "RemoteAppService"), remote);
    }

    /** Sends a request whose listener records "ok key data" or "error code message". */
    DelayedRequest request(String service) throws Exception {
        WsPackage pkg = new WsPackage();
        pkg.service = service;
        pkg.cmd = "get";
        pkg.data = new JSONObject().put("name", service);
        DelayedRequest request = client.sendRequest(pkg);
        request.callback = new ResponseListener<WsPackage>() {
            @Override
            public void onSuccess(WsPackage response) {
                results.add("ok " + response.key + " " + response.data);
            }

            @Override
            public void onError(ResponseCode errorCode) {
                results.add("error " + errorCode.code + " " + errorCode.message);
            }
        };
        return request;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startBindsAndRegistersTheCallback() {
        client.initSDK(application);
        idle();
        // The client registers as "sdk:" followed by the application's package name, which the
        // remote records.
        assertEquals("sdk:" + application.getPackageName(), remote.id);
        assertSame(client.remoteCallback, remote.callback);
    }

    @Test
    public void startWithAContextThatIsNotTheApplicationBindsNothing() {
        client.initSDK(new ContextWrapper(application));
        idle();
        assertNull(client.remoteService);
        assertNull(remote.callback);
    }

    @Test
    public void eachRequestGetsItsOwnReply() throws Exception {
        client.initSDK(application);
        idle();
        request("user");
        request("order");
        idle();
        // Seq starts at 1 and rises with each request, giving keys user1 and order2; each reply
        // reaches its own listener through that key.
        assertEquals(List.of("ok user1 {\"name\":\"user\"}", "ok order2 {\"name\":\"order\"}"), results);
    }

    @Test
    public void aReplyWithAnotherCodeIsAnError() throws Exception {
        // A ContextWrapper leaves the client unbound, so the reply below is delivered by hand and
        // the remote never answers first.
        client.initSDK(new ContextWrapper(application));
        request("user");
        // The code "1111" is not a success; the expected result turns it into error -1 carrying
        // the package's message.
        client.remoteCallback.onMessage("{\"service\":\"user\",\"seq\":1,\"code\":\"1111\",\"message\":\"bad\"}");
        idle();
        assertEquals(List.of("error -1 bad"), results);
    }

    @Test
    public void aRequestSentBeforeTheConnectionGoesOutOnConnect() throws Exception {
        client.initSDK(application);
        request("user");
        // Before the looper runs there is no connection, so the request waits in the map; once
        // idled, it has been sent and answered and the map is empty.
        assertEquals(1, client.map.size());
        idle();
        assertTrue(client.map.isEmpty());
        assertEquals(List.of("ok user1 {\"name\":\"user\"}"), results);
    }

    @Test
    public void anUnansweredRequestTimesOutOnceAndALateReplyIsIgnored() throws Exception {
        client.initSDK(new ContextWrapper(application));
        request("user");
        // After six seconds the expected result shows the request has expired with error -7; the
        // later reply for user1 then finds no listener and adds nothing.
        Thread.sleep(6000);
        idle();
        client.remoteCallback.onMessage("{\"service\":\"user\",\"seq\":1,\"code\":\"0000\"}");
        idle();
        assertEquals(List.of("error -7 请求超时"), results);
    }

    @Test
    public void theRequestThatExpiresFirstLeavesTheQueueFirst() {
        WsPackage first = new WsPackage();
        first.seq = 1;
        WsPackage second = new WsPackage();
        second.seq = 2;
        DelayQueue<DelayedRequest> queue = new DelayQueue<>();
        DelayedRequest firstRequest = new DelayedRequest(first);
        queue.offer(firstRequest);
        queue.offer(new DelayedRequest(second));
        // The request created first expires first, so peek returns it even though both were
        // offered.
        assertSame(firstRequest, queue.peek());
    }

    @Test
    public void seqWrapsFromMaxToZero() {
        // With seq at Integer.MAX_VALUE the next value is 0 rather than a negative number, and
        // counting then resumes at 1.
        client.seq = Integer.MAX_VALUE;
        assertEquals(0, client.getSeq());
        assertEquals(1, client.getSeq());
    }

    @Test
    public void sendResAnswersTheSenderAndLogsAnErrorCode() throws Exception {
        client.initSDK(application);
        idle();
        WsPackage req = new WsPackage();
        req.service = "user";
        req.cmd = "get";
        req.seq = 7;
        req.from = "remote:1";
        // The reply carries "to" equal to the request's "from", no "from" field, the request's
        // service and seq, and the given code, message and data.
        client.sendRes(req, "1111", "bad", new JSONObject().put("n", 1));

        JSONObject res = new JSONObject(remote.received.get(0));
        assertEquals("remote:1", res.getString("to"));
        assertFalse(res.has("from"));
        assertEquals("user 7 1111 bad 1", res.getString("service") + " " + res.getInt("seq") + " "
                + res.getString("code") + " " + res.getString("message") + " " + res.getJSONObject("data").getInt("n"));
        // The error is logged on the logger's own looper, so that looper is idled before the file
        // is read.
        shadowOf(client.logger.fileHandler.getLooper()).idle();
        File dir = new File(client.logger.config.dirPath);
        String log = new String(Files.readAllBytes(dir.listFiles()[0].toPath()));
        assertTrue(log, log.contains("errorCode:1111 errMsg:bad"));
    }
}
