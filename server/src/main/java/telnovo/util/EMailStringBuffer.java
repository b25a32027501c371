/*
 * Builds an HTML e-mail body and a separate subject through chained calls that append markup,
 * text, formatted numbers and dates to one buffer. PNG data given to imgPNG is kept in an ordered
 * list and referenced in the HTML by numbered cid placeholders. The caller then either swaps those
 * placeholders for data URIs with inlineImages, or turns the images into MIME parts with
 * getImgsAsBodyParts, whose content IDs match the placeholders. inlineImages empties the list, so
 * call it only after every image has been added.
 */
package telnovo.util;

import java.util.ArrayList;
import java.util.Date;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.util.ByteArrayDataSource;

public class EMailStringBuffer {
	StringBuffer sb;
	String subject;
	/**
	 * The index in this list is the number in the placeholder "imgXYZ<n>", so entries must keep
	 * their order while the body is being built.
	 */
	public ArrayList<byte[]> imgs;
	
	public EMailStringBuffer() {
		sb = new StringBuffer();
		subject="";
		imgs = new ArrayList<byte[]>();
	}
	public String getSubject() {
		return subject;
	}
	/**
	 * Null is skipped, so optional values can be chained without checks.
	 */
	public EMailStringBuffer append(Object s) {
		if(s==null)
			return this;
		sb.append(s.toString());
		return this;
	}
	public EMailStringBuffer append(int i) {
		sb.append(i);
		return this;
	}

	/**
	 * Drops a trailing ".0" so whole numbers print as integers: 3.0 becomes "3", while 3.5 stays
	 * "3.5".
	 */
	public EMailStringBuffer append(double d) {
		String s = ""+d;
		if(s.endsWith(".0"))
			s=s.substring(0,s.length()-2);
		return append(s);
	}
	
	/**
	 * Exactly zero writes nothing, which leaves a blank spot such as an empty table cell.
	 */
	public EMailStringBuffer appendEmptyIf0(double n) {
    	if(n != 0)
    		append(n);
    	return this;
	}
	
	
	public EMailStringBuffer append() {
		return append("");
	}
	public EMailStringBuffer nl() {
		sb.append('\n');
		return this;
	}
	public EMailStringBuffer br() {
		sb.append("\n<br>");
		return this;
	}
	public EMailStringBuffer hr() {
		sb.append("\n<hr>");
		return this;
	}

	public EMailStringBuffer h1() {
		sb.append("\n<h1>");
		return this;
	}
	public EMailStringBuffer _h1() {
		sb.append("</h1>\n");
		return this;
	}
	public EMailStringBuffer h2() {
		sb.append("\n<h2>");
		return this;
	}
	public EMailStringBuffer _h2() {
		sb.append("</h2>\n");
		return this;
	}
	public EMailStringBuffer h3() {
		sb.append("\n<h3>");
		return this;
	}
	public EMailStringBuffer _h3() {
		sb.append("</h3>\n");
		return this;
	}
	
	
	/**
	 * The subject accumulates apart from the body and never appears in toString().
	 */
	public EMailStringBuffer appendSubject(String s) {
		subject+=s;
		return this;
	}
	@Override
	 public String toString() {
		 return sb.toString();
	 }
	public EMailStringBuffer table(String ... ss) {
		return append("\n").tagPar("table", ss);
	}
	public EMailStringBuffer tr(String ... ss) {
		return tagPar("tr", ss);
	}
	public EMailStringBuffer td(String ... ss) {
		return tagPar("td", ss);
	}
	public EMailStringBuffer th(String ... ss) {
		return tagPar("th", ss);
	}
	public EMailStringBuffer thead(String ... ss) {
		return tagPar("thead",ss);
	}
	public EMailStringBuffer div(String ... ss) {
		return tagPar("div", ss);
	}
	/**
	 * Writes "<tag", then each attribute string preceded by a space, then ">"; td("align=right")
	 * yields "<td align=right>". Attributes are inserted exactly as given, without quoting.
	 */
	private EMailStringBuffer tagPar(String tag, String [] ss) {
		append("<"+tag);
		for(String s:ss)
			append(" ").append(s);
		append(">");
		return this;
	}
	public EMailStringBuffer _div() {
		append("</div>");
		return this;
	}
	public EMailStringBuffer _table() {
		append("\n</table>");
		return this;
	}
	public EMailStringBuffer _tr() {
		append("</tr>");
		return this;
	}
	public EMailStringBuffer _td() {
		append("</td>");
		return this;
	}
	public EMailStringBuffer _thead() {
		append("</thead>");
		return this;
	}

	public EMailStringBuffer _th() {
		append("</th>");
		return this;
	}
	
	public EMailStringBuffer money(double n) {
		
		
		append(Str.money("R$", n));
		return this;
	}
	/**
	 * Unlike money, zero writes nothing at all.
	 */
	public EMailStringBuffer moneyEmptyIf0(double n) {
		if(n != 0)
			append(Str.money("R$", n));
		
		return this;
	}
	
	public EMailStringBuffer b() {
		append("<b>");
		return this;
	}
	public EMailStringBuffer _b() {
		append("</b>");
		return this;
	}
	public EMailStringBuffer nobr() {
		append("<nobr>");
		return this;
	}
	public EMailStringBuffer i() {
		append("<i>");
		return this;
	}
	public EMailStringBuffer _i() {
		append("</i>");
		return this;
	}
	
	public EMailStringBuffer redB() {
		red().b();
		return this;
	}
	public EMailStringBuffer red() {
		append("<font color=red>");
		return this;
	}
	public EMailStringBuffer blue() {
		append("<font color=blue>");
		return this;
	}
	public EMailStringBuffer _blue() {
		return _font();
	}
	
	public EMailStringBuffer _font() {
		append("</font>");
		return this;
	}
	/**
	 * redB opens the font tag before the bold tag, so this close emits "</b></font>" in reverse
	 * order to keep the tags nested.
	 */
	public EMailStringBuffer _redB() {
		return _fontB();
	}
	
	public EMailStringBuffer _fontB() {
		append("</b></font>");
		return this;
	}
	public EMailStringBuffer doubleEmptyIf0(double n) {
		append(Str.doubleEmptyIf0(n));
		return this;
	}
	public EMailStringBuffer ddmmmyyyy(Date d) {
		return append(Datetime.toStr_DD_MMM_YYYY(d));
		
	}
	public EMailStringBuffer small() {
		append("<small>");
		return this;
	}
	public EMailStringBuffer _small() {
		append("</small>");
		return this;
	}
	
	public EMailStringBuffer sp() {
		append(" ");
		return this;
	}
	public EMailStringBuffer nbsp() {
		append("&nbsp;");
		return this;
	}
	

	/**
	 * The style block lands wherever the buffer currently ends, so its position depends on when
	 * this is called.
	 */
	public void css(String s) {
		append("\n<style type=\"text/css\">\n");
		append(s);
		append("\n</style>\n");
	}
	/**
	 * Null data writes a notice text instead of an img tag. Otherwise the bytes are stored and the
	 * src becomes "cid:imgXYZ<n>", where n is the image's index; the first image gets cid:imgXYZ0.
	 */
	public void imgPNG(Object w, Object h, byte[] imgPNG) {
		if(imgPNG == null) {
			append("*** Sem dados para imagem ***");
			return;
		}
		append("\n<img ");
		// Width and height are written unquoted, and only when they are non-null.
		if(w != null)
			append(" width=").append(w);
		if(h != null)
			append(" height=").append(h);
		append(" src='");
		imgs.add(imgPNG);
		// The index is taken after the add, so size-1 is this image's position.
		append("cid:imgXYZ"+(imgs.size()-1));
		append("'>\n");
		
		
	}
	
	public void img(Object w, Object h, String url) {
		append("\n<img ");
		if(w != null)
			append(" width=").append(w);
		if(h != null)
			append(" height=").append(h);
		append(" src='");
		append(url);
		append("'>\n");
	
	}
	/**
	 * For each stored image, finds the first occurrence of its placeholder and replaces it with a
	 * base64 PNG data URI, so the HTML needs no attachments. Clearing the list afterwards makes
	 * hasImages false and makes getImgsAsBodyParts return an empty array.
	 */
	public void inlineImages() {
		for(int i=0;i<imgs.size(); i++) {
			byte[] bytes = imgs.get(i);
			
			
			String cid = "cid:imgXYZ"+i;
			int pos = sb.indexOf(cid);
			if(pos != -1) {
				sb.delete(pos, cid.length()+pos);
				String base64 = FileUtil.toBase64(bytes);
				sb.insert(pos, "data:image/png;base64,"+base64);
			}
		
			
		}
		imgs.clear();
	}
	public boolean hasImages() {
		return imgs.size() > 0;
	}
	/**
	 * Creates one PNG MIME part per stored image with Content-ID "<imgXYZ<n>>", matching the
	 * "cid:imgXYZ<n>" src written by imgPNG so that mail clients can resolve it. The list is left
	 * intact.
	 */
	public BodyPart[] getImgsAsBodyParts() throws MessagingException {
		BodyPart result[] = new BodyPart[imgs.size()]; 

		for(int i=0;i<imgs.size(); i++) {
			String cid = "imgXYZ"+i;
			byte[] bytes=imgs.get(i);
			
			//TODO ajeitar quando imagem não é png...
            MimeBodyPart p = new MimeBodyPart();
            p.setContentID("<"+cid+">");
            p.setHeader("Content-ID", "<"+cid+">");
            
            ByteArrayDataSource ds = new ByteArrayDataSource(bytes, "image/png");
            DataHandler dh = new DataHandler(ds);
            p.setDataHandler(dh);
            
            result[i]=p;
		}
		
		
		return result;
	}
	
	
	

}
