package at.mivelin.ecas;

/**
 * A bit set of six flags, each flag read and set through its own method.
 */
public class ChartFlags {
	private int flags = 0;
	
	public double wrappedDelta(double prev, double cur) {
		double delta = hasFlag8()? (prev - cur) : (cur - prev);
		
		if (Math.abs(delta) > 90000 && hasFlag16()) {
			double k = Math.max(prev, cur);
			double mag = Math.ceil(Math.log10(k));

			// Removes one power of ten when flag 16 is set and the delta exceeds 90000: prev
			// 99990, cur 10 give -99980, ceil(log10 99990) is 5, so the delta becomes 20.
			delta -= (Math.signum(delta) * Math.pow(10, mag));
		}
		return delta;
	}

	public void setFlag1() {
		flags |= 0x01;
	}
	
	public void setFlag2() {
		flags |= 0x02;
	}
	
	public void setFlag4() {
		flags |= 0x04;
	}
	
	public void setFlag8() {
		flags |= 0x08;
	}
	
	public void setFlag16() {
		flags |= 0x10;
	}
	
	public void setFlag32() {
		flags |= 0x20;
	}

	public boolean isEmpty() {
		return flags == 0;
	}	
	
	public boolean hasFlag1() {
		return (flags & 0x01) != 0;
	}
	
	public boolean hasFlag2() {
		return (flags & 0x02) != 0;
	}
	
	public boolean hasFlag4() {
		return (flags & 0x04) != 0;
	}
	
	public boolean hasFlag8() {
		return (flags & 0x08) != 0;
	}
	
	public boolean hasFlag16() {
		return (flags & 0x10) != 0;
	}
	
	public boolean hasFlag32() {
		return (flags & 0x20) != 0;
	}
}
