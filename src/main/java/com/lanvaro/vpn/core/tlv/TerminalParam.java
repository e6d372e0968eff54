package com.lanvaro.vpn.core.tlv;

import java.util.LinkedList;
import java.util.List;

/**
 * One TLV entry: a tag with either a string value or a list of nested parameter groups.
 */
public class TerminalParam
{
	private long tlvTag;  //tlv tag
	
	private String tlvTitle = null;
	
	/**
	 * Starts empty rather than null. setListTlvValue can still replace it with null.
	 */
	private List<TerminalParams> listTlvValue = new LinkedList<TerminalParams>();
	
	/**
	 * Null until set.
	 */
	private String tlvValue; //tlv value

	public long getTlvTag()
	{
		return tlvTag;
	}

	public void setTlvTag(long tlvTag)
	{
		this.tlvTag = tlvTag;
	}

	/**
	 * get tlvTitle
	 * @return the tlvTitle
	 */
	public String getTlvTitle()
	{
		return tlvTitle;
	}

	/**
	 * @param tlvTitle the tlvTitle to set
	 */
	public void setTlvTitle(String tlvTitle)
	{
		this.tlvTitle = tlvTitle;
	}

	/**
	 * get listTlvValue
	 * @return the listTlvValue
	 */
	public List<TerminalParams> getListTlvValue()
	{
		return listTlvValue;
	}

	/**
	 * @param listTlvValue the listTlvValue to set
	 */
	public void setListTlvValue(List<TerminalParams> listTlvValue)
	{
		this.listTlvValue = listTlvValue;
	}
	
	public String getTlvValue()
	{
		return tlvValue;
	}

	public void setTlvValue(String tlvValue)
	{
		this.tlvValue = tlvValue;
	}

}
