/*
 * Turns tab-separated text whose first line is a header into a RecordList of Produto rows for one
 * company. Each header cell goes through troca to become a column name, and every later line
 * becomes an active Produto with its cells set by position. The two-argument constructor keeps all
 * columns and normalises the case of description columns. The three-argument one stores only
 * columns named in colunasOK and sets the metadata before adding rows. getProdutos exposes the
 * result.
 */
package renrenix.migracao.produto;

import renrenix.entities.Produto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telnovo.db2.RecordList;
import telnovo.db2.RecordList.Column;
import telnovo.util.Str;
import telnovo.web.ToInterfaceException;

public class Excel {
    private RecordList<Produto> produtos;

    public Excel(int emp, String texto) {
        String linhas[] = texto.split("\n");
        // String.split drops trailing empty strings, so "header\n" yields one line and is
        // rejected: a header plus at least one data row is required.
        if (linhas.length < 2) {
            throw new ToInterfaceException("É necessário processar no mínimo 2 linhas");
        }

        String coluna = "";
        String colunas[] = linhas[0].split("\t");
        Column meta[] = new Column[colunas.length];
        for (int c = 0; c < colunas.length; c++) {
            coluna = colunas[c];
            coluna = troca(coluna);
            meta[c] = new Column(coluna, "text"); 
        }

        this.produtos = new RecordList<>();

        String k, v;
        String fks="";
        for (int l = 1; l < linhas.length; l++) {
            colunas = linhas[l].split("\t");
            Produto p = new Produto(emp).setAtivo(true);
            // Both bounds apply. A short row leaves its remaining columns unset, and cells beyond
            // the header width are ignored.
            for (int c = 0; c < colunas.length && c < meta.length; c++) {
                k = meta[c].getName();
                // Single quotes become spaces before trimming, so every stored value is free of
                // that character.
                v = colunas[c].replace('\'',  ' ').trim();
                // The three descriptive columns, product, group and location descriptions, go
                // through Str.maiusculasMinusculas to normalise their letter case.
                if ("|prd_desc|grp_desc|loc_desc|".contains(k)) {
                    v = Str.maiusculasMinusculas(v);
                }
                p.setEmptyIsNull(k,  v);
            }
            this.produtos.add(p);
        }
        
        // The metadata is built from the mapped header, in header order, and is attached after all
        // rows are added.
        List<Column> list = new ArrayList<Column>();
        list.addAll(Arrays.asList(meta));
        if (!fks.isEmpty()) {
            String[] ffk = fks.split("\\|");
            for (String fk : ffk) {
                list.remove(new Column(fk, "text"));
            }
        }
        this.produtos.setMeta(list);
    }
    
    /**
     * colunasOK is matched with pipes around each name, so it must look like
     * "|prd_desc|prd_precovenda|". A column without pipes on both sides is never stored.
     */
    public Excel(int emp, String texto, String colunasOK) {
        String linhas[] = texto.split("\n");
        if (linhas.length < 2) {
            throw new ToInterfaceException("É necessário processar no mínimo 2 linhas");
        }

        String coluna = "";
        String colunas[] = linhas[0].split("\t");
        Column meta[] = new Column[colunas.length];
        for (int c = 0; c < colunas.length; c++) {
            coluna = colunas[c];
            coluna = troca(coluna);
            meta[c] = new Column(coluna, "text"); 
        }

        this.produtos = new RecordList<>();
        
        List<Column> list = new ArrayList<Column>();
        list.addAll(Arrays.asList(meta));
        this.produtos.setMeta(list);

        String k, v;
        for (int l = 1; l < linhas.length; l++) {
            colunas = linhas[l].split("\t");
            Produto p = new Produto(emp).setAtivo(true);
            for (int c = 0; c < colunas.length && c < meta.length; c++) {
                k = meta[c].getName();
                if (colunasOK.contains("|"+k+"|")) {
                    v = colunas[c].replace('\'',  ' ').trim();
                    // When Str.strToInt gives a positive number, the cell is kept only for prd_
                    // columns. A numeric cell under grp_desc or loc_desc is therefore left unset
                    // instead of being stored.
                    long lv = Str.strToInt(v);
                    if (lv > 0 && !k.startsWith("prd_")) {
                        continue;
                    }
                    p.setEmptyIsNull(k,  v);
                }
            }
            this.produtos.add(p);
        }    
    }

    /**
     * Lowercases the header and strips accents, then maps known spreadsheet titles to column
     * names. For example, "Grupo" becomes grp_desc. A title without an underscore that is not in
     * the list gets a prd_ prefix, so "Unid" becomes prd_unid. A title with an underscore, such as
     * "grp_cod", passes through unchanged.
     */
    private String troca(String coluna) {
        String s = Str.noAccent(coluna.toLowerCase()); 
        switch (s) {
        case "descricao":
            return "prd_desc";
        case "ncm":
            return "prd_nfencm";
        case "cest":
            return "prd_nfecest";
        case "origem":
            return "prd_nfeorigem";
        case "naointeiro":
            return "prd_qtddouble";
        case "preco":
            return "prd_precovenda";
        case "grupo":
            return "grp_desc";
        case "local":
            return "loc_desc";

        // A second set of aliases. "produto" and "orig" land on the same columns as "descricao"
        // and "origem".
        case "produto":
            return "prd_desc";
        case "pr.deliv":
            return "prd_precodelivery"; 
        case "csosn":
            return "prd_nfecsosn";
        case "orig":
            return "prd_nfeorigem";
        case "horario garcom":
            return "prd_horariogarcom"; 
        case "horario cliente":
            return "prd_horariocliente"; 
        case "horario desconto":
            return "prd_horariodesconto"; 
        case "p/venda":
            return "prd_venda"; 
        // A "#" header maps to the bare prd column.
        case "#":
            return "prd"; 
        case "sem repique":
            return "prd_semrepique"; 
        case "entr.imediata":
            return "prd_entregaimediata"; 
        case "validavd":
            return "prd_validaestoquevenda"; 
        case "custo":
            return "prd_precocusto";
        }

        if (!s.contains("_")) {
            return "prd_"+s;
        }

        return s;
    }

    public RecordList<Produto> getProdutos() {
        return produtos;
    }
    
    
}
