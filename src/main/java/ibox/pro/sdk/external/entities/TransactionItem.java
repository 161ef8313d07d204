/*
 * Wraps one transaction's JSON object and exposes its fields through lenient getters. Most getters
 * catch parsing exceptions and return a default such as "", 0, false or null. Composite values
 * (format, card, fiscal info, position data, products, purchases, invoice tags, cancel/return
 * input types) are parsed on first request and kept in instance fields. A failed parse leaves the
 * field null, so the next call parses again. Display status comes from DisplayMode, Substate and
 * the Line1/Line2 texts, while purchases and invoice tags are read from the AuxData sub-object
 * rather than from the top level.
 */
package ibox.pro.sdk.external.entities;

import android.util.SparseArray;

import ibox.pro.sdk.external.PaymentController;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionItem extends AbstractEntity {
	
	private static final long serialVersionUID = 3124536366607300259L;
	/**
	 * Substate value that getDisplayMode and isNotCanceled treat as a successful, uncancelled
	 * payment when no usable display mode is present.
	 */
	private static final int PAYMENT_OK_STATE = 411;
	/**
	 * Lazily filled caches. Each stays null until its getter parses successfully, so null means
	 * either never requested or not parseable.
	 */
	private SparseArray<String> invoiceTags;
	private List<Purchase> purchases;
	private List<Product> products;
	private TranPos tranPos;
	private List<PaymentController.PaymentInputType> mReverseInputTypes;
	private Format format;
	private Card card;
	private FiscalInfo fiscalInfo;
	
	/**
	 * Used by getDate. The pattern has no zone, so the text is read in the formatter's default
	 * time zone. The fixed locale keeps parsing independent of device settings. parse(String)
	 * ignores any text after the seconds, such as a fraction or zone suffix.
	 */
	private static final SimpleDateFormat DateTimeFormat = 
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
	
	/**
	 * JSON key names of the transaction object. Every getter in the outer class looks its field up
	 * through one of these.
	 */
	private static final class Consts {
		private static final String ID = "ID"; 
		private static final String Format = "Format";
		private static final String Date = "Date";
		private static final String TranPos = "TranPos";
		private static final String Description = "Description";
		private static final String Invoice = "Invoice";
		private static final String ScheduleID = "ScheduleID";
		private static final String CurrencyID = "CurrencyID";
		private static final String Amount = "Amount";
		private static final String AmountEff = "AmountEff";
		private static final String AmountCashGot= "AmountCashGot";
		private static final String Balance = "Balance";
		private static final String Status = "Status";
		private static final String Operation = "Operation";
		private static final String Latitude = "Latitude";
		private static final String Longitude = "Longitude";
		private static final String HasPhoto = "HasPhoto";
		private static final String PhotoUrl = "PhotoUrl";
		private static final String SignatureRequired = "SignatureRequired";
		private static final String HasSignature = "HasSignature";
		private static final String SignatureUrl = "SignatureUrl";
		private static final String State = "State";
		private static final String DisplayMode = "DisplayMode";
		private static final String Substate = "Substate";
		private static final String StateDisplay = "StateDisplay";
		private static final String Line1 = "Line1";
		private static final String Line2 = "Line2";
		private static final String InvoiceUrl = "InvoiceUrl";
		private static final String Card = "Card";
		private static final String EMVData = "EMVData";
		private static final String CanCancel = "CanCancel";
		private static final String CanReturn = "CanReturn";
		private static final String CanCancelCNP = "CanCancelCNP";
		private static final String CanReturnCNP = "CanReturnCNP";
		private static final String CanCancelPartial = "CanCancelPartial";
		private static final String CanReturnPartial = "CanReturnPartial";
		private static final String CanCancelCNPpartial = "CanCancelCNPpartial";
		private static final String CanReturnCNPpartial = "CanReturnCNPpartial";
		private static final String AcquirerApprovalCode = "AcquirerApprovalCode";
		private static final String AcquirerTranID = "AcquirerTranID";
		private static final String ScheduleStepID = "ScheduleStepID";
		private static final String TerminalName = "TerminalName";
		private static final String CardholderName = "CardholderName";
		private static final String InputType = "InputType";
		private static final String ReverseCPInputTypes = "ReverseCPInputTypes";
		private static final String AuxData = "AuxData";
		private static final String ExternalPayment = "ExternalPayment";
		private static final String ReceiptEmail = "ReceiptEmail";
		private static final String ReceiptPhone = "ReceiptPhone";
		private static final String CFProducts = "CFProducts";
		private static final String RRN = "RRN";
		private static final String ExtID = "ExtID";
		private static final String Taxes = "Taxes";
		private static final String TaxContributions = "TaxContributions";
		private static final String TaxCalcMode = "TaxCalcMode";
		private static final String FiscalInfo = "FiscalInfo";
		private static final String PANTags = "PANTags";
		private static final String TaxSystemName = "TaxSystemName";
		private static final String Purchases = "Purchases";
		private static final String Tags = "Tags";
	}	
	
	/**
	 * Wire codes for the display state. fromInt maps them back, and getDisplayMode passes an
	 * unknown code on as null.
	 */
	public enum DisplayMode {
		DECLINED(0),
		SUCCESS(1),
		REVERSE(2),
		REVERSED(3),
		NONFINANCIAL(100);
		
		private int value;
		DisplayMode(int value) {
			this.value = value;
		}
		
		/**
		 * Maps by exact code, e.g. 3 gives REVERSED and 4 gives null.
		 */
		public static DisplayMode fromInt(int i) {
			switch (i) {
			case 0:
				return DisplayMode.DECLINED;
			case 1:
				return DisplayMode.SUCCESS;
			case 2:
				return DisplayMode.REVERSE;
			case 3:
				return DisplayMode.REVERSED;
			case 100:
				return DisplayMode.NONFINANCIAL;
			default:
				return null;
			}
		}
	}
	
	/**
	 * Ordinal order must match the TaxCalcMode codes read by getTaxMode: 0 is FOR_EACH, 1 is
	 * FOR_TOTAL. Reordering changes that mapping.
	 */
	public enum TaxMode {
		FOR_EACH,
		FOR_TOTAL
	}

	/**
	 * Wrapper for the ExternalPayment sub-object. getExternalPayment builds a new one on each
	 * call, so the QR cache below lives only as long as the caller keeps that instance.
	 */
	public static class ExternalPayment extends AbstractEntity {

		private static final class Consts {
			private static final String Type = "Type";
			private static final String Link = "Link";
			private static final String QRData = "QRDatas";
			private static final String Title = "Title";
			private static final String Data = "Data";
		}

		public enum Type {
			LINK,
			QR
		}

		/**
		 * Title/data pairs parsed by getQR; null until the first successful parse.
		 */
		private ArrayList<Map.Entry<String, String>> QRDatas;

		public ExternalPayment(JSONObject json) {
			super(json);
		}

		/**
		 * Type is 1-based in JSON: 1 gives LINK and 2 gives QR. A missing or non-integer key, or a
		 * value such as 0 or 3 that falls outside the array, also yields LINK.
		 */
		public Type getType() {
			try {
				return Type.values()[getJSON().getInt(Consts.Type) - 1];
			} catch (Exception ignored) {
				return Type.LINK;
			}
		}

		/**
		 * Absent key or JSON null gives null, but a JSONException from getString gives "", so
		 * callers see two different "no link" results.
		 */
		public String getLink() {
			try {
				return getJSON().has(Consts.Link) && !getJSON().isNull(Consts.Link) ? getJSON().getString(Consts.Link) : null;
			} catch (JSONException e) {
				return "";
			}
		}

		/**
		 * Parses the QRDatas array once. A missing or null Title or Data becomes "", so
		 * {"Data":"x"} becomes the pair ("", "x"). Any JSON error, such as a missing array or a
		 * non-object element, discards the whole list and returns null, and the next call retries.
		 */
		public ArrayList<Map.Entry<String, String>> getQR() {
			if (QRDatas == null) {
				try {
					JSONArray jsonArray = getJSON().getJSONArray(Consts.QRData);
					int count = jsonArray.length();
					QRDatas = new ArrayList<>(count);
					for (int i = 0; i < count; ++i) {
						JSONObject jo = jsonArray.getJSONObject(i);
						String title = jo.has(Consts.Title) && !jo.isNull(Consts.Title) ? jo.getString(Consts.Title) : "";
						String data = jo.has(Consts.Data) && !jo.isNull(Consts.Data) ? jo.getString(Consts.Data) : "";
						QRDatas.add(new SimpleEntry<>(title, data));
					}
				}
				catch (JSONException e) {
					QRDatas = null;
				}
			}
			return QRDatas;
		}
	}

	/**
	 * Map.Entry that also implements Serializable; getQR stores its pairs as instances of this
	 * class.
	 */
	private static class SimpleEntry<K, V> implements Map.Entry<K, V>, Serializable {

		private static final long serialVersionUID = -8499721149061103585L;

		private K key;
		private V value;

		protected SimpleEntry() { }
		public SimpleEntry(K key, V value) {
			this.key   = key;
			this.value = value;
		}

		protected void setKeyValue(K key, V value){
			this.key   = key;
			this.value = value;
		}

		public SimpleEntry(Map.Entry<? extends K, ? extends V> entry) {
			this.key   = entry.getKey();
			this.value = entry.getValue();
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public V setValue(V value) {
			V old = this.value;
			this.value = value;
			return old;
		}

		/**
		 * Matches any Map.Entry with equal key and value, comparing nulls by identity, so it can
		 * equal entries from other implementations.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;

			if (o instanceof Map.Entry) {
				Map.Entry entry = (Map.Entry)o;
				return ((key == null)   ? (entry.getKey()   == null) : key.equals(entry.getKey()))
						&&
						((value == null) ? (entry.getValue() == null) : value.equals(entry.getValue()));
			}

			return false;
		}

		/**
		 * XOR of key and value hashes with null counted as 0, as Map.Entry requires. For example,
		 * key null and value "x" gives "x".hashCode(), and ("a","a") gives 0.
		 */
		@Override
		public int hashCode() {
			return ((key   == null) ? 0 : key.hashCode()) ^
					((value == null) ? 0 : value.hashCode());
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}
	
	/**
	 * Wraps one element of the CFProducts array; its description and fields are parsed on demand
	 * and cached.
	 */
	public static class Product extends AbstractEntity {
		
		private static final class Consts {
			private static final String ProductDesc = "ProductDesc";
			private static final String Fields = "Fields";
		}
		
		private static final long serialVersionUID = -7197307304704693671L;
		private ArrayList<ProductField> mProductFields;
		private PaymentProductItem mDescription;
		
		public Product(JSONObject json) {
			super(json);
		}
		
		/**
		 * A missing or non-object ProductDesc gives null and is retried on each call.
		 */
		public PaymentProductItem getDescription() {
			if (mDescription == null) {
				try {
					mDescription = new PaymentProductItem(getJSON().getJSONObject(Consts.ProductDesc));
				}
				catch (JSONException e) {
					mDescription = null;
				}
			}
			return mDescription;
		}
		
		/**
		 * If any element fails to parse, the whole list is dropped and null is returned; an empty
		 * array gives an empty list.
		 */
		public ArrayList<ProductField> getFields() {
			if (mProductFields == null) {
				try
				{
					JSONArray jsonArray = getJSON().getJSONArray(Consts.Fields);
					mProductFields = new ArrayList<>(jsonArray.length());
					for (int i = 0; i < jsonArray.length(); i++)
						mProductFields.add(new ProductField(jsonArray.getJSONObject(i)));
				}
				catch (JSONException e) {
					mProductFields = null;
				}
			}
			return mProductFields;
		}		
	}
	
	/**
	 * Wraps one element of a product's Fields array. The text value key is "TextVal", not the
	 * constant's name.
	 */
	public static class ProductField extends AbstractEntity {
		
		private static final class Consts {
			private static final String ImageUrl = "ImageUrl";
			private static final String TextValue = "TextVal";
			private static final String FieldDesc = "FieldDesc";
		}
		
		private static final long serialVersionUID = -5741382180914159943L;
		private PaymentProductItemField mDescription;
		
		public ProductField(JSONObject json) {
			super(json);
		}
		
		/**
		 * Delegates to the base helper with "" as the fallback.
		 */
		public String getTextValue() {
			return getString(Consts.TextValue, "");
		}
		
		public String getImageUrl() {
			return getString(Consts.ImageUrl, "");
		}
		
		/**
		 * Cached after the first success; a missing or non-object FieldDesc gives null and is
		 * retried.
		 */
		public PaymentProductItemField getDescription() {
			if (mDescription == null) {
				try {
					mDescription = new PaymentProductItemField(getJSON().getJSONObject(Consts.FieldDesc));
				}
				catch (JSONException e) {
					mDescription = null;
				}
			}
			return mDescription;
		}		
	}
	
	/**
	 * Parses TranPos eagerly so the cache is filled at construction when present. When the key is
	 * absent the field stays null and getTranPos retries on every later call.
	 */
	public TransactionItem(JSONObject json) {
		super(json);

		getTranPos();
	}
	
	/**
	 * Same pattern as most string getters below: an absent key or JSON null gives "", and any
	 * exception is swallowed and also gives "".
	 */
	public String getID() {
		String id = "";
        try {
			if (getJSON().has(Consts.ID)
					&& !getJSON().isNull(Consts.ID))
				id = getJSON().getString(Consts.ID);
		}
        catch (Exception e1) {
        }
        return id;
	}
	
	/**
	 * Kept after a successful parse; a failure resets the field to null, so each later call parses
	 * again.
	 */
	public Format getFormat() {
		try {
			if (format == null)
				format = new Format(getJSON().getJSONObject(Consts.Format));
		}
		catch (JSONException e) {
			format = null;
		}
		return format;
	}
	
	/**
	 * Returns null when Date is absent, null or not parseable with DateTimeFormat.
	 */
	public Date getDate() {
		Date date = null;
		
        try {
			if (getJSON().has(Consts.Date)
					&& !getJSON().isNull(Consts.Date))
				date = DateTimeFormat.parse(getJSON().getString(Consts.Date));
		}
        catch (Exception e1) {
        }
        return date;
	}
	
	public String getDescription() {
		String description = "";
        try {
			if (getJSON().has(Consts.Description) 
					&& !getJSON().isNull(Consts.Description))
				description = getJSON().getString(Consts.Description);					
		}
        catch (Exception e1) {
        }
        return description;
	}
	
	public String getInvoice() {
		String invoice = "";
        try {
			if (getJSON().has(Consts.Invoice) 
					&& !getJSON().isNull(Consts.Invoice))
				invoice = getJSON().getString(Consts.Invoice);					
		}
        catch (Exception e1) {
        }
        return invoice;
	}
	
	/**
	 * Missing or non-numeric ScheduleID gives 0, which cannot be told apart from a real 0.
	 */
	public int getScheduleId() {
        try {
			return getJSON().getInt(Consts.ScheduleID);
		}
        catch (Exception e1) {
        }
        return 0;
	}
	
	public String getCurrencyId() {
        String currencyId = "";
		try {
			if (getJSON().has(Consts.CurrencyID) 
					&& !getJSON().isNull(Consts.CurrencyID))
				currencyId = getJSON().getString(Consts.CurrencyID);
		}
        catch (Exception e1) {
        }
        return currencyId;
	}
	
	/**
	 * Missing or non-numeric Amount gives 0.
	 */
	public double getAmount() {
        try {
            return getJSON().getDouble(Consts.Amount);
		}
        catch (Exception e1) {
        }
        return 0;
	}
	
	/**
	 * Falls back to getAmount, so missing both keys gives 0.0, never null. For example, Amount 100
	 * with no AmountEff gives 100.0.
	 */
	public Double getAmountEff() {
        try {
            return getJSON().getDouble(Consts.AmountEff);
        }
        catch (Exception e1) {
        	return getAmount();
        }
	}

    /**
     * The fallback depends on the card: when IIN is "cash" in any case, the full Amount counts as
     * cash received, otherwise 0. For example, Amount 50, no AmountCashGot and IIN "CASH" gives
     * 50.0.
     */
    public Double getAmountCashGot() {
        try {
            return getJSON().getDouble(Consts.AmountCashGot);
        }
        catch (Exception e1) {
            return getCard() != null && getCard().isCash() ? getAmount() : 0.;
        }
    }
	
	public double getBalance() {
        try {
            return getJSON().getDouble(Consts.Balance);
		}
        catch (Exception e1) {
        }
        return 0;
	}
	
	public String getStatus() {
        String status = "";
        try {
			if (getJSON().has(Consts.Status)
					&& !getJSON().isNull(Consts.Status)) 
				status = getJSON().getString(Consts.Status);			
		}
        catch (Exception e1) {
        }
        return status;
	}
	
	public String getOperation() {
        String operation = "";
        try {
			if (getJSON().has(Consts.Operation)
					&& !getJSON().isNull(Consts.Operation)) 
				operation = getJSON().getString(Consts.Operation);
		}
        catch (Exception e1) {
        }
        return operation;
	}
	
	/**
	 * Boxed result: absent or non-numeric gives null rather than 0, so a real 0 coordinate stays
	 * distinguishable. getLongitude works the same way.
	 */
	public Double getLatitude() {
        try {
            return getJSON().getDouble(Consts.Latitude);
        }
        catch (Exception e1) {
        	return null;
        }
	}
	
	public Double getLongitude() {
        try {
            return getJSON().getDouble(Consts.Longitude);
        }
        catch (Exception e1) {
        	return null;
        }
	}
	
	/**
	 * The boolean getters here and below default to false when the key is missing or not a
	 * boolean.
	 */
	public boolean hasPhoto() {
        try {
            return getJSON().getBoolean(Consts.HasPhoto);
        }
        catch (Exception e1) {
        	return false;
        }
	}
	
	public String getPhotoUrl() {
        String photoUrl = "";
        try {
			if (getJSON().has(Consts.PhotoUrl)
					&& !getJSON().isNull(Consts.PhotoUrl)) 
				photoUrl = getJSON().getString(Consts.PhotoUrl);				
		}
        catch (Exception e1) {
        }
        return photoUrl;
	}
	
	public boolean getSignatureRequired() {
        try {
            return getJSON().getBoolean(Consts.SignatureRequired);
        }
        catch (Exception e1) {
        	return false;
        }
	}
	
	public boolean hasSignature() {
        try {
            return getJSON().getBoolean(Consts.HasSignature);
        }
        catch (Exception e1) {
        	return false;
        }
	}
	
	public String getSignatureUrl() {
		String signatureUrl = "";
        try {
			if (getJSON().has(Consts.SignatureUrl) 
					&& !getJSON().isNull(Consts.SignatureUrl))
				signatureUrl = getJSON().getString(Consts.SignatureUrl);			
		}
        catch (Exception e1) {
        }
        return signatureUrl;
	}
	
	/**
	 * Line2 takes priority whenever it is present and non-null, even if it is "". For example,
	 * Line2 "" returns "" rather than StateDisplay. Otherwise StateDisplay is used, or "" if that
	 * is absent.
	 */
	public String getStateDisplay() {
		return getLine2() == null ? getStateDisplayFromJSON() : getLine2();
	}

	public String getSubStateDisplay() {
		return getLine1();
	}
	
	public String getInvoiceUrl() {
		String invoiceUrl = "";
        try {
			if (getJSON().has(Consts.InvoiceUrl) 
					&& !getJSON().isNull(Consts.InvoiceUrl))
				invoiceUrl = getJSON().getString(Consts.InvoiceUrl);		
		}
        catch (Exception e1) {
        }
        return invoiceUrl;
	}
	
	/**
	 * Cached only on success. A failure returns null without storing anything, so each call
	 * reparses; getAmountCashGot calls this twice.
	 */
	public Card getCard() {
        if (card == null) {
			try {
				card = new Card(getJSON().getJSONObject(Consts.Card));
			}
			catch (Exception e1) {
				return null;
			}        	
        }
        return card;
	}
	
	/**
	 * Returns null when EMVData is absent or null. Otherwise returns a new map on every call,
	 * skipping empty keys, JSON nulls and empty strings, e.g. {"a":"1","b":"","c":null} gives
	 * {a=1}. Any exception while reading, such as EMVData not being an object, makes the result
	 * null.
	 */
	public HashMap<String, String> getEMVData() {
		HashMap<String, String> map = null;
        
		try
        {
			JSONObject jsonObject  = null;
			
			if (getJSON().has(Consts.EMVData) 
					&& !getJSON().isNull(Consts.EMVData))
				jsonObject = getJSON().getJSONObject(Consts.EMVData);
			if (jsonObject != null) {
				HashMap<String, String> result = new HashMap<>();
				Iterator<String> i = jsonObject.keys();

				while (i.hasNext()) {
					String key = i.next();
					if (key != null && key.length() > 0 
							&& !jsonObject.isNull(key) && jsonObject.getString(key).length() > 0)
						result.put(key, jsonObject.getString(key));
				}
				map = result;
			}
		}
		catch (Exception e) {
		}
        return map;
	}
	
    /**
     * Each capability flag reads its own key; the CNP partial keys end in a lower-case "partial".
     */
    public boolean canCancel() {
    	try {
    		return getJSON().getBoolean(Consts.CanCancel);
    	}
        catch (Exception e1) {
        	return false;
        }    	
    }
    
    public boolean canReturn() {
    	try {
    		return getJSON().getBoolean(Consts.CanReturn);
    	}
        catch (Exception e1) {
        	return false;
        }    	
    }

    public boolean canCancelCNP() {
    	try {
    		return getJSON().getBoolean(Consts.CanCancelCNP);
    	}
        catch (Exception e1) {
        	return false;
        }    	
    }   
    
    public boolean canCancelCNPPartial() {
    	try {
    		return getJSON().getBoolean(Consts.CanCancelCNPpartial);
    	}
        catch (Exception e1) {
        	return false;
        }    	
    } 
    
    public boolean canReturnCNP() {
    	try {
    		return getJSON().getBoolean(Consts.CanReturnCNP);
    	}
        catch (Exception e1) {
        	return false;
        }    	
    }    
    
    public boolean canReturnCNPPartial() {
    	try {
    		return getJSON().getBoolean(Consts.CanReturnCNPpartial);
    	}
        catch (Exception e1) {
        	return false;
        }    	
    }    
   
    public boolean canCancelPartial() {
    	try {
    		return getJSON().getBoolean(Consts.CanCancelPartial);
    	}
        catch (Exception e1) {
        	return false;
        }    	
    }    
    
    public boolean canReturnPartial() {
    	try {
    		return getJSON().getBoolean(Consts.CanReturnPartial);
    	}
        catch (Exception e1) {
        	return false;
        }    	
    }
    
    /**
     * Reads AcquirerApprovalCode; absent or null gives "".
     */
    public String getApprovalCode() {
    	String approvalCode = "";
        try {
			if (getJSON().has(Consts.AcquirerApprovalCode) 
					&& !getJSON().isNull(Consts.AcquirerApprovalCode))
				approvalCode = getJSON().getString(Consts.AcquirerApprovalCode);
		}
        catch (Exception e1) {
        }
        return approvalCode;
    }
    
    public String getAcquirerTranID() {
    	String acquirerCode = "";
        try {
			if (getJSON().has(Consts.AcquirerTranID) 
					&& !getJSON().isNull(Consts.AcquirerTranID))
				acquirerCode = getJSON().getString(Consts.AcquirerTranID);		
		}
        catch (Exception e1) {
        }
        return acquirerCode;
    }
    
    /**
     * Checks presence first, unlike getScheduleId; both give 0 when the value is absent, null or
     * not an integer.
     */
    public int getScheduleStepID() {
		try {
			if (getJSON().has(Consts.ScheduleStepID) 
					&& !getJSON().isNull(Consts.ScheduleStepID))
				return getJSON().getInt(Consts.ScheduleStepID);		
		}
        catch (Exception ignored) {
        }
        return 0;
    }
    
    public String getTerminalName() {
        String terminalName = "";
        try {
			if (getJSON().has(Consts.TerminalName) 
					&& !getJSON().isNull(Consts.TerminalName))
				terminalName = getJSON().getString(Consts.TerminalName);
		}
        catch (Exception e1) {
        }
        return terminalName;
    }
    
    public String getCardholderName() {
        String cardholderName = "";
        try {
			if (getJSON().has(Consts.CardholderName) 
					&& !getJSON().isNull(Consts.CardholderName))
				cardholderName = getJSON().getString(Consts.CardholderName);
		}
        catch (Exception e1) {
        }
        return cardholderName;
    }

    /**
     * Absent, null or non-integer InputType gives null; otherwise the result is whatever fromValue
     * maps the code to.
     */
    public PaymentController.PaymentInputType getInputType() {
        try {
            return getJSON().has(Consts.InputType) && !getJSON().isNull(Consts.InputType) ? PaymentController.PaymentInputType.fromValue(getJSON().getInt(Consts.InputType)) : null;
        }
        catch (Exception ignored) {}
        return null;
    }
    
    /**
     * An explicit DisplayMode key wins even when its code is unknown (result null, substate not
     * consulted). Without the key, Substate equal to PAYMENT_OK_STATE gives SUCCESS; any other
     * case gives null. For example, DisplayMode 3 gives REVERSED whatever the substate.
     */
    public DisplayMode getDisplayMode() {
		try {
			if (getJSON().has(Consts.DisplayMode)
					&& !getJSON().isNull(Consts.DisplayMode))
				return DisplayMode.fromInt(getJSON().getInt(Consts.DisplayMode));
			else if (getSubState() == PAYMENT_OK_STATE)
				// without an explicit display mode a successful substate means the payment is not canceled
				return DisplayMode.SUCCESS;
		}
        catch (Exception ignored) {
        
        }
        return null;
    }

    /**
     * Looked up fresh on each call; getPurchases and getInvoiceTags call this several times per
     * invocation.
     */
    public JSONObject getAuxData() {
        JSONObject auxData = null;
        try {
            if (getJSON().has(Consts.AuxData)
                    && !getJSON().isNull(Consts.AuxData))
                auxData = getJSON().getJSONObject(Consts.AuxData);
        }
        catch (Exception ignored) {
        }
        return auxData;
    }

    /**
     * Only REVERSED counts as canceled when a display mode resolves. For example, DisplayMode 0
     * (DECLINED) gives true. Absent DisplayMode with Substate 411 resolves to SUCCESS and gives
     * true. An unknown code such as 7 resolves to null, so the result falls back to the substate
     * comparison.
     */
    public boolean isNotCanceled() {
        return getDisplayMode() == null ? getSubState() == PAYMENT_OK_STATE : getDisplayMode() != DisplayMode.REVERSED;
    }

    /**
     * Codes that fromValue maps to null are dropped, and an empty array gives an empty list that
     * is cached. A missing key or non-integer element gives null, which is retried on the next
     * call.
     */
    public List<PaymentController.PaymentInputType> getCancelReturnTypes() {
        if (mReverseInputTypes == null)
            try {
                JSONArray jsonArray = getJSON().getJSONArray(Consts.ReverseCPInputTypes);
                int count = jsonArray.length();
                mReverseInputTypes = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    PaymentController.PaymentInputType type = PaymentController.PaymentInputType.fromValue(jsonArray.getInt(i));
                    if (type != null) mReverseInputTypes.add(type);
                }
            }
            catch (Exception e1) {
                mReverseInputTypes = null;
            }
        return mReverseInputTypes;
    }
    
    /**
     * True only when State is exactly 500; a missing State reads as 0 and gives false.
     */
    public boolean isReverse() {
    	return getState() == 500;
    }
    
    /**
     * Missing or non-integer State gives 0; getSubState below behaves the same for Substate.
     */
    public int getState() {
    	try {
    		return getJSON().getInt(Consts.State);
    	}
        catch (Exception e1) {
        }
        return 0;
    }
    
    public int getSubState() {
    	try {
    		return getJSON().getInt(Consts.Substate);
    	}
        catch (Exception e1) {
        }
        return 0;
    }

    private String getStateDisplayFromJSON() {
		String d = "";
		try {
			if (getJSON().has(Consts.StateDisplay)
					&& !getJSON().isNull(Consts.StateDisplay))
				d = getJSON().getString(Consts.StateDisplay);
		}
		catch (Exception e1) {
		}
		return d;
	}

    /**
     * Backs getSubStateDisplay; absent or null Line1 gives "".
     */
    private String getLine1() {
    	String d = "";
		try {
			if (getJSON().has(Consts.Line1)
					&& !getJSON().isNull(Consts.Line1))
				d = getJSON().getString(Consts.Line1);
		}
		catch (Exception e1) {
		}
		return d;
	}

	/**
	 * Returns null rather than "" when Line2 is absent, so getStateDisplay can tell "absent" from
	 * "empty".
	 */
	private String getLine2() {
        try {
            return getJSON().has(Consts.Line2) && !getJSON().isNull(Consts.Line2) ? getJSON().getString(Consts.Line2) : null;
        }
        catch (Exception ignored) {

        }
		return null;
	}

	/**
	 * Builds a new wrapper each call; null when the key is absent or not an object.
	 */
	public ExternalPayment getExternalPayment() {
        try {
            return new ExternalPayment(getJSON().getJSONObject(Consts.ExternalPayment));
        }
        catch (Exception ignored) {
        }
        return null;
    }
	
	/**
	 * There is no has() check because JSONObject.isNull is also true for a missing key, so absent
	 * and null both give "". getReceiptPhone relies on the same behavior.
	 */
	public String getReceiptEmail() {
		String email = "";
		
		try {
			if (!getJSON().isNull(Consts.ReceiptEmail)) 
				email = getJSON().getString(Consts.ReceiptEmail);
		} 
		catch (JSONException e) {

		}		
		return email;
	}
	
	public String getReceiptPhone() {
		String number = "";
		
		try {
			if (!getJSON().isNull(Consts.ReceiptPhone)) 
				number = getJSON().getString(Consts.ReceiptPhone);
				
		} 
		catch (JSONException e) {

		}		
		return number;
	}
	
	/**
	 * Reads RRN; absent or null gives "".
	 */
	public String getRRN() {
		String rrn = "";		
        try {
			if (getJSON().has(Consts.RRN) 
					&& !getJSON().isNull(Consts.RRN))
				rrn = getJSON().getString(Consts.RRN);			
		}
        catch (Exception e1) {
        }
        return rrn;
	}
	
	/**
	 * Delegates to the base helper with "" as the fallback.
	 */
	public String getExtID() {
		return getString(Consts.ExtID, "");
	}
	
	/**
	 * Cached on success; a missing or non-object FiscalInfo leaves null, and the next call
	 * retries.
	 */
	public FiscalInfo getFiscalInfo() {
		if (fiscalInfo == null)
			try {
				fiscalInfo = new FiscalInfo(getJSON().getJSONObject(Consts.FiscalInfo));
			}
			catch (Exception e) {
				fiscalInfo = null;
			}
		return fiscalInfo;
	}
	
	/**
	 * Already filled by the constructor when TranPos parses. Otherwise every call tries again.
	 */
	public TranPos getTranPos() {
		if (tranPos == null)
			try {
				tranPos = new TranPos(getJSON().getJSONObject(Consts.TranPos));
			}
			catch (Exception e) {
				tranPos = null;
			}
		return tranPos;
	}

	/**
	 * Delegates to the base list helper with the element class; getTaxContributions works the same
	 * way.
	 */
	public List<Tax> getTaxes() {
		return getEntityList(Consts.Taxes, Tax.class);
	}
	
	public List<TaxContribution> getTaxContributions() {
		return getEntityList(Consts.TaxContributions, TaxContribution.class);
	}
	
	/**
	 * The -1 fallback and the bounds check turn a missing or out-of-range code into null instead
	 * of an index error. For example, 1 gives FOR_TOTAL, while 2 or -1 gives null.
	 */
	public TaxMode getTaxMode() {
		int val = getInt(Consts.TaxCalcMode, -1);
		
		if (val < 0 || val >= TaxMode.values().length) return null;
		return TaxMode.values()[val];
	}

	public String getTaxSystemName() {
		return getString(Consts.TaxSystemName, "");
	}
	
	/**
	 * Parsed only when AuxData exists and holds a non-null Purchases entry. Otherwise null is
	 * returned and the lookup repeats on later calls. One bad element drops the whole list to
	 * null.
	 */
	public List<Purchase> getPurchases() {
		if (purchases == null && getAuxData() != null && getAuxData().has(Consts.Purchases) && !getAuxData().isNull(Consts.Purchases))
			try {
		    	JSONArray jsonArray = getAuxData().getJSONArray(Consts.Purchases);
		    	if (jsonArray != null) {
			    	purchases = new ArrayList<>(jsonArray.length());
			    	for (int i = 0; i < jsonArray.length(); i++)
						purchases.add(new Purchase(jsonArray.getJSONObject(i)));
		    	}
			}
			catch (JSONException e) {
				purchases = null;
			}
		return purchases;
	}
	
	/**
	 * Keys of AuxData.Tags must be decimal integers. For example, {"1":"a","b":"x","2":null} gives
	 * {1:"a"}. The non-numeric key is skipped inside the loop after next() has advanced, so
	 * iteration continues. A JSON error drops the whole map to null.
	 */
	public SparseArray<String> getInvoiceTags() {
		if (invoiceTags == null && getAuxData() != null && getAuxData().has(Consts.Tags) && !getAuxData().isNull(Consts.Tags))
			try {
		    	JSONObject jsonObject = getAuxData().getJSONObject(Consts.Tags);
		    	if (jsonObject != null) {
		    		invoiceTags = new SparseArray<>();
					Iterator<String> i = jsonObject.keys();
					
					while (i.hasNext())
						try
						{
							String key = i.next();
							int id = Integer.parseInt(key);
							if (!jsonObject.isNull(key)) {
								String value = jsonObject.getString(key);
								invoiceTags.put(id, value);
							}
						}
						catch (NumberFormatException e) {}
				}
			}
			catch (JSONException e) {
				invoiceTags = null;
			}
		return invoiceTags;
	}
	
	/**
	 * One bad element or a missing CFProducts array returns null without caching, so the next call
	 * parses again.
	 */
	public List<Product> getProducts() {
		if (products == null)
			try {
		    	JSONArray jsonArray = getJSON().getJSONArray(Consts.CFProducts);
				products = new ArrayList<>(jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++)
					products.add(new Product(jsonArray.getJSONObject(i)));
			}
			catch (JSONException e) {
				return null;
			}
		return products;
	}
	
	/**
	 * Returns the raw PANTags object, or null when it is absent, null or not an object.
	 */
	public JSONObject getPANTags() {
		JSONObject tagsObject = null;
        try {
            if (getJSON().has(Consts.PANTags) && !getJSON().isNull(Consts.PANTags))
        		tagsObject = getJSON().getJSONObject(Consts.PANTags);
        }
        catch (Exception ignored) {
        }
        return tagsObject;
    }
	
	/**
	 * Wrapper for the Card sub-object. Its string getters give "" when a key is absent or null.
	 */
	public static class Card extends AbstractEntity {
		
		private static final class Consts {
			private static final String IIN = "IIN";
			private static final String BIN = "BIN";
			private static final String EXP = "EXP";
			private static final String PANMasked = "PANMasked";
			private static final String PANEnding = "PANEnding";
			private static final String BankName = "BankName";
			private static final String BankCountryID = "BankCountryID";
			private static final String PANFull = "PANFull";
			private static final String Track2 = "Track2";
		}
		
		private static final long serialVersionUID = 3437243076879208631L;

		public Card(JSONObject json) {
			super(json);
		}
		
		public String getIin() {
	        String iin = "";
	        try {
				if (getJSON().has(Consts.IIN) 
						&& !getJSON().isNull(Consts.IIN))
					iin = getJSON().getString(Consts.IIN);
			}
	        catch (Exception e1) {
	        }
	        return iin;	        
		}
		
		public String getBin() {
			String bin = "";
	        try {
				if (getJSON().has(Consts.BIN) 
						&& !getJSON().isNull(Consts.BIN))
					bin = getJSON().getString(Consts.BIN);
			}
	        catch (Exception e1) {
	        }
	        return bin;
		}
		
		public String getExp() {
			String exp = "";
	        try {
				if (getJSON().has(Consts.EXP) 
						&& !getJSON().isNull(Consts.EXP))
					exp = getJSON().getString(Consts.EXP);
			}
	        catch (Exception e1) {
	        }
	        return exp;			
		}
		
		public String getPanMasked() {
			String panMasked = "";
	        try {
				if (getJSON().has(Consts.PANMasked) 
						&& !getJSON().isNull(Consts.PANMasked))
					panMasked = getJSON().getString(Consts.PANMasked);
			}
	        catch (Exception e1) {
	        }
	        return panMasked;			
		}
		
		public String getPanEnding() {
			String panEnding = "";
	        try {
				if (getJSON().has(Consts.PANEnding) 
						&& !getJSON().isNull(Consts.PANEnding))
					panEnding = getJSON().getString(Consts.PANEnding);
			}
	        catch (Exception e1) {
	        }
	        return panEnding;			
		}
		
		public String getBankName() {
			String bankName = "";
			try {
				if (getJSON().has(Consts.BankName) 
						&& !getJSON().isNull(Consts.BankName))
					bankName = getJSON().getString(Consts.BankName);
			}
	        catch (Exception e1) {
	        }
	        return bankName;			
		}

		public String getBankCountryID() {
			String bankCountryID = "";
			try {
				if (getJSON().has(Consts.BankCountryID)
						&& !getJSON().isNull(Consts.BankCountryID))
					bankCountryID = getJSON().getString(Consts.BankCountryID);
			}
	        catch (Exception e1) {
	        }
	        return bankCountryID;			
		}		
		
		/**
		 * These predicates compare IIN case-insensitively with a fixed word, so at most one can be
		 * true. An absent IIN reads as "" and makes all four false.
		 */
		public boolean isCash() {
			return "cash".equalsIgnoreCase(getIin());
		}
		
		public boolean isPrepaid() {
			return "prepaid".equalsIgnoreCase(getIin());
		}
		
		public boolean isCredit() {
			return "credit".equalsIgnoreCase(getIin());
		}
		
		public boolean isOuter() {
			return "outercard".equalsIgnoreCase(getIin());
		}
		
		/**
		 * PANFull and Track2 use the base helper with "" as the fallback.
		 */
		public String getPANFull() {
			return getString(Consts.PANFull, "");
		}
		
		public String getTrack2() {
			return getString(Consts.Track2, "");
		}
	}

	/**
	 * Wrapper for the FiscalInfo sub-object. Its getters differ in whether absent and JSON null
	 * map to null, "" or 0, as noted on each.
	 */
	public static class FiscalInfo extends AbstractEntity {
		/**
		 * Same pattern as the outer formatter, but uses the default locale.
		 */
		private static final SimpleDateFormat DateTimeFormat = 
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		private static final class Consts {
			private static final String FiscalDocumentNumber = "FiscalDocumentNumber";
			private static final String FiscalStorageNumber = "FiscalStorageNumber";
			private static final String FiscalMark = "FiscalDocumentMark";
			private static final String FiscalDeviceID = "PrinterSerialNumber";
			private static final String FiscalPrinterRegNumber = "PrinterRegNumber";
			private static final String FiscalDocSN = "PrinterDocSerialNumber";
			private static final String FiscalPrinterShift = "PrinterShift";
			private static final String FiscalCVC = "PrinterCryptographicVerificationCode";
			private static final String FiscalDatetime = "FiscalDatetime";
			private static final String FiscalStatus = "FiscalStatus";
		}

		/**
		 * Fiscal status codes. FromInt scans the values and maps any unlisted code to NONE, e.g. 3
		 * gives NONE.
		 */
		public enum FiscalStatus {
			NONE(0),
			CREATED(1),
			SUCCESS(2),
			FAILURE(4);
			
			int value;
			
			public static FiscalStatus FromInt(int value) {
				for (FiscalStatus s: FiscalStatus.values()) {
					if (s.getValue() == value) return s;
				}
				
				return NONE;
			}
			
			FiscalStatus(int value) {
				this.value = value;
			}
			
			public int getValue() {
				return value;
			}
		}
		
		public FiscalInfo(JSONObject json) {
			super(json);
		}
		
		/**
		 * Absent key, JSON null or a read error all give null.
		 */
		public String getCVC() {
			try {
				if (getJSON().has(Consts.FiscalCVC)) 
					return getJSON().isNull(Consts.FiscalCVC) ? null : getJSON().getString(Consts.FiscalCVC);
			}
	        catch (Exception e1) {
	        }
	        return null;			
		}
		
		/**
		 * Three outcomes: absent key gives "", JSON null gives null, otherwise the string.
		 * getFiscalStorageNumber behaves the same.
		 */
		public String getFiscalDocumentNumber() {
				String auid = "";
		        try {
					if (getJSON().has(Consts.FiscalDocumentNumber)) auid = getJSON().isNull(Consts.FiscalDocumentNumber) ? null : getJSON().getString(Consts.FiscalDocumentNumber);
				}
		        catch (Exception e) {
		        }
		        return auid;			
		}
		
		public String getFiscalStorageNumber() {
				String auid = "";
		        try {
					if (getJSON().has(Consts.FiscalStorageNumber)) auid = getJSON().isNull(Consts.FiscalStorageNumber) ? null : getJSON().getString(Consts.FiscalStorageNumber);
				}
		        catch (Exception e) {
		        }
		        return auid;				
		}
		
		/**
		 * Absent key, JSON null or a read error all give null.
		 */
		public String getFiscalMark() {
				try {
					if (getJSON().has(Consts.FiscalMark)) return getJSON().isNull(Consts.FiscalMark) ? null : getJSON().getString(Consts.FiscalMark);
				}
		        catch (Exception e) {
		        }
		        return null;			
		}
		
		/**
		 * Absent key and JSON null both give "". getFiscalDeviceRegNumber behaves the same.
		 */
		public String getFiscalDeviceID() {
			String auid = "";
			try {
				if (getJSON().has(Consts.FiscalDeviceID)) auid = getJSON().isNull(Consts.FiscalDeviceID) ? "" : getJSON().getString(Consts.FiscalDeviceID);
			}
			catch (Exception e) {
			}
			return auid;
		}
		
		public String getFiscalDeviceRegNumber() {
			String auid = "";
			try {
				if (getJSON().has(Consts.FiscalPrinterRegNumber)) auid = getJSON().isNull(Consts.FiscalPrinterRegNumber) ? "" : getJSON().getString(Consts.FiscalPrinterRegNumber);
			}
			catch (Exception e) {
			}
			return auid;
		}
		
		/**
		 * Absent, null or non-integer all give 0. getFiscalPrinterShift behaves the same.
		 */
		public int getFiscalDocSN() {
				try {
					if (getJSON().has(Consts.FiscalDocSN)) return getJSON().isNull(Consts.FiscalDocSN) ? 0 : getJSON().getInt(Consts.FiscalDocSN);				
				}
		        catch (Exception e) {
		        	
		        }
		        return 0;
		}
		
		public int getFiscalPrinterShift() {
				try {
					if (getJSON().has(Consts.FiscalPrinterShift)) return getJSON().isNull(Consts.FiscalPrinterShift) ? 0 : getJSON().getInt(Consts.FiscalPrinterShift);
				}
		        catch (Exception e) {
		        	
		        }
		        return 0;						
		}
		
		/**
		 * Null when the key is absent, null or not parseable with this class's formatter.
		 */
		public Date getFiscalDatetime() {
			Date date = null;
			
	        try {
				if (getJSON().has(Consts.FiscalDatetime)
						&& !getJSON().isNull(Consts.FiscalDatetime))
					date = DateTimeFormat.parse(getJSON().getString(Consts.FiscalDatetime));
			}
	        catch (Exception e1) {
	        }
	        return date;
		}
		
		/**
		 * A missing or non-integer FiscalStatus gives NONE, the same result as code 0 or an
		 * unknown code.
		 */
		public FiscalStatus getFiscalStatus() {
			try {
				return FiscalStatus.FromInt(getJSON().getInt(Consts.FiscalStatus));
			}
			catch (Exception e) {
				return FiscalStatus.NONE;
			}
		}
	}
}
