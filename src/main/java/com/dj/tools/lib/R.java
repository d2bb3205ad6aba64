package com.dj.tools.lib;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }
    }

    public static final class drawable {
        private drawable() {
        }
    }

    public static final class id {
        public static final int left = 2131296562;
        public static final int none = 2131296647;
        public static final int right = 2131296701;

        private id() {
        }
    }

    public static final class layout {
        private layout() {
        }
    }

    public static final class style {
        public static final int DJ_Dialog = 2131755748;
        public static final int DJ_Transparent = 2131755749;

        private style() {
        }
    }

}
