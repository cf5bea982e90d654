/*
 * A serializable value holder that payment screens fill and return in an Intent extra. It carries
 * the state reported by the server, the caller's Order, the channel, the amount, currency and rate
 * actually charged, the server's order id and an operation id. It holds no logic, and each field
 * stays null or zero until its setter is called.
 */
package com.prinevia.paysdk;

import com.prinevia.sdk.ChannelInfo;

import java.io.Serializable;

/**
 * The outcome of a payment: its state, the order, the channel used and what was really paid.
 */
public class PaymentResult implements Serializable {

	/**
	 * A fixed version id keeps serialized results readable across builds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private PaymentState paymentState;
	private Order order;
	private ChannelInfo channel;
	/**
	 * The amount stays 0 when a result is built for a processing state, because that path sets no
	 * real amount, currency or rate.
	 */
	private double realAmount;
	private String realCurrency;
	private double rate;
	private String cyOrderId;
	/**
	 * In FortumoActivity this is set only on processing results, where it holds the analytics
	 * session id.
	 */
	private String operateId;

	public PaymentState getPaymentState() {
		return paymentState;
	}

	public void setPaymentState(PaymentState paymentState) {
		this.paymentState = paymentState;
	}

	public Order getOrder() {
		return order;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public ChannelInfo getChannel() {
		return channel;
	}

	public void setChannel(ChannelInfo channel) {
		this.channel = channel;
	}

	public double getRealAmount() {
		return realAmount;
	}

	public void setRealAmount(double realAmount) {
		this.realAmount = realAmount;
	}

	public String getRealCurrency() {
		return realCurrency;
	}

	public void setRealCurrency(String realCurrency) {
		this.realCurrency = realCurrency;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public String getCyOrderId() {
		return cyOrderId;
	}

	public void setCyOrderId(String cyOrderId) {
		this.cyOrderId = cyOrderId;
	}

	public String getOperateId() {
		return operateId;
	}

	public void setOperateId(String operateId) {
		this.operateId = operateId;
	}
}
