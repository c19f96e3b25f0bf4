/* Stand-in for the management server's date formatter. */
package com.hp.mx.portal.ui;

import java.text.DateFormat;
import java.util.Date;

public class MxDateAndTime {
	private Date date = new Date();

	public void setDate(long millis) {
		date = new Date(millis);
	}

	public String getDateAndTimeFormatString(int style) {
		return DateFormat.getDateTimeInstance(style, style).format(date);
	}
}
