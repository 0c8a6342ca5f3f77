package shop.yayatuku.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
        public static int dialog_update = 0x7f070002;
    }

    public static final class id {
        private id() {}
        public static int root = 0x7f050042;
        public static int webView = 0x7f05005c;
        public static int splashOverlay = 0x7f050044;
        public static int splashImage = 0x7f050043;
        public static int downloadOverlay = 0x7f05002a;
        public static int downloadText = 0x7f05002b;
        public static int progressBar = 0x7f05003e;
        public static int errorView = 0x7f050031;
        public static int errorTitle = 0x7f050030;
        public static int errorMessage = 0x7f05002f;
        public static int errorHint = 0x7f05002e;
        public static int errorAttempt = 0x7f05002d;
        public static int retryButton = 0x7f05003f;
        public static int updateTitle = 0x7f050059;
        public static int updateVersion = 0x7f05005a;
        public static int updateMessage = 0x7f050057;
        public static int updateNow = 0x7f050058;
        public static int updateLater = 0x7f050056;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class drawable {
        private drawable() {}
        public static int splash_background = 0x7f040016;
        public static int splash_logo = 0x7f040017;
        public static int bg_error = 0x7f040000;
        public static int bg_update_dialog = 0x7f040001;
        public static int bg_update_primary = 0x7f040002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        public static int brand_primary = 0x7f020003;
        public static int brand_bg = 0x7f020002;
        public static int brand_text = 0x7f020004;
        public static int brand_text_secondary = 0x7f020005;
        public static int ic_launcher_background = 0x7f020008;
    }

    public static final class style {
        private style() {}
        public static int Theme_YayaTuku_Base = 0x7f0a0006;
        public static int Theme_YayaTuku = 0x7f0a0005;
    }
}
