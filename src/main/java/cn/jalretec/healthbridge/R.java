package cn.jalretec.healthbridge;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_bridge = 0x7f050000;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }
}
