package com.video.adsdk;

public final class R {

    public static final class string {
        public static final int browser_back = 2131558621;
        public static final int browser_forward = 2131558622;
    }

    public static final class layout {
        public static final int activity_browser = 2131361819;
        public static final int empty_progress_dialog = 2131361861;
    }

    public static final class id {
        public static final int progressBar1 = 2131231129;
    }

    public static final class drawable {
        public static final int closebox = 2131165426;
    }
}
