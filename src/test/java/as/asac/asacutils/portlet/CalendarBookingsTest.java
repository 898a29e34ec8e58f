/*
 * JUnit tests for the calendar actions. They check that each action deletes only the calendar or
 * bookings named by calendarId, and that an id of 0 changes nothing.
 */
package as.asac.asacutils.portlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;

import org.junit.Test;

import standin.Store;

public class CalendarBookingsTest extends PortletTestCase {

	@Test
	public void testDeleteCalendar() throws Exception {
		// The action must also report the calendarbookings tab, and calendar 54002 must survive.
		assertEquals("calendarbookings", action("deleteCalendar", "calendarId=54001").tabs());

		assertNull(get(Calendar.class, 54001));
		assertNotNull(get(Calendar.class, 54002));
	}

	@Test
	public void testDeleteCalendarBookings() throws Exception {
		assertEquals("calendarbookings", action("deleteCalendarBookings", "calendarId=54001").tabs());

		// Bookings of calendar 54002 are untouched.
		assertEquals(0, Store.find(CalendarBooking.class, "calendarId", 54001L).size());
		assertEquals(1, Store.find(CalendarBooking.class, "calendarId", 54002L).size());
	}

	@Test
	public void testNoCalendar() throws Exception {
		// With id 0, the zero guard skips the calendar delete and the booking delete removes
		// nothing, so both totals stay at the sample counts.
		action("deleteCalendar", "calendarId=0");
		action("deleteCalendarBookings", "calendarId=0");

		assertEquals(2, Store.find(Calendar.class).size());
		assertEquals(4, Store.find(CalendarBooking.class).size());
	}

}
