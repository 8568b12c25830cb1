package app.remote.aidl;

import app.remote.aidl.RemoteCallback;

interface RemoteService {
    void register(String id, RemoteCallback callback);

    // SdkClient.sendPkg hands every package (its JSON text) to the remote app through this.
    void sendMessage(String pkg);
}
