/*
 * Query interface over one parsed XML string: parse is called first, then lookups by tag name read
 * the root tag, attributes, Name-keyed pairs, child tags and text values.
 */
package com.drametix.mpsdk.xml;

import com.drametix.mpsdk.mputil.MPErr;

import java.util.Hashtable;

public interface IXMLParser
{
   public void parse(String xmlData) throws MPErr;

   public String getRootElementTag() throws MPErr;

   public String getAttribute(String node, String attr) throws MPErr;

   public Hashtable<String,String> getNodeNameValuePairs(String node) throws MPErr;

   public String[] getChildrenTags(String node) throws MPErr;
   public String[] getChildrenValues(String node, String childTag) throws MPErr;

   public String getNodeValue(String node) throws MPErr;
}
