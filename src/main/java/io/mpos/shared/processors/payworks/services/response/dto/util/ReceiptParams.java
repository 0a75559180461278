/*
 * Holds a locale, region and timezone string and compares instances by all three values, with a
 * hash built from the same three fields so equal instances hash alike and can serve as map keys.
 */
package io.mpos.shared.processors.payworks.services.response.dto.util;

public class ReceiptParams {

	private String locale;
	private String region;
	private String timezone;

	public ReceiptParams(String locale, String region, String timezone) {
		this.locale = locale;
		this.region = region;
		this.timezone = timezone;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		else if (o != null) {
			if (this.getClass() == o.getClass()) {
				ReceiptParams p = (ReceiptParams) o;
				// Each field is dereferenced without a null check, so a null locale, region or
				// timezone makes equals and hashCode throw NullPointerException.
				if (locale.equals(p.locale)) {
					if (region.equals(p.region)) {
						if (timezone.equals(p.timezone)) {
							return true;
						}
					}
				}
			}

		}
		return false;
	}

	public String getLocale() {
		return locale;
	}

	public String getRegion() {
		return region;
	}

	public String getTimezone() {
		return timezone;
	}

	@Override
	public int hashCode() {
		int result = locale.hashCode();
		result = 31 * result + region.hashCode();
		result = 31 * result + timezone.hashCode();
		return result;
	}
}
