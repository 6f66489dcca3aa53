package com.zenvator.epubreader;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int button_green = 2131230946;

        public static final int epub_bright = 2131231122;

        public static final int epub_brightness = 2131231123;
        public static final int epub_close = 2131231124;

        public static final int epub_dim = 2131231125;
        public static final int epub_info = 2131231126;
        public static final int epub_large_font = 2131231127;
        public static final int epub_left_arrow = 2131231128;
        public static final int epub_right_arrow = 2131231129;
        public static final int epub_share = 2131231130;
        public static final int epub_share_text = 2131231131;
        public static final int epub_small_font = 2131231132;
        public static final int epub_text = 2131231133;
        public static final int epub_toc = 2131231134;
        public static final int epub_zoom = 2131231135;

        public static final int ic_launcher = 2131231188;
        public static final int settings_bg = 2131231515;

        private drawable() {}
    }

    public static final class string {
        public static final int button_ok = 2131689651;
		public static final int button_open = 2131689652;
		public static final int epub_pagenum_prefix = 2131689865;
		public static final int epub_brightness = 2131689860;
        public static final int epub_fontsize = 2131689861;
        public static final int epub_hide = 2131689862;
        public static final int epub_info = 2131689863;
        public static final int epub_next = 2131689864;
        public static final int epub_pagenum_suffix = 2131689866;
        public static final int epub_prev = 2131689867;
        public static final int epub_share = 2131689868;
        public static final int epub_toc = 2131689869;
        public static final int button_cancel = 2131689639;
        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 2131755014;

        public static final int AppTheme = 2131755015;

        private style() {}
    }

	public static final class id {
	    public static final int hide_btn = 2131296792;
	    public static final int cover = 2131296638;
	    public static final int frontView = 2131296772;
	    public static final int webview = 2131297430;
	    public static final int share_btn = 2131297249;
	    public static final int info_btn = 2131296832;
	    public static final int fontsize_controlpanel = 2131296765;
	    public static final int fontSizeControl = 2131296759;
	    public static final int font_btn = 2131296760;
	    public static final int brightness_controlpanel = 2131296487;
	    public static final int brightness_seekbar = 2131296488;
	    public static final int brightness_btn = 2131296486;
	    public static final int pageNum = 2131297051;
	    public static final int controlpanel = 2131296636;
	    public static final int hide_line = 2131296793;
	    public static final int textview = 2131297346;
	    public static final int content = 2131296630;
	    public static final int pageNumSeekBar = 2131297052;
	    public static final int upper_controlpanel = 2131297391;
	    public static final int toc = 2131297361;
	    public static final int terms_webview = 2131297330;
	    public static final int toc_btn = 2131297362;
	    public static final int editText1 = 2131296720;
	    private id() {}
	}
	public static final class layout {
	    public static final int epub_main = 2131493006;
	
	    public static final int epub_pageview = 2131493007;
	
	    public static final int epub_setting = 2131493008;
	
	    public static final int epub_toc = 2131493009;
	    public static final int mc_viewer = 2131493056;
	    public static final int open_close_msg = 2131493097;
	    
	    private layout() {}
	}
    public static final class color {
        public static final int black00 = 2131099679;
        public static final int black05 = 2131099680;
        public static final int black10 = 2131099681;
        public static final int black20 = 2131099682;

        public static final int black25 = 2131099683;
        public static final int black35 = 2131099684;
        public static final int black45 = 2131099685;
        public static final int black60 = 2131099686;

        public static final int black65 = 2131099687;
        public static final int black70 = 2131099688;
        public static final int black80 = 2131099689;
        public static final int black99 = 2131099690;
        public static final int blue_A = 2131099692;
        public static final int dark_green = 2131099750;
        public static final int dark_red = 2131099751;
        public static final int epub_basebar_color = 2131099770;
        public static final int green = 2131099777;
        public static final int green_A = 2131099778;

        public static final int transparent = 2131099878;
        public static final int transparent10 = 2131099880;

        public static final int transparent30 = 2131099884;
        public static final int transparent5 = 2131099887;

        public static final int transparent70 = 2131099891;
        private color() {}
    }
}
