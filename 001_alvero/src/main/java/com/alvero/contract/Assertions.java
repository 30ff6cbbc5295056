package com.alvero.contract;

public final class Assertions {
    private Assertions() {
    }

    public static void fail() {
        throw new AssertionError();
    }
}
