package telnovo.beans;

/**
 * Receives each bean that SaxXmlBean reads; returning false stops the parsing.
 */
public abstract class SaxXmlBeanHandler {
	public abstract boolean onBean(Bean b);
}
