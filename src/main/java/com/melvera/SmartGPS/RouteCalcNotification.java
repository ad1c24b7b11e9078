/*
 * Turns route calculation outcomes into user messages. createDialog reads a notification type and
 * detail from a bundle, the two lookup methods map the detail to a string resource, and a non-zero
 * resource becomes a SimpleDialog. A resource ID of 0 means there is nothing to show, so
 * createDialog then returns null and callers must handle that.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.os.Bundle;

import com.melvera.SmartGPS.Util.SimpleDialog;
import com.quanotra.EML.Navigation.Routing;

/**
 * Container class for various route calculation error and warning messages
 */
public final class RouteCalcNotification
{
	public enum RouteCalcNotificationSource { GlobalNavigation, ImpendingRoute }
	
	public enum RouteCalcNotificationType { ERROR, WARNING }

	/**
	 * Bundle keys: the type is stored as a serializable RouteCalcNotificationType, and the info as
	 * a Routing.CalcError or Routing.CalcWarning matching that type.
	 */
	public static final String ROUTE_CALC_NOTIFICATION_SOURCE = "RouteCalcActivity.ExtraInfo.NotificationSource";
	public static final String ROUTE_CALC_NOTIFICATION_TYPE = "RouteCalcActivity.ExtraInfo.RouteCalcNotificationType";
	public static final String ROUTE_CALC_INFO = "RouteCalcActivity.ExtraInfo.RouteCalcInfo";
	
	private RouteCalcNotification()
	{
	}

	public static BaseDialogFragment createDialog(Context context, Bundle routeCalcNotificationDetails)
	{
		BaseDialogFragment dialog = null;
		// The bundle must hold a type under ROUTE_CALC_NOTIFICATION_TYPE, because switching on a
		// null enum throws NullPointerException. The info must match the type, or the cast throws
		// ClassCastException.
		RouteCalcNotificationType routeCalcNotificationType = 
				(RouteCalcNotificationType)routeCalcNotificationDetails.getSerializable(ROUTE_CALC_NOTIFICATION_TYPE);
		
		int resIdMessage;
		
		switch(routeCalcNotificationType)
		{
		case ERROR:
			// Errors use the dialog form of the message. Example: CALC_ERROR_PROHIBITED gives
			// ID_CALC_ERROR_PROHIBITED_MESSAGE, while CALC_ERROR_NOT_SET gives 0 and so no dialog.
			resIdMessage = getErrorMessageStringID((Routing.CalcError)routeCalcNotificationDetails.getSerializable(ROUTE_CALC_INFO), true);
			break;
		case WARNING:
			resIdMessage = getWarningMessageStringID((Routing.CalcWarning)routeCalcNotificationDetails.getSerializable(ROUTE_CALC_INFO));
			break;
		default:
			resIdMessage = R.string.ID_ROUTE_CALC_NOTIFICATION_ERROR;
			break;
		}
		
		if (resIdMessage != 0)
		{
			dialog = SimpleDialog.newInstance(resIdMessage);
		}
		
		return dialog;
	}
	
	/**
	 * forDialogMessage matters only for CALC_ERROR_PROHIBITED, where it picks the dialog or short
	 * string. CALC_ERROR_NOT_SET returns 0, and every other error falls back to the generic route
	 * calculation error.
	 */
	public static int getErrorMessageStringID(Routing.CalcError error, boolean forDialogMessage)
	{
		int retVal = 0; 
		
		switch(error)
		{
		case CALC_ERROR_PROHIBITED:
			retVal = forDialogMessage ? R.string.ID_CALC_ERROR_PROHIBITED_MESSAGE : R.string.ID_CALC_ERROR_PROHIBITED;
			break;
		case CALC_ERROR_NOT_SET:
			retVal = 0;
			break;
		default:
			retVal = R.string.ID_ROUTE_CALC_NOTIFICATION_ERROR;
			break;
		}
		
		return retVal;
	}
	
	/**
	 * Waypoint and destination warnings map to separate strings, while the paired toll cases and
	 * the two off-road waypoint cases each share one string. Any unlisted warning returns 0, so
	 * createDialog shows nothing for it.
	 */
	public static int getWarningMessageStringID(Routing.CalcWarning warning)
	{
		int retVal = 0;	

		switch(warning)
		{
		case CALC_WARNING_RESTRICTED_INT_DEST:
			retVal = R.string.ID_CALC_WARNING_RESTRICTED_WAYPOINT;
			break;
		case CALC_WARNING_RESTRICTED_FINAL_DEST:
			retVal = R.string.ID_CALC_WARNING_RESTRICTED_DESTINATION;
			break;
		case CALC_WARNING_PEDESTRIAN_INT_DEST:
			retVal = R.string.ID_CALC_WARNING_PEDESTRIAN_WAYPOINT;
			break;
		case CALC_WARNING_PEDESTRIAN_FINAL_DEST:
			retVal = R.string.ID_CALC_WARNING_PEDESTRIAN_DESTINATION;
			break;
		case CALC_WARNING_OFF_ROAD_FINAL_DEST:
			retVal = R.string.ID_CALC_WARNING_OFF_ROAD_DESTINATION;
			break;
		case CALC_WARNING_OFF_ROAD_INT_DEST:
		case CALC_WARNING_SNAPPED_OFF_ROAD_INT_DESTS:
			retVal = R.string.ID_CALC_WARNING_OFF_ROAD_WAYPOINT;
			break;
		case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_FERRY:
			retVal = R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_FERRY;
			break;
		case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL_UNAVOIDABLE:
		case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL:
			retVal = R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_TOLL;
			break;
		case CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_UNSEALED:
			retVal = R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_UNSEALED;
			break;
		case CALC_WARNING_GUIDANCE_CONTAINS_U_TURN:
			retVal = R.string.ID_CALC_WARNING_INCLUDED_ROAD_TYPE_UTURN;
			break;
		default: 
			break;
		}
		
		return retVal;
	}
}
