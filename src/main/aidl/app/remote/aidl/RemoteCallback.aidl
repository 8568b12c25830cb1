package app.remote.aidl;

// The remote app hands a package (its JSON text) back to the client.
interface RemoteCallback {
    void onMessage(String pkg);
}
