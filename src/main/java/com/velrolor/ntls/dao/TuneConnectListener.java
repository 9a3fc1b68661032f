/*
 * One-method trigger that both connect services implement to start their worker thread.
 */
package com.velrolor.ntls.dao;

public interface TuneConnectListener {

    public void connect();
}
