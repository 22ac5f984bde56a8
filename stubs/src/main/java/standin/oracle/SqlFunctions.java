// Part of the Oracle stand-in (see StandinDriver): the stand-alone SQL functions of the
// IdM database, created in every stand-in database as H2 aliases. Dates come back as Oracle's
// TO_CHAR(d, 'MONTH DD, YYYY') gives them (month upper case, padded to nine characters), the form
// the deprovisioning mails turn into "June 10, 2024".
package standin.oracle;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class SqlFunctions {
	// SQL name, Java method
	static final String[][] ALIASES = {
		{ "ADD_BUSINESS_DAYS", "addBusinessDays" },
		{ "FIRST_BUSINESS_DAY_NEXT_MONTH", "firstBusinessDayNextMonth" },
	};
	private static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM", Locale.ENGLISH);
	private static final DateTimeFormatter DAY_YEAR = DateTimeFormatter.ofPattern("dd, yyyy", Locale.ENGLISH);

	/** today plus days business days (Monday to Friday) */
	public static String addBusinessDays(int days) {
		LocalDate d = LocalDate.now();
		int step = days < 0 ? -1 : 1;
		for (int left = Math.abs(days); left > 0;) {
			d = d.plusDays(step);
			if (isBusinessDay(d))
				left--;
		}
		return format(d);
	}

	/** the first Monday-to-Friday day of next month */
	public static String firstBusinessDayNextMonth() {
		LocalDate d = LocalDate.now().withDayOfMonth(1).plusMonths(1);
		while (!isBusinessDay(d))
			d = d.plusDays(1);
		return format(d);
	}

	private static boolean isBusinessDay(LocalDate d) {
		return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY;
	}

	static String format(LocalDate d) {
		return String.format("%-9s %s", d.format(MONTH).toUpperCase(Locale.ENGLISH), d.format(DAY_YEAR));
	}
}
