/*
 * Tracks requests awaiting a reply and turns each expired one into a timeout reply. The worker
 * thread in run blocks on timeoutQueue, stamps an expired request with code "1304" and hands it to
 * handler as JSON, so timeouts reach deliver as parsed packages just as replies do. deliver
 * removes the request from both structures, so only the first of reply or timeout is reported.
 */
package app.remote.queue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.remote.message.WsPackage;

import com.alvedex.chinacsdk.bean.CResponseCode;
import com.alvedex.chinacsdk.bean.ResponseCode;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;

/**
 * 请求队列
 */
public class RequestQueue implements Runnable {

    /**
     * Keyed by WsPackage.key, service plus seq.
     */
    public ConcurrentHashMap<String, DelayedRequest> pendingRequests = new ConcurrentHashMap<>();
    public DelayQueue<DelayedRequest> timeoutQueue = new DelayQueue<>();

    public Thread worker;
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 3 && msg.getData() != null) {
                String data = msg.getData().getString("data");
                if (data != null) {
                    WsPackage response = WsPackage.parse(data);
                    deliver(response);
                }
            }
        }
    };

    /**
     * 分发响应
     */
    public synchronized boolean deliver(WsPackage response) {
        String key = response.key;
        DelayedRequest request = pendingRequests.remove(key);
        // 从超时队列中移除
        timeoutQueue.remove(request);
        // Null when the request was already delivered or was never registered under this key.
        if (request == null) {
            return false;
        }
        // 返回 发送结果
        if (request.callback != null) {
            // "1304", the code run stamps on expired requests, maps to error -7; any other
            // non-success code maps to -1.
            if (TextUtils.equals(response.code, CResponseCode.SUCCESS)) {
                // 成功则 回调
                request.callback.onSuccess(response);
            } else if (TextUtils.equals(response.code, "1304")) {
                // 超时
                request.callback.onError(new ResponseCode(-7, response.message));
            } else {
                // 其它错误
                request.callback.onError(new ResponseCode(-1, response.message));
            }
        }
        return true;
    }

    @Override
    public void run(){
        while (true) {
            try{
                DelayedRequest request = timeoutQueue.take();
                WsPackage response = request.request;
                response.code = "1304";
                response.message = "请求超时";
                Message message = new Message();
                message.what = 3;
                Bundle bundle = new Bundle();
                bundle.putString("data", WsPackage.toJson(response));
                message.setData(bundle);
                handler.sendMessage(message);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
    }
}
