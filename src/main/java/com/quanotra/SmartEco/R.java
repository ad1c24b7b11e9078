package com.quanotra.SmartEco;

/**
 * class containing reference to application resources
 */
public final class R
{
    /**
     * styleable
     */
    public static final class styleable
    {
        public static final int AdsAttrs_adSize = 0;
        
        public static final int AdsAttrs_adSizes = 1;
        
        public static final int AdsAttrs_adUnitId = 2;
        
        public static final int[] AdsAttrs = {
        	R.attr.adSize, R.attr.adSizes, R.attr.adUnitId
        };
        
        public static final int AutoResizeTextView_minTextSize = 0;
        
        public static final int[] AutoResizeTextView = {
        	R.attr.minTextSize
        };
        
        public static final int MapAttrs_mapType = 0;
        
        public static final int MapAttrs_cameraBearing = 1;
        
        public static final int MapAttrs_cameraTargetLat = 2;
        
        public static final int MapAttrs_cameraTargetLng = 3;
        
        public static final int MapAttrs_cameraTilt = 4;
        
        public static final int MapAttrs_cameraZoom = 5;
        
        public static final int MapAttrs_uiCompass = 6;
        
        public static final int MapAttrs_uiRotateGestures = 7;
        
        public static final int MapAttrs_uiScrollGestures = 8;
        
        public static final int MapAttrs_uiTiltGestures = 9;
        
        public static final int MapAttrs_uiZoomControls = 10;
        
        public static final int MapAttrs_uiZoomGestures = 11;
        
        public static final int MapAttrs_useViewLifecycle = 12;
        
        public static final int MapAttrs_zOrderOnTop = 13;
        
        public static final int[] MapAttrs = {
        	R.attr.mapType, R.attr.cameraBearing, R.attr.cameraTargetLat, 
        	R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, 
        	R.attr.uiCompass, R.attr.uiRotateGestures, R.attr.uiScrollGestures, 
        	R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, 
        	R.attr.useViewLifecycle, R.attr.zOrderOnTop
        };
        
        public static final int Rolodex_eco_width = 0;
        
        public static final int Rolodex_eco_height = 1;
        
        public static final int Rolodex_eco_flapWidth = 2;
        
        public static final int Rolodex_eco_flapHeight = 3;
        
        public static final int Rolodex_eco_interactive = 4;
        
        public static final int Rolodex_eco_infinite = 5;
        
        public static final int Rolodex_eco_scrollThreshold = 6;
        
        public static final int Rolodex_eco_rollThreshold = 7;
        
        public static final int Rolodex_eco_rollTime = 8;
        
        public static final int Rolodex_eco_backgroundImage = 9;
        
        public static final int Rolodex_eco_dividerImage = 10;
        
        public static final int Rolodex_eco_wheelsImage = 11;
        
        public static final int Rolodex_eco_topImage = 12;
        
        public static final int Rolodex_eco_bottomImage = 13;
        
        public static final int Rolodex_eco_topShadow = 14;
        
        public static final int Rolodex_eco_bottomShadow = 15;
        
        public static final int Rolodex_eco_bottomHighlight = 16;
        
        public static final int Rolodex_eco_stretchy = 17;
        
        public static final int Rolodex_eco_cameraDistance = 18;
        
        public static final int Rolodex_eco_useNewAnimation = 19;
        
        public static final int[] Rolodex = {
        	R.attr.eco_width, R.attr.eco_height, R.attr.eco_flapWidth, 
        	R.attr.eco_flapHeight, R.attr.eco_interactive, R.attr.eco_infinite, 
        	R.attr.eco_scrollThreshold, R.attr.eco_rollThreshold, R.attr.eco_rollTime, 
        	R.attr.eco_backgroundImage, R.attr.eco_dividerImage, R.attr.eco_wheelsImage, 
        	R.attr.eco_topImage, R.attr.eco_bottomImage, R.attr.eco_topShadow, 
        	R.attr.eco_bottomShadow, R.attr.eco_bottomHighlight, R.attr.eco_stretchy, 
        	R.attr.eco_cameraDistance, R.attr.eco_useNewAnimation
        };
    }
    
    /**
     * string
     */
    public static final class string
    {
        public static final int common_google_play_services_install_title = 2131165184;
        
        public static final int common_google_play_services_install_text_phone = 2131165185;
        
        public static final int common_google_play_services_install_text_tablet = 2131165186;
        
        public static final int common_google_play_services_install_button = 2131165187;
        
        public static final int common_google_play_services_enable_title = 2131165188;
        
        public static final int common_google_play_services_enable_text = 2131165189;
        
        public static final int common_google_play_services_enable_button = 2131165190;
        
        public static final int common_google_play_services_update_title = 2131165191;
        
        public static final int common_google_play_services_update_text = 2131165192;
        
        public static final int common_google_play_services_network_error_title = 2131165193;
        
        public static final int common_google_play_services_network_error_text = 2131165194;
        
        public static final int common_google_play_services_invalid_account_title = 2131165195;
        
        public static final int common_google_play_services_invalid_account_text = 2131165196;
        
        public static final int common_google_play_services_unknown_issue = 2131165197;
        
        public static final int common_google_play_services_unsupported_title = 2131165198;
        
        public static final int common_google_play_services_unsupported_text = 2131165199;
        
        public static final int common_google_play_services_unsupported_date_text = 2131165200;
        
        public static final int common_google_play_services_update_button = 2131165201;
        
        public static final int common_signin_button_text = 2131165202;
        
        public static final int common_signin_button_text_long = 2131165203;
        
        public static final int auth_client_using_bad_version_title = 2131165204;
        
        public static final int auth_client_needs_enabling_title = 2131165205;
        
        public static final int auth_client_needs_installation_title = 2131165206;
        
        public static final int auth_client_needs_update_title = 2131165207;
        
        public static final int auth_client_play_services_err_notification_msg = 2131165208;
        
        public static final int auth_client_requested_by_msg = 2131165209;
        
        public static final int ID_ALERT_ACCIDENT_BLACKSPOT = 2131165210;
        
        public static final int ID_ALERT_DANGEROUS_CURVE = 2131165211;
        
        public static final int ID_ALERT_RAILROAD_CROSSING = 2131165212;
        
        public static final int ID_ALERT_RED_LIGHT = 2131165213;
        
        public static final int ID_ALERT_RED_LIGHT_AND_SPEED = 2131165214;
        
        public static final int ID_ALERT_SCHOOL_ZONE = 2131165215;
        
        public static final int ID_ALERT_SPEED_BUMP = 2131165216;
        
        public static final int ID_ALERT_SPEED_FIXED = 2131165217;
        
        public static final int ID_ALERT_SPEED_MOBILE = 2131165218;
        
        public static final int ID_ALERT_SPEED_KNOWN_MOBILE = 2131165219;
        
        public static final int ID_ALERT_SPEED_TRAP = 2131165220;
        
        public static final int ID_ALERT_LIVE_POICE = 2131165221;
        
        public static final int ID_ALERT_KNOWN_ENFORCEMENT = 2131165222;
        
        public static final int ID_ALERT_SPEED_AVERAGE = 2131165223;
        
        public static final int ID_ALERT_SPEED_CHECK = 2131165224;
        
        public static final int ID_ALERT_ACCIDENT = 2131165225;
        
        public static final int ID_ALERT_BUSH_FIRE = 2131165226;
        
        public static final int ID_ALERT_FLOODED_ROAD = 2131165227;
        
        public static final int ID_ALERT_ICE_HAZARD = 2131165228;
        
        public static final int ID_ALERT_TOLL_BOOTH = 2131165229;
        
        public static final int ID_ALERT_AMBER_ALERT = 2131165230;
        
        public static final int ID_ALERT_SQUARE_ACCIDENT_BLACKSPOT = 2131165231;
        
        public static final int ID_ALERT_SQUARE_DANGEROUS_CURVE = 2131165232;
        
        public static final int ID_ALERT_SQUARE_RAILROAD_CROSSING = 2131165233;
        
        public static final int ID_ALERT_SQUARE_RED_LIGHT = 2131165234;
        
        public static final int ID_ALERT_SQUARE_RED_LIGHT_AND_SPEED = 2131165235;
        
        public static final int ID_ALERT_SQUARE_SCHOOL_ZONE = 2131165236;
        
        public static final int ID_ALERT_SQUARE_SPEED_BUMP = 2131165237;
        
        public static final int ID_ALERT_SQUARE_SPEED_FIXED = 2131165238;
        
        public static final int ID_ALERT_SQUARE_SPEED_MOBILE = 2131165239;
        
        public static final int ID_ALERT_SQUARE_SPEED_KNOWN_MOBILE = 2131165240;
        
        public static final int ID_ALERT_SQUARE_SPEED_TRAP = 2131165241;
        
        public static final int ID_ALERT_SQUARE_SPEED_LIVE_POLICE = 2131165242;
        
        public static final int ID_ALERT_SQUARE_SPEED_KNOWN_ENFORCEMENT = 2131165243;
        
        public static final int ID_ALERT_SQUARE_SPEED_AVERAGE = 2131165244;
        
        public static final int ID_ALERT_SQUARE_SPEED_CHECK = 2131165245;
        
        public static final int ID_ALERT_SQUARE_EV_CHARGING = 2131165246;
        
        public static final int ID_ALERT_SQUARE_ROAD_HAZARD = 2131165247;
        
        public static final int ID_ALERT_SQUARE_CHILDREN_PLAYING = 2131165248;
        
        public static final int ID_ALERT_SQUARE_ACCIDENT = 2131165249;
        
        public static final int ID_ALERT_SQUARE_TRAFFIC_JAM = 2131165250;
        
        public static final int ID_ALERT_SQUARE_CONSTRUCTION_ZONE = 2131165251;
        
        public static final int ID_ALERT_SQUARE_BUSH_FIRE = 2131165252;
        
        public static final int ID_ALERT_SQUARE_FLOODED_ROAD = 2131165253;
        
        public static final int ID_ALERT_SQUARE_ICE_HAZARD = 2131165254;
        
        public static final int ID_ALERT_SQUARE_NARROW_BRIDGE = 2131165255;
        
        public static final int ID_ALERT_SQUARE_ROAD_CLOSED = 2131165256;
        
        public static final int ID_ALERT_SQUARE_ROAD_KILL = 2131165257;
        
        public static final int ID_ALERT_SQUARE_TOLL_BOOTH = 2131165258;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING = 2131165259;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING = 2131165260;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE = 2131165261;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_RIGHT = 2131165262;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_LEFT = 2131165263;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_RIGHT = 2131165264;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_LEFT = 2131165265;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_CENTRE = 2131165266;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_PROTECTED = 2131165267;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_UNPROTECTED = 2131165268;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_ROAD_NARROWS = 2131165269;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_LEFT = 2131165270;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_RIGHT = 2131165271;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_LEFT = 2131165272;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_RIGHT = 2131165273;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING_TRUCKS = 2131165274;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING_TRUCKS = 2131165275;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_UPWARDS = 2131165276;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_DOWNWARDS = 2131165277;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_STOP_SIGN = 2131165278;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_LATERAL_WIND = 2131165279;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_GENERAL_WARNING = 2131165280;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_RISK_OF_GROUNDING = 2131165281;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_GENERAL_CURVE = 2131165282;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_END_OF_ALL_RESTRICTIONS = 2131165283;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_GENERAL_HILL = 2131165284;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_ANIMAL_CROSSING = 2131165285;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_ICY_CONDITIONS = 2131165286;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_SLIPPERY_ROAD = 2131165287;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_FALLING_ROCKS = 2131165288;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_SCHOOL_ZONE = 2131165289;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_TRAMWAY_CROSSING = 2131165290;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_CONGESTION_HAZARD = 2131165291;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_ACCIDENT_HAZARD = 2131165292;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_PRIORITY_OVER_ONCOMING_TRAFFIC = 2131165293;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_YIELD_TO_ONCOMING_TRAFFIC = 2131165294;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_CROSSING_WITH_PRIORITY_FROM_THE_RIGHT = 2131165295;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_PEDESTRIAN_CROSSING = 2131165296;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_YIELD = 2131165297;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_NO_ENGINE_BRAKE = 2131165298;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_END_OF_NO_ENGINE_BRAKE = 2131165299;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_NO_IDLING = 2131165300;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_TRUCK_ROLLOVER = 2131165301;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_LOW_GEAR = 2131165302;
        
        public static final int ID_ALERT_TRAFFIC_SIGN_END_OF_LOW_GEAR = 2131165303;
        
        public static final int ID_ALERT_TRUCK_TOLL_BOOTH = 2131165304;
        
        public static final int ID_ALERT_TRUCK_WEIGH_STATION = 2131165305;
        
        public static final int ID_ALERT_WEATHER_FLOOD = 2131165306;
        
        public static final int ID_ALERT_WEATHER_WINTER = 2131165307;
        
        public static final int ID_ALERT_WEATHER_TROPICAL = 2131165308;
        
        public static final int ID_ALERT_WEATHER_HIGH_WIND = 2131165309;
        
        public static final int ID_ALERT_WEATHER_MARINE = 2131165310;
        
        public static final int ID_GUIDANCE_ACCESS = 2131165311;
        
        public static final int ID_GUIDANCE_ACCIDENT_AHEAD = 2131165312;
        
        public static final int ID_GUIDANCE_BETTER_ROUTE_HAS_BEEN_FOUND = 2131165313;
        
        public static final int ID_GUIDANCE_CIRCLE = 2131165314;
        
        public static final int ID_GUIDANCE_CONGESTION_AHEAD = 2131165315;
        
        public static final int ID_GUIDANCE_DEAD_END = 2131165316;
        
        public static final int ID_GUIDANCE_EAST = 2131165317;
        
        public static final int ID_GUIDANCE_ENTER = 2131165318;
        
        public static final int ID_GUIDANCE_EXIT = 2131165319;
        
        public static final int ID_GUIDANCE_EXIT_NO = 2131165320;
        
        public static final int ID_GUIDANCE_FERRY = 2131165321;
        
        public static final int ID_GUIDANCE_GUIDING_YOU_TO_YOUR_NEXT_DESTINATION = 2131165322;
        
        public static final int ID_GUIDANCE_HAVE_NICE_TRIP = 2131165323;
        
        public static final int ID_GUIDANCE_HIGHLIGHTED_ROUTE = 2131165324;
        
        public static final int ID_GUIDANCE_HIGHWAY = 2131165325;
        
        public static final int ID_GUIDANCE_LANE_RESTRICTION_AHEAD = 2131165326;
        
        public static final int ID_GUIDANCE_LEAVE_ROAD = 2131165327;
        
        public static final int ID_GUIDANCE_NORTH = 2131165328;
        
        public static final int ID_GUIDANCE_NORTH_EAST = 2131165329;
        
        public static final int ID_GUIDANCE_NORTH_WEST = 2131165330;
        
        public static final int ID_GUIDANCE_ON_RAMP = 2131165331;
        
        public static final int ID_GUIDANCE_PROCEED_TO = 2131165332;
        
        public static final int ID_GUIDANCE_NEAR_TO_STREET_ABBR = 2131165333;
        
        public static final int ID_GUIDANCE_BEARING_FROM_STREET = 2131165334;
        
        public static final int ID_GUIDANCE_NEAR_TO_ADDRESS_ABBR = 2131165335;
        
        public static final int ID_GUIDANCE_ROAD_CLOSURE_AHEAD = 2131165336;
        
        public static final int ID_GUIDANCE_ROAD_WORK_AHEAD = 2131165337;
        
        public static final int ID_GUIDANCE_ROUNDABOUT = 2131165338;
        
        public static final int ID_GUIDANCE_SOUTH = 2131165339;
        
        public static final int ID_GUIDANCE_SOUTH_EAST = 2131165340;
        
        public static final int ID_GUIDANCE_SOUTH_WEST = 2131165341;
        
        public static final int ID_GUIDANCE_START = 2131165342;
        
        public static final int ID_GUIDANCE_TOLL = 2131165343;
        
        public static final int ID_GUIDANCE_TRAFFIC_CONDITIONS_HAVE_CHANGED = 2131165344;
        
        public static final int ID_GUIDANCE_TRAFFIC_CONDITIONS_HAVE_IMPROVED = 2131165345;
        
        public static final int ID_GUIDANCE_TRAFFIC_CONDITIONS_HAVE_WORSENED = 2131165346;
        
        public static final int ID_GUIDANCE_TURN_AROUND = 2131165347;
        
        public static final int ID_GUIDANCE_UNNAMED_ROAD = 2131165348;
        
        public static final int ID_GUIDANCE_WEATHER_AHEAD = 2131165349;
        
        public static final int ID_GUIDANCE_WEST = 2131165350;
        
        public static final int ID_GUIDANCE_WRONG_WAY = 2131165351;
        
        public static final int ID_GUIDANCE_YOUR_DESTINATION_IS_OFFROAD_S_S_S = 2131165352;
        
        public static final int ID_GUIDANCE_YOUR_ROUTE_HAS_BEEN_CHANGED = 2131165353;
        
        public static final int ID_HEADINGABBR_E = 2131165354;
        
        public static final int ID_HEADINGABBR_N = 2131165355;
        
        public static final int ID_HEADINGABBR_S = 2131165356;
        
        public static final int ID_HEADINGABBR_W = 2131165357;
        
        public static final int ID_HEADINGABBR_NE = 2131165358;
        
        public static final int ID_HEADINGABBR_NW = 2131165359;
        
        public static final int ID_HEADINGABBR_SE = 2131165360;
        
        public static final int ID_HEADINGABBR_SW = 2131165361;
        
        public static final int ID_ROAD_AHEAD = 2131165362;
        
        public static final int ID_ROAD_LEFT = 2131165363;
        
        public static final int ID_ROAD_RIGHT = 2131165364;
        
        public static final int ID_TTS_SPEED_LIMIT_WARNING = 2131165365;
        
        public static final int ID_TTS_SPEED_LIMIT_FORMAT = 2131165366;
        
        public static final int ID_UNITS_FEET = 2131165367;
        
        public static final int ID_UNITS_FT = 2131165368;
        
        public static final int ID_UNITS_HMM = 2131165369;
        
        public static final int ID_UNITS_HOURS = 2131165370;
        
        public static final int ID_UNITS_HR = 2131165371;
        
        public static final int ID_UNITS_KILOMETERS = 2131165372;
        
        public static final int ID_UNITS_KILOMETERS_PER_HOUR = 2131165373;
        
        public static final int ID_UNITS_KM = 2131165374;
        
        public static final int ID_UNITS_KMH = 2131165375;
        
        public static final int ID_UNITS_M = 2131165376;
        
        public static final int ID_UNITS_METRES = 2131165377;
        
        public static final int ID_UNITS_METRES_PER_SECOND = 2131165378;
        
        public static final int ID_UNITS_MI = 2131165379;
        
        public static final int ID_UNITS_MILES = 2131165380;
        
        public static final int ID_UNITS_MILES_PER_HOUR = 2131165381;
        
        public static final int ID_UNITS_MIN = 2131165382;
        
        public static final int ID_UNITS_MINUTES = 2131165383;
        
        public static final int ID_UNITS_MPH = 2131165384;
        
        public static final int ID_UNITS_MS = 2131165385;
        
        public static final int ID_UNITS_S = 2131165386;
        
        public static final int ID_UNITS_SECONDS = 2131165387;
        
        public static final int ID_UNITS_YARDS = 2131165388;
        
        public static final int ID_UNITS_YD = 2131165389;
        
        public static final int ID_SETTINGS_RESTORE_DEFAULT = 2131165390;
        
        public static final int ID_COMMON_ELLIPSIS = 2131165393;
        
        public static final int ID_COMMON_EM_DOUBLE_DASH = 2131165392;
        
        public static final int ID_COMMON_EM_DASH = 2131165391;
        
        public static final int ID_FUEL_TYPE_UNLEADED = 2131165396;
        
        public static final int ID_FUEL_TYPE_MIDGRADE = 2131165397;
        
        public static final int ID_FUEL_TYPE_DIESEL = 2131165395;
        
        public static final int ID_FUEL_TYPE_PREMIUM = 2131165394;
        
        public static final int ID_FUEL_TYPE_BIODIESEL = 2131165398;
        
        public static final int ID_FUEL_TYPE_LPG = 2131165402;
        
        public static final int ID_FUEL_TYPE_E10 = 2131165401;
        
        public static final int ID_FUEL_TYPE_PREMIUM_98 = 2131165400;
        
        public static final int ID_FUEL_TYPE_PREMIUM_95 = 2131165399;
    }
    
    /**
     * integer
     */
    public static final class integer
    {
        public static final int google_play_services_version = 2131230720;
    }
    
    /**
     * id
     */
    public static final class id
    {
        public static final int ID_VIEW_BINDER_TAG_KEY = 2131296256;
        
        public static final int hybrid = 2131296259;
        
        public static final int none = 2131296260;
        
        public static final int normal = 2131296261;
        
        public static final int satellite = 2131296262;
        
        public static final int terrain = 2131296263;
    }
    
    /**
     * drawable
     */
    public static final class drawable
    {
        public static final int common_signin_btn_icon_dark = 2130837993;
        
        public static final int common_signin_btn_icon_disabled_dark = 2130837994;
        
        public static final int common_signin_btn_icon_disabled_focus_dark = 2130837995;
        
        public static final int common_signin_btn_icon_disabled_focus_light = 2130837996;
        
        public static final int common_signin_btn_icon_disabled_light = 2130837997;
        
        public static final int common_signin_btn_icon_focus_dark = 2130837998;
        
        public static final int common_signin_btn_icon_focus_light = 2130837999;
        
        public static final int common_signin_btn_icon_light = 2130838000;
        
        public static final int common_signin_btn_icon_normal_dark = 2130838001;
        
        public static final int common_signin_btn_icon_normal_light = 2130838002;
        
        public static final int common_signin_btn_icon_pressed_dark = 2130838003;
        
        public static final int common_signin_btn_icon_pressed_light = 2130838004;
        
        public static final int common_signin_btn_text_dark = 2130838005;
        
        public static final int common_signin_btn_text_disabled_dark = 2130838006;
        
        public static final int common_signin_btn_text_disabled_focus_dark = 2130838007;
        
        public static final int common_signin_btn_text_disabled_focus_light = 2130838008;
        
        public static final int common_signin_btn_text_disabled_light = 2130838009;
        
        public static final int common_signin_btn_text_focus_dark = 2130838010;
        
        public static final int common_signin_btn_text_focus_light = 2130838011;
        
        public static final int common_signin_btn_text_light = 2130838012;
        
        public static final int common_signin_btn_text_normal_dark = 2130838013;
        
        public static final int common_signin_btn_text_normal_light = 2130838014;
        
        public static final int common_signin_btn_text_pressed_dark = 2130838015;
        
        public static final int common_signin_btn_text_pressed_light = 2130838016;
        
        public static final int ic_plusone_medium_off_client = 2130838017;
        
        public static final int ic_plusone_small_off_client = 2130838018;
        
        public static final int ic_plusone_standard_off_client = 2130838019;
        
        public static final int ic_plusone_tall_off_client = 2130838020;
    }
    
    /**
     * color
     */
    public static final class color
    {
        public static final int common_signin_btn_dark_text_default = 2131099648;
        
        public static final int common_signin_btn_dark_text_pressed = 2131099649;
        
        public static final int common_signin_btn_dark_text_disabled = 2131099650;
        
        public static final int common_signin_btn_dark_text_focused = 2131099651;
        
        public static final int common_signin_btn_light_text_default = 2131099652;
        
        public static final int common_signin_btn_light_text_pressed = 2131099653;
        
        public static final int common_signin_btn_light_text_disabled = 2131099654;
        
        public static final int common_signin_btn_light_text_focused = 2131099655;
        
        public static final int common_signin_btn_default_background = 2131099656;
        
        public static final int common_action_bar_splitter = 2131099657;
        
        public static final int common_signin_btn_text_dark = 2131099682;
        
        public static final int common_signin_btn_text_light = 2131099683;
    }
    
    /**
     * attr
     */
    public static final class attr
    {
        public static final int adSize = 2130771968;
        
        public static final int adSizes = 2130771969;
        
        public static final int adUnitId = 2130771970;
        
        public static final int mapType = 2130771971;
        
        public static final int cameraBearing = 2130771972;
        
        public static final int cameraTargetLat = 2130771973;
        
        public static final int cameraTargetLng = 2130771974;
        
        public static final int cameraTilt = 2130771975;
        
        public static final int cameraZoom = 2130771976;
        
        public static final int uiCompass = 2130771977;
        
        public static final int uiRotateGestures = 2130771978;
        
        public static final int uiScrollGestures = 2130771979;
        
        public static final int uiTiltGestures = 2130771980;
        
        public static final int uiZoomControls = 2130771981;
        
        public static final int uiZoomGestures = 2130771982;
        
        public static final int useViewLifecycle = 2130771983;
        
        public static final int zOrderOnTop = 2130771984;
        
        public static final int eco_width = 2130771985;
        
        public static final int eco_height = 2130771986;
        
        public static final int eco_flapWidth = 2130771987;
        
        public static final int eco_flapHeight = 2130771988;
        
        public static final int eco_interactive = 2130771989;
        
        public static final int eco_infinite = 2130771990;
        
        public static final int eco_scrollThreshold = 2130771991;
        
        public static final int eco_rollThreshold = 2130771992;
        
        public static final int eco_rollTime = 2130771993;
        
        public static final int eco_backgroundImage = 2130771994;
        
        public static final int eco_dividerImage = 2130771995;
        
        public static final int eco_wheelsImage = 2130771996;
        
        public static final int eco_topImage = 2130771997;
        
        public static final int eco_bottomImage = 2130771998;
        
        public static final int eco_topShadow = 2130771999;
        
        public static final int eco_bottomShadow = 2130772000;
        
        public static final int eco_bottomHighlight = 2130772001;
        
        public static final int eco_stretchy = 2130772002;
        
        public static final int eco_cameraDistance = 2130772003;
        
        public static final int eco_useNewAnimation = 2130772004;
        
        public static final int minTextSize = 2130772005;
    }
    
    /**
     * array
     */
    public static final class array
    {
        public static final int ID_FUEL_TYPE_LIST = 2131361792;
    }
    
    /**
     * anim
     */
    public static final class anim
    {
        public static final int fade_in_animation = 2130968579;
    }
}
