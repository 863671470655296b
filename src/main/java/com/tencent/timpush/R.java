package com.tencent.timpush;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static final int system_default_channel = 2131756314;
    }
}
