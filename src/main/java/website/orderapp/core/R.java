package website.orderapp.core;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_notification = 0x7f06007a;
        private drawable() {}
    }

    public static final class xml {
        public static int orderapp_network_security_config = 0x7f100000;
        public static int shared_paths = 0x7f100002;
        private xml() {}
    }
}
