/*
 * Portlet action helpers that read a calendarId parameter from the action request and delete
 * through the Liferay calendar local services. One deletes the calendar itself; the other deletes
 * every booking the calendar holds and leaves the calendar in place. Neither method uses the
 * response or sets request attributes, and failures from the services propagate as PortalException
 * or SystemException.
 */
package as.asac.asacutils.utils;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class CalendarBookingUtils {

	private static Log log = LogFactoryUtil.getLog(CalendarBookingUtils.class);

	/**
	 * Elimina el calendario indicado
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException
	 * @throws SystemException
	 */
	public static void deleteCalendar(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {

		// ParamUtil.getLong yields 0 when the parameter is missing or is not a number.
		long calendarId = ParamUtil.getLong(actionRequest, "calendarId");

		log.debug("calendarId: " + calendarId);

		// Zero is treated as no calendar, so a missing id deletes nothing instead of reaching the
		// service.
		if (Validator.isNotNull(calendarId)) {
			CalendarLocalServiceUtil.deleteCalendar(calendarId);
		}
	}

	/**
	 * Elimina todos los eventos del calendario indicado
	 * 
	 * @param actionRequest
	 * @param actionResponse
	 * @throws PortalException
	 * @throws SystemException
	 */
	public static void deleteCalendarBookings(ActionRequest actionRequest, ActionResponse actionResponse)
			throws PortalException, SystemException {

		long calendarId = ParamUtil.getLong(actionRequest, "calendarId");

		log.debug("calendarId: " + calendarId);

		// There is no zero guard here; with calendarId 0 the loop simply runs over whatever
		// bookings the service returns for that id.
		List<CalendarBooking> calendarBookings = CalendarBookingLocalServiceUtil.getCalendarBookings(calendarId);

		int total = calendarBookings.size();
		// One-based progress counter, incremented inside the log message: with 3 bookings the
		// messages end in (1 de 3), (2 de 3) and (3 de 3).
		int count = 1;

		for (CalendarBooking calendarBooking : calendarBookings) {
			log.debug("Eliminando evento: " + calendarBooking.getCalendarBookingId() + " (" + count++ + " de " + total + ")");

			CalendarBookingLocalServiceUtil.deleteCalendarBooking(calendarBooking);
		}

		log.debug("Eventos eliminados");
	}

}
