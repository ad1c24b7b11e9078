package com.melvera.SmartGPS;

/**
 * Wrapper class for the application resource descriptors
 */
public final class R {
    public static final class styleable {
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;

        public static final int[] AdsAttrs = {
            0x7f010000, 0x7f010001, 0x7f010002
        };

        public static final int AutoResizeTextView_minTextSize = 0;

        public static final int[] AutoResizeTextView = {
            0x7f010025
        };

        public static final int ControlBar_backButton = 0;
        public static final int ControlBar_fancyCaret = 1;

        public static final int[] ControlBar = {
            0x7f010034, 0x7f010035
        };

        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;

        public static final int[] MapAttrs = {
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
            0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a,
            0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e,
            0x7f01000f, 0x7f010010
        };

        public static final int MapFragment_enableExploreTimer = 2;
        public static final int MapFragment_showActiveRoute = 0;
        public static final int MapFragment_showCenterMe = 1;

        public static final int[] MapFragment = {
            0x7f010026, 0x7f010027, 0x7f010028
        };

        public static final int Rolodex_eco_backgroundImage = 9;
        public static final int Rolodex_eco_bottomHighlight = 16;
        public static final int Rolodex_eco_bottomImage = 13;
        public static final int Rolodex_eco_bottomShadow = 15;
        public static final int Rolodex_eco_cameraDistance = 18;
        public static final int Rolodex_eco_dividerImage = 10;
        public static final int Rolodex_eco_flapHeight = 3;
        public static final int Rolodex_eco_flapWidth = 2;
        public static final int Rolodex_eco_height = 1;
        public static final int Rolodex_eco_infinite = 5;
        public static final int Rolodex_eco_interactive = 4;
        public static final int Rolodex_eco_rollThreshold = 7;
        public static final int Rolodex_eco_rollTime = 8;
        public static final int Rolodex_eco_scrollThreshold = 6;
        public static final int Rolodex_eco_stretchy = 17;
        public static final int Rolodex_eco_topImage = 12;
        public static final int Rolodex_eco_topShadow = 14;
        public static final int Rolodex_eco_useNewAnimation = 19;
        public static final int Rolodex_eco_wheelsImage = 11;
        public static final int Rolodex_eco_width = 0;

        public static final int[] Rolodex = {
            0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014,
            0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018,
            0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c,
            0x7f01001d, 0x7f01001e, 0x7f01001f, 0x7f010020,
            0x7f010021, 0x7f010022, 0x7f010023, 0x7f010024
        };

        public static final int SearchEditText_editTextMinWidth = 0;

        public static final int[] SearchEditText = {
            0x7f010029
        };

        public static final int SearchWidget_cancelIcon = 0;
        public static final int SearchWidget_searchTextView = 1;

        public static final int[] SearchWidget = {
            0x7f010037, 0x7f010038
        };

        public static final int SlidingDrawer_animateFling = 7;
        public static final int SlidingDrawer_animateOnClick = 6;
        public static final int SlidingDrawer_bottomOffset = 4;
        public static final int SlidingDrawer_closedRatio = 8;
        public static final int SlidingDrawer_content = 2;
        public static final int SlidingDrawer_fromEdge = 3;
        public static final int SlidingDrawer_handle = 1;
        public static final int SlidingDrawer_partialClosedRatio = 9;
        public static final int SlidingDrawer_state = 0;
        public static final int SlidingDrawer_topOffset = 5;

        public static final int[] SlidingDrawer = {
            0x7f01002a, 0x7f01002b, 0x7f01002c, 0x7f01002d,
            0x7f01002e, 0x7f01002f, 0x7f010030, 0x7f010031,
            0x7f010032, 0x7f010033
        };

        public static final int SpeedLimitWidget_speedLimitTextView = 0;

        public static final int[] SpeedLimitWidget = {
            0x7f010036
        };
    }

    public static final class xml {
        public static final int preference_headers=0x7f050000;
        
        public static final int preference_headers_legacy=0x7f050001;
        
        public static final int preferences_content=0x7f050002;
        
        public static final int preferences_debug=0x7f050003;
        
        public static final int preferences_general=0x7f050004;
        
        public static final int preferences_hiddenmenu=0x7f050005;
        
        public static final int preferences_nav_and_maps=0x7f050006;
        
        public static final int preferences_network=0x7f050007;
    }
    
    public static final class style {
        public static final int ArrivalScreenPlaceNameStyle=0x7f0d0014;
        public static final int ArrivalScreenTextStyle=0x7f0d0013;
        public static final int GenericListItemIcon=0x7f0d0012;
        public static final int GenericListItemText=0x7f0d0011;
        public static final int GoActivityNavigationModeTextStyle=0x7f0d001d;
        public static final int GoAddressTextStyle=0x7f0d001c;
        public static final int Navman=0x7f0d0000;
        public static final int Navman_ActionBar=0x7f0d0001;
        public static final int Navman_ActionBar_Dark=0x7f0d0003;
        public static final int Navman_ActionBar_Light=0x7f0d0002;
        public static final int PlaceInfoTextStyle=0x7f0d001a;
        public static final int PlaceNameTextStyle=0x7f0d001b;
        public static final int Theme_Navman_Day=0x7f0d001e;
        
        public static final int ab_poisearchbar_text=0x7f0d0004;
        public static final int myroute_options_button=0x7f0d0005;
        public static final int square=0x7f0d0006;
        public static final int square_big_text=0x7f0d0009;
        public static final int square_bottom_half_text=0x7f0d000a;
        public static final int square_distance_text=0x7f0d000e;
        public static final int square_distance_units=0x7f0d000d;
        public static final int square_half=0x7f0d0007;
        public static final int square_normal_text=0x7f0d0008;
        public static final int square_speed_value=0x7f0d000c;
        public static final int square_top_half_distance_text=0x7f0d0010;
        public static final int square_top_half_distance_units=0x7f0d000f;
        public static final int square_top_half_text=0x7f0d000b;
        public static final int control_bar_button=0x7f0d0017;
        public static final int searchresults_sort_button=0x7f0d0016;
        public static final int speedlimitwidget_style=0x7f0d0018;
        public static final int speedlimitwidget_style_intl=0x7f0d0019;
        public static final int spinner_style=0x7f0d0015;
    }
    
    public static final class string {
        public static final int CLOUDMADE_API_KEY_PRODUCTION=0x7f070123;
        public static final int CLOUDMADE_API_KEY_STAGING=0x7f070124;
        public static final int DEFAULT_LOCATION_LATITUDE=0x7f070121;
        public static final int DEFAULT_LOCATION_LONGITUDE=0x7f070122;
        public static final int ID_ACKNOWLEDGEMENTS_HEADER=0x7f070259;
        public static final int ID_ALERTS_DISABLED=0x7f0701e5;
        public static final int ID_ALERTS_NO_DATA=0x7f0701e7;
        public static final int ID_ALERTS_NO_SERVICE=0x7f0701e6;
        public static final int ID_ALERT_ACCIDENT=0x7f070029;
        public static final int ID_ALERT_ACCIDENT_BLACKSPOT=0x7f07001a;
        public static final int ID_ALERT_AMBER_ALERT=0x7f07002e;
        public static final int ID_ALERT_BUSH_FIRE=0x7f07002a;
        public static final int ID_ALERT_DANGEROUS_CURVE=0x7f07001b;
        public static final int ID_ALERT_FLOODED_ROAD=0x7f07002b;
        public static final int ID_ALERT_ICE_HAZARD=0x7f07002c;
        public static final int ID_ALERT_KNOWN_ENFORCEMENT=0x7f070026;
        public static final int ID_ALERT_LIVE_POICE=0x7f070025;
        public static final int ID_ALERT_RAILROAD_CROSSING=0x7f07001c;
        public static final int ID_ALERT_RED_LIGHT=0x7f07001d;
        public static final int ID_ALERT_RED_LIGHT_AND_SPEED=0x7f07001e;
        public static final int ID_ALERT_SCHOOL_ZONE=0x7f07001f;
        public static final int ID_ALERT_SPEED_AVERAGE=0x7f070027;
        public static final int ID_ALERT_SPEED_BUMP=0x7f070020;
        public static final int ID_ALERT_SPEED_CHECK=0x7f070028;
        public static final int ID_ALERT_SPEED_FIXED=0x7f070021;
        public static final int ID_ALERT_SPEED_KNOWN_MOBILE=0x7f070023;
        public static final int ID_ALERT_SPEED_MOBILE=0x7f070022;
        public static final int ID_ALERT_SPEED_TRAP=0x7f070024;
        public static final int ID_ALERT_SQUARE_ACCIDENT=0x7f070041;
        public static final int ID_ALERT_SQUARE_ACCIDENT_BLACKSPOT=0x7f07002f;
        public static final int ID_ALERT_SQUARE_BUSH_FIRE=0x7f070044;
        public static final int ID_ALERT_SQUARE_CHILDREN_PLAYING=0x7f070040;
        public static final int ID_ALERT_SQUARE_CONSTRUCTION_ZONE=0x7f070043;
        public static final int ID_ALERT_SQUARE_DANGEROUS_CURVE=0x7f070030;
        public static final int ID_ALERT_SQUARE_EV_CHARGING=0x7f07003e;
        public static final int ID_ALERT_SQUARE_FLOODED_ROAD=0x7f070045;
        public static final int ID_ALERT_SQUARE_ICE_HAZARD=0x7f070046;
        public static final int ID_ALERT_SQUARE_NARROW_BRIDGE=0x7f070047;
        public static final int ID_ALERT_SQUARE_RAILROAD_CROSSING=0x7f070031;
        public static final int ID_ALERT_SQUARE_RED_LIGHT=0x7f070032;
        public static final int ID_ALERT_SQUARE_RED_LIGHT_AND_SPEED=0x7f070033;
        public static final int ID_ALERT_SQUARE_ROAD_CLOSED=0x7f070048;
        public static final int ID_ALERT_SQUARE_ROAD_HAZARD=0x7f07003f;
        public static final int ID_ALERT_SQUARE_ROAD_KILL=0x7f070049;
        public static final int ID_ALERT_SQUARE_SCHOOL_ZONE=0x7f070034;
        public static final int ID_ALERT_SQUARE_SPEED_AVERAGE=0x7f07003c;
        public static final int ID_ALERT_SQUARE_SPEED_BUMP=0x7f070035;
        public static final int ID_ALERT_SQUARE_SPEED_CHECK=0x7f07003d;
        public static final int ID_ALERT_SQUARE_SPEED_FIXED=0x7f070036;
        public static final int ID_ALERT_SQUARE_SPEED_KNOWN_ENFORCEMENT=0x7f07003b;
        public static final int ID_ALERT_SQUARE_SPEED_KNOWN_MOBILE=0x7f070038;
        public static final int ID_ALERT_SQUARE_SPEED_LIVE_POLICE=0x7f07003a;
        public static final int ID_ALERT_SQUARE_SPEED_MOBILE=0x7f070037;
        public static final int ID_ALERT_SQUARE_SPEED_TRAP=0x7f070039;
        public static final int ID_ALERT_SQUARE_TOLL_BOOTH=0x7f07004a;
        public static final int ID_ALERT_SQUARE_TRAFFIC_JAM=0x7f070042;
        public static final int ID_ALERT_TOLL_BOOTH=0x7f07002d;
        public static final int ID_ALERT_TRAFFIC_SIGN_ACCIDENT_HAZARD=0x7f07006c;
        public static final int ID_ALERT_TRAFFIC_SIGN_ANIMAL_CROSSING=0x7f070065;
        public static final int ID_ALERT_TRAFFIC_SIGN_CONGESTION_HAZARD=0x7f07006b;
        public static final int ID_ALERT_TRAFFIC_SIGN_CROSSING_WITH_PRIORITY_FROM_THE_RIGHT=0x7f07006f;
        public static final int ID_ALERT_TRAFFIC_SIGN_END_OF_ALL_RESTRICTIONS=0x7f070063;
        public static final int ID_ALERT_TRAFFIC_SIGN_END_OF_LOW_GEAR=0x7f070077;
        public static final int ID_ALERT_TRAFFIC_SIGN_END_OF_NO_ENGINE_BRAKE=0x7f070073;
        public static final int ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING=0x7f07004c;
        public static final int ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING_TRUCKS=0x7f07005b;
        public static final int ID_ALERT_TRAFFIC_SIGN_FALLING_ROCKS=0x7f070068;
        public static final int ID_ALERT_TRAFFIC_SIGN_GENERAL_CURVE=0x7f070062;
        public static final int ID_ALERT_TRAFFIC_SIGN_GENERAL_HILL=0x7f070064;
        public static final int ID_ALERT_TRAFFIC_SIGN_GENERAL_WARNING=0x7f070060;
        public static final int ID_ALERT_TRAFFIC_SIGN_ICY_CONDITIONS=0x7f070066;
        public static final int ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_CENTRE=0x7f070052;
        public static final int ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_LEFT=0x7f070051;
        public static final int ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_RIGHT=0x7f070050;
        public static final int ID_ALERT_TRAFFIC_SIGN_LATERAL_WIND=0x7f07005f;
        public static final int ID_ALERT_TRAFFIC_SIGN_LOW_GEAR=0x7f070076;
        public static final int ID_ALERT_TRAFFIC_SIGN_NO_ENGINE_BRAKE=0x7f070072;
        public static final int ID_ALERT_TRAFFIC_SIGN_NO_IDLING=0x7f070074;
        public static final int ID_ALERT_TRAFFIC_SIGN_PEDESTRIAN_CROSSING=0x7f070070;
        public static final int ID_ALERT_TRAFFIC_SIGN_PRIORITY_OVER_ONCOMING_TRAFFIC=0x7f07006d;
        public static final int ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE=0x7f07004d;
        public static final int ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_LEFT=0x7f07004f;
        public static final int ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_RIGHT=0x7f07004e;
        public static final int ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_PROTECTED=0x7f070053;
        public static final int ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_UNPROTECTED=0x7f070054;
        public static final int ID_ALERT_TRAFFIC_SIGN_RISK_OF_GROUNDING=0x7f070061;
        public static final int ID_ALERT_TRAFFIC_SIGN_ROAD_NARROWS=0x7f070055;
        public static final int ID_ALERT_TRAFFIC_SIGN_SCHOOL_ZONE=0x7f070069;
        public static final int ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_LEFT=0x7f070056;
        public static final int ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_RIGHT=0x7f070057;
        public static final int ID_ALERT_TRAFFIC_SIGN_SLIPPERY_ROAD=0x7f070067;
        public static final int ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING=0x7f07004b;
        public static final int ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING_TRUCKS=0x7f07005a;
        public static final int ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_DOWNWARDS=0x7f07005d;
        public static final int ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_UPWARDS=0x7f07005c;
        public static final int ID_ALERT_TRAFFIC_SIGN_STOP_SIGN=0x7f07005e;
        public static final int ID_ALERT_TRAFFIC_SIGN_TRAMWAY_CROSSING=0x7f07006a;
        public static final int ID_ALERT_TRAFFIC_SIGN_TRUCK_ROLLOVER=0x7f070075;
        public static final int ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_LEFT=0x7f070058;
        public static final int ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_RIGHT=0x7f070059;
        public static final int ID_ALERT_TRAFFIC_SIGN_YIELD=0x7f070071;
        public static final int ID_ALERT_TRAFFIC_SIGN_YIELD_TO_ONCOMING_TRAFFIC=0x7f07006e;
        public static final int ID_ALERT_TRUCK_TOLL_BOOTH=0x7f070078;
        public static final int ID_ALERT_TRUCK_WEIGH_STATION=0x7f070079;
        public static final int ID_ALERT_WEATHER_FLOOD=0x7f07007a;
        public static final int ID_ALERT_WEATHER_HIGH_WIND=0x7f07007d;
        public static final int ID_ALERT_WEATHER_MARINE=0x7f07007e;
        public static final int ID_ALERT_WEATHER_TROPICAL=0x7f07007c;
        public static final int ID_ALERT_WEATHER_WINTER=0x7f07007b;
        public static final int ID_ALLOWED_NETWORKS_ENTRY_ALL=0x7f070326;
        public static final int ID_ALLOWED_NETWORKS_ENTRY_NONE=0x7f070328;
        public static final int ID_ALLOWED_NETWORKS_ENTRY_UNDEFINED=0x7f070329;
        public static final int ID_ALLOWED_NETWORKS_ENTRY_WIFI_ONLY=0x7f070327;
        public static final int ID_APP_NAME=0x7f070120;
        public static final int ID_APP_NAME_NA=0x7f0700db;
        public static final int ID_APP_NAME_NA_OFFBOARD=0x7f0700f4;
        public static final int ID_ARRIVAL_SCREEN_DESINATION_ON_LEFT=0x7f070181;
        public static final int ID_ARRIVAL_SCREEN_DESINATION_ON_RIGHT=0x7f070182;
        public static final int ID_ARRIVAL_SCREEN_FINDPARKING_BUTTON_TEXT=0x7f070185;
        public static final int ID_ARRIVAL_SCREEN_RESUME_TRIP_BUTTON_TEXT=0x7f070186;
        public static final int ID_ARRIVAL_SCREEN_TITLE_DESTINATION=0x7f07017f;
        public static final int ID_ARRIVAL_SCREEN_TITLE_WAYPOINT=0x7f070180;
        public static final int ID_ARRIVAL_SCREEN_WAYPOINT_ON_LEFT=0x7f070183;
        public static final int ID_ARRIVAL_SCREEN_WAYPOINT_ON_RIGHT=0x7f070184;
        public static final int ID_BUNDLE_CURRENT_FILE_PROGRESS_TEXT=0x7f07021c;
        public static final int ID_BUNDLE_DISCONNECT_HINT=0x7f070222;
        public static final int ID_BUNDLE_DOWNLOAD_ERROR_INSUFFICIENT_STORAGE=0x7f070218;
        public static final int ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_CANNOT_CONNECT=0x7f070219;
        public static final int ID_BUNDLE_DOWNLOAD_ERROR_NETWORK_LOST=0x7f07021a;
        public static final int ID_BUNDLE_DOWNLOAD_ON_WIFI_ONLY=0x7f070217;
        public static final int ID_BUNDLE_DOWNLOAD_PROGRESS_TEXT=0x7f07021d;
        public static final int ID_BUNDLE_DOWNLOAD_TITLE=0x7f070215;
        public static final int ID_BUNDLE_MAP_DOWNLOAD_TITLE=0x7f070216;
        public static final int ID_BUNDLE_RESOURCES_NEW_VERSION_AVAILABLE_TITLE=0x7f07021b;
        public static final int ID_BUNDLE_START_DOWNLOAD=0x7f07021f;
        public static final int ID_BUNDLE_STOP_DOWNLOAD=0x7f070220;
        public static final int ID_BUNDLE_TIME_REMAINING=0x7f070221;
        public static final int ID_BUNDLE_VERIFY_PROGRESS_TEXT=0x7f07021e;
        public static final int ID_CALC_ERROR_PROHIBITED=0x7f0702b3;
        public static final int ID_CALC_ERROR_PROHIBITED_MESSAGE=0x7f0702b2;
        public static final int ID_CALC_WARNING_INCLUDED_ROAD_TYPE_FERRY=0x7f0702aa;
        public static final int ID_CALC_WARNING_INCLUDED_ROAD_TYPE_TOLL=0x7f0702a8;
        public static final int ID_CALC_WARNING_INCLUDED_ROAD_TYPE_UNSEALED=0x7f0702ab;
        public static final int ID_CALC_WARNING_INCLUDED_ROAD_TYPE_UTURN=0x7f0702a9;
        public static final int ID_CALC_WARNING_OFF_ROAD_DESTINATION=0x7f0702ac;
        public static final int ID_CALC_WARNING_OFF_ROAD_WAYPOINT=0x7f0702ad;
        public static final int ID_CALC_WARNING_PEDESTRIAN_DESTINATION=0x7f0702ae;
        public static final int ID_CALC_WARNING_PEDESTRIAN_WAYPOINT=0x7f0702af;
        public static final int ID_CALC_WARNING_RESTRICTED_DESTINATION=0x7f0702b0;
        public static final int ID_CALC_WARNING_RESTRICTED_WAYPOINT=0x7f0702b1;
        public static final int ID_CANCEL_ROUTE_BUTTON=0x7f07016e;
        public static final int ID_CATEGORY_JLRINCONTROL_FAMILY_DESCRIPTION=0x7f070311;
        public static final int ID_CATEGORY_JLRINCONTROL_FAMILY_NAME=0x7f070310;
        public static final int ID_CATEGORY_LIST_RESTORE_PURCHASES=0x7f0702fe;
        public static final int ID_CATEGORY_LIST_SPINNING_WHEEL_TITLE=0x7f0702ff;
        public static final int ID_CATEGORY_NAVIGATION_FAMILY_DESCRIPTION=0x7f07030d;
    }
}
