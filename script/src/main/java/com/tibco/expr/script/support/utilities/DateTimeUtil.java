/*
 * Builds XML Schema date, time, datetime and duration values for scripts, returning each calendar
 * wrapped in JsXmlGregrorianCalendar. Inputs arrive as lexical strings parsed by DatatypeFactory,
 * existing calendars, java.util.Date, or script-engine NativeDate objects read by reflection, and
 * each path ends in a factory call that clears the fields not belonging to the requested kind. A
 * 24:00:00 time is turned into hour 0 on most paths without advancing the day. Subtracting two
 * calendars estimates the gap and then steps day by day to an exact Duration. The factory and the
 * reflected NativeDate method are created lazily and cached in instance fields without locking.
 */
package com.tibco.expr.script.support.utilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.script.ScriptException;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

public class DateTimeUtil extends ScriptUtil {
	/**
	 * Marks an absent field: passing it to a setter or factory method leaves that field unset.
	 */
	public final static int UNDEFINED = DatatypeConstants.FIELD_UNDEFINED;
	
	/**
	 * Created on first use by getFactory; read it only through that method.
	 */
	private DatatypeFactory datatypeFactory;
	private static final TimeZone GMT_TIME_ZONE = TimeZone.getTimeZone("GMT");

	private static final int MILLIS_PER_SECOND = 1000;
	private static final int MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;
	private static final int MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
	/**
	 * 86,400,000 fits in an int, and durationBetween multiplies it by a long day count, so the
	 * product is computed in long.
	 */
	private static final int MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;

	/**
	 * toDate compares exact class names against these three, so subclasses of them are not
	 * recognized.
	 */
	private static final String NATIVE_DATE_MOZILLA = "org.mozilla.javascript.NativeDate";
	private static final String NATIVE_DATE_SUN_INTERNAL = "sun.org.mozilla.javascript.internal.NativeDate";
	private static final String NATIVE_DATE_TIBCO = "com.tibco.n2.javascript.NativeDate";

	/**
	 * Resolved from the first NativeDate class converted and reused for every later conversion.
	 */
	private Method jsTimeValueMethod;
	/**
	 * Set to false after any reflective failure and never reset, so from then on toDate rejects
	 * every non-Date input for this instance.
	 */
	private boolean jsConversionEnabled = true;

	protected DateTimeUtil() {
	}

	public static DateTimeUtil newInstance() {
		return new DateTimeUtil();
	}

	/**
	 * Wraps unconditionally; asJsCalendar below skips the wrap when the calendar is already a
	 * wrapper.
	 */
	private static XMLGregorianCalendar toJsCalendar(XMLGregorianCalendar calendar) {
		return new JsXmlGregrorianCalendar(calendar);
	}

	private static XMLGregorianCalendar asJsCalendar(XMLGregorianCalendar calendar) {
		return calendar instanceof JsXmlGregrorianCalendar ? calendar : new JsXmlGregrorianCalendar(calendar);
	}

	public XMLGregorianCalendar createDate() {
		return createDate(new Date());
	}

	/**
	 * A null or unrecognized argument reaches toDate, which throws; a Date or NativeDate yields a
	 * date with no timezone.
	 */
	public XMLGregorianCalendar createDate(Object d) {
		if(d instanceof String) {
			return this.createDate((String)d);
		}
		else if(d instanceof XMLGregorianCalendar) {
			return this.createDate((XMLGregorianCalendar)d);
		}
		return createDate(toDate(d), false);
	}

	/**
	 * Accepts any lexical form the factory parses and then clears time and zone, so a datetime
	 * string with an offset keeps only its written year, month and day.
	 */
	public XMLGregorianCalendar createDate(String d) {
		XMLGregorianCalendar calendar = getFactory().newXMLGregorianCalendar(d);
		calendar = toJsCalendar(calendar);
		calendar.setHour(UNDEFINED);
		calendar.setMinute(UNDEFINED);
		calendar.setSecond(UNDEFINED);
		calendar.setMillisecond(UNDEFINED);
		calendar.setTimezone(UNDEFINED);
		return calendar;
	}

	/**
	 * Copies the written year, month and day without normalizing, so the zone is dropped rather
	 * than applied.
	 */
	public XMLGregorianCalendar createDate(XMLGregorianCalendar d) {
		return createDate(d.getYear(), d.getMonth(), d.getDay());
	}

	/**
	 * With local set, the calendar is first normalized to UTC, which can move the day: 23:30 at
	 * -02:00 becomes 01:30 of the next day before the time fields are cleared.
	 */
	public XMLGregorianCalendar createDate(XMLGregorianCalendar d, boolean local) {
		if (local) {
			XMLGregorianCalendar calendar = asJsCalendar(d.normalize());
			calendar.setHour(UNDEFINED);
			calendar.setMinute(UNDEFINED);
			calendar.setSecond(UNDEFINED);
			calendar.setMillisecond(UNDEFINED);
			calendar.setTimezone(UNDEFINED);
			return calendar;
		}
		return createDate(d);
	}

	public XMLGregorianCalendar createDate(int year, int month, int day) {
		return createDate(year, month, day, UNDEFINED);
	}

	/**
	 * timezone is an offset in minutes, or UNDEFINED for none.
	 */
	public XMLGregorianCalendar createDate(int year, int month, int day, int timezone) {
		return toJsCalendar(getFactory().newXMLGregorianCalendarDate(year, month, day, timezone));
	}

	public XMLGregorianCalendar createTime() {
		return createTime(new Date());
	}

	public XMLGregorianCalendar createTime(Object d) {
		if(d instanceof String) {
			return this.createTime((String)d);
		}
		else if(d instanceof XMLGregorianCalendar) {
			return this.createTime((XMLGregorianCalendar)d);
		}
		return createTime(toDate(d), false);
	}

	/**
	 * The end-of-day form is rewritten to midnight before parsing, matching isEndOfDay on the
	 * numeric paths; the day is not advanced.
	 */
	public XMLGregorianCalendar createTime(String t) {
		if (t.trim().contains("24:00:00")) {
			t = t.replaceAll("24:00:00", "00:00:00");
		}
		XMLGregorianCalendar calendar = getFactory().newXMLGregorianCalendar(t);
		calendar = toJsCalendar(calendar);
		calendar.setYear(UNDEFINED);
		calendar.setMonth(UNDEFINED);
		calendar.setDay(UNDEFINED);
		calendar.setTimezone(UNDEFINED);
		return calendar;
	}

	/**
	 * isEndOfDay maps only an exact 24:00:00 to hour 0.
	 */
	public XMLGregorianCalendar createTime(int hour, int minute, int second, int millisecond, int timezone) {
		hour = isEndOfDay(hour, minute, second) ? 0 : hour;
		return toJsCalendar(getFactory().newXMLGregorianCalendarTime(hour, minute, second, millisecond, timezone));
	}

	public XMLGregorianCalendar createTime(int hour, int minute, int second, BigDecimal fractionalSecond) {
		hour = isEndOfDay(hour, minute, second) ? 0 : hour;
		return toJsCalendar(getFactory().newXMLGregorianCalendarTime(hour, minute, second, fractionalSecond, UNDEFINED));
	}

	/**
	 * Values below 1 are a fraction of a second built from their decimal string, so 0.25 stays
	 * exactly 0.25; larger values are taken as milliseconds and truncated, so 250.7 becomes 250.
	 */
	public XMLGregorianCalendar createTime(int hour, int minute, int second, double fractionalSecond) {
		if (fractionalSecond < 1) {
			hour = isEndOfDay(hour, minute, second) ? 0 : hour;
			return toJsCalendar(getFactory().newXMLGregorianCalendarTime(hour, minute, second,
					new BigDecimal(String.valueOf(fractionalSecond)), UNDEFINED));
		} else {
			return createTime(hour, minute, second, new Double(fractionalSecond).intValue(), UNDEFINED);
		}
	}
	
	/**
	 * The five-argument overload repeats the end-of-day check, which is harmless because hour is
	 * already 0.
	 */
	public XMLGregorianCalendar createTime(int hour, int minute, int second, int millisecond) {
		return createTime(isEndOfDay(hour, minute, second) ? 0 : hour, minute, second, millisecond, UNDEFINED);
	}

	public XMLGregorianCalendar createTime(int hour, int minute, int second) {
		return createTime(hour, minute, second, UNDEFINED);
	}

	/**
	 * Seconds arrive as UNDEFINED, so isEndOfDay cannot match and 24:00 is passed on with hour 24.
	 */
	public XMLGregorianCalendar createTime(int hour, int minute) {
		return createTime(hour, minute, UNDEFINED);
	}

	/**
	 * Keeps only the time fields, without normalizing; date and zone are dropped.
	 */
	public XMLGregorianCalendar createTime(XMLGregorianCalendar t) {
		if (isEndOfDay(t.getHour(), t.getMinute(), t.getSecond())) {
			return toJsCalendar(getFactory().newXMLGregorianCalendarTime(0, t.getMinute(), t.getSecond(), t.getFractionalSecond(), UNDEFINED));
		}
		return toJsCalendar(getFactory().newXMLGregorianCalendarTime(t.getHour(), t.getMinute(), t.getSecond(), t.getFractionalSecond(),
				UNDEFINED));
	}

	/**
	 * With local set, the time is taken after normalizing to UTC, and the sub-second value is then
	 * copied back from d onto the result.
	 */
	public XMLGregorianCalendar createTime(XMLGregorianCalendar d, boolean local) {
		if (local) {
			XMLGregorianCalendar calendar = asJsCalendar(d.normalize());
			calendar.setYear(UNDEFINED);
			calendar.setMonth(UNDEFINED);
			calendar.setDay(UNDEFINED);
			calendar.setMillisecond(d.getMillisecond());
			calendar.setFractionalSecond(d.getFractionalSecond());
			calendar.setTimezone(UNDEFINED);
			return calendar;
		}
		return createTime(d);
	}

	public XMLGregorianCalendar createDatetime() {
		return createDatetime(new Date());
	}

	public XMLGregorianCalendar createDatetime(Object d) {
		if(d instanceof String) {
			return this.createDatetime((String)d);
		}
		else if(d instanceof XMLGregorianCalendar) {
			return this.createDatetime((XMLGregorianCalendar)d, false);
		}
		return createDatetime(toDate(d), false);
	}

	/**
	 * Only the T-prefixed form is rewritten, so the date part stays as written and the day is not
	 * advanced.
	 */
	public XMLGregorianCalendar createDatetime(String d) {
		if (d.trim().contains("T24:00:00")) {
			d = d.replaceAll("T24:00:00", "T00:00:00");
		}
		XMLGregorianCalendar calendar = getFactory().newXMLGregorianCalendar(d);
		return toJsCalendar(calendar);
	}

	/**
	 * With local set, the result is a UTC-normalized copy; otherwise every field, zone included,
	 * is copied as written.
	 */
	public XMLGregorianCalendar createDatetime(XMLGregorianCalendar d, boolean local) {
		if (local) {
			return asJsCalendar(d.normalize());
		}
		else {
			return toJsCalendar(createDatetime(d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), d.getSecond(), d
					.getMillisecond(), d.getTimezone()));
		}
	}

	/**
	 * Year, month and day come from d; time and zone come from t.
	 */
	public XMLGregorianCalendar createDatetime(XMLGregorianCalendar d, XMLGregorianCalendar t) {
		return createDatetime(d.getYear(), d.getMonth(), d.getDay(), t.getHour(), t.getMinute(), t.getSecond(), t.getMillisecond(), t
				.getTimezone());
	}

	public XMLGregorianCalendar createDatetime(int year, int month, int day, int hour, int minute, int second) {
		return createDatetime(year, month, day, hour, minute, second, UNDEFINED, UNDEFINED);
	}

	/**
	 * Same split as the time overload: below 1 is a fraction of a second; otherwise the value is
	 * truncated to milliseconds and the zone is left unset.
	 */
	public XMLGregorianCalendar createDatetime(int year, int month, int day, int hour, int minute, int second, double fractionalSecond) {
		if (fractionalSecond < 1) {
			hour = isEndOfDay(hour, minute, second) ? 0 : hour;
			return toJsCalendar(getFactory().newXMLGregorianCalendar(new BigInteger(String.valueOf(year)), month, day, hour,
					minute, second, new BigDecimal(String.valueOf(fractionalSecond)), UNDEFINED));
		} else {
			return createDatetime(year, month, day, hour, minute, second, new Double(fractionalSecond).intValue());
		}
	}

	public XMLGregorianCalendar createDatetime(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		return createDatetime(year, month, day, hour, minute, second, millisecond, UNDEFINED);
	}

	/**
	 * An int argument in this position selects the millisecond overload below rather than this
	 * one.
	 */
	public XMLGregorianCalendar createDatetime(int year, int month, int day, int hour, int minute, int second, double fractionalSecond,
			int timezone) {
		if (fractionalSecond < 1) {
			hour = isEndOfDay(hour, minute, second) ? 0 : hour;
			return toJsCalendar(getFactory().newXMLGregorianCalendar(new BigInteger(String.valueOf(year)), month, day, hour,
					minute, second, new BigDecimal(String.valueOf(fractionalSecond)), timezone));
		} else {
			return createDatetime(year, month, day, hour, minute, second, new Double(fractionalSecond).intValue(), timezone);
		}
	}

	public XMLGregorianCalendar createDatetime(int year, int month, int day, int hour, int minute, int second, int millisecond,
			int timezone) {
		hour = isEndOfDay(hour, minute, second) ? 0 : hour;
		return toJsCalendar(getFactory().newXMLGregorianCalendar(year, month, day, hour, minute, second, millisecond, timezone));
	}

	public XMLGregorianCalendar createDatetimetz() {
		return createDatetimetz(new Date());
	}

	/**
	 * For a Date, the offset is the JVM default zone's standard plus DST offset at that instant,
	 * in minutes: 3,600,000 plus 3,600,000 ms gives 120. Any other input gets 0.
	 */
	public XMLGregorianCalendar createDatetimetz(Object d) {
		int timezone = 0;
		if (d instanceof Date) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.clear();
			gc.setTime((Date) d);
			int offset = gc.get(Calendar.ZONE_OFFSET);
			int dstOffset = gc.get(Calendar.DST_OFFSET);
			timezone = (offset + dstOffset) / MILLIS_PER_MINUTE;
		}
		return createDatetimetz(d, timezone);
	}

	/**
	 * The timezone argument is used only on the Date and NativeDate path; strings keep their
	 * parsed zone and calendars keep their own zone through createDatetime(Object).
	 */
	public XMLGregorianCalendar createDatetimetz(Object d, int timezone) {
		if(d instanceof String) {
			return this.createDatetimetz((String)d);
		}
		else if(d instanceof XMLGregorianCalendar) {
			return this.createDatetime((XMLGregorianCalendar)d);
		}
		return createDatetimetz(toDate(d), timezone);
	}

	/**
	 * Same parsing as createDatetime(String); any zone comes only from the string.
	 */
	public XMLGregorianCalendar createDatetimetz(String d) {
		if (d.trim().contains("T24:00:00")) {
			d = d.replaceAll("T24:00:00", "T00:00:00");
		}
		XMLGregorianCalendar calendar = getFactory().newXMLGregorianCalendar(d);
		return toJsCalendar(calendar);
	}

	/**
	 * Replaces the zone with the argument without shifting the other fields, so the result names a
	 * different instant when the zones differ.
	 */
	public XMLGregorianCalendar createDatetimetz(XMLGregorianCalendar d, int timezone) {
		return createDatetimetz(d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), d.getSecond(), d.getMillisecond(),
				timezone);
	}

	public XMLGregorianCalendar createDatetimetz(XMLGregorianCalendar d, XMLGregorianCalendar t, int timezone) {
		return createDatetimetz(d.getYear(), d.getMonth(), d.getDay(), t.getHour(), t.getMinute(), t.getSecond(), t.getMillisecond(),
				timezone);
	}

	public XMLGregorianCalendar createDatetimetz(int year, int month, int day, int hour, int minute, int second, int timezone) {
		return createDatetimetz(year, month, day, hour, minute, second, UNDEFINED, timezone);
	}

	public XMLGregorianCalendar createDatetimetz(int year, int month, int day, int hour, int minute, int second, double fractionalSecond,
			int timezone) {
		if (fractionalSecond < 1) {
			hour = isEndOfDay(hour, minute, second) ? 0 : hour;
			return toJsCalendar(getFactory().newXMLGregorianCalendar(new BigInteger(String.valueOf(year)), month, day, hour,
					minute, second, new BigDecimal(String.valueOf(fractionalSecond)), timezone));
		} else {
			return createDatetimetz(year, month, day, hour, minute, second, new Double(fractionalSecond).intValue(), timezone);
		}
	}

	public XMLGregorianCalendar createDatetimetz(int year, int month, int day, int hour, int minute, int second, int millisecond,
			int timezone) {
		hour = isEndOfDay(hour, minute, second) ? 0 : hour;
		return toJsCalendar(getFactory().newXMLGregorianCalendar(year, month, day, hour, minute, second, millisecond, timezone));
	}

	/**
	 * compareTo returns 1 when the fraction is below one; otherwise intValue truncates it and the
	 * value is treated as milliseconds.
	 */
	public XMLGregorianCalendar createDatetimetz(int year, int month, int day, int hour, int minute, int second,
			BigDecimal fractionalSecond, int timezone) {
		if (BigDecimal.ONE.compareTo(fractionalSecond) == 1) {
			hour = isEndOfDay(hour, minute, second) ? 0 : hour;
			return toJsCalendar(getFactory().newXMLGregorianCalendar(new BigInteger(String.valueOf(year)), month, day, hour,
					minute, second, fractionalSecond, timezone));
		} else {
			return createDatetimetz(year, month, day, hour, minute, second, fractionalSecond.intValue(), timezone);
		}
	}

	/**
	 * A Number is taken as milliseconds and longValue drops any fraction; null falls through to
	 * the exception.
	 */
	public Duration createDuration(Object d) {
		if (d instanceof String) {
			return createDuration((String) d);
		}
		else if (d instanceof Number) {
			return createDuration(((Number) d).longValue());
		}
		else if (d instanceof Duration) {
			return (Duration) d;
		}
		else {
			throw new IllegalArgumentException("Can't convert into Duration " + d);
		}
	}

	public Duration createDuration(String d) {
		return getFactory().newDuration(d);
	}

	/**
	 * The sign of the millisecond count gives the sign of the resulting Duration.
	 */
	public Duration createDuration(long d) {
		return getFactory().newDuration(d);
	}

	private Duration newDuration(boolean isPositive, int years, int months, int days, int hours, int minutes, int seconds) {
		return getFactory().newDuration(isPositive, years, months, days, hours, minutes, seconds);
	}

	/**
	 * Every field is truncated by longValue except seconds, whose string form keeps a fraction
	 * such as 1.5 exactly; the sign comes only from isPositive.
	 */
	public Duration createDuration(boolean isPositive, Number years, Number months, Number days, Number hours, Number minutes,
			Number seconds) {
		return getFactory().newDuration(isPositive, BigInteger.valueOf(years.longValue()), BigInteger.valueOf(months.longValue()),
				BigInteger.valueOf(days.longValue()), BigInteger.valueOf(hours.longValue()), BigInteger.valueOf(minutes.longValue()),
				new BigDecimal(String.valueOf(seconds)));
	}

	/**
	 * Any single negative field makes the whole duration negative using magnitudes, so 1 day and
	 * -2 hours yields minus 1 day 2 hours, not plus 22 hours.
	 */
	public Duration createDuration(int years, int months, int days, int hours, int minutes, int seconds) {
		// Ensures that the Duration is always created using the existing newDuration method which requires all positive
		// values.
		if (years >= 0 && months >= 0 && days >= 0 && hours >= 0 && minutes >= 0 && seconds >= 0) {
			return newDuration(true, years, months, days, hours, minutes, seconds);
		} else {
			return newDuration(false, Math.abs(years), Math.abs(months), Math.abs(days), Math.abs(hours), Math.abs(minutes), Math
					.abs(seconds));
		}
	}
	
	/**
	 * Hours, minutes and seconds are passed as UNDEFINED, which leaves them unset in the Duration.
	 */
	public Duration createDuration(int years, int months, int days) {
		// Ensures that the Duration is always created using the existing newDuration method which requires all positive
		// values.
		if (years >= 0 && months >= 0 && days >= 0) {
			return newDuration(true, years, months, days, UNDEFINED, UNDEFINED, UNDEFINED);
		} else {
			return newDuration(false, Math.abs(years), Math.abs(months), Math.abs(days), UNDEFINED, UNDEFINED, UNDEFINED);
		}
	}

	/**
	 * Works on a clone, so the caller's calendar is left unchanged.
	 */
	public XMLGregorianCalendar subtract(XMLGregorianCalendar d, Duration duration) {
		XMLGregorianCalendar xgc = (XMLGregorianCalendar) d.clone();
		xgc.add(duration.negate());
		return asJsCalendar(xgc);
	}

	/**
	 * The result is positive when d1 is later. Equal inputs take the else branch and give a zero
	 * duration. Mixing a zoned and an unzoned calendar throws ScriptException.
	 */
	public Duration subtract(XMLGregorianCalendar d1, XMLGregorianCalendar d2) throws ScriptException {
		if (d1.getTimezone() != UNDEFINED && d2.getTimezone() != UNDEFINED || d1.getTimezone() == UNDEFINED
				&& d2.getTimezone() == UNDEFINED) {
			//Get the normalized version of both the dates.
			GregorianCalendar gcal1 = d1.normalize().toGregorianCalendar();
			GregorianCalendar gcal2 = d2.normalize().toGregorianCalendar();
			// The sign comes from compare below, so only the absolute gap is needed here;
			// durationBetween is always called earlier-to-later and negated when d1 is the earlier
			// one, with both normalized so that their calendar days are taken in one timezone.
			long millisDiff = Math.abs(gcal1.getTimeInMillis() - gcal2.getTimeInMillis());

			if (d1.compare(d2) == DatatypeConstants.GREATER) {
				return durationBetween(d2.normalize(), d1.normalize(), millisDiff);
			} else {
				return durationBetween(d1.normalize(), d2.normalize(), millisDiff).negate();
			}
		} else {
			throw new ScriptException("Both dates need to have timezone specified or not specified");
		}
	}

	// Returns fractional seconds as a Bigdecimal
	public BigDecimal getFractionalSecond(Duration d) {
		// getField returns null when seconds are unset; otherwise a value such as 12.345 minus the
		// whole 12 gives 0.345.
		BigDecimal decimalSecond = (BigDecimal) d.getField(DatatypeConstants.SECONDS);
		if (decimalSecond == null) {
			return new BigDecimal(0);
		}
		return decimalSecond.subtract(new BigDecimal(d.getSeconds()));
	}

	// Returns fractional seconds as milliseconds
	public int getMilliseconds(Duration d) {
		BigDecimal decimalSecond = getFractionalSecond(d);
		if (decimalSecond.equals(new BigDecimal(0))) {
			return 0;
		} else {
			// 0.345 becomes 345; any digits past the third are truncated, so 0.3456 also gives
			// 345.
			return (decimalSecond.movePointRight(3)).intValue();
		}
	}

	/**
	 * from must not be later than to. The loop only ever moves forward a whole day at a time until
	 * the day matches, so it relies on the starting estimate not landing past to's day.
	 */
	private Duration durationBetween(XMLGregorianCalendar from, XMLGregorianCalendar to, long millisDiff) {
		long days = 0;

		// For 10 days 3 hours, days is 10 and is cut to 3, so dd starts at 3 days 3 hours and the
		// loop walks the remaining days; spans up to 7 days keep their exact day count.
		if (millisDiff > MILLIS_PER_DAY) {
			days = millisDiff / MILLIS_PER_DAY;
			// If number of days is greater than 7, reduce it by 7 and calculate the duration
			if (days > 7) {
				days = days - 7;
			}
		}

		// An exactly one-day gap takes the second branch with days still 0, giving one day either
		// way.
		Duration dd = (millisDiff > MILLIS_PER_DAY ? createDuration(millisDiff % MILLIS_PER_DAY) : createDuration(millisDiff))
				.add(createDuration(days * MILLIS_PER_DAY));
		XMLGregorianCalendar xgc2 = (XMLGregorianCalendar) from.clone();
		xgc2.add(dd);

		// Step forward day by day until the same day is reached, then adjust by the remaining difference
		do {
			Duration duration = null;
			// Only year, month and day are compared here; the time of day is reconciled in the
			// else branch.
			if (xgc2.getYear() != to.getYear() || xgc2.getMonth() != to.getMonth() || xgc2.getDay() != to.getDay()) {
				duration = createDuration(MILLIS_PER_DAY);
			} else {
				// LESSER means xgc2 has passed to, so the correction is negative.
				switch (to.compare(xgc2)) {
				case DatatypeConstants.LESSER:
					GregorianCalendar d1 = xgc2.toGregorianCalendar();
					GregorianCalendar d2 = to.toGregorianCalendar();
					duration = createDuration(d1.getTimeInMillis() - d2.getTimeInMillis()).negate();
					break;
				case DatatypeConstants.GREATER:
					d1 = to.toGregorianCalendar();
					d2 = xgc2.toGregorianCalendar();
					duration = createDuration(d1.getTimeInMillis() - d2.getTimeInMillis());
					break;
				default:
					duration = createDuration(0);
					break;
				}
			}
			// A zero correction means xgc2 already equals to, so dd is the exact answer.
			if (duration.equals(createDuration(0))) {
				return dd;
			}
			dd = dd.add(duration);
			xgc2.add(duration);
		} while (xgc2.compare(to) != DatatypeConstants.EQUAL);
		return dd;
	}

	/**
	 * The checked DatatypeConfigurationException is rethrown unchecked, so callers see no checked
	 * exception.
	 */
	private DatatypeFactory getFactory() {
		if (datatypeFactory == null) {
			try {
				datatypeFactory = DatatypeFactory.newInstance();
			} catch (DatatypeConfigurationException ex) { // Should never happen
				throw new RuntimeException(ex);
			}
		}
		return datatypeFactory;
	}

	/**
	 * Returns GMT datetime of the given calendar.
	 */
	public XMLGregorianCalendar getGMTDateTime(XMLGregorianCalendar xmlCal) {
		// An unzoned calendar is taken to be GMT already: its fields are copied and labeled with
		// zone 0.
		if (xmlCal.getTimezone() == UNDEFINED) {
			return createDatetime(xmlCal.getYear(), xmlCal.getMonth(), xmlCal.getDay(), xmlCal.getHour(), xmlCal.getMinute(),
					xmlCal.getSecond(), xmlCal.getMillisecond(), 0);
		}
		// The zoned instant is re-read in GMT, so 10:00 at +02:00 becomes 08:00; GMT has no offset
		// or DST, so the computed zone is 0.
		GregorianCalendar gmtCal = new GregorianCalendar(GMT_TIME_ZONE);
		gmtCal.setTimeInMillis(xmlCal.toGregorianCalendar().getTimeInMillis());
		int timezone = (gmtCal.get(Calendar.ZONE_OFFSET) + gmtCal.get(Calendar.DST_OFFSET)) / MILLIS_PER_MINUTE;
		// Calendar months start at 0, hence the +1 for the XML month.
		return createDatetime(gmtCal.get(Calendar.YEAR), gmtCal.get(Calendar.MONTH) + 1, gmtCal.get(Calendar.DAY_OF_MONTH),
				gmtCal.get(Calendar.HOUR_OF_DAY), gmtCal.get(Calendar.MINUTE), gmtCal.get(Calendar.SECOND),
				gmtCal.get(Calendar.MILLISECOND), timezone);
	}

	/**
	 * Returns GMT date of the given calendar.
	 */
	public XMLGregorianCalendar getGMTDate(XMLGregorianCalendar xmlCal) {
		// For an unzoned input the result matches getGMTDateTime, time fields included.
		if (xmlCal.getTimezone() == UNDEFINED) {
			return createDatetime(xmlCal.getYear(), xmlCal.getMonth(), xmlCal.getDay(), xmlCal.getHour(), xmlCal.getMinute(),
					xmlCal.getSecond(), xmlCal.getMillisecond(), 0);
		}
		GregorianCalendar gmtCal = new GregorianCalendar(GMT_TIME_ZONE);
		gmtCal.setTimeInMillis(xmlCal.toGregorianCalendar().getTimeInMillis());
		// Keeps only the GMT year, month and day, labeled with zone 0.
		return createDatetime(gmtCal.get(Calendar.YEAR), gmtCal.get(Calendar.MONTH) + 1, gmtCal.get(Calendar.DAY_OF_MONTH),
				UNDEFINED, UNDEFINED, UNDEFINED, UNDEFINED, 0);
	}

	/**
	 * Returns GMT time of the given calendar.
	 */
	public XMLGregorianCalendar getGMTTime(XMLGregorianCalendar xmlCal) {
		// For an unzoned input the date fields are kept, as in getGMTDateTime.
		if (xmlCal.getTimezone() == UNDEFINED) {
			return createDatetime(xmlCal.getYear(), xmlCal.getMonth(), xmlCal.getDay(), xmlCal.getHour(), xmlCal.getMinute(),
					xmlCal.getSecond(), xmlCal.getMillisecond(), 0);
		}
		GregorianCalendar gmtCal = new GregorianCalendar(GMT_TIME_ZONE);
		gmtCal.setTimeInMillis(xmlCal.toGregorianCalendar().getTimeInMillis());
		// Year, month and day are left unset, so only the GMT time and zone 0 remain.
		return createDatetime(UNDEFINED, UNDEFINED, UNDEFINED, gmtCal.get(Calendar.HOUR_OF_DAY), gmtCal.get(Calendar.MINUTE),
				gmtCal.get(Calendar.SECOND),
				gmtCal.get(Calendar.MILLISECOND), 0);
	}
	
	/**
	 * Checks run in order: null, then Date, then the NativeDate names if reflection is still
	 * enabled.
	 */
	private Date toDate(Object date) {
		if (date != null) {
			Class clazz = date.getClass();
			if (date instanceof Date) {
				return (Date) date;
			}
			if (jsConversionEnabled) {
				if (NATIVE_DATE_SUN_INTERNAL.equals(clazz.getName()) || NATIVE_DATE_MOZILLA.equals(clazz.getName())
						|| NATIVE_DATE_TIBCO.equals(clazz.getName())) {
					return convertViaJsTimeValue(clazz, date);
				} else {
					throw new IllegalArgumentException("Can't convert into Date: " + date);
				}
			}
			throw new RuntimeException("Can't invoke function getJSTimeValue() to convert into Date: " + date);
		}
		throw new IllegalArgumentException("Can't convert a null object into Date");
	}

	/**
	 * getDeclaredMethod looks only at the class itself, not at inherited methods. The returned
	 * double is used as epoch milliseconds, and the long cast drops any fraction.
	 */
	private Date convertViaJsTimeValue(Class clazz, Object date) {
		if (!jsConversionEnabled)
			throw new IllegalArgumentException("Can't convert into Date: " + date);
		if (jsTimeValueMethod == null) {
			try {
				jsTimeValueMethod = clazz.getDeclaredMethod("getJSTimeValue");
				jsTimeValueMethod.setAccessible(true);
			} catch (NoSuchMethodException e) {
				jsConversionEnabled = false;
				throw new RuntimeException("Can't invoke function getJSTimeValue() to convert into Date: " + date);
			}
		}
		try {
			Double timeValue = (Double) jsTimeValueMethod.invoke(date);
			return new Date((long) timeValue.doubleValue());
		} catch (IllegalAccessException e) {
			jsConversionEnabled = false;
			throw new RuntimeException("IllegalAccessException while converting into Date: " + date, e);
		} catch (InvocationTargetException e) {
			jsConversionEnabled = false;
			throw new RuntimeException("InvocationTargetException while converting into Date: " + date, e);
		}
	}

	/**
	 * The fields are the wall-clock values of the JVM default time zone; without includeTimeZone
	 * the date carries no zone.
	 */
	public XMLGregorianCalendar createDate(Date d, boolean includeTimeZone) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.clear();
		gc.setTime(d);
		int timezone = UNDEFINED;
		if (includeTimeZone) {
			int offset = gc.get(Calendar.ZONE_OFFSET);
			int dstOffset = gc.get(Calendar.DST_OFFSET);
			timezone = (offset + dstOffset) / MILLIS_PER_MINUTE;
		}
		return createDate(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DAY_OF_MONTH), timezone);
	}	
	
	/**
	 * HOUR_OF_DAY never reaches 24, so the end-of-day mapping never applies on this path.
	 */
	public XMLGregorianCalendar createTime(Date d, boolean includeTimeZone) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.clear();
		gc.setTime(d);
		int timezone = UNDEFINED;
		if (includeTimeZone) {
			int offset = gc.get(Calendar.ZONE_OFFSET);
			int dstOffset = gc.get(Calendar.DST_OFFSET);
			timezone = (offset + dstOffset) / MILLIS_PER_MINUTE;
		}
		return createTime(gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND), gc
				.get(Calendar.MILLISECOND), timezone);
	}	
	
	/**
	 * Same field extraction as createDate(Date, boolean), keeping the full date and time.
	 */
	public XMLGregorianCalendar createDatetime(Date d, boolean includeTimeZone) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.clear();
		gc.setTime(d);
		int timezone = UNDEFINED;
		if (includeTimeZone) {
			int offset = gc.get(Calendar.ZONE_OFFSET);
			int dstOffset = gc.get(Calendar.DST_OFFSET);
			timezone = (offset + dstOffset) / MILLIS_PER_MINUTE;
		}
		return createDatetime(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DAY_OF_MONTH), gc
				.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND), gc
				.get(Calendar.MILLISECOND), timezone);
	}	
	
	/**
	 * The fields come from the default zone but are labeled with the given zone without shifting,
	 * so passing 0 marks local wall-clock time as UTC.
	 */
	public XMLGregorianCalendar createDatetimetz(Date d, int timezone) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.clear();
		gc.setTime(d);
		return createDatetime(gc.get(Calendar.YEAR), gc.get(Calendar.MONTH) + 1, gc.get(Calendar.DAY_OF_MONTH), gc
				.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND), gc
				.get(Calendar.MILLISECOND), timezone);
	}

    /**
     * Only an exact 24, 0, 0 matches; an UNDEFINED minute or second never does.
     */
    private boolean isEndOfDay(int hour, int minute, int second) {
    	if (hour == 24 && minute == 0 && second == 0) {
    		return true;
    	}
    	return false;
    }

    /**
     * Returns a new instance on every call rather than a shared one, typed as ScriptUtil.
     */
    public static ScriptUtil getInstance() {
		return newInstance();
	}

}
