/*
 * Parses XML into a DOM and looks nodes up in it. Every instance builds its document from one
 * shared factory that the static block configures. Static helpers match a node's tag against the
 * node and its direct children, and instance methods walk tag paths either from the document or
 * from a stored cursor. Wrapper subclasses copy child elements into their own public fields by
 * lowercased element name, recursing into nested wrappers and lists. getTag searches raw text
 * instead of the DOM.
 */
package telnovo.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Xml
	{
	/**
	 * Shared by all instances, so its settings apply to every document parsed here.
	 */
	private static DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();

	static
		{
			dbf.setValidating(false);
			dbf.setIgnoringComments(false);
			dbf.setIgnoringElementContentWhitespace(true);
			dbf.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			dbf.setExpandEntityReferences(false);
			dbf.setXIncludeAware(false);
			// These features go in their own try because setFeature throws when a parser lacks
			// them; the catch lets class loading finish with the settings above still applied.
			try
				{
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch (ParserConfigurationException e)
				{
					// parser does not support these features
				}
		}

	private Document	doc;
	private Node cursor;

	public Xml(InputStream is)
			throws SAXException, IOException, ParserConfigurationException
		{

			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);

		}

	public Xml(String xml)
			throws SAXException, IOException, ParserConfigurationException
		{
			this(FileUtil.getInputStreamFromString(xml));
		}

	public Document getDoc()
		{
			return doc;
		}

	/**
	 * Checks the node itself first, then only its direct children, not deeper descendants,
	 * returning the first match in document order. For example, with tags "a" and "b" and a node
	 * named "b", the node itself is returned.
	 */
	public static Node getFirstByTagName(Node node, String... tagName)
		{
			if (node == null)
				return null;
			for (int j = 0; j < tagName.length; j++)
				{
					String tag = node.getNodeName();
					if (tagName[j].equals(tag))
						return node;
				}
			NodeList x = node.getChildNodes();
			for (int i = 0; i < x.getLength(); i++)
				{
					Node subNode = x.item(i);
					for (int j = 0; j < tagName.length; j++)
						{
							String tag = subNode.getNodeName();
							if (tagName[j].equals(tag))
								return subNode;
						}
				}
			return null;
		}

	public static String getValue(Node node, String tagName)
		{
			// getTextContent joins the text of all descendants, not just the element's own text.
			Node x = getFirstByTagName(node, tagName);
			if (x == null)
				return null;
			return x.getTextContent();
		}

	public void wrap(Wrapper w)
			throws Exception
		{
			// This is the document's root element. A comment or doctype placed before it is not
			// wrapped.
			Node root = doc.getDocumentElement();
			w.wrap(root);
		}

	public static class Wrapper
		{

			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void wrap(Node root)
					throws IllegalArgumentException, DOMException, IllegalAccessException, InstantiationException, ClassNotFoundException
				{
					NodeList childNodes = root.getChildNodes();
					for (int i = 0; i < childNodes.getLength(); i++)
						{
							Node child = childNodes.item(i);
							// An element "Price" maps to field "price"; text nodes named "#text"
							// match no field and are skipped by the catch.
							String fieldName = child.getNodeName().toLowerCase();
							Field field = null;
							try
								{
									field = this.getClass().getField(fieldName); // public field only
								} catch (Exception e)
								{
									// Xml inválido
									continue;
								}
							Class<?> fieldClass = field.getType();
							// Types are matched by simple name ignoring case, so both double and
							// Double fields take the Double branch; non-numeric text throws
							// NumberFormatException.
							if (fieldClass.getSimpleName().equalsIgnoreCase("String"))
								field.set(this, child.getTextContent());
							else if (fieldClass.getSimpleName().equalsIgnoreCase("Double"))
								field.set(this, new Double(child.getTextContent()));
							else if (fieldClass.getSimpleName().equalsIgnoreCase("int"))
								field.set(this, new Integer(child.getTextContent()));
							else
								{
									// A nested wrapper or list field must already hold an
									// instance; a null value matches neither branch and the child
									// is ignored.
									Object fieldValue = field.get(this);
									if (fieldValue instanceof Wrapper)
										{
											Wrapper w = (Wrapper) fieldValue;
											w.wrap(child);
										} else if (fieldValue instanceof List)
										{
											// list<Product>
											List<?> list = (List) fieldValue;
											ParameterizedType listType = (ParameterizedType) field.getGenericType();
											// The item type comes from the field's generic
											// declaration, and each matching child adds exactly
											// one item.
											Class listClass = (Class<?>) listType.getActualTypeArguments()[0];
											// criando uma instancia da classe
											Object listItem = null;
											// olhando no mapa de subclasses
											Class[] subClasses = this.getClass().getClasses();
											// Public nested classes of this wrapper are tried
											// first and need a no-arg constructor.
											for (int j = 0; j < subClasses.length; j++)
												{
													if (subClasses[j].equals(listClass))
														listItem = subClasses[j].newInstance();
												}
											// Otherwise a String item takes the child's text and a
											// Wrapper subtype is created new; any other type
											// leaves the item null, and null is added.
											if (listItem == null && listClass.equals(String.class))
												listItem = child.getTextContent();
											else if (listItem == null && Wrapper.class.isAssignableFrom(listClass))
												listItem = listClass.newInstance();
											((List) list).add(listItem);
											// processando a nova instancia adicionada a lista
											if (listItem instanceof Wrapper)
												{
													Wrapper w = (Wrapper) listItem;
													w.wrap(child);
												} else
												{
													System.out.println("TODO:" + listItem);
												}
										}
								}

						}

				}

		}

	/**
	 * Each call searches from the current cursor, so successive calls descend; after a miss sets
	 * it to null, the next call restarts at the document.
	 */
	public void setCursor(String tagname)
		{
			if (cursor == null)
				cursor = doc;
			cursor = getFirstByTagName(cursor, tagname);
		}

	public NodeList getChildren()
		{
			Node cursor2 = this.cursor;
			if (cursor2 == null)
				return doc.getChildNodes();
			return cursor2.getChildNodes();
		}

	public Node getNode(String... tags)
		{
			// Always starts at the document: getNode("order","item") finds the root "order" among
			// the document's children, then "item" among its children.
			Node result = doc;
			for (String tag : tags)
				{
					result = getFirstByTagName(result, tag);
					if (result == null)
						return result;
				}
			return result;
		}

	public static String getAttributeValue(Node node, String attName)
		{
			NamedNodeMap atts = node.getAttributes();
			if (atts.getLength() == 0)
				return null;
			Node namedItem = atts.getNamedItem(attName);
			if (namedItem == null)
				return null;
			return namedItem.getNodeValue();

		}

	public static String getTag(String xml, String tagName)
		{
			String xml2 = xml.toLowerCase();
			String s = tagName.toLowerCase();
			if (!xml2.contains("<" + s + ">") || !xml2.contains("</" + s + ">"))
				return null;
			// Indices come from the lowercased copy but slice the original, so "<A>x</A>" with "a"
			// gives "x"; only attribute-free tags match, using the first opening and first closing
			// occurrence.
			return xml.substring(xml2.indexOf("<" + s + ">") + ("<" + s + ">").length(), xml2.indexOf("</" + s + ">"));

		}

	}
