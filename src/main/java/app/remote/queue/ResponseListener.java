package app.remote.queue;

import com.alvedex.chinacsdk.bean.ResponseCode;

/**
 * deliver calls onSuccess for code "0000" and onError for any other code.
 */
public interface ResponseListener<T> {

    /**
     * 请求成功后回调
     *
     * @param response 要回调的实体类数据
     */
    void onSuccess(T response);

    /**
     * 请求失败的回调
     *
     * @param errorCode 错误码
     */
    void onError(ResponseCode errorCode);
}
