/*
 * Time helpers that always read instants in the Asia/Tokyo zone, whatever the device zone is:
 * start of day, date formatting, today and weekday checks, and minutes until the next clock time.
 * Every method builds its Calendar through jstCalendar, and the checks read the current time
 * through now().
 */
package jp.co.valvilio.appmarket.common.android;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.TimeZone;

public final class TimeUtil {

	public static final int SECONDS_FOR_A_MINUTE = 60;
	public static final int SECONDS_FOR_A_DAY = 86400;
	public static final int MINUTES_FOR_AN_HOUR = 60;
	public static final int HOURS_FOR_A_DAY = 24;
	public static final int MINUTES_FOR_A_DAY = 1440;
	public static final long MSECS_FOR_A_DAY = 86400000L;
	public static final long MSECS_FOR_AN_HOUR = 3600000L;
	
	private TimeUtil(){}
	
	public static long now() {
		return System.currentTimeMillis();
	}

	/** JSTにおける開始時刻のmsecを取得 */
	public static long jstStartOfDay(long utcLong){
		// Example: an instant at 15:40 Tokyo time returns 00:00:00.000 of that same Tokyo day, as
		// epoch milliseconds.
		final Calendar jstCalendar = jstCalendar(utcLong);
		jstCalendar.set(Calendar.HOUR_OF_DAY, 0);
		jstCalendar.set(Calendar.MINUTE, 0);
		jstCalendar.set(Calendar.SECOND, 0);
		jstCalendar.set(Calendar.MILLISECOND, 0);
		return jstCalendar.getTimeInMillis();						
	}
	
	/** JSTのCalendarを取得 */
	public static Calendar jstCalendar(long utcLong){
		// A new Calendar is built on each call, so callers may change the returned instance
		// freely.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		cal.setTimeInMillis(utcLong);
		return cal;
	}
	
	/** yyyy/MM/dd形式の文字列化 */
	public static CharSequence yyyyMMddStr(long val){
		Calendar cal = jstCalendar(val);
		return DateFormat.format("yyyy/MM/dd", cal);
	}

	/** 本日の曜日か */
	public static boolean isTodayWeekOfDay(int weekday){
		// weekday is an index from 0 to 6 with 0 for Sunday, not a Calendar constant. The range
		// check runs first, so input outside that range returns false instead of indexing past the
		// array.
		final int[] weekDayIndexes = { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };
		return(0 <= weekday && weekDayIndexes.length > weekday && jstCalendar(now()).get(Calendar.DAY_OF_WEEK) == weekDayIndexes[weekday]);
	}
	
	/** 本日か、判定 */
	public static boolean isToday(long time){
		final Calendar nowCalendar = jstCalendar(now());
		final Calendar calendar = jstCalendar(time);
		// Both day of year and year must match, so the same date in another year is not today.
		return nowCalendar.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) &&
				nowCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR);
	}
	
	/** 次のは何分後か(当日を優先) */
	public static int minutesForNextClockTime(int hour, int min){
		// Counts whole minutes from the current Tokyo clock to hour:min; a target earlier in the
		// day, or at exactly the current minute, rolls over to the next day.
		Calendar jstCalendar = jstCalendar(now());
		int nowHour = jstCalendar.get(Calendar.HOUR_OF_DAY);
		int nowMin = jstCalendar.get(Calendar.MINUTE);
		int minutes;
		// Example for the second branch: now 9:50, target 11:05 gives (11 - 9) * 60 + 5 - 50 = 75.
		if(hour == nowHour && nowMin < min){
			// 同時で、nミニット以内に届くなら、n - nowMinutes
			minutes = min - nowMin;
		}else if(nowHour < hour){
			// 次の時刻が将来の何時間と何分後か
			minutes = (hour - nowHour) * MINUTES_FOR_AN_HOUR + min - nowMin;
		}else{
			// 翌日の時刻まで
			minutes = hour * MINUTES_FOR_AN_HOUR + min;
			// Example for this branch: now 10:30, target 10:15 gives 615, plus 13 * 60 for 1395,
			// plus 60 - 30 for 1425.
			minutes += (HOURS_FOR_A_DAY - 1 - nowHour) * MINUTES_FOR_AN_HOUR;
			minutes += MINUTES_FOR_AN_HOUR - nowMin;
		}
		return minutes;
	}
	
}
