/*
 * Value object for one order, made either empty or from all ten fields at once in a fixed argument
 * order. Afterwards only price can be changed; quantity, account id, status and exchange time have
 * no getters and show up only in toString.
 */
package demo.automation.trade.model;

import java.util.Date;

public class OpenOrderDetails {

	private String exchange;
	private String stockName;
	private String orderId;
	private String product;
	private Integer quantity;
	private String accountId;
	private String transactionType;
	private String status;
	private Date exchangeTime;
	private Double price;

	/**
	 * Leaves every field null, including the boxed quantity and price.
	 */
	public OpenOrderDetails() {
	}

	public OpenOrderDetails(String exchange, String stockName, String orderId, String product, Integer quantity,
			String accountId, String transactionType, String status, Date exchangeTime, Double price) {
		this.exchange = exchange;
		this.stockName = stockName;
		this.orderId = orderId;
		this.product = product;
		this.quantity = quantity;
		this.accountId = accountId;
		this.transactionType = transactionType;
		this.status = status;
		this.exchangeTime = exchangeTime;
		this.price = price;
	}

	public String getExchange() {
		return exchange;
	}

	public String getStockName() {
		return stockName;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProduct() {
		return product;
	}

	public String getTransactionType() {
		return transactionType;
	}

	/**
	 * Boxed, so it can be null; unboxing a null price into a double would throw a
	 * NullPointerException.
	 */
	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	@Override
	public String toString() {
		return "OpenOrderDetails [exchange=" + exchange + ", stockName=" + stockName + ", orderId=" + orderId
				+ ", product=" + product + ", quantity=" + quantity + ", accountId=" + accountId
				+ ", transactionType=" + transactionType + ", status=" + status + ", exchangeTime=" + exchangeTime
				+ ", price=" + price + "]";
	}
}
