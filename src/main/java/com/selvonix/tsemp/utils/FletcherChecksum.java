/*
 * Computes and verifies a two-byte Fletcher-style checksum modulo 255, with both sums seeded at 1.
 * calculateFletcherChecksum derives two check bytes that, appended to the data, drive both sums to
 * zero. checkFletcherChecksum tests a whole buffer at once. An instance instead keeps running sums
 * across runningCheckSum calls until reset, and isValid applies the same zero test to them.
 */
package com.selvonix.tsemp.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FletcherChecksum {

    private final static Logger log = LoggerFactory.getLogger(
            FletcherChecksum.class);

    private int mSum1 = 1;
    private int mSum2 = 1;

    private static final int FLETCHER_SEED = 1;

    /**
     * Maps signed bytes to 0..255 so that 0xFF adds 255 rather than -1.
     */
    private static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    /**
     * Helper to calculate the Fletcher Checksum.
     *
     * @param in byte array to calculate the checksum from
     * @return calculated byte array checksum
     */
    public static byte[] calculateFletcherChecksum(byte[] in) {
        byte[] checkSumBytes = new byte[2];
        // The guard keeps the hex string from being built when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Start calculating fletcher checksum for: {}",
                    StringTools.toHexString(in));
        }
        int sum1 = FLETCHER_SEED;
        int sum2 = FLETCHER_SEED;

        for (byte b : in) {
            sum1 += unsignedToBytes(b);
            sum1 = sum1 % 255;
            sum2 += sum1;
            sum2 = sum2 % 255;
        }
        // The check bytes are chosen so both sums end at 0 once they are fed in. With empty input,
        // sums of 1 and 1 give check1 253 and check2 1. Feeding in 253 gives sum1 254 and sum2 0;
        // then feeding in 1 gives sum1 0 and sum2 0.
        int check1 = 255 - ((sum2 + sum1) % 255);
        int check2 = 255 - ((sum1 + check1) % 255);

        checkSumBytes[0] = (byte) check1;
        checkSumBytes[1] = (byte) check2;

        if (log.isDebugEnabled()) {
            log.debug("Checksum calculated sum1: {} sum2: {}",
                    StringTools.toHexString(checkSumBytes[0]), StringTools.toHexString(checkSumBytes[1]));
        }
        return checkSumBytes;
    }

    /**
     * Verifies the checksum over a set of bytes.
     *
     * @return true if valid, false otherwise
     */
    public static boolean checkFletcherChecksum(byte[] in) {
        boolean sumsAreOk = false;
        int sum1 = FLETCHER_SEED;
        int sum2 = FLETCHER_SEED;
        for (int i = 0; i < in.length; i++) {
            sum1 += unsignedToBytes(in[i]);
            sum1 = sum1 % 255;
            sum2 += sum1;
            sum2 = sum2 % 255;
        }
        // Valid only when both sums are zero, which holds when the input ends with the check bytes
        // from calculateFletcherChecksum.
        if (sum1 == sum2) {
            if (sum1 == 0) {
                sumsAreOk = true;
            }
        }
        return sumsAreOk;
    }

    public FletcherChecksum() {
        this.reset();
    }

    public void reset() {
        mSum1 = FLETCHER_SEED;
        mSum2 = FLETCHER_SEED;
    }

    /**
     * Folds more bytes into the stored sums; call reset before starting a new message.
     */
    public void runningCheckSum(byte[] in) {
        for (int i = 0; i < in.length; i++) {
            mSum1 += unsignedToBytes(in[i]);
            mSum1 = mSum1 % 255;
            mSum2 += mSum1;
            mSum2 = mSum2 % 255;
        }
    }

    public boolean isValid() {
        boolean sumsAreOk = false;
        if (mSum1 == mSum2) {
            if (mSum1 == 0) {
                sumsAreOk = true;
            }
        }
        return sumsAreOk;
    }
}
