package cn.galdarix.main.activity.fitutils;

// Holder of the date/time choice callback implemented by the plan screens.

public class DateTimePickDialogUtil {

	/**
	 * Called once the user confirms a date or time choice; it passes no value.
	 */
	public interface TimeChoiseListener {
		void timeOk();
	}
}
