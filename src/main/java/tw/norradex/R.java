package tw.norradex;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f0200a5;
    }
    public static final class string {
        public static final int abort=0x7f05000b;
        public static final int err_connect_error=0x7f050008;
        public static final int err_download_not_available=0x7f050002;
        public static final int err_download_save_fail=0x7f050003;
        public static final int err_file_not_found=0x7f050009;
        public static final int err_host_unavailable=0x7f050004;
        public static final int err_http_403=0x7f050005;
        public static final int err_http_503=0x7f050006;
        public static final int err_http_error=0x7f050007;
        public static final int err_mkdir_download=0x7f050001;
        public static final int err_upload=0x7f05000a;
    }
}
