package com.r0adkll.drop.godot;

public final class R {
    private R() {
    }
}
