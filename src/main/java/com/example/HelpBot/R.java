package com.example.HelpBot;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int Main = 2131165188;
        public static final int hbContentWrapper = 2131165292;
        public static final int hbWebViewContainer = 2131165293;
        public static final int toolbar = 2131165396;
    }

    public static final class layout {
        private layout() {
        }

        public static final int helpbot_activity_main = 2131296286;
    }

    public static final class style {
        private style() {
        }

        public static final int HelpBotTheme = 2131558563;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int helpbot_max_width = 2131034199;
        public static final int helpbot_toolbar_height = 2131034200;
        public static final int helpbot_webview_padding = 2131034201;
    }
}
