package com.selvonix.ace8android;

import java.io.File;
import java.io.IOException;

import standin.StandInDevice;

/** The stand-in ACE8 device of the tests, on a loopback address of each test's own. */
public final class StandIn {

    public static final String ACE8_ID = "3c2b7f4e-91a0-4d6b-8e15-a7c9d2f04e61";

    private StandIn() {
    }

    public static StandInDevice ace8(String address, String name) throws IOException {
        StandInDevice device = new StandInDevice(address, ACE8_ID, name, "ACE8", "A1", "1.2.5", "ABC1234",
                new File("src/main/assets"), new File("stubs/standin/values/ACE8.json"));
        device.start();
        return device;
    }
}
