/*
 * Holds one-off maintenance routines that run against the database: importing and cleaning a
 * tab-separated client list, removing duplicate integration rows, exporting old log rows to
 * spreadsheets that are uploaded to Google Drive before the rows are deleted, compressing stored
 * NF response XML, dropping local file and XML contents once the Drive copy matches, and
 * re-running backups or tax-service calls for specific notes. All members are static, and main
 * only prints a decoded constant, so a routine runs only when it is called from main or from
 * outside through the public ones. The client import goes line by line: clientesOrilley maps the
 * columns onto a Cliente, limpa runs the normalisers in a fixed order, and trataMigra decides
 * whether the row is inserted. The date cut-offs are shared by the cleaning steps and are computed
 * once, when the class loads.
 */
package renrenix;

import com.google.api.services.drive.Drive;

import renrenix.cmds.ConfigCmd;
import renrenix.cmds.EmpresaCmd;
import renrenix.cmds.GoogleCmd;
import renrenix.cmds.NFCmd;
import renrenix.entities.Arquivo;
import renrenix.entities.Cliente;
import renrenix.entities.Config;
import renrenix.entities.Empresa;
import renrenix.entities.Integracao;
import renrenix.entities.Lancamento;
import renrenix.entities.Log;
import renrenix.entities.NF;
import renrenix.entities.NFeEmpresa;
import renrenix.entities.Turno;
import renrenix.entities.VendaItem;
import renrenix.nfe.NFeMapperPL008i2;
import renrenix.nfe.NFeZip;
import renrenix.nfe.importacao.Fazenda;

import guru.GuruDB;
import guru.Init;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import nfe.NFeUtil;
import nfe.schemas.PL_008i2.consulta2.TRetConsSitNFe;
import nfe.schemas.PL_008i2.nfe3.TNFe;
import nfe.schemas.PL_008i2.nfe3.TNfeProc;

import org.apache.commons.io.output.FileWriterWithEncoding;
import org.apache.log4j.Logger;

import telnovo.db2.RecordList;
import telnovo.https.Certificate;
import telnovo.json.JsonPrettyfier;
import telnovo.util.Datetime;
import telnovo.util.FileUtil;
import telnovo.util.Str;
import telnovo.util.Tools;
import telnovo.util.Util;
import telnovo.web.ToInterfaceException;

public class QuebraGalhos {
	/**
	 * Each two-letter code sits between bars, and lookups always wrap the candidate as "|" + code
	 * + "|", so only a whole code matches: "|DF|" is found, while a candidate such as "F|" can
	 * never be tested on its own.
	 */
	private static final String ufs = "|AC||AL||AM||AP||BA||CE||DF||ES||GO||MA||MG||MS||MT||PA||PB||PE||PI||PR||RJ||RN||RO||RR||RS||SC||SE||SP||TO|";
	private static final Logger LOGGER = Logger.getLogger( NFCmd.class);
	/**
	 * These cut-offs are fixed when the class loads and count a year as 365 days, so a
	 * long-running process keeps the load-time reference. ANOS_ATRAS_5, for example, is 1825 days
	 * before load.
	 */
	private static final Date ANOS_ATRAS_3 = Datetime.sumDays(new Date(), -365*3);
	private static final Date ANOS_ATRAS_5 = Datetime.sumDays(new Date(), -365*5);
	private static final Date ANOS_ATRAS_10 = Datetime.sumDays(new Date(), -365*10);
	private static final Date ANOS_ATRAS_100= Datetime.sumDays(new Date(), -365*100);
	private static final Date ANOS_ATRAS_1= Datetime.sumDays(new Date(), -365);

	public static void main( String[] args) throws Exception {
		// Prints the URL-decoded form of a constant and calls none of the other routines.
		System.out.println( URLDecoder.decode( "%7B+%22seq%22%3A1%2C%22now%22%3A1000%2C%22mac%2Daddress%22%3A%22A345E7267D%22%2C%22token%22%3A%22TOKEN%22%2C%22metrics%22%3A+%5B+%7B%22timestamp%22%3A500%2C%22sensor%22%3A1%2C%22value%22%3A+%2D5%2E1%7D%2C+%7B%22timestamp%22%3A501%2C%22sensor%22%3A2%2C%22value%22%3A+1%2E0%7D%2C+%7B%22timestamp%22%3A1000%2C%22sensor%22%3A3%2C%22value%22%3A+30%2E0%7D+%5D%7D%0D"));
	}

	/**
	 * Calls the Drive backup once for every turno of the company from trn onward, in trn order.
	 */
	private static void backUpNoDriveDosTurnos(int emp, int trn) throws Exception {
		List<Turno> list = new Turno().retrieveListParameters( "select * from Turno where emp=? and trn>=? order by trn",emp, trn);
		for( Turno t : list) {
			GoogleCmd.backupTrnNFEs( t.getEmp(), t.getTrn());
		}
	}

	private static void clientesOrilley(int emp, int skip) throws IOException, SQLException {
		// Position i in this array names the Cliente field that takes tab column i of each input
		// line, and a null skips that column. The non-null entries also fix the column order of
		// the output file, so editing the array changes the input mapping and the output layout
		// together. "_migra" carries a reason for not inserting the row, and "_i" is overwritten
		// with the line counter.
		String[] key = new String[] {"cli_idexterno",	"cli_fone",	"cli_nome",	"cli_sexo",	"cli_cpf","cli_obs", "cli_endereco",null,"cli_documento", "_migra","cli_tipodocumento",null,"cli_cidade",null,null,"cli_email",null,null,null,null,"cli_dtcadastro",null,null,null,null,null,null,"_i","cli_dtnasc",	"cli_dtultima"};
		try( BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( "C:\\_\\Dropbox\\_Sistema\\clientes\\2019-10-28 cli clientes.tab"), "LATIN1"));
			 BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( "C:\\_\\Dropbox\\_Sistema\\clientes\\2019-10-28 cli clientes.txt"), "LATIN1"))) {
		
		int count;
		for( count=0; count<skip; count++)
			br.readLine();
		while( true) {
			String l = br.readLine();
			if( l==null)
				break;
			System.out.println( l);
			String[] ss = l.split( "\t");
			Cliente c = new Cliente( emp);
			for( int i=0; i<key.length; i++)
				if( key[i]!=null) {
					// A line with fewer columns than the array simply leaves the remaining fields
					// unset.
					if( i>ss.length-1)
						continue;
					String v = ss[i].trim();
					// Removes one space from a double space per pass until none is left, so "a
					// b" becomes "a  b" and then "a b".
					while( v.contains( "  "))
						v = v.substring( 0, v.indexOf( "  ")) + v.substring( v.indexOf( "  ") + 1);
					c.set( key[i], v.trim());
					System.out.println( key[i]+ "=" + v);
				}
			// limpa runs on the raw values before "_i" is set, so it sees exactly what the file
			// held and can save those originals under "_"-prefixed keys.
			limpa( c);
			c.set( "_i", count);
			// Any line after the first becomes a data row: the cleaned values, then the
			// "_"-prefixed originals (limpa fills seven of them), then the line counter.
			if( count>0) {
				
				String s = "";
				String delim = "";
				for( int i=0; i<key.length; i++)
					if( key[i]!=null) {
						String v = c.getString( key[i]);
						s += delim + v.trim();
						delim = "\t";
					}
				for( int i=0; i<key.length; i++)
					if( key[i]!=null) {
						String v = c.getString( "_" + key[i]);
						s += delim + v.trim();
						delim = "\t";
					}
	
				s += delim + count;
	
				bw.write( s.toString());
				bw.newLine();
				bw.flush();
			} else {
				// The header row lists the field names, then the same names with a "_" prefix,
				// then "_#", which is the header for the counter appended to each data row.
				String s = "";
				String delim = "";
				for( int i=0; i<key.length; i++)
					if( key[i]!=null) {
						s += delim + key[i];
						delim = "\t";
					}

				for( int i=0; i<key.length; i++)
					if( key[i]!=null) {
						s += delim + "_" + key[i];
						delim = "\t";
					}
				
				s += delim + "_#";

				bw.write( s);
				bw.newLine();
				bw.flush();
			}
			
				System.out.println( count + "   " + JsonPrettyfier.prettify( c));
	
			count++;
			// Every line is written to the output file together with its "_migra" reason, but only
			// lines with an empty reason go on to the duplicate checks and the insert.
			if( c.getString( "_migra").isEmpty()) {
				// A client already stored under the same external id makes the whole line be
				// skipped, and nothing is updated.
				if( !c.getIdExterno().isEmpty())
					if( c.retrieveOne( "select * from Cliente where emp=? and cli_idexterno=?", emp, c.getIdExterno())!=null)
						continue;
	
				// Finds the newest stored client with the same CPF. The stored client wins, and
				// the line is skipped, when its last-visit date (or its registration date if it
				// has no last visit) is after the incoming last visit or registration. Otherwise
				// the stored client is deleted and the line is inserted in its place. Because &&
				// binds tighter than ||, each side of the || is one date comparison.
				if( !c.getCpf().isEmpty()) {
					Cliente c2 = c.retrieveOne( "select * from Cliente where emp=? and cli_cpf=? order by cli desc", emp, c.getCpf());
					if( c2!=null) {
						if( c2.getDtUltima()!=null) {
							if( c.getDtUltima()!=null && c2.getDtUltima().after( c.getDtUltima()) || c.getDtCadastro()!=null && c2.getDtUltima().after( c.getDtCadastro()))
								continue;
						} else
							if( c2.getDtCadastro()!=null && (c.getDtUltima()!=null && c2.getDtCadastro().after( c.getDtUltima()) || c.getDtCadastro()!=null && c2.getDtCadastro().after( c.getDtCadastro())))
								continue;
						// A failed delete is logged as an error and the row is skipped, so no
						// duplicate is inserted.
						try {
							c2.delete();
						} catch (Exception e) {
							LOGGER.error( e);
							continue;
						}
					} 
				}
	
				// The phone check applies the same precedence rule and runs after the CPF check,
				// so one line can replace one match by CPF and another by phone.
				if( !c.getFone().isEmpty()) {
					Cliente c2 = c.retrieveOne( "select * from Cliente where emp=? and cli_fone=? order by cli desc", emp, c.getFone());
					if( c2!=null) {
						if( c2.getDtUltima()!=null) {
							if( c.getDtUltima()!=null && c2.getDtUltima().after( c.getDtUltima()) || c.getDtCadastro()!=null && c2.getDtUltima().after( c.getDtCadastro()))
								continue;
						} else
							if( c2.getDtCadastro()!=null && (c.getDtUltima()!=null && c2.getDtCadastro().after( c.getDtUltima()) || c.getDtCadastro()!=null && c2.getDtCadastro().after( c.getDtCadastro())))
								continue;
						try {
							c2.delete();
						} catch (Exception e) {
							LOGGER.error( e);
							continue;
						}
					} 
				}

				// Feeds every value that was placed through raw set(...) back through its typed
				// setter, and the name also gets its capitalisation here.
				c.
				 setTipoDocumento( c.getTipoDocumento()).
				 setDocumento( c.getDocumento()).
				 setNome( Str.maiusculasMinusculas( c.getNome())).
				 setEndereco( c.getEndereco()).
				 setCidade( c.getCidade()).
				 setIdExterno( c.getIdExterno()).
				 setObs( c.getObs()).
				 setEMail( c.getEMail())
				 ;
	
				// A date that the getter cannot read becomes null, so one bad date does not drop
				// the row.
				try {
					c.setDtCadastro( c.getDtCadastro());
				} catch (Exception e) {
					c.setDtCadastro( null);
				}
	
				try {
					c.setDtNascimento( c.getDtNascimento());
				} catch (Exception e) {
					c.setDtNascimento( null);
				}
	
				try {
					c.setDtUltima( c.getDtUltima());
				} catch (Exception e) {
					c.setDtUltima( null);
				}
				// A failed insert is only printed, and the loop goes on to the next line.
				try {
					c.insert();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
	
		}
	}
	
	/**
	 * Saves the original values under "_"-prefixed keys before anything changes them, so the
	 * output can show the before and after values. The order of the steps matters: trataObservacao
	 * can clear the address before trataDocumento reads it, getCPF removes CPF text before the
	 * document rules see it, and trataDatas cleans the dates that trataMigra then judges.
	 */
	private static void limpa(Cliente c) {
		c.set( "_cli_nome", c.getNome());
		c.set( "_cli_fone", c.getFone());
		c.set( "_cli_cpf", c.getCpf());
		c.set( "_cli_email", c.getEMail());
		c.set( "_cli_documento", c.getDocumento());
		c.set( "_cli_endereco", c.getEndereco());
		c.set( "_cli_tipodocumento", c.getTipoDocumento());
		
		if( !c.getEndereco().isEmpty())
			System.out.println( c.getEndereco());
		// replaceAll makes a single pass over non-overlapping pairs, so three spaces become two
		// ("a   b" gives "a  b"). The next line prints any name that still holds a double space.
		c.setNome(  c.getNome().replaceAll( "  ", " "));
		if( c.getNome().contains( "  "))
			System.out.println( c.getNome());

		// Keeps only the text before the first space, which drops a time part that follows the
		// date.
		String ultima = c.getString( "cli_dtultima");
		if( ultima.contains( " ")) {
			ultima = ultima.substring( 0, ultima.indexOf( ' '));
			c.set( "cli_dtultima", ultima);
		}

		
		trataObservacao( c);
		
		// The original phone is passed along with the current one. The registration date lets
		// trataFone reject old-style mobile numbers.
		c.setFone( trataFone( c.getFone(), c.getString("_cli_fone"), c.getDtCadastro()));

		c.setEMail( trataEMail( c.getEMail()));
		
		c.setCPF( getCPF( c));

		trataDocumento( c);

		trataCaracteresExtranhos( c);

		trataDatas( c);

		trataMigra( c);
	}

	/**
	 * Records the first reason that applies, and a row with no reason stays unmarked and is
	 * inserted. The last-visit date takes precedence, and the registration date is consulted only
	 * when there is no last visit. Because trataDatas has already nulled last visits older than
	 * about 10 years, such rows fall through to the registration-date test.
	 */
	private static void trataMigra(Cliente c) {
		Date dtUltima = c.getDtUltima();
		Date dtCadastro = c.getDtCadastro();
		if( dtUltima!=null) {
			if( dtCadastro!=null && dtCadastro.after( dtUltima)) {
			}
			if( dtUltima.before( ANOS_ATRAS_5)) {
				c.set( "_migra", "Mais de 5 anos");
				return;
			}
		} else {
			if( dtCadastro!=null && dtCadastro.before( ANOS_ATRAS_5)) {
				c.set( "_migra", "Cadastro a mais de 5 anos");
				return;
			}
		}
		if( Str.onlyLetters( c.getNome()).length()<2) {
			c.set( "_migra", "Sem nome");
			return;
		}
		if( c.getFone().isEmpty() && c.getCpf().isEmpty() && c.getEMail().isEmpty()) {
			c.set( "_migra", "Sem fone, cpf e email");
			return;
		}

	}

	/**
	 * Nulls the dates outside plausible windows. Last-visit and registration dates must lie
	 * between about 10 years ago and now. A birth date must lie between about 100 and about 5
	 * years ago, so one 3 years old is dropped.
	 */
	private static void trataDatas(Cliente c) {
		Date dtUltima = c.getDtUltima();
		Date dtCadastro = c.getDtCadastro();
		Date dtNascimento = c.getDtNascimento();
		
		if( dtUltima!=null)
			if( dtUltima.before( ANOS_ATRAS_10)) {
				c.setDtUltima( null);
			} else
				if( dtUltima.after( new Date())) {
					c.setDtUltima( null);
				}
		
		if( dtCadastro!=null)
			if( dtCadastro.before( ANOS_ATRAS_10)) {
				c.setDtCadastro( null);
			} else
				if( dtCadastro.after( new Date())) {
					c.setDtCadastro( null);
				}
		
		if( dtNascimento!=null)
			if( dtNascimento.before( ANOS_ATRAS_100)) {
				c.setDtNascimento( null);
			} else
				if( dtNascimento.after( ANOS_ATRAS_5)) {
					c.setDtNascimento( null);
				}
	}

	private static void trataCaracteresExtranhos(Cliente c) {
		String nome = c.getNome();
		// With the UNICODE_CHARACTER_CLASS flag, \W is any character outside letters of any
		// script, digits and underscore, so every such leading character is removed: "12-Ana"
		// becomes "Ana".
		while( (nome.matches( "\\d.*") || nome.matches( "(?U)\\W.*")) && !nome.isEmpty()) {
			nome = nome.substring( 1);
		}
		// Leading digits and symbols are removed before the capitalisation is applied.
		c.setNome( Str.maiusculasMinusculas( nome));

		String documento = c.getDocumento();
		// Strips the listed punctuation and spaces from the front one character at a time, so
		// "-/123" becomes "123".
		while( !documento.isEmpty() && "+-=/[{~\\/:.,* ".contains( documento.substring( 0, 1)))
			documento = documento.substring( 1);
		c.setDocumento( documento);
		
	}

	/**
	 * Moves remark-like text into obs, which replaces any obs the file supplied. The address is
	 * tested first; "ENTRA" with "CASA" is matched case-sensitively, and the other markers are
	 * matched after upper-casing. Only the first matching branch runs.
	 */
	private static void trataObservacao(Cliente c) {
		String nome = c.getNome();
		String endereco = c.getEndereco();
		c.getDocumento();
		c.getTipoDocumento();
		if( endereco.contains( "ENTRA") && endereco.contains( "CASA") ||
			endereco.toUpperCase().contains( "DEBITO") ||
			endereco.toUpperCase().contains( "BLOQUEAD") ||
			endereco.toUpperCase().contains( "PROIB")) {  
			
			c.setObs( endereco);;
			c.setEndereco( null);
			return;
		} else 	if( nome.contains( "ENTRA") && nome.contains( "CASA") ||
				nome.toUpperCase().contains( "BLOQUEAD") ||
				nome.toUpperCase().contains( "DEBITO")) {
			if( endereco.isEmpty())
				c.setObs( nome);
			else {
				c.setObs( endereco);
				c.setEndereco( null);
			}
			return;
		} else if( nome.contains( "OBS ")) {
			if( !endereco.isEmpty())
				nome += " " + endereco;
			c.setObs( nome);
			c.setEndereco( null);
			return;
		}
	}

	/**
	 * Works out the identity document and its type from the address, document and type text joined
	 * into doc21. Each rule needs a marker substring and a minimum count of digits. The locals are
	 * read once at entry, so the later rules still see the original address after an earlier rule
	 * calls setEndereco(null). The SSP and PASSAP rules do not return, so a later rule can
	 * overwrite what they set. Among the remaining markers, the first one found in the order
	 * written wins.
	 */
	private static void trataDocumento(Cliente c) {
		String endereco = c.getEndereco().trim();
		String documento = c.getDocumento().trim();
		String tipo = c.getTipoDocumento().trim();
		String cidade = c.getCidade().trim();
		
		String doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		if( doc21.contains( "SSP") && Str.onlyDigits( doc21).length()>5) {
			if( documento.contains( "RG"))
				documento = documento.replaceAll( "RG", "");
			documento =documento. replaceAll( "  ", " ");
			
			c.setDocumento( endereco);
			c.setTipoDocumento( "RG");
			c.setEndereco( null);
		}

		doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		if( doc21.contains( "PASSAP") && Str.onlyDigits( doc21).length()>3) {
			endereco = endereco.replaceAll( "PASSAPORTE","").replaceAll( "PASSAPORT","").replaceAll( "  ", " ");
			c.setDocumento( endereco);
			c.setTipoDocumento( "PASSAPORTE");
			c.setEndereco( null);
		}

		doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		// The marker is removed from the joined text and the rest is kept as the document. For an
		// empty address, "OAB 123" with no type gives " 123".
		if( doc21.contains( "OAB") && Str.onlyDigits( doc21).length()>2) {
			doc21 = doc21.replaceAll( "OAB","").replaceAll( "  ", " ");
			c.setDocumento( doc21);
			c.setTipoDocumento( "OAB");
			c.setEndereco( null);
			return;
		}
		
		doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		if( doc21.contains( "RNE") && Str.onlyDigits( doc21).length()>5) {
			doc21 = doc21.replaceAll( "RNE","").replaceAll( "  ", " ");
			c.setDocumento( doc21);
			c.setTipoDocumento( "RNE");
			c.setEndereco( null);
			return;
		}
		
		doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		if( doc21.contains( "CNH") && Str.onlyDigits( doc21).length()>5) {
			doc21 = doc21.replaceAll( "CNH","").replaceAll( "  ", " ");
			c.setDocumento( doc21);
			c.setTipoDocumento( "CNH");
			c.setEndereco( null);
			return;
		}
		
		doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		if( doc21.contains( "CREA") && Str.onlyDigits( doc21).length()>2) {
			doc21 = doc21.replaceAll( "CREA","").replaceAll( "  ", " ");
			c.setDocumento( doc21);
			c.setTipoDocumento( "CREA");
			c.setEndereco( null);
			return;
		}
		
		doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		if( doc21.contains( "CRC") && Str.onlyDigits( doc21).length()>2) {
			doc21 = doc21.replaceAll( "CRC","").replaceAll( "  ", " ");
			c.setDocumento( doc21);
			c.setTipoDocumento( "CRC");
			c.setEndereco( null);
			return;
		}
		
		doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		if( doc21.contains( "CRO") && Str.onlyDigits( doc21).length()>2) {
			doc21 = doc21.replaceAll( "CRO","").replaceAll( "  ", " ");
			c.setDocumento( doc21);
			c.setTipoDocumento( "CRO");
			c.setEndereco( null);
			return;
		}
		
		doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		if( doc21.contains( "CRM") && Str.onlyDigits( doc21).length()>2) {
			doc21 = doc21.replaceAll( "CRM","").replaceAll( "  ", " ");
			c.setDocumento( doc21);
			c.setTipoDocumento( "CRM");
			c.setEndereco( null);
			return;
		}
		
		// The assignment documento = cidade happens inside the test, so from here on documento
		// holds the city text even when the digit count fails, and the later rules build doc21
		// from it.
		if( cidade.toUpperCase().contains( "SSP"))
			if( Str.onlyDigits( documento = cidade).length()>5) {
				if( documento.contains( "RG"))
					documento = documento.replaceAll( "RG", "");
				if( documento.contains( "CI"))
					documento = documento.replaceAll( "CI", "");
				documento =documento. replaceAll( "  ", " ");
				
				c.setDocumento( documento);
				c.setTipoDocumento( "RG");
				c.setCidade( null);
				return;
			}

		if( cidade.toUpperCase().contains( "RG") || cidade.toUpperCase().contains( "RG"))
			if( Str.onlyDigits( documento = cidade).length()>5) {
				if( documento.contains( "RG"))
					documento = documento.replaceAll( "RG", "");
				if( documento.contains( "CI"))
					documento = documento.replaceAll( "CI", "");
				documento =documento. replaceAll( "  ", " ");
				
				c.setDocumento( documento);
				c.setTipoDocumento( "RG");
				c.setCidade( null);
				return;
			}

		doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		// A marker together with more than 5 digits makes the joined text an RG, with "RG" removed
		// from it.
		if( (doc21.contains( "RG") || doc21.contains( "SSP") || doc21.contains( "DF") || doc21.contains( "DF")) && Str.onlyDigits( doc21).length()>5) {
			doc21 = doc21.replaceAll( "RG","").replaceAll( "  ", " ");
			c.setDocumento( doc21);
			c.setTipoDocumento( "RG");
			c.setEndereco( null);
			return;
		}

		doc21 = ( endereco + " " + documento + " " + tipo).trim();  
		// A state code at either end of the document or of the joined text, together with more
		// than 5 digits, also makes an RG. For example, "1234567 DF" ends in "DF", which is in
		// ufs.
		if( (documento.length()>2 && ufs.contains( "|" + Str.right( documento, 2) +"|")  ||
			 documento.length()>2 && ufs.contains( "|" + Str.left( documento, 2) +"|")  ||
			 doc21.length()>2 && ufs.contains( "|" + Str.right( doc21, 2) +"|")  ||
			 doc21.length()>2 && ufs.contains( "|" + Str.left( doc21, 2) +"|"))
										&& Str.onlyDigits( doc21).length()>5) {
			doc21 = doc21.replaceAll( "RG","").replaceAll( "  ", " ");
			c.setDocumento( doc21);
			c.setTipoDocumento( "RG");
			c.setEndereco( null);
			return;
		}
		
		// Dots and spaces are removed here. If only digits remain, more than 5 are kept as a
		// document of unknown type, and 5 or fewer clear the document, type and address. So
		// "123.456" is kept as "123456", while "12.345" (5 digits) is cleared.
		doc21 = ( endereco + " " + documento + " " + tipo).trim().replaceAll( "\\.","").replaceAll( " ","");
		if( !doc21.isEmpty() && doc21.equals( Str.onlyDigits(doc21))) {
			if( doc21.length()>5) {
				doc21 = doc21.replaceAll( "RG","").replaceAll( "  ", " ");
				c.setDocumento( doc21);
				c.setTipoDocumento( null);
				c.setEndereco( null);
			} else {
				c.setDocumento( null);
				c.setTipoDocumento( null);
				c.setEndereco( null);
			}
			return;
		}
		
		// Mixed text with more than 5 digits is still kept as a document, with no type.
		if( Str.onlyDigits( doc21).length()>5) {
			doc21 = doc21.replaceAll( "RG","").replaceAll( "  ", " ");
			c.setDocumento( doc21);
			c.setTipoDocumento( null);
			c.setEndereco( null);
			return;
		}
	}

	/**
	 * Looks for a valid CPF (as judged by Tools.isCPF) in the cpf field, then in the document,
	 * type, address and city. A field other than cpf is only tried when its text contains "CPF".
	 * The first valid value wins and the field it came from is cleared. The type branch also tries
	 * the document's digits. If nothing is found the result is "", which the caller stores as the
	 * CPF.
	 */
	private static String getCPF(Cliente c) {
		String result = Str.onlyDigits(  c.getCpf());
		if( Tools.isCPF( result)) {
			if( c.getDocumento().toUpperCase().contains( "CPF"))
				c.setDocumento( null);
			if( c.getTipoDocumento().toUpperCase().contains( "CPF"))
				c.setTipoDocumento( null);
			if( c.getEndereco().toUpperCase().contains( "CPF"))
				c.setEndereco( null);
			return result;
		}

		if( c.getDocumento().toUpperCase().contains( "CPF")) {
			result = Str.onlyDigits(  c.getDocumento());
			if( Tools.isCPF( result)) {
				c.setDocumento( null);
				return result;
			}
		}
		
		if( c.getTipoDocumento().toUpperCase().contains( "CPF")) {
			result = Str.onlyDigits(  c.getTipoDocumento());
			if( Tools.isCPF( result)) {
				c.setTipoDocumento( null);
				return result;
			}
			result = Str.onlyDigits(  c.getDocumento());
			if( Tools.isCPF( result)) {
				c.setDocumento( null);
				return result;
			}
		}
		
		if( c.getEndereco().toUpperCase().contains( "CPF")) {
			result = Str.onlyDigits(  c.getEndereco());
			if( Tools.isCPF( result)) {
				c.setEndereco( null);
				return result;
			}
		}
		
		if( c.getCidade().toUpperCase().contains( "CPF")) {
			result = Str.onlyDigits(  c.getCidade());
			if( Tools.isCPF( result)) {
				c.setCidade( null);
				return result;
			}
		}
		return "";
	}

	private static String trataEMail(String email) {
		if( email.isEmpty())
			return "";
		final String REGEX = "\\S+\\@\\S+\\.\\S+";
		
		String s =	email.replaceAll( " ", "");  
		if( s.matches( REGEX))
			return s;

		if( !s.contains( "@"))
			s = s.replace( '#', '@').replace( '$', '@').replace( '%', '@').replace( '!', '@');
		
		if( s.contains( ","))
			s = s.replace( ',', '.');

		if( s.matches( REGEX))
			return s;
		return "";
	}

	/**
	 * Normalises a phone to "DD-number", defaulting to area code 61. One leading 0 is dropped, and
	 * fewer than 8 digits gives "". A null dtCad skips the registration age check.
	 */
	private static String trataFone(String fone, String _fone, Date dtCad ) {
		String s = Str.onlyDigits( fone);
		if( s.startsWith( "0"))
			s = s.substring( 1);
		if( s.length()<8)
			return "";
		
		// An 8-digit number starting with 9, 8 or 7 is taken as an old mobile and gets an extra 9,
		// so "98765432" gives "61-998765432". Those starting with 0 or 1 are rejected, and the
		// others stay as landlines, such as "61-32345678".
		if( s.length()==8) {
			if( "01".contains( s.charAt( 0) + ""))
				return "";
			
			if( "987".contains( s.charAt( 0) + ""))
				return "61-9" + s;
			
			return "61-" + s;
		}

		if( s.length()==9) {
			if( s.charAt( 0)!='9')
				return "";
			
			// A 9-digit number must start with 9. If the client registered more than 1000 days
			// ago, the second digit must also be 9, 8, 7 or 6.
			if( dtCad!=null && dtCad.before( Datetime.sumDays( new Date(), -1000)) && !("9876".contains( s.charAt( 1) + "")))
				return "";
			
			return "61-" + s;
		}
			
		// The first two digits are the area code, and the rest is normalised recursively before
		// the default 61 is replaced. For example, "11987654321" gives "61-987654321" and then
		// "11-987654321", and "1198765432" gives "11-998765432".
		if( s.length()==10 || s.length()==11) {
			String ddd = s.substring( 0, 2);
			String s1 = trataFone( s.substring(2), _fone, dtCad);
			if( s1.isEmpty())
				return "";
			return ddd + "-" + s1.substring( s1.indexOf( '-') + 1);
		}
		
		
		// More than 11 digits are returned as bare digits, without an area code dash.
		return s;
	}

	/**
	 * Each company is handled on its own with a cut-off 10 days back, and a failure is printed
	 * without stopping the others.
	 */
	private static void excluiIntegracoesDuplicadas() throws SQLException {
		String sql = "select e.*, m.*  from Empresa e left join Municipio m on m.mun=e.mun";
		RecordList<Empresa> ee = new Empresa().retrieveList( sql);
		for( Empresa e : ee) {
			Date d = Datetime.sumDays(new Date(), -10);
			try {
				excluiIntegracoesDuplicadas( e, d);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
	}

	/**
	 * Sets the database and thread timezone for the company first, and skips the company if that
	 * fails. The cut-off is rounded down to the first day of its month. The query groups
	 * integration rows by id and type, keeps only groups of more than 2 rows (at most 4000
	 * groups), and computes the highest successful itg (0 if none), the min and max itg, and the
	 * min and max sale.
	 */
	private static void excluiIntegracoesDuplicadas(Empresa e, Date dataLimite) throws SQLException {
		Date dataLimite1;
		try {
			EmpresaCmd.setDBandThreadTimezone( e);
			dataLimite1 = Datetime.firstDayOfMonth(dataLimite);
		} catch (Exception e1) {
			return;
		}

		String sql;
		sql = 
			"select emp, itg_id, itg_tipo , count(*) q, count(itg_sucesso) qSucesso"
			+ " , max(ifnull(itg_hrinclusao, itg_hora)) as itg_hrinclusao"
			+ ", max(itg_sucesso) as itg_sucesso , max(if(itg_sucesso='S',itg,0)) as itg, max(itg) as itg1, min(itg) as itg0 "
			+ ", max(if(itg_sucesso='S',itg_valor,0)) as itg_valor, max(itg_valor) as itg_valor1, min(itg_valor) as itg_valor0 "
			+ ", max(if(itg_sucesso='S',vd,0)) as vd, max(vd) as vd1, min(vd) as vd0"
			+ " from Integracao"
			+ " where emp=?"
			+ " group by emp, itg_id, itg_tipo"
			+ " having q>2"
			+ " limit 4000";
		RecordList<Integracao> ii = new Integracao().retrieveListParameters( sql, e.getEmp());
		for( Integracao i : ii) {
		// Groups with an inclusion after the month start are left alone, so recent activity is
		// never pruned.
		if( i.getHrInclusao().after( dataLimite1))
			continue;
		
		if( i.getInt( "q")<=1 || i.getId().trim().isEmpty())
			continue;
			
			System.out.println( i);
			sql = "delete from Integracao where emp=? and itg_id=? and itg_tipo=? and itg_sucesso is null";
			// A group spread over more than one sale, or with more than one row whose itg_sucesso
			// is not null, is only reported.
			if( i.getInt( "vd0")!=i.getInt( "vd1")) {
				System.out.println("mais de uma venda: " + i.getId());
				continue;
			}

			if( i.getInt( "qSucesso")>1) {
				System.out.println("mais de um sucesso: " + i.getId());
				continue;
			}

			// The delete only removes rows whose itg_sucesso is null. It keeps the highest row,
			// plus the successful row when there is one. For example, with rows 5, 6 and 7 and no
			// success, rows 5 and 6 are deleted.
			if( i.isSucesso())
				sql += " and itg not in (" + i.getItg() + "," + i.get( "itg1") + ")";
			else {
				sql += " and itg<>" + i.get( "itg1");
			}

			// When the group has a sale, the delete is also limited to that sale.
			if( i.getVd()!=0)
				sql += " and vd=" + i.getVd();
			
			i.execUpdate( sql , i.getEmp(), i.getId(), i.getTipo());
		}
	}

	private static void excluiLOGePoeNoGoogleDrive() throws SQLException {
		String sql = "select e.*, m.*  from Empresa e left join Municipio m on m.mun=e.mun";
		RecordList<Empresa> ee = new Empresa().retrieveList( sql);
		for( Empresa e : ee) {
			Date d = Datetime.sumDays(new Date(), -30);
			try {
				excluiLOGePoeNoGoogleDrive( e, d);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
	}

	/**
	 * Groups the logs older than the cut-off month by year-month (the first 7 characters of
	 * Log_Hora). Each month is exported and deleted separately, so a failure in one month is
	 * printed and the next month still runs.
	 */
	private static void excluiLOGePoeNoGoogleDrive(Empresa e, Date dataLimite) throws SQLException {
		Date dataLimite1;
		try {
			EmpresaCmd.setDBandThreadTimezone( e);
			dataLimite1 = Datetime.firstDayOfMonth(dataLimite);
		} catch (Exception e1) {
			return;
		}

		String sql;
		sql = "select emp, left(Log_Hora,7) as mes , count(*) q"
			+ " from Log"
			+ " where emp=? and (Log_Hora is not null) and log_hora<?"
			+ " group by emp, left(Log_Hora,7)"
			+ " order by mes";
		RecordList<Log> ll = new Log().retrieveListParameters( sql, e.getEmp(), dataLimite1);
		for( Log l : ll) {
			System.out.println( l);
			try {
				excluiLOGePoeNoGoogleDrive( e, l.getString("mes"), l.getInt("q"));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		
		}
	}

	/**
	 * Writes one tab-separated file for the month, with Log.COLUNAS_COMPLETO as the header,
	 * filling it one day at a time.
	 */
	private static void excluiLOGePoeNoGoogleDrive(Empresa e, String mes, int q) throws Exception {
		if( mes.isEmpty() || q==0)
			return;

		String filename = "c:\\_\\" + mes + " Log " + e.getNome() + " " + q + " regs.xls";
		System.out.println( filename + "------------------");
		File f = new File( filename);
		FileWriterWithEncoding fw = new FileWriterWithEncoding( f, "windows-1252");
		
		String delim = "";
		for( String c : Log.COLUNAS_COMPLETO) {
			fw.write( delim + c);
			delim = "\t";
		}
		fw.write( "\n");
		
		
		try {
			Date d0 = Datetime.toDate_YYYY_MM_DD( mes + "-01");
			Date d1 = Datetime.firstDayOfNextMonth( d0);
			String sql = 
				"select left(Log_Hora,10) as dia , count(*) q"
				+ " from Log"
				+ " where emp=? and log_hora>? and log_hora<?"
				+ " group by left(Log_Hora,10)"
				+ " order by dia";
			RecordList<Log> ll = new Log().retrieveListParameters( sql, e.getEmp(), d0, d1);
			for( Log l : ll) {
				System.out.println( l);
				excluiLOGePoeNoGoogleDrive( e, l.getString("dia"), fw);
				fw.flush();
			}
			
			fw.close();
			System.out.println( "------------------" + filename);
			
			// The file is closed before it is uploaded, and the month's rows are deleted only when
			// the synchronous upload reports success. The first four characters of mes are passed
			// to the upload.
			boolean subiu = GoogleCmd.backupLogSincrono( e.getEmp(), mes.substring( 0, 4), f, "windows-1252");
			
			if( subiu)
				new Log().execUpdate( "delete from Log where emp=? and log_hora>? and log_hora<?", e.getEmp(), d0, d1);
		}
		catch( Exception ee) {
			fw.close();
			System.out.println( "------------------COM ERRO: " + filename);
			throw ee;
		}
	}

	private static void excluiLOGePoeNoGoogleDrive(Empresa e, String dia, FileWriterWithEncoding fw) throws ParseException, SQLException, IOException {
		Date d0 = Datetime.toDate_YYYY_MM_DD( dia);
		// Adding 27 hours and truncating always lands on the next midnight, even across a 23- or
		// 25-hour day: 00:00 plus 27 hours is 03:00 of the next day, which truncates to its
		// midnight.
		Date d1 = Datetime.trunc( Datetime.sumHours( d0, 27));
		String sql = 
			"select l.*, left(log_hora,7) as AnoMes, left(log_hora,10) as Dia"
			+ ",u.usr_nome,u2.usr_nome as usr_nome2"
			+ ",t.trn_dtgerencial"
			+ "\n,v.vd_mesadesc"
+ "\n,vi.itm_desc, vi.itm_qtd"
+ "\n,p.prd_desc"
+ "\n,g.grp_desc"
+ "\n,c.cmp_dtnf"
+ "\n,f.frn_alias"
+ "\n,fp.fpr_desc"
+ "\n,m.Mes_Desc"
+ "\n,lc.Loc_Desc"
+ "\n,pp.Pap_Desc"
+ "\n,fg.Fpg_Desc"
+ "\n,cc.CC_Codigo"
+ "\n,cl.cli_nome"
+ "\n,po.pos_desc"
+ "\n from Log l"
+ "\n  left join Usuario u on u.usr=l.usr_log"
+ "\n  left join Usuario u2 on u2.usr=l.usr"
+ "\n  left join Turno t on t.emp=l.emp and t.trn=l.trn"
+ "\n  left join Venda v on v.emp=l.emp and v.vd=l.vd"
+ "\n  left join VendaItem vi on vi.emp=l.emp and vi.vd=l.vd and vi.itm=l.itm"
+ "\n  left join Produto p on p.emp=l.emp and p.prd=l.prd"
+ "\n  left join GrupoProduto g on g.emp=l.emp and g.grp=l.grp"
+ "\n  left join Compra c on c.emp=l.emp and c.cmp=l.cmp"
+ "\n  left join Fornecedor f on f.emp=l.emp and f.frn=l.frn"
+ "\n  left join FornecedorProduto fp on fp.emp=l.emp and fp.frn=l.frn and fp.fpr=l.fpr"
+ "\n  left join Mesa m on m.emp=l.emp and m.mes=l.mes"
+ "\n  left join Local lc on lc.emp=l.emp and lc.loc=l.loc"
+ "\n  left join Papel pp on pp.emp=l.emp and pp.pap=l.pap"
+ "\n  left join FormaPagamento fg on fg.emp=l.emp and fg.fpg=l.fpg"
+ "\n  left join CC cc on cc.emp=l.emp and cc.cc=l.cc"
+ "\n  left join Cliente cl on cl.emp=l.emp and cl.cli=l.cli"
+ "\n  left join POS po on po.emp=l.emp and po.pos=l.pos"
			+ "\n where l.emp=?"
			+ "\n and log_hora>=? and log_hora<? order by l.log"
			;
		// The joins add descriptive names next to each id. Each record is cleared once it has been
		// formatted, so a day's rows are not all held in memory at once.
		RecordList<Log> ll = new Log().retrieveListParameters( sql, e.getEmp(), d0, d1);
		for( Log l : ll) {
			System.out.println( l);
			String s = l.toTabDelimited( Log.COLUNAS_COMPLETO);
			l.clear();
			fw.write( s);
			fw.write( "\n");
		}
		ll.clear();
	}

	private static void excluiXMLdeNFnoGoogleDrive() throws Exception {
		// Each call handles at most 4000 rows per company, so the outer loop makes up to 20
		// passes. The cut-off is the first day of the month 120 days back. The file-content and
		// NF-XML cleanups are independent, and a failure in either is only printed.
		for( int i=0; i<20; i++) {
			RecordList<Empresa> ee = new Empresa().retrieveList( "select * from Empresa order by emp");
			for( Empresa e : ee) {
				Date d = Datetime.firstDayOfMonth( Datetime.sumDays(new Date(), -120));
				try {
					excluiConteudoDeArquivoNoGoogleDrive( e.getEmp(), d);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				try {
					excluiXMLdeNFnoGoogleDrive( e.getEmp(), d);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	private static void zipaEnvioRespostaXml() throws Exception {
		// Each call handles at most 2000 notes, so the outer loop makes up to 20 passes over all
		// companies.
		for( int i=0; i<20; i++) {
			RecordList<Empresa> ee = new Empresa().retrieveList( "select * from Empresa");
			for( Empresa e : ee) {
				Date d = Datetime.sumDays(new Date(), -120);
					try {
						zipaEnvioRespostaXml( e.getEmp(), d);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
			}
		}
	}

	/**
	 * Only notes before the first day of d's month whose send-response XML lacks the "NFeZip:"
	 * prefix are selected. Each XML is compressed and decompressed again, and it is replaced by
	 * "NFeZip:" plus the compressed text only when the round trip gives back exactly the original.
	 * The consulta XML is checked on its own, so one already-compressed field does not stop the
	 * other.
	 */
	public static void zipaEnvioRespostaXml(int emp, Date d) throws SQLException, Exception {
		String sql = "select emp,nf_nnf,nf_serie,nf_ambiente, nf_tipo "
				+ " from NF where emp=? and nf_dtcontabil<? and NF_EnvioRespostaXML not like 'NFeZip:%'"
				+ " order by nf_dtcontabil limit 2000";
		RecordList<NF> nn = new NF().retrieveListParameters( sql, emp, Datetime.getFirstDayOfMonth( d));
		int i=1;
		for( NF n : nn) {
			n = n.retrieve();
			System.out.println( "\n" + (i++) + "/" + nn.size() + " - " + n.getEmp() + " - " + n.getNnf() + " - " + Datetime.toStr_YYYY_MM_DD( n.getDtContabil()));
			
			String xml = n.getString( "nf_enviorespostaxml");
			if( !xml.startsWith( "NFeZip:")) {
				String xmlComprimido = NFeZip.compress( xml);
				String xml2 = NFeZip.decompress( xmlComprimido);
				if( xml.equals( xml2))
					n.setEnvioRespostaXml( "NFeZip:" + xmlComprimido);
				else
					System.out.println( "Nao deu!.... nf_enviorespostaxml" + "\n" + xml);
			}

			xml = n.getString( "nf_consultarespostaxml");
			if( !xml.startsWith( "NFeZip:")) {
				String xmlComprimido = NFeZip.compress( xml);
				String xml2 = NFeZip.decompress( xmlComprimido);
				if( xml.equals( xml2))
					n.setConsultaRespostaXml( "NFeZip:" + xmlComprimido);
				else
					System.out.println( "Nao deu!.... nf_consultarespostaxml" + "\n" + xml);
			}

			// Updates the note once both fields have been handled, then clears it to free the
			// loaded XML.
			n.update();
			n.clear();
		}
	}


	/**
	 * For files that still hold local content and have a Drive id, the Drive text is fetched. If
	 * it is absent, the file is re-uploaded synchronously. If it is equal, the local content is
	 * set to null. If it differs, both versions are printed and nothing is changed.
	 */
	public static void excluiConteudoDeArquivoNoGoogleDrive(int emp, Date d) throws SQLException, Exception {
		String sql = "select emp,arq,arq_data "
				+ " from Arquivo where emp=? and arq_data<? and arq_conteudo is not null "
				+ " and arq_driveid is not null " 
				+ " order by arq_data limit 4000";
		RecordList<Arquivo> aa = new Arquivo().retrieveListParameters( sql, emp, Datetime.getFirstDayOfMonth( d));
		int i=1;
		for( Arquivo a : aa) {
			System.out.println( "\n" + (i++) + "/" + aa.size() + " - " + a.getEmp() + " - " + a.getArq() + " - " + Datetime.toStr_YYYY_MM_DD( a.getDt()));
			Arquivo a1 = a.retrieve();
			String conteudo = GoogleCmd.getFileTextContent( a1.getEmp(), a1.getDriveId());
			if( conteudo==null) {
				System.out.println( "\n\nNao esta no Google----------------");
				System.out.println( a1);
				System.out.println( );
				GoogleCmd.backupArquivoSincrono( emp, a1.getArq(), null);
			}
			else if( conteudo.equals( a1.getConteudo())) {
				a1
				.setConteudo( null)
				.update();
			} else {
				System.out.println( "\n\nDiferente----------------");
				System.out.println( conteudo);
				System.out.println( a1.getConteudo());
				System.out.println( );
			}
			a1.clear();
		}
	}

	/**
	 * Follows the same pattern for NF XML. Notes whose XML is already marked with the Drive prefix
	 * are excluded by the query, and a differing copy gets a second comparison before anything is
	 * written.
	 */
	public static void excluiXMLdeNFnoGoogleDrive(int emp, Date d) throws SQLException, Exception {
		String sql = "select emp,nf_nnf,nf_serie,nf_ambiente, nf_tipo,nf_dtcontabil "
				+ " from NF where emp=? and nf_dtcontabil<? and nf_xml is not null "
				+ " and nf_xml not like 'GOOGLE-DRIVE%'" 
				+ " and nf_driveid is not null " 
				+ " order by nf_dtcontabil limit 4000";
		RecordList<NF> nn = new NF().retrieveListParameters( sql, emp, Datetime.getFirstDayOfMonth( d));
		int i=1;
		for( NF n : nn) {
			System.out.println( "\n" + (i++) + "/" + nn.size() + " - " + n.getEmp() + " - " + n.getNnf() + " - " + Datetime.toStr_YYYY_MM_DD( n.getDtContabil()));
			NF n1 = n.retrieve();
			String xml = GoogleCmd.getFileTextContent( n1.getEmp(), n1.getDriveId());
			if( xml==null) {
				System.out.println( "\n\nNao esta no Google----------------");
				System.out.println( n1);
				System.out.println( );
				GoogleCmd.backupNFCeSincrono( emp, n1.getVd(), null);
			}
			else if( xml.equals( n1.getXml())) {
				n1
				.setXml( null)
				.update();
			} else {
				System.out.println( "\n\nDiferente----------------");
				// When the key sections match, the Drive file is overwritten with the local XML.
				// Otherwise both versions are saved locally, suffixed -GD for the Drive copy and
				// -CH for the local one, for manual comparison.
				if( ehOMesmoXml( xml, n1.getXml())) {
					Drive drive = GoogleCmd.getDriveService( n1.getEmp());
					if( drive != null)
						GoogleCmd.update( drive, n1.getDriveId(), "text/xml", n1.getXml());
				} else {
					String filename = "C:\\_\\diferentes\\" + n1.getEmp() + "-" + Str.str0( n1.getNnf(), 8) + "-" + Datetime.toStr_YYYY_MM_DD( n1.getDtContabil()) + "-GD.xml";
					FileUtil.saveTextFile( filename, xml);
					System.out.println( filename);
					filename = "C:\\_\\diferentes\\" + n1.getEmp() + "-" + Str.str0( n1.getNnf(), 8) + "-" + Datetime.toStr_YYYY_MM_DD( n1.getDtContabil()) + "-CH.xml";
					FileUtil.saveTextFile( filename, n1.getXml());
				}
				System.out.println( );
			}
			n1.clear();
		}
	}

	/**
	 * Compares the <ide> and <total> sections, each taken from the start of the opening tag up to
	 * the closing tag. The <protNFe> section is compared from <tpAmb> onward, after turning
	 * "<nProt>ID" into "<nProt>", so "<nProt>ID123" matches "<nProt>123". A missing tag makes
	 * substring throw, and that gives false.
	 */
	private static boolean ehOMesmoXml(String xmlGD, String xmlCH) {
		try {
			String gd = xmlGD.substring( xmlGD.indexOf( "<ide>"), xmlGD.indexOf( "</ide>"));
			String ch = xmlCH.substring( xmlCH.indexOf( "<ide>"), xmlCH.indexOf( "</ide>"));
			if( !gd.equals( ch))
				return false;
			
			gd = xmlGD.substring( xmlGD.indexOf( "<total>"), xmlGD.indexOf( "</total>"));
			ch = xmlCH.substring( xmlCH.indexOf( "<total>"), xmlCH.indexOf( "</total>"));
			if( !gd.equals( ch))
				return false;

			gd = xmlGD.substring( xmlGD.indexOf( "<protNFe"), xmlGD.indexOf( "</protNFe>"));
			gd = gd.substring( gd.indexOf( "<tpAmb>"));
			if( gd.contains("<nProt>ID") )
				gd = gd.replaceAll( "<nProt>ID", "<nProt>");
			ch = xmlCH.substring( xmlCH.indexOf( "<protNFe"), xmlCH.indexOf( "</protNFe>"));
			ch = ch.substring( ch.indexOf( "<tpAmb>"));
			if( ch.contains("<nProt>ID") )
				ch = ch.replaceAll( "<nProt>ID", "<nProt>");
			if( !gd.equals( ch))
				return false;

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Loads the certificate bytes and password of the company from NFeEmpresa joined with Empresa.
	 * The raw bytes are written to a .pfx file named after the company and the certificate's
	 * expiration date, and the file name and password are printed.
	 */
	public static void salvarCertificadoEmArquivo(int emp) throws Exception {
		NFeEmpresa e = new NFeEmpresa().retrieveOne( "select * from Empresa e join NFeEmpresa n on n.emp=e.emp where e.emp=?",emp);
		byte[] cert = e.getCertificado();
		Certificate c = new Certificate( cert, e.getPass());
		String nome = e.getString( "emp_nome") + "-" + Datetime.toStr_YYYY_MM_DD( c.getExpirationDate());
		String filename = "c:\\_\\" + nome + ".pfx";
		try (FileOutputStream fo = new FileOutputStream(filename)) {
			fo.write(cert);
			fo.close();
		}
		System.out.println( "arquivo:" + filename);
		System.out.println( "senha:" + e.getPass());
	}

	
	/**
	 * Initialises the database and the production instance, then loads one fixed note by its key.
	 * Fazenda.registraKeyManager is called for that note's company before the protocol query runs.
	 */
	public static void consultaUmaNFEmitidaSemOResultado(String[] args) throws Exception {
		GuruDB.init();
		Init.init( false, Init.INSTANCIA.PRODUCAO);

		NF n = new NF( 141, "NFCe", "1", 1, 1646).retrieve();
		String xml = n.getXml();
		LOGGER.debug( xml);
		LOGGER.debug( "--------");

		NFeEmpresa e = new NFeEmpresa( n.getEmp()).retrieve();
		Fazenda.registraKeyManager( e);
		TRetConsSitNFe resultado = NFCmd.consultaProtocolo3( e, n);
		LOGGER.debug( "--------" + resultado);
	}
	/**
	 * Follows the same steps, but calls the download operation instead of the protocol query.
	 */
	public static void downloadUmaNFEmitidaSemOResultado(String[] args) throws Exception {
		GuruDB.init();
		Init.init( false, Init.INSTANCIA.PRODUCAO);

		NF n = new NF( 141, "NFCe", "1", 1, 1646).retrieve();
		String xml = n.getXml();
		LOGGER.debug( xml);
		LOGGER.debug( "--------");

		NFeEmpresa e = new NFeEmpresa( n.getEmp()).retrieve();
		Fazenda.registraKeyManager( e);
		TRetConsSitNFe resultado = NFCmd.downloadNFCe( e, n);
		LOGGER.debug( "--------" + resultado);
	}

	/**
	 * Runs on the test instance. Only notes of the fixed company and sale whose stored XML
	 * contains an enviNFe element are selected. Each one is loaded in full and updated only when
	 * geraNFeProc returns true.
	 */
	public static void geraNFeProcDasNFcomEnviNFe(String[] args) throws Exception {
		Init.init( false, Init.INSTANCIA.TESTE);

		List<NF> list = new NF().retrieveListParameters("select emp,nf_tipo, nf_ambiente,nf_serie,nf_nnf,NF_DtContabil from NF "+
		" where emp=221 and vd=10175 "
		+ " and NF_Xml like '%<enviNFe%'"
		+ " order by NF_DtContabil");
		for( NF n : list) {
			System.out.println( "\n" + n);
			n.retrieve();
			if( n.geraNFeProc())
				n.update();
			n.clear();
		}
	}
	
	/**
	 * Read-only check over one month of authorised production notes. Each XML item is matched to
	 * its sale item through nItemPed, items with no sale item are skipped, and the taxes are
	 * recomputed through NFeMapperPL008i2.getDet. Lines whose recomputed vBC differs are printed,
	 * and then the XML totals are shown next to the recomputed sums, which are rounded to 2
	 * decimals only after summing. flush=false turns SQL logging off.
	 */
	public static void calculaImpostosNaoCalculadoEmNFCeEmitida( int emp) throws Exception {
		System.out.println( "NNF\tData\tVNF\tVBC\tVICMS\tVPIS\tVCOFINS\t_VBC\t_VICMS\t_VPIS\t_VCOFINS");
		boolean flush = false;
		String sql = "select emp,nf_tipo, nf_ambiente,nf_serie,nf_nnf,NF_DtContabil, vd from NF "+
		" where emp=? "
		+ " and nf_autorizada='S' " 
		+ " and nf_dtcontabil>='2018-01-01'" 
		+ " and  nf_dtcontabil<'2018-02-01' " 
		+ " and nf_ambiente='1' "
		+ " order by NF_DtContabil";
		List<NF> list = new NF().setLogSQL( flush).retrieveListParameters( sql, emp);
		for( NF n : list) {
			n.setLogSQL( flush).retrieve();
			if( !n.isAutorizada())
				continue;
			
			TNfeProc x = NFeUtil.xmlToNFeProc310i2( n.getXml());
			List<TNFe.InfNFe.Det> dets = x.getNFe().getInfNFe().getDet();
			double totVProd = 0.0;
			double totVDesc = 0.0;;
			double totVBC = 0.0;;
			double totVICMS = 0.0;;
			double totVPIS = 0.0;;
			double totVCOFINS = 0.0;;
			for( TNFe.InfNFe.Det det1 : dets) {
				sql = "select * from VendaItem vi "
						+" join Produto p on vi.emp=p.emp and vi.prd=p.prd"
						+" join Venda v on v.emp=vi.emp and v.vd=vi.vd"
						+" where vi.emp=? and vi.vd=? and vi.itm=?";
				VendaItem vi = new VendaItem().setLogSQL( flush).retrieveOne( sql, n.getEmp() ,n.getVd(), Str.strToInt( det1.getProd().getNItemPed()));
				if( vi==null)
					continue;
				NFeMapperPL008i2.Det2 d = NFeMapperPL008i2.getDet( n, 1, vi, flush);

				totVProd += d.vCheio;
				totVDesc += d.vDesconto;;
				totVBC += d.vBC;
				totVICMS += d.vICMS;
				totVPIS += d.vPIS;
				totVCOFINS += d.vCOFINS;;

				if( d.vBC!=NFeUtil.getVBC( det1))
					System.out.println( Datetime.toStr_YYYY_MM_DD( vi.getDate( "vd_dtgerencial")) + " / " + vi.getString( "vd_mesadesc") + " / " + vi.getItm() + "   vBC: " + d.vBC + " - " + NFeUtil.getVBC( det1) + " " + det1.getProd().getXProd()
							+ "     q1: " + det1.getProd().getQCom() + " q2: " + d.det.getProd().getQCom()
							+ "     v1: " + det1.getProd().getVProd() + " v2: " + d.det.getProd().getVProd());
			}
			totVProd = Util.round2( totVProd);
			totVDesc = Util.round2( totVDesc);;
			totVBC = Util.round2( totVBC);
			totVICMS = Util.round2( totVICMS);
			totVPIS = Util.round2( totVPIS);;
			totVCOFINS = Util.round2( totVCOFINS);;
			
			TNFe.InfNFe.Total.ICMSTot tot = x.getNFe().getInfNFe().getTotal().getICMSTot();
			System.out.println( n.getNnf() + "\t" + Datetime.toStr_YYYY_MM_DD( n.getDtContabil()) + "\t" + tot.getVNF() +"\t" + tot.getVBC() + "\t" + tot.getVICMS() + "\t" + tot.getVPIS() + "\t" + tot.getVCOFINS() + "\t" +totVBC+ "\t" +totVICMS+ "\t" +totVPIS+ "\t" +totVCOFINS
					);
			n.clear();
		}
	}
	
	public static void fazBackupDosArquivosDoMes() throws Exception {
		String sql = "select emp from Empresa "
				+ " where emp in (  141) " 
				+ " order by emp desc";
		List<Empresa> list = new Empresa().retrieveList( sql);
		for( Empresa e : list) {
			int emp = e.getEmp();
			GoogleCmd.backupArquivosDoMesAssincrono( emp);
			// Waits 30 minutes (1,800,000 ms) after starting each asynchronous backup, so that the
			// backups of different companies do not run at the same time.
			Thread.sleep( 30 * 60 * 1000);
			System.out.println( "Dormiu");
		}
	}

	
	/**
	 * Requires the CC_CAIXA configuration and throws ToInterfaceException without it. Each line of
	 * trn_caixalancamentos is read as "description|value", and a line without a bar is logged and
	 * skipped. A negative value becomes a debit of its absolute value, and zero or a positive
	 * value becomes a credit, both on the cash cost centre. For example, "Troco|-50" gives a debit
	 * of 50.
	 */
	private static void geraLancamentosTurnoCaixa( int emp) throws SQLException, Exception {
		Config c = ConfigCmd.getConfig( emp, Config.V.CC_CAIXA);
		if( c==null)
			throw new ToInterfaceException( "Faltando configuração de Centro de Custo de Caixa");
		int ccCX = c.getValorInt();
		String sql = "select * from Turno where emp=? and trn_caixalancamentosvalor!=0 order by trn_dtgerencial";
		RecordList<Turno> tt = new Turno().retrieveListParameters( sql, emp);
		for( Turno t : tt) {
			String[] ss = t.getString( "trn_caixalancamentos").split("\n");
			for( String ss1 : ss) {
				String[] s = ss1.split( "\\|");
				if( s.length<=1) {
					LOGGER.warn( ss1);
					continue;
				}
				
				double d = Str.strToDouble( s[1]);
				Lancamento l = new Lancamento()
				.setEmp( emp)
				.setTrn( t.getTrn())
				.setDesc( s[0])
				.setData( t.getDtGerencial())
				.setTipo( "Turno | Caixa")
				.setObs( ss1)
				;
				if( d<0)
					l.setValor( -d).setCCDebito( ccCX);
				else
					l.setValor( d).setCCCredito( ccCX);
					
				l.insert();
			}
		}
	}

	/**
	 * Initialises production, sets the company's timezone, and then backs up the NF XML of each
	 * turno from aPartirDe onward, in trn order.
	 */
	public static void enviaXMLdeNFproDriveQueNaoForamEnviadas(int emp, String aPartirDe) throws Exception {
		Init.init( true, Init.INSTANCIA.PRODUCAO);
		EmpresaCmd.setThreadTimezone( emp);
		
	List<Turno> list = new Turno()
		.retrieveListParameters("select * from Turno where emp=? and trn_dtgerencial>=? "+
    	 " order by trn", emp, aPartirDe);
    	 for(Turno t: list) {
    		GoogleCmd.backupTrnNFEs( t.getEmp(), t.getTrn());
		}
	}
	
	
		
		public static void enviaXMLdeNFCancproDriveQueNaoForamEnviadas(int emp, String aPartirDe) throws Exception {
			Init.init( true, Init.INSTANCIA.PRODUCAO);
			EmpresaCmd.setThreadTimezone( 100);
		
			List<NF> list;
			// emp 0 selects the cancelled notes of every company, ordered by company. Because the
			// list can span companies, the timezone is set again from each note before its backup.
			if( emp==0) {
				list = new NF().retrieveListParameters("select n.*, e.* from NF n join NFeEmpresa e on e.emp=n.emp"
	    				+ " where n.nf_dtcontabil>=? and n.nf_cancelada='S'"+
	    			    " order by n.emp", aPartirDe);
			}
			else{
				list = new NF().retrieveListParameters("select n.*, e.* from NF n join NFeEmpresa e on e.emp=n.emp"
	    				+ " where n.emp=? and n.nf_dtcontabil>=? and n.nf_cancelada='S'", emp, aPartirDe);
			}
			for(NF n: list) {
				EmpresaCmd.setThreadTimezone( n.getEmp());
				GoogleCmd.backupNFCeSincrono(null, n);
			}
		}

}
