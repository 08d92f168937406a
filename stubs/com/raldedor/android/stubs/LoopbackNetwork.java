package com.raldedor.android.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for a network's name lookup: Robolectric's Network.openConnection fails in
 * InetAddress.getAllByNameOnNet, so names are looked up as the JVM does.
 */
@Implements(Network.class)
public class LoopbackNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
