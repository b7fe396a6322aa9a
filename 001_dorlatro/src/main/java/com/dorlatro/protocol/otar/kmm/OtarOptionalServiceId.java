package com.dorlatro.protocol.otar.kmm;

/**
 * The Enum OtarOptionalServiceId.
 */
public enum OtarOptionalServiceId
{
	
	/** The Time of day. */
	TIME_OF_DAY(1),
	
	/** The Enhaced mac. */
	ENHACED_MAC(10),
	
	/** The Des mac. */
	DES_MAC(11),
	
	/** The Key name. */
	KEY_NAME(12),
	
	/** The Keyset name. */
	KEYSET_NAME(13),
	
	/** The Inventory and key assign. */
	INVENTORY_AND_KEY_ASSIGN(14),
	
	/** The Inventory null. */
	INVENTORY_NULL(15),
	
	/** The Inventory send date time. */
	INVENTORY_SEND_DATE_TIME(16),
	
	/** The Inventory list active keyset ids. */
	INVENTORY_LIST_ACTIVE_KEYSET_IDS(17),
	
	/** The Inventory list inactive keyset ids. */
	INVENTORY_LIST_INACTIVE_KEYSET_IDS(18),
	
	/** The Inventory list active key ids. */
	INVENTORY_LIST_ACTIVE_KEY_IDS(19),
	
	/** The Inventory list inactive key ids. */
	INVENTORY_LIST_INACTIVE_KEY_IDS(20),
	
	/** The Inventory list keyset tagging info. */
	INVENTORY_LIST_KEYSET_TAGGING_INFO(21),
	
	/** The Inventory list unique key info. */
	INVENTORY_LIST_UNIQUE_KEY_INFO(22),
	
	/** The Inventory list keys for css. */
	INVENTORY_LIST_KEYS_FOR_CSS(23),
	
	/** The Inventory list keys for tg. */
	INVENTORY_LIST_KEYS_FOR_TG(24),
	
	/** The Inventory list keys for llid. */
	INVENTORY_LIST_KEYS_FOR_LLID(25),
	
	/** The Inventory list rsi items. */
	INVENTORY_LIST_RSI_ITEMS(26),
	
	/** The Key assign null. */
	KEY_ASSIGN_NULL(27),
	
	/** The Key assign sln to css. */
	KEY_ASSIGN_SLN_TO_CSS(28),
	
	/** The Key assign sln to tg. */
	KEY_ASSIGN_SLN_TO_TG(29),
	
	/** The Key assign sln to llid. */
	KEY_ASSIGN_SLN_TO_LLID(30),
	/**
	 * Codes are not contiguous: 1, then 10 through 30. Values 0, 2 to 9 and anything above 30 have
	 * no constant, so valueOf(int) rejects them.
	 */
	;
	
	/**
	 * Numeric code carried on the wire; valueOf(int) maps it back to a constant.
	 */
	private final int value;
	
	/**
	 * Value of.
	 *
	 * @param value the value
	 * @return the otar optional service id
	 * @throws IllegalArgumentException exception
	 */
	public static OtarOptionalServiceId valueOf(int value)
	{
		// Each constant needs its own branch here; a new constant without one cannot be parsed.
		// This int overload sits beside the String valueOf that every enum gets.
		OtarOptionalServiceId e = null;
		if(value == OtarOptionalServiceId.TIME_OF_DAY.value()){
			e = TIME_OF_DAY;
		}else if(value == OtarOptionalServiceId.ENHACED_MAC.value()){
			e = ENHACED_MAC;
		}else if(value == OtarOptionalServiceId.DES_MAC.value()){
			e = DES_MAC;
		}else if(value == OtarOptionalServiceId.KEY_NAME.value()){
			e = KEY_NAME;
		}else if(value == OtarOptionalServiceId.KEYSET_NAME.value()){
			e = KEYSET_NAME;
		}else if(value == OtarOptionalServiceId.INVENTORY_AND_KEY_ASSIGN.value()){
			e = INVENTORY_AND_KEY_ASSIGN;
		}else if(value == OtarOptionalServiceId.INVENTORY_NULL.value()){
			e = INVENTORY_NULL;
		}else if(value == OtarOptionalServiceId.INVENTORY_SEND_DATE_TIME.value()){
			e = INVENTORY_SEND_DATE_TIME;
		}else if(value == OtarOptionalServiceId.INVENTORY_LIST_ACTIVE_KEYSET_IDS.value()){
			e = INVENTORY_LIST_ACTIVE_KEYSET_IDS;
		}else if(value == OtarOptionalServiceId.INVENTORY_LIST_INACTIVE_KEYSET_IDS.value()){
			e = INVENTORY_LIST_INACTIVE_KEYSET_IDS;
		}else if(value == OtarOptionalServiceId.INVENTORY_LIST_ACTIVE_KEY_IDS.value()){
			e = INVENTORY_LIST_ACTIVE_KEY_IDS;
		}else if(value == OtarOptionalServiceId.INVENTORY_LIST_INACTIVE_KEY_IDS.value()){
			e = INVENTORY_LIST_INACTIVE_KEY_IDS;
		}else if(value == OtarOptionalServiceId.INVENTORY_LIST_KEYSET_TAGGING_INFO.value()){
			e = INVENTORY_LIST_KEYSET_TAGGING_INFO;
		}else if(value == OtarOptionalServiceId.INVENTORY_LIST_UNIQUE_KEY_INFO.value()){
			e = INVENTORY_LIST_UNIQUE_KEY_INFO;
		}else if(value == OtarOptionalServiceId.INVENTORY_LIST_KEYS_FOR_CSS.value()){
			e = INVENTORY_LIST_KEYS_FOR_CSS;
		}else if(value == OtarOptionalServiceId.INVENTORY_LIST_KEYS_FOR_TG.value()){
			e = INVENTORY_LIST_KEYS_FOR_TG;
		}else if(value == OtarOptionalServiceId.INVENTORY_LIST_KEYS_FOR_LLID.value()){
			e = INVENTORY_LIST_KEYS_FOR_LLID;
		}else if(value == OtarOptionalServiceId.INVENTORY_LIST_RSI_ITEMS.value()){
			e = INVENTORY_LIST_RSI_ITEMS;
		}else if(value == OtarOptionalServiceId.KEY_ASSIGN_NULL.value()){
			e = KEY_ASSIGN_NULL;
		}else if(value == OtarOptionalServiceId.KEY_ASSIGN_SLN_TO_CSS.value()){
			e = KEY_ASSIGN_SLN_TO_CSS;
		}else if(value == OtarOptionalServiceId.KEY_ASSIGN_SLN_TO_TG.value()){
			e = KEY_ASSIGN_SLN_TO_TG;
		}else if(value == OtarOptionalServiceId.KEY_ASSIGN_SLN_TO_LLID.value()){
			e = KEY_ASSIGN_SLN_TO_LLID;
		}else{
			// Unknown codes, negatives included, throw rather than return null, so e is never null
			// at the return.
			throw new IllegalArgumentException("Invalid value: " + value);
		}
		return e;
	}
	
	/**
	 * Instantiates a new otar optional service id.
	 *
	 * @param value the value
	 */
	private OtarOptionalServiceId(int value)
	{
		this.value = value;
	}
	
	/**
	 * Value.
	 *
	 * @return the int
	 */
	public int value()
	{
		return value;
	}
}
