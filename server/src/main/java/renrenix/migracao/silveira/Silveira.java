/*
 * Builds the product table of company 221 from a folder tree of NF-e XML files on the test
 * database. main checks the folder, walks it recursively to fill a static map of Produto keyed by
 * each item's cProd code, and only then deletes the company's products and inserts the collected
 * ones. The first occurrence of a code sets description, unit price, unit, NCM, CEST, EAN and
 * Simples Nacional CSOSN and origin. Later occurrences only fill a zero price. Notes issued in the
 * homologation environment are skipped.
 */
package renrenix.migracao.silveira;

import renrenix.entities.Produto;

import guru.GuruDB;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import nfe.NFeUtil;
import nfe.schemas.PL_008i2.nfe3.TNFe;
import nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Det;
import nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Det.Imposto.ICMS;
import nfe.schemas.PL_008i2.nfe3.TNFe.InfNFe.Det.Prod;

import org.apache.log4j.Logger;

import telnovo.util.FileUtil;
import telnovo.util.Str;
import telnovo.util.Util;

public class Silveira {
    private static final String PATH_XML = "C:\\_\\GDrive\\Loja\\NFCe";

    private static final int VARCHAR_SIZE = 50;
    private static final Logger LOGGER = Logger.getLogger(Silveira.class);

    /**
     * Shared across the whole recursive walk. Hashtable iteration order is not insertion order, so
     * the products are inserted in no defined order.
     */
    private static Hashtable<String, Produto> produtos = new Hashtable<>();

    public static void main(String[] args) throws Exception {
        GuruDB.initTest();

        int emp = 221;
        File dir = new File(PATH_XML);
        // Fails before touching the database when the folder cannot be read.
        if (!dir.isDirectory() || !dir.canRead()) {
            throw new Exception("Pasta de XML inacessivel: "+dir.getAbsolutePath());
        }
        importaProdutosDeXml(emp, dir);
        // The delete runs only after every file has been parsed, so an exception during the walk
        // leaves the existing products in place.
        new Produto().execUpdate("delete from Produto where emp=?", emp);
        for (Map.Entry<String, Produto> e : produtos.entrySet()) {
            Produto p = e.getValue();
            System.out.println(p);
            p.insert();
        }
        
    }

    private static void importaProdutosDeXml(int emp, File f) throws Exception {
        if (f.isDirectory()) {
            File[] arquivos = f.listFiles();
            // Entries are visited from last to first in listFiles order. Because the first product
            // seen wins, the entry listed last decides each code's data.
            for (int i = arquivos.length - 1; i >= 0; i--) {
                importaProdutosDeXml(emp, arquivos[i]);
            }
            return;
        }

        // The check is case-sensitive, so "NOTA.XML" is ignored.
        if (!f.getName().endsWith(".xml")) {
            return;
        }
        
        String conteudo = FileUtil.loadTextFile(f);
        if (conteudo.isEmpty()) {
            return;
        }

        // Any other XML, such as one without an NFe element, is skipped before parsing.
        if (!conteudo.contains("<NFe")) {
            return;
        }

        TNFe o = NFeUtil.xmlToNFe310i2(conteudo);
        if (o==null) {
            System.out.println(f.getName()+" erro: "+conteudo);
            return;
        }
        // tpAmb 2 marks a homologation (test) note in the NF-e standard, so its items are not
        // imported.
        if (o.getInfNFe().getIde().getTpAmb().value().equals("2")) {
            return;
        }

        System.out.println(f.getName()+"    - "+o.getInfNFe().getId());
        
        List<Det> det = o.getInfNFe().getDet();
        for (Det d : det) {
            Prod x = d.getProd();
            Produto p = produtos.get(x.getCProd());
            double total = Str.strToDouble(x.getVProd());
            double qtd = Str.strToDouble(x.getQCom());
            // The unit price is the item total divided by quantity, rounded to three decimals. For
            // example, 10.00 over 3 units gives 3.333.
            double preco = Util.round3(total/qtd);
            if (p==null) {
                System.out.println("    "+x.getCProd()+" "+x.getXProd()+" "+x.getVProd()+" "+x.getVOutro());

                Produto p1 = new Produto(emp)
                        .setDesc(x.getXProd())
                        .setPrecoVenda(preco)
                        .setCodigo(x.getCProd())
                        .setNFeCEST(x.getCEST())
                        .setNFeNCM(x.getNCM())
                        .setNFeEAN(x.getCEAN())
                        .setUnid(x.getUCom())
                        .setAtivo(true)
                        .setVenda(true);
                // This is true when the quantity is fractional: 1.5 gives true, 2.0 gives false.
                p1.setQtdDouble(qtd!=Math.round(qtd));

                // Only the ICMS element is read. For each Simples Nacional group present, from 101
                // through 900, it stores that CSOSN code and the goods origin. Any other group or
                // element is just printed.
                List<JAXBElement<?>> list = d.getImposto().getContent();
                for (JAXBElement<?> e : list) {
                    Object valor = e.getValue();
                    if (valor instanceof String) {
                        //Ignora 
                    } else if (valor instanceof ICMS) {
                        ICMS icms = (ICMS)valor;
                        if (icms.getICMSSN101()!=null) {
                            p1.setNFeCSOSN("101");
                            p1.setNFeOrigem(icms.getICMSSN101().getOrig().value());
                        } else if (icms.getICMSSN102()!=null) {
                            p1.setNFeCSOSN("102");
                            p1.setNFeOrigem(icms.getICMSSN102().getOrig().value());
                        } else if (icms.getICMSSN201()!=null) {
                            p1.setNFeCSOSN("201");
                            p1.setNFeOrigem(icms.getICMSSN201().getOrig().value());
                        } else if (icms.getICMSSN202()!=null) {
                            p1.setNFeCSOSN("202");
                            p1.setNFeOrigem(icms.getICMSSN202().getOrig().value());
                        } else if (icms.getICMSSN500()!=null) {
                            p1.setNFeCSOSN("500");
                            p1.setNFeOrigem(icms.getICMSSN500().getOrig().value());
                        } else if (icms.getICMSSN900()!=null) {
                            p1.setNFeCSOSN("900");
                            p1.setNFeOrigem(icms.getICMSSN900().getOrig().value());
                        } else {
                            System.out.println(icms);
                        }
                    } else {
                        System.out.println(valor);
                    }
                }
                
                produtos.put(x.getCProd(), p1);
            } else {
                // An already known code only gets a price if it has none. Otherwise the differing
                // description is printed and the first data is kept.
                if (p.getPrecoVenda()==0) {
                    p.setPrecoVenda(preco);
                } else {
                    System.out.println(p.getPrd()+" - "+p.getDesc()+"    - "+x.getXProd());
                }
            }
        }
    }
 }
