package telnovo.json;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import telnovo.util.Xml;

public class XmlJson extends Json {
	
	public static void main(String[] args) throws SAXException, IOException, ParserConfigurationException {
		String s = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?><transaction><date>2017-08-16T05:21:29.000-03:00</date><code>A135F408-69ED-422C-AC72-256622568D24</code><type>1</type><status>3</status><lastEventDate>2017-08-16T05:23:06.000-03:00</lastEventDate><paymentMethod><type>1</type><code>101</code></paymentMethod><grossAmount>10.56</grossAmount><discountAmount>0.00</discountAmount><creditorFees><installmentFeeAmount>0.00</installmentFeeAmount><intermediationRateAmount>0.40</intermediationRateAmount><intermediationFeeAmount>0.42</intermediationFeeAmount></creditorFees><netAmount>9.74</netAmount><extraAmount>0.00</extraAmount><escrowEndDate>2017-09-15T05:23:06.000-03:00</escrowEndDate><installmentCount>1</installmentCount><itemCount>1</itemCount><items><item><id>1</id><description>Pagamento</description><quantity>1</quantity><amount>10.56</amount></item></items><sender><name>Comprador de Testes</name><email>comprador@pagamentos.example</email><phone><areaCode>11</areaCode><number>99999999</number></phone><documents><document><type>CPF</type><value>00000000000</value></document></documents></sender><shipping><address><street>RUA EXEMPLO 100</street><number>1</number><complement></complement><district>Centro</district><city>BRASILIA</city><state>DF</state><country>BRA</country><postalCode>00000000</postalCode></address><type>3</type><cost>0.00</cost></shipping><gatewaySystem><type>cielo</type><authorizationCode>0</authorizationCode><nsu>0</nsu><tid>0</tid><establishmentCode>0000000000</establishmentCode><acquirerName>CIELO</acquirerName></gatewaySystem><primaryReceiver><publicKey>PUB_KEY_PLACEHOLDER</publicKey></primaryReceiver></transaction>";
		XmlJson x = new XmlJson(s);
		System.out.println(JsonPrettyfier.prettify(x));

	}

	public XmlJson(String xml) throws SAXException, IOException, ParserConfigurationException {

		super();
		
		Xml x = new Xml(xml);
		setAll(from(x.getChildren()));
	}
	
	public XmlJson() {}

	private Json from(NodeList children) {

		Json result = new Json();

		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);

			String key = node.getNodeName();

			if (node.hasChildNodes()) {


				NodeList cc = node.getChildNodes();
				if (cc.getLength() == 1 && cc.item(0).getNodeType() == Node.TEXT_NODE) {
					// nó text, somente folha
					String s = node.getTextContent();
					result.set(key, s);
				} else {
					
					result.set(key, from(cc));					
				}

			}

		}

		return result;

	}

}
