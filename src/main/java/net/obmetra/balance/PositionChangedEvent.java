/*
 * Immutable bus event carrying a position value and a Kv value, both set once.
 */
package net.obmetra.balance;

import java.io.Serializable;

public class PositionChangedEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	public final double pos;
	public final double kv;

	public PositionChangedEvent(double pos, double kv) {
		this.pos = pos;
		this.kv = kv;
	}
}
