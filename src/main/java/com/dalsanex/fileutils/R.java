package com.dalsanex.fileutils;

public final class R {
    private R() {
    }

}
