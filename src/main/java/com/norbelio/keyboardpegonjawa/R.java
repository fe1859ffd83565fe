package com.norbelio.keyboardpegonjawa;

public final class R {
    public static final class color {
        public static int background_color = 2131034141;

        public static int black = 2131034146;

        public static int ic_launcher_background = 2131034209;

        public static int pink = 2131035052;

        public static int purple_200 = 2131035061;

        public static int purple_500 = 2131035062;

        public static int purple_700 = 2131035063;

        public static int teal_200 = 2131035076;

        public static int teal_700 = 2131035077;

        public static int text_color = 2131035078;

        public static int white = 2131035083;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131165331;

        public static int ic_launcher_background = 2131165332;

        public static int ic_launcher_foreground = 2131165333;

        public static int key_background = 2131165343;

        public static int key_special_background = 2131165344;

        public static int keyboard_background = 2131165345;

        public static int logo = 2131165346;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnAin = 2131230832;

        public static int btnAlif = 2131230833;

        public static int btnAlifMaksura = 2131230834;

        public static int btnBa = 2131230835;

        public static int btnBackspace = 2131230836;

        public static int btnClear = 2131230837;

        public static int btnComma = 2131230838;

        public static int btnDad = 2131230839;

        public static int btnDal = 2131230840;

        public static int btnDamma = 2131230841;

        public static int btnDha = 2131230842;

        public static int btnDhal = 2131230843;

        public static int btnDot = 2131230844;

        public static int btnEmoji = 2131230845;

        public static int btnEmoji1 = 2131230846;

        public static int btnEnableKeyboard = 2131230847;

        public static int btnEnter = 2131230848;

        public static int btnFa = 2131230849;

        public static int btnFatha = 2131230850;

        public static int btnGhain = 2131230851;

        public static int btnHa = 2131230852;

        public static int btnHa2 = 2131230853;

        public static int btnHamza = 2131230854;

        public static int btnJim = 2131230855;

        public static int btnKaf = 2131230856;

        public static int btnKasra = 2131230857;

        public static int btnKha = 2131230858;

        public static int btnLam = 2131230859;

        public static int btnMadda = 2131230860;

        public static int btnMim = 2131230861;

        public static int btnNun = 2131230862;

        public static int btnQaf = 2131230863;

        public static int btnQuestion = 2131230864;

        public static int btnRa = 2131230865;

        public static int btnSad = 2131230866;

        public static int btnSave = 2131230867;

        public static int btnSelectKeyboard = 2131230868;

        public static int btnSemicolon = 2131230869;

        public static int btnSettings = 2131230870;

        public static int btnShadda = 2131230871;

        public static int btnShin = 2131230872;

        public static int btnSin = 2131230873;

        public static int btnSpace = 2131230874;

        public static int btnSukun = 2131230875;

        public static int btnSwitch1 = 2131230876;

        public static int btnTa = 2131230877;

        public static int btnTaMarbuta = 2131230878;

        public static int btnTanwinDamm = 2131230879;

        public static int btnTanwinFath = 2131230880;

        public static int btnTanwinKasr = 2131230881;

        public static int btnTha = 2131230882;

        public static int btnTta = 2131230883;

        public static int btnWaw = 2131230884;

        public static int btnYa = 2131230885;

        public static int btnZay = 2131230886;

        public static int btnpp = 2131230887;

        public static int btntitik = 2131230888;

        public static int buttonSizeSeekBar = 2131230890;

        public static int key_num0 = 2131231038;

        public static int key_num1 = 2131231039;

        public static int key_num2 = 2131231040;

        public static int key_num3 = 2131231041;

        public static int key_num4 = 2131231042;

        public static int key_num5 = 2131231043;

        public static int key_num6 = 2131231044;

        public static int key_num7 = 2131231045;

        public static int key_num8 = 2131231046;

        public static int key_num9 = 2131231047;

        public static int soundSwitch = 2131231239;

        public static int soundVolumeSeekBar = 2131231240;

        public static int textSizeSeekBar = 2131231286;

        public static int themeBlue = 2131231300;

        public static int themeDark = 2131231301;

        public static int themeGreen = 2131231302;

        public static int themeGroup = 2131231303;

        public static int themeLight = 2131231304;

        public static int vibrationIntensitySeekBar = 2131231333;

        public static int vibrationSwitch = 2131231334;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        public static int activity_settings = 2131427357;

        public static int keyboard_view = 2131427376;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        public static int ic_launcher_monochrome = 2131558401;

        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689502;

        public static int keyboard_language = 2131689541;

        public static int keyboard_name = 2131689542;

        private string() {
        }
    }

    public static final class style {
        public static int KeyboardButton = 2131755314;

        public static int KeyboardSpaceButton = 2131755315;

        public static int KeyboardSpecialButton = 2131755316;

        public static int Theme_ArabicKeyboard = 2131755694;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;

        public static int method = 2131886087;

        private xml() {
        }
    }

    private R() {
    }
}
