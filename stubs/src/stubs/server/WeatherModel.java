// Stand-in for the weather feed's data: a deterministic model of a place's weather from its coordinates and today's date.
package stubs.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;

final class WeatherModel {
	private static final String[] WIND = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
			"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

	private final double mLat;
	private final double mLon;

	WeatherModel(double lat, double lon) {
		mLat = lat;
		mLon = lon;
	}

	String document(String city, String state, String where) {
		// The UTC offset is longitude over 15, rounded (lon -73.9 gives -5), so local time here
		// ignores real time zones and daylight saving, unlike live observations.
		int offset = (int) Math.round(mLon / 15);
		LocalDateTime now = LocalDateTime.now(ZoneOffset.ofHours(offset));
		LocalDate today = now.toLocalDate();
		int minute = now.getHour() * 60 + now.getMinute();
		int[] sun = sun(today, offset);
		boolean night = minute < sun[0] || minute > sun[1];
		int high = high(today), low = low(today), wind = wind(today);
		int temp = (int) Math.round(low + (high - low) * (1 + Math.cos(2 * Math.PI * (minute - 900) / 1440)) / 2);
		int humidity = 35 + rnd(today, 6, 60);
		int realfeel = temp - Math.max(0, wind - 20) / 5 + (temp > 25 && humidity > 60 ? 3 : 0);
		int icon = night ? nightIcon(today) : dayIcon(today);
		int uv = night ? 0 : Math.max(0, (int) Math.round(11 * Math.cos(Math.toRadians(mLat - declination(today)))) - (icon >= 6 ? 4 : 0));
		String base = "http://brog.accu-weather.com/widget/brog/";
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weather>\n<local>\n");
		el(sb, "city", city);
		el(sb, "state", state);
		el(sb, "lat", String.valueOf(mLat));
		el(sb, "lon", String.valueOf(mLon));
		el(sb, "time", String.format("%d:%02d", minute / 60, minute % 60));
		el(sb, "timeZone", String.valueOf(offset));
		el(sb, "obsDaylight", "0");
		el(sb, "currentGmtOffset", String.valueOf(offset));
		sb.append("</local>\n<currentconditions>\n");
		el(sb, "url", base + "current/" + where);
		el(sb, "temperature", String.valueOf(temp));
		el(sb, "realfeel", String.valueOf(realfeel));
		el(sb, "humidity", humidity + "%");
		el(sb, "weathericon", String.valueOf(icon));
		el(sb, "windspeed", String.valueOf(wind));
		el(sb, "winddirection", WIND[rnd(today, 7, WIND.length)]);
		sb.append("<uvindex index=\"").append(uv).append("\"/>\n</currentconditions>\n<forecast>\n");
		el(sb, "url", base + "forecast/" + where);
		for (int i = 0; i < 4; i++) {
			LocalDate d = today.plusDays(i);
			int[] s = sun(d, offset);
			sb.append("<day>\n");
			el(sb, "obsdate", d.getMonthValue() + "/" + d.getDayOfMonth() + "/" + d.getYear());
			el(sb, "daycode", d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
			el(sb, "sunrise", clock(s[0]));
			el(sb, "sunset", clock(s[1]));
			sb.append("<daytime>\n");
			el(sb, "weathericon", String.valueOf(dayIcon(d)));
			el(sb, "hightemperature", String.valueOf(high(d)));
			el(sb, "lowtemperature", String.valueOf(low(d)));
			sb.append("</daytime>\n<nighttime>\n");
			el(sb, "weathericon", String.valueOf(nightIcon(d)));
			sb.append("</nighttime>\n</day>\n");
		}
		return sb.append("</forecast>\n</weather>\n").toString();
	}

	private double mean(LocalDate d) {
		double season = Math.cos(2 * Math.PI * (d.getDayOfYear() - 200) / 365.25) * Math.signum(mLat);
		double a = Math.abs(mLat);
		return 28 - 0.35 * a + 0.2 * a * season + rnd(d, 1, 9) - 4;
	}

	private int high(LocalDate d) {
		return (int) Math.round(mean(d) + 5);
	}

	private int low(LocalDate d) {
		return (int) Math.round(mean(d) - 4 - rnd(d, 2, 4));
	}

	private int wind(LocalDate d) {
		return 3 + rnd(d, 3, 50);
	}

	private int dayIcon(LocalDate d) {
		if (high(d) >= 35) return 30;
		if (high(d) <= -5) return 31;
		if (wind(d) >= 48) return 32;
		int c = 1 + rnd(d, 4, 29);
		boolean snow = (c >= 19 && c <= 26) || c == 29;
		return snow && low(d) > 2 ? 12 + c % 7 : c;
	}

	private int nightIcon(LocalDate d) {
		int c = 33 + rnd(d, 5, 12);
		return c >= 43 && low(d) > 2 ? c - 4 : c;
	}

	private static double declination(LocalDate d) {
		return 23.44 * Math.sin(2 * Math.PI * (284 + d.getDayOfYear()) / 365);
	}

	private int[] sun(LocalDate d, int offset) {
		double cosH = -Math.tan(Math.toRadians(mLat)) * Math.tan(Math.toRadians(declination(d)));
		double h = Math.min(150, Math.max(30, Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH))))));
		double noon = 720 - (mLon - 15 * offset) * 4;
		return new int[] {(int) Math.round(noon - h * 4), (int) Math.round(noon + h * 4)};
	}

	private static String clock(int minute) {
		int h = minute / 60 % 12;
		return String.format("%d:%02d %s", h == 0 ? 12 : h, minute % 60, minute < 720 ? "AM" : "PM");
	}

	/**
	 * Every figure is drawn from this hash of coordinates, day and salt, so a place's weather
	 * stays fixed all day and repeats across runs.
	 */
	private int rnd(LocalDate d, int salt, int n) {
		long h = Math.round(mLat * 100) * 0x9E3779B97F4A7C15L ^ Math.round(mLon * 100) * 0xC2B2AE3D27D4EB4FL
				^ (d.toEpochDay() * 31 + salt) * 0x165667B19E3779F9L;
		h ^= h >>> 29;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 32;
		return (int) Math.floorMod(h, (long) n);
	}

	private static void el(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(StandInServer.xml(value)).append("</").append(name).append(">\n");
	}
}
