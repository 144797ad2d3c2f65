package com.godot.game;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int splash_icon = 2131099672;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int icon = 2131361792;
        public static int icon_foreground = 2131361794;

        private mipmap() {
        }
    }

    public static final class string {
        public static int godot_project_name_string = 2131492964;

        private string() {
        }
    }

    public static final class style {
        public static int GodotAppMainTheme = 2131558411;
        public static int GodotAppSplashTheme = 2131558412;

        private style() {
        }
    }
}
