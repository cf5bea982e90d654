/*
 * Serializable value object that carries one purchase through the payment flow. The caller fills
 * it with setters and may add per-country prices. PrineVia.selectPrice can then overwrite the
 * product name, amount, country and currency from those prices before PrineVia.isOrderValid checks
 * the order. The whole object then travels as an Intent extra to the payment screens. The two
 * flags are kept as 0/1 values so getIsCpDealValue and getPartPay can hand out numbers.
 */
package com.prinevia.paysdk;

import com.prinevia.bean.Price;

import java.io.Serializable;
import java.util.ArrayList;

public class Order implements Serializable {

	private String orderId;

	private String currency;

	private double amount;

	private String productName;

	private String country;

	private String cpUserId;

	private String cpUserName;

	private String cpOrderTime;

	/**
	 * Holds 0 or 1; only setIsCpDeal writes it, and the int default of 0 means the order starts as
	 * not a deal.
	 */
	private int isCpDeal;

	/**
	 * Stays empty unless addPrice is called. When it has entries, PrineVia.selectPrice copies one
	 * price's fields into this order. getPriceList returns this live list, not a copy.
	 */
	private ArrayList<Price> priceList = new ArrayList<Price>();

	private String appSecret;

	/**
	 * Starts as "" so toString ends with an empty field rather than "null" when the caller never
	 * sets it.
	 */
	private String productDetail = "";

	/**
	 * True by default, so getPartPay reports 1 unless setPartPay(false) is called.
	 */
	private boolean partPay = true;

	public void addPrice(Price price) {
		priceList.add(price);
	}

	public ArrayList<Price> getPriceList() {
		return priceList;
	}

	/**
	 * Fields are joined by commas in a fixed order, and null fields print as "null". Used as the
	 * extra message of failed-validation analytics events, so the app secret is left out.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(orderId + ",").append(currency + ",").append(amount + ",")
				.append(productName + ",").append(country + ",")
				.append(cpUserId + ",").append(isCpDeal + ",")
				.append(cpOrderTime + ",")
				.append(partPay + ",").append(productDetail);
		return sb.toString();
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public String getOrderID() {
		return orderId;
	}

	public void setOrderID(String orderId) {
		this.orderId = orderId;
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

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getCpOrderTime() {
		return cpOrderTime;
	}

	public void setCpOrderTime(String cpOrderTime) {
		this.cpOrderTime = cpOrderTime;
	}

	public String getCpUserId() {
		return cpUserId;
	}

	public void setCpUserId(String cpUserId) {
		this.cpUserId = cpUserId;
	}

	public int getIsCpDealValue() {
		return isCpDeal;
	}

	/**
	 * True only when the stored value is exactly 1.
	 */
	public boolean getIsCpDeal() {
		return isCpDeal == 1;
	}

	public void setIsCpDeal(boolean isCpDeal) {
		this.isCpDeal = (isCpDeal ? 1 : 0);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProductDetail() {
		return productDetail;
	}

	public void setProductDetail(String productDetail) {
		this.productDetail = productDetail;
	}

	public void setPartPay(boolean partPay) {
		this.partPay = partPay;
	}

	/**
	 * Turns the flag into 1 or 0; with the default of true this returns 1.
	 */
	public int getPartPay() {
		int value = 0;
		if (partPay) {
			value = 1;
		}
		return value;
	}

	public String getCpUserName() {
		return cpUserName;
	}

	public void setCpUserName(String cpUserName) {
		this.cpUserName = cpUserName;
	}
}
