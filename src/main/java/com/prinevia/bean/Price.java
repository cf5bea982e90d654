package com.prinevia.bean;

import java.io.Serializable;

/**
 * One price of a product: the amount and currency asked in a country ("DEFAULT" for any other).
 */
public class Price implements Serializable {

	private static final long serialVersionUID = 1L;

	private String productName;
	private String country;
	private String currency;
	private double amount;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
}
