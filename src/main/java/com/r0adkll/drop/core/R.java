package com.r0adkll.drop.core;

public final class R {
    private R() {
    }
}
