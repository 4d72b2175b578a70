package com.lorsarix.lorsarix.resources;

public final class R {
    private R() {
    }

    public final static class drawable {
        private drawable() {
        }

        public static final int ic_notification_large = 2131099782;
        public static final int ic_notification_small = 2131099783;
        @SuppressWarnings("unused")
        public static final int ic_notification_small_green = 2131099784;
        public static final int icon_notification_108_piano = 2131099785;
        public static final int icon_notification_108_lorsarix = 2131099786;
    }

    public final static class string {
        private string() {
        }

        public static final int app_name = 2131492891;
    }
}
