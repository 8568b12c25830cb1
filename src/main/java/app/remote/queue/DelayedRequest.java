/*
 * Pairs an outgoing WsPackage with an optional listener and a deadline 5 seconds after
 * construction; as a Delayed it stays in a DelayQueue until that deadline passes, and the earliest
 * expiry comes out first.
 */
package app.remote.queue;

import app.remote.message.WsPackage;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 延时请求对象
 */
public class DelayedRequest implements Delayed {

    public WsPackage request;
    public ResponseListener<WsPackage> callback;
    public long expireAt;

    public DelayedRequest(WsPackage request) {
        this.request = request;
        // 延时时间
        expireAt = System.currentTimeMillis() + 5 * 1000;
    }

    /**
     * 获取剩余时间
     */
    @Override
    public long getDelay(TimeUnit unit) {
        // Negative once expired, e.g. 1500 ms past expireAt gives -1 in seconds.
        long diff = expireAt - System.currentTimeMillis();
        return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {
        DelayedRequest other = (DelayedRequest)o;
        // The one that expires first comes out of the DelayQueue first.
        return Long.compare(this.expireAt, other.expireAt);
    }
}
