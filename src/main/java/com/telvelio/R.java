package com.telvelio;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int etUsername = 2131230923;
        public static int etPassword = 2131230922;
        public static int btnLogin = 2131230829;

        public static int tvWelcome = 2131231234;
        public static int btnMyGames = 2131230831;
        public static int btnCreateGame = 2131230824;
        public static int btnJoinGame = 2131230828;
        public static int btnFriends = 2131230825;
        public static int btnLogout = 2131230830;

        public static int btnRegister = 2131230832;
        public static int tvSwitchMode = 2131231233;
        public static int etDisplayName = 2131230918;
        public static int etEmail = 2131230919;

        public static int etGameCode = 2131230921;
        public static int btnCreate = 2131230823;
        public static int btnJoin = 2131230827;
        public static int llCreateForm = 2131230985;
        public static int llJoinForm = 2131230989;
        public static int llMyGamesList = 2131230990;
        public static int tvGameName = 2131231229;
        public static int tvCurrentWeek = 2131231226;
        public static int tvHealth = 2131231230;
        public static int tvRelationships = 2131231232;
        public static int tvFinances = 2131231227;
        public static int tvFulfillment = 2131231228;
        public static int tvMoney = 2131231231;
        public static int btnRollDice = 2131230835;
        public static int btnRetire = 2131230834;
        public static int btnAction = 2131230820;
        public static int btnStartGame = 2131230837;
        public static int boardScrollView = 2131230814;
        public static int boardContainer = 2131230813;

        public static int etFriendUsername = 2131230920;
        public static int btnSendRequest = 2131230836;
        public static int btnFriendsTab = 2131230826;
        public static int btnRequestsTab = 2131230833;
        public static int btnAddTab = 2131230821;
        public static int btnBack = 2131230822;
        public static int llAddFriend = 2131230984;
        public static int llFriendsList = 2131230987;
        public static int llIncomingRequests = 2131230988;
        public static int llOutgoingRequests = 2131230991;
        public static int llRequests = 2131230992;
        public static int llFriends = 2131230986;
    }

    public static final class layout {
        private layout() {}

        public static int activity_auth = 2131427356;
        public static int activity_game = 2131427358;
        public static int activity_friends = 2131427357;
        public static int activity_main = 2131427359;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755019;
        public static int Base_Theme_TelveLio = 2131755098;
        public static int CyberpunkButton = 2131755300;
        public static int CyberpunkCard = 2131755301;
        public static int Theme_TelveLio = 2131755557;
    }

    public static final class color {
        private color() {}

        public static int border_neon = 2131034149;
        public static int bg_dark = 2131034146;
        public static int bg_card = 2131034145;
        public static int text_primary = 2131034891;
        public static int text_secondary = 2131034892;
        public static int bg_darker = 2131034147;
        public static int primary_dark = 2131034870;
        public static int black = 2131034148;
        public static int neon_purple_glow = 2131034866;
        public static int white = 2131034895;
        public static int neon_cyan_glow = 2131034862;
        public static int primary = 2131034869;
        public static int neon_pink = 2131034863;
        public static int neon_purple = 2131034865;
        public static int neon_pink_glow = 2131034864;
        public static int neon_cyan = 2131034861;
    }
}
