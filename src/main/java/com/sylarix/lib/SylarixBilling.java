/*
 * Static facade that forwards billing requests to one registered IBilling implementation. It also
 * defines the value types that carry item and purchase results. Each forwarding method checks impl
 * for null, so calls made before init, or after init(null), are dropped without error. Results
 * reach native code through the static native methods. The class also keeps one shared
 * currency-code string.
 */
package com.sylarix.lib;

public class SylarixBilling {

	public interface IBilling
	{
		void requestPurchase (String sku, String developerPayload);
		void consumeProduct(String sku);
		void initAndRequestData(String skus[]);
		void requestData();
	}

	/**
	 * Carries the price both as text and as a float. The constructor stores the two as given and
	 * does not check them against each other.
	 */
	public static class ItemDetails {
		public ItemDetails(String sku, String price, float priceNumeric, String title,	String descr, String currencyCode, boolean owned) {
			mSku = sku;
			mPrice = price;
			mPriceNumeric = priceNumeric;
			mTitle = title;
			mDescr = descr;
			mCurrencyCode = currencyCode;
			mOwned = owned;
		}

		public String getSku()
		{
			return mSku;
		}

		public String getPrice()
		{
			return mPrice;
		}

		public float getPriceNumeric()
		{
			return mPriceNumeric;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public String getDescr()
		{
			return mDescr;
		}

		public String getCurrencyCode()
		{
			return mCurrencyCode;
		}
		
		/**
		 * Returns the owned flag that was passed to the constructor.
		 */
		public boolean getOwnInfo()
		{
			return mOwned;
		}

		private String mSku;
		private String mPrice;
		private float mPriceNumeric;
		private String mTitle;
		private String mDescr;
		private String mCurrencyCode;
		private boolean mOwned;
	}

	/**
	 * The sku, order id and quantity are fixed at construction, while data and signature are
	 * filled in later through the setters and stay null until then.
	 */
	public static class PurchaseDetails {
		public PurchaseDetails(String sku, String orderId, int quantity) {
			mSku = sku;
			mOrderId = orderId;
			mQuantity = quantity;
		}

		public void setData(String data) {
			mData = data;
		}

		public void setDataSignature(String dataSignature) {
			mDataSignature = dataSignature;
		}

		public String getOrderId()
		{
			return mOrderId;
		}

		public String getSku()
		{
			return mSku;
		}

		public int getQuantity()
		{
			return mQuantity;
		}

		public String getData()
		{
			return mData;
		}

		public String getDataSignature() {
			return mDataSignature;
		}

		private String mData;
		private String mDataSignature;

		private String mSku;
		private String mOrderId;
		private int mQuantity;
	}

	/**
	 * Replaces any earlier implementation; passing null turns every forwarding method below into a
	 * no-op.
	 */
	public static void init(IBilling impl) {
		SylarixBilling.impl = impl;
	}

	public static void requestPurchase(String sku, String developerPayload)
	{
		if (impl != null)
			impl.requestPurchase(sku, developerPayload);
	}

	public static void consumeProduct(String sku)
	{
		if (impl != null)
			impl.consumeProduct(sku);
	}

	public static void initAndRequestData(String skus[])
	{
		if (impl != null)
			impl.initAndRequestData(skus);
	}

	public static void requestData()
	{
		if (impl != null)
			impl.requestData();
	}

	public static String getIsoCurrencyCode()
	{
		return isoCurrencyCode;
	}

	public static void setIsoCurrencyCode(String code)
	{
		isoCurrencyCode = code;
	}

	/**
	 * These are implemented in the native library, and Java code calls them to hand billing
	 * results over. The boolean returned by nativeOnPurchaseResponse is decided entirely on the
	 * native side.
	 */
	public static native void nativeOnStartMultipleConsuming();
	public static native void nativeOnDataResponse(ItemDetails[] details);
	public static native boolean nativeOnPurchaseResponse(PurchaseDetails details);
	public static native void nativeOnConsumeResponse(PurchaseDetails details, boolean successful, boolean last);

	private static IBilling impl;
	/**
	 * Starts as an empty string, so the getter returns null only after setIsoCurrencyCode(null).
	 */
	private static String isoCurrencyCode = "";
}
