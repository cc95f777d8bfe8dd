/*
 * Answers tag-based queries over one parsed XML document and hands the parsing itself to the
 * IDOMParser passed in. parse must run first: it checks that the parser is present, then stores
 * the resulting Document in doc, which every query method reads; with doc still null, a query
 * fails with a NullPointerException. Each query looks up elements by tag name across the whole
 * document, and where it needs a single element it takes the first match in document order.
 */
package com.drametix.mpsdk.xml;

import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMAdapter implements IXMLParser
{
   private boolean bInitialized = false;
   private IDOMParser dom = null;
   private Document doc = null;

   public DOMAdapter(IDOMParser domParser) {
      dom = domParser;
   }

   /**
    * Marks the adapter ready once the parser is known to be non-null; with a null parser the flag
    * stays false, so every parse call throws.
    */
   private void initialize() throws MPErr
   {
      if (!bInitialized)
      {
         if (dom != null)
            bInitialized = true;
         else
            throw new MPErr(MPLib.ERR_OP_FAILED, "DOMAdapter.initialize() - DOM Parser is not initialized");
      }
   }

   public void parse(String xmlData) throws MPErr
   {
      if (!bInitialized)
         initialize();
      // Each call replaces doc, so queries see the most recently parsed string; a failed parse
      // throws before the assignment and leaves the previous doc in place.
      doc = dom.parse(xmlData);
   }

   public String getRootElementTag()
   {
      return doc.getDocumentElement().getTagName();
   }

   public String getAttribute(String node, String attr)
   {
      // Returns null when no element has the tag; an element without the attribute yields the DOM
      // empty string instead.
      NodeList nNodes = doc.getElementsByTagName(node);
      if (nNodes.getLength() == 0)
         return null;
      return ((org.w3c.dom.Element)nNodes.item(0)).getAttribute(attr);
   }

   /**
    * Maps the Name attribute of each matching element to the value of its first child: for <P
    * Name="a">1</P><P Name="b"/> the result is {a=1, b=""}. Elements with an empty Name are
    * skipped, and a repeated Name keeps the last value.
    */
   public Hashtable<String,String> getNodeNameValuePairs(String node) throws MPErr
   {
      Hashtable<String,String> oNodePairs;

      NodeList nNodes = doc.getElementsByTagName(node);
      if (nNodes == null || nNodes.getLength() == 0)
         return null;
      else
         oNodePairs = new Hashtable<String,String>();

      for (int i=0;i<nNodes.getLength();i++)
      {
         Node oNode = nNodes.item(i);
         try
         {
            String sName = ((org.w3c.dom.Element)oNode).getAttribute("Name");
            if (sName == null || sName.length() == 0)
               continue;

            String sVal = null;
            if (oNode.hasChildNodes() == true)
               sVal = oNode.getFirstChild().getNodeValue();
            else
               sVal = "";

            // Hashtable rejects a null value, so a first child that is an element (node value
            // null) throws here and is reported as the MPErr below.
            oNodePairs.put(sName, sVal);
         }
         catch(Exception e)
         {
            throw new MPErr(MPLib.ERR_OP_FAILED, "DOMAdapter.getNodeNameValuePairs() - element '" + node +
                            "' doesn't contain attribute 'Name' and/or value");
         }
      }
      return oNodePairs;
   }

   /**
    * Only the element children of the first matching element are listed; text such as the
    * whitespace between them is skipped.
    */
   public String[] getChildrenTags(String node) throws MPErr
   {
      NodeList nNodes = doc.getElementsByTagName(node);
      if (nNodes == null || nNodes.getLength() == 0)
         throw new MPErr(MPLib.ERR_OP_FAILED, "DOMAdapter.getChildrenTags() - element '" + node + "' not found");

      nNodes = nNodes.item(0).getChildNodes();
      if (nNodes == null || nNodes.getLength() == 0)
         throw new MPErr(MPLib.ERR_OP_FAILED, "DOMAdapter.getChildrenTags() - element '" + node +
                         "' doesn't contain child elements");

      Vector<String> oVector = new Vector<String>();
      for (int i=0;i<nNodes.getLength();i++)
         if (nNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
            oVector.addElement(((org.w3c.dom.Element)nNodes.item(i)).getTagName());

      String[] szChildren = new String[oVector.size()];
      oVector.copyInto(szChildren);
      return szChildren;
   }

   public String[] getChildrenValues(String node, String childTag) throws MPErr
   {
      NodeList nNodes = doc.getElementsByTagName(node);
      if (nNodes == null || nNodes.getLength() == 0)
         throw new MPErr(MPLib.ERR_OP_FAILED, "DOMAdapter.getChildrenValues() - element '" + node + "' not found");

      // On the first match, getElementsByTagName searches all descendants, not only direct
      // children; each hit adds its text, so <L><V>x</V><V/></L> gives ["x", null], because an
      // empty child leaves the element itself, whose node value is null.
      nNodes = ((org.w3c.dom.Element)nNodes.item(0)).getElementsByTagName(childTag);
      if (nNodes == null || nNodes.getLength() == 0)
         throw new MPErr(MPLib.ERR_OP_FAILED, "DOMAdapter.getChildrenValues() - element '" + node +
                         "' doesn't contain child elements");

      Vector<String> oVector = new Vector<String>();
      for (int i=0;i<nNodes.getLength();i++)
      {
         Node child = nNodes.item(i);
         if (child.hasChildNodes() == true)
         {
            child = child.getFirstChild();
            // A first child that has its own children is nested markup and is rejected; a first
            // child that is an empty element passes and adds null.
            if (child.hasChildNodes() == true)
               throw new MPErr(MPLib.ERR_OP_FAILED, "DOMAdapter.getChildrenValues() - child node '" + childTag +
                               "' of '" + node + "' is of nested type. Only nodes without children are allowed.");
         }
         oVector.addElement(child.getNodeValue());
      }

      String[] szChildren = new String[oVector.size()];
      oVector.copyInto(szChildren);
      return szChildren;
   }

   public String getNodeValue(String node) throws MPErr
   {
      NodeList nNodes = doc.getElementsByTagName(node);
      if (nNodes == null || nNodes.getLength() == 0)
         return null;

      nNodes = nNodes.item(0).getChildNodes();
      if (nNodes == null || nNodes.getLength() == 0)
         return null;

      // Reads only the first child of the first match: a text child yields its string, a missing
      // or empty element yields null, and an element child with children throws.
      Node oNode = nNodes.item(0);
      if (oNode.hasChildNodes() == true)
         throw new MPErr(MPLib.ERR_OP_FAILED, "DOMAdapter.getNodeValue() - node '" + node +
                         "' is of nested type. Only nodes without children are allowed.");

      return oNode.getNodeValue();
   }
}
