/*
 * Mutable holder for the latest Nifty and Sensex values, last traded price and order status, read
 * and written through plain getters and setters. The numbers start at 0.0 and the status at null
 * until first set.
 */
package demo.automation.trade.model;

public class GlobalMarketPrices {

	private double niftyValue;
	private double sensexValue;
	private double ltpValue;
	private String orderStatus;

	public double getNiftyValue() {
		return niftyValue;
	}

	public void setNiftyValue(double niftyValue) {
		this.niftyValue = niftyValue;
	}

	public double getSensexValue() {
		return sensexValue;
	}

	public void setSensexValue(double sensexValue) {
		this.sensexValue = sensexValue;
	}

	public double getLtpValue() {
		return ltpValue;
	}

	public void setLtpValue(double ltpValue) {
		this.ltpValue = ltpValue;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}
}
