package com.zalrito.protvlauncher;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_voice_search = 2131165277;
        public static int tv_banner = 2131165294;
        public static int wallpaper_main = 2131165295;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_description = 2131558427;
        public static int app_name = 2131558429;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131623941;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 2131755008;
        public static int file_paths = 2131755009;
    }
}
