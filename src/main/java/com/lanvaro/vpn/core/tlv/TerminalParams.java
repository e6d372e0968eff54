/*
 * Holds one group of TerminalParam entries keyed by tag in insertion order, and answers lookups by
 * tag with the entry's string value or its nested list of further groups. Groups compare by the
 * value under tag 14, so a list of them can be sorted. Value types come from the shared
 * TLVDictMirror registry rather than from the entries.
 */
package com.lanvaro.vpn.core.tlv;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class TerminalParams implements Comparable<Object>{
	private LinkedHashMap<Long, TerminalParam> params = null;
	
	// orders by the numeric value of tag 14
	@Override
	public int compareTo(Object comp) {
		int tmp = 0;
		if(comp instanceof TerminalParams){
			TerminalParams other = (TerminalParams)comp;
			String otherRoutMetField = other.getParameter(14);
			String thisRoutMetField = this.getParameter(14);
			// Returns 0 when either side lacks tag 14, when the text is not a number, or when the
			// argument is another type. Otherwise the smaller value sorts first: this 5 against
			// other 10 gives -1.
			if(otherRoutMetField == null || thisRoutMetField == null){
				return tmp;
			}
			try{
				long otherMet = Long.parseLong(otherRoutMetField);
				long thisMet = Long.parseLong(thisRoutMetField);
				if(otherMet != thisMet){
					tmp = otherMet < thisMet ? 1 : -1;
				}
			}catch(Exception e){
				
			}
		}
		return tmp;
	}
	
	public TerminalParams(){
		params = new LinkedHashMap<Long, TerminalParam>();
	}
	
	public TerminalParams(LinkedHashMap<Long, TerminalParam> param){
		params = param;
	}
	public void addParam(TerminalParam param)
	{
		params.put(param.getTlvTag(), param);
	}
	public Iterator<Long> tagSet() 
	{
		return params.keySet().iterator();
	}
	
	public String getParameter(long tag) {
		return params.get(tag) == null ? null : params.get(tag).getTlvValue();
	}
	
	public List<TerminalParams> getListParameter(long tag) {
		return params.get(tag) == null ? null : params.get(tag).getListTlvValue();
	}
	
	public String getParameterName(long tag){
		return params.get(tag).getTlvTitle();
	}
	
	public int getTLVValueType(long tag){
		TLVDictItem item =TLVDictMirror.findItem(tag);
		return item == null ? -1 : item.getValueType();
	}
	
	public LinkedHashMap<Long, TerminalParam> getParams() {
		return params;
	}

	public void setParams(LinkedHashMap<Long, TerminalParam> params) {
		this.params = params;
	}
}
