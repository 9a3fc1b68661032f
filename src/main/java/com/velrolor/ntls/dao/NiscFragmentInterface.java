/*
 * Screen callbacks; the services here call only refreshView, passing a command string first.
 */
package com.velrolor.ntls.dao;

public interface NiscFragmentInterface {
    public void initView();

    public void refreshView(Object... values);

    public void ConnectInterrupt(Object... values);

    public void reConnect(Object... values);

}
