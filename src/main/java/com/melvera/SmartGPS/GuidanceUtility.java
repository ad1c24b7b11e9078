package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.SmartEco.Util.RouteCalcHandler;
import com.quanotra.SmartEco.Util.UnitFormat;

/**
 * Turns guidance into what the screens show (instruction texts, turn icons, distances), and the
 * user's settings into route preferences.
 */
public final class GuidanceUtility {

    /** The size of a turn icon. */
    public enum TurnIconGroup {
        LARGE,
        SMALL
    }

    private GuidanceUtility() {
    }

    /** The preferences for a route: the preset of the route option last chosen (fastest by default). */
    public static RouteUserPreferences getRouteUserPreferences(SharedPreferences settings, Context context) {
        RouteUserPreferences preferences = new RouteUserPreferences();
        if (context != null) {
            try {
                RouteUserPreferences.Preset preset = RouteCalcHandler.getPreset(RouteCalcHandler.RouteOptType.valueOf(
                        settings.getString(context.getString(R.string.PREF_KEY_NAVIGATION_ROUTE_OPTION), "Fastest")));
                if (preset != null) {
                    preferences.mPreset = preset;
                }
            } catch (IllegalArgumentException e) {
                // an unknown option stays fastest
            }
        }
        return preferences;
    }

    /** "Turn left for Ferry Building Cafe", "Arrive at Mission Diner". */
    public static String getInstructionString(Context context, GuidanceInstruction instruction) {
        int text;
        if (instruction.getType() == GuidanceInstruction.Type.TYPE_DESTINATION) {
            text = R.string.ID_GUIDANCE_INSTRUCTION_ARRIVE;
        } else {
            switch (instruction.getDirection()) {
                case DIRECTION_LEFT:
                    text = R.string.ID_GUIDANCE_INSTRUCTION_LEFT;
                    break;
                case DIRECTION_RIGHT:
                    text = R.string.ID_GUIDANCE_INSTRUCTION_RIGHT;
                    break;
                case DIRECTION_UTURN:
                    text = R.string.ID_GUIDANCE_INSTRUCTION_UTURN;
                    break;
                default:
                    text = R.string.ID_GUIDANCE_INSTRUCTION_STRAIGHT;
                    break;
            }
        }
        return context.getString(text, instruction.getName());
    }

    public static int getInstructionTurnIcon(GuidanceInstruction instruction, TurnIconGroup group) {
        return getInstructionTurnIcon(instruction.getType(), instruction.getDirection(), group);
    }

    /** The icon of the turn, or of the destination; 0 (none) without an instruction. */
    public static int getInstructionTurnIcon(GuidanceInstruction.Type type, GuidanceInstruction.Direction direction,
                                             TurnIconGroup group) {
        if (type == null || direction == null) {
            return 0;
        }
        boolean large = group == TurnIconGroup.LARGE;
        if (type == GuidanceInstruction.Type.TYPE_DESTINATION) {
            return large ? R.drawable.adp_guidanceutility_circlecenterbig_icon : R.drawable.adp_guidanceutility_circlecentersmall_icon;
        }
        switch (direction) {
            case DIRECTION_LEFT:
                return large ? R.drawable.adp_guidanceutility_leftturnbig_icon : R.drawable.adp_guidanceutility_leftturnsmall_icon;
            case DIRECTION_RIGHT:
                return large ? R.drawable.adp_guidanceutility_rightturnbig_icon : R.drawable.adp_guidanceutility_rightturnsmall_icon;
            case DIRECTION_UTURN:
                return large ? R.drawable.adp_guidanceutility_uturnleftbig_icon : R.drawable.adp_guidanceutility_uturnleftsmall_icon;
            default:
                return large ? R.drawable.adp_guidanceutility_straightbig_icon : R.drawable.adp_guidanceutility_straightsmall_icon;
        }
    }

    /** The number of a distance in metres, as UnitFormat shows it: "2.4" of "2.4 km". */
    public static String getDistanceText(long distance) {
        String text = UnitFormat.stringForDistance(distance);
        return text.substring(0, text.lastIndexOf(' '));
    }

    /** The unit of a distance in metres, as UnitFormat shows it: "km" of "2.4 km". */
    public static String getDistanceUnit(long distance) {
        String text = UnitFormat.stringForDistance(distance);
        return text.substring(text.lastIndexOf(' ') + 1);
    }
}
