package online.obletor.luoying;

public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_round = 2131230721;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_luoying = 2130968582;
    }

    public static final class color {
        private color() {}

        public static int shell_page = 2130837510;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
    }

    public static final class style {
        private style() {}

        public static int Theme_LuoYing = 2131361797;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131492864;
    }
}
