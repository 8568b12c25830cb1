package com.alvedex.remote;

import app.remote.aidl.RemoteCallback;
import app.remote.aidl.RemoteService;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the service of the remote app com.alvedex.remote, which can't be had here.
 * It keeps every package it receives and answers each request (a package with no code) at once
 * with code "0000" and the request's service, cmd, seq and data.
 */
public class RemoteAppService extends RemoteService.Stub {

    public List<String> received = new ArrayList<>();
    public String id;
    public RemoteCallback callback;

    @Override
    public void register(String id, RemoteCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    @Override
    public void sendMessage(String pkg) throws RemoteException {
        received.add(pkg);
        try {
            JSONObject reply = new JSONObject(pkg);
            if (reply.has("code")) {
                return;
            }
            reply.put("to", reply.remove("from"));
            reply.put("code", "0000");
            reply.put("message", "ok");
            callback.onMessage(reply.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
