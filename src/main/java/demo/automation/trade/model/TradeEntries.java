/*
 * Carries the settings of one trade as sixteen fields fixed by a single all-argument constructor.
 * Only the stock quantity and stock type can be changed afterwards. Everything else is read back
 * through getters, and toString prints every field.
 */
package demo.automation.trade.model;

public class TradeEntries {

	private String stockName;
	private String stockProduct;
	private Integer stockQuantity;
	private boolean userPrice;
	/**
	 * The boxed Double and Integer fields may hold null; a caller that unboxes one into double or
	 * int arithmetic gets a NullPointerException.
	 */
	private Double userPriceValue;
	private Double executedPriceValue;
	private Integer roundValue;
	private Double modifyValueX;
	private Double modifyValueY;
	private Double extendedModifyValueX;
	private Double extendedModifyValueY;
	private Integer extendedTimes;
	private String stockType;
	private boolean extendedEnabled;
	private boolean exitEnabled;
	private Integer exitQuantity;

	/**
	 * Arguments bind purely by position. userPriceValue and executedPriceValue are adjacent
	 * Doubles, as are the four modify values, so swapping two of them still compiles and silently
	 * exchanges the settings.
	 */
	public TradeEntries(String stockName, String stockProduct, Integer stockQuantity, boolean userPrice,
			Double userPriceValue, Double executedPriceValue, Integer roundValue, Double modifyValueX,
			Double modifyValueY, Double extendedModifyValueX, Double extendedModifyValueY, Integer extendedTimes,
			String stockType, boolean extendedEnabled, boolean exitEnabled, Integer exitQuantity) {
		this.stockName = stockName;
		this.stockProduct = stockProduct;
		this.stockQuantity = stockQuantity;
		this.userPrice = userPrice;
		this.userPriceValue = userPriceValue;
		this.executedPriceValue = executedPriceValue;
		this.roundValue = roundValue;
		this.modifyValueX = modifyValueX;
		this.modifyValueY = modifyValueY;
		this.extendedModifyValueX = extendedModifyValueX;
		this.extendedModifyValueY = extendedModifyValueY;
		this.extendedTimes = extendedTimes;
		this.stockType = stockType;
		this.extendedEnabled = extendedEnabled;
		this.exitEnabled = exitEnabled;
		this.exitQuantity = exitQuantity;
	}

	public String getStockName() {
		return stockName;
	}

	public String getStockProduct() {
		return stockProduct;
	}

	public Integer getStockQuantity() {
		return stockQuantity;
	}

	/**
	 * Changes the quantity on this object in place, so every holder of the reference sees the new
	 * value.
	 */
	public void setStockQuantity(Integer stockQuantity) {
		this.stockQuantity = stockQuantity;
	}

	public boolean isUserPrice() {
		return userPrice;
	}

	public Double getUserPriceValue() {
		return userPriceValue;
	}

	public Double getExecutedPriceValue() {
		return executedPriceValue;
	}

	public Integer getRoundValue() {
		return roundValue;
	}

	public Double getModifyValueX() {
		return modifyValueX;
	}

	public Double getModifyValueY() {
		return modifyValueY;
	}

	public Double getExtendedModifyValueX() {
		return extendedModifyValueX;
	}

	public Double getExtendedModifyValueY() {
		return extendedModifyValueY;
	}

	public Integer getExtendedTimes() {
		return extendedTimes;
	}

	public String getStockType() {
		return stockType;
	}

	/**
	 * Along with setStockQuantity, one of only two setters; it replaces the type passed to the
	 * constructor.
	 */
	public void setStockType(String stockType) {
		this.stockType = stockType;
	}

	public boolean isExtendedEnabled() {
		return extendedEnabled;
	}

	public boolean isExitEnabled() {
		return exitEnabled;
	}

	public Integer getExitQuantity() {
		return exitQuantity;
	}

	@Override
	public String toString() {
		// Null boxed fields print as the word null.
		return "TradeEntries [stockName=" + stockName + ", stockProduct=" + stockProduct + ", stockQuantity="
				+ stockQuantity + ", userPrice=" + userPrice + ", userPriceValue=" + userPriceValue
				+ ", executedPriceValue=" + executedPriceValue + ", roundValue=" + roundValue + ", modifyValueX="
				+ modifyValueX + ", modifyValueY=" + modifyValueY + ", extendedModifyValueX=" + extendedModifyValueX
				+ ", extendedModifyValueY=" + extendedModifyValueY + ", extendedTimes=" + extendedTimes
				+ ", stockType=" + stockType + ", extendedEnabled=" + extendedEnabled + ", exitEnabled="
				+ exitEnabled + ", exitQuantity=" + exitQuantity + "]";
	}
}
