/*
 * PreparePackets returns a new empty list on each call.
 */
package com.selvonix.ace8android.communication.swud;

import java.util.ArrayList;

public class PacketGenerator {

    public ArrayList<Packet> PreparePackets() {

        return new ArrayList<>();
    }
}
