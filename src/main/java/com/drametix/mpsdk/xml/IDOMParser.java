/*
 * Turns an XML string into a DOM Document and reports failures as MPErr.
 */
package com.drametix.mpsdk.xml;

import com.drametix.mpsdk.mputil.MPErr;

import org.w3c.dom.Document;

public interface IDOMParser
{
   public Document parse(String xmlData) throws MPErr;
}
