package net.obmetra.balance;

/**
 * Measurement method chosen on the main screen: NONE only stores a valve, METHOD1..METHOD3 go on to
 * zeroing and measuring.
 */
public enum Method {
	NONE, METHOD1, METHOD2, METHOD3
}
