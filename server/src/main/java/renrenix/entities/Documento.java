/*
 * Stores a document row keyed by company and document number, holding a description, a timestamp,
 * a content type and the content as a base64 string. Setters write named columns and return this
 * for chaining, and getters read them back.
 */
package renrenix.entities;

import java.util.Date;

import telnovo.db2.Entity;
import telnovo.db2.PK;

/**
 * Document numbers are only unique within a company, because emp is part of the key.
 */
@PK(columns = { 
	"emp",
	Documento.F.DOC
})
public class Documento extends Entity<Documento> {	
	public static class F {
		public static final String DOC = "doc"; // NOT NULL
		public static final String HORA = "doc_hora";
		public static final String DESC = "doc_desc";
		public static final String CONTENT_TYPE = "doc_contenttype";
		public static final String BYTES64 = "doc_bytes64";
		public static final String ITENS = "doc_itens";
	}	
	
	public Documento() {}

	// Keys are set before clearChanged so that the reset also covers them.
	public Documento(int emp, int doc) {
		setEmp(emp).setDoc(doc);
		clearChanged();
	}
	
	public Documento(int emp) {
		setEmp(emp);
		clearChanged();
	}
	
	// The parameter is named lan but is written to the doc key column.
	public Documento setDoc(int lan) {
		set(F.DOC, lan);
		return this;
	}
	
	public Documento setEmp(int emp) {
		set("emp", emp);
		return this;
	}
	
	public Documento setDesc(String desc) {
		set(F.DESC, desc);
		return this;	
	}
	
	// Expects content already encoded as base64 text; getBytes64 returns that same string, not
	// decoded bytes.
	public Documento setBytes(String bytes64) {
		set(F.BYTES64, bytes64);
		return this;	
	}
	
	public Documento setHora(Date hora) {
		set(F.HORA, hora);
		return this;
	}
	
	public String getDesc() {
		return getString(F.DESC);
	}
	
	public Documento setContentType(String contentType) {
		set(F.CONTENT_TYPE, contentType);
		return this;
	}

	public int getEmp() {
		return getInt("emp");
	}
	
	public int getDoc() {
		return getInt(F.DOC);
	}

	public String getContentType() {
		return getString(F.CONTENT_TYPE);
	}
	
	public String getBytes64() {
		return getString(F.BYTES64);
	}

	public Date getHora() {
		return getDate(F.HORA);
	}

	public Documento setUsr(int usr) {
		set("usr", usr);
		return this;
	}
	
}
