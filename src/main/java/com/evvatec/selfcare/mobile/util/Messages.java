/*
 * Holds fixed user-facing texts for input validation failures: empty or over-long name, email and
 * query fields, invalid email, amount and PIN values.
 */
package com.evvatec.selfcare.mobile.util;

public class Messages {

	/**
	 * A two-placeholder java.text.MessageFormat pattern. Formatting it with EMPTY_EMAIL and
	 * EMPTY_PIN gives "Email can not be empty. mCash PIN cannot be empty.", joining the two
	 * messages with one space.
	 */
	public static final String MULTY_ERROR_TEMPLATE = "{0} {1}";

	public static final String EMPTY_EMAIL = "Email can not be empty.";

	public static final String EMPTY_USER_NAME = "Name can not be empty.";

	public static final String NAME_INVALID_LENGTH = "Name exceeds the allowed maximum character length.";

	public static final String EMAIL_INVALID_LENGTH = "Email address exceeds the allowed maximum limit.";

	public static final String FOUND_SPECIAL_CHARACTER = "Only letters are allowed in the name field";

	public static final String INVALID_EMAIL_ADDRESS = "Invalid email address.";

	public static final String EMPTY_QUERY = "Query cannot be empty.";

	public static final String INVALID_PAYMENT_AMOUNT = "Invalid payment amount.";

	public static final String EMPTY_AMOUNT = "Amount can not be empty.";

	public static final String INVALID_PIN = "Invalid PIN.";
	public static final String EMPTY_PIN = "mCash PIN cannot be empty.";

	public static final String MESSAGE_INVAILD_LENGTH = "Query exceeds the allowed maximum number of characters.";
}
