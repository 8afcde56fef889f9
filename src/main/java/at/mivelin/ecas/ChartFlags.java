package at.mivelin.ecas;

/**
 * A meter's kind as six flags (costs, sensor, virtual, inverted, bidirectional, production), each
 * read and set through its own method.
 */
public class ChartFlags {
	private int flags = 0;
	
	public double wrappedDelta(double prev, double cur) {
		double delta = isInverted()? (prev - cur) : (cur - prev);
		
		if (Math.abs(delta) > 90000 && isBidirectional()) {
			double k = Math.max(prev, cur);
			double mag = Math.ceil(Math.log10(k));

			// Removes one power of ten for a bidirectional meter whose delta exceeds 90000: prev
			// 99990, cur 10 give -99980, ceil(log10 99990) is 5, so the delta becomes 20.
			delta -= (Math.signum(delta) * Math.pow(10, mag));
		}
		return delta;
	}

	public void setCosts() {
		flags |= 0x01;
	}
	
	public void setSensor() {
		flags |= 0x02;
	}
	
	public void setVirtual() {
		flags |= 0x04;
	}
	
	public void setInverted() {
		flags |= 0x08;
	}
	
	public void setBidirectional() {
		flags |= 0x10;
	}
	
	public void setProduction() {
		flags |= 0x20;
	}

	public boolean isEmpty() {
		return flags == 0;
	}	
	
	public boolean hasCosts() {
		return (flags & 0x01) != 0;
	}
	
	public boolean isSensor() {
		return (flags & 0x02) != 0;
	}
	
	public boolean isVirtual() {
		return (flags & 0x04) != 0;
	}
	
	public boolean isInverted() {
		return (flags & 0x08) != 0;
	}
	
	public boolean isBidirectional() {
		return (flags & 0x10) != 0;
	}
	
	public boolean isProduction() {
		return (flags & 0x20) != 0;
	}
}
