package com.belravik.videopro;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int bg = 2131099682;
        public static int bg_elevated = 2131099683;
        public static int icon_bg = 2131099768;
        public static int primary = 2131100426;
        public static int primary_dark = 2131100427;
        public static int secondary = 2131100438;
        public static int stroke = 2131100443;
        public static int surface = 2131100444;
        public static int surface_high = 2131100445;
        public static int text_primary = 2131100452;
        public static int text_secondary = 2131100453;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_badge = 2131230844;
        public static int bg_card = 2131230845;
        public static int bg_chip = 2131230846;
        public static int bg_header = 2131230847;
        public static int bg_preview = 2131230848;
        public static int bg_template = 2131230849;
        public static int bg_timeline = 2131230850;
        public static int ic_back = 2131230967;
        public static int ic_crown = 2131230976;
        public static int ic_delete = 2131230977;
        public static int ic_export = 2131230978;
        public static int ic_filter = 2131230979;
        public static int ic_launcher_foreground = 2131230981;
        public static int ic_more = 2131230985;
        public static int ic_movie = 2131230986;
        public static int ic_music = 2131230991;
        public static int ic_pause = 2131230992;
        public static int ic_play = 2131230993;
        public static int ic_redo = 2131230994;
        public static int ic_rotate = 2131230995;
        public static int ic_speed = 2131230997;
        public static int ic_split = 2131230998;
        public static int ic_text = 2131230999;
        public static int ic_undo = 2131231000;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_pro = 2131361860;
        public static int action_redo = 2131361861;
        public static int action_undo = 2131361863;
        public static int appbar = 2131361878;
        public static int badge_aspect = 2131361886;
        public static int badge_duration = 2131361887;
        public static int btn_activate = 2131361904;
        public static int btn_ad = 2131361905;
        public static int btn_copy = 2131361906;
        public static int btn_play = 2131361907;
        public static int btn_whatsapp = 2131361908;
        public static int code_input = 2131361932;
        public static int device_id = 2131361963;
        public static int empty_state = 2131361990;
        public static int fab_new = 2131362050;
        public static int loading = 2131362115;
        public static int meta = 2131362145;
        public static int more = 2131362154;
        public static int name = 2131362180;
        public static int player_view = 2131362235;
        public static int preview_container = 2131362240;
        public static int preview_loading = 2131362241;
        public static int preview_poster = 2131362242;
        public static int projects_count = 2131362245;
        public static int projects_list = 2131362246;
        public static int status = 2131362315;
        public static int templates_row = 2131362337;
        public static int text_layer = 2131362348;
        public static int thumb = 2131362356;
        public static int timeline = 2131362358;
        public static int toolbar = 2131362363;
        public static int toolbar_pro = 2131362364;
        public static int tools_row = 2131362365;
        public static int txt_clip_info = 2131362380;
        public static int txt_time = 2131362381;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_editor = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_pro = 2131558430;
        public static int item_project = 2131558462;

        private layout() {
        }
    }

    public static final class menu {
        public static int editor_menu = 2131689472;
        public static int main_menu = 2131689473;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;

        private mipmap() {
        }
    }

    public static final class string {
        public static int add_text = 2131886107;
        public static int app_name = 2131886109;
        public static int app_tagline = 2131886110;
        public static int aspect = 2131886112;
        public static int bottom = 2131886113;
        public static int brightness = 2131886120;
        public static int cancel = 2131886128;
        public static int center = 2131886129;
        public static int color = 2131886134;
        public static int contrast = 2131886153;
        public static int delete = 2131886155;
        public static int duplicate = 2131886156;
        public static int empty_projects = 2131886157;
        public static int end_time = 2131886158;
        public static int export_done = 2131886213;
        public static int export_failed = 2131886214;
        public static int export_start = 2131886215;
        public static int export_title = 2131886216;
        public static int exporting = 2131886217;
        public static int font = 2131886224;
        public static int loading_video = 2131886228;
        public static int music_volume = 2131886329;
        public static int my_projects = 2131886330;
        public static int new_project = 2131886334;
        public static int no_space = 2131886335;
        public static int nothing_to_split = 2131886336;
        public static int ok = 2131886348;
        public static int outline = 2131886349;
        public static int pause = 2131886355;
        public static int pick_audio = 2131886356;
        public static int pick_video = 2131886357;
        public static int play = 2131886358;
        public static int position = 2131886359;
        public static int project_name_hint = 2131886360;
        public static int redo = 2131886361;
        public static int remove_music = 2131886362;
        public static int rename = 2131886363;
        public static int resolution = 2131886364;
        public static int saturation = 2131886372;
        public static int save = 2131886373;
        public static int save_failed = 2131886371;
        public static int saved = 2131886374;
        public static int share = 2131886379;
        public static int size = 2131886382;
        public static int start_time = 2131886383;
        public static int text_hint = 2131886385;
        public static int tool_delete = 2131886386;
        public static int tool_export = 2131886387;
        public static int tool_filter = 2131886388;
        public static int tool_music = 2131886389;
        public static int tool_rotate = 2131886390;
        public static int tool_speed = 2131886391;
        public static int tool_split = 2131886392;
        public static int tool_text = 2131886393;
        public static int top = 2131886394;
        public static int undo = 2131886395;
        public static int video_volume = 2131886396;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_VideoPro = 2131952282;
        public static int Theme_VideoPro_BottomSheet = 2131952283;
        public static int Theme_VideoPro_Dialog = 2131952284;
        public static int ToolButton = 2131952399;
        public static int Widget_VideoPro_BottomSheet = 2131952784;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;

        private xml() {
        }
    }
}
