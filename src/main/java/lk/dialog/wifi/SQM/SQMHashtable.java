/*
 * Hashtable from attribute names to strings that never stores a null value. setAttribute stores
 * null as "" and rejects a null or empty name with ERR_FAIL_INVALID_INPUT_PARAMS. Reads return ""
 * for absent keys, either escaped through getAttribute or unchanged through getRawAttribute.
 */
package lk.dialog.wifi.SQM;

import java.util.Hashtable;

import lk.dialog.wifi.Util.StringUtil;

public class SQMHashtable extends Hashtable<String, String>
{
	public SQMRecord.SQM_ERR_CODE setAttribute(String attribute, String value)
	{
		SQMRecord.SQM_ERR_CODE status = SQMRecord.SQM_ERR_CODE.ERR_SUCCESS;

		if (attribute == null || attribute.length() == 0)
		{
			status = SQMRecord.SQM_ERR_CODE.ERR_FAIL_INVALID_INPUT_PARAMS;
		}
		else
		{
			super.put(attribute, value == null ? "" : value);
		}

		return status;
	}

	public String getAttribute(String attribute)
	{
		return StringUtil.xmlEscape(getRawAttribute(attribute));
	}

	public String getRawAttribute(String attribute)
	{
		String value = super.get(attribute);

		if (value == null)
			value = "";

		return value;
	}
}
