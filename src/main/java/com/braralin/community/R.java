package com.braralin.community;

public final class R {
    public static final class style {
        public static final int BraralinBaseTheme = 0x7F040000;
        public static final int BraralinTheme = 0x7F040001;
    }
    public static final class string {
        public static final int document_picker_unavailable = 0x7F030000;
        public static final int document_saved = 0x7F030001;
        public static final int err_invalid_name = 0x7F030002;
        public static final int err_missing_name = 0x7F030003;
        public static final int err_open_picker = 0x7F030004;
        public static final int err_read_file = 0x7F030005;
        public static final int err_save_dialog = 0x7F030006;
        public static final int err_storage_unavailable = 0x7F030007;
        public static final int err_write_file = 0x7F030008;
        public static final int startup_error_title = 0x7F030009;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7F020000;
        public static final int ic_launcher_foreground = 0x7F020001;
    }
    public static final class color {
        public static final int ic_launcher_background = 0x7F010000;
    }
}
