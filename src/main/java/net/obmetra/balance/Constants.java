/*
 * Format patterns: a plain string placeholder and doubles at two or one decimal places.
 */
package net.obmetra.balance;

public interface Constants {

	public static final String POSITION_FORMAT_NICE = "%s";
	public static final String DOUBLE_FORMAT2 = "%.2f";
	public static final String DOUBLE_FORMAT1 = "%.1f";

}
